/*
 * Builds the JSON body of one tracking event: its name, an optional page, the user id when one is
 * set, and a props object that describes the device.
 */
package ru.valvonex.music.model;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicGrootTrackData {
    private int mUserId = 0;
    private String mPage = null;

    private final String mEventName;


    public MusicGrootTrackData(final String event) {
        mEventName = event;
    }

    public MusicGrootTrackData(final String event, final String page) {
        mEventName = event;
        mPage = page;
    }

    public void setUserId(final int userId) {
        mUserId = userId;
    }

    public final JSONObject toJson() {
        final JSONObject result = new JSONObject();

        try {
            result.put("name", mEventName);
            if (mPage != null) {
                result.put("page", mPage);
            }
            // 0 stands for no user, so the key is left out instead of being sent as 0.
            if (mUserId != 0) {
                result.put("user_id", mUserId);
            }
            result.put("props", buildJsonProps());
        } catch (JSONException ignore) {}

        return result;
    }

    private static JSONObject buildJsonProps() throws JSONException {
        final JSONObject result = new JSONObject();

        // Keys carry a $ prefix, and the values are read from android.os.Build on each call.
        result.put("$os", "Android");
        result.put("$os_version", Build.VERSION.RELEASE);
        result.put("$manufacturer", Build.MANUFACTURER);
        result.put("$brand", Build.BRAND);
        result.put("$device_model", Build.MODEL);

        return result;
    }
}
