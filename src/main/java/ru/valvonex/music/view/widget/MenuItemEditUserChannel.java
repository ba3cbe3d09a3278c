/*
 * A menu row for one user channel, with a delete button that asks for confirmation before
 * reporting the deletion. getView binds the title and stores the Channel as the delete button's
 * tag. onClick reads that tag back, shows a dialog naming the channel, and calls the
 * OnDeleteChannelListener only when the positive button is pressed. The item removes nothing
 * itself; the listener does the removal.
 */
package ru.valvonex.music.view.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.framework.view.IListItem;
import ru.valvonex.music.R;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.view.dialogs.IviDialog;

public class MenuItemEditUserChannel implements IListItem, View.OnClickListener{

    private GrandActivity mActivity;
    private Channel userChannel;
    OnDeleteChannelListener mListener;

    public MenuItemEditUserChannel(GrandActivity activity, Channel channel, OnDeleteChannelListener listener){
        this.userChannel = channel;
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public int getType() {
        return MenuItem.TYPE_USER_CHANNEL_ITEM;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        ChannelTag tag;
        View view = convertView;
        if (null == view) {
            tag = new ChannelTag();

            view = inflater.inflate(R.layout.menu_item_user_channel, null);

            tag.text = (TextView) view.findViewById(R.id.text_view);
            tag.buttonDel = (ImageView) view.findViewById(R.id.button_del);
            // The listener is set only when the row is inflated. onClick therefore takes the
            // channel from the button tag rather than from userChannel, so a recycled row reports
            // the channel it currently shows.
            tag.buttonDel.setOnClickListener(this);

            view.setTag(tag);
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            // The row itself is disabled and not focusable, so it is not treated as a selectable
            // menu entry; the delete button keeps its own listener.
            view.setEnabled(false);
        } else
            tag = (ChannelTag) view.getTag();

        tag.text.setText(userChannel.title);
        tag.buttonDel.setTag(userChannel);

        return view;
    }

    @Override
    public void onClick(final View view) {
        // The tag was set to a Channel in getView, and the dialog message puts its title into the
        // confirmation string.
        final Channel channel = (Channel)view.getTag();
        String message = mActivity.getString(R.string.really_want_to_delete_channel, channel.title);
        IviDialog.newInstance(null, message)
            .setPositiveButton(mActivity.getString(R.string.yes_delete), new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // When no listener is set, confirming has no effect.
                    if (mListener != null) {
                        mListener.onDeleteChannel(channel);
                    }
                }
            }).show(mActivity);
    }

    class ChannelTag{
        TextView text;
        ImageView icon;
        ImageView buttonDel;

    }

    public interface OnDeleteChannelListener{
        void onDeleteChannel(Channel channel);
    }
}
