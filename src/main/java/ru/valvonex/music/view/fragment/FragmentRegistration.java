/*
 * Registration form: checks the email on every edit, requires a non-empty password, and sends
 * REQUEST_REGISTER with the credentials and the subscription choice. If FVOD is already active the
 * user is first asked whether to merge, and both answers register, differing only in the merge
 * flag. handleMessage hides the loader on either reply; on success it opens settings, clears
 * session data and refreshes FVOD, and on error it toasts the returned message or a default.
 * Touching the form hides the inline email error.
 */
package ru.valvonex.music.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.framework.view.Builder;
import ru.valvonex.music.R;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.utils.Utils;
import ru.valvonex.music.view.BaseActivity;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.widget.LinkedTextView;
import ru.valvonex.music.view.widget.Switcher;

public class FragmentRegistration extends MusicBaseFragment implements android.view.View.OnClickListener,
        LinkedTextView.OnLinkClickListener, Switcher.OnCheckChangedListener, View.OnTouchListener, android.text.TextWatcher,
        Handler.Callback {

    public final static String PARAM_LOGIN = "param_login";
    public final static String PARAM_PASSWORD = "param_password";
    /**
     * Set only in onTextChanged; because the watcher is attached before the login argument is
     * filled in, a prefilled email is checked as well.
     */
    private boolean isEmailValid;


    private EditText mEmailInput;
    private EditText mPasswordInput;

    private Switcher mSwitcher;
    private LinkedTextView mAgreement;

    private LinearLayout mErrorButton;
    private TextView mErrorMessage;

    /**
     * Mirrors the switcher and is sent as the subscribe flag of the registration request.
     */
    private boolean mSubscribe = false;

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_REGISTRATION;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Presenter.getInst().subscribe(this);
    }

    @Override
    public void onDestroy() {
        Presenter.getInst().unsubscribe(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_registration, null);
        // The root and both inputs share the touch listener that hides the error message.
        v.setOnTouchListener(this);
        setTitleWithPrefix(R.string.registration);
        Bundle args = getArguments();

        mSwitcher = (Switcher)v.findViewById(R.id.switcher);
        mSwitcher.setOnCheckChangedListener(this);

        mEmailInput = (EditText)v.findViewById(R.id.input_email);
        mEmailInput.setOnTouchListener(this);
        mEmailInput.addTextChangedListener(this);
        mPasswordInput = (EditText)v.findViewById(R.id.input_password);
        mPasswordInput.setOnTouchListener(this);

        v.findViewById(R.id.button_register).setOnClickListener(this);

        mAgreement = (LinkedTextView)v.findViewById(R.id.agreement);
        mAgreement.setOnLinkClickListener(this);

        mErrorButton = (LinearLayout)v.findViewById(R.id.error_icon);
        mErrorButton.setOnClickListener(this);

        mErrorMessage = (TextView)v.findViewById(R.id.error_message);
        // Arguments are read without a null check, so the fragment must be created with them; a
        // missing or empty login or password leaves that field blank.
        if (!TextUtils.isEmpty(args.getString(PARAM_LOGIN))) {
            mEmailInput.setText(args.getString(PARAM_LOGIN));
        }
        if (!TextUtils.isEmpty(args.getString(PARAM_PASSWORD))) {
            mPasswordInput.setText(args.getString(PARAM_PASSWORD));
        }

        // The switch starts selected; mSubscribe changes only through onCheckChanged.
        mSwitcher.setSelected(true);
        return v;
    }

    private String getLogin() {
        // Returns null only when the editable is null; an empty field gives an empty string.
        return mEmailInput.getText() != null ? mEmailInput.getText().toString() : null;
    }

    private String getPassword() {
        return mPasswordInput.getText() != null  ? mPasswordInput.getText().toString() : null;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Constants.REQUEST_REGISTER_OK:
                GAEvents.trackProfileEvent(GAEvents.ProfileEvent.registration);
                hideLoader();
                ((BaseActivity)getActivity()).clearUpMain();
                getActivity().showFragTwo(null, MainActivity.FRAGMENT_SETTINGS);
                showToast(R.string.thx_for_registration);
                // Session data is cleared and FVOD requested again, the same steps logout uses in
                // FragmentProfile.
                Database.getInstance().clearSessionData();
                FvodController.requestUpdate();
                break;

            case Constants.REQUEST_REGISTER_ERROR:
                hideLoader();
                String errMsg = (String)message.obj;
                // A null message object falls back to the generic invalid email or password text.
                if(errMsg==null) errMsg = getString(R.string.invalid_email_or_password);
                showToast(errMsg);
                break;
        }

        // Both replies are acted on, yet false is returned either way.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.error_icon:
                // The error icon toggles the message between shown and hidden.
                boolean isShow = mErrorMessage.getVisibility() == View.VISIBLE;
                mErrorMessage.setVisibility(!isShow ? View.VISIBLE : View.GONE);
                break;
            case R.id.button_register:
                // Both checks come before any dialog; invalid input only shows a toast and sends
                // nothing.
                if (isEmailValid && !TextUtils.isEmpty(getPassword())) {
                    if (FvodController.getInstance().isFvodActive()) {
                        showMergeDialog(getActivity());
                    } else {
                        register(false);
                    }
                } else {
                    showToast(R.string.invalid_email_or_password);
                }
                break;
        }
    }

    /**
     * Either button registers, differing only in the merge flag; cancelling the dialog sends
     * nothing because no cancel listener is set.
     */
    public void showMergeDialog(Context context) {
        Builder builder = new Builder(context);
        builder.setMessage(R.string.merge_account_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                register(true);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                register(false);
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Reads both fields at call time, wraps them with the subscribe flag and merge choice, sends
     * REQUEST_REGISTER, and shows the loader that handleMessage hides on either reply.
     */
    private void register(boolean merge){
        final String login = getLogin();
        final String password = getPassword();
        final LoginPasswordContainer loginPassword = LoginPasswordContainer.createForRegister(login, password, mSubscribe);
        loginPassword.setMerge(merge);
        Presenter.getInst().sendModelMessage(Constants.REQUEST_REGISTER, loginPassword);
        showLoader(R.string.registration);
    }

    @Override
    public void onLinkClicked() {
        showFragmentTwo(null, MainActivity.FRAGMENT_AGREEMENT);
    }

    @Override
    public void onCheckChanged(Switcher switcher, boolean checked) {
        mSubscribe = checked;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false so the touch is not consumed and the inputs still take focus.
        if (mErrorMessage.getVisibility() == View.VISIBLE ) {
            mErrorMessage.setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the email field has this watcher, so password edits never change the validity flag.
        // An invalid email turns the text red and shows the error icon, and any open error message
        // is hidden.
        isEmailValid = Utils.isEmailValid(getLogin());
        mErrorButton.setVisibility(!isEmailValid ? View.VISIBLE : View.GONE );
        mEmailInput.setTextColor(isEmailValid ? getResources().getColor(android.R.color.primary_text_dark) : Color.RED);
        mErrorMessage.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable editable) {}
}
