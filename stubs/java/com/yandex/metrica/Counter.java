/*
 * Stand-in for the Yandex Metrica statistics library, which no registry serves: it sends
 * nothing and only counts what it is given.
 */
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;

public class Counter {

    private static final Counter INSTANCE = new Counter();

    public int resumed;
    public int paused;

    public static void initialize(Context context) {
    }

    public static Counter sharedInstance() {
        return INSTANCE;
    }

    public void onResumeActivity(Activity activity) {
        resumed++;
    }

    public void onPauseActivity(Activity activity) {
        paused++;
    }
}
