/*
 * Channel screen for the VK list, built on FragmentChannel. requestChannel sends GET_VK_CHANNEL
 * when a network is available and otherwise switches to offline mode. The PUT_VK_CHANNEL reply
 * fills the adapter in handleMessage. The list cannot be downloaded as a channel, and its title is
 * a fixed string.
 */
package ru.valvonex.music.view.fragment;

import android.os.Message;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.model.value.PlayListScheme;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;

public class FragmentVkChannel extends FragmentChannel {
	
	@Override
	public int getName() {
		return MainActivity.FRAGMENT_VK_CHANNEL;		
	}
	
	@Override
	protected boolean isDownloadChannelAvailable() {
		return false;
	}

	@Override
	protected void requestChannel() {
		if (BaseUtils.isNetworkAvailable(getActivity())) {
			// Loading is shown only while the adapter is still empty.
			setLoading(adapter.getCount() == 0);
			Presenter.getInst().sendModelMessage(Constants.GET_VK_CHANNEL);
		} else {
			setOfflineMode(true);
		}
	}

	@Override
	public String getChannelTitle() {
		return "Вконтакте";
	}
	
	@Override
	public PlayListScheme getPlaylistScheme() {
		PlayListScheme scheme = new PlayListScheme();
		scheme.sendMsg = Constants.GET_VK_CHANNEL;
		scheme.receiveMsg = Constants.PUT_VK_CHANNEL;
		return scheme;
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		
		// True only for PUT_VK_CHANNEL; every other message returns false after
		// super.handleMessage has seen it.
		boolean handled = true;
		if (msg.what == Constants.PUT_VK_CHANNEL) {
			setLoading(false);
			setData((List) msg.obj);
			setEmpty(adapter.getCount() == 0);
		} else {
			handled = false;
		}
		return handled;
	}


}
