/*
 * Asks Requester to start password recovery for an email and maps the boolean reply to
 * REQUEST_RESTORE_PASSWORD_OK or REQUEST_RESTORE_PASSWORD_ERROR.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.utils.Constants;

public class LoaderRestorePassword implements Runnable {

    private String mEmail;

    public LoaderRestorePassword(String email) {
        mEmail = email;
    }

    @Override
    public void run() {
        try {
            boolean success = Requester.restorePassword(mEmail);
            Presenter.getInst().sendViewMessage(success ? Constants.REQUEST_RESTORE_PASSWORD_OK : Constants.REQUEST_RESTORE_PASSWORD_ERROR);
        } catch (Exception e) {
            // An exception is logged and then reported with the same message as a false reply, so
            // the view cannot tell the two apart.
            L.ee(e);
            Presenter.getInst().sendViewMessage(Constants.REQUEST_RESTORE_PASSWORD_ERROR);
        }
    }
}
