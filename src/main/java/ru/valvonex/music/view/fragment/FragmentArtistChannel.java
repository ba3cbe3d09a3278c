/*
 * Shows one artist's channel on top of the shared FragmentChannel behaviour, with the artist
 * passed in the arguments under PARAM_PERSON driving the avatar, the like button, the title and
 * every request. requestChannel sends GET_ARTIST_CHANNEL with the artist through the Presenter.
 * handleMessage puts PUT_ARTIST_CHANNEL replies into the adapter only when their arg1 matches this
 * artist's id. getPlaylistScheme describes the same request and reply pair for playlist use.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.model.value.PlayListScheme;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.widget.AsyncImageView;

public class FragmentArtistChannel extends FragmentChannel
{

	public static final String PARAM_PERSON = "param_person";
	private Person mArtist;

	@Override
	public int getName()
	{
		return MainActivity.FRAGMENT_ARTIST_CHANNEL;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.fragment_artist_channel, null);

		return initView(v);
	}

	@Override
	protected View initView(View v)
	{
		super.initView(v);

		AsyncImageView avatar = (AsyncImageView) v.findViewById(R.id.artist_avatar);
		avatar.setUrl(mArtist.avatar, null);
		avatar.setVisibility(View.VISIBLE);

		View buttonLikeArtist = v.findViewById(R.id.button_like_artist);
		buttonLikeArtist.setVisibility(View.VISIBLE);
		buttonLikeArtist.setSelected(mArtist.isFavorite);
		buttonLikeArtist.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		switch (view.getId())
		{
			case R.id.button_like_artist:
				// A user who is not signed in is sent to the login screen, and the button keeps
				// its state.
				final boolean authorised = UserController.getInstance().getCurrentUser() != null;
				if (authorised)
				{
					// Flips the button's own shown state before message 2135 is sent, as each
					// message flips the stored one; mArtist.isFavorite itself is not changed here.
					view.setSelected(!view.isSelected());
					Presenter.getInst().sendModelMessage(Constants.ARTIST_TO_FROM_FAVORITE, mArtist);
				} else
				{
					showFragmentTwo(null, MainActivity.FRAGMENT_LOGIN);
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate; initView, requestChannel, getPlaylistScheme and
		// handleMessage all dereference mArtist without a null check.
		mArtist = getArguments().getParcelable(PARAM_PERSON);
		GAEvents.trackScreenEvent(GAEvents.ScreenEvent.artist);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void requestChannel()
	{
		if (BaseUtils.isNetworkAvailable(getActivity()))
		{
			// The loading state is shown only for an empty list, so a refresh keeps items already
			// on screen; when offline, no request is sent at all.
			setLoading(adapter.getCount() == 0);
			Presenter.getInst().sendModelMessage(Constants.GET_ARTIST_CHANNEL, mArtist);
		} else
		{
			setOfflineMode(true);
		}

	}

	@Override
	public String getChannelTitle()
	{
		return mArtist == null ? null : mArtist.name;
	}

	@Override
	protected boolean isDownloadChannelAvailable()
	{
		return true;
	}

	@Override
	public PlayListScheme getPlaylistScheme()
	{
		PlayListScheme scheme = new PlayListScheme();
		// Uses the same send and reply codes as requestChannel and handleMessage, with the artist
		// stored under "EXTRA_OBJECT".
		scheme.sendMsg = Constants.GET_ARTIST_CHANNEL;
		scheme.receiveMsg = Constants.PUT_ARTIST_CHANNEL;
		scheme.bundleWithObject.putParcelable("EXTRA_OBJECT", mArtist);
		scheme.setObjectClass(mArtist.getClass());

		return scheme;
	}

	@Override
	public boolean handleMessage(Message message)
	{
		// The base class result is ignored; only a matching reply makes this return true.
		super.handleMessage(message);
		boolean result = false;

		switch (message.what)
		{
			case Constants.PUT_ARTIST_CHANNEL:
				// A reply for another artist's channel, e.g. arg1 12 while this artist's id is 7,
				// falls through and returns false.
				if (message.arg1 == mArtist.id)
				{
					setLoading(false);
					setData((List) message.obj);
					setEmpty(adapter.getCount() == 0);
					result = true;
				}
				break;
		}

		return result;
	}
}
