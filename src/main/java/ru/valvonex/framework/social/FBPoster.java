package ru.valvonex.framework.social;

import android.app.Activity;

import com.facebook.Session;

import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.RequestBuilder;
import ru.valvonex.framework.utils.L;

/**
 * Tells Facebook what the user watches: once half of a video has played, a "video.watches" action
 * for the given page is published, once per player, when a Facebook session is open.
 */
public class FBPoster {

    public static final String URL_WATCHES = "https://graph.facebook.com/me/video.watches";

    private String mUrl;
    private boolean mPosted = false;

    public FBPoster(Activity activity) {
    }

    /**
     * Called on every player tick; position and duration in the same unit. post false only
     * remembers the page.
     */
    public void onTick(int currentPos, int duration, boolean post, String url) {
        mUrl = url;
        if (post) {
            updateFbWatch(duration, currentPos);
        }
    }

    /**
     * Publishes the watch of the last page when at least half of the duration has played.
     */
    public void updateFbWatch(int duration, int position) {
        if (mPosted || mUrl == null || duration <= 0 || position * 2 < duration) {
            return;
        }
        final Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            return;
        }
        mPosted = true;
        final RequestBuilder builder = new RequestBuilder()
                .putParametr("access_token", session.getAccessToken())
                .putParametr("video", mUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseRequester.requestPost(URL_WATCHES, builder);
                } catch (Exception e) {
                    L.e(e);
                }
            }
        }).start();
    }
}
