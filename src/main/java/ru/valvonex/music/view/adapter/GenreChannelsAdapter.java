/*
 * Shows a fixed list of seventeen genre channels, each row an image and the genre's title. The
 * constructor builds the list once, pairing a genre fetched by number from MusicGenres with a
 * drawable, and the order of the adds is the order of the rows. No method replaces or changes the
 * list afterwards, so the count stays the same for the adapter's life.
 */
package ru.valvonex.music.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.music.R;
import ru.valvonex.music.model.value.GenreChannel;
import ru.valvonex.music.model.value.MusicGenres;
import ru.valvonex.music.view.widget.AsyncImageView;

public class GenreChannelsAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private List<GenreChannel> mData;

    public GenreChannelsAdapter(Activity context){
        mLayoutInflater = context.getLayoutInflater();
        // The capacity is only an initial size; the list grows past it as items are added.
        mData = new ArrayList<GenreChannel>(16);
        // getView reads each genre's title, so getGenre must return a genre for every number
        // listed here.
        mData.add(new GenreChannel(MusicGenres.getGenre(157), R.drawable.genre_pop));
        mData.add(new GenreChannel(MusicGenres.getGenre(150), R.drawable.genre_club));
        mData.add(new GenreChannel(MusicGenres.getGenre(177), R.drawable.genre_russia_pop));
        mData.add(new GenreChannel(MusicGenres.getGenre(139), R.drawable.genre_rap));
        mData.add(new GenreChannel(MusicGenres.getGenre(145), R.drawable.genre_rnb));
        mData.add(new GenreChannel(MusicGenres.getGenre(158), R.drawable.genre_rock));
        mData.add(new GenreChannel(MusicGenres.getGenre(178), R.drawable.genre_russia_rock));
        mData.add(new GenreChannel(MusicGenres.getGenre(131), R.drawable.genre_alternative));
        mData.add(new GenreChannel(MusicGenres.getGenre(151), R.drawable.genre_relax));
        mData.add(new GenreChannel(MusicGenres.getGenre(153), R.drawable.genre_hard_rock));
        mData.add(new GenreChannel(MusicGenres.getGenre(25), R.drawable.genre_shanson));
        mData.add(new GenreChannel(MusicGenres.getGenre(154), R.drawable.genre_folk));
        mData.add(new GenreChannel(MusicGenres.getGenre(148), R.drawable.genre_deti));
        mData.add(new GenreChannel(MusicGenres.getGenre(140), R.drawable.genre_jazz));
        mData.add(new GenreChannel(MusicGenres.getGenre(133), R.drawable.genre_classic));
        mData.add(new GenreChannel(MusicGenres.getGenre(142), R.drawable.genre_kino));
        mData.add(new GenreChannel(MusicGenres.getGenre(88), R.drawable.genre_concert));

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mData != null)? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the GenreChannel for the row, which a click handler can cast to reach its genre.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position){
        // Positions double as ids, which holds because the list never changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        Tag tag;
        if(view == null){
            tag = new Tag();
            view = mLayoutInflater.inflate(R.layout.item_channel, null);

            tag.posterView = (AsyncImageView) view.findViewById(R.id.poster);
            tag.titleView = (TextView) view.findViewById(R.id.title);

            view.setTag(tag);
        }
        else{
            tag = (Tag) view.getTag();
        }

        GenreChannel genreChannel = mData.get(position);
        // The drawable's resource id is turned into its decimal text and passed to AsyncImageView
        // as the url.
        tag.posterView.setUrl(String.valueOf(genreChannel.image), null);
        tag.titleView.setText(genreChannel.genre.title);

        return view;
    }

    /**
     * Holder of the row's poster and title views, cached as the row's tag so a recycled row skips
     * findViewById.
     */
    class Tag {
        AsyncImageView posterView;
        TextView titleView;
    }
}
