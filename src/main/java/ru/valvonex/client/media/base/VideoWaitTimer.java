/*
 * Counts seconds on the main looper. start cancels any running chain through stop, then posts a
 * runnable one second out; each run raises the counter, hands it and the stored player to the
 * listener, and reposts itself.
 */
package ru.valvonex.client.media.base;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Counts the seconds the player waits for data and reports each one: 1, 2, 3...
 */
public class VideoWaitTimer {

    public interface OnVideoWaitListener {
        void onVideoWait(int timePauseSecs, MediaPlayer mediaPlayer);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnVideoWaitListener listener;
    private MediaPlayer mediaPlayer;
    private int seconds;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            if (listener != null) {
                listener.onVideoWait(seconds, mediaPlayer);
            }
            // The chain keeps going until stop removes it.
            handler.postDelayed(this, 1000);
        }
    };

    public void setListener(OnVideoWaitListener listener) {
        this.listener = listener;
    }

    public void start(MediaPlayer mediaPlayer) {
        stop();
        this.mediaPlayer = mediaPlayer;
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        // Reset here, so the next start reports 1 again.
        seconds = 0;
    }
}
