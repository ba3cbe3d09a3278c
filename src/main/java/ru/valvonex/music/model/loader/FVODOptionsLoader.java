/*
 * Looks up the user for this device's id, requests FVOD options for them through the billing
 * requester and sends the result to the view with code 2174; a missing user or any exception sends
 * code 1092 instead.
 */
package ru.valvonex.music.model.loader;

import android.content.Context;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.BaseUserUtils;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.L;
import ru.valvonex.framework.utils.PaidUtils;
import ru.valvonex.music.billing.RequesterBilling;
import ru.valvonex.music.model.value.FvodOptions;

public class FVODOptionsLoader implements Runnable {
    public static final String TAG = FVODOptionsLoader.class.getSimpleName();

    @Override
    public void run() {
        try {
            Context context = Presenter.getInst().getApplicationContext();
            String deviceId = PaidUtils.getDeviceId(context);
            User user = BaseUserUtils.getUser(deviceId);
            // No request is made without a user; that case is logged and reported with the same
            // code as a failure.
            if (user != null) {
                FvodOptions fvodOptions = RequesterBilling.requestFvodOptions(user);
                Presenter.getInst().sendViewMessage(2174, fvodOptions);
            } else {
                L.e("user is null");
                Presenter.getInst().sendViewMessage(1092);
            }
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(1092);
            L.e(e);
        }
    }
}
