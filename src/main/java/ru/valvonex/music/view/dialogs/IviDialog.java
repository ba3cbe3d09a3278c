/*
 * Shows a message dialog with an optional title, an OK button whose text and action the caller
 * sets, and a cancel button. newInstance puts the title and message into the arguments bundle,
 * onCreate reads them back and marks the fragment retained, and onCreateView binds them to the
 * dialog_message layout. setPositiveButton must be called before the view is built, because
 * onCreateView reads its text. Either button dismisses the dialog, and OK first runs the listener
 * if one was set.
 */
package ru.valvonex.music.view.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.R;

public class IviDialog extends DialogFragment implements View.OnClickListener {
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String TAG = IviDialog.class.getSimpleName();

    private String mTitle;
    private String mMessage;
    private String mOkButtonText;
    private View.OnClickListener mOnOkClickListener;

    public static IviDialog newInstance(String title, String message) {
        IviDialog d = new IviDialog();

        Bundle b = new Bundle();
        b.putString(EXTRA_TITLE, title);
        b.putString(EXTRA_MESSAGE, message);
        d.setArguments(b);

        return d;
    }

    /**
     * Text and listener are kept only in fields, not in the arguments bundle; the fragment is
     * retained, so they outlive a re-created activity. Returns this so the call can be chained
     * after newInstance.
     */
    public IviDialog setPositiveButton(String text, View.OnClickListener onClickListener) {
        mOkButtonText = text;
        mOnOkClickListener = onClickListener;
        return this;
    }

    /**
     * Uses TAG, so a dialog shown this way can be found with findFragmentByTag(IviDialog.TAG).
     */
    public void show(GrandActivity activity) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments that newInstance sets; getArguments() returns null for a fragment
        // built with the bare constructor.
        mTitle = getArguments().getString(EXTRA_TITLE);
        mMessage = getArguments().getString(EXTRA_MESSAGE);
        setRetainInstance(true);

        // The window's own title is turned off; the title is drawn by the layout's title view
        // instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.IviDarkDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        TextView messageView =  (TextView) view.findViewById(R.id.message);
        // A null title hides both the title view and the divider under it, leaving only the
        // message.
        titleView.setVisibility(mTitle != null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.divider).setVisibility(mTitle == null ? View.GONE : View.VISIBLE);
        titleView.setText(mTitle);
        messageView.setText(mMessage);

        ((TextView) view.findViewById(R.id.button_ok)).setText(mOkButtonText);
        // One listener serves both buttons, and onClick tells them apart by view id.
        view.findViewById(R.id.button_ok).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // The old dialog's dismiss would reach onDismiss after re-creation and close the new one.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_ok:
                // With no listener set, OK behaves like cancel.
                if(mOnOkClickListener != null) {
                    mOnOkClickListener.onClick(v);
                }
                // falls through to dismiss the dialog
            case R.id.button_cancel:
                dismiss();
                break;

            default:
                break;
        }
    }
}
