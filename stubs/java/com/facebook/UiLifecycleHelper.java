/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper, which no registry serves. While its activity
 * is resumed, its callback hears the state changes of the active Session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (mCallback != null && !Session.sCallbacks.contains(mCallback)) {
            Session.sCallbacks.add(mCallback);
        }
    }

    public void onPause() {
        Session.sCallbacks.remove(mCallback);
    }

    public void onDestroy() {
        Session.sCallbacks.remove(mCallback);
    }

    /**
     * No sign-in activity is ever started here, so there is no result to take.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
