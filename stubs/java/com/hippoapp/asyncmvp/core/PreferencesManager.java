/*
 * Stand-in for the asyncmvp library (message bus between views and model layers), which no
 * registry serves. Written from its callers in this app.
 */
package com.hippoapp.asyncmvp.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the application's default shared preferences.
 */
public class PreferencesManager {

    private static final PreferencesManager INSTANCE = new PreferencesManager();

    public static PreferencesManager getInst() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Presenter.getInst().getApplicationContext());
    }

    public int get(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public boolean get(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public String get(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
