/*
 * Toggles an artist's favorite state on the server by asking for the opposite of the current
 * isFavorite flag, then reports the request's boolean result to the view, or LOAD_DATA_ERROR on
 * any exception.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.utils.Constants;

public class ArtistLiker implements Runnable {

    private Person mPerson;

    public ArtistLiker(Person person) {
        mPerson = person;
    }

    @Override
    public void run() {
        try {
            boolean success = Requester.artistToFromFavorite(mPerson, !mPerson.isFavorite);
            Presenter.getInst().sendViewMessage(Constants.ARTIST_TO_FROM_FAVORITE, Boolean.valueOf(success));
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
