/*
 * Builds an FvodData holding options and products for the device's user, stores it in
 * FvodController and sends it to the view with code 2176; any exception sends code 1092 and stores
 * nothing.
 */
package ru.valvonex.music.model.loader;

import android.content.Context;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.BaseUserUtils;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.L;
import ru.valvonex.framework.utils.PaidUtils;
import ru.valvonex.music.billing.RequesterBilling;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.value.FvodData;

public class FvodDataLoader implements Runnable {
    public static final String TAG = FvodDataLoader.class.getSimpleName();

    @Override
    public void run() {
        try {
            Context context = Presenter.getInst().getApplicationContext();
            String deviceId = PaidUtils.getDeviceId(context);
            User user = BaseUserUtils.getUser(deviceId);
            FvodData fvodData = new FvodData();
            // Without a user the FvodData is still stored and sent, but with neither field filled
            // by a request.
            if (user != null) {
                fvodData.fvodOptions = RequesterBilling.requestFvodOptions(user);
                fvodData.products = RequesterBilling.requestMusicProducts();
            }
            // Stored before the view message, so a receiver of 2176 that reads the controller
            // finds this data.
            FvodController.getInstance().setFvodData(fvodData);
            Presenter.getInst().sendViewMessage(2176, fvodData);
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(1092);
            L.e(e);
        }
    }
}
