/*
 * Side menu for editing the channel list: a Done item, a fixed show/hide item, then one editable
 * row per user channel under a divider. User channels are requested from the model in onCreate,
 * and updateData rebuilds the rows when PUT_USER_CHANNELS arrives or a channel is removed.
 * onActivityCreated builds the adapter and a first menu from whatever list is held at that point.
 */
package ru.valvonex.music.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.view.BaseListFragment;
import ru.valvonex.framework.view.IListItem;
import ru.valvonex.music.R;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.adapter.ListItemAdapter;
import ru.valvonex.music.view.widget.MenuItem;
import ru.valvonex.music.view.widget.MenuItemDone;
import ru.valvonex.music.view.widget.MenuItemEditUserChannel;
import ru.valvonex.music.view.widget.MenuItemShowHideChannel;

public class FragmentEditChannelMenu extends BaseListFragment
        implements Handler.Callback,
        MenuItemEditUserChannel.OnDeleteChannelListener {

    public static final String TAG = FragmentEditChannelMenu.class.getSimpleName();
    ListItemAdapter mAdapter;
    List<Channel> userChannels = new ArrayList<>();

    @Override
    public void onStart() {
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mAdapter = new ListItemAdapter(getActivity().getLayoutInflater(), MenuItem.TYPE_COUNT);
        ListView listView = getListView();
        listView.setDividerHeight(0);
        listView.setSelector(android.R.color.transparent);
        listView.setBackgroundResource(R.drawable.menu_back_xml);
        listView.setCacheColorHint(Color.TRANSPARENT);
        setListAdapter(mAdapter);
        updateData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Presenter.getInst().subscribe(this);
        Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Presenter.getInst().unsubscribe(this);
    }

    /**
     * The item list is rebuilt from scratch each time and handed to the adapter whole; the divider
     * appears only when at least one user channel follows it.
     */
    private void updateData() {
        List<IListItem> data = new ArrayList<>();
        data.add(new MenuItemDone());

        Channel vk = new Channel();
        vk.title = "Вконтакте";
        MenuItemShowHideChannel menuItemVk = new MenuItemShowHideChannel(R.drawable.menu_icon_vk, vk.title, "MENU_SHOW_VK", true);
        data.add(menuItemVk);

        if (userChannels != null && userChannels.size() > 0) {
            data.add(new MenuItem.DividerItem());
        }
        for (Channel channel : userChannels) {
            data.add(new MenuItemEditUserChannel(getActivity(), channel, this));
        }
        mAdapter.setData(data);
    }

    @Override
    public void onDeleteChannel(Channel channel) {
        userChannels.remove(channel);
        Presenter.getInst().sendModelMessage(Constants.DELETE_CHANNEL, channel);
        updateData();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Constants.PUT_USER_CHANNELS:
                // The held list is replaced wholesale by the model's list.
                userChannels = (List<Channel>) msg.obj;
                updateData();
                break;
            case Constants.PUT_ADDED_CHANNEL_ID:
            // Adding or deleting channels changes the list, so a fresh copy is requested and comes
            // back as PUT_USER_CHANNELS.
            case Constants.DELETE_LOCAL_CHANNELS:
                Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
                break;
            case Constants.DELETE_CHANNEL:
                if (msg.arg1 > 0) {
                    userChannels.remove(msg.obj);
                    updateData();
                }
                break;
        }
        return false;
    }
}
