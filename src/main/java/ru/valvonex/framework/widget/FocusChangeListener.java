/*
 * A focus listener that multiplies the given colour into the drawable when the view gains focus,
 * removes any colour filter from the drawable when focus is lost, and then redraws the view.
 */
package ru.valvonex.framework.widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Tints a view's drawable with the given colour while the view has focus.
 */
public class FocusChangeListener implements View.OnFocusChangeListener {
    private final Drawable mDrawable;
    private final int mColor;

    public FocusChangeListener(Drawable drawable, int color) {
        mDrawable = drawable;
        mColor = color;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // With no drawable, a focus change does nothing, not even a redraw.
        if (mDrawable == null) {
            return;
        }
        if (hasFocus) {
            mDrawable.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
        } else {
            mDrawable.clearColorFilter();
        }
        v.invalidate();
    }
}
