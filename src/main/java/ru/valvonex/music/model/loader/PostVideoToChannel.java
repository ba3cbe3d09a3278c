/*
 * Adds an array of videos to an existing user channel through Requester, tracks the addvideo
 * event, and posts ADD_VIDEOS_TO_CHANNEL with the number added, the number sent and the channel.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.Arrays;

import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;

public class PostVideoToChannel implements Runnable {

    private UserChannel channel;
    private MusicInfo[] infos;

    public PostVideoToChannel(UserChannel channel, MusicInfo[] infos) {
        this.channel = channel;
        this.infos = infos;
    }

    @Override
    public void run() {
        try {
            int successCount = Requester.addVideosToChannel(channel, Arrays.asList(infos));
            GAEvents.trackActionEvent(GAEvents.Action.addvideo);
            // A count below 0 is posted as LOAD_DATA_ERROR, but 0 still counts as a reply: 0 of 3
            // added posts ADD_VIDEOS_TO_CHANNEL with arguments 0 and 3. The event is tracked in
            // both cases.
            if (successCount > -1) {
                Presenter.getInst().sendViewMessage(Constants.ADD_VIDEOS_TO_CHANNEL, successCount, infos.length, channel);
            } else {
                Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
            }
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
