/*
 * Loads artists into a shared ItemsContainer, either the next page of all artists or the whole
 * favorite list when the params flag is_favorite is set, and returns the container to the view as
 * PUT_ARTISTS.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.ItemsContainer;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.utils.Constants;

public class LoaderArtists implements Runnable {
    private ItemsContainer<Person> mInfo;

    public LoaderArtists(ItemsContainer<Person> info) {
        mInfo = info;
    }

    @Override
    public void run() {
        try {
            int page = mInfo.lastLoadedPage + 1;
            // loadingPage records the page being requested before the call, while lastLoadedPage
            // moves only when results arrive.
            mInfo.loadingPage = page;

            boolean canLoadElse = false;
            // Offset and inclusive end of the page, e.g. page 0 with a page size of 20 covers 0
            // through 19; the favorite request does not use them.
            int offset = page * Constants.PAGE_SIZE;
            int total = offset + Constants.PAGE_SIZE - 1;

            boolean isFavorite = mInfo.params
                    .getBoolean("is_favorite");
            List<Person> artists;
            if (isFavorite) {
                artists = Requester.getArtistsFavorite();
            } else {
                artists = Requester.getArtists(offset, total);
            }
            if (artists != null && artists.size() > 0) {
                mInfo.items.addAll(artists);

                // The favorite list arrives whole, so only the paged list can load more
                canLoadElse = !isFavorite;
                mInfo.canLoadElse = canLoadElse;
                mInfo.lastLoadedPage++;
            } else {
                mInfo.canLoadElse = false;
            }
            Presenter.getInst().sendViewMessage(Constants.PUT_ARTISTS, mInfo);
        } catch (Exception e) {
            L.ee(e);
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }

    }

    /**
     * Fetches the favorite artist list and discards the result, sending a message to the view only
     * when the fetch fails.
     */
    public static class FavoriteArtistsUpdater implements Runnable {

        @Override
        public void run() {
            try {
                Requester.getArtistsFavorite();
            } catch (Exception e) {
                L.ee(e);
                Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
            }
        }

    }

}
