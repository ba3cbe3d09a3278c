package ru.valvonex.framework.slidingmenu;

import android.view.View;
import android.view.ViewGroup.LayoutParams;

/**
 * What an activity with a main (left) and a context (right) sliding menu offers.
 */
public interface SlidingActivityBase {

    void setBehindContentView(View viewMain, LayoutParams layoutParamsMain, View viewContext, LayoutParams layoutParamsContext);

    SlidingMenu getSlidingMenuMain();

    SlidingMenu getSlidingMenuContext();

    void toggleMain();

    void toggleContext();

    void showAboveMain();

    void showAboveContext();

    void showBehindMain();

    void showBehindContext();
}
