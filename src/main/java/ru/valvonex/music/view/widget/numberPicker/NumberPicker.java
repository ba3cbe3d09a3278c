/*
 * Keeps an int inside [min, max] and shows it as the view's text. Every change goes through
 * setValueInternal, which clamps the value, stores it and redraws it. Only the increment and
 * decrement clicks pass notify, so the listener hears only button steps that actually move the
 * value.
 */
package ru.valvonex.music.view.widget.numberPicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import ru.valvonex.music.R;

/**
 * Shows a number between a minimum and a maximum. It is the click listener of its np__increment
 * and np__decrement buttons, which step it by one; setValue and the limits clamp it without telling
 * the listener.
 */
public class NumberPicker extends TextView implements View.OnClickListener {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    /**
     * Both limits start at 0, so until they are set every value clamps to 0.
     */
    private int mMinValue;
    private int mMaxValue;
    private int mValue;
    private OnValueChangeListener mListener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // Sets the first text; with both limits at 0 this shows 0.
        setValueInternal(0, false);
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
        // Raising the minimum above the maximum drags the maximum up with it so the range never
        // inverts; the current value is then clamped again silently.
        if (mMaxValue < minValue) {
            mMaxValue = minValue;
        }
        setValueInternal(mValue, false);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        // Lowering the maximum below the minimum drags the minimum down with it; the value is
        // clamped again without notifying.
        if (mMinValue > maxValue) {
            mMinValue = maxValue;
        }
        setValueInternal(mValue, false);
    }

    public void setValue(int value) {
        setValueInternal(value, false);
    }

    public int getValue() {
        return mValue;
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        if (v.getId() == R.id.np__increment) {
            setValueInternal(mValue + 1, true);
        } else if (v.getId() == R.id.np__decrement) {
            setValueInternal(mValue - 1, true);
        }
    }

    private void setValueInternal(int value, boolean notify) {
        // Clamps to the range: with 1..10, asking for 11 gives 10 and asking for 0 gives 1.
        value = Math.max(mMinValue, Math.min(mMaxValue, value));
        int old = mValue;
        mValue = value;
        setText(String.valueOf(value));
        // At the top of the range an increment clamps back to the same value, so old equals new
        // and the listener is not called.
        if (notify && old != value && mListener != null) {
            mListener.onValueChange(this, old, value);
        }
    }
}
