/*
 * Backs a multiple-choice list of user channels. setData loads copies of the channels and of the
 * starting selection, each row's check mark shows whether its channel's id is in the selection,
 * and onItemClick toggles that membership. Rows and selection live in the adapter's own lists and
 * are matched by id, not object identity, so equal channels from different loads count as the
 * same. remove drops a channel from both lists at once.
 */
package ru.valvonex.music.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.music.model.value.UserChannel;

/**
 * User channels with a check mark each; a tap on a row flips it. Channels are matched by id.
 */
public class ChannelsCheckedAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private final LayoutInflater mInflater;
    private List<UserChannel> mData = new ArrayList<UserChannel>();
    /**
     * Selected channels in tap order; each id appears at most once because a tap removes an
     * existing match before it would add.
     */
    private ArrayList<UserChannel> mSelected = new ArrayList<UserChannel>();

    public ChannelsCheckedAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The selection is copied, so the caller's list stays as it was.
     */
    public void setData(List<UserChannel> data, ArrayList<UserChannel> selected) {
        // Null lists become empty, so getCount and indexOf never see null.
        mData = data != null ? new ArrayList<UserChannel>(data) : new ArrayList<UserChannel>();
        mSelected = selected != null ? new ArrayList<UserChannel>(selected) : new ArrayList<UserChannel>();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so later taps keep changing what the caller
     * holds.
     */
    public ArrayList<UserChannel> getSelected() {
        return mSelected;
    }

    /**
     * Takes the channel out of the rows and the selection. Null does nothing.
     */
    public void remove(UserChannel channel) {
        if (channel != null) {
            removeById(mData, channel.id);
            removeById(mSelected, channel.id);
            notifyDataSetChanged();
        }
    }

    /**
     * Linear search by id, -1 when absent; it runs once per drawn row, so its cost grows with the
     * selection.
     */
    private static int indexOf(List<UserChannel> list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes only the first match by id and reports whether anything was removed; onItemClick
     * uses that result to decide between unchecking and checking.
     */
    private static boolean removeById(List<UserChannel> list, int id) {
        int i = indexOf(list, id);
        if (i >= 0) {
            list.remove(i);
        }
        return i >= 0;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public UserChannel getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        UserChannel channel = mData.get(position);
        view.setText(channel.title);
        // The check state is recomputed on every bind, so a recycled row never keeps the previous
        // channel's mark.
        view.setChecked(indexOf(mSelected, channel.id) >= 0);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserChannel channel = mData.get(position);
        // Example: with channel id 7 selected, a tap removes it and returns true; tapped again,
        // removeById returns false and the channel is appended.
        if (!removeById(mSelected, channel.id)) {
            mSelected.add(channel);
        }
        notifyDataSetChanged();
    }
}
