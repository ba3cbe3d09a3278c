/*
 * Lays artists out two per row in an ArtistDoubleView, with row i holding artists 2i and 2i+1,
 * while the base class adds the loader row.
 */
package ru.valvonex.music.view.adapter;

import android.view.View;
import android.view.ViewGroup;

import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.R;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.view.widget.ArtistDoubleView;

public class ArtistsTabletAdapter extends ArtistsAdapter {

	public ArtistsTabletAdapter(GrandActivity activity) {
		super(activity);
	}

	@Override
	public int getItemsCount() {
		int count = (mData == null)? 0 : mData.size();
		// Rounds up: 5 artists give 2 + 1 = 3 rows.
		count = ((count / 2) + (count % 2));
		return count;
	}

	/**
	 * A row holds two artists; the row stands for its first one.
	 */
	@Override
	public Object getItem(int position) {
		return mData.get(position * 2);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if(viewType == TYPE_LOADER) {
			if(view == null) {
				view = mLayoutInflater.inflate(R.layout.loader, null);
			}
		}
		else {
			if(view == null){
				// No holder is needed; the double view itself is rebound through setArtists.
				view = new ArtistDoubleView(mActivity);
	       }
			Person[] artists = new Person[2];
			artists[0] = mData.get(position * 2);
			// The last row of an odd list gets null: with 5 artists, row 2 asks for index 5, which
			// is not below 5.
			artists[1] = (((position * 2) + 1) < mData.size())? mData.get(position * 2 + 1) : null;
			
			((ArtistDoubleView) view).setArtists(artists);
		}
		return view;
	}

}
