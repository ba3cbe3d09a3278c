/*
 * Loads the videos of one genre from Requester and posts them to the view as PUT_GENRE_CHANNEL,
 * tagged with the genre id so the receiver knows which genre they belong to. Any exception is
 * logged and turned into LOAD_DATA_ERROR.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Constants;

public class LoaderGenreChannel implements Runnable {

    private Genre genre;

    public LoaderGenreChannel(Genre genre) {
        this.genre = genre;
    }

    @Override
    public void run() {
        try {
            // The id is narrowed to int and also sent as the message's first argument.
            int id = (int) genre.id;
            List<MusicInfo> info =  Requester.getByGenre(id);
            // A null reply becomes an empty list, so the view never receives null.
            if (info == null) {
                info = new ArrayList<MusicInfo>();
            }
            Presenter.getInst().sendViewMessage(Constants.PUT_GENRE_CHANNEL, id, 0, info);
        } catch (Exception e) {
            L.e(e);
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
