package ru.valvonex.client.media.base;

/**
 * What an AvdController tells the player screen about the watch.
 */
public interface OnControllerListener {

    void onLoad();

    void onSeek(long from, int to);

    /**
     * state is one of the AvdController.STATE_* constants.
     */
    void onPlayStateChanged(int state);

    void onTick(int currentPositionMs, int state);

    /**
     * The watch is over: the video and its postroll have ended.
     */
    void onFinish();

    void onQualityAutoChange();

    void onStartPlayback();
}
