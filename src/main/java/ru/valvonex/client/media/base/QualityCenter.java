package ru.valvonex.client.media.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.value.IviFile;

/**
 * The six video qualities, numbered from the best: 0 HD1080, 1 HD720, 2 SHQ, 3 hi, 4 lo, 5 mobile.
 * A lower quality has a higher number. A file has a quality when its content_format is the quality
 * code, optionally with the "MP4-" prefix (or "HLS-VCAS-" for the DRM files).
 */
public class QualityCenter {

    public static final int QUALITY_HD1080 = 0;
    public static final int QUALITY_HD720 = 1;
    public static final int QUALITY_SHQ = 2;
    public static final int QUALITY_HI = 3;
    public static final int QUALITY_LO = 4;
    public static final int QUALITY_MOBILE = 5;
    /**
     * HD is a paid choice, so playback starts at the best quality below it.
     */
    public static final int DEFAULT_QUALITY = QUALITY_SHQ;

    private static final String[] CODES = {IviFile.HD1080, IviFile.HD720, IviFile.SHQ, IviFile.HI, IviFile.LO, IviFile.MOBILE};
    private static final String[] NAMES = {"hd_1080", "hd", "shq", "hi", "mid", "low"};

    public interface OnQualityChange {
        void onQualityChange();
    }

    public static class Quality {
        public final int number;
        public final String name;
        public final String title;
        private final String code;

        Quality(int number, String name, String code, String title) {
            this.number = number;
            this.name = name;
            this.code = code;
            this.title = title;
        }

        public String getCode() {
            return code;
        }
    }

    private final Quality[] qualities = new Quality[CODES.length];
    private int current = DEFAULT_QUALITY;

    public QualityCenter(Context context) {
        int[] titles = {VideoPlayerResources.R.string.hd_1080_quality, VideoPlayerResources.R.string.hd_720_quality,
                VideoPlayerResources.R.string.shq_quality, VideoPlayerResources.R.string.hi_quality,
                VideoPlayerResources.R.string.mid_quality, VideoPlayerResources.R.string.low_quality};
        for (int i = 0; i < qualities.length; i++) {
            qualities[i] = new Quality(i, NAMES[i], CODES[i], context.getString(titles[i]));
        }
    }

    private static IviFile getFile(IviFile[] files, int quality, boolean vcas) {
        if (files == null || quality < 0 || quality >= CODES.length) {
            return null;
        }
        String code = CODES[quality];
        for (IviFile file : files) {
            String format = file.content_format;
            if (vcas ? ("HLS-VCAS-" + code).equals(format) : ("MP4-" + code).equals(format) || code.equals(format)) {
                return file;
            }
        }
        return null;
    }

    /**
     * The playable (non-DRM) file of this quality, or null.
     */
    public static IviFile getFileOfQuality(IviFile[] files, int quality) {
        return getFile(files, quality, false);
    }

    public VideoUrl getUrl(IviFile[] files, int quality, boolean vcas) {
        return getUrl(files, quality, vcas, true);
    }

    /**
     * The file of this quality or, with fallback, of the nearest lower quality that has one. When
     * none is found the VideoUrl is empty (url null), never null.
     */
    public VideoUrl getUrl(IviFile[] files, int quality, boolean vcas, boolean fallback) {
        for (int q = quality; q < CODES.length && (q == quality || fallback); q++) {
            IviFile file = getFile(files, q, vcas);
            if (file != null) {
                return new VideoUrl(file, q);
            }
        }
        return new VideoUrl();
    }

    /**
     * The qualities that have a playable file, best first.
     */
    public List<Quality> getQualityList(IviFile[] files) {
        List<Quality> list = new ArrayList<Quality>();
        for (Quality quality : qualities) {
            if (getFile(files, quality.number, false) != null) {
                list.add(quality);
            }
        }
        return list;
    }

    public List<String> getQualityNames(IviFile[] files) {
        List<String> names = new ArrayList<String>();
        for (Quality quality : getQualityList(files)) {
            names.add(quality.title);
        }
        return names;
    }

    /**
     * The position in the list of the quality that plays: the current one or the nearest lower.
     */
    public int getIndex(List<Quality> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).number >= current) {
                return i;
            }
        }
        return 0;
    }

    public int getIndexFromNames(List<String> names) {
        List<Quality> list = new ArrayList<Quality>();
        for (String name : names) {
            list.add(byTitle(name));
        }
        return getIndex(list);
    }

    private Quality byTitle(String title) {
        for (Quality quality : qualities) {
            if (quality.title.equals(title)) {
                return quality;
            }
        }
        return null;
    }

    public void setQuality(String title) {
        Quality quality = byTitle(title);
        if (quality != null) {
            current = quality.number;
        }
    }

    public void setQuality(int quality) {
        current = quality;
    }

    public void setQualityLowerHd() {
        if (current < QUALITY_SHQ) {
            current = QUALITY_SHQ;
        }
    }

    public int getLowerQualityThan(int quality) {
        return quality + 1;
    }

    public int getCurrentQualityNumber() {
        return current;
    }

    public Quality getCurrentQuality() {
        return qualities[current];
    }
}
