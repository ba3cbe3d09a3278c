/*
 * Calls Requester.addVkChannel, then fetches the special user channel keyed "vk" and posts its
 * videos as PUT_VK_CHANNEL. The two calls run in that order, and a failure in either is logged and
 * posted as LOAD_DATA_ERROR.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Constants;

public class LoaderVkChannel implements Runnable {

    @Override
    public void run() {
        try {
            Requester.addVkChannel();
            List<MusicInfo> info = Requester.getSpecialUserChannel("vk");
            Presenter.getInst().sendViewMessage(Constants.PUT_VK_CHANNEL, info);
        } catch (Exception e) {
            L.e(e);
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }
}
