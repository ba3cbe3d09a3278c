/*
 * Loads the videos of one user channel and posts them as PUT_USER_CHANNEL, tagged with the channel
 * id. Local channels are read from Database and then passed to Requester.checkIfDownloaded. Other
 * channels come from Requester.getUserChannel. Exceptions are logged and reported as
 * LOAD_DATA_ERROR.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;

public class LoaderUserChannel implements Runnable {
    private UserChannel channel;

    public LoaderUserChannel(UserChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        try {
            List<MusicInfo> list;
            if (channel.isLocal) {
                list = Database.getInstance().getLocalChannelVideos(channel.id);
                // Gets the list after the database read and before posting, so any change it makes
                // to the items reaches the view.
                Requester.checkIfDownloaded(list);
            } else {
                list = Requester.getUserChannel(channel);
            }
            // A null result from either source becomes an empty list.
            if (list == null) {
                list = new ArrayList<MusicInfo>();
            }
            Presenter.getInst().sendViewMessage(Constants.PUT_USER_CHANNEL, channel.id, 0, list);
        } catch (Exception e) {
            L.ee(e);
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
