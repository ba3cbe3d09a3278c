/*
 * Lets the user request a password reset for an email address and shows the outcome. The field is
 * prefilled from the PARAM_EMAIL argument. The restore button sends the text to the Presenter
 * model and shows a loader until handleMessage gets the success or error reply. While the user
 * types, the address is checked and the error icon and red text are toggled. The Presenter
 * subscription lasts from onCreate to onDestroy, so replies reach handleMessage only in that span.
 */
package ru.valvonex.music.view.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.music.R;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.utils.Utils;
import ru.valvonex.music.view.MainActivity;

public class FragmentRestorePassword extends MusicBaseFragment implements View.OnClickListener, View.OnTouchListener, Handler.Callback, TextWatcher
{
    /**
     * Argument key for the email that prefills the input when the view is created.
     */
    public static final String PARAM_EMAIL = "param_email";

    /**
     * The error icon, the message text and the input colour are switched together by setIsError.
     */
    private EditText mInput;
    private TextView mErrorText;
    private View mErrorIcon;


    @Override
    public int getName()
    {
        return MainActivity.FRAGMENT_RESTORE_PASSWORD;
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Presenter.getInst().subscribe(this);
    }



    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Presenter.getInst().unsubscribe(this);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view's touch listener hides an open error message when the user taps anywhere
        // outside the input.
        View v = inflater.inflate(R.layout.fragment_restore_password, null);

        v.setOnTouchListener(this);
        setTitleWithPrefix(R.string.forgot_password);

        mErrorIcon = v.findViewById(R.id.error_icon);
        mErrorText = (TextView) v.findViewById(R.id.error_message);
        mErrorIcon.setOnClickListener(this);

        View restore = v.findViewById(R.id.button_restore_password);
        restore.setOnClickListener(this);

        mInput = (EditText) v.findViewById(R.id.input_email);
        // The prefill happens before the watcher is added, so a prefilled address is not validated
        // or marked red on creation.
        mInput.setText(getArguments().getString(PARAM_EMAIL));
        mInput.addTextChangedListener(this);

        return v;
    }



    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button_restore_password:
                mErrorText.setVisibility(View.GONE);
                // Only emptiness is checked here; text of only spaces still counts as non-empty.
                // The format check in onTextChanged changes the display only.
                if (!TextUtils.isEmpty(mInput.getText()))
                {
                    hideKeyboard(mInput.getWindowToken());
                    // The loader stays up until handleMessage gets REQUEST_RESTORE_PASSWORD_OK or
                    // REQUEST_RESTORE_PASSWORD_ERROR, and each of those hides it.
                    Presenter.getInst().sendModelMessage(Constants.REQUEST_RESTORE_PASSWORD, mInput.getText().toString());
                    showLoader(R.string.wait);
                }
                break;
            case R.id.error_icon:
                // Tapping the error icon toggles the message that onTextChanged leaves hidden.
                mErrorText.setVisibility(mErrorText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;

            default:
                break;
        }
    }



    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (mErrorText.getVisibility() == View.VISIBLE)
        {
            mErrorText.setVisibility(View.GONE);
        }

        // Returning false leaves the touch unconsumed, so the touched view still handles it.
        return false;
    }



    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case Constants.REQUEST_RESTORE_PASSWORD_OK:
                hideLoader();
                showToast(R.string.password_restored);
                // Closes this screen through the activity's back handling after a successful
                // request.
                getActivity().onBackPressed();
                break;
            case Constants.REQUEST_RESTORE_PASSWORD_ERROR:
                hideLoader();
                // A failed request shows the icon, red text and the message together, unlike
                // typing, which never opens the message.
                setIsError(true, R.string.error_no_such_email, true);
                break;

            default:
                break;
        }

        return false;
    }



    /**
     * errorText is set even when the message is hidden, so a later icon tap shows the last text
     * given here.
     */
    private void setIsError(final boolean isError, final int errorText, final boolean showMessage)
    {
        mErrorIcon.setVisibility(isError ? View.VISIBLE : View.GONE);
        mInput.setTextColor(isError ? Color.RED : getResources().getColor(android.R.color.primary_text_dark));

        mErrorText.setVisibility(showMessage ? View.VISIBLE : View.GONE);
        mErrorText.setText(errorText);
    }



    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        boolean isEmailValid = Utils.isEmailValid(mInput.getText().toString());
        // Any edit recolours the text and hides the message. Clearing the field also counts as
        // invalid if Utils rejects empty input.
        setIsError(!isEmailValid, R.string.invalid_email, false);
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }



    @Override
    public void afterTextChanged(Editable s)
    {

    }
}
