package ru.valvonex.framework.model;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.utils.L;
import ru.valvonex.framework.utils.PaidUtils;

/**
 * Registers this device with the server and keeps the device user that paid content is bound to.
 */
public class VerimatrixRegistrator implements Runnable {
    @Override
    public void run() {
        try {
            String deviceId = PaidUtils.getDeviceId(Presenter.getInst().getApplicationContext());
            UserController.getInstance().setVerimatrixUser(BaseUserUtils.getUser(deviceId));
        } catch (Exception e) {
            L.e(e);
        }
    }
}
