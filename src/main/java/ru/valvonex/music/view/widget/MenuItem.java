/*
 * Base row model for the side menu list: each item reports a view type and builds or rebinds its
 * row view, and a standard item opens its attached fragment when tapped. getView inflates
 * item_menu once and keeps its child views in a Tag on the row. When the row is reused, getView
 * rebinds title, colour, background and icon, and highlights the row if this item is the menu
 * fragment's selectedItem. Subclasses, the nested DividerItem and the sibling item classes return
 * the other TYPE_ constants.
 */
package ru.valvonex.music.view.widget;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.valvonex.framework.view.IListItem;
import ru.valvonex.music.R;
import ru.valvonex.music.view.fragment.FragmentMenu;

public class MenuItem implements IListItem {

    public static final int TYPE_STANDART_ITEM = 0;
    public static final int TYPE_DIVIDER = 1;
    public static final int TYPE_SEARCH = 2;
    public static final int TYPE_BANNER = 3;
    public static final int TYPE_MY_CHANNELS = 4;
    public static final int TYPE_USER = 5;
    public static final int TYPE_CHANNEL_ITEM = 6;
    public static final int TYPE_USER_CHANNEL_ITEM = 7;
    public static final int TYPE_DONE_ITEM = 8;
    /**
     * Count of distinct types, one more than TYPE_DONE_ITEM (8), so the types run from 0 to 8.
     */
    public static final int TYPE_COUNT = 9;

    public static final int COLOR_DEFAULT = Color.parseColor("#919191");


    private int mColor;
    private int mBackground;

    protected String mTitle = null;
    protected int mIconRes;
    protected int attachedFragment;
    protected FragmentMenu menuFragment;
    /**
     * When false, getView uses mFadedTextColor instead of mColor.
     */
    protected boolean mAvailable = true;
    /**
     * A colour resource id that getView resolves through resources, whereas mColor holds a colour
     * value.
     */
    protected int mFadedTextColor;

    /**
     * The no-argument form leaves menuFragment null and the colour at 0. MenuItemProfile uses it
     * and keeps its own fragment reference for getView.
     */
    public MenuItem() {
    }

    public MenuItem(FragmentMenu fragment, int iconRes, String title, int attachedFragment) {
        mTitle = title;
        mColor = COLOR_DEFAULT;
        mBackground = R.drawable.menu_item_arrow;
        mIconRes = iconRes;
        this.attachedFragment = attachedFragment;
        this.menuFragment = fragment;
    }

    public MenuItem(FragmentMenu fragment, int iconRes, String title) {
        // -1 means no attached fragment, so onClick does nothing for such items.
        this(fragment, iconRes, title, -1);
    }

    public int getAttachedFragment() {
        return attachedFragment;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setBackground(int res) {
        mBackground = res;
    }

    @Override
    public int getType() {
        return TYPE_STANDART_ITEM;
    }

    @Override
    public View getView(LayoutInflater inflater, final View convertView) {
        Tag tag;
        View view = convertView;
        if (null == view) {
            // Child views are looked up once per inflated row, and recycled rows reuse the stored
            // references.
            view = inflater.inflate(R.layout.item_menu, null);
            tag = new Tag();
            tag.textView = (TextView) view.findViewById(R.id.text_view);
            tag.icon = (ImageView) view.findViewById(R.id.menu_icon);
            tag.menuBack = (LinearLayout) view.findViewById(R.id.menu_back);
            view.setTag(tag);
        } else
            tag = (Tag) view.getTag();

        view.setBackgroundResource(this == menuFragment.selectedItem ? R.drawable.main_menu_selector : android.R.color.transparent);

        tag.menuBack.setBackgroundResource(mBackground);
        tag.textView.setText(mTitle);
        // Both branches set a colour, so a recycled row never keeps the previous item's text
        // colour.
        if(!mAvailable){
            tag.textView.setTextColor(view.getResources().getColor(mFadedTextColor));
        }else{
            tag.textView.setTextColor(mColor);
        }
        // An icon id of zero or less hides the icon, and GONE removes it from the layout.
        if (mIconRes > 0) {
            tag.icon.setVisibility(View.VISIBLE);
            tag.icon.setImageResource(mIconRes);
        } else {
            tag.icon.setVisibility(View.GONE);
        }
        return view;
    }

    public void onClick() {
        // Only a positive fragment id opens a fragment.
        if (attachedFragment > 0)
            menuFragment.showFragmentTwo(menuFragment.getDefBundle(), attachedFragment);
    }

    class Tag {
        TextView textView = null;
        ImageView icon;
        LinearLayout menuBack;

    }

    public static class DividerItem implements IListItem {

        @Override
        public int getType() {
            return TYPE_DIVIDER;
        }

        @Override
        public View getView(LayoutInflater inflater, View convertView) {
            View view = convertView;
            if (null == view) {
                view = inflater.inflate(R.layout.main_menu_divider, null);
            }
            // A divider row is made non-focusable and disabled, so it does not act as a menu
            // entry.
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            view.setEnabled(false);
            return view;
        }
    }
}
