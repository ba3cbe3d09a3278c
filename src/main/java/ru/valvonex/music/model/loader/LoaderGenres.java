/*
 * Fills MainPageInfo.genres from the genre array of the category whose id is 1, then has
 * MainPageInfo split them with devideGenres. Success posts nothing; the results exist only in the
 * shared object.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.valvonex.framework.model.value.Category;
import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.music.model.MainPageInfo;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.utils.Constants;

public class LoaderGenres implements Runnable {
    private MainPageInfo mInfo;
    public LoaderGenres(MainPageInfo info) {
        mInfo = info;
    }

    @Override
    public void run() {
        try {
            List<Category> categories = Requester.getCategories();
            // Stays null if no category has id 1. In that case, or when its genres are null,
            // MainPageInfo is left untouched.
            Category category = null;
            for (Category c : categories) {
                if (c.id == 1) {
                    category = c;
                    break;
                }
            }
            if (category != null && category.genres != null) {
                // Copied into an ArrayList because Arrays.asList gives a fixed-size view of the
                // array.
                mInfo.genres = new ArrayList<Genre>(Arrays.asList(category.genres));
                mInfo.devideGenres();
            }
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }

    }
}
