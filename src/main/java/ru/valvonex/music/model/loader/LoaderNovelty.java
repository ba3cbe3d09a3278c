/*
 * Fetches the novelty list from Requester and either stores it in the shared MainPageInfo, when
 * one was given, or posts it to the view as PUT_NOVELTY with GET_NOVELTY as the first argument.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.music.model.MainPageInfo;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Constants;

public class LoaderNovelty implements Runnable {
    /**
     * Null from the no-argument constructor, which makes run post a message instead.
     */
    private MainPageInfo mInfo;
    public LoaderNovelty() {
        mInfo = null;
    }

    public LoaderNovelty(MainPageInfo info) {
        mInfo = info;
    }

    @Override
    public void run() {
        try {
            List<MusicInfo> list = Requester.getNovelty();
            if (mInfo != null) {
                mInfo.novelty = list;
            } else {
                Presenter.getInst().sendViewMessage(Constants.PUT_NOVELTY, Constants.GET_NOVELTY, 0, list);
            }
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
