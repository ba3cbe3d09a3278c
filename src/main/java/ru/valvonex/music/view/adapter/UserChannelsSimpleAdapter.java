/*
 * Shows each user channel's title in the platform's one-line row layout; setData replaces the
 * whole list and redraws.
 */
package ru.valvonex.music.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.valvonex.music.model.value.UserChannel;

/**
 * One-line rows with the titles of the user's channels; getItem gives the channel.
 */
public class UserChannelsSimpleAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * Held as given, not copied, and null until setData, which getCount treats as no rows.
     */
    private List<UserChannel> mData;

    public UserChannelsSimpleAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<UserChannel> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @Override
    public UserChannel getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The channel id is the row id, so an item click's id argument equals the channel's id.
        return mData.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of simple_list_item_1 is a TextView, so a recycled row is cast and reused
        // directly.
        TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(mData.get(position).title);
        return view;
    }
}
