package ru.valvonex.framework.media;

import ru.valvonex.framework.model.IAvdStatistics;
import ru.valvonex.framework.model.RpcContext;
import ru.valvonex.framework.model.value.Video;
import ru.valvonex.framework.model.value.VideoFull;

/**
 * What the player reports about one watch: loading and buffering times, the watched position,
 * pauses, the end and errors. Times are in seconds; urlType is the content_format played. It also
 * reports the ads of the watch, so every ad carries it as its {@link IAvdStatistics}.
 */
public interface IVideoStatistics extends IAvdStatistics {

    void sendStartLoadingTime(RpcContext context, int currentSecs, int loadingSecs, int watchedSecs, String urlType);

    void sendSeekBufferingTime(RpcContext context, int currentSecs, int bufferingSecs, int watchedSecs, String urlType);

    void sendBufferedEvent(RpcContext context, int currentSecs, int bufferingSecs, int watchedSecs, String urlType);

    void sendTimeWaitVideoEnd(VideoFull videoFull);

    void sendVideoLinkNotValid(VideoFull videoFull);

    void sendVideoWatched(String videoId, RpcContext context);

    void tick(int currentSecs, int watchedSecs, int durationSecs, Video video, VideoFull videoFull, RpcContext context);

    void sendError(Video video, String url, String error);

    void sendVideoFinish(int currentSecs, int watchedSecs, RpcContext context, VideoFull videoFull);

    void sendVideoPause(VideoFull videoFull);
}
