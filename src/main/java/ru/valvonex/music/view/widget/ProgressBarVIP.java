/*
 * A horizontal bar that draws a nine-patch background across its full width and a nine-patch fill
 * whose width is in proportion to progress out of maxProgress. setProgress clamps the value to
 * 0..maxProgress and redraws only when it changes. onMeasure fixes the height to the background's
 * intrinsic height, and onDraw sizes both drawables to the current width. Every instance starts at
 * 24.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import ru.valvonex.music.R;

public class ProgressBarVIP extends View{

    private float progress;
    private float maxProgress = 100;

    /**
     * These are static, so each new instance reloads them and all instances share the same
     * drawable objects. Their bounds are reset in every onDraw.
     */
    private static NinePatchDrawable backDrawable;
    private static NinePatchDrawable progressDrawable;

    public ProgressBarVIP(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressBarVIP(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        backDrawable = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.vip_progress_back);
        progressDrawable = (NinePatchDrawable)context.getResources().getDrawable(R.drawable.vip_progress);
        // Starts at 24 out of the default maxProgress of 100.
        setProgress(24f);
    }

    public void setProgress(float newProgress){
        if (newProgress > maxProgress) {
            newProgress = maxProgress;
        }

        if (newProgress < 0) {
            newProgress = 0;
        }

        // invalidate is skipped when the clamped value has not changed; for example,
        // setProgress(150) after progress is already 100 triggers no redraw.
        if (progress != newProgress){
            progress = newProgress;
            invalidate();
        }
    }

    public float getProgress(){
        return this.progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to exactly the background's intrinsic height whatever the parent
        // offers, while the width is measured normally.
        int hMeasureSpec = MeasureSpec.makeMeasureSpec(backDrawable.getIntrinsicHeight(), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, hMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);

        final int w = getWidth();
        // Example: width 300 and progress 24 give 300*24/100 = 72 px, with any fraction dropped by
        // the int cast.
        final int progressWidth = (int)(getWidth() * progress / maxProgress);

        backDrawable.setBounds(0, 0, w, backDrawable.getIntrinsicHeight());
        backDrawable.draw(canvas);
        progressDrawable.setBounds(0, 0, progressWidth, progressDrawable.getIntrinsicHeight());
        progressDrawable.draw(canvas);
    }
}
