/*
 * Channel screen for one user channel, passed in the arguments under PARAM_CHANNEL, built on
 * FragmentChannel's list, loading and download handling. requestChannel asks the model for the
 * channel through the Presenter, and handleMessage fills the adapter from the PUT_USER_CHANNEL
 * reply whose arg1 matches this channel's id. Local channels load without network and cannot be
 * downloaded again. They reload 200 ms after a download cancel and close when a reply leaves them
 * empty. Any channel closes when a successful DELETE_CHANNEL names it.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.PlayListScheme;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;

public class FragmentUserChannel extends FragmentChannel {

	public static final String PARAM_CHANNEL = "param_channel";
	
	private UserChannel mChannel;
	
	@Override
	public int getName() {
		return MainActivity.FRAGMENT_USER_CHANNEL;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the channel is already set if the superclass's onCreate
		// calls back into an override such as requestChannel or getChannelTitle.
		mChannel = getArguments().getParcelable(PARAM_CHANNEL);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void requestChannel() {
		// Offline mode is entered only for a remote channel with no network; a local channel is
		// requested even offline.
		if (!BaseUtils.isNetworkAvailable(getActivity()) && !mChannel.isLocal) {
			setOfflineMode(true);			
		} else {
			// The loading indicator shows only while the list is empty, so a refresh keeps
			// existing rows visible.
			setLoading(adapter.getCount() == 0);
			Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNEL, mChannel);			
		}
	}
	
	/**
	 * Re-requests the channel after the delay; the post goes through the fragment's view, so the
	 * view must exist.
	 */
	private void requestDelayed(int milliseconds) {
		getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				requestChannel();
			}
		}, milliseconds);
	}

	@Override
	public String getChannelTitle() {
		return mChannel.title;
	}

	@Override
	public UserChannel getChannelIfPresent() {
		return mChannel;
	}

	@Override
	public PlayListScheme getPlaylistScheme() {
		PlayListScheme scheme = new PlayListScheme();
		scheme.sendMsg = Constants.GET_USER_CHANNEL;
		scheme.receiveMsg = Constants.PUT_USER_CHANNEL;
		// The scheme pairs the request and reply message codes and carries this channel, under
		// "EXTRA_OBJECT", together with its class.
		scheme.bundleWithObject.putParcelable("EXTRA_OBJECT", mChannel);
		scheme.setObjectClass(mChannel.getClass());
		return scheme;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getView().findViewById(R.id.save_as).setVisibility(View.GONE);

	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// The superclass sees every message first; its result is ignored, and this method decides
		// the return value.
		super.handleMessage(msg);
		
		if (msg.what == Constants.PUT_USER_CHANNEL) {
			// Replies for other channels carry another id in arg1 and fall through unhandled.
			if (mChannel.id == msg.arg1) {
				setLoading(false);
				adapter.setSourceChannel(mChannel);
				setData((List) msg.obj);
				setEmpty(adapter.getCount() == 0);
				// A local channel with nothing left in it is closed
				if (mChannel.isLocal) {
					if (adapter.getCount() == 0) {
						finish();
					}
				}
				return true;
			}
		}
		if (msg.what == Constants.DELETE_CHANNEL) {
			// A positive arg1 marks a successful delete; only a delete of this channel closes the
			// screen.
			if (msg.arg1 > 0) {
				Channel channel = (Channel) msg.obj;
				if (channel.id == mChannel.id) {
					finish();
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected void onDownloadChannelCancel() {
		super.onDownloadChannelCancel();
		if (mChannel.isLocal) {
			// A cancel changes the local channel's contents, so the channel is requested again
			// after 200 ms.
			requestDelayed(200);
		}
	}
	
	@Override
	public void onDownloadCancel(int videoId) {
		super.onDownloadCancel(videoId);
		if (mChannel.isLocal) {
			requestDelayed(200);
		}
	}
	
	@Override
	protected boolean isDownloadChannelAvailable() {
		return !mChannel.isLocal;
	}
	
	@Override
	protected void onEditChannel() {
		Bundle bundle = new Bundle();
		// The raw cast requires the adapter's data to be an ArrayList; the edit screen receives
		// both the items and the channel.
		bundle.putParcelableArrayList("param_infos", (ArrayList) adapter.getData());
		bundle.putParcelable(PARAM_CHANNEL, mChannel);
		showFragmentTwo(bundle, MainActivity.FRAGMENT_EDIT_CHANNEL);
	}
	
}
