/*
 * Shows the genre channels in a grid and opens the chosen genre's channel screen. onCreate logs
 * the screen view, onCreateView builds the grid around a fresh GenreChannelsAdapter, and a tap
 * passes the tile's genre on in a Bundle through showFragmentTwo.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import ru.valvonex.music.R;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.value.GenreChannel;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.adapter.GenreChannelsAdapter;

/**
 * The main menu's channels row: the fixed genre channels as a grid of tiles. A tile opens its
 * genre's channel (screen 10). The list is built in, so this screen needs no network.
 */
public class FragmentGenreChannels extends MusicBaseFragment implements AdapterView.OnItemClickListener {

    private GenreChannelsAdapter mAdapter;

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_GENRE_CHANNELS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracked before super.onCreate, once per fragment creation rather than every time the
        // view is rebuilt.
        GAEvents.trackScreenEvent(GAEvents.ScreenEvent.channels);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout_ attributes are not applied against
        // the container.
        View v = inflater.inflate(R.layout.fragment_genre_channels, null);
        setTitleWithPrefix(R.string.genre_channels);
        // A new adapter for each view, since the grid is rebuilt whenever the view is.
        mAdapter = new GenreChannelsAdapter(getActivity());
        GridView grid = (GridView) v.findViewById(R.id.grid_view);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GenreChannel channel = (GenreChannel) mAdapter.getItem(position);
        Bundle args = new Bundle();
        // The genre is passed as a Parcelable under the key "genre".
        args.putParcelable("genre", channel.genre);
        showFragmentTwo(args, MainActivity.FRAGMENT_GENRE_CHANNEL);
    }
}
