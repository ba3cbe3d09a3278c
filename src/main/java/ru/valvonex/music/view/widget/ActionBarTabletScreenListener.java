/*
 * Mirrors the TabletScreen menu state and mode onto three action bar views: the drawer icon, the
 * main menu button and the context menu button. Both listener callbacks ignore their argument and
 * rerun syncState, which reads the current state and mode back from the TabletScreen.
 */
package ru.valvonex.music.view.widget;

import android.view.View;

import ru.valvonex.music.R;
import ru.valvonex.music.view.MainActivity;

public class ActionBarTabletScreenListener implements TabletScreen.OnMenuStateChangedListener {

    private MainActivity mActivity;
    private TabletScreen mTabletScreen;

    public ActionBarTabletScreenListener(MainActivity activity, TabletScreen tabletScreen) {
        mActivity = activity;
        mTabletScreen = tabletScreen;
    }

    @Override
    public void onMenuStateChanged(int state) {
        syncState();
    }

    @Override
    public void onMenuModeChanged(int mode) {
        syncState();
    }
    
    public void syncState() {
        if (mTabletScreen != null) {
            int menuState = mTabletScreen.getMenuState();
            int mode = mTabletScreen.getMode();
            
            // In MODE_ONE, while the main menu is shown, the drawer icon is hidden, the main menu
            // button is disabled and the context button is unselected; any other menu state
            // reverses all three. In every other mode the icon is hidden and the main menu button
            // disabled.
            if (mode == TabletScreen.MODE_ONE) {
                boolean isExpand = menuState == TabletScreen.STATE_MAIN_MENU;
                setSelected(R.id.button_context_menu, !isExpand);
                setVisibility(R.id.ic_drawer, isExpand ? View.INVISIBLE : View.VISIBLE);
                setEnabled(R.id.button_main_menu, isExpand ? false : true);
            } else {
                setVisibility(R.id.ic_drawer, View.INVISIBLE);
                setEnabled(R.id.button_main_menu, false);
            }
            
            // The context button exists in the layout only in MODE_ONE; otherwise GONE also
            // removes its space.
            setVisibility(R.id.button_context_menu, mode == TabletScreen.MODE_ONE ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Views the activity does not have are skipped, as in the two helpers below.
     */
    private void setVisibility(int id, int visibility){
        View view = mActivity.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
    
    private void setSelected(int id, boolean selected){
        View view = mActivity.findViewById(id);
        if (view != null) {
            view.setSelected(selected);
        }
    }
    
    private void setEnabled(int id, boolean enabled){
        View view = mActivity.findViewById(id);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }
}
