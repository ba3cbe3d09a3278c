/*
 * Registers a new account from a LoginPasswordContainer, makes the returned user current in
 * UserController and posts REQUEST_REGISTER_OK. When the container asks for a merge and
 * UserController also holds a second stored user, the two sessions are merged through
 * BaseRequester before the success message is sent. Every failure posts REQUEST_REGISTER_ERROR.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.io.IOException;

import org.json.JSONException;

import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.music.model.RegistrationExeption;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.utils.Constants;

public class Registrator implements Runnable {
    private LoginPasswordContainer mContainer;
    public Registrator(LoginPasswordContainer container) {
        mContainer = container;
    }

    @Override
    public void run() {
        try {
            User user = Requester.register(mContainer.getLogin(), mContainer.getPassword(), mContainer.subscribe);
            // A null user means the request finished without an exception but produced no account;
            // this is reported as an error with no text.
            if (user != null) {
                // Set before the merge, so the merge uses the new user's session and the new user
                // stays current whatever the merge does.
                UserController.getInstance().setCurrentUser(user);
                if (mContainer.isToMerge()) {
                    User verUser = UserController.getInstance().getVerimatrixUser();
                    if (verUser != null) {
                        BaseRequester.mergeVerimatrix(user.session, verUser.session);
                    }
                }
                Presenter.getInst().sendViewMessage(Constants.REQUEST_REGISTER_OK);
            } else {
                Presenter.getInst().sendViewMessage(Constants.REQUEST_REGISTER_ERROR);
            }
        } catch (IOException e) {
            Presenter.getInst().sendViewMessage(Constants.REQUEST_REGISTER_ERROR);
        } catch (RegistrationExeption e) {
            // Only this failure sends a payload, the exception's message text, along with the
            // error.
            Presenter.getInst().sendViewMessage(Constants.REQUEST_REGISTER_ERROR, e.getMessage());
        } catch (JSONException e) {
            Presenter.getInst().sendViewMessage(Constants.REQUEST_REGISTER_ERROR);
        }
    }
}
