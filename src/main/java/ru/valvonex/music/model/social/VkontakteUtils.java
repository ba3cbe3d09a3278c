/*
 * Talks to the VK API for the current user: it checks whether a token is stored, opens a login
 * dialog, and fetches the profile photo URL with a signed getProfiles request. getAvatar reads the
 * user id, session id and secret from preferences saved elsewhere, and a missing one is appended
 * as the text "null". The request is signed with md5, which turns the signature source into a
 * 32-character lowercase hex string.
 */
package ru.valvonex.music.model.social;

import android.content.Context;
import android.text.TextUtils;

import com.hippoapp.asyncmvp.core.PreferencesManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.RequestBuilder;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.social.AuthDialog;
import ru.valvonex.framework.social.TokenRetriever;
import ru.valvonex.framework.utils.BaseConstants;
import ru.valvonex.framework.utils.L;

public class VkontakteUtils {

	/**
	 * Authorized means the user controller holds a non-empty token, so both null and "" count as
	 * not authorized.
	 */
	public static boolean isAuthorized() {
		return !TextUtils.isEmpty(UserController.getInstance().getCurrentToken());
	}
	
	/**
	 * The dialog is built first because the token retriever is tied to it, and then the dialog is
	 * shown with that retriever. Any exception along the way is only logged.
	 */
	public static void authorize(Context context, AuthDialog.OnLogin login) {
		try {
			AuthDialog d = new AuthDialog(context);
			TokenRetriever tr = TokenRetriever.getByShareService(0, d, login);
			d.show(tr);
		} catch(Exception e) {
			L.ee(e);
		}
	}
	
	public static final String BASE_URL = "https://api.vk.com/api.php";
	
	public static String getAvatar() {
		String mid = PreferencesManager.getInst().get("pref_vk_mid", null);
		String sid = PreferencesManager.getInst().get("pref_vk_sid", null);
		String secret = PreferencesManager.getInst().get("pref_vk_secret", null);
		
		String fields = "photo_big";
		// Signature source: mid, the request parameters in key order, then the secret
		StringBuilder builder = new StringBuilder();
		builder.append(mid)
			.append("api_id=").append(BaseConstants.VKONTAKTE_APP_ID)
			.append("fields=").append(fields)
			.append("format=json")
			.append("method=getProfiles")
			.append("v=3.0")
			.append(secret);
		
		// sid is sent with the request but is not part of the signature source. sig is the md5 hex
		// of that source.
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.putParametr("v", "3.0");
		requestBuilder.putParametr("api_id", BaseConstants.VKONTAKTE_APP_ID);
		requestBuilder.putParametr("method", "getProfiles");
		requestBuilder.putParametr("fields", fields);
		requestBuilder.putParametr("format", "json");
		requestBuilder.putParametr("sid", sid);
		requestBuilder.putParametr("sig", md5(builder.toString()));
		try {
			// Expects a body whose "response" holds an array of profiles, and returns the first
			// profile's photo_big string. A missing or empty array, a failed request or bad JSON
			// all end in null.
			String json = BaseRequester.requestGetStrings(BASE_URL, requestBuilder);
			JSONObject obj = new JSONObject(json);
			JSONArray array = obj.optJSONArray("response");
			if(array != null && array.length() > 0) {
				return array.getJSONObject(0).optString(fields);
			}
		} catch(Exception e) {
			L.ee(e);
		}
		return null;
	}
	
	public static final String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < messageDigest.length; i++) {
	            // Masking with 0xFF turns a negative byte such as -1 into 255 instead of a
	            // sign-extended int. The padding loop makes a byte of 10 print as "0a", so each of
	            // the 16 digest bytes gives exactly two hex digits.
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	    	e.printStackTrace();
	    }
	    // Reached only when the MD5 algorithm is unavailable.
	    return "";
	}
}
