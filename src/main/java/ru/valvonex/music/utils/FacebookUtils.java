/*
 * Facebook helpers: resolving a user id from an access token through the Graph API, and closing
 * the active SDK session.
 */
package ru.valvonex.music.utils;

import com.facebook.Session;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.music.model.CommonRequestBuilder;

public class FacebookUtils {
    public final static String URL_FACEBOOK_ME = "https://graph.facebook.com/me";

    /**
     * Sends a GET to the me endpoint with the token as access_token and returns the id field; a
     * response without it throws JSONException.
     */
    public static String getUserId(String fbToken) throws IOException, JSONException {
        CommonRequestBuilder builder = new CommonRequestBuilder(false);
        builder.putParametr("access_token", fbToken);
        String resp = BaseRequester.requestGetString(URL_FACEBOOK_ME, builder);
        JSONObject jo = new JSONObject(resp);
        return jo.getString("id");
    }

    /**
     * Does nothing when no session is active.
     */
    public static void logout() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

}
