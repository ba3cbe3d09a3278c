/*
 * Adapter for rows of mixed kinds: each IListItem supplies both its view type and its own view, so
 * the adapter only indexes the list and forwards each call to the item.
 */
package ru.valvonex.music.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.valvonex.framework.view.IListItem;

/**
 * List of IListItem rows: each row's view type is its item's type, and the item builds its view.
 */
public class ListItemAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int mTypeCount;
    /**
     * May be null until setData is called; getCount reports 0 then.
     */
    private List<IListItem> mData;

    public ListItemAdapter(LayoutInflater inflater, int typeCount) {
        this(null, inflater, typeCount);
    }

    /**
     * typeCount must exceed every type the items return.
     */
    public ListItemAdapter(List<IListItem> data, LayoutInflater inflater, int typeCount) {
        mData = data;
        mInflater = inflater;
        mTypeCount = typeCount;
    }

    public void setData(List<IListItem> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public IListItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Fixed at construction; ListView keeps one recycle pool per type, numbered 0 to typeCount
        // − 1.
        return mTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: typeCount 3 allows types 0, 1 and 2; an item returning 3 falls outside the
        // range of pools.
        return getItem(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item gets a recycled view of its own type, or null, and must return the row to show.
        return getItem(position).getView(mInflater, convertView);
    }
}
