/*
 * Base list adapter for artists that appends one loader row after the item rows while
 * setIsLoading(true) is in effect. Subclasses say how many item rows the data fills and build the
 * views; getCount adds the loader row and getItemViewType marks the last row as the loader. Two
 * view types keep loader and item views from being recycled into each other.
 */
package ru.valvonex.music.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.view.widget.AsyncImageView;

public abstract class ArtistsAdapter extends BaseAdapter {
	protected static final int TYPE_ITEM = 0;
	protected static final int TYPE_LOADER = 1;
	
	protected GrandActivity mActivity;
	protected LayoutInflater mLayoutInflater;
	protected List<Person> mData;
	private boolean isLoading;
	
	public ArtistsAdapter(GrandActivity activity) {
		mActivity = activity;
    	mLayoutInflater = activity.getLayoutInflater();
	}
	
	public void setData(List<Person> data) {
		mData = data;
		notifyDataSetChanged();
	}
	
	public void setIsLoading(boolean isLoading) {
		this.isLoading = isLoading;
		notifyDataSetChanged();
	}
	
	public boolean isLoading() {
		return isLoading;
	}
	
	@Override
	public final int getCount() {
		int count = getItemsCount();
		// For 10 item rows while loading, the count is 11 and position 10 is the loader.
		return (isLoading)? ++count : count;
	}

	public abstract int getItemsCount();

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// The loader row holds no artist, so it cannot be tapped.
		return getItemViewType(position) == TYPE_ITEM;
	}

	@Override
	public int getItemViewType(int position) {
		// Uses getCount, so the loader is always the row after the subclass's item rows.
		return ((isLoading) && (position == getCount() - 1))? TYPE_LOADER : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public abstract View getView(int position, View view, ViewGroup parent);

	/**
	 * Row holder fields for subclasses that cache a row's child views in its tag.
	 */
	class TagView {
	    public AsyncImageView avatarView;
	    public TextView titleView;
	    public ImageView likeButton;
	    public View view;
	}
}
