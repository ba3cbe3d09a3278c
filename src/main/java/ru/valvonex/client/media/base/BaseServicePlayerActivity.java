/*
 * Keeps the player service running and bound while this screen lives. On connection it attaches to
 * the service: it becomes the service's client and a state listener of its player, hands over the
 * surface, and sends commands through the service's Messenger via mSAC. It detaches on
 * disconnection or destruction. A model answer that arrives before binding waits in mPendingData.
 * initialize() passes each distinct answer object to onInitialize only once. While resumed,
 * mRefresh polls the service's AvdController to drive either the ad countdown or the main
 * progress.
 */
package ru.valvonex.client.media.base;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.valvonex.framework.model.BaseContentInfo;
import ru.valvonex.framework.model.value.VideoFull;

/**
 * The player screen. On its first start it starts and binds the player service with the intent
 * of getServiceIntent(), filled by prepareServiceIntent() (the screen's Messenger, the content);
 * on finishing it stops the service. It shows the video on a surface in getVideoLayout(), follows
 * the player's state, and refreshes the progress (or the ad countdown) twice a second while
 * resumed. The model's answer (view message 3001) reaches onInitialize once the service is bound.
 * Subclasses subscribe it to the bus.
 */
public abstract class BaseServicePlayerActivity<T extends BaseContentInfo, O extends VideoOutputData<T>> extends FragmentActivity
        implements Handler.Callback, OnControllerListener, IviMediaPleer.OnStateChangedListener, SurfaceHolder.Callback {

    /**
     * Period of mRefresh: 500 ms gives the twice-a-second refresh.
     */
    private static final int REFRESH_MS = 500;

    protected T shortContentInfoVideo;
    protected VideoFull videoFull;
    /**
     * The screen is recreated from a saved state: the service already plays.
     */
    protected boolean mOnRestore;
    protected final ServiceActivityConnector mSAC = new ServiceActivityConnector();

    /**
     * Set in attach and cleared in detach; every accessor reads the player and AvdController
     * through it, so they return null until the binding completes.
     */
    private BaseService<T, O> mService;
    /**
     * True once bindService has accepted the request; it keeps onStart from binding again on later
     * starts and tells onDestroy to unbind.
     */
    private boolean mBound;
    private boolean mPlayOnResume;
    /**
     * Latest answer that came before the service was bound; a newer one overwrites it, and attach
     * consumes it.
     */
    private O mPendingData;
    /**
     * Last answer given to onInitialize, compared by identity so the same answer object is never
     * applied twice.
     */
    private O mInitializedData;
    /**
     * Kept because the surface may exist before the service binds; attach then hands it to the
     * player.
     */
    private SurfaceHolder mSurfaceHolder;
    private final Handler mHandler = new Handler();

    private final ServiceConnection mConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a LocalBinder gives direct access to the service object; with any other binder
            // nothing is attached, but the subclass is still told.
            if (binder instanceof BaseService.LocalBinder) {
                attach((BaseService<T, O>) ((BaseService.LocalBinder) binder).service);
            }
            BaseServicePlayerActivity.this.onServiceConnected(name, binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches before the subclass hears, so its callback already sees null from
            // getIviMediaPlayer().
            detach();
            BaseServicePlayerActivity.this.onServiceDisconnected(name);
        }
    };

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            AvdController controller = getAvdController();
            if (controller != null) {
                // While an ad plays, the subclass shows the ad countdown instead of the video
                // progress.
                if (controller.isAdvPlayingNow()) {
                    onAvdRefresh();
                } else {
                    int duration = getTotalDurationInSeconds();
                    // A duration of 0 (not loaded yet) skips the update and avoids dividing by
                    // zero.
                    if (duration > 0) {
                        int position = getCurrentPositionInSeconds();
                        // Integer percent: position 30 of duration 120 gives 30 * 100 / 120 = 25,
                        // and remainToPlay gets 90.
                        onProgress(position * 100 / duration);
                        remainToPlay(duration - position);
                    }
                }
            }
            // Reschedules itself until onPause or onDestroy removes it.
            mHandler.postDelayed(this, REFRESH_MS);
        }
    };

    protected abstract ViewGroup getVideoLayout();

    protected abstract int getCurrentPositionInSeconds();

    protected abstract int getTotalDurationInSeconds();

    /**
     * The user goes to the advertiser's site.
     */
    protected abstract void onAdvClick(boolean actionCall);

    protected abstract void prepareServiceIntent(Intent intent);

    protected abstract Intent getServiceIntent();

    protected abstract void onServiceConnected(ComponentName componentName, IBinder iBinder);

    protected abstract void onServiceDisconnected(ComponentName componentName);

    /**
     * Recreated screen, service bound: bring the views in line with the playing video.
     */
    protected abstract void restoreState();

    protected abstract View getLoader();

    /**
     * progress of the main video, 0 to 100.
     */
    protected abstract void onProgress(int progress);

    protected abstract void remainToPlay(int seconds);

    protected abstract void onAvdRefresh();

    /**
     * The qualities of the content, to show the one that plays.
     */
    protected abstract void setQuality(List<QualityCenter.Quality> qualities);

    protected abstract void refreshTitle(T contentInfo);

    protected abstract IVideoPlayerBack getVideoPlayerBack();

    protected abstract void onStateInternal(int state);

    /**
     * The content has no file this device can play.
     */
    protected abstract void showErrorDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means recreation, such as after a rotation; onStart then binds
        // without starting the service again.
        mOnRestore = savedInstanceState != null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewGroup layout = getVideoLayout();
        if (layout != null) {
            // Inserted at index 0 so it draws beneath the layout's other children; surfaceCreated
            // and surfaceDestroyed pass it to the player.
            SurfaceView surface = new SurfaceView(this);
            surface.getHolder().addCallback(this);
            layout.addView(surface, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mBound) {
            Intent intent = getServiceIntent();
            prepareServiceIntent(intent);
            // The service is started only on a fresh screen. When restoring, it is already
            // running, and binding alone reconnects to it.
            if (!mOnRestore) {
                startService(intent);
            }
            mBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
        } else if (mService != null) {
            // an answer that came while the screen was stopped
            initialize(mService.outputData);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One-shot flag. It stays set if the player is not bound yet, so a later resume can still
        // act on it.
        if (mPlayOnResume && getIviMediaPlayer() != null) {
            mPlayOnResume = false;
            getIviMediaPlayer().resume();
        }
        // Polling runs only between onResume and onPause.
        mHandler.post(mRefresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mRefresh);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mBound) {
            detach();
            unbindService(mConnection);
            mBound = false;
        }
        // Only a finishing screen stops the service; on a configuration change the service keeps
        // playing for the recreated screen.
        if (isFinishing()) {
            stopService(getServiceIntent());
        }
        super.onDestroy();
    }

    private void attach(BaseService<T, O> service) {
        mService = service;
        // Commands from the screen now go to the service's Messenger.
        mSAC.setMessenger(service.messenger);
        service.client = this;
        service.mediaPlayer.addOnStateChangedListener(this);
        if (mSurfaceHolder != null) {
            service.mediaPlayer.setDisplay(mSurfaceHolder);
        }
        // A pending answer is preferred because it is newer than whatever the service held when
        // the binding completed.
        initialize(mPendingData != null ? mPendingData : service.outputData);
        mPendingData = null;
        // restoreState runs after initialize, so the views already have the content and qualities.
        if (mOnRestore) {
            restoreState();
        }
    }

    private void detach() {
        if (mService != null) {
            mService.client = null;
            mService.mediaPlayer.removeOnStateChangedListener(this);
            if (mSurfaceHolder != null) {
                // The player only loses the display if this screen gave it one.
                mService.mediaPlayer.setDisplay(null);
            }
            mService = null;
        }
        mSAC.setMessenger(null);
    }

    private void initialize(O data) {
        if (data != null && data != mInitializedData) {
            mInitializedData = data;
            onInitialize(data);
        }
    }

    /**
     * The model has loaded the content that the service now plays.
     */
    protected void onInitialize(O data) {
        shortContentInfoVideo = data.info;
        videoFull = data.videoFull;
        refreshTitle(data.info);
        // The player is never null here, because initialize is only called once mService is set.
        // An empty quality list means no file of the content can be played.
        List<QualityCenter.Quality> qualities = getIviMediaPlayer().getQualityCenter().getQualityList(videoFull.files);
        if (qualities.isEmpty()) {
            showErrorDialog();
        } else {
            setQuality(qualities);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 3001) {
            // Not bound yet: attach applies the answer later.
            if (mService == null) {
                mPendingData = (O) msg.obj;
            } else {
                initialize((O) msg.obj);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onStateChanged(int state) {
        onStateInternal(state);
        View loader = getLoader();
        if (loader != null && getIviMediaPlayer() != null) {
            // The loader is visible exactly while the player reports buffering.
            loader.setVisibility(getIviMediaPlayer().isBuffering() ? View.VISIBLE : View.GONE);
        }
        getVideoPlayerBack().checkBottomPanel();
    }

    @SuppressWarnings("unchecked")
    protected T getContentInfo() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return null;
        }
        extras.setClassLoader(getClassLoader());
        return (T) extras.getParcelable(BaseService.EXTRA_CONTENT_INFO);
    }

    /**
     * Null until the service is bound.
     */
    protected IviMediaPleer getIviMediaPlayer() {
        return mService != null ? mService.mediaPlayer : null;
    }

    /**
     * Null until the service is bound and plays a content.
     */
    protected AvdController getAvdController() {
        return mService != null ? mService.avdController : null;
    }

    /**
     * Playback resumes when the screen is resumed next, e.g. after another screen.
     */
    protected void setPlayOnResume(boolean playOnResume) {
        mPlayOnResume = playOnResume;
    }

    /**
     * Asks whether to open the current ad's link; on yes the click is tracked, playback pauses
     * until the screen returns, and the link opens.
     */
    protected void showAvdDialog(String message, final boolean actionCall) {
        // The link is captured when the dialog opens, so a Yes opens the ad that was current then.
        final AvdController controller = getAvdController();
        final String link = controller != null ? controller.getCurrentAvdLink() : null;
        if (TextUtils.isEmpty(link)) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(VideoPlayerResources.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.clickOnCurrent();
                        // pause(false) so the pause listener is not notified and no pauseroll or
                        // user-pause statistics result.
                        getIviMediaPlayer().pause(false);
                        onAdvClick(actionCall);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                })
                .setNegativeButton(VideoPlayerResources.R.string.no, null)
                .show();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Stored even when the player is not bound yet, so attach can apply it later.
        mSurfaceHolder = holder;
        if (getIviMediaPlayer() != null) {
            getIviMediaPlayer().setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that neither attach nor detach touches a released surface.
        mSurfaceHolder = null;
        if (getIviMediaPlayer() != null) {
            getIviMediaPlayer().setDisplay(null);
        }
    }
}
