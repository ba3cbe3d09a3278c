/*
 * Builds a channel from wizard settings. Requester returns videos for a year range and a set of
 * genre ids. If any come back, a channel with the given title is created from them, a playlist
 * event is tracked through GAEvents, and the Channel is posted as PUT_ADDED_CHANNEL_ID. An empty
 * result and an exception are both reported as LOAD_DATA_ERROR with ADD_WIZARD_CHANNEL as the
 * first argument.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.WizardChannelParams;
import ru.valvonex.music.utils.Constants;

public class LoaderWizardChannel implements Runnable {

    private String title;
    private WizardChannelParams params;

    public LoaderWizardChannel(String name, WizardChannelParams params) {
        this.title = name;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            List<MusicInfo> videos = Requester.getVideosForChannel( params.yearFrom, params.yearTo,
                    params.genreIds);
            int count = videos.size();
            // An empty result sends 0 as the second argument and an exception sends -1, which lets
            // the view tell the two failures apart.
            if (count > 0) {
                int[] ids = new int[count];
                for (int i = 0; i < count; ++i) {
                    ids[i] = videos.get(i).id;
                }
                Channel channel = Requester.addChannel(title, videos);
                GAEvents.trackActionEvent(GAEvents.Action.playlist);
                Presenter.getInst().sendViewMessage(Constants.PUT_ADDED_CHANNEL_ID, channel);
            } else {
                L.e("size<=0");
                Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR, Constants.ADD_WIZARD_CHANNEL, 0, null);
            }
        } catch (Exception e){
            L.e("exception");
            e.printStackTrace();
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR, Constants.ADD_WIZARD_CHANNEL, -1, null);
        }
    }
}
