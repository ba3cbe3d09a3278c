/*
 * Drives the VK implicit OAuth flow. getAuthUrl builds the authorize page address. isNeedUrl
 * inspects a loaded URL, pulls the token and user id out of one that carries them, and hands a
 * filled Service to onLogin.
 */
package ru.valvonex.framework.social;

import android.app.Dialog;

import java.util.HashMap;
import java.util.Map;

import ru.valvonex.framework.utils.BaseConstants;
import ru.valvonex.framework.utils.L;

class VkontakteRetrieverToken extends TokenRetriever {

    public final static String REDIRECT_URL = "https://oauth.vk.com/blank.html";
    public final static String SETTINGS = "65544";

    public VkontakteRetrieverToken(Dialog dialog, AuthDialog.OnLogin onLogin) {
        super(dialog, onLogin);
    }

    @Override
    public String getAuthUrl() {
        return "https://oauth.vk.com/authorize?" + "client_id=" + BaseConstants.VKONTAKTE_APP_ID + "&scope=" + SETTINGS +
                "&" + "redirect_uri=" + REDIRECT_URL + "&" + "display=touch&response_type=token ";
    }

    /**
     * Splits a query like a=1&b=2 into {a=1, b=2}; every pair must contain '=' or indexing [1]
     * throws, and a repeated name keeps its last value.
     */
    public static Map<String, String> getQueryMap(String query)  {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            String name = param.split("=")[0];
            String value = param.split("=")[1];
            map.put(name, value);
        }
        return map;
}

    @Override
    public boolean isNeedUrl(String url) {
        String token;
        String myId;
        boolean needUrl = true;
        try{
            if (url.contains("access_token=")) {
                // For ...#access_token=abc&expires_in=0&user_id=42 the token becomes abc and the
                // id 42; each value runs to the next '&' or the end of the URL.
                int index = url.indexOf("access_token=") + "access_token=".length();
                token = url.substring(index);
                if (token.contains("&")) {
                    token = token.split("&")[0];//получили токен
                }

                index = url.indexOf("user_id=") + "user_id=".length();
                myId = url.substring(index);
                if (myId.contains("&")) {
                    myId = myId.split("&")[0];//получили id
                }

                Service service = new Service(SERVICE_VKONTAKTE);
                service.setToken(token);
                service.userId = myId;
                service.mid = myId;
                service.sid = token;
                onLogin.onLogin(SERVICE_VKONTAKTE, service);
            }
            // The result is true only for addresses under REDIRECT_URL, or when an exception
            // interrupts before this check.
            if (!url.startsWith(REDIRECT_URL)) {
                needUrl = false;
            }
        } catch (Exception e) {
            L.e(e);
        }
        return needUrl;
    }
}
