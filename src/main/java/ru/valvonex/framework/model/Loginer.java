/*
 * Runs one login on whatever thread executes it, choosing the Requester call by the container's
 * type. It then either links the result to the already signed-in user or installs it as the
 * current user. The shared RemoteWorkStatus is raised before the request and lowered in finally,
 * with each change pushed by send(), so observers see the flag drop on success, failure or
 * exception. The outcome reaches the view only as one of two message codes.
 */
package ru.valvonex.framework.model;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.framework.utils.RemoteWorkStatus;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.Requester;

public class Loginer implements Runnable {

    private RemoteWorkStatus mStatus;
    private LoginPasswordContainer mContainer;
    private ICommonDatabase mDatabase;

    public Loginer(LoginPasswordContainer container, RemoteWorkStatus status, ICommonDatabase database) {
        mContainer = container;
        mStatus = status;
        mDatabase = database;
    }

    @Override
    public void run() {
        try {
            mStatus.isLogining = true;
            mStatus.send();
            User user = null;
            // An unrecognised type leaves user null, which is reported like a failed login.
            switch (mContainer.getType()) {
                case LoginPasswordContainer.TYPE_LOGIN_PASSWORD:
                    user = Requester.login(mContainer.getLogin(), mContainer.getPassword());
                    break;
                case LoginPasswordContainer.TYPE_FACEBOOK:
                    user = Requester.loginFacebook(mContainer.getAccessToken());
                    break;
                case LoginPasswordContainer.TYPE_VKONTAKTE:
                    user = Requester.loginVkontakte(mContainer.getMid(), mContainer.getSid());
                    break;
            }
            if (user != null) {
                User curUser = UserController.getInstance().getCurrentUser();
                // With someone already signed in, the new account is linked to that user's
                // session; the current user object is kept and only gains the join flag for the
                // social network used.
                if (curUser != null) {
                    if (Requester.mergeBySessions(curUser.session, user.session)) {
                        setJoined(curUser, mContainer.getType(), true);
                        UserController.getInstance().setCurrentUser(curUser);
                    }
                } else {
                    // Stored session data is cleared before the new user is installed as current.
                    mDatabase.clearSessionData();
                    UserController.getInstance().setCurrentUser(user);
                    User verUser = UserController.getInstance().getVerimatrixUser();
                    // The Verimatrix merge runs only when the caller asked for merging through
                    // setMerge and a Verimatrix user exists.
                    if (mContainer.isToMerge() && verUser != null) {
                        BaseRequester.mergeVerimatrix(user.session, verUser.session);
                    }
                }
                GAEvents.trackProfileEvent(GAEvents.ProfileEvent.authorization);
                Presenter.getInst().sendViewMessage(6206);
            } else {
                Presenter.getInst().sendViewMessage(6207);
            }
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(6207);
        } finally {
            mStatus.isLogining = false;
            mStatus.send();
        }
    }

    /**
     * Password logins have no flag here, so for TYPE_LOGIN_PASSWORD the user is left unchanged.
     */
    private void setJoined(User user, int socialType, boolean joined) {
        switch (socialType) {
            case LoginPasswordContainer.TYPE_FACEBOOK:
                user.joinFb = joined;
                break;
            case LoginPasswordContainer.TYPE_VKONTAKTE:
                user.joinVk = joined;
                break;
        }
    }
}
