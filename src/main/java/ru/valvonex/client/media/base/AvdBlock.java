package ru.valvonex.client.media.base;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import ru.valvonex.framework.media.IVideoStatistics;
import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.IAdvDatabase;
import ru.valvonex.framework.model.RequestBuilder;
import ru.valvonex.framework.model.RpcAvdContext;
import ru.valvonex.framework.model.RpcContext;
import ru.valvonex.framework.model.value.Avd;
import ru.valvonex.framework.model.value.AvdList;
import ru.valvonex.framework.model.value.VideoFull;
import ru.valvonex.framework.utils.L;

/**
 * One ad break of a video: loads its ads from the server (GET adv/ with the content id, the break
 * type, session and device id) and plays them one after another on the player, then tells its
 * listener the break is over. A break that fails to load counts as empty. Impression, quartile,
 * click and close pixels are sent as the ads play.
 */
public class AvdBlock implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, IviMediaPleer.OnLoadListener {

    public interface OnFinishListener {
        /**
         * type is the block type: 1 preroll, 2 pauseroll, 3 midroll, 4 postroll, 5 postroll at
         * the credits.
         */
        void onFinish(int type);
    }

    private static final String[] TYPES = {null, Avd.TYPE_PREROLL, Avd.TYPE_PAUSEROLL, Avd.TYPE_MIDROLL,
            Avd.TYPE_POSTROLL, Avd.TYPE_POSTROLL};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IviMediaPleer mediaPlayer;
    private final int videoId;
    private final RpcContext rpcContext;
    private final IVideoStatistics statistics;
    private final RpcAvdContextFactory factory;
    private final IAdvDatabase.Factory databaseFactory;
    private int type;
    private AvdList avdList;
    private int currentAvd;
    private int quartile;
    private boolean started;
    private boolean finished;
    private boolean loading;
    private boolean isWork = true;
    private OnFinishListener onFinish;

    public AvdBlock(IviMediaPleer mediaPlayer, int type, int videoId, VideoFull videoFull, RpcContext rpcContext,
                    IVideoStatistics statistics, RpcAvdContextFactory factory, IAdvDatabase.Factory databaseFactory) {
        this.mediaPlayer = mediaPlayer;
        this.type = type;
        this.videoId = videoId;
        this.rpcContext = rpcContext;
        this.statistics = statistics;
        this.factory = factory;
        this.databaseFactory = databaseFactory;
    }

    public void setWork() {
        isWork = true;
    }

    public void setOnFinish(OnFinishListener listener) {
        onFinish = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Loaded, and the server has no ads for this break.
     */
    public boolean isHaveNot() {
        return avdList != null && avdList.avds.length == 0;
    }

    public AvdList getAvdList() {
        return avdList;
    }

    public int getCurrentAvd() {
        return currentAvd;
    }

    private Avd current() {
        return avdList != null && currentAvd < avdList.avds.length ? avdList.avds[currentAvd] : null;
    }

    /**
     * Loads the ads in the background, once; a started block plays them when they arrive.
     */
    public void loadAvd() {
        if (avdList != null || loading) {
            return;
        }
        loading = true;
        final int zone = type;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AvdList list = request(zone);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        avdList = list;
                        if (started) {
                            playCurrent();
                        }
                    }
                });
            }
        }).start();
    }

    private AvdList request(int zone) {
        AvdList list;
        try {
            RequestBuilder builder = new RequestBuilder();
            builder.putParametr("id", videoId);
            builder.putParametr("type", TYPES[zone]);
            builder.putParametr("session", rpcContext.session);
            builder.putParametr("device_id", rpcContext.uid);
            list = GrandValue.createFromJson(BaseRequester.requestObject(BaseRequester.BASE_API + "adv/", builder), AvdList.class);
            RpcAvdContext context = factory.create(rpcContext, zone);
            for (Avd avd : list.avds != null ? list.avds : new Avd[0]) {
                avd.avdStatistics = statistics;
                avd.context = context;
            }
        } catch (Exception e) {
            L.e(e);
            list = new AvdList();
            list.type = TYPES[zone];
        }
        if (list.avds == null) {
            list.avds = new Avd[0];
        }
        return list;
    }

    /**
     * Plays the ads from index position on; listener hears when the break is over.
     */
    public void start(OnFinishListener listener, int position) {
        onFinish = listener;
        started = true;
        finished = false;
        isWork = true;
        currentAvd = position;
        if (avdList == null) {
            loadAvd();
        } else {
            playCurrent();
        }
    }

    private void playCurrent() {
        if (!isWork || finished) {
            return;
        }
        Avd avd = current();
        if (avd == null) {
            finish();
            return;
        }
        quartile = 0;
        QualityCenter qualityCenter = mediaPlayer.getQualityCenter();
        VideoUrl url = qualityCenter.getUrl(avd.files, qualityCenter.getCurrentQualityNumber(), false);
        if (url.url == null) {
            url = qualityCenter.getUrl(avd.files, 0, false);
        }
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Pausing and resuming an ad is plain pausing: no pauseroll, no seek statistics.
        mediaPlayer.setOnPauseListener(null);
        mediaPlayer.setOnResumeListener(null);
        mediaPlayer.setOnSeek(null);
        mediaPlayer.play(url, 0, this);
    }

    private void next() {
        currentAvd++;
        playCurrent();
    }

    /**
     * Ends the break now: the rest of its ads are not shown.
     */
    public void finish() {
        if (!started || finished) {
            return;
        }
        finished = true;
        if (isWork && onFinish != null) {
            onFinish.onFinish(type);
        }
    }

    public void stop() {
        isWork = false;
    }

    @Override
    public void preload() {
    }

    @Override
    public void onLoad() {
        final Avd avd = current();
        if (avd == null) {
            return;
        }
        sendPixels(avd.px_audit);
        if (avd.save_show && databaseFactory != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    databaseFactory.create().addAvd(avd, String.valueOf(videoId), avd.link);
                }
            }).start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Avd avd = current();
        if (avd != null) {
            sendPixels(avd.px_audit_100);
        }
        next();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        L.d("ad error ", what, " ", extra);
        next();
        return true;
    }

    /**
     * The user skipped the current ad.
     */
    public void onCompletionUser(MediaPlayer mp) {
        Avd avd = current();
        if (avd != null && avd.close_px_audit != null) {
            sendPixels(new String[]{avd.close_px_audit});
        }
        next();
    }

    /**
     * Sends the quartile pixels of the current ad as its playback passes 25, 50 and 75 %.
     */
    public void tick(int currentSec, RpcContext rpcContext) {
        Avd avd = current();
        if (avd == null || avd.duration <= 0) {
            return;
        }
        String[][] marks = {avd.px_audit_25, avd.px_audit_50, avd.px_audit_75};
        int percent = currentSec * 100 / avd.duration;
        while (quartile < marks.length && percent >= (quartile + 1) * 25) {
            sendPixels(marks[quartile++]);
        }
    }

    /**
     * The user went to the advertiser: the click is tracked once per ad.
     */
    public void click() {
        Avd avd = current();
        if (avd != null && !avd.clicked) {
            avd.clicked = true;
            sendPixels(avd.click_tracking);
        }
    }

    private static void sendPixels(final String[] urls) {
        if (urls == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    try {
                        BaseRequester.requestGetString(url, new RequestBuilder());
                    } catch (Exception e) {
                        L.e(e);
                    }
                }
            }
        }).start();
    }
}
