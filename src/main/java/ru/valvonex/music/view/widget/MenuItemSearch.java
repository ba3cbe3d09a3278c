package ru.valvonex.music.view.widget;

import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.fragment.FragmentMenu;

/**
 * Menu row that closes the menu and opens the search in the action bar.
 */
public class MenuItemSearch extends MenuItem {

    public MenuItemSearch(FragmentMenu fragment) {
        super(fragment, android.R.drawable.ic_menu_search, "Поиск");
    }

    @Override
    public int getType() {
        return TYPE_SEARCH;
    }

    @Override
    public void onClick() {
        menuFragment.close();
        ((MainActivity) menuFragment.getActivity()).showActionSearch();
    }
}
