/*
 * A list row of type TYPE_MY_CHANNELS that shows the static item_edit_channels layout, inflating
 * it only when the list supplies no recycled view.
 */
package ru.valvonex.music.view.widget;

import android.view.LayoutInflater;
import android.view.View;

import ru.valvonex.framework.view.IListItem;
import ru.valvonex.music.R;

public class MenuItemMyChannels implements IListItem{

    @Override
    public int getType() {
        return MenuItem.TYPE_MY_CHANNELS;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_edit_channels, null);
        return convertView;
    }

}
