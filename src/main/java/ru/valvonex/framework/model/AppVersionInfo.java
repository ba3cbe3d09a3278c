package ru.valvonex.framework.model;

import org.json.JSONObject;

/**
 * The app info the server gives at start: whether music is switched off (and the app to go to
 * instead) and the analytics id.
 */
public class AppVersionInfo {
    public boolean musicOff;
    public String gaId;
    public String packageName;

    public AppVersionInfo() {
    }

    public AppVersionInfo(JSONObject json) {
        musicOff = json.optBoolean("musicOff");
        gaId = json.isNull("gaId") ? null : json.optString("gaId", null);
        packageName = json.isNull("packageName") ? null : json.optString("packageName", null);
    }
}
