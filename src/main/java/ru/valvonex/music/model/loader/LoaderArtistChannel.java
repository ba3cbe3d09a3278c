/*
 * Loads the videos of one artist and sends them with PUT_ARTIST_CHANNEL, passing the artist id and
 * 0 alongside the list; any exception sends LOAD_DATA_ERROR.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.utils.Constants;

public class LoaderArtistChannel implements Runnable {

    private Person artist;

    public LoaderArtistChannel(Person artist) {
        super();
        this.artist = artist;
    }

    @Override
    public void run() {
        try {
            List<MusicInfo> list = Requester.getByArtist(artist.id);
            // A null result becomes an empty list, so the view always receives a list.
            if (list == null) {
                list = new ArrayList<MusicInfo>();
            }
            Presenter.getInst().sendViewMessage(Constants.PUT_ARTIST_CHANNEL, artist.id, 0, list);
        } catch (Exception e) {
            L.e(e);
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }

}
