/*
 * Builds a JSON-RPC call with the content id and an object holding session, uid and products. It
 * posts the call through BaseRequester.requestJson and maps the result member to VideoFull. A
 * reply carrying an error member becomes an IOException.
 */
package ru.valvonex.framework.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import ru.valvonex.framework.model.value.VideoFull;

/**
 * The JSON-RPC call that gives a content's stream files.
 */
public class IviJsonRpc {

    public static final String URL = BaseRequester.BASE_API + "light/";
    public static final String METHOD_CONTENT = "da.content.get";

    public static VideoFull getContent(int contentId, RpcContext context, ICommonDatabase database) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("session", context.session);
        params.put("uid", context.uid);
        // A null value here removes the key, so missing session, uid or products are left out of
        // the call.
        params.put("products", context.products);
        JSONObject call = new JSONObject();
        call.put("method", METHOD_CONTENT);
        // The parameters are positional: [contentId, {session, uid, products}].
        call.put("params", new JSONArray().put(contentId).put(params));
        // Each request carries one call, so a fixed id of 1 is enough.
        call.put("id", 1);
        JSONObject answer = new JSONObject(BaseRequester.requestJson(URL, call.toString()));
        if (answer.has("error")) {
            // The message is empty when the error object has none.
            throw new IOException(answer.getJSONObject("error").optString("message"));
        }
        return GrandValue.createFromJson(answer.getJSONObject("result"), VideoFull.class);
    }
}
