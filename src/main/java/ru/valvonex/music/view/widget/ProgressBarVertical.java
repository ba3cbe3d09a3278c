/*
 * Draws a track with a fill over it, either horizontally or, when isVertical is set, rotated so
 * the bar runs from the bottom of the view upward. Both the track and the fill are built from two
 * end caps and a center piece stretched to the current length. All six source bitmaps and both
 * stretched centers are static fields, so every instance shares them. init reloads any source that
 * is missing or recycled, and it runs again on each draw. The setters clamp their value into
 * 0..maxProgress and invalidate only when the value really changes, and onDraw reads the stored
 * progress.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.valvonex.music.R;

public class ProgressBarVertical extends LinearLayout {
    /**
     * Caps and center of the empty track; the Left and Right fields hold the bottom and top
     * images, because the vertical bar is drawn sideways.
     */
    private static Bitmap seekBackLeft;
    private static Bitmap seekBackCenter;
    private static Bitmap seekBackRight;

    private static Bitmap seekProgressLeft;
    private static Bitmap seekProgressCenter;
    private static Bitmap seekProgressRight;

    /**
     * Center pieces scaled to the current track or fill length, kept between draws and rebuilt
     * only when that length changes.
     */
    private static Bitmap seekBackCenterCurrent = null;
    private static Bitmap seekProgressCenterCurrent = null;

    private float maxProgress = 100;
    private float progress;
    private float secondProgress;
    private boolean isVertical = true;

    private Paint paint = new Paint();

    public ProgressBarVertical(Context context) {
        super(context);
        init(context);
        setWillNotDraw(false);
    }

    public ProgressBarVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setWillNotDraw(false);
    }

    /**
     * Loads each source bitmap only if it is null or was recycled, so calling this before every
     * draw costs little once they are loaded.
     */
    private void init(Context context) {
        if (ProgressBarVertical.seekBackLeft == null || ProgressBarVertical.seekBackLeft.isRecycled()) {
            ProgressBarVertical.seekBackLeft = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.progress_sound_back_bottom)).getBitmap();
        }
        if (ProgressBarVertical.seekBackCenter == null || ProgressBarVertical.seekBackCenter.isRecycled()) {
            ProgressBarVertical.seekBackCenter = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.progress_sound_back)).getBitmap();
        }
        if (ProgressBarVertical.seekBackRight == null || ProgressBarVertical.seekBackRight.isRecycled()) {
            ProgressBarVertical.seekBackRight = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.progress_sound_back_top)).getBitmap();
        }
        if (ProgressBarVertical.seekProgressLeft == null || ProgressBarVertical.seekProgressLeft.isRecycled()) {
            ProgressBarVertical.seekProgressLeft = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.progress_sound_bottom)).getBitmap();
        }
        if (ProgressBarVertical.seekProgressCenter == null || ProgressBarVertical.seekProgressCenter.isRecycled()) {
            ProgressBarVertical.seekProgressCenter = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.progress_sound)).getBitmap();
        }
        if (ProgressBarVertical.seekProgressRight == null || ProgressBarVertical.seekProgressRight.isRecycled()) {
            ProgressBarVertical.seekProgressRight = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.progress_sound_top)).getBitmap();
        }
    }

    public void setSecondProgress(float value) {
        if (value > maxProgress) {
            value = maxProgress;
        }
        if (value < 0) {
            value = 0;
        }

        if (secondProgress != value) {
            secondProgress = value;
            invalidate();
        }
    }

    /**
     * The value is an int but is stored as a float; the comparison is repeated after clamping
     * because the clamped value can equal the current one, e.g. at 100 of 100 a call with 150
     * clamps back to 100 and no redraw happens.
     */
    public void setProgress(int value) {
        if (progress != value) {
            if (value > maxProgress) {
                value = (int) maxProgress;
            }
            if (value < 0) {
                value = 0;
            }

            if (progress != value) {
                progress = value;
                invalidate();
            }
        }
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        init(getContext());

        int w = this.getWidth();
        int h = this.getHeight();

        // Rotating by -90 points the x axis up, and the translate puts the origin at the
        // bottom-left corner; after swapping, w is the long axis and h the thickness.
        if (isVertical) {
            canvas.save();
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);
            int temp = w;
            w = h;
            h = temp;
        }

        // The caps end and begin h/2 from each end, and the center spans from h/2 to w - h/2, a
        // length of w - h; with w 200 and h 20 the center covers 10..190. shiftTop centers the
        // pieces across the thickness.
        final int shiftLeft = h / 2 - seekBackLeft.getWidth();
        final int shiftTop = (h - seekBackLeft.getHeight()) / 2;

        if (seekBackCenterCurrent == null || seekBackCenterCurrent.getWidth() != w - h) {

            if (w - h > 0) {
                if (seekBackCenterCurrent != null) {
                    seekBackCenterCurrent.recycle();
                }
                seekBackCenterCurrent = Bitmap.createScaledBitmap(seekBackCenter, w - h, seekBackCenter.getHeight(), false);
            }
        }

        // When the view is no longer than it is thick (w - h <= 0), no center is built or drawn
        // and only the caps appear.
        if (w - h > 0) {
            canvas.drawBitmap(seekBackCenterCurrent, h / 2, shiftTop, paint);
        }

        canvas.drawBitmap(seekBackLeft, shiftLeft, shiftTop, paint);
        canvas.drawBitmap(seekBackRight, w - (h - h / 2), shiftTop, paint);

        // Fill length in pixels: with the example above and progress 50 of 100, (200 - 20) * 50 /
        // 100 gives 90.
        int hProgress = (int) ((w - h) * progress / maxProgress);

        if (progress > 0) {
            canvas.drawBitmap(seekProgressLeft, shiftLeft, shiftTop, paint);
        }
        if (seekProgressCenterCurrent == null || seekProgressCenterCurrent.getWidth() != hProgress || seekProgressCenterCurrent.isRecycled()) {
            // The cached fill is recycled unless it is the shared source itself; if hProgress is
            // now 0 no new copy is made, so the recycled one stays in the field and is skipped by
            // the isRecycled test before drawing.
            if (seekProgressCenterCurrent != null && !seekProgressCenterCurrent.isRecycled() && seekProgressCenterCurrent != seekProgressCenter) {
                seekProgressCenterCurrent.recycle();
            }

            if (seekProgressCenter.getHeight() > 0 && hProgress > 0 && !seekProgressCenter.isRecycled()) {
                seekProgressCenterCurrent = Bitmap.createScaledBitmap(seekProgressCenter, hProgress, seekProgressCenter.getHeight(), false);
            }
        }
        // The top cap of the fill appears only at exactly maxProgress, while the bottom cap
        // appears for any progress above zero.
        if (progress == maxProgress) {
            canvas.drawBitmap(seekProgressRight, w - (h - h / 2), shiftTop, paint);
        }
        if (seekProgressCenterCurrent != null && !seekProgressCenterCurrent.isRecycled()) {
            canvas.drawBitmap(seekProgressCenterCurrent, h / 2, shiftTop, paint);
        }

        if (isVertical) {
            canvas.restore();
        }
    }

}
