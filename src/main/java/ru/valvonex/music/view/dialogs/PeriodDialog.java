/*
 * Lets the user pick a range of years between 1960 and the current year with two number pickers,
 * and keeps the end picker's minimum at the start picker's value. OK and Cancel do not close the
 * dialog. They call the listener set through setOnClickListener with BUTTON_POSITIVE or
 * BUTTON_NEGATIVE, and the caller reads the chosen pair through getValues.
 */
package ru.valvonex.music.view.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.Calendar;

import ru.valvonex.music.R;
import ru.valvonex.music.view.widget.numberPicker.NumberPicker;

public class PeriodDialog extends Dialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    public static final String TAG = PeriodDialog.class.getSimpleName();
    private NumberPicker mPickerFrom;

	private NumberPicker mPickerTo;
	private int mFrom;
	private int mTo;

	/**
	 * Must be set before either button is clicked, because onClick calls it without a null check.
	 */
	public DialogInterface.OnClickListener mListener;
	
	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}
	
	public PeriodDialog(Context context, int from, int to) {
		super(context, R.style.IviDarkDialogTheme);
		this.mFrom = from;
		this.mTo = to;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_years);

		mPickerFrom = (NumberPicker) findViewById(R.id.picker_from);
		mPickerTo = (NumberPicker) findViewById(R.id.picker_to);

		final int minValue = 1960;
		// The upper bound is the current year at the moment the dialog is built.
		final int maxValue = Calendar.getInstance().get(Calendar.YEAR);

		mPickerFrom.setMinValue(minValue);
		mPickerFrom.setMaxValue(maxValue);
		mPickerFrom.setValue(mFrom);
		// Only the From picker is watched. Its value is the lower bound of the To picker.
		mPickerFrom.setOnValueChangedListener(this);

		// This is set after From's value, so the To range starts at the chosen start year. For
		// example, from=1990 gives To a range of 1990 to the current year.
		mPickerTo.setMinValue(mPickerFrom.getValue());
		mPickerTo.setMaxValue(maxValue);
		mPickerTo.setValue(mTo);

		final View from = findViewById(R.id.layout_from);
        final View to = findViewById(R.id.layout_to);
        
        // Each layout's increment and decrement buttons are routed to their own picker, which acts
        // as their click listener.
        from.findViewById(R.id.np__increment).setOnClickListener(mPickerFrom);
        from.findViewById(R.id.np__decrement).setOnClickListener(mPickerFrom);
        to.findViewById(R.id.np__increment).setOnClickListener(mPickerTo);
        to.findViewById(R.id.np__decrement).setOnClickListener(mPickerTo);
        
		findViewById(R.id.button_ok).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);
	}

	/**
	 * Returns {from, to}, and works only after onCreate has found the pickers.
	 */
	public int[] getValues() {
		return new int[] { mPickerFrom.getValue(), mPickerTo.getValue() };
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_ok:
            mListener.onClick(this, AlertDialog.BUTTON_POSITIVE);
			
			break;

		case R.id.button_cancel:
            mListener.onClick(this, AlertDialog.BUTTON_NEGATIVE);

			break;

		default:
			break;
		}
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (picker == mPickerFrom) {
			// For example, raising From to 2000 raises To's minimum to 2000 as well.
			mPickerTo.setMinValue(mPickerFrom.getValue());
		}

	}

}
