package ru.valvonex.music.view.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.support.v4.view.ViewCompat;

/**
 * Holds the wrapped drawable at level 0 and shifts it sideways when drawing, in proportion to
 * position and offset.
 */
public class SlideDrawable extends LevelListDrawable implements Drawable.Callback {

    private final Rect mTmpRect = new Rect();

    private Activity mActivity;

    private float mPosition;
    private float mOffset;

    public SlideDrawable(Activity activity, Drawable wrapped) {
	super();
	this.mActivity = activity;
	addLevel(0, 0, wrapped);
    }

    /**
     * Set the position of the menu drawable.
     *
     * @param position
     *            The position.
     */
    public void setPosition(float position) {
	mPosition = position;
	invalidateSelf();
    }

    /**
     * @return The position of the menu icon, see {@link #setPosition(float)}
     */
    public float getPosition() {
	return mPosition;
    }

    /**
     * Set the maximum amount to offset the center drawable as a percentage of
     * its width. A value of 1 means that the drawable will be offset by its
     * entire width.
     */
    public void setOffset(float offset) {
	mOffset = offset;
	invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
	// Reuses one Rect so no allocation happens per frame.
	copyBounds(mTmpRect);
	canvas.save();
	final boolean isLayoutRtl = ViewCompat.getLayoutDirection(mActivity.getWindow().getDecorView()) == ViewCompat.LAYOUT_DIRECTION_RTL;
	// Shifts left in left-to-right layouts and right in right-to-left ones.
	final int multiplier = isLayoutRtl ? 1 : -1;
	final int width = mTmpRect.width();
	// Example: width 48, offset 0.5 and position 1 move it 24 pixels.
	canvas.translate(multiplier * width * mOffset * mPosition, 0);
	super.draw(canvas);
	canvas.restore();
    }

}
