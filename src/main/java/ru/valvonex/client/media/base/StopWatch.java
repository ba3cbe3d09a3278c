/*
 * Adds up wall-clock milliseconds over running spans: start opens a span, pause folds it into
 * elapsed, and getElapsedTime adds any open span on the fly, so repeated start or pause calls
 * change nothing.
 */
package ru.valvonex.client.media.base;

/**
 * Counts the time it runs, across pauses.
 */
public class StopWatch {
    private long startTime;
    private long elapsed;
    private boolean running;

    public void start() {
        if (!running) {
            startTime = System.currentTimeMillis();
            running = true;
        }
    }

    public void pause() {
        if (running) {
            elapsed += System.currentTimeMillis() - startTime;
            running = false;
        }
    }

    public long getElapsedTime() {
        return running ? elapsed + System.currentTimeMillis() - startTime : elapsed;
    }

    public int getElapsedTimeSecs() {
        // Truncates toward zero, so 1999 ms gives 1.
        return (int) (getElapsedTime() / 1000);
    }

    /**
     * The correction goes into elapsed, so both the running and the paused totals include it.
     */
    public void addCorrection(long millis) {
        elapsed += millis;
    }
}
