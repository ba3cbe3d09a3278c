/*
 * Collects request parameters in order, with repeated keys kept. toQuery form-encodes them and
 * toUrl appends them to a URL.
 */
package ru.valvonex.framework.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of one request, in order; a key may repeat. isPost says how BaseRequester sends
 * them.
 */
public class RequestBuilder {

    /**
     * Implementations add the parameters shared by every request, such as the app's version.
     */
    public interface IRequestable {
        void addCommon(RequestBuilder builder);
    }

    public final boolean isPost;
    private final List<String[]> params = new ArrayList<String[]>();

    public RequestBuilder() {
        this(false, null);
    }

    public RequestBuilder(boolean isPost, IRequestable requestable) {
        this.isPost = isPost;
        // The shared parameters are added before any the caller puts in.
        if (requestable != null) {
            requestable.addCommon(this);
        }
    }

    public RequestBuilder putParametr(String key, String value) {
        // Null values are dropped, so optional parameters can be passed without checking them
        // first.
        if (value != null) {
            params.add(new String[]{key, value});
        }
        return this;
    }

    public RequestBuilder putParametr(String key, int value) {
        return putParametr(key, String.valueOf(value));
    }

    public RequestBuilder putParametr(String key, long value) {
        return putParametr(key, String.valueOf(value));
    }

    public RequestBuilder putParametr(String key, boolean value) {
        // Booleans are sent as "1" or "0".
        return putParametr(key, value ? "1" : "0");
    }

    /**
     * The parameters as an application/x-www-form-urlencoded string.
     */
    public String toQuery() {
        StringBuilder builder = new StringBuilder();
        try {
            for (String[] param : params) {
                // Each key and value is encoded as UTF-8, so ("a","1") and ("b","x y") give
                // "a=1&b=x+y".
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(param[0], "UTF-8")).append('=').append(URLEncoder.encode(param[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    /**
     * The URL with the parameters appended; also the key of the response cache.
     */
    public String toUrl(String url) {
        String query = toQuery();
        // With no parameters the URL comes back unchanged, with no trailing "?".
        if (query.length() == 0) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }
}
