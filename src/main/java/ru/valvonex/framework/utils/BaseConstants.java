package ru.valvonex.framework.utils;

import ru.valvonex.framework.model.IAppInfo;

/**
 * Keys and identities the application fills in at start.
 */
public class BaseConstants {
    public static String USER_AGENT = "Android music client";
    public static String FACEBOOK_APP_ID;
    public static String VKONTAKTE_APP_ID;
    public static String TNS_TAB_PLATFORM;
    public static String TNS_PHONE_PLATFORM;
    public static IAppInfo APP_INFO;
}
