package ru.valvonex.framework.social;

import android.app.Dialog;

/**
 * Takes a social service's token from the pages its authorization page redirects to.
 */
public abstract class TokenRetriever {

    public static final int SERVICE_VKONTAKTE = 0;

    protected final Dialog dialog;
    protected final AuthDialog.OnLogin onLogin;

    public TokenRetriever(Dialog dialog, AuthDialog.OnLogin onLogin) {
        this.dialog = dialog;
        this.onLogin = onLogin;
    }

    public abstract String getAuthUrl();

    /**
     * Looks at a page the authorization goes through; true when it is the final redirect, after
     * which the dialog closes.
     */
    public abstract boolean isNeedUrl(String url);

    public static TokenRetriever getByShareService(int serviceId, Dialog dialog, AuthDialog.OnLogin onLogin) {
        if (serviceId == SERVICE_VKONTAKTE) {
            return new VkontakteRetrieverToken(dialog, onLogin);
        }
        throw new IllegalArgumentException("Unknown service " + serviceId);
    }
}
