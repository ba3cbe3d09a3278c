/*
 * Stand-in for the Facebook SDK 3.x Session, which no registry serves. There is no Facebook
 * sign-in here: a session opens only through openActiveSessionWithAccessToken(String), which takes
 * the token a sign-in would have given; the LoginButton stand-in calls it.
 */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActive;

    /**
     * The callbacks of the resumed UiLifecycleHelpers: they hear every change of the active session.
     */
    static final List<StatusCallback> sCallbacks = new CopyOnWriteArrayList<StatusCallback>();

    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public static Session getActiveSession() {
        return sActive;
    }

    /**
     * Makes a new session with this token the active one and opens it; the callbacks hear OPENED
     * at once, on the calling thread.
     */
    public static Session openActiveSessionWithAccessToken(String accessToken) {
        Session session = new Session();
        sActive = session;
        session.mAccessToken = accessToken;
        session.setState(SessionState.OPENED);
        return session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        setState(SessionState.CLOSED);
    }

    private void setState(SessionState state) {
        mState = state;
        if (this == sActive) {
            for (StatusCallback callback : sCallbacks) {
                callback.call(this, state, null);
            }
        }
    }
}
