/*
 * Builds the channel list for the current user: remote channels from Requester, followed by the
 * local channels that Database keeps for that user. Both are posted together as PUT_USER_CHANNELS.
 * Failures are logged and reported as LOAD_DATA_ERROR.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;

public class LoaderUserChannels implements Runnable {

    @Override
    public void run() {
        try {
            User user = UserController.getInstance().getCurrentUser();
            // Fetched before the local channels, so remote ones come first in the posted list.
            List<UserChannel> userChannels = Requester.getUserChannels();
            // A null reply is replaced by a new ArrayList so the local channels can still be
            // appended.
            if (userChannels == null) {
                userChannels = new ArrayList<UserChannel>();
            }
            List<UserChannel> local_channels = Database.getInstance().getLocalChannels(user);
            if (local_channels != null) {
                userChannels.addAll(local_channels);
            }
            Presenter.getInst().sendViewMessage(Constants.PUT_USER_CHANNELS, userChannels);
        } catch (Exception e) {
            L.e(e);
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
