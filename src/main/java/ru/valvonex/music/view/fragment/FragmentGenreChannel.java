/*
 * Shows the channel for one genre, taken from the fragment arguments under "genre". onCreate reads
 * the genre, requestChannel sends it to the model layer through the presenter, and handleMessage
 * fills the adapter when the matching PUT_GENRE_CHANNEL reply arrives. getPlaylistScheme packs the
 * same request code, reply code and genre into a PlayListScheme, so the channel can be requested
 * again from that scheme.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.value.PlayListScheme;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;

public class FragmentGenreChannel extends FragmentChannel {
    private Genre mGenre;

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_GENRE_CHANNEL;
    }

    @Override
    protected void requestChannel() {
        // Without a network no request is sent; the screen switches to offline mode instead.
        if (BaseUtils.isNetworkAvailable(getActivity())) {
            // The loading state is shown only while the list is still empty, so a refresh over
            // rows already shown leaves them visible.
            setLoading(adapter.getCount() == 0);
            Presenter.getInst().sendModelMessage(Constants.GET_GENRE_CHANNEL, mGenre);
        } else {
            setOfflineMode(true);
        }
    }

    @Override
    protected boolean isDownloadChannelAvailable() {
        return false;
    }

    @Override
    public String getChannelTitle() {
        // Returns null until onCreate has read the genre from the arguments.
        return mGenre == null ? null : mGenre.title;
    }

    @Override
    public PlayListScheme getPlaylistScheme() {
        PlayListScheme scheme = new PlayListScheme();
        scheme.sendMsg = Constants.GET_GENRE_CHANNEL;
        scheme.receiveMsg = Constants.PUT_GENRE_CHANNEL;
        scheme.bundleWithObject.putParcelable("EXTRA_OBJECT", mGenre);
        // Needs onCreate to have set a non-null genre; unlike getChannelTitle, this method does
        // not check for null.
        scheme.setObjectClass(mGenre.getClass());
        return scheme;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        boolean result = false;
        switch (msg.what) {
            case Constants.PUT_GENRE_CHANNEL:
                // Replies carry the genre id in arg1. A reply for another genre is left unhandled
                // and returns false, so it cannot overwrite this list.
                if (mGenre.id == msg.arg1) {
                    setLoading(false);
                    setData((List) msg.obj);
                    setEmpty(adapter.getCount() == 0);
                    result = true;
                }
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle state) {
        // The genre is read and tracked before super.onCreate runs, so it is already set for
        // anything the parent class does during creation.
        Bundle args = getArguments();
        mGenre = args.getParcelable("genre");
        GAEvents.trackGenreChannel(mGenre);
        super.onCreate(state);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        GAEvents.trackGenreChannel(mGenre);
    }
}
