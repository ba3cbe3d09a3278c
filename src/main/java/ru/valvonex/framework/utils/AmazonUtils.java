package ru.valvonex.framework.utils;

import android.content.Context;

/**
 * Stand-in for Amazon Mobile Analytics, which the app switches off: nothing is sent.
 */
public class AmazonUtils {
    public static boolean created;

    public static void createAmazon(Context context) {
        created = true;
    }
}
