/*
 * Chart screen built on the channel fragment: it asks the model for the chart through the
 * presenter with GET_CHART and fills the list when a PUT_CHART message comes back. Opening it logs
 * a channel analytics event.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Message;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.PlayListScheme;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;

public class FragmentChart extends FragmentChannel {
    @Override
    public int getName() {
        return MainActivity.FRAGMENT_CHART;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAEvents.trackChannelEvent(GAEvents.ChannelEvent.playcharts);
    }

    @Override
    protected void requestChannel() {
        // Without network no request is sent and the offline state is shown instead; the loader
        // appears only while the list has no rows, so a refresh over existing rows keeps them
        // visible.
        if (BaseUtils.isNetworkAvailable(getActivity())) {
            setLoading(adapter.getCount() == 0);
            Presenter.getInst().sendModelMessage(Constants.GET_CHART);
        } else {
            setOfflineMode(true);
        }
    }

    @Override
    public String getChannelTitle() {
        return getString(R.string.hit_parad);
    }

    @Override
    public PlayListScheme getPlaylistScheme() {
        PlayListScheme scheme = new PlayListScheme();
        scheme.sendMsg = Constants.GET_CHART;
        scheme.receiveMsg = Constants.PUT_CHART;
        return scheme;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The parent handles the message first; this method reports true only for PUT_CHART, after
        // which the empty view shows if the new data leaves zero rows.
        super.handleMessage(msg);
        boolean ret = true;
        switch (msg.what) {
            case Constants.PUT_CHART:
                setLoading(false);
                setData((List<MusicInfo>) msg.obj);
                setEmpty(adapter.getCount() == 0);
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    protected boolean isDownloadChannelAvailable() {
        return false;
    }
}
