/*
 * Shows the novelty channel by plugging the GET_NOVELTY and PUT_NOVELTY message pair into the
 * inherited FragmentChannel screen. requestChannel sends the request when the network is up,
 * handleMessage fills the adapter from the reply, and getPlaylistScheme gives the player the same
 * pair so it can reload the list.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Message;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.R;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.value.PlayListScheme;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;

public class FragmentNovelty extends FragmentChannel {

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_NOVELTY;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAEvents.trackChannelEvent(GAEvents.ChannelEvent.playfresh);
    }

    @Override
    protected void requestChannel() {
        if (BaseUtils.isNetworkAvailable(getActivity())) {
            // The loader appears only while the adapter is still empty, so a refresh keeps
            // existing items on screen.
            setLoading(adapter.getCount() == 0);
            Presenter.getInst().sendModelMessage(Constants.GET_NOVELTY);
        } else {
            // Without a network no request is sent; the screen switches to offline mode instead.
            setOfflineMode(true);
        }
    }

    @Override
    public String getChannelTitle() {
        return getString(R.string.novelty);
    }

    @Override
    public PlayListScheme getPlaylistScheme() {
        PlayListScheme scheme = new PlayListScheme();
        scheme.sendMsg = Constants.GET_NOVELTY;
        scheme.receiveMsg = Constants.PUT_NOVELTY;
        return scheme;
    }

    @Override
    protected boolean isDownloadChannelAvailable() {
        return false;
    }

    @Override
    public boolean handleMessage(Message message) {
        L.e("message obtained:" + message.what +  " calling super");
        // The base class sees every message first; its result is ignored, and only PUT_NOVELTY
        // decides the return value here.
        super.handleMessage(message);
        switch (message.what) {
            case Constants.PUT_NOVELTY:
                setLoading(false);
                setData((List) message.obj);
                // The empty state is shown when the reply left the adapter with no items.
                setEmpty(adapter.getCount() == 0);
                return true;
            default:
                return false;
        }
    }
}
