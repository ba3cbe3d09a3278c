/*
 * Runs one main video and its ad blocks (preroll, midrolls, pauserolls, postroll) on a single
 * shared IviMediaPleer. The constructor builds every block up front. start() plays either the
 * preroll or the main video. An outside caller then drives tick() periodically; it fires midrolls
 * at fixed seconds, fires a postroll at the credits second and feeds watch statistics. To show an
 * ad, the controller sets an ad state and calls pause(block, sec), which saves the main-video
 * second and frees the player. The block reports back through onFinish(type), which resumes the
 * main video or ends the watch. State changes read or write mState, currentAvdBlock and
 * currentSecPauseMainVideo under the static sync lock, because player callbacks and tick() both
 * change them.
 */
package ru.valvonex.client.media.base;

import android.media.MediaPlayer;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.BaseBuildConfiguration;
import ru.valvonex.framework.media.IVideoStatistics;
import ru.valvonex.framework.model.BaseContentInfo;
import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.IAdvDatabase;
import ru.valvonex.framework.model.RpcContext;
import ru.valvonex.framework.model.Value;
import ru.valvonex.framework.model.value.Avd;
import ru.valvonex.framework.model.value.AvdList;
import ru.valvonex.framework.model.value.Video;
import ru.valvonex.framework.model.value.VideoFull;
import ru.valvonex.framework.utils.L;

/**
 * Receives every player callback (completion, error, resume, pause, load, seek, wait) as well as
 * block-finish events, so all transitions between main video and ads pass through this one object.
 */
public class AvdController extends GrandValue implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, IviMediaPleer.OnResumeListener, AvdBlock.OnFinishListener, IviMediaPleer.OnPauseListener, IviMediaPleer.OnLoadListener, IviMediaPleer.OnSeekListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, Parcelable, VideoWaitTimer.OnVideoWaitListener {

    /**
     * mState holds one of these values. Values 2 to 5 count as ad playback in isAdvPlayingNow,
     * getCurrentAvdList, getCurrentAvd and tick; 1 is the main video; 0 exists only before the
     * first setState.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_PLAY_VIDEO = 1;
    public static final int STATE_PLAY_PREROLL = 2;
    public static final int STATE_PLAY_POSTROLL = 3;
    public static final int STATE_PLAY_MIDROLL = 4;
    public static final int STATE_PLAY_PAUSEROLL = 5;
    /**
     * Static lock shared by every controller instance; guards the state switches between ads and
     * main video against concurrent callbacks and ticks.
     */
    public static final Object sync = new Object();
    public static final Parcelable.Creator<AvdController> CREATOR = getCreator(AvdController.class);

    @Value
    private boolean isWork = true;
    @Value
    private IviMediaPleer mediaPlayer;
    @Value
    private VideoUrl videoUrl;
    @Value
    private IVideoStatistics statistics;
    @Value
    private int mState = 0;
    @Value
    private RpcContext rpcContext;
    /**
     * Main-video second to resume at after an ad or error recovery; set from startPosition, by
     * tick while the video plays, by pause() and by stop().
     */
    @Value
    private int currentSecPauseMainVideo = 0;
    @Value
    private VideoFull videoFull;
    @Value
    private Video video;
    /**
     * Null while the main video plays (playVideo clears it); stop() relies on that null to decide
     * whether to record the player position.
     */
    @Value
    public AvdBlock currentAvdBlock = null;
    @Value
    private AvdBlock preroll;
    @Value
    private AvdBlock[] midlrolls;
    @Value
    private AvdBlock[] pauserolls;
    @Value
    private AvdBlock postroll;
    /**
     * Index of the next pauseroll to try; onResume advances it after starting a block or when the
     * block reports it has nothing.
     */
    @Value
    private int currentPauseroll = 0;
    /**
     * Quality number of the url now playing; onError steps down from this value.
     */
    @Value
    private int currentQuality = 0;

    private boolean isTrailer;
    private OnControllerListener onControllerListener;
    /**
     * Measures main-video time actually watched: paused during ads and buffering, restarted
     * afterwards, and nudged toward the player position by correctStopWatch.
     */
    private final StopWatch stopWatch = new StopWatch();
    /**
     * onVideoWait reports only when the wait reaches exactly this many seconds, so the report goes
     * out once per wait rather than on every callback.
     */
    public static final int TIME_WAIT = 10;
    /**
     * Set by onSeek and consumed by the next endBuffering, so that buffering gets reported as seek
     * buffering.
     */
    private boolean waitingForSeek = false;
    /**
     * -1 means never marked; endBuffering reports start-loading time only once a real timestamp
     * has been stored.
     */
    @Value
    private long startBufferingTime = -1;
    @Value
    private boolean waitingForStart = false;

    public AvdController() {
    }

    /**
     * Конструктор - создает все объекты (prerolls,postrolls,AvdList) - stop все эти объекты нужно вручную вызывать
     */
    public AvdController(IviMediaPleer mediaPlayer, VideoFull videoFull, Video video, RpcContext rpcContext,
                         IVideoStatistics statistics, OnControllerListener listener, int startPosition,
                         boolean isPlayAdv, RpcAvdContextFactory factory, IAdvDatabase.Factory advDatabaseFactory) {
        this.mediaPlayer = mediaPlayer;
        this.videoFull = videoFull;
        this.rpcContext = rpcContext;
        this.statistics = statistics;
        this.video = video;
        onControllerListener = listener;
        // Ads need both the build flag and the argument; when either is false every block field
        // stays null and all later ad checks fall through to the main video.
        isPlayAdv = BaseBuildConfiguration.showAdvertisement && isPlayAdv;
        // Block type codes used here and in onFinish: 1 preroll, 2 pauseroll, 3 midroll, 4
        // postroll.
        preroll = !isPlayAdv ? null : new AvdBlock(mediaPlayer, 1, video.id, videoFull, rpcContext, statistics, factory,
                advDatabaseFactory);
        L.e("midlerolls info: ", videoFull.midroll);
        if (videoFull.midroll != null && isPlayAdv) {
            // One midroll block per entry of videoFull.midroll, index-aligned with the seconds
            // that tick compares against.
            midlrolls = new AvdBlock[videoFull.midroll.length];
            for (int i = 0; i < videoFull.midroll.length; i++) {
                L.e("midle = ", videoFull.midroll[i]);
                midlrolls[i] = new AvdBlock(mediaPlayer, 3, video.id, videoFull, rpcContext, statistics,
                        factory, advDatabaseFactory);
            }
        } else {
            midlrolls = null;
        }
        // Both -1 and 0 mean no pauserolls; for example max_pauserolls 3 gives three type-2 blocks
        // that onResume uses in order.
        if (videoFull.max_pauserolls != -1 && videoFull.max_pauserolls > 0 && isPlayAdv) {
            pauserolls = new AvdBlock[videoFull.max_pauserolls];
            for (int i = 0; i < videoFull.max_pauserolls; i++) {
                pauserolls[i] = new AvdBlock(mediaPlayer, 2, video.id, videoFull, rpcContext,
                        statistics, factory, advDatabaseFactory);
            }
        } else {
            pauserolls = null;
        }
        postroll = !isPlayAdv ? null : new AvdBlock(mediaPlayer, 4, video.id, videoFull, rpcContext,
                statistics, factory, advDatabaseFactory);
        currentSecPauseMainVideo = startPosition;
        currentPauseroll = 0;
    }

    /**
     * Marks the controller and every block as working again and re-registers this controller as
     * each block's finish listener; setData similarly rebinds the outer listener.
     */
    public void setIsWork() {
        isWork = true;
        setIsWork(preroll);
        setIsWork(midlrolls);
        setIsWork(pauserolls);
        setIsWork(postroll);
        setIsWork(currentAvdBlock);
    }

    private void setIsWork(AvdBlock[] blocks) {
        if (blocks != null) {
            for (AvdBlock block : blocks) {
                if (block != null) {
                    block.setWork();
                    block.setOnFinish(this);
                }
            }
        }
    }

    private void setIsWork(AvdBlock block) {
        if (block != null) {
            block.setWork();
            block.setOnFinish(this);
        }
    }

    public int getTimePause() {
        return currentSecPauseMainVideo;
    }

    public void setData(OnControllerListener listener) {
        onControllerListener = listener;
    }

    /**
     * Ignored while an ad plays. The stopwatch is paused so that buffering is not counted as watch
     * time, and showBigProgress marks this buffering as the initial load.
     */
    public void startBuffering(boolean showBigProgress) {
        L.d(1, "");
        if (!isAdvPlayingNow()) {
            if (showBigProgress) {
                waitingForStart = true;
            }
            stopWatch.pause();
            startBufferingTime = System.currentTimeMillis();
        }
    }

    /**
     * Duration is rounded to whole seconds: a start at 1000 ms and an end at 3600 ms gives 2.6,
     * which rounds to 3. Only one statistic is sent, chosen in the order initial load, then seek,
     * then ordinary buffering.
     */
    public void endBuffering() {
        L.d(1, "");
        if (!isAdvPlayingNow()) {
            stopWatch.start();

            long currentTime = System.currentTimeMillis();
            int duration = Math.round((currentTime - startBufferingTime) / 1000f);
            L.d(1, "Current thread: " + Thread.currentThread().getName()
                    + " Duration: " + duration + " StartBufferingTime: " + startBufferingTime);

            synchronized (sync) {
                correctStopWatch();
                int currentTimeSecs = (int) Math.round(mediaPlayer.getRealCurrentPosition() / 1000d);
                int stopWatchTimeSecs = stopWatch.getElapsedTimeSecs();
                if (waitingForStart) {
                    waitingForStart = false;
                    if (startBufferingTime != -1) {
                        statistics.sendStartLoadingTime(rpcContext, currentTimeSecs, duration, stopWatchTimeSecs, videoUrl.type);
                    }
                } else if (waitingForSeek) {
                    waitingForSeek = false;
                    statistics.sendSeekBufferingTime(rpcContext, currentTimeSecs, duration, stopWatchTimeSecs, videoUrl.type);
                } else {
                    statistics.sendBufferedEvent(rpcContext, currentTimeSecs, duration, stopWatchTimeSecs, videoUrl.type);
                }
            }
        }
    }

    /**
     * Only drift under one second is corrected. For example, player 65200 ms against stopwatch
     * 64800 ms adds +400. A larger gap, as after a seek, is left alone so that the stopwatch keeps
     * counting real watch time.
     */
    private void correctStopWatch() {
        int realPosition = mediaPlayer.getRealCurrentPosition();
        if (!isAdvPlayingNow()) {
            int stopWatchTime = (int) stopWatch.getElapsedTime();

            if (Math.abs(realPosition - stopWatchTime) < 1000) {
                stopWatch.addCorrection(realPosition - stopWatchTime);
            }
        }
    }

    public boolean isAdvPlayingNow() {
        switch (mState) {
            case AvdController.STATE_PLAY_MIDROLL:
            case AvdController.STATE_PLAY_PAUSEROLL:
            case AvdController.STATE_PLAY_POSTROLL:
            case AvdController.STATE_PLAY_PREROLL:
                return true;
            default:
                return false;
        }
    }

    /**
     * timePauseSecs must equal TIME_WAIT exactly; any other value and a missing statistics object
     * send nothing.
     */
    @Override
    public void onVideoWait(int timePauseSecs, MediaPlayer mediaPlayer) {
        if (statistics != null && timePauseSecs == TIME_WAIT) {
            statistics.sendTimeWaitVideoEnd(videoFull);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void preload() {
    }

    /**
     * Resets the baseline that endBuffering measures from, without touching the stopwatch or the
     * waiting flags.
     */
    public void markStartTime() {
        L.d(1, "");
        startBufferingTime = System.currentTimeMillis();
    }

    @Override
    public void onLoad() {
        onControllerListener.onLoad();
    }

    /**
     * Flags the seek so that the buffering which follows is reported as seek buffering, then
     * forwards the event.
     */
    @Override
    public void onSeek(long from, int to) {
        L.d();
        waitingForSeek = true;
        onControllerListener.onSeek(from, to);
    }

    /**
     * Notifies the listener on every call, even when the state does not change;
     * onControllerListener must be set before any transition.
     */
    private void setState(int newState) {
        mState = newState;
        onControllerListener.onPlayStateChanged(mState);
    }

    public int getState() {
        return mState;
    }

    /**
     * Returns null for the main-video state, for state 0, and for an ad state with no current
     * block.
     */
    public AvdList getCurrentAvdList() {
        switch (mState) {
            case AvdController.STATE_PLAY_MIDROLL:
            case AvdController.STATE_PLAY_PAUSEROLL:
            case AvdController.STATE_PLAY_POSTROLL:
            case AvdController.STATE_PLAY_PREROLL:
                return currentAvdBlock != null ? currentAvdBlock.getAvdList() : null;
        }
        return null;
    }

    /**
     * Returns null when there is no list or the block's index has run past the end of the list.
     */
    public Avd getCurrentAvdObject() {
        AvdList avdList = getCurrentAvdList();
        int position = getCurrentAvd();
        return (avdList != null && position < avdList.avds.length) ? avdList.avds[position] : null;
    }

    public String getCurrentAvdLink() {
        AvdList avdList = getCurrentAvdList();
        int position = getCurrentAvd();
        return (avdList != null && position < avdList.avds.length) ? avdList.avds[position].link : null;
    }

    /**
     * Completes the current ad as a user action, then sends a skip statistic through the first
     * ad's statistics object, tagged with the list type.
     */
    public void skipAvd() {
        if (currentAvdBlock != null) {
            currentAvdBlock.onCompletionUser(mediaPlayer.getMediaPleer());
        }
        if (getCurrentAvdList() != null) {
            getCurrentAvdList().avds[0].avdStatistics.sendAvdSkip(getCurrentAvdList().type);
        }
    }

    /**
     * Ends the whole current block rather than a single ad.
     */
    public void skipAvdBlock() {
        if (currentAvdBlock != null) {
            currentAvdBlock.finish();
        }
    }

    /**
     * Skippable only when the ad allows it and the whole elapsed seconds exceed skipTime. With
     * skipTime 5, 5999 ms gives 5 and returns false; 6000 ms gives 6 and returns true.
     */
    public boolean currentCanSkip() {
        int time = mediaPlayer.getRealCurrentPosition() / 1000;
        AvdList avdList = getCurrentAvdList();
        int position = getCurrentAvd();
        return avdList != null && position < avdList.avds.length && avdList.avds[position].can_skip
                && time > avdList.avds[position].skipTime;
    }

    /**
     * Number of ads in the current block's list, or 0 when no ad list applies.
     */
    public int getCountAvd() {
        AvdList avdList = getCurrentAvdList();
        return avdList != null ? avdList.avds.length : 0;
    }

    /**
     * Index of the ad playing inside the current block; 0 outside ad states or when no block is
     * set.
     */
    public int getCurrentAvd() {
        final int position;
        switch (mState) {
            case AvdController.STATE_PLAY_MIDROLL:
            case AvdController.STATE_PLAY_PAUSEROLL:
            case AvdController.STATE_PLAY_POSTROLL:
            case AvdController.STATE_PLAY_PREROLL:
                position = currentAvdBlock != null ? currentAvdBlock.getCurrentAvd() : 0;
                break;
            default:
                position = 0;
                break;
        }
        return position;
    }

    public int getCurrentPosition() {
        return mediaPlayer.getRealCurrentPosition() / 1000;
    }

    /**
     * Sums the durations from index more to the end. With durations 15, 20, 30 and more 1 the
     * result is 50; when more is at or past the length the result is 0.
     */
    public int getSumDuration(int more) {
        int sum = 0;
        AvdList avdList = getCurrentAvdList();
        if (avdList != null) {
            for (int i = more; i < avdList.avds.length; i++) {
                sum += avdList.avds[i].duration;
            }
        }
        return sum;
    }


    /**
     * Конструктор - создает все объекты (prerolls,postrolls,AvdList) - stop все эти объекты нужно вручную вызывать
     */
    public AvdController(IviMediaPleer mediaPlayer, VideoFull videoFull, Video video, RpcContext rpcContext,
                         IVideoStatistics statistics, OnControllerListener listener, int currentSecPauseMainVideo,
                         boolean isPlayAdv, RpcAvdContextFactory factory, IAdvDatabase.Factory avdDatabase, boolean isTrailer) {
        // Delegates all block creation, then marks the trailer; a trailer skips both ad ticking
        // and watch statistics in tick.
        this(mediaPlayer, videoFull, video, rpcContext, statistics, listener,
                currentSecPauseMainVideo, isPlayAdv, factory, avdDatabase);
        this.isTrailer = isTrailer;
    }

    /**
     * Remembers the main-video second to come back to and swaps in an empty player for the ad
     * block. Callers set the ad state first, so the stopwatch is paused here whatever the state.
     */
    public void pause(AvdBlock aBlock, int timeInSec) {
        stopWatch.pause();
        currentAvdBlock = aBlock;
        currentSecPauseMainVideo = timeInSec;
        // Loads an empty url so that the main stream is released and the block can drive the same
        // player.
        mediaPlayer.createNewMediaPlayer(new VideoUrl());
    }

    /**
     * fromButton resumes the player in place. Otherwise the block has used the player, so the
     * listeners are re-registered and the main video is reloaded at the saved second.
     */
    public void resume(boolean fromButton) {
        if (!isAdvPlayingNow()) {
            stopWatch.start();
        }
        if (fromButton) {
            mediaPlayer.resume();
        } else {
            initListeners();
            L.d("Current second: ", currentSecPauseMainVideo);
            playVideo(currentSecPauseMainVideo);
        }
    }

    /**
     * Every callback must point back at this controller; this is repeated after an ad block has
     * used the player, so that main-video events reach here again.
     */
    private void initListeners() {
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnResumeListener(this);
        mediaPlayer.setOnPauseListener(this);
        mediaPlayer.setOnSeek(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoWaitListener(this);
    }

    /**
     * Стартуем видео - запустились prerolls (если они есть)
     */
    public void start(int timePauseSec) {
        // At second 0 with an unstarted preroll, the preroll plays first. At 0 with no preroll and
        // the stop-after-preroll flag, the watch ends at once. Any other case, including any
        // nonzero start second, plays the main video directly.
        isWork = true;
        initListeners();
        if (preroll != null && !preroll.isStarted() && timePauseSec == 0) {
            setState(AvdController.STATE_PLAY_PREROLL);
            currentAvdBlock = preroll;
            preroll.start(this, 0);
        } else if (preroll == null && timePauseSec == 0 && BaseBuildConfiguration.stopAfterPreroll) {
            onWatchEnd();
        } else {
            playVideo(timePauseSec);
        }
    }

    /**
     * The main-video position is saved only when no ad block is current; otherwise the second
     * saved by pause() is kept.
     */
    public void stop() {
        if (!isAdvPlayingNow()) {
            stopWatch.pause();
        }
        L.e("current thread = ", Thread.currentThread().getName());
        synchronized (sync) {
            if (currentAvdBlock == null) {
                currentSecPauseMainVideo = mediaPlayer.getRealCurrentPosition() / 1000;
            }
            // After this, playVideo, onCompletion and onError no longer start playback until
            // isWork is set again by start or setIsWork.
            isWork = false;
            mediaPlayer.createNewMediaPlayer(new VideoUrl());
            if (preroll != null) {
                preroll.stop();
            }
            if (midlrolls != null) {
                for (AvdBlock block : midlrolls) {
                    // Every midroll and pauseroll slot is filled by the constructor, so no
                    // per-entry null check is made here.
                    block.stop();
                }
            }
            if (pauserolls != null) {
                for (AvdBlock block : pauserolls) {
                    block.stop();
                }
            }
            if (postroll != null) {
                postroll.stop();
            }
        }
    }

    private void playVideo(int currentSecPauseMainVideo) {
        // Listener playback start fires only for a start from the beginning, not for resumes after
        // ads or errors.
        if (currentSecPauseMainVideo == 0) {
            onControllerListener.onStartPlayback();
        }
        L.d("current thread = ", Thread.currentThread().getName());
        synchronized (sync) {
            this.currentSecPauseMainVideo = currentSecPauseMainVideo;
            currentAvdBlock = null;
            initListeners();
            setState(AvdController.STATE_PLAY_VIDEO);
            QualityCenter qualityCenter = mediaPlayer.getQualityCenter();
            currentQuality = qualityCenter.getCurrentQualityNumber();
            VideoUrl url = qualityCenter.getUrl(videoFull.files, currentQuality, false);
            L.d("Play film url: ", url.url);
            // An invalid remote link is reported, but playback is still attempted with it.
            if (!URLUtil.isValidUrl(url.url) && !url.isLocalStorage) {
                statistics.sendVideoLinkNotValid(videoFull);
            }
            videoUrl = url;
            if (isWork) {
                // The seconds position is converted to milliseconds here: 125 becomes 125000.
                playUrl(url, currentSecPauseMainVideo * 1000, this);
            }
        }
    }

    /**
     * Passes this controller as load listener, so the player's load event is forwarded by onLoad.
     */
    protected void playUrl(VideoUrl url, int currentSecPauseMainVideo, final IviMediaPleer.OnLoadListener listener) {
        mediaPlayer.play(url, currentSecPauseMainVideo, listener);
    }

    public void tick(BaseContentInfo video) {
        synchronized (sync) {
            correctStopWatch();
            int positionMs = mediaPlayer.getRealCurrentPosition();
            int currentSec = positionMs / 1000;
            // The listener hears every tick with the raw millisecond position, whatever the state,
            // before any ad or video handling.
            onControllerListener.onTick(positionMs, mState);
            switch (mState) {
                case AvdController.STATE_PLAY_MIDROLL:
                case AvdController.STATE_PLAY_PAUSEROLL:
                case AvdController.STATE_PLAY_POSTROLL:
                case AvdController.STATE_PLAY_PREROLL:
                    if (currentAvdBlock == null) {
                        return;
                    }
                    // A trailer ticks no ad blocks and sends no watched statistic.
                    if(isTrailer) {
                        return;
                    }
                    if (statistics != null) {
                        if (mediaPlayer.isPlayBack()) {
                            statistics.sendVideoWatched(String.valueOf(this.video.id), rpcContext);
                        }
                    }

                    currentAvdBlock.tick(currentSec, rpcContext);
                    return;
                case AvdController.STATE_PLAY_VIDEO:
                    // A zero position is not stored, so a freshly reset player cannot overwrite
                    // the resume second.
                    if (positionMs != 0) {
                        currentSecPauseMainVideo = currentSec;
                    }
                    // The credits postroll is started with type 5, which onFinish treats like a
                    // midroll and resumes the main video. For example, credits_begin_time 5400
                    // starts it at second 5400. A zero value disables this branch.
                    if (videoFull.credits_begin_time != 0 && currentSec == videoFull.credits_begin_time) {
                        synchronized (sync) {
                            if (isWork) {
                                if (postroll != null && !postroll.isStarted()) {
                                    setState(AvdController.STATE_PLAY_POSTROLL);
                                    pause(postroll, currentSec);
                                    postroll.setType(5);
                                    postroll.start(this, 0);
                                }
                            }
                        }
                    } else {
                        if (videoFull.midroll != null) {
                            for (int i = 0; i < videoFull.midroll.length; i++) {
                                int curMidroll = videoFull.midroll[i];
                                // Matching is on the exact whole second, so a tick has to fall
                                // within that second. A block that has already started, or that
                                // has loaded an empty list, is not played; an unloaded list (null)
                                // still starts.
                                if (curMidroll != 0 && currentSec == curMidroll) {
                                    synchronized (sync) {
                                        if (isWork) {
                                            if (midlrolls != null) {
                                                if (!midlrolls[i].isStarted()
                                                        && (midlrolls[i].getAvdList() == null || midlrolls[i].getAvdList().avds.length > 0)) {
                                                    setState(AvdController.STATE_PLAY_MIDROLL);
                                                    pause(midlrolls[i], currentSec);
                                                    midlrolls[i].start(this, 0);
                                                }
                                            }
                                        }
                                    }
                                } else if (curMidroll != 0 && currentSec == curMidroll - 10) {
                                    // preload the midroll ten seconds before it is due
                                    synchronized (sync) {
                                        if (isWork) {
                                            if (midlrolls != null) {
                                                // Loads only when no list is held yet; for a midroll
                                                // at 600 this happens at second 590.
                                                if (midlrolls[i].getAvdList() == null) {
                                                    midlrolls[i].loadAvd();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if(isTrailer) {
                        return;
                    }

                    // Uses the declared duration when it is nonzero, otherwise the player's
                    // duration converted to seconds.
                    int duration = (videoFull.duration != 0 ? videoFull.duration : mediaPlayer.getRealDuration() / 1000);

                    int currentTimeSecs = (int) Math.round(positionMs / 1000d);
                    int stopWatchTimeSecs = stopWatch.getElapsedTimeSecs();
                    statistics.tick(currentTimeSecs, stopWatchTimeSecs, duration, this.video, videoFull, rpcContext);
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (isWork) {
            L.d("current thread = ", Thread.currentThread().getName());
            synchronized (sync) {
                switch (mState) {
                    case AvdController.STATE_PLAY_VIDEO:
                        L.d("RECOMMEND credits_begin_time:", videoFull.credits_begin_time);
                        L.d("RECOMMEND isWork:", isWork, " postroll:", postroll);
                        if (isWork) {
                            if (postroll != null && !postroll.isStarted()) {
                                setState(AvdController.STATE_PLAY_POSTROLL);
                                int current = mediaPlayer.getRealCurrentPosition() / 1000;
                                pause(postroll, current);
                                postroll.setType(4);
                                postroll.start(this, 0);
                            } else if (isWork) {
                                onWatchEnd();
                            }
                        }
                        break;
                    case AvdController.STATE_PLAY_POSTROLL:
                        onWatchEnd();
                        break;
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean isAlertShowed = false;
        QualityCenter qualityCenter = mediaPlayer.getQualityCenter();
        L.dTag("Error", "What: ", what, " Extra: ", extra);
        int lowerQuality = currentQuality;
        VideoUrl videoUrl = qualityCenter.getUrl(videoFull.files, lowerQuality, false);
        sendErrorForStatistic(videoUrl, what);

        lowerQuality = currentQuality;
        L.d("lowerQuality:", lowerQuality);
        // step down through qualities until one with a usable url is found
        do {
            lowerQuality = qualityCenter.getLowerQualityThan(lowerQuality);
            videoUrl = qualityCenter.getUrl(videoFull.files, lowerQuality, false, false);
            L.d("lowerQuality after while:", lowerQuality);
        } while (lowerQuality <= QualityCenter.QUALITY_MOBILE
                && (videoUrl == null || videoUrl.url == null));
        // No usable lower quality: a view message is sent unless the server died, and false is
        // returned. Otherwise the new quality is kept, playback restarts at the saved second, and
        // true is returned.
        if (lowerQuality > QualityCenter.QUALITY_MOBILE) {
            L.d("lowerQuality > QualityCenter.QUALITY_LOW");
            if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                Presenter.getInst().sendViewMessage(1105, 2004, 0, null);
            }
        } else {
            qualityCenter.setQuality(lowerQuality);
            currentQuality = lowerQuality;
            onControllerListener.onQualityAutoChange();
            isAlertShowed = true;
            synchronized (sync) {
                if (isWork) {
                    mediaPlayer.play(videoUrl, currentSecPauseMainVideo * 1000, this);
                }
            }
        }
        return isAlertShowed;
    }

    /**
     * Maps the error code to a fixed label; -110 and 2004 are both reported as timeouts, and any
     * unlisted code becomes unknown.
     */
    private void sendErrorForStatistic(VideoUrl videoUrl, int errorCode) {
        switch (errorCode) {
            case -110:
            case 2004:
                statistics.sendError(video, videoUrl.url, "ANDROID_ERROR_TIMED_OUT");
                break;

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                statistics.sendError(video, videoUrl.url, "ANDROID_ERROR_SERVER_DIED");
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                statistics.sendError(video, videoUrl.url, "ANDROID_ERROR_UNKNOWN");
                break;

            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                statistics.sendError(video, videoUrl.url, "ANDROID_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;

            case MediaPlayer.MEDIA_ERROR_IO:
                statistics.sendError(video, videoUrl.url, "ANDROID_ERROR_IO");
                break;

            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                statistics.sendError(video, videoUrl.url, "ANDROID_ERROR_MALFORMED");
                break;

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                statistics.sendError(video, videoUrl.url, "ANDROID_ERROR_UNSUPPORTED");
                break;

            default:
                statistics.sendError(video, videoUrl.url, "ANDROID_ERROR_UNKNOWN");
                break;
        }
    }

    @Override
    public void onResume() {
        L.e("current thread = ", Thread.currentThread().getName());
        synchronized (sync) {
            if (pauserolls != null && currentPauseroll < pauserolls.length && !pauserolls[currentPauseroll].isHaveNot()
                    && !pauserolls[currentPauseroll].isStarted()
                    && (pauserolls[currentPauseroll].getAvdList() == null || pauserolls[currentPauseroll].getAvdList().avds.length > 0)) {
                setState(AvdController.STATE_PLAY_PAUSEROLL);
                int current = mediaPlayer.getRealCurrentPosition() / 1000;
                pause(pauserolls[currentPauseroll], current);
                pauserolls[currentPauseroll++].start(this, 0);
            } else {
                // A block marked as having nothing is skipped, so the next resume tries the
                // following pauseroll.
                if(pauserolls != null && currentPauseroll < pauserolls.length && pauserolls[currentPauseroll].isHaveNot()) {
                    currentPauseroll ++;
                }
            }
        }
    }

    /**
     * Reports the finish with the player position and the stopwatch watch time, then tells the
     * listener that playback is over.
     */
    public void onWatchEnd() {
        L.d("RECOMMEND onWatchEnd");
        int current = mediaPlayer.getRealCurrentPosition() / 1000;
        statistics.sendVideoFinish(current, stopWatch.getElapsedTimeSecs(), rpcContext, videoFull);
        onControllerListener.onFinish();
    }

    @Override
    public void onFinish(int type) {
        switch (type) {
            case 4:
                onWatchEnd();
                break;
            case 1:
                if (BaseBuildConfiguration.stopAfterPreroll) {
                    onWatchEnd();
                } else {
                    playVideo(currentSecPauseMainVideo);
                }
                break;
            case 2:
            case 3:
            case 5:
                setState(AvdController.STATE_PLAY_VIDEO);
                resume(false);
                L.d("RECOMMEND setState: ", type);
                break;
        }
    }

    @Override
    public void onPause() {
        if (pauserolls != null && currentPauseroll < pauserolls.length && pauserolls[currentPauseroll].getAvdList() == null) {
            L.e("current thread = ", Thread.currentThread().getName());
            synchronized (sync) {
                pauserolls[currentPauseroll].loadAvd();
            }
        }
        statistics.sendVideoPause(videoFull);
    }

    public AvdBlock getPostroll() {
        return postroll;
    }

    /**
     * Forwards the click to the ad block that is playing; nothing happens while the main video
     * plays.
     */
    public void clickOnCurrent() {
        if (currentAvdBlock != null) {
            currentAvdBlock.click();
        }
    }

    /**
     * The stopwatch is paused only for the main video, since ads already run with it paused.
     */
    public void pause() {
        if (!isAdvPlayingNow()) {
            stopWatch.pause();
        }
        mediaPlayer.pause(true);
    }

}
