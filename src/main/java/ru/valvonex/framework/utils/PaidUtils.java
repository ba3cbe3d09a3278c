package ru.valvonex.framework.utils;

import android.content.Context;

/**
 * The device identity that paid content is bound to.
 */
public class PaidUtils {
    public static String getDeviceId(Context context) {
        return BaseUtils.getOrCreateUid();
    }
}
