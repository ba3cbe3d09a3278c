/*
 * Draws a horizontal seek bar from bitmap pieces and turns touches into a progress value between 0
 * and maxProgress (100). The track spans the view width minus one view height, leaving half a
 * height at each end for the caps. Background, secondary and primary layers are each drawn as a
 * left cap and a stretched centre, and the first two also get a right cap. Source bitmaps and the
 * stretched centre strips live in static fields shared by every instance, and they are reloaded or
 * rescaled during drawing. Drags update progress with fromUser true, and outside updates are
 * ignored while a finger is down.
 */
package ru.valvonex.music.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import ru.valvonex.music.R;

public class SeekBarCustom extends LinearLayout {
    /**
     * Shared by all instances and loaded in init, which reloads any that is null or has been
     * recycled.
     */
    private static Bitmap seekBackLeft;
    private static Bitmap seekBackCenter;
    private static Bitmap seekBackRight;
    private static Bitmap seekSecondLeft;
    private static Bitmap seekSecondCenter;
    private static Bitmap seekSecondRight;
    private static Bitmap seekProgressLeft;
    private static Bitmap seekProgressCenter;
    private static Bitmap seekButton;
    private static Bitmap seekButtonPresed;

    /**
     * Stretched copies of the centre pieces at the last drawn width, cached statically and rebuilt
     * whenever the needed width changes; the old copy is recycled unless it is the source itself.
     */
    private static Bitmap seekBackCenterCurrent = null;
    private static Bitmap seekSecondCenterCurrent = null;
    private static Bitmap seekProgressCenterCurrent = null;

    private OnSeekBarChangeListener listener = null;
    private float progress;
    private float secondaryProgress;
    private float maxProgress = 100;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; it selects the pressed thumb and
     * blocks setProgress(int).
     */
    private boolean isPressed = false;

    private Paint paint = new Paint();

    public SeekBarCustom(Context context) {
        super(context);
        this.setWillNotDraw(false);
        init(context);
    }

    public SeekBarCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
        init(context);
    }

    /**
     * Called from the constructors and again while drawing, so a bitmap recycled after
     * construction is reloaded from resources before use; the casts require each drawable resource
     * to be a BitmapDrawable.
     */
    private void init(Context context) {
        if (seekBackLeft == null || seekBackLeft.isRecycled()) {
            seekBackLeft = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.seek_back_left)).getBitmap();
        }
        if (seekBackCenter == null || seekBackCenter.isRecycled()) {
            seekBackCenter = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.seek_back_center)).getBitmap();
        }
        if (seekBackRight == null || seekBackRight.isRecycled()) {
            seekBackRight = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.seek_back_right)).getBitmap();
        }
        if (seekSecondLeft == null || seekSecondLeft.isRecycled()) {
            seekSecondLeft = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.seek_second_left)).getBitmap();
        }
        if (seekSecondCenter == null || seekSecondCenter.isRecycled()) {
            seekSecondCenter = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.seek_second_center)).getBitmap();
        }
        if (seekSecondRight == null || seekSecondRight.isRecycled()) {
            seekSecondRight = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.seek_second_right)).getBitmap();
        }
        if (seekProgressLeft == null || seekProgressLeft.isRecycled()) {
            seekProgressLeft = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.seek_progress_left)).getBitmap();
        }
        if (seekProgressCenter == null || seekProgressCenter.isRecycled()) {
            seekProgressCenter = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.seek_progress_center)).getBitmap();
        }
        if (seekButton == null || seekButton.isRecycled()) {
            seekButton = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.button_seek)).getBitmap();
        }
        if (seekButtonPresed == null || seekButtonPresed.isRecycled()) {
            seekButtonPresed = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.button_seek_selected)).getBitmap();
        }
    }

    public static interface OnSeekBarChangeListener {
        void onProgressChanged(SeekBarCustom seekBar, float progress, boolean fromUser);

        void onStartTrackingTouch(SeekBarCustom seekBarCustom);

        void onStopTrackingTouch(SeekBarCustom seekBarCustom);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener changeListener) {
        listener = changeListener;
    }

    /**
     * Clamps to [0, maxProgress] and redraws only on change; unlike setProgress it applies even
     * during a drag and notifies no listener.
     */
    public void setSecondaryProgress(float value) {
        if (value > maxProgress) {
            value = maxProgress;
        }

        if (value < 0) {
            value = 0;
        }

        if (this.secondaryProgress != value) {
            this.secondaryProgress = value;
            invalidate();
        }
    }

    /**
     * The listener hears only real changes, so repeated move events at the same spot send nothing.
     */
    private void setProgress(float value, boolean fromUser) {
        if (value > maxProgress) {
            value = maxProgress;
        }

        if (value < 0) {
            value = 0;
        }

        if (this.progress != value) {
            this.progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, value, fromUser);
            }
        }
    }

    /**
     * Skipped while the thumb is held, so a drag is not overwritten; changes from here are
     * reported with fromUser false.
     */
    public void setProgress(int value) {
        if (!isPressed && progress != value) {
            setProgress(value, false);
        }
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN has no break and falls into ACTION_MOVE, so a tap jumps progress to the
        // touched spot right after onStartTrackingTouch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isPressed = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
            }
            case MotionEvent.ACTION_MOVE: {
                float x = (int) event.getX();
                int w = getWidth();
                int h = getHeight();
                // The touch is clamped to the track between the half-height margins and mapped
                // linearly: with w = 300, h = 40 and x = 170, x becomes 150 and progress = 100 *
                // 150 / 260 ≈ 57.7.
                if (x < h / 2) {
                    x = h / 2;
                }
                if (x > w - h / 2) {
                    x = w - h / 2;
                }
                x = x - h / 2;
                setProgress(maxProgress * x / (w - h), true);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isPressed = false;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reloads any recycled source before it is measured or drawn.
        init(getContext());

        int w = getWidth();
        int h = getHeight();
        // The left cap ends exactly at h / 2, where the centre strip starts; y centres the track
        // vertically and is reused for all three layers.
        int x = (h / 2 - seekBackLeft.getWidth());
        int y = (h - seekBackLeft.getHeight()) / 2;

        // The background strip is rescaled only when the track width changes and is positive; when
        // w <= h no centre is built or drawn.
        if (seekBackCenterCurrent == null || seekBackCenterCurrent.getWidth() != w - h) {
            if ((w - h) > 0) {
                if (seekBackCenterCurrent != null && seekBackCenterCurrent != seekBackCenter) {
                    seekBackCenterCurrent.recycle();
                }
                seekBackCenterCurrent = Bitmap.createScaledBitmap(seekBackCenter, w - h, seekBackCenter.getHeight(), false);

            }
        }

        if ((w - h) > 0) {
            canvas.drawBitmap(seekBackCenterCurrent, h / 2, y, paint);
        }
        canvas.drawBitmap(seekBackLeft, x, y, paint);
        // w - (h - h / 2) equals h / 2 + (w - h), the end of the centre strip, even when h is odd.
        canvas.drawBitmap(seekBackRight, w - (h - h / 2), y, paint);

        // Secondary width as a share of the track: with w - h = 260 and secondaryProgress 50 of
        // 100 it is 130, so the right cap is drawn at h / 2 + 130.
        int currentWidth = (int) ((w - h) * secondaryProgress / maxProgress);
        if (seekSecondCenterCurrent == null || seekSecondCenterCurrent.getWidth() != currentWidth) {
            // The old strip is dropped even when no new one is made (width 0), and recycled unless
            // it is the shared source itself, which the scaler returns at the source's own width.
            if (seekSecondCenterCurrent != null && seekSecondCenterCurrent != seekSecondCenter) {
                seekSecondCenterCurrent.recycle();
            }
            seekSecondCenterCurrent = null;
            if (seekSecondCenter.getHeight() > 0 && currentWidth > 0 && !seekSecondCenter.isRecycled()) {
                seekSecondCenterCurrent = Bitmap.createScaledBitmap(seekSecondCenter, currentWidth, seekSecondCenter.getHeight(), false);

            }
        }

        if (seekSecondCenterCurrent != null && !seekSecondCenterCurrent.isRecycled()) {
            canvas.drawBitmap(seekSecondCenterCurrent, h / 2, y, paint);
        }
        canvas.drawBitmap(seekSecondLeft, x, y, paint);
        canvas.drawBitmap(seekSecondRight, h / 2 + currentWidth, y, paint);

        currentWidth = (int) ((w - h) * progress / maxProgress);
        if (seekProgressCenterCurrent == null || seekProgressCenterCurrent.getWidth() != currentWidth || seekProgressCenterCurrent.isRecycled()) {
            // The shared source, which the scaler returns at its own width, is not recycled.
            if (seekProgressCenterCurrent != null && !seekProgressCenterCurrent.isRecycled() && seekProgressCenterCurrent != seekProgressCenter) {
                seekProgressCenterCurrent.recycle();
            }
            seekProgressCenterCurrent = null;
            init(getContext());
            if (seekProgressCenter.getHeight() > 0 && currentWidth > 0 && !seekProgressCenter.isRecycled()) {
                seekProgressCenterCurrent = Bitmap.createScaledBitmap(seekProgressCenter, currentWidth, seekProgressCenter.getHeight(), false);
            }
        }
        if (seekProgressCenterCurrent != null && !seekProgressCenterCurrent.isRecycled()) {
            canvas.drawBitmap(seekProgressCenterCurrent, h / 2, y, paint);
        }
        // The primary layer has a left cap and centre but no right cap.
        canvas.drawBitmap(seekProgressLeft, x, y, paint);


        // Both thumb states are centred by the pressed image's height; the left edge sits at the
        // progress width, moving from 0 at progress 0 to w - h at the maximum.
        y = (h - seekButtonPresed.getHeight()) / 2;
        if (isPressed) {
            canvas.drawBitmap(seekButtonPresed, currentWidth, y, paint);
        } else {
            canvas.drawBitmap(seekButton, currentWidth, y, paint);
        }

        canvas.save();
    }
}
