package ru.valvonex.framework.social;

import com.facebook.Session;

/**
 * Facebook sign-in state of the app.
 */
public class FbAuthHelper {

    /**
     * Closes the active Facebook session and forgets its token, without asking the user.
     */
    public static void logoutWithoutConfirmation() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }
}
