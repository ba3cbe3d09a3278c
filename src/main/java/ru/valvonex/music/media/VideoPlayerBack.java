/*
 * Overlays the video and turns touches into player actions: mostly-vertical drags become volume
 * steps, and single taps toggle the control panel. initialize has to run before touches arrive,
 * because it creates the GestureListener that onTouch forwards to. The volume callback is optional
 * and is set separately through setVolumeChanger. The sound-off indicator and isSoundEnabled are
 * switched together by onSoundDisabled and onSoundEnabled.
 */
package ru.valvonex.music.media;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.valvonex.music.R;

public class VideoPlayerBack extends BaseVideoPlayerBack {

    private View mSoundOffIndicator;
    private boolean isSoundEnabled = true;
    private IVolumeChanger mVolumeChanger;

    public VideoPlayerBack(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public VideoPlayerBack(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerBack(final Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void initialize() {
        super.initialize();
        mSoundOffIndicator = findViewById(R.id.icon_sound_off);
        gestureListener = new GestureListener(getContext());
    }

    private GestureListener gestureListener;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureListener.onTouch(event);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final GestureDetector gestureDetector;
        private Handler handler = new Handler();
        float diffProgress = 0;

        public GestureListener(Context context){
            gestureDetector = new GestureDetector(context, this, handler);
        }

        public boolean onTouch(MotionEvent event){
            return gestureDetector.onTouchEvent(event);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new touch resets the accumulated drag, so steps never carry over between
            // gestures.
            diffProgress = 0;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Only drags that are at least as vertical as horizontal, and not zero, count. A
            // quarter of each vertical distance is accumulated. Once the total reaches 1 in either
            // direction, one volume step is sent (positive distanceY meaning up) and the remainder
            // is discarded. For example, distanceY 6 adds 1.5, which sends one step up and resets
            // to 0.
            if(Math.abs(distanceX) <=  Math.abs(distanceY) && Math.abs(distanceY) > 0) {
                diffProgress =  diffProgress + distanceY / 4f;
                if(Math.abs(diffProgress) >= 1){
                    if (mVolumeChanger != null)
                        mVolumeChanger.changeVolume(diffProgress > 0);
                    diffProgress = 0;
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // While hideAllViews() holds every view hidden, taps are still consumed but the panel
            // stays as it is.
            if (!mHideAllViewsEnabled) {
                if (isVideoPanelShown) {
                    hideVideoPanel();
                } else {
                    showVideo();
                    activateHidingTimer();
                }
            }
            return true;
        }
    }


    public void onSoundDisabled() {
        mSoundOffIndicator.setVisibility(VISIBLE);
        isSoundEnabled = false;
    }

    public void onSoundEnabled() {
        mSoundOffIndicator.setVisibility(GONE);
        isSoundEnabled = true;
    }

    /**
     * Change visibility of VideoPanel.
     *
     * @param vis Visibility. Use View constants to define it.
     */
    @Override
    protected void setVideoPanelVisibility(final int vis) {
        super.setVideoPanelVisibility(vis);
    }

    @Override
    public boolean canHideVideoPanel() {
        // The panel also stays visible while the sliding drawer is open.
        return super.canHideVideoPanel() && !slidingDrawer.isOpened();
    }

    public void setVolumeChanger(IVolumeChanger volumeChanger) {
        mVolumeChanger = volumeChanger;
    }
}
