/*
 * Sends one HTTP GET to an audit URL off the main thread through AsyncTask, with fixed Referer and
 * User-Agent headers. In CLICK mode a redirect handler follows redirects that stay on the same
 * host. When a redirect points to another host, it stores that target in newUrl and aborts the
 * request. onPostExecute, on the main thread, then opens that target with an ACTION_VIEW intent.
 * VIEW mode only sends the request, and any exception is logged and reported through
 * GAHelper.sendError rather than rethrown.
 */
package ru.valvonex.framework.model.promo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

import ru.valvonex.framework.model.GAHelper;
import ru.valvonex.framework.utils.BaseConstants;
import ru.valvonex.framework.utils.L;

public class AuditSendTask extends AsyncTask<Void, Void, Void> {
    private String urlString;
    /**
     * Set only by the redirect handler when a redirect leaves the original host; it stays null
     * otherwise.
     */
    private String newUrl;
    /**
     * Used only by onPostExecute in CLICK mode, so CLICK tasks need the constructor that takes a
     * Context.
     */
    private Context mContext;
    private final Mode mode;

    public AuditSendTask(String urlString, Mode mode) {
        this.urlString = urlString;
        this.mode = mode;
    }

    public AuditSendTask(String urlString, Context context, Mode mode) {
        this.urlString = urlString;
        this.mContext = context;
        this.mode = mode;
    }

    /**
     * Installs a handler on this client that checks each redirect target against the host of the
     * URL first requested.
     */
    private void addRedirect(AbstractHttpClient httpclient, final HttpGet get, final URL url) {
        DefaultRedirectHandler handler = new DefaultRedirectHandler() {
            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context) throws org.apache.http.ProtocolException {
                URI location = super.getLocationURI(response, context);
                L.dTag("PromoAudit", "Redirecting... to ", location);
                if (!location.getHost().equals(url.getHost())) {
                    L.dTag("PromoAudit", "Redirect url not equals: ", location.getHost(), " != ", url.getHost());
                    newUrl = location.toString();
                    get.abort();
                }
                return location;
            }
        };
        httpclient.setRedirectHandler(handler);
    }

    @Override
    protected Void doInBackground(Void... params) {
        L.dTag("PromoAudit", "Url = ", urlString);
        URL url;
        try {
            // A malformed urlString throws here and goes straight to the catch block, so no
            // request is sent.
            url = new URL(urlString);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet get = new HttpGet(urlString);
            // Only CLICK requests get the host-checking handler; VIEW requests follow redirects
            // with the client's default handling.
            if (mode == Mode.CLICK) {
                addRedirect(httpclient, get, url);
            }
            get.setHeader("Referer", "http://video.example/");
            get.setHeader("User-Agent", BaseConstants.USER_AGENT);
            httpclient.execute(get);
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            L.e(e);
            GAHelper.sendError("We don't send px_audit " + urlString, e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // newUrl is written on the worker thread and read here, and AsyncTask makes
        // doInBackground's writes visible to onPostExecute; isEmpty also covers the null left when
        // no cross-host redirect happened.
        if (mode == Mode.CLICK && !TextUtils.isEmpty(newUrl)) {
            L.dTag("PromoAudit", "New url: ", newUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
            mContext.startActivity(i);
        }
    }

    public enum Mode {
        CLICK, VIEW
    }

}
