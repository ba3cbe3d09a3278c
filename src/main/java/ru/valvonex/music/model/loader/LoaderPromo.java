/*
 * Loads promo items, passing the arguments 0 and 9, into the shared MainPageInfo. Success posts
 * nothing; failure posts LOAD_DATA_ERROR.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.music.model.MainPageInfo;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.utils.Constants;

public class LoaderPromo implements Runnable {
    /**
     * If this is null, run throws, and the exception is caught and reported as LOAD_DATA_ERROR.
     */
    private MainPageInfo mInfo;

    public LoaderPromo(MainPageInfo info) {
        mInfo = info;
    }

    @Override
    public void run() {
        try {
            mInfo.promos = Requester.getPromo(0, 9);
        } catch (Exception e){
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
