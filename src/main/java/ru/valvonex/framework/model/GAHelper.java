/*
 * Records each analytics call as a text entry in the shared events list. initialize stores the
 * tracker id and clears the failure flag, and failInitialize sets that flag. While the flag is
 * set, getTrackerId returns null.
 */
package ru.valvonex.framework.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: the analytics service is not reached from here; each
 * event is kept in {@link #events} as "category/action[/label]".
 */
public class GAHelper {

    public enum Video {
        video_start, video_play, video_pause, video_quality_, player_back, player_recos, player_series
    }

    /**
     * Single adds from any thread are synchronized, but a reader that iterates the list must hold
     * the list's own lock, as Collections.synchronizedList requires.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static String trackerId;
    private static boolean failed;

    public static void initialize(Context context, String gaId) {
        trackerId = gaId;
        failed = false;
    }

    public static void failInitialize() {
        failed = true;
    }

    public static String getTrackerId() {
        // After failInitialize this returns null until the next initialize call clears the flag.
        return failed ? null : trackerId;
    }

    public static void trackApplicationStart() {
        events.add("app/start");
    }

    public static void trackAction(Enum<?> action, String category) {
        events.add(category + "/" + action.name());
    }

    public static void trackVideo(Video action) {
        events.add("Video/" + action.name());
    }

    public static void trackVideo(Video action, String code) {
        // The code is appended with no separator, so video_quality_ with "720" is stored as
        // "Video/video_quality_720".
        events.add("Video/" + action.name() + code);
    }

    public static void send(String type, Map<String, String> params) {
        // The map is stored in its toString form, so type "buy" with one entry id=5 gives
        // something like "buy/{id=5}".
        events.add(type + "/" + params);
    }

    public static void sendError(String message, Throwable error) {
        events.add("error/" + message);
    }
}
