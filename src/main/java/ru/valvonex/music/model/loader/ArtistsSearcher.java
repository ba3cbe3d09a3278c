/*
 * Loads the next page of an artist search into a shared ItemsContainer and sends that same
 * container back to the view as PUT_ARTISTS, or LOAD_DATA_ERROR if anything throws.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.ItemsContainer;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.utils.Constants;

public class ArtistsSearcher implements Runnable {

    private ItemsContainer<Person> itemsContainer;

    public ArtistsSearcher(ItemsContainer<Person> itemsContainer) {
        this.itemsContainer = itemsContainer;

    }

    @Override
    public void run() {
        try {
            // The page number follows lastLoadedPage, and total is the last index of that page,
            // e.g. with a page size of 20 and lastLoadedPage 1, page 2 requests offsets 40 through
            // 59.
            int page = itemsContainer.lastLoadedPage + 1;
            int offset = page * Constants.PAGE_SIZE;
            int total = offset + Constants.PAGE_SIZE - 1;

            String query = itemsContainer.params.getString("query");

            List<Person> artists = Requester.searchArtists(query, offset, total);
            Database.getInstance().fillFavorites(artists);
            // Only a non-empty result advances lastLoadedPage; a null or empty one clears
            // canLoadElse so the view stops paging.
            if (artists != null && artists.size() > 0) {
                itemsContainer.lastLoadedPage++;
                itemsContainer.canLoadElse = true;
                itemsContainer.items.addAll(artists);
            } else {
                itemsContainer.canLoadElse = false;
            }

            Presenter.getInst().sendViewMessage(Constants.PUT_ARTISTS, itemsContainer);
        } catch (Exception e) {
            L.e(e);
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }

}
