/*
 * Fetches the like data for one video and posts it to the view as PUT_VIDEO_LIKES. Failures become
 * LOAD_DATA_ERROR.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.Likes;
import ru.valvonex.music.utils.Constants;

@SuppressWarnings("FieldCanBeLocal")
public class LoaderGetVideoLikes implements Runnable {
    private long id;
    public LoaderGetVideoLikes(long id) {
        this.id = id;
    }

    @Override
    public void run() {
        try {
            User currentUser = UserController.getInstance().getCurrentUser();
            // With no signed-in user a null session is passed, so the request still runs instead
            // of being skipped.
            Likes l = Requester.getVideoLikes(id, currentUser != null? currentUser.session : null);
            Presenter.getInst().sendViewMessage(Constants.PUT_VIDEO_LIKES, l);
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
