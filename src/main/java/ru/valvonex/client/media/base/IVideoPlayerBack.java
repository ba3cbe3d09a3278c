package ru.valvonex.client.media.base;

import android.app.Activity;

/**
 * The view over the video that holds the player's panels. Mode 1 shows the ad panels, mode 2 the
 * video controls.
 */
public interface IVideoPlayerBack {

    void initialize();

    boolean isPanelShow();

    void showPanel();

    void showVideo();

    void showAvd();

    void checkBottomPanel();

    boolean canHideVideoPanel();

    void hideVideoPanel();

    boolean setViewMode(int mode, Activity activity);

    int getViewMode();

    void processSurface(int screenWidth, int screenHeight);

    void hide();
}
