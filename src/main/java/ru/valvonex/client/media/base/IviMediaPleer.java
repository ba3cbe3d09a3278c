/*
 * Wraps one android MediaPlayer and registers itself for all six of its callbacks. Callbacks from
 * a player that has since been replaced are ignored through the mp == mediaPlayer checks. It
 * tracks its own state number and a buffering flag, starting and stopping a VideoWaitTimer with
 * them. Every state change goes to all state listeners, and the role listeners (completion, error,
 * pause and others) are single slots set by whichever video or ad plays now. A play goes play() →
 * preload() → prepareAsync with STATE_PREPARING → onPrepared, which seeks, starts if still wanted,
 * and calls onLoad().
 */
package ru.valvonex.client.media.base;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.valvonex.framework.utils.L;

/**
 * The player: one android MediaPlayer at a time, its state, and the listeners of the video or ad
 * that plays on it. play() loads a url and starts it when prepared, at the given position.
 * createNewMediaPlayer() swaps in an empty player and drops the listeners of the old one.
 */
public class IviMediaPleer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PREPARED = 3;
    public static final int STATE_STARTED = 4;
    public static final int STATE_PAUSED = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_COMPLETED = 8;

    public interface OnResumeListener {
        void onResume();
    }

    public interface OnPauseListener {
        void onPause();
    }

    public interface OnLoadListener {
        /**
         * The url is handed to the player and starts loading.
         */
        void preload();

        /**
         * The url is loaded and plays (or stays paused if paused while loading).
         */
        void onLoad();
    }

    public interface OnSeekListener {
        void onSeek(long from, int to);
    }

    /**
     * Watchers of the player (the service and the screen): every state change, including the start
     * and end of buffering, and the buffered percentage.
     */
    public interface OnStateChangedListener extends MediaPlayer.OnBufferingUpdateListener {
        void onStateChanged(int state);
    }

    /**
     * Main-thread handler used to deliver a failed play's error after play() has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final QualityCenter qualityCenter;
    private final VideoWaitTimer waitTimer = new VideoWaitTimer();
    /**
     * Copy-on-write list so that a listener can add or remove listeners during a notification loop
     * without a ConcurrentModificationException.
     */
    private final List<OnStateChangedListener> stateListeners = new CopyOnWriteArrayList<OnStateChangedListener>();
    /**
     * Replaced by createNewMediaPlayer; the callbacks compare against this field to drop events of
     * a released player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Remembered so that a player created later gets the same surface.
     */
    private SurfaceHolder display;
    private VideoUrl videoUrl;
    private int state = STATE_IDLE;
    private boolean buffering;
    /**
     * Whether onPrepared starts playback. pause() and resume() during preparation only flip this
     * flag.
     */
    private boolean playWhenReady;
    /**
     * Milliseconds to seek to once prepared; 0 skips the seek.
     */
    private int startPosition;

    /**
     * Each slot holds a single listener that the next setter replaces; createNewMediaPlayer clears
     * them all.
     */
    private OnLoadListener loadListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private OnResumeListener onResumeListener;
    private OnPauseListener onPauseListener;
    private OnSeekListener onSeekListener;

    public IviMediaPleer(Context context) {
        qualityCenter = new QualityCenter(context);
        mediaPlayer = createMediaPlayer();
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
        if (display != null) {
            player.setDisplay(display);
        }
        return player;
    }

    /**
     * Loads the url and starts it at positionMs once prepared. A url that cannot be set reports
     * MEDIA_ERROR_UNKNOWN to the error listener.
     */
    public void play(VideoUrl url, int positionMs, OnLoadListener listener) {
        videoUrl = url;
        startPosition = positionMs;
        loadListener = listener;
        playWhenReady = true;
        // reset returns the MediaPlayer to its idle state so setDataSource is allowed even after
        // an earlier play.
        mediaPlayer.reset();
        if (listener != null) {
            listener.preload();
        }
        try {
            if (url.url == null) {
                throw new IllegalArgumentException("no url");
            }
            mediaPlayer.setDataSource(url.url);
            mediaPlayer.prepareAsync();
            // The buffering flag is set before the state change, so listeners reading
            // isBuffering() on STATE_PREPARING see true.
            buffering = true;
            waitTimer.start(mediaPlayer);
            setState(STATE_PREPARING);
        } catch (Exception e) {
            L.e(e);
            waitTimer.stop();
            setState(STATE_ERROR);
            // The error arrives on a later main-loop turn, so the listener (AvdBlock.next, for
            // one) does not re-enter play() from inside it. It is dropped if the player was
            // swapped or another play() left STATE_ERROR first.
            final MediaPlayer failed = mediaPlayer;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (failed == mediaPlayer && state == STATE_ERROR) {
                        onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    /**
     * Releases the current player for a new, empty one; the listeners of the old one are dropped.
     */
    public void createNewMediaPlayer(VideoUrl url) {
        // The old player's late callbacks fail the identity checks after this swap.
        mediaPlayer.release();
        mediaPlayer = createMediaPlayer();
        videoUrl = url;
        loadListener = null;
        onCompletionListener = null;
        onErrorListener = null;
        onInfoListener = null;
        onBufferingUpdateListener = null;
        onResumeListener = null;
        onPauseListener = null;
        onSeekListener = null;
        waitTimer.setListener(null);
        buffering = false;
        waitTimer.stop();
        setState(STATE_IDLE);
    }

    public void release() {
        waitTimer.stop();
        mediaPlayer.release();
        // Set without setState, so state listeners are not told.
        state = STATE_IDLE;
    }

    /**
     * notify tells the pause listener (statistics, pauseroll preloading): true for a pause by the
     * user.
     */
    public void pause(boolean notify) {
        // A started player pauses; a preparing one only cancels its autostart, and the pause
        // listener still hears. In any other state nothing happens and nobody is told.
        if (state == STATE_STARTED) {
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        } else if (state == STATE_PREPARING) {
            playWhenReady = false;
        } else {
            return;
        }
        if (notify && onPauseListener != null) {
            onPauseListener.onPause();
        }
    }

    public void resume() {
        // PREPARED is included for a player that was prepared without being started.
        if (state == STATE_PAUSED || state == STATE_PREPARED) {
            mediaPlayer.start();
            setState(STATE_STARTED);
        } else if (state == STATE_PREPARING) {
            playWhenReady = true;
        } else {
            return;
        }
        if (onResumeListener != null) {
            onResumeListener.onResume();
        }
    }

    public boolean isPlayBack() {
        // && binds tighter than ||, so a preparing player counts as playing only if it will
        // autostart.
        return state == STATE_STARTED || state == STATE_PREPARING && playWhenReady;
    }

    /**
     * percent of the duration, 0 to 100.
     */
    public void seekTo(float percent, boolean fromUser) {
        // 25 percent of a 120000 ms video seeks to 30000 ms; before loading, the duration is 0 and
        // seekToMillisec returns anyway.
        seekToMillisec((int) (getRealDuration() * percent / 100f), fromUser);
    }

    public void seekToMillisec(int positionMs, boolean fromUser) {
        if (!hasMedia()) {
            return;
        }
        // The position is read before seeking, so the seek listener gets both ends of the jump.
        int from = getRealCurrentPosition();
        mediaPlayer.seekTo(positionMs);
        // Buffering lasts until onSeekComplete.
        setBuffering(true);
        if (fromUser && onSeekListener != null) {
            onSeekListener.onSeek(from, positionMs);
        }
    }

    private boolean hasMedia() {
        return state == STATE_PREPARED || state == STATE_STARTED || state == STATE_PAUSED || state == STATE_COMPLETED;
    }

    /**
     * In milliseconds; while loading, the position it will start at.
     */
    public int getRealCurrentPosition() {
        if (hasMedia()) {
            return mediaPlayer.getCurrentPosition();
        }
        // While preparing, the pending start position is reported, so progress does not jump to 0
        // during loading.
        return state == STATE_PREPARING ? startPosition : 0;
    }

    /**
     * In milliseconds; 0 until loaded.
     */
    public int getRealDuration() {
        return hasMedia() ? mediaPlayer.getDuration() : 0;
    }

    public MediaPlayer getMediaPleer() {
        return mediaPlayer;
    }

    public QualityCenter getQualityCenter() {
        return qualityCenter;
    }

    public VideoUrl getVideoUrl() {
        return videoUrl;
    }

    public int getState() {
        return state;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        try {
            mediaPlayer.setDisplay(holder);
        } catch (RuntimeException e) {
            // the surface is already released
            L.e(e);
        }
    }

    /**
     * Notifies even when the value is unchanged; setBuffering relies on this to re-broadcast the
     * same state after a buffering change.
     */
    private void setState(int newState) {
        state = newState;
        for (OnStateChangedListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
    }

    private void setBuffering(boolean value) {
        if (buffering != value) {
            buffering = value;
            if (value) {
                waitTimer.start(mediaPlayer);
            } else {
                waitTimer.stop();
            }
            setState(state);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepared callback from a released player is dropped.
        if (mp != mediaPlayer) {
            return;
        }
        // Listeners get two notifications, PREPARED and then STARTED or PAUSED, and the first
        // still sees buffering as true. The seek runs before start so playback begins at the
        // stored position.
        setState(STATE_PREPARED);
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        if (playWhenReady) {
            mp.start();
        }
        buffering = false;
        waitTimer.stop();
        // A pause during preparation makes the player land in PAUSED rather than PREPARED.
        setState(playWhenReady ? STATE_STARTED : STATE_PAUSED);
        if (loadListener != null) {
            loadListener.onLoad();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == mediaPlayer) {
            setState(STATE_COMPLETED);
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    }

    /**
     * Always handled here, so the MediaPlayer never follows an error with a completion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors of a replaced player are swallowed without changing the state.
        if (mp == mediaPlayer) {
            waitTimer.stop();
            setState(STATE_ERROR);
            if (onErrorListener != null) {
                onErrorListener.onError(mp, what, extra);
            }
        }
        // Returning true always tells the MediaPlayer the error is handled.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mp != mediaPlayer) {
            return false;
        }
        // Buffering start and end also restart and stop the wait timer through setBuffering.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setBuffering(true);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setBuffering(false);
        }
        // The info listener's own answer is passed back; with no listener the result is false.
        return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp == mediaPlayer) {
            if (onBufferingUpdateListener != null) {
                onBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
            // Buffered percentage goes to the role listener first, then to every state listener.
            for (OnStateChangedListener listener : stateListeners) {
                listener.onBufferingUpdate(mp, percent);
            }
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == mediaPlayer) {
            // Ends the buffering that seekToMillisec began; after the seek in onPrepared the flag
            // is already false, so nothing happens.
            setBuffering(false);
        }
    }

    public void addOnStateChangedListener(OnStateChangedListener listener) {
        // The contains check keeps one entry per listener, so a repeated add does not cause double
        // notifications.
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeOnStateChangedListener(OnStateChangedListener listener) {
        stateListeners.remove(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnResumeListener(OnResumeListener listener) {
        onResumeListener = listener;
    }

    public void setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
    }

    public void setOnSeek(OnSeekListener listener) {
        onSeekListener = listener;
    }

    /**
     * Stored in the timer itself; createNewMediaPlayer clears it.
     */
    public void setOnVideoWaitListener(VideoWaitTimer.OnVideoWaitListener listener) {
        waitTimer.setListener(listener);
    }
}
