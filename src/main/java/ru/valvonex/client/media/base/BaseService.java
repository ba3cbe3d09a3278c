package ru.valvonex.client.media.base;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.BaseContentInfo;
import ru.valvonex.framework.model.IAdvDatabase;
import ru.valvonex.framework.model.RpcContext;

/**
 * The player service. It takes the content from its start intent (initFromIntent asks the model
 * for it with model message 3001), and when the model's answer arrives as view message 3001 it
 * plays the content through an AvdController: ads when getShowAdvs() allows them, then the video.
 * The screen binds to it for the player and sends its commands to the Messenger of the service;
 * the service answers to the screen's Messenger from the extra EXTRA_MESSENGER. Bus messages and
 * the screen's commands both arrive at handleMessage, on the main thread.
 */
public abstract class BaseService<T extends BaseContentInfo, O extends VideoOutputData<T>> extends Service
        implements Handler.Callback, OnControllerListener, IviMediaPleer.OnStateChangedListener {

    public static final String EXTRA_MESSENGER = "EXTRA_MESSENGER";
    public static final String EXTRA_CONTENT_INFO = "short_content_info_video_key";
    private static final int TICK_MS = 500;

    public static class LocalBinder extends Binder {
        final BaseService<?, ?> service;

        LocalBinder(BaseService<?, ?> service) {
            this.service = service;
        }
    }

    protected T shortContentInfoVideo;
    protected RpcContext rpcContext;
    protected IviMediaPleer mediaPlayer;
    protected final ServiceActivityConnector mSAC = new ServiceActivityConnector();
    protected AvdController avdController;
    /**
     * The model's answer for the content that plays.
     */
    protected O outputData;
    /**
     * The bound screen, told what the AvdController reports.
     */
    OnControllerListener client;
    final Handler handler = new Handler(this);
    final Messenger messenger = new Messenger(handler);
    private boolean wasBuffering;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (avdController != null && mediaPlayer.getState() == IviMediaPleer.STATE_STARTED) {
                avdController.tick(shortContentInfoVideo);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    protected abstract void initFromIntent(Intent intent);

    protected abstract void processInfo(T info);

    protected abstract void initMediaPlayer();

    protected abstract boolean getShowAdvs();

    protected abstract RpcAvdContextFactory getRpcAvdContextFactory();

    protected abstract IAdvDatabase.Factory getDatabaseFactory();

    protected abstract IVcasBinder getVcasBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new IviMediaPleer(this);
        mediaPlayer.addOnStateChangedListener(this);
        initMediaPlayer();
        Presenter.getInst().subscribe(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            mSAC.setMessenger((Messenger) intent.getParcelableExtra(EXTRA_MESSENGER));
            initFromIntent(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public void onDestroy() {
        Presenter.getInst().unsubscribe(this);
        reset();
        mediaPlayer.release();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    protected T getContentInfoFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        extras.setClassLoader(getClassLoader());
        return (T) extras.getParcelable(EXTRA_CONTENT_INFO);
    }

    /**
     * Stops the content that plays; the next one gets a new request context from the model.
     */
    protected void reset() {
        handler.removeCallbacks(ticker);
        if (avdController != null) {
            avdController.stop();
            avdController = null;
        }
        rpcContext = null;
        outputData = null;
    }

    /**
     * Plays the content the model has loaded, from its start.
     */
    protected void onInitialize(O data) {
        reset();
        outputData = data;
        shortContentInfoVideo = data.info;
        rpcContext = data.context;
        processInfo(data.info);
        final AvdController controller = new AvdController(mediaPlayer, data.videoFull, data.info.videoForPlayer, rpcContext,
                new VideoStatistics(), this, 0, getShowAdvs(), getRpcAvdContextFactory(), getDatabaseFactory());
        avdController = controller;
        // Started once every subscriber has had the answer, so the screen's choices for it (such
        // as the quality cap) are made first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (avdController == controller) {
                    controller.start(0);
                    handler.post(ticker);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 3001) {
            onInitialize((O) msg.obj);
            return true;
        }
        return false;
    }

    /**
     * Reports loading and buffering of the main video to the AvdController.
     */
    @Override
    public void onStateChanged(int state) {
        boolean buffering = mediaPlayer.isBuffering();
        if (avdController != null && state != IviMediaPleer.STATE_IDLE && buffering != wasBuffering) {
            if (buffering) {
                avdController.startBuffering(state == IviMediaPleer.STATE_PREPARING);
            } else {
                avdController.endBuffering();
            }
        }
        wasBuffering = buffering;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onLoad() {
        if (client != null) {
            client.onLoad();
        }
    }

    @Override
    public void onSeek(long from, int to) {
        if (client != null) {
            client.onSeek(from, to);
        }
    }

    @Override
    public void onPlayStateChanged(int state) {
        if (client != null) {
            client.onPlayStateChanged(state);
        }
    }

    @Override
    public void onTick(int currentPositionMs, int state) {
        if (client != null) {
            client.onTick(currentPositionMs, state);
        }
    }

    @Override
    public void onFinish() {
        if (client != null) {
            client.onFinish();
        }
    }

    @Override
    public void onStartPlayback() {
        if (client != null) {
            client.onStartPlayback();
        }
    }
}
