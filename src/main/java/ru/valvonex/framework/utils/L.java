/*
 * Builds messages by concatenating their parts with no separator and writes them to the Android
 * log under one tag. Debug output needs isLoging to be set and MIN_PRIORITY at or below Log.DEBUG.
 * Errors ignore both of these.
 */
package ru.valvonex.framework.utils;

import android.util.Log;

/**
 * Logging, switched on and off by the application's settings.
 */
public class L {
    public static final String TAG = "valvonex";

    public static boolean isLoging = false;
    public static boolean isLogingFile = false;
    public static boolean isToastLogging = false;
    public static boolean isLogingSpec = false;
    public static int MIN_PRIORITY = 0;

    private static String join(Object... parts) {
        // Each part goes through StringBuilder.append, so null becomes "null". For example,
        // d("id=", 5) logs "id=5".
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static void d(Object... parts) {
        if (isLoging && MIN_PRIORITY <= Log.DEBUG) {
            Log.d(TAG, join(parts));
        }
    }

    public static void dTag(String tag, Object... parts) {
        if (isLoging && MIN_PRIORITY <= Log.DEBUG) {
            Log.d(tag, join(parts));
        }
    }

    /**
     * Errors are always logged.
     */
    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public static void e(Object... parts) {
        ee(parts);
    }

    public static void ee(Object... parts) {
        // The last Throwable among the parts wins and its stack trace is attached, and it still
        // appears in the message text as well.
        Throwable throwable = null;
        for (Object part : parts) {
            if (part instanceof Throwable) {
                throwable = (Throwable) part;
            }
        }
        Log.e(TAG, join(parts), throwable);
    }

    public static void billing(String message) {
        if (isLoging) {
            Log.i(TAG + "-billing", message);
        }
    }
}
