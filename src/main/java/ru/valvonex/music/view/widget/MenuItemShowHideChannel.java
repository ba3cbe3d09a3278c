/*
 * A menu row whose button toggles a boolean preference stored under the key pref, shown as a
 * show/hide button. getView reads the preference, falling back to defValue when it is unset, to
 * set the button's selected state and label. onClick flips the stored value and updates the same
 * button directly. The preference is the only state; the item holds just its key, default, icon
 * and title.
 */
package ru.valvonex.music.view.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.PreferencesManager;

import ru.valvonex.framework.view.IListItem;
import ru.valvonex.music.R;

public class MenuItemShowHideChannel implements IListItem, View.OnClickListener{

    private int iconId;
    private String title;
    private String pref;
    private boolean defValue;

    public MenuItemShowHideChannel(int iconId, String title, String pref, boolean defValue){
        this.iconId = iconId;
        this.title = title;
        this.pref = pref;
        this.defValue = defValue;
    }

    @Override
    public int getType(){
        return MenuItem.TYPE_CHANNEL_ITEM;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        ChannelTag tag;
        View view = convertView;
        if (null == view) {
            tag = new ChannelTag();
            view = inflater.inflate(R.layout.menu_item_channel, null);
            tag.text = (TextView) view.findViewById(R.id.text_view);
            tag.icon = (ImageView) view.findViewById(R.id.menu_icon);
            tag.button = (Button) view.findViewById(R.id.button_show_hide);
            tag.button.setOnClickListener(this);

            view.setTag(tag);
        } else
            tag = (ChannelTag) view.getTag();

        tag.icon.setImageResource(iconId);

        // The selected state and the label both follow the stored value: true gives a selected
        // button labelled hide, and false gives an unselected one labelled show.
        boolean isShowing = PreferencesManager.getInst().get(pref, defValue);
        tag.button.setSelected(isShowing);
        tag.button.setText(isShowing ? R.string.hide : R.string.show);



        tag.text.setText(title);
        return view;
    }

    @Override
    public void onClick(final View view) {
        // onClick reads the stored value instead of the button state and writes its negation. For
        // example, a stored true becomes false and the button then shows the "show" label.
        boolean isShowing = PreferencesManager.getInst().get(pref, defValue);
        view.setSelected(!isShowing);
        ((Button)view).setText(!isShowing ? R.string.hide : R.string.show);
        PreferencesManager.getInst().put(pref, !isShowing);

    }

    static class ChannelTag{
        TextView text;
        ImageView icon;
        Button button;

    }
}
