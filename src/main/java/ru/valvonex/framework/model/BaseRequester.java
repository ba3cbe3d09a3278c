/*
 * Sends requests through HttpURLConnection. A GET folds the builder's parameters into the URL,
 * while a POST sends them as a form body or sends a JSON body. Every target passes through
 * resolve, so the server property can redirect it. Callers read the answer as a string, object or
 * array. The cache stores marshalled Parcels under the key builder.toUrl(url), and what is written
 * with one save method must be read with its matching get method.
 */
package ru.valvonex.framework.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.valvonex.framework.utils.BaseConstants;

/**
 * HTTP calls to the app's server, with JSON answers and a response cache.
 * <p>
 * The server is www.valvonex.ru; the system property {@link #SERVER_PROPERTY} names another base
 * (such as a local server) that takes its place for http and https alike. With it, VK's sign-in and
 * API hosts go to that base too, under vk/HOST/ (the server replacement's VK stand-in).
 */
public class BaseRequester {

    /**
     * resolve reads this property on every call, so a change takes effect on the next request.
     */
    public static final String SERVER_PROPERTY = "valvonex.server";
    /**
     * The trailing slash is part of the matched prefix, and the property value replaces it as is.
     * BASE_API plus appinfo/ becomes the property value followed by mobileapi/appinfo/, so the
     * value needs its own trailing slash.
     */
    public static final String HOST = "www.valvonex.ru/";
    public static final String BASE_API = "https://" + HOST + "mobileapi/";

    private static final int TIMEOUT = 30000;

    /**
     * The URL to connect to: the app's own host is replaced by the configured server.
     */
    public static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null) {
            for (String prefix : new String[]{"http://" + HOST, "https://" + HOST}) {
                if (url.startsWith(prefix)) {
                    return server + url.substring(prefix.length());
                }
            }
            // Only the https forms match. A path p on api.vk.com becomes the property value, then
            // vk/api.vk.com/, then p. Without the property, every URL is returned unchanged.
            for (String host : new String[]{"oauth.vk.com/", "api.vk.com/"}) {
                if (url.startsWith("https://" + host)) {
                    return server + "vk/" + host + url.substring(("https://" + host).length());
                }
            }
        }
        return url;
    }

    private static String request(String url, RequestBuilder builder, boolean post, String contentType, String body) throws IOException {
        // A POST keeps the bare url and carries its parameters in the body. A GET folds them in
        // through toUrl before resolve.
        String target = resolve(post ? url : builder.toUrl(url));
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("User-Agent", BaseConstants.USER_AGENT);
            if (post) {
                // An explicit body takes precedence over the builder's form query.
                byte[] bytes = (body != null ? body : builder.toQuery()).getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes below 400 read the normal stream. Codes from 400 to 499 read the error stream
            // and return it like a success, so a 404 with a JSON body yields that body. A 503 is
            // read and then thrown.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                // The stream is null when the server sent no body for the error.
                throw new IOException("HTTP " + code + " " + url);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                data.write(buffer, 0, read);
            }
            in.close();
            if (code >= 500) {
                throw new IOException("HTTP " + code + " " + url);
            }
            return data.toString("UTF-8");
        } finally {
            // This runs on both success and throw.
            connection.disconnect();
        }
    }

    private static String request(String url, RequestBuilder builder) throws IOException {
        // builder.isPost picks the method. The content type is used only on a POST.
        return request(url, builder, builder.isPost, "application/x-www-form-urlencoded; charset=UTF-8", null);
    }

    public static JSONObject requestObject(String url, RequestBuilder builder) throws IOException, JSONException {
        return new JSONObject(request(url, builder));
    }

    public static JSONArray requestArray(String url, RequestBuilder builder) throws IOException, JSONException {
        return new JSONArray(request(url, builder));
    }

    public static String requestPost(String url, RequestBuilder builder) throws IOException {
        return request(url, builder, true, "application/x-www-form-urlencoded; charset=UTF-8", null);
    }

    public static String requestGetString(String url, RequestBuilder builder) throws IOException {
        return request(url, builder, false, null, null);
    }

    public static String requestGetStrings(String url, RequestBuilder builder) throws IOException {
        return requestGetString(url, builder);
    }

    /**
     * POSTs a JSON body and returns the answer.
     */
    public static String requestJson(String url, String json) throws IOException {
        // The empty builder is never turned into a URL, because post is true.
        return request(url, new RequestBuilder(), true, "application/json; charset=UTF-8", json);
    }

    private static boolean isOk(String answer) {
        // This is a substring test. An answer with error anywhere, in a key or a value, counts as
        // failure: {"msg":"no error"} gives false.
        return answer != null && !answer.contains("error");
    }

    public static boolean sendReportAProblem(String name, String email, String subject, String text, String uid) throws IOException {
        RequestBuilder builder = new RequestBuilder(true, null);
        builder.putParametr("name", name);
        builder.putParametr("email", email);
        builder.putParametr("subject", subject);
        builder.putParametr("text", text);
        builder.putParametr("uid", uid);
        return isOk(requestPost(BASE_API + "support/", builder));
    }

    public static boolean sendGrootTrack(String json) throws IOException {
        return isOk(requestJson(BASE_API + "groot/track/", json));
    }

    public static boolean mergeVerimatrix(String session, String verimatrixSession) throws IOException {
        RequestBuilder builder = new RequestBuilder(true, null);
        builder.putParametr("session", session);
        builder.putParametr("verimatrix_session", verimatrixSession);
        return isOk(requestPost(BASE_API + "user/verimatrix/merge/", builder));
    }

    /**
     * The key is builder.toUrl(url) even for POST builders. maxAge is passed to the cache, which
     * decides freshness.
     */
    private static Parcel fromCache(String url, RequestBuilder builder, long maxAge, ICache cache) {
        byte[] data = cache.getCacherData(builder.toUrl(url), maxAge);
        if (data == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // unmarshall leaves the position at the end, so it is reset here for reading.
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * The cached parcel of this request, positioned at its start, or null.
     */
    public static Parcel getDataFromCache(String url, RequestBuilder builder, long maxAge, ICache cache) {
        // The returned Parcel came from Parcel.obtain, so the caller owns it and should recycle
        // it.
        return fromCache(url, builder, maxAge, cache);
    }

    public static void saveDataToCache(String url, RequestBuilder builder, Parcelable data, ICache cache) {
        Parcel parcel = Parcel.obtain();
        // writeToParcel writes only the fields, with no class name. The reader must know the type,
        // for example a constructor taking a Parcel.
        data.writeToParcel(parcel, 0);
        cache.saveCacherData(builder.toUrl(url), parcel.marshall());
        parcel.recycle();
    }

    public static void saveDataArrayToCache(String url, RequestBuilder builder, Parcelable[] data, ICache cache) {
        Parcel parcel = Parcel.obtain();
        // writeParcelableArray stores the length and class names. It pairs with
        // getDataArrayFromCache, not getDataFromCache.
        parcel.writeParcelableArray(data, 0);
        cache.saveCacherData(builder.toUrl(url), parcel.marshall());
        parcel.recycle();
    }

    public static Parcelable[] getDataArrayFromCache(String url, RequestBuilder builder, ClassLoader loader, ICache cache) {
        // This passes Long.MAX_VALUE as the max age.
        return getDataArrayFromCache(url, builder, loader, Long.MAX_VALUE, cache);
    }

    public static Parcelable[] getDataArrayFromCache(String url, RequestBuilder builder, ClassLoader loader, long maxAge, ICache cache) {
        Parcel parcel = fromCache(url, builder, maxAge, cache);
        if (parcel == null) {
            return null;
        }
        try {
            return parcel.readParcelableArray(loader);
        } finally {
            // The parcel is recycled even if reading throws; the objects already read do not
            // depend on it.
            parcel.recycle();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] getDataArrayFromCache(String url, RequestBuilder builder, ClassLoader loader, long maxAge, ICache cache, Class<T> clazz) {
        // This reads with clazz's class loader.
        Parcelable[] data = getDataArrayFromCache(url, builder, clazz.getClassLoader(), maxAge, cache);
        if (data == null) {
            return null;
        }
        T[] result = (T[]) Array.newInstance(clazz, data.length);
        // An element that is not a clazz instance makes arraycopy throw ArrayStoreException.
        System.arraycopy(data, 0, result, 0, data.length);
        return result;
    }
}
