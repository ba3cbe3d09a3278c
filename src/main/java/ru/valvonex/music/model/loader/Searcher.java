/*
 * Loads the next page of search results into a shared ItemsContainer and posts that container as
 * SEARCH_PUT. The container holds the query in params, the last loaded page and the canLoadElse
 * flag, so repeated runs on the same container page forward through the results. An empty page
 * clears canLoadElse and leaves the page counter unchanged.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.ItemsContainer;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Constants;

public class Searcher implements Runnable {

    private ItemsContainer<MusicInfo> itemsContainer;

    public Searcher(ItemsContainer<MusicInfo> itemsContainer) {
        this.itemsContainer = itemsContainer;
    }

    @Override
    public void run() {
        try {

            // results are requested in pages of 20 items
            int loadNumber = itemsContainer.lastLoadedPage+1;
            // Example with a page size of 20: a lastLoadedPage of 1 requests page 2, so from is 40
            // and to is 59, an inclusive range of 20 items.
            int from = loadNumber*Constants.PAGE_SIZE;
            int to = from+Constants.PAGE_SIZE-1;
            String query = itemsContainer.params.getString("query");
            List<MusicInfo> info = Requester.search(query, from, to);
            if (info != null && info.size() > 0) {
                itemsContainer.lastLoadedPage++;
                itemsContainer.canLoadElse = true;
                itemsContainer.items.addAll(info);
            } else {
                itemsContainer.canLoadElse = false;
            }
            Presenter.getInst().sendViewMessage(Constants.SEARCH_PUT, itemsContainer);
        } catch (Exception e) {
            L.e(e);
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
