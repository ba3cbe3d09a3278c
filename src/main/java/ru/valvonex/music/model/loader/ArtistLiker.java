package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.Person;

/**
 * Toggles an artist's favorite state on the server.
 */
public class ArtistLiker implements Runnable {

    private Person mPerson;

    public ArtistLiker(Person person) {
        mPerson = person;
    }

    @Override
    public void run() {
        try {
            // Requests the opposite of the current flag. Any failure reaches the view as message
            // 1.
            boolean success = Requester.artistToFromFavorite(mPerson, !mPerson.isFavorite);
            Presenter.getInst().sendViewMessage(2135, Boolean.valueOf(success));
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(1);
        }
    }
}
