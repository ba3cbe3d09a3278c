/*
 * Stacks two children in a FrameLayout, with the menu at index 0 under the content. The content is
 * moved only by translationX, with no animation. update applies the current showing flag and runs
 * after every change of content, menu, offset, flag or size. onMeasure sizes the menu and pins it
 * to its side before each layout.
 */
package ru.valvonex.framework.slidingmenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A container with a menu view behind a content view. Showing the menu moves the content aside,
 * leaving behindOffset pixels of it on screen; the menu takes the rest of the width, on the left
 * or on the right side.
 */
public class SlidingMenu extends FrameLayout {
    /**
     * Values for setMode. LEFT places the menu at the left edge and pushes the content right, and
     * RIGHT does the reverse.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    private View mViewAbove;
    private View mViewBehind;
    private int mMode = LEFT;
    /**
     * Pixels of content kept on screen while the menu shows. The default of 0 moves the content
     * fully off screen.
     */
    private int mBehindOffset;
    private boolean mBehindShowing;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        mMode = mode;
        requestLayout();
    }

    public void setContent(View view) {
        if (mViewAbove != null) {
            removeView(mViewAbove);
        }
        mViewAbove = view;
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        update();
    }

    /**
     * The menu lies under the content.
     */
    public void setMenu(View view, ViewGroup.LayoutParams params) {
        if (mViewBehind != null) {
            removeView(mViewBehind);
        }
        mViewBehind = view;
        // Index 0 puts the menu below content that is already added. params only supply a size,
        // and onMeasure replaces the width anyway.
        addView(view, 0, new LayoutParams(params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT,
                params != null ? params.height : ViewGroup.LayoutParams.MATCH_PARENT));
        update();
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
        update();
    }

    /**
     * The menu itself never moves here, whatever the scale.
     */
    public void setBehindScrollScale(float scale) {
    }

    public boolean isBehindShowing() {
        return mBehindShowing;
    }

    public void showBehind() {
        mBehindShowing = true;
        update();
    }

    public void showAbove() {
        mBehindShowing = false;
        update();
    }

    public void toggle() {
        if (mBehindShowing) {
            showAbove();
        } else {
            showBehind();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mViewBehind != null) {
            final LayoutParams lp = (LayoutParams) mViewBehind.getLayoutParams();
            // The menu gets the width left after the offset. For example, a width of 1080 with
            // offset 200 gives 880, and the result is clamped at 0 when the offset exceeds the
            // width.
            lp.width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
            lp.gravity = mMode == LEFT ? Gravity.LEFT : Gravity.RIGHT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // getWidth is 0 before the first layout, so the shift is computed again once the real size
        // is known.
        update();
    }

    private void update() {
        if (mViewBehind != null) {
            mViewBehind.setVisibility(mBehindShowing ? View.VISIBLE : View.INVISIBLE);
        }
        if (mViewAbove != null) {
            // The shift matches the menu width: with 1080 and 200 the content moves 880 pixels,
            // right for LEFT and left for RIGHT, leaving 200 visible.
            final int shift = mBehindShowing ? Math.max(0, getWidth() - mBehindOffset) : 0;
            mViewAbove.setTranslationX(mMode == LEFT ? shift : -shift);
        }
    }
}
