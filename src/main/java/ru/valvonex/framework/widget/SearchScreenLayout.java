package ru.valvonex.framework.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the main screen with the search screen laid over it, both filling this layout.
 */
public class SearchScreenLayout extends FrameLayout {

    public SearchScreenLayout(Context context) {
        super(context);
    }
}
