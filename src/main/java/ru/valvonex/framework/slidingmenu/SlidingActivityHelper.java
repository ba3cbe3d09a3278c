package ru.valvonex.framework.slidingmenu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Gives an activity one SlidingMenu: the main one opens from the left, the context one from the
 * right. onPostCreate puts the given content above the menu and the menu into the given parent.
 */
public class SlidingActivityHelper {
    private final Activity mActivity;
    private final boolean mIsMain;
    private SlidingMenu mSlidingMenu;
    private View mViewBehind;

    public SlidingActivityHelper(Activity activity, boolean isMain) {
        mActivity = activity;
        mIsMain = isMain;
    }

    public void onCreate(Bundle savedInstanceState) {
        mSlidingMenu = new SlidingMenu(mActivity);
        mSlidingMenu.setMode(mIsMain ? SlidingMenu.LEFT : SlidingMenu.RIGHT);
    }

    public void onPostCreate(Bundle savedInstanceState, ViewGroup parent, View content) {
        mSlidingMenu.setContent(content);
        parent.addView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Finds views of the menu, which the window does not know before onPostCreate.
     */
    public View findViewById(int id) {
        return mViewBehind != null ? mViewBehind.findViewById(id) : null;
    }

    /**
     * Nothing to do: onPostCreate wraps the window content, which holds this view.
     */
    public void registerAboveContentView(View view, ViewGroup.LayoutParams params) {
    }

    public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
        mViewBehind = view;
        mSlidingMenu.setMenu(view, params);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    public void showAbove() {
        mSlidingMenu.showAbove();
    }

    public void showBehind() {
        mSlidingMenu.showBehind();
    }

    /**
     * True when the menu is closed and the content is fully shown.
     */
    public boolean isCloseFull() {
        return !mSlidingMenu.isBehindShowing();
    }

    /**
     * Back closes an open menu.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isBehindShowing()) {
            showAbove();
            return true;
        }
        return false;
    }
}
