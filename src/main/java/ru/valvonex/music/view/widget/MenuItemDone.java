/*
 * A list row of type TYPE_DONE_ITEM that shows the fixed menu_item_done layout. It inflates the
 * layout only when no recycled view is given and otherwise returns that view unchanged.
 */
package ru.valvonex.music.view.widget;

import android.view.LayoutInflater;
import android.view.View;

import ru.valvonex.framework.view.IListItem;
import ru.valvonex.music.R;

public class MenuItemDone implements IListItem {

    @Override
    public int getType() {
        return MenuItem.TYPE_DONE_ITEM;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.menu_item_done, null);
        }
        return convertView;
    }


}
