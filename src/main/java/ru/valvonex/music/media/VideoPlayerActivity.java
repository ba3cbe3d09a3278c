/*
 * Runs a video screen that plays content through the service named in getServiceIntent, switching
 * the overlay between an advertisement view and a main-video view. onCreate inflates the layout,
 * registers this activity as click and seek listener and sets up billing. prepareServiceIntent
 * hands the service a Messenger whose Handler calls back into this activity, together with the
 * content info. Player state callbacks set mShowVideoOrAdv, and onStateInternal reads it on the UI
 * thread to pick the view mode and the play/pause icons. Quality changes go through QualityCenter,
 * and HD codes without an active FVOD subscription open a purchase dialog instead.
 */
package ru.valvonex.music.media;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;
import com.yandex.metrica.Counter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.valvonex.client.media.base.AvdController;
import ru.valvonex.client.media.base.BaseServicePlayerActivity;
import ru.valvonex.client.media.base.IVideoPlayerBack;
import ru.valvonex.client.media.base.IviMediaPleer;
import ru.valvonex.client.media.base.OnControllerListener;
import ru.valvonex.client.media.base.QualityCenter;
import ru.valvonex.framework.model.GAHelper;
import ru.valvonex.framework.model.StatisticLayer;
import ru.valvonex.framework.model.value.Avd;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.framework.view.Builder;
import ru.valvonex.music.R;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.widget.VideoTitleView;

public class VideoPlayerActivity extends BaseServicePlayerActivity<MusicInfo, MusicOutputData> implements
        View.OnClickListener, SeekBarCustom.OnSeekBarChangeListener, QualityCenter.OnQualityChange, Handler.Callback,
        OnControllerListener, BillingHelper.OnPurchaseListener{

    //========================================================================================================================
    //         VARIABLES
    //========================================================================================================================

    protected VideoTitleView textTitle;

    private ImageView playPauseButton;
    private ImageView playPauseButtonAdv;

    protected long mStartTime;

    private SeekBarCustom videoSeekBar;

    private BaseVideoPlayerBack videoPlayerBack;

    private TextView textHowLongAgain;

    private TextView avdBottomText;
    private TextView avdOwnerButton;

    private TimePopup timePopup;

    private ViewGroup videoLayout;
    private ProgressBar avdProgressBar;
    /**
     * True only after onPlayStateChanged reports the main-video state; onStateInternal reads it to
     * choose video or ad mode. It starts false, so the ad view is shown until that state arrives.
     */
    private boolean mShowVideoOrAdv = false;

    private ImageView pleerQualityButton;
    private View loaderView;
    protected BillingHelper mBillingHelper;

    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    protected int getLayoutId() {
        return R.layout.video_player;
    }

    @Override
    protected ViewGroup getVideoLayout() {
        return videoLayout;
    }

    @Override
    protected int getCurrentPositionInSeconds() {
        // The player reports milliseconds and integer division truncates to whole seconds, e.g.
        // 125900 ms gives 125.
        return getIviMediaPlayer().getRealCurrentPosition() / 1000;
    }

    @Override
    protected int getTotalDurationInSeconds() {
        return getIviMediaPlayer().getRealDuration() / 1000;
    }

    @Override
    protected void onAdvClick(final boolean actionCall) {
        // actionCall is ignored; any ad click only asks the base class to resume playback on the
        // next resume.
        setPlayOnResume(true);
    }

    @Override
    @TargetApi(9)
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // If inflation throws, the application's onLowMemory is invoked and inflation is tried
        // once more; a second failure propagates out of onCreate.
        try{
            setContentView(getLayoutId());
        }catch (Exception e){
            getApplication().onLowMemory();
            setContentView(getLayoutId());
        }

        getWindow().setFormat(PixelFormat.TRANSPARENT);

        // The helper is created here so it exists for the HD purchase dialog and onActivityResult;
        // onDestroy releases it.
        mBillingHelper = new BillingHelper(this);
        mBillingHelper.setup();

        sendStatisticsOnStart();


        textTitle = (VideoTitleView)findViewById(R.id.video_title);

        // The screen stays on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        videoLayout = (ViewGroup) findViewById(R.id.video_layout);

        videoSeekBar = (SeekBarCustom) findViewById(R.id.video_seek_bar);
        videoSeekBar.setOnSeekBarChangeListener(this);

        playPauseButton = (ImageView) findViewById(R.id.button_play_pause);
        playPauseButtonAdv = (ImageView) findViewById(R.id.adv_button_play_pause);
        playPauseButton.setOnClickListener(this);
        playPauseButtonAdv.setOnClickListener(this);

        timePopup = new TimePopup(this);

        textHowLongAgain = (TextView) findViewById(R.id.progress_time_text);

        videoPlayerBack = (BaseVideoPlayerBack) findViewById(R.id.video_pleer_back);
        // initialize runs before the skip button is requested and before hideAllViews below.
        videoPlayerBack.initialize();
        videoPlayerBack.getSkipButton().setOnClickListener(this);

        avdBottomText = (TextView) findViewById(R.id.bottom_avd_text);
        avdOwnerButton = (TextView) findViewById(R.id.pleer_avd_owner);
        avdOwnerButton.setOnClickListener(this);
        avdProgressBar = (ProgressBar) findViewById(R.id.adv_progress);

        pleerQualityButton = (ImageView) findViewById(R.id.pleer_quality_video);

        loaderView = findViewById(R.id.loader_video);

        // On a fresh start every overlay view is hidden; when mOnRestore is set the current
        // visibility is left as it is.
        if (!mOnRestore) videoPlayerBack.hideAllViews();

        // This is the value prepareServiceIntent later puts into the service intent.
        shortContentInfoVideo = getContentInfo();
    }

    @Override
    public void onSeek(long from, int to) {

    }



    /**
     * Sends one "appview" event with the platform chosen by the tablet check and the app version
     * as a string.
     */
    private void sendStatisticsOnStart() {
        Map<String, String> params = new HashMap<String, String>();
        String tablet = BaseUtils.isTablet() ? "Android-tablets" : "Android-phones";
        params.put("Platform", tablet);
        String version = String.valueOf(Requester.getVersion());
        params.put("appVersion", version);
        GAHelper.send("appview", params);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscription is paired with the unsubscribe in onStop, so presenter messages reach this
        // activity only between onStart and onStop.
        Presenter.getInst().subscribe(this);
    }

    @Override
    protected void prepareServiceIntent(final Intent intent) {
        // The Handler uses this activity as its Handler.Callback, so messages the service sends
        // through the Messenger come back here. The content info uses the same extra key as
        // VideoUtils.
        Messenger messenger = new Messenger(new Handler(this));
        intent.putExtra("EXTRA_MESSENGER", messenger);
        intent.putExtra("short_content_info_video_key", shortContentInfoVideo);
    }

    @Override
    protected Intent getServiceIntent() {
        return new Intent(this, MusicService.class);
    }






    @Override
    protected void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {}



    @Override
    protected void onServiceDisconnected(final ComponentName componentName) {}

    @Override
    protected void restoreState() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        Presenter.getInst().unsubscribe(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Counter.sharedInstance().onResumeActivity(this);
    }

    @Override
    protected void onInitialize(MusicOutputData data) {
        super.onInitialize(data);

        // Without an active FVOD subscription the quality is forced below HD and the quality badge
        // is refreshed. With one, QualityCenter's current choice is kept.
        if(!FvodController.getInstance().isFvodActive()) {
            getIviMediaPlayer().getQualityCenter().setQualityLowerHd();
            setQuality();
        }
        GAHelper.trackVideo(GAHelper.Video.video_start);
    }

    @Override
    public void onBackPressed() {
        GAHelper.trackVideo(GAHelper.Video.player_back);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The hiding timer and the billing helper are released before super.onDestroy.
        videoPlayerBack.deactivateHidingTimer();
        mBillingHelper.destroy();
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the billing helper only; super.onActivityResult is not
        // called.
        mBillingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches by view id. Any exception thrown while handling a click is logged and swallowed,
     * so a failed click leaves the screen as it was.
     */
    public void onClick(final View v) {
        try {
            int viewId = v.getId();
            final AvdController avdController = getAvdController();
            final IviMediaPleer mediaPlayer = getIviMediaPlayer();
            switch (viewId) {
                case R.id.pleer_back:
                    onBackPressed();
                    break;
                case R.id.pleer_avd_owner:
                    showAvdDialog(getString(R.string.go_to_avd_owner_q), false);
                    break;
                case R.id.button_skip_ad:
                    // The skip happens only when the controller allows skipping the current ad.
                    // The skip statistic is sent only if the controller still returns an ad object
                    // afterwards.
                    if (avdController.currentCanSkip()) {
                        avdController.skipAvd();
                        final Avd avd = avdController.getCurrentAvdObject();
                        if (avd != null) {
                            StatisticLayer.skipAdd(avd);
                        }
                    }
                    break;
                case R.id.adv_button_play_pause:
                case R.id.button_play_pause:
                    GAHelper.Video video;
                    // Both play/pause buttons toggle the same player, but only the main-video
                    // button is tracked in analytics.
                    if (mediaPlayer.isPlayBack()) {
                        mediaPlayer.pause(true);
                        video = GAHelper.Video.video_pause;
                    } else {
                        mediaPlayer.resume();
                        video = GAHelper.Video.video_play;
                    }
                    if (viewId == R.id.button_play_pause) GAHelper.trackVideo(video);
                    break;
                case R.id.pleer_quality_video:
                    showChooseQualityDialog();
                    break;
                default:
                    break;
            }
        } catch (final Exception e) {
            L.e(e);
        }
    }

    protected void showChooseQualityDialog() {
        // Nothing is shown when there is no network or videoFull is not loaded yet.
        if (BaseUtils.isNetworkAvailable(this)) {
            final AvdController avdController = getAvdController();
            final IviMediaPleer mediaPlayer = getIviMediaPlayer();

            if (videoFull != null) {
                final QualityCenter qualityCenter = mediaPlayer.getQualityCenter();
                final List<String> qualityNames = qualityCenter.getQualityNames(videoFull.files);
                final List<QualityCenter.Quality> qualities = qualityCenter.getQualityList(videoFull.files);
                // The names are copied into an array for the dialog. The entry from
                // getIndexFromNames is preselected, and "which" indexes both qualityNames and
                // qualities, so the two lists are read as aligned.
                String[] items = new String[qualityNames.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = qualityNames.get(i);
                }
                final Builder builder = new Builder(this, true);
                builder.setTitle(R.string.select_quality);
                builder.setSingleChoiceItems(items, qualityCenter.getIndexFromNames(qualityNames),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                try {
                                    // HD qualities are only available with an active FVOD subscription
                                    if (qualities.get(which).getCode().endsWith("HD1080")
                                            || qualities.get(which).getCode().endsWith("HD720")) {
                                        if(!FvodController.getInstance().isFvodActive()) {
                                            BuyFvodDialog sDialog = new BuyFvodDialog(VideoPlayerActivity.this, R.string.message_hd_not_available, mBillingHelper, VideoPlayerActivity.this);
                                            sDialog.show();
                                            dialog.dismiss();
                                            return;
                                        }
                                    }

                                    // The controller is restarted from its saved position so the
                                    // new quality starts where playback was; e.g. position 95
                                    // leads to stop and then start(95).
                                    qualityCenter.setQuality(qualityNames.get(which));
                                    final int position = avdController.getCurrentPosition();
                                    avdController.stop();
                                    avdController.start(position);
                                    setQuality();
                                    GAHelper.trackVideo(GAHelper.Video.video_quality_, qualities.get(which).getCode());
                                } catch (final Exception e) {
                                    L.e(e);
                                }
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        }
    }

    public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The percent is posted to the UI thread before it touches the seek bar.
                videoSeekBar.setSecondaryProgress(percent);
            }
        });
    }

    public void onProgressChanged(final SeekBarCustom seekBar, final float progress, final boolean fromUser) {
        // The popup height is twice getH, and the popup is placed that far above the seek bar.
        int offsetPadding = (timePopup.getH())*2;
        int popupWidth = timePopup.getMeasuredWidth();
        if(videoFull != null) {
            // An unknown duration (zero or less) is filled once from the player's real duration in
            // seconds and cached in videoFull.
            if (videoFull.duration <= 0) {
                videoFull.duration = getIviMediaPlayer().getRealDuration() / 1000;
            }
            // Progress is treated as a percentage; e.g. duration 240 s at progress 25 gives 60 s,
            // shown as "01:00".
            timePopup.getTextView().setText(secondToString((int) ((videoFull.duration / 100f) * progress)));
        } else
            timePopup.getTextView().setText("00:00");

        Rect rect = new Rect();
        seekBar.getGlobalVisibleRect(rect);

        // The thumb centre runs from left + height/2 across width - height, and the popup is
        // centred on it. For example, with left 0, width 1000, height 40 and progress 50, the
        // result is 20 + 480 - popupWidth/2.
        int offsetX = rect.left + seekBar.getHeight() / 2 + (int) (((seekBar.getWidth() - seekBar.getHeight()) / 100f) * progress) - popupWidth/2;
        int offsetY = rect.top - offsetPadding;

        timePopup.update(offsetX, offsetY, popupWidth, offsetPadding);
    }

    /**
     * Builds the text digit by digit. Negative input becomes "00:00". Hours appear only when above
     * zero and as one digit (mod 10). For example, 3725 s gives hour 1, tens of minutes 6 % 6 = 0,
     * minutes 62 % 10 = 2, tens of seconds 372 % 6 = 0 and seconds 5, so "1:02:05".
     */
    public static String secondToString(int second) {
        if (second < 0) second = 0;
        final StringBuilder builder = new StringBuilder();
        final int hour = (second / 3600) % 10;
        if (hour > 0) builder.append(hour).append(":");
        builder.append((second / 600) % 6).append((second / 60) % 10).append(":");
        builder.append((second / 10) % 6).append(second % 10);
        return builder.toString();
    }

    private void showVideo() {
        // 2 - video mode
        videoPlayerBack.setViewMode(2, this);
    }

    private void showAdv() {
        // 1 - advertisement mode
        videoPlayerBack.setViewMode(1, this);
    }

    /**
     * The popup opens at 0,0 and is moved to the thumb by onProgressChanged.
     */
    public void onStartTrackingTouch(final SeekBarCustom seekBar) {
        timePopup.showAtLocation(seekBar, Gravity.NO_GRAVITY, 0, 0);
        videoPlayerBack.setSeekPressed(true);
    }

    public void onStopTrackingTouch(final SeekBarCustom seekBar) {
        // The seek bar's progress value goes straight to seekTo. The hiding timer is then
        // restarted and the popup closed.
        getIviMediaPlayer().seekTo(seekBar.getProgress(), true);
        videoPlayerBack.setSeekPressed(false);
        videoPlayerBack.activateHidingTimer();
        timePopup.dismiss();
    }

    public void onQualityChange() {}

    /**
     * The dialog cannot be cancelled; only its OK button closes it, and that also finishes the
     * activity.
     */
    protected void showErrorDialog() {
        final Builder builder = new Builder(this, true);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.content_not_supported);
        builder.setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                VideoPlayerActivity.this.finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Counter.sharedInstance().onPauseActivity(this);
    }



    public void onLoad() {

    }



    public void onFatalError() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    public void onFinish() {
    }
    public void onQualityAutoChange() {

    }

    public void onStartPlayback() {
        L.e("onStartPlayback");
    }

    /**
     * Only updates the flag; the actual view switch happens in onStateInternal. A state not listed
     * below leaves mShowVideoOrAdv unchanged.
     */
    public void onPlayStateChanged(int state) {
        L.e("onStateChanged");
        // only state 1 means the main video is playing
        switch (state) {
            case AvdController.STATE_NONE:
            case AvdController.STATE_PLAY_PREROLL:
            case AvdController.STATE_PLAY_POSTROLL:
            case AvdController.STATE_PLAY_MIDROLL:
            case AvdController.STATE_PLAY_PAUSEROLL:
                mShowVideoOrAdv = false;
                L.e("mediaPlayer:AvdController.STATE_PLAY_ADV");
                break;
            case AvdController.STATE_PLAY_VIDEO:
                L.e("mediaPlayer:AvdController.STATE_PLAY_VIDEO");
                mShowVideoOrAdv = true;
                break;
        }
    }

    /**
     * The state argument is ignored and the player's own state is read. The view mode switches
     * only when the player is prepared, while the play/pause icons are refreshed on every call.
     */
    protected void onStateInternal(int state) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (getIviMediaPlayer().getState() == IviMediaPleer.STATE_PREPARED) {
                    videoPlayerBack.enableViewsShowing();
                    if (mShowVideoOrAdv) {
                        showVideo();
                    } else {
                        showAdv();
                    }
                }
                if (getIviMediaPlayer().isPlayBack()) {
                    playPauseButton.setImageResource(R.drawable.button_pause);
                    playPauseButtonAdv.setImageResource(R.drawable.button_pause);
                } else {
                    playPauseButton.setImageResource(R.drawable.button_play);
                    playPauseButtonAdv.setImageResource(R.drawable.button_play);
                }
            }
        });
    }

    public void onTick(int currentPos, int state) {

    }

    @Override
    protected View getLoader() {
        return loaderView;
    }

    @Override
    protected void onProgress(final int progress) {
        // The same progress value drives both the video seek bar and the ad progress bar.
        videoSeekBar.setProgress(progress);
        avdProgressBar.setProgress(progress);
    }

    @Override
    protected void remainToPlay(final int seconds) {
        textHowLongAgain.setText(secondToString(seconds));
    }

    @Override
    protected void onAvdRefresh() {
        final AvdController avdController = getAvdController();
        final int countAvd = avdController.getCountAvd();
        String countText = String.valueOf(countAvd);
        final int curAvd = avdController.getCurrentAvd();
        String currentAvd = String.valueOf(curAvd + 1);
        int time = avdController.getSumDuration(curAvd) - avdController.getCurrentPosition();
        if (time < 0) time = 0;
        if (time > 0) {
            String timeForStartVideo = String.valueOf(time);
            String avdText;
            if (countAvd > 1) {
                avdText = getString(R.string.avd_bottom_text, currentAvd, countText, timeForStartVideo);
            } else {
                avdText = getString(R.string.avd_bottom_text_one, timeForStartVideo);
            }
            avdBottomText.setText(avdText);
            final int currentAdProgress = (avdController.getCurrentPosition() * 100) / avdController.getSumDuration(curAvd);
            avdProgressBar.setProgress(currentAdProgress);
        } else avdBottomText.setText("");

        // The owner button is shown only when the current ad has a non-empty link. The skip button
        // follows currentCanSkip on every refresh.
        String link = avdController.getCurrentAvdLink();
        videoPlayerBack.setAvdSkipButtonVisible(avdController.currentCanSkip());
        if (TextUtils.isEmpty(link)) {
            avdOwnerButton.setVisibility(View.GONE);
        } else {
            avdOwnerButton.setText(R.string.go_to_avd_owner);
            avdOwnerButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setQuality(final List<QualityCenter.Quality> qualities) {
        final IviMediaPleer mediaPlayer = getIviMediaPlayer();
        final QualityCenter qualityCenter = mediaPlayer.getQualityCenter();
        // Takes the name at QualityCenter's index and lowercases it; only "hd" and "hd_1080" get
        // the HD icon. The no-argument overload checks code suffixes instead.
        String quality = qualities.get(qualityCenter.getIndex(qualities)).name;
        quality = quality.toLowerCase();
        L.e("quality:" + quality);
        if (quality.equals("hd") || quality.equals("hd_1080")) {
            pleerQualityButton.setImageResource(R.drawable.ic_hd);
        } else {
            pleerQualityButton.setImageResource(R.drawable.ic_sd);
        }
    }

    protected void setQuality() {
        IviMediaPleer mediaPlayer = getIviMediaPlayer();
        // Does nothing when the player is not available yet.
        if (mediaPlayer != null) {
            String quality = mediaPlayer.getQualityCenter().getCurrentQuality().getCode();
            if (quality.endsWith("HD1080")
                    || quality.endsWith("HD720")) {
                pleerQualityButton.setImageResource(R.drawable.ic_hd);
            } else {
                pleerQualityButton.setImageResource(R.drawable.ic_sd);
            }
        }
    }

    @Override
    protected void refreshTitle(MusicInfo contentInfo) {

    }

    @Override
    protected IVideoPlayerBack getVideoPlayerBack() {
        return videoPlayerBack;
    }


    @Override
    public void onSubscriptionPurchased() {
        // After a purchase, model message 2173 is sent through the presenter to its subscribers.
        Presenter.getInst().sendModelMessage(2173);
    }

    @Override
    public void onPurchaseFailed(String message) {

    }
}
