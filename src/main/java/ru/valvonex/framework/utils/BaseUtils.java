/*
 * Answers device and network questions from Android system services and keeps one random
 * per-install id in the default shared preferences. The methods that take no Context get the
 * application context from the Presenter singleton, and the others use whatever Context they are
 * given.
 */
package ru.valvonex.framework.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.UUID;

import ru.valvonex.framework.FrameworkResources;

public class BaseUtils {

    private static final String PREF_UID = "pref_uid";

    private static Context context() {
        return Presenter.getInst().getApplicationContext();
    }

    public static boolean isTablet() {
        // parseBoolean gives true only when the resource string reads "true", ignoring case, and
        // false for any other text.
        return Boolean.parseBoolean(context().getString(FrameworkResources.R.string.is_tablet));
    }

    public static boolean isLand(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so callers must
        // handle null here as well.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only a connected Wi-Fi network counts, so a connected mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getOperatorInfo(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null ? manager.getNetworkOperatorName() : null;
    }

    /**
     * A random id made on the first call and kept in the preferences.
     */
    public static synchronized String getOrCreateUid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        // Being synchronized on the class makes two first calls agree, since otherwise both could
        // see null and store different ids. apply writes to disk later, but it updates the
        // in-memory value at once, so the next call already reads it.
        String uid = prefs.getString(PREF_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UID, uid).apply();
        }
        return uid;
    }

    public static String getUid() {
        // getUid and getIviUid both return this same stored id.
        return getOrCreateUid();
    }

    public static String getIviUid() {
        return getOrCreateUid();
    }
}
