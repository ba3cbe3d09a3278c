/*
 * Carries the credentials for one login or registration attempt. Each factory fills only the
 * fields its kind needs, leaves the rest null, and sets the type that Loginer switches on.
 */
package ru.valvonex.framework.utils;

public class LoginPasswordContainer {

    /**
     * Type codes returned by getType; mType defaults to 0, so an instance with no type set counts
     * as a login/password one.
     */
    public static final int TYPE_LOGIN_PASSWORD = 0;
    public static final int TYPE_FACEBOOK = 1;
    public static final int TYPE_VKONTAKTE = 2;

    private String mLogin = null;
    private String mPassword = null;
    private String mMid;
    private String mSid;
    private String mAccessToken;
    private int mType;

    /**
     * Set only by createForRegister; false for every other factory.
     */
    public boolean subscribe = false;

    /**
     * Whether the new account is to be merged with the device's account that holds the
     * subscription.
     */
    private boolean mMerge = false;

    public static LoginPasswordContainer createLoginPassword(String login, String password) {
        LoginPasswordContainer container = new LoginPasswordContainer();
        container.mLogin = login;
        container.mPassword = password;
        container.mType = TYPE_LOGIN_PASSWORD;
        return container;
    }

    /**
     * mid and sid are later passed to Requester.loginVkontakte in this order.
     */
    public static LoginPasswordContainer createVkontakte(String mid, String sid) {
        LoginPasswordContainer container = new LoginPasswordContainer();
        container.mMid = mid;
        container.mSid = sid;
        container.mType = TYPE_VKONTAKTE;
        return container;
    }

    public static LoginPasswordContainer createFacebook(String accessToken) {
        LoginPasswordContainer container = new LoginPasswordContainer();
        container.mAccessToken = accessToken;
        container.mType = TYPE_FACEBOOK;
        return container;
    }

    /**
     * Does not set mType, so the container reports TYPE_LOGIN_PASSWORD through the default of 0.
     */
    public static LoginPasswordContainer createForRegister(String login, String password, boolean subscribe) {
        LoginPasswordContainer container = new LoginPasswordContainer();
        container.mLogin = login;
        container.mPassword = password;
        container.subscribe = subscribe;
        return container;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getType() {
        return mType;
    }

    public String getMid() {
        return mMid;
    }

    public String getSid() {
        return mSid;
    }


    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Defaults to false and no factory sets it; call it after a factory to request merging, which
     * Loginer reads through isToMerge.
     */
    public void setMerge(boolean merge) {
        mMerge = merge;
    }

    public boolean isToMerge() {
        return mMerge;
    }
}
