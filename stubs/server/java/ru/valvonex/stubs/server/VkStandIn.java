/*
 * Stand-in for VK's sign-in page (oauth.vk.com/authorize) and its API (api.vk.com/api.php), which
 * cannot be had. Sign-in is not rebuilt: the authorization page answers at once, as if this
 * device's VK user had agreed, with the redirect that carries a new token and the user's id; the
 * API answers getProfiles for a token it gave. The server replacement serves it under /vk/.
 */
package ru.valvonex.stubs.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VkStandIn {
    /** One answer: HTTP status, the redirect target if any, and the body. */
    static class Answer {
        final int status;
        final String location;
        final String body;

        Answer(int status, String location, String body) {
            this.status = status;
            this.location = location;
            this.body = body;
        }
    }

    /** The VK user signed in on this device. */
    static final int USER_ID = 100001;

    private final String base;
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();

    VkStandIn(String base) {
        this.base = base;
    }

    /** path: "oauth.vk.com/authorize" or "api.vk.com/api.php". */
    Answer handle(String path, MusicServer.Req r) throws JSONException {
        if (path.equals("oauth.vk.com/authorize")) {
            String redirect = r.get("redirect_uri");
            String type = r.get("response_type") == null ? "" : r.get("response_type").trim();
            if (redirect == null || r.get("client_id") == null || !type.equals("token")) {
                return new Answer(400, null, "{\"error\":\"invalid_request\"}");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, USER_ID);
            return new Answer(302, redirect + "#access_token=" + token + "&expires_in=0&user_id=" + USER_ID, "");
        }
        if (path.equals("api.vk.com/api.php")) {
            Integer uid = tokens.get(r.get("sid"));
            if (!"getProfiles".equals(r.get("method"))) {
                return new Answer(200, null, apiError(3, "Unknown method passed"));
            }
            if (uid == null) {
                return new Answer(200, null, apiError(5, "User authorization failed"));
            }
            JSONObject profile = new JSONObject().put("uid", uid).put("first_name", "vk" + uid).put("last_name", "");
            if (r.get("fields") != null && r.get("fields").contains("photo_big")) {
                profile.put("photo_big", base + "img/vk" + uid);
            }
            return new Answer(200, null, new JSONObject().put("response", new JSONArray().put(profile)).toString());
        }
        return new Answer(404, null, "{\"error\":\"not found\"}");
    }

    private static String apiError(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)).toString();
    }
}
