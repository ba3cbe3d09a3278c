package ru.valvonex.client.media.base;

import android.os.Parcelable;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;
import ru.valvonex.framework.model.value.IviFile;

/**
 * The file the player plays: its url, its content_format (type) and its QualityCenter quality.
 * An empty VideoUrl has no url.
 */
public class VideoUrl extends GrandValue {
    @Value
    public String url;
    @Value
    public String type;
    @Value
    public int quality = -1;
    @Value
    public boolean isLocalStorage;

    public static final Parcelable.Creator<VideoUrl> CREATOR = getCreator(VideoUrl.class);

    public VideoUrl() {
    }

    public VideoUrl(IviFile file, int quality) {
        url = file.url;
        type = file.content_format;
        isLocalStorage = file.isLocalStorage;
        this.quality = quality;
    }
}
