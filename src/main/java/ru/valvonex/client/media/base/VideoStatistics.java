/*
 * Keeps the last known video id and position between calls. tick stores them and sends history
 * once the position is 30 s or more from the last sent value, pause sends every time, and finish
 * takes the id from the context when no tick has set one. Nothing is sent while the id is 0. The
 * other callbacks only log or pass errors to GAHelper.
 */
package ru.valvonex.client.media.base;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.media.IVideoStatistics;
import ru.valvonex.framework.model.GAHelper;
import ru.valvonex.framework.model.RpcContext;
import ru.valvonex.framework.model.value.Video;
import ru.valvonex.framework.model.value.VideoFull;
import ru.valvonex.framework.model.value.WatchHistory;
import ru.valvonex.framework.utils.L;

/**
 * The statistics of one watch. The watched position goes to the watch history (model message
 * 6203) every 30 s of playback, on pause and at the end; playback errors go to GAHelper; the
 * loading and buffering times are logged.
 */
public class VideoStatistics implements IVideoStatistics {

    /**
     * Sent through Presenter with a WatchHistory of the video id and the current seconds.
     */
    public static final int MSG_UPDATE_WATCH_HISTORY = 6203;
    private static final int HISTORY_STEP_SECS = 30;

    private int videoId;
    private int currentSecs;
    /**
     * Position of the last send; it starts at 0, so the first tick at 30 s or later sends.
     */
    private int sentSecs;

    private void sendWatchHistory() {
        // An id of 0 means no tick has set one and no context gave one.
        if (videoId != 0) {
            sentSecs = currentSecs;
            Presenter.getInst().sendModelMessage(MSG_UPDATE_WATCH_HISTORY, new WatchHistory(videoId, currentSecs));
        }
    }

    @Override
    public void tick(int currentSecs, int watchedSecs, int durationSecs, Video video, VideoFull videoFull, RpcContext context) {
        // Overwritten on every tick, so video must not be null here.
        videoId = video.id;
        this.currentSecs = currentSecs;
        // Math.abs makes backward jumps count too: after a send at 100 s, a seek to 60 s sends at
        // once, while 100 to 125 does not.
        if (Math.abs(currentSecs - sentSecs) >= HISTORY_STEP_SECS) {
            sendWatchHistory();
        }
    }

    @Override
    public void sendVideoPause(VideoFull videoFull) {
        sendWatchHistory();
    }

    @Override
    public void sendVideoFinish(int currentSecs, int watchedSecs, RpcContext context, VideoFull videoFull) {
        // A finish before any tick can still record the position when a context is given.
        if (videoId == 0 && context != null) {
            videoId = context.contentId;
        }
        this.currentSecs = currentSecs;
        sendWatchHistory();
    }

    @Override
    public void sendError(Video video, String url, String error) {
        // The url follows the error text in one string.
        GAHelper.sendError(error + " " + url, null);
    }

    @Override
    public void sendVideoLinkNotValid(VideoFull videoFull) {
        GAHelper.sendError("VIDEO_LINK_NOT_VALID " + videoFull.title, null);
    }

    @Override
    public void sendStartLoadingTime(RpcContext context, int currentSecs, int loadingSecs, int watchedSecs, String urlType) {
        L.d("start loading ", loadingSecs, " s, ", urlType);
    }

    @Override
    public void sendSeekBufferingTime(RpcContext context, int currentSecs, int bufferingSecs, int watchedSecs, String urlType) {
        L.d("seek buffering ", bufferingSecs, " s at ", currentSecs);
    }

    @Override
    public void sendBufferedEvent(RpcContext context, int currentSecs, int bufferingSecs, int watchedSecs, String urlType) {
        L.d("buffering ", bufferingSecs, " s at ", currentSecs);
    }

    @Override
    public void sendTimeWaitVideoEnd(VideoFull videoFull) {
        L.d("waiting for the video");
    }

    @Override
    public void sendVideoWatched(String videoId, RpcContext context) {
        L.d("ad watched during ", videoId);
    }

    @Override
    public void sendAvdSkip(String type) {
        L.d("ad skipped, ", type);
    }
}
