package ru.valvonex.framework.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import ru.valvonex.framework.model.value.User;

public class BaseUserUtils {

    /**
     * The user bound to this device, made by the server on the first call; null when the server
     * gives none.
     */
    public static User getUser(String deviceId) throws IOException, JSONException {
        RequestBuilder builder = new RequestBuilder(false, null);
        builder.putParametr("device_id", deviceId);
        JSONObject object = BaseRequester.requestObject(BaseRequester.BASE_API + "user/device/", builder);
        if (!object.has("details")) {
            return null;
        }
        User user = new User(object.getJSONObject("details"));
        user.session = object.optString("session", null);
        return user;
    }
}
