/*
 * Channel picker that, when a channel is chosen, asks the model through Presenter to add the given
 * videos to it. The base class loads the user's channels, leaves out any source channel and calls
 * onChannelSelected; this class supplies the title and the add request.
 */
package ru.valvonex.music.view.dialogs;

import android.content.Context;
import android.os.Bundle;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.music.R;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Constants;

public class AddToChannelDialog extends DialogChannels {

    public static final String TAG = AddToChannelDialog.class.getSimpleName();

	public AddToChannelDialog(Context context, MusicInfo[] infos) {
		super(context, infos);
	}

	/**
	 * Channels with this channel's id are left out of the list.
	 */
	public AddToChannelDialog(Context context, MusicInfo[] infos,Channel channel) {
		super(context, infos, channel);
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.title_add_to_channel);
	}

	@Override
	public void onChannelSelected(Channel channel, MusicInfo[] infos) {		
		Bundle bundle = new Bundle();
 		bundle.putParcelable("EXTRA_CHANNEL", channel);
		// Sends ADD_VIDEOS_TO_CHANNEL with the videos as the message object and the chosen channel
		// in the bundle under "EXTRA_CHANNEL".
		Presenter.getInst().sendModelMessage(Constants.ADD_VIDEOS_TO_CHANNEL , -1, -1, infos , bundle);
	}
}
