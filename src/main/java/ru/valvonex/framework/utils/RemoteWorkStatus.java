package ru.valvonex.framework.utils;

import com.hippoapp.asyncmvp.core.Presenter;

/**
 * What the model is busy with; sent to the views as message 10000.
 */
public class RemoteWorkStatus {
    public static final int MSG_STATUS = 10000;

    public volatile boolean isLogining;

    /**
     * Sends a copy: the views read it later on the main thread, when this one may have changed.
     */
    public void send() {
        RemoteWorkStatus status = new RemoteWorkStatus();
        status.isLogining = isLogining;
        Presenter.getInst().sendViewMessage(MSG_STATUS, status);
    }
}
