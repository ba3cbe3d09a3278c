/*
 * Draws pages as a centred row of dots. setDotCount changes the size and asks for a new layout,
 * setActiveDot only repaints, and onDraw paints the active dot white and the others grey.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, the active one lit.
 */
public class PageIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mStep;
    private int mDotCount;
    private int mActiveDot;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        // A radius of 4 dp and a centre spacing of 16 dp, converted to pixels once from the
        // display density.
        mStep = 16 * density;
    }

    public void setDotCount(int count) {
        mDotCount = count;
        // The width depends on the count, so a layout pass is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setActiveDot(int index) {
        mActiveDot = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for one step per dot in width and one step in height, which resolveSize lets the
        // parent's spec limit or fix; at density 2, 5 dots ask for 160 × 32 px.
        setMeasuredDimension(resolveSize((int) (mDotCount * mStep), widthMeasureSpec),
                resolveSize((int) (mStep), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centre of the first dot: the row is dotCount steps wide and each dot sits mid-step, so
        // with width 160 and 5 steps of 32, x = (160 − 160 + 32) / 2 = 16.
        float x = (getWidth() - mDotCount * mStep + mStep) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < mDotCount; i++) {
            // An index outside 0 to count − 1 lights no dot.
            mPaint.setColor(i == mActiveDot ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * mStep, y, mRadius, mPaint);
        }
    }
}
