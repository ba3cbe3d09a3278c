/*
 * Lays out and shows or hides the player's overlays: video controls in player mode and ad panels
 * in ad mode, each arranged for the current orientation. initialize() binds the child views and
 * creates the Handler, so it must run before layout or any other call. setViewMode() stores the
 * mode and applies it on the UI thread through mModeRunnable. Taps on the video container toggle
 * the controls, and Handler timers hide them after 2 s or 20 s and hide the sound bar after 1 s.
 * Orientation changes rewire the RelativeLayout rules and size the portrait video from its aspect
 * ratio, capped at 0.6 of size.x.
 */
package ru.valvonex.music.media;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.valvonex.client.media.base.IVideoPlayerBack;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.R;
import ru.valvonex.music.utils.Utils;

public class BaseVideoPlayerBack extends RelativeLayout implements View.OnTouchListener, IVideoPlayerBack {

    /**
     * Cap on the portrait player height as a fraction of size.x from Utils.getDisplaySize().
     */
    private static final float maxPhonePlayerRatio = 0.6f;
    private static final float maxTabletPlayerRatio = 0.6f;

    // 1 - advertisement mode, 2 - player mode
    private int mMode = 0;
    /**
     * Created in initialize() on the calling thread's looper; the hide timers and the sound-bar
     * timer are posted to it.
     */
    private Handler handler;
    /**
     * While true, the show paths leave the overlays hidden; hideAllViews() sets it and
     * enableViewsShowing() clears it.
     */
    protected boolean mHideAllViewsEnabled = false;
    protected ViewGroup videoLayout = null;
    protected View mWatchWithoutAdv = null;
    protected View mWatchWithoutAdvPort = null;
    protected View buttonSkipAd = null;
    protected View videoPanelTop = null;
    protected View videoPanelBottom = null;
    protected View panelBottom = null, panelBottomHover;
    /**
     * True after showVideo() and false after hideVideoPanel() or showAvd(); it drives the touch
     * toggle and checkBottomPanel().
     */
    protected boolean isVideoPanelShown;
    protected View avdTopPanel = null;
    protected View avdBottomPanel = null;
    protected View topHorizontalButtons = null;
    protected View topVerticalButtons = null;
    protected View nextPrevButtons = null;
    protected SlidingDrawerDouble slidingDrawer = null;
    protected View verticalGalleries = null;
    protected View soundBarLayout = null;
    /**
     * -1 means no layout has happened yet; afterwards it holds the Configuration orientation that
     * setVideoPanelVisibility, updateWatchWithoutBtn and checkBottomPanel read.
     */
    protected int lastOrientation = -1;
    /**
     * Applied only once isPlayerHeightComputed is true, so the initial -100 never reaches the
     * layout params.
     */
    protected int mPlayerVerticalHeight = -100;
    /**
     * While true, canHideVideoPanel() returns false, so neither timers nor taps hide the panel
     * during a seek.
     */
    protected boolean mIsSeekPressed = false;


    public BaseVideoPlayerBack(Context context) {
        super(context);
    }

    public BaseVideoPlayerBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseVideoPlayerBack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * On the first layout only, records the orientation and hides the skip-ad button and the
     * portrait top buttons; later layouts leave visibility alone. It dereferences views found in
     * initialize(), so that must run before the view is laid out.
     */
    @Override
    protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        if (lastOrientation == -1) {
            lastOrientation = getResources().getConfiguration().orientation;
            buttonSkipAd.setVisibility(View.GONE);
            topVerticalButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the video container height: the computed height in portrait, MATCH_PARENT otherwise.
     * The height is computed on the first call with positive video sizes and reused until
     * resetPlayerHeight(). computePlayerHeight only succeeds in portrait, so a landscape call
     * leaves it pending, and portrait uses MATCH_PARENT until then.
     */
    public void changePlayerHeight(final int orientation, final int videoHeight, final int videoWidth) {
        final ViewGroup.LayoutParams lp = videoLayout.getLayoutParams();
        if (!isPlayerHeightComputed && videoWidth > 0 && videoHeight > 0) {
            computePlayerHeight(orientation, videoHeight, videoWidth);
        }
        lp.height = isPlayerHeightComputed && orientation == Configuration.ORIENTATION_PORTRAIT ? mPlayerVerticalHeight : LayoutParams.MATCH_PARENT;
        videoLayout.setLayoutParams(lp);
    }

    /**
     * Scales size.x by the video's height/width ratio and caps the result at 0.6 of size.x.
     * Example: with size.x 1080, a 1280x720 video gives 1080*0.5625=607, and a square video gives
     * 1080, capped to 648. Non-portrait or non-positive sizes change nothing.
     */
    public void computePlayerHeight(final int orientation, final int videoHeight, final int videoWidth){
        if (videoHeight > 0 && videoWidth > 0 && orientation == Configuration.ORIENTATION_PORTRAIT) {
            final Point size = Utils.getDisplaySize();
            mPlayerVerticalHeight = (int) (size.x * ((float) videoHeight / videoWidth));
            if (BaseUtils.isTablet()) {}
            if (mPlayerVerticalHeight > size.x * maxPhonePlayerRatio) {
                mPlayerVerticalHeight = (int) (size.x * maxPhonePlayerRatio);
            }
            isPlayerHeightComputed = true;
        }
    }

    /**
     * Rewires the RelativeLayout rules for the given orientation; addRule with 0 clears a rule.
     * Portrait puts the video below the top panel and the bottom panel below the video, with the
     * sound bar between the panels at wrap height. Landscape unanchors the video, pins the bottom
     * panel to the parent's bottom and centers the sound bar at a fixed dimension height.
     */
    public void changeViewsRelations(final int orientation) {
        final RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
        final RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) panelBottom.getLayoutParams();
        final RelativeLayout.LayoutParams soundParams = (RelativeLayout.LayoutParams) soundBarLayout.getLayoutParams();
        final boolean port = orientation == Configuration.ORIENTATION_PORTRAIT;
        if (port) {
            showPortraitViews();
            videoParams.addRule(RelativeLayout.BELOW, R.id.panel_top);
            bottomParams.addRule(RelativeLayout.BELOW, R.id.video_layout);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            soundParams.addRule(RelativeLayout.BELOW, R.id.panel_top);
            soundParams.addRule(RelativeLayout.ABOVE, R.id.panel_bottom);
            soundParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            soundParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

            prepareSideButtonsVertical();
        } else {
            showLandscapeViews();
            videoParams.addRule(RelativeLayout.BELOW, 0);
            bottomParams.addRule(RelativeLayout.BELOW, 0);
            bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            soundParams.addRule(RelativeLayout.BELOW, 0);
            soundParams.addRule(RelativeLayout.ABOVE, 0);
            soundParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            soundParams.height = (int) getResources().getDimension(R.dimen.soundbar_landscape_height);

            prepareSideButtonsHorizontal();
        }
        // The watch-without-ad buttons show only in ad mode. Which of the two appears depends on
        // lastOrientation, not on the orientation argument, so callers must update lastOrientation
        // first.
        updateWatchWithoutBtn(mMode == 1 ? View.VISIBLE : View.GONE);
        // The params were changed in place; setting them back requests a new layout.
        videoLayout.setLayoutParams(videoParams);
        panelBottom.setLayoutParams(bottomParams);
        soundBarLayout.setLayoutParams(soundParams);
    }

    /**
     * The bottom panels, galleries and divider are shown only when views are not globally hidden,
     * but the drawer and landscape buttons are hidden in every case.
     */
    public void showPortraitViews() {
        if (!mHideAllViewsEnabled) {
            panelBottom.setVisibility(View.VISIBLE);
            panelBottomHover.setVisibility(View.VISIBLE);
            verticalGalleries.setVisibility(View.VISIBLE);
            findViewById(R.id.player_divider).setVisibility(View.VISIBLE);
        }
        slidingDrawer.setVisibility(View.GONE);
        topHorizontalButtons.setVisibility(View.GONE);
    }

    /**
     * Shows the landscape top buttons unless views are globally hidden; the portrait-only parts
     * are hidden in every case.
     */
    public void showLandscapeViews() {
        if (!mHideAllViewsEnabled)
            topHorizontalButtons.setVisibility(View.VISIBLE);
        topVerticalButtons.setVisibility(View.GONE);
        verticalGalleries.setVisibility(View.GONE);
        findViewById(R.id.player_divider).setVisibility(View.GONE);
    }

    /**
     * Stretches the next/prev buttons to the video's top and bottom edges and clears the centering
     * and the top margin that pushUpSideButtons() may have set.
     */
    public void prepareSideButtonsVertical() {
        final RelativeLayout.LayoutParams nextPrevParams = (RelativeLayout.LayoutParams) nextPrevButtons.getLayoutParams();
        nextPrevParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video_layout);
        nextPrevParams.addRule(RelativeLayout.ALIGN_TOP, R.id.video_layout);
        nextPrevParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        nextPrevParams.topMargin = 0;
        nextPrevButtons.setLayoutParams(nextPrevParams);
    }

    /**
     * Centers the next/prev buttons vertically in the parent instead of aligning them to the
     * video.
     */
    public void prepareSideButtonsHorizontal() {
        final RelativeLayout.LayoutParams nextPrevParams = (RelativeLayout.LayoutParams) nextPrevButtons.getLayoutParams();
        nextPrevParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        nextPrevParams.addRule(RelativeLayout.ALIGN_TOP, 0);
        nextPrevParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        nextPrevButtons.setLayoutParams(nextPrevParams);
    }

    /**
     * Binds the child views by id and makes this view the video container's touch listener.
     * onLayout and the other methods dereference these fields, so this must be called first.
     */
    @Override
    public void initialize() {
        handler = new Handler();
        verticalGalleries = findViewById(R.id.vertical_galleries);
        slidingDrawer = (SlidingDrawerDouble) findViewById(R.id.sliding_drawer);
        soundBarLayout = findViewById(R.id.layout_sound);
        nextPrevButtons = findViewById(R.id.layout_next_prev_buttons);
        videoLayout = (ViewGroup) findViewById(R.id.video_layout);
        videoLayout.setOnTouchListener(this);
        panelBottom = findViewById(R.id.panel_bottom);
        panelBottomHover = findViewById(R.id.hover_pannel_bottom);
        videoPanelBottom = findViewById(R.id.video_panel_bottom);
        videoPanelTop = findViewById(R.id.video_panel_top);

        topHorizontalButtons = findViewById(R.id.top_horizontal_buttons);
        topVerticalButtons = findViewById(R.id.top_vertical_buttons);
        avdBottomPanel = findViewById(R.id.bottom_avd_panel);
        avdTopPanel = findViewById(R.id.top_avd_panel);
        buttonSkipAd = findViewById(R.id.button_skip_ad);
        mWatchWithoutAdv = findViewById(R.id.btn_without_adv);
        mWatchWithoutAdvPort = findViewById(R.id.btn_without_adv_port);
    }

    @Override
    public boolean isPanelShow() {
        return isVideoPanelShown;
    }

    @Override
    public void showPanel() {}

    /**
     * GONE rather than INVISIBLE, so the button gives up its space in the layout.
     */
    public void setAvdSkipButtonVisible(final boolean visible) {
        buttonSkipAd.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Landscape only: drops centering and places the buttons so their middle sits at one third of
     * the video height. Measured heights are used when the views have not been laid out yet.
     * Example: a 900 px video and 120 px buttons give topMargin 300-60=240.
     */
    public void pushUpSideButtons() {
        if (Utils.isLand()) {
            final RelativeLayout.LayoutParams nextPrevParams = (RelativeLayout.LayoutParams) nextPrevButtons.getLayoutParams();
            nextPrevParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            final int videoHeight = videoLayout.getHeight() == 0 ? videoLayout.getMeasuredHeight() : videoLayout.getHeight();
            final int nextButtonHeight = nextPrevButtons.getHeight() == 0 ? nextPrevButtons.getMeasuredHeight() : nextPrevButtons.getHeight();
            nextPrevParams.topMargin = videoHeight / 3 - nextButtonHeight / 2;
            nextPrevButtons.setLayoutParams(nextPrevParams);
        }
    }

    /**
     * Restores vertical centering in landscape; the top margin set by pushUpSideButtons() is left
     * as it is.
     */
    public void pushDownSideButtons() {
        if (Utils.isLand()) {
            final RelativeLayout.LayoutParams nextPrevParams = (RelativeLayout.LayoutParams) nextPrevButtons.getLayoutParams();
            nextPrevParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            nextPrevButtons.setLayoutParams(nextPrevParams);
        }
    }

    public View getSkipButton() {
        return buttonSkipAd;
    }

    /**
     * Shows the panel and schedules it to hide after 20 s. In player mode showVideo() first
     * cancels any pending hide, so only this timer remains; the hide still respects
     * canHideVideoPanel().
     */
    public void showVideoPanelLongDelay() {
        showVideo();
        handler.postDelayed(mHideVideoRunnable, 20 * 1000);
    }

    /**
     * Acts only in player mode: cancels the pending hide, shows the controls for the current
     * orientation, hides the ad overlays and marks the panel shown. It starts no hide timer;
     * callers add one.
     */
    @Override
    public void showVideo() {
        if (mMode == 2) {
                handler.removeCallbacks(mHideVideoRunnable);
            setVideoPanelVisibility(VISIBLE);
            hideAdvPanels();
            isVideoPanelShown = true;
        }
    }

    /**
     * Acts only in ad mode: hides all video controls and shows the ad panels. On API 11+ it reads
     * SYSTEM_UI_FLAG_VISIBLE and calls setSystemUiVisibility by reflection to bring the system UI
     * back. A reflection failure is caught, so the panel flag is still updated.
     */
    @Override
    public void showAvd() {
        if (mMode == 1) {
            hideAllVideoPanels();
            showAdvPanels();
            try {
                if (Build.VERSION.SDK_INT >= 11)
                {
                    Field f = View.class.getField("SYSTEM_UI_FLAG_VISIBLE");
                    int value = f.getInt(View.class);

                    Method setSystemUiVisibilityMethod = getClass().getMethod("setSystemUiVisibility", int.class);
                    setSystemUiVisibilityMethod.invoke(this, value);
                }
            } catch (Exception e) {
                L.e("error",e);
            }
            isVideoPanelShown = false;
        }
    }

    /**
     * System bars are hidden or dimmed only when neither the ad bottom panel nor the video panel
     * is showing and the last orientation is landscape. Phones on API 14+ hide navigation, while
     * tablets and API 11 to 13 use low profile. In every other case value 0 restores the system
     * UI.
     */
    @Override
    public void checkBottomPanel() {
        boolean needHide = avdBottomPanel.getVisibility() != View.VISIBLE && !isVideoPanelShown && lastOrientation == Configuration.ORIENTATION_LANDSCAPE;
        try {
            if (Build.VERSION.SDK_INT >= 11)
            {
                // 2 hides the navigation bar, 1 is low profile, 0 shows the system UI
                int value;
                if (Build.VERSION.SDK_INT >= 14 && !BaseUtils.isTablet() && needHide)
                    value = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                else
                    value = needHide ? View.SYSTEM_UI_FLAG_LOW_PROFILE : 0;

                Method setSystemUiVisibilityMethod = getClass().getMethod("setSystemUiVisibility", int.class);
                setSystemUiVisibilityMethod.invoke(this, value);
            }
        } catch (Exception e) {
            L.e("error", e);
        }
    }

    /**
     * In portrait the top and bottom video panels stay visible and only the top vertical buttons
     * follow vis. In landscape the panels, drawer and bottom bars all follow vis. The next/prev
     * buttons follow vis in both, and nothing changes while views are globally hidden.
     */
    protected void setVideoPanelVisibility(int vis) {
        if (!mHideAllViewsEnabled) {
            if (lastOrientation == Configuration.ORIENTATION_PORTRAIT) {
                videoPanelTop.setVisibility(View.VISIBLE);
                videoPanelBottom.setVisibility(View.VISIBLE);
                topVerticalButtons.setVisibility(vis);
            } else {
                videoPanelTop.setVisibility(vis);
                slidingDrawer.setVisibility(vis);
                panelBottom.setVisibility(vis);
                panelBottomHover.setVisibility(vis);
                videoPanelBottom.setVisibility(vis);
            }
            nextPrevButtons.setVisibility(vis);
        }
    }

    /**
     * Hides the controls without checking mHideAllViewsEnabled, so hideAllViews() can use it as
     * well.
     */
    private void hideAllVideoPanels() {
        videoPanelTop.setVisibility(View.GONE);
        videoPanelBottom.setVisibility(View.GONE);
        topVerticalButtons.setVisibility(View.GONE);
        nextPrevButtons.setVisibility(View.GONE);
        slidingDrawer.setVisibility(View.GONE);
    }

    /**
     * Hiding the ad bottom panel also hides both watch-without-ad buttons through
     * setAvdBottomPanelVisibility.
     */
    private void hideAdvPanels() {
        avdTopPanel.setVisibility(View.GONE);
        setAvdBottomPanelVisibility(View.GONE);
        setAvdSkipButtonVisible(false);
    }

    /**
     * Forces the bottom panel on, because hideVideoPanel() in landscape sets it GONE.
     */
    private void showAdvPanels() {
        avdTopPanel.setVisibility(View.VISIBLE);
        setAvdBottomPanelVisibility(View.VISIBLE);
        panelBottom.setVisibility(View.VISIBLE);
        panelBottomHover.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the watch-without-ad buttons in step with the ad bottom panel.
     */
    private void setAvdBottomPanelVisibility(int vis) {
        avdBottomPanel.setVisibility(vis);
        updateWatchWithoutBtn(vis);
    }

    /**
     * When showing, only the button matching lastOrientation appears: portrait shows
     * mWatchWithoutAdvPort and any other orientation shows mWatchWithoutAdv. Any other value is
     * applied to both.
     */
    private void updateWatchWithoutBtn(int vis) {
        final boolean port = lastOrientation == Configuration.ORIENTATION_PORTRAIT;
        if(vis == View.VISIBLE) {
            mWatchWithoutAdv.setVisibility(port ? View.GONE : vis);
            mWatchWithoutAdvPort.setVisibility(!port ? View.GONE : vis);
        } else {
            mWatchWithoutAdv.setVisibility(vis);
            mWatchWithoutAdvPort.setVisibility(vis);
        }
    }

    /**
     * Cancels a pending hide so that a bar shown again within the delay is not hidden by the old
     * timer.
     */
    public void showSoundBar() {
        handler.removeCallbacks(soundRunnable);
        soundBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Restarts the 1 s hide countdown; repeated calls keep only the latest one.
     */
    public void hideSoundBarDelay() {
        handler.removeCallbacks(soundRunnable);
        handler.postDelayed(soundRunnable, 1000);
    }

    /**
     * Ad mode and an active seek both keep the panel on screen.
     */
    @Override
    public boolean canHideVideoPanel() {
        return mMode != 1 && !mIsSeekPressed;
    }

    /**
     * Cancels the pending hide and hides the controls and ad overlays; does nothing when
     * canHideVideoPanel() is false.
     */
    @Override
    public void hideVideoPanel() {
        if (canHideVideoPanel()) {
            handler.removeCallbacks(mHideVideoRunnable);
            setVideoPanelVisibility(View.GONE);
            hideAdvPanels();
            isVideoPanelShown = false;
        }
    }

    /**
     * Applies the mode stored by setViewMode() on the UI thread: player mode shows the panel with
     * a 2 s auto-hide, ad mode shows the ad overlays, and any other value does nothing.
     */
    protected Runnable mModeRunnable = new Runnable() {
        public void run() {
            switch (mMode) {
                case 2:
                    showVideo();
                    activateHidingTimer();
                    break;
                case 1:
                    showAvd();
                    break;
            }
        }
    };

    /**
     * Posted with 20 s or 2 s delays and cancelled by showVideo(), hideVideoPanel() and
     * deactivateHidingTimer().
     */
    protected Runnable mHideVideoRunnable = new Runnable() {
        public void run() {
            hideVideoPanel();
        }
    };

    protected Runnable soundRunnable = new Runnable() {
        @Override
        public void run() {
            soundBarLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Cleared by resetPlayerHeight() so that the next changePlayerHeight() recomputes from new
     * video dimensions.
     */
    protected boolean isPlayerHeightComputed = false;

    /**
     * Returns false and does nothing when the mode is unchanged. The new mode is stored on the
     * calling thread, and the overlay change goes through the activity's runOnUiThread, which runs
     * it at once when already on the UI thread.
     */
    @Override
    public boolean setViewMode(int mode, Activity act) {
        if (mode == mMode)
            return false;
        mMode = mode;
        act.runOnUiThread(mModeRunnable);
        return true;
    }

    @Override
    public int getViewMode() {
        return mMode;
    }

    /**
     * Restarts the 2 s auto-hide, replacing any pending hide, whether shorter or longer.
     */
    protected void activateHidingTimer() {
        handler.removeCallbacks(mHideVideoRunnable);
        handler.postDelayed(mHideVideoRunnable, 2000);
    }

    @Override
    public void processSurface(final int screenWidth, final int screenHeight) {}

    @Override
    public void hide() {
        hideVideoPanel();
    }

    /**
     * A touch down toggles the controls; an up or cancel restarts the 2 s hide if they are shown.
     * Returning true for every event is what lets the view receive the up event after the down.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!mHideAllViewsEnabled){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isVideoPanelShown)
                        hideVideoPanel();
                    else
                        showVideo();
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (isVideoPanelShown)
                        activateHidingTimer();
            }
        }
        return true;
    }

    /**
     * When the width shrinks outside ad mode, the controls are shown with the 2 s timer; the first
     * size pass has oldw 0 and so never matches.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w < oldw && mMode != 1) {
            showVideo();
            activateHidingTimer();
        }
    }

    /**
     * lastOrientation is updated before changeViewsRelations() because updateWatchWithoutBtn and
     * setVideoPanelVisibility read it; the overlays for the current mode are then shown again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        lastOrientation = newConfig.orientation;
        changeViewsRelations(lastOrientation);
        if (!mHideAllViewsEnabled) {
            if (mMode == 1) {
                showAvd();
            } else {
                showVideo();
                activateHidingTimer();
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets the flag first so that later show calls keep everything hidden; the ad top panel is
     * still made visible.
     */
    public void hideAllViews() {
        mHideAllViewsEnabled = true;
        hideAllVideoPanels();
        verticalGalleries.setVisibility(View.GONE);
        avdTopPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Only lifts the block; nothing is shown again until the next show call.
     */
    public void enableViewsShowing() {
        mHideAllViewsEnabled = false;
    }

    public void deactivateHidingTimer() {
        handler.removeCallbacks(mHideVideoRunnable);
    }

    public void resetPlayerHeight() {
        isPlayerHeightComputed = false;
    }

    public void setSeekPressed(boolean isSeekPressed) {
        mIsSeekPressed = isSeekPressed;
    }
}
