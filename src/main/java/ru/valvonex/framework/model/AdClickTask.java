/*
 * Follows an ad click URL in the background so the click reaches its server, and when built with a
 * Context opens the first redirect target that lands on another host. doInBackground sends a GET
 * whose redirect handler stores that target in newUrl and aborts the request. onPostExecute runs
 * on the main thread after the worker finishes and reads newUrl, so the field is written and read
 * at different times, not concurrently.
 */
package ru.valvonex.framework.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import ru.valvonex.client.view.widget.images.loader.AsyncTask;
import ru.valvonex.framework.utils.BaseConstants;
import ru.valvonex.framework.utils.L;

public class AdClickTask extends AsyncTask<Void, Void, Void>{
	private String url;
  private String newUrl;
  private Context mContext;
  /**
   * True only with the Context constructor; otherwise onPostExecute opens nothing and mContext
   * stays null.
   */
  private boolean isNeedOpenUrl = false;

  public AdClickTask(String url) {
    super();
    this.url = url;
    L.d("url: ", url);
  }

  public AdClickTask(Context context, String url) {
    super();
    this.url = url;
    this.mContext = context;
    this.isNeedOpenUrl = true;
    L.d("url: ", url);
  }

  @Override
  protected Void doInBackground(Void... params) {
    String click = url;
    L.ee("click = ",click);
    try {
      // Parsed only for its host, which the redirect handler compares against each Location
      // target; a malformed click string throws here and the catch ends the task with newUrl
      // unset.
      URL url = new URL(null,click);
      DefaultHttpClient httpclient = new DefaultHttpClient();
      HttpGet get = new HttpGet(click);
      get.setHeader("Referer","http://video-portal.example/");
      get.setHeader(HTTP.USER_AGENT,BaseConstants.USER_AGENT);
      @SuppressWarnings("deprecation")
      DefaultRedirectHandler redirectHandler = new DefaultRedirectHandler(){
        // Stops following redirects once they leave the original host and remembers the target
        @Override
        public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
          URI uri = super.getLocationURI(response, context);
          // Same-host redirects pass through and keep being followed; only the first cross-host
          // target is recorded, since the request is aborted right after.
          if(!uri.getHost().equals(url.getHost())){
            newUrl = uri.toString();
            get.abort();
          }
          return uri;
        }

        @Override
        public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
          return super.isRedirectRequested(response, context);
        }
      };
      httpclient.setRedirectHandler(redirectHandler);
      httpclient.execute(get);
      httpclient.getConnectionManager().shutdown();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    super.onPostExecute(aVoid);
    if(isNeedOpenUrl){
      L.ee("new url: ", newUrl);
      // Empty when no redirect left the original host or the request failed before one did.
      if(!TextUtils.isEmpty(newUrl)){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
        mContext.startActivity(intent);
      }
    }
  }
}
