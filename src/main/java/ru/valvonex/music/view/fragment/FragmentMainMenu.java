/*
 * Main navigation drawer built on FragmentMenu. initItems creates the menu entries once, and
 * updateItems rebuilds the visible list from them depending on whether a user is logged in.
 * handleMessage rebuilds the list when 1010, REQUEST_REGISTER_OK or 6206 arrives, so the top entry
 * switches between profile and login. The entries built with a MainActivity fragment id open that
 * screen; the profile and movie entries override onClick instead.
 */
package ru.valvonex.music.view.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.view.IListItem;
import ru.valvonex.music.R;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.widget.MenuItem;
import ru.valvonex.music.view.widget.MenuItemProfile;
import ru.valvonex.music.view.widget.MenuItemSearch;

public class FragmentMainMenu extends FragmentMenu implements Handler.Callback {
    public static final String TAG = FragmentMainMenu.class.getSimpleName();

    private MenuItemProfile mUserItem;
    private MenuItem mVIPItem;
    private MenuItem mLoginItem;
    private MenuItem mMessagesItem;
    private MenuItem mHomeItem;
    private MenuItem mChannelsItem;
    private MenuItem mNoveltyItem;
    private MenuItem mArtistsItem;
    private MenuItem mSettingsItem;
    private IListItem mSearchItem;
    private MenuItem mMovieItem;
    private MenuItem mChartItem;
    private MenuItem mFeedbackItem;

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    @Override
    protected void initItems() {
        mSearchItem = new MenuItemSearch(this);
        // The profile entry opens its screen with getDefBundle, so the screen is tagged as reached
        // from this menu.
        mUserItem = new MenuItemProfile(this) {
            @Override
            public void onClick() {
                showFragmentTwo(getDefBundle(), MainActivity.FRAGMENT_PROFILE);
            }
        };
        mLoginItem = new MenuItem(this, R.drawable.menu_icon_login, "Войти", MainActivity.FRAGMENT_LOGIN);
        mMessagesItem = new MenuItem(this, R.drawable.menu_icon_messages, "Сообщения");
        mHomeItem = new MenuItem(this, R.drawable.menu_icon_home, "Главная", MainActivity.FRAGMENT_MAIN);
        mChannelsItem = new MenuItem(this, R.drawable.menu_icon_channels, "Каналы", MainActivity.FRAGMENT_GENRE_CHANNELS);
        mNoveltyItem = new MenuItem(this, R.drawable.menu_icon_novelty, "Новинки", MainActivity.FRAGMENT_NOVELTY);
        mArtistsItem = new MenuItem(this, R.drawable.menu_icon_artists, "Артисты", MainActivity.FRAGMENT_ARTISTS);
        mChartItem = new MenuItem(this, R.drawable.menu_icon_chart, "Хит-парад", MainActivity.FRAGMENT_CHART);
        mVIPItem = new MenuItem(this, R.drawable.menu_icon_vip, "VIP", MainActivity.FRAGMENT_VIP);
        mVIPItem.setColor(Color.parseColor("#ffb64b"));
        mVIPItem.setBackground(R.drawable.menu_item_arrow_vip);
        mSettingsItem = new MenuItem(this, R.drawable.menu_icon_settings, "Настройки", MainActivity.FRAGMENT_SETTINGS);
        // This entry tries to launch another application by package name. If any exception is
        // thrown, it falls back to a market URI for that package.
        mMovieItem = new MenuItem(this, R.drawable.menu_icon_movies, "Фильмы") {
            @Override
            public void onClick() {
                try {
                    PackageManager manager = getActivity().getPackageManager();
                    startActivity(manager.getLaunchIntentForPackage("ru.valvonex.client"));
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=ru.valvonex.client"));
                    startActivity(intent);
                }
            }
        };
        mFeedbackItem = new MenuItem(this, R.drawable.menu_icon_feedback, "Обратная связь", MainActivity.FRAGMENT_FEEDBACK);

    }

    @Override
    protected void updateItems() {
        List<IListItem> items = new ArrayList<IListItem>();
        User user = UserController.getInstance().getCurrentUser();

        // setUser also receives a null user; in that case the login entry is listed instead of the
        // profile.
        mUserItem.setUser(user);
        // The top slot holds either the profile or the login entry, followed by a divider and then
        // a fixed order of navigation entries.
        items.add(user != null ? mUserItem : mLoginItem);
        items.add(new MenuItem.DividerItem());
        items.add(mHomeItem);
        items.add(mChannelsItem);
        items.add(mNoveltyItem);
        items.add(mArtistsItem);
        items.add(mChartItem);
        items.add(mVIPItem);
        items.add(mSettingsItem);
        items.add(mMovieItem);
        items.add(mFeedbackItem);
        // The adapter's rows are replaced as a whole on every rebuild.
        mAdapter.setData(items);
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        IListItem object = mAdapter.getItem(position);
        // Rows that are not MenuItem are ignored on click.
        if (object instanceof MenuItem) {
            MenuItem item = (MenuItem) object;
            // Tapping the entry that is already selected only closes the drawer instead of opening
            // the same screen again.
            if (item != selectedItem)
                item.onClick();
            else
                close();
        }
    }

    @Override
    public Bundle getDefBundle() {
        Bundle b = new Bundle();
        // Marks the opened screen as reached from the main menu.
        b.putInt(MusicBaseFragment.PARAM_SOURCE_MENU, MusicBaseFragment.FROM_MAIN);
        return b;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Each of these replies can change the login state, so the list is rebuilt and the top
            // entry follows the current user.
            case 1010:
            case Constants.REQUEST_REGISTER_OK:
            case 6206:
                updateItems();
                break;
        }
        // Returns false for every code, including those handled above.
        return false;
    }

}
