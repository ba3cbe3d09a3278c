/*
 * Feedback form: name, email and message text go to the model as a Feedback with SEND_FEEDBACK
 * through the presenter, and the OK or error reply hides the loader and shows a toast. Name and
 * email are prefilled from the current user, and the send button is enabled only while the message
 * field holds text. The message body carries a block of app and device details built by buildBody.
 * The three inputs survive state changes through saveState and restoreState.
 */
package ru.valvonex.music.view.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.hippoapp.asyncmvp.core.Presenter;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.value.Feedback;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;

public class FragmentFeedback extends MusicBaseFragment implements View.OnClickListener, Handler.Callback, TextWatcher {

    private static final String PARAM_NAME = "param_name";
    private static final String PARAM_MAIL = "param_email";
    private static final String PARAM_TEXT = "param_text";
    private EditText mInputName;
    private EditText mInputEmail;
    private EditText mInputText;
    private Button mButtonSend;

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_FEEDBACK;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAEvents.trackScreenEvent(GAEvents.ScreenEvent.feedback);
        Presenter.getInst().subscribe(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Presenter.getInst().unsubscribe(this);
    }

    @Override
    public void saveState(Bundle bundle) {
        // getText returns null when an input holds no Editable, and that null is stored as is.
        bundle.putString(PARAM_NAME, getText(mInputName));
        bundle.putString(PARAM_MAIL, getText(mInputEmail));
        bundle.putString(PARAM_TEXT, getText(mInputText));
    }

    @Override
    public void restoreState(Bundle state) {
        // Empty saved values are skipped, so they leave the prefilled user name or email in place.
        setTextIfNotNull(state.getString(PARAM_NAME), mInputName);
        setTextIfNotNull(state.getString(PARAM_MAIL), mInputEmail);
        setTextIfNotNull(state.getString(PARAM_TEXT), mInputText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feedback, null);
        setTitleWithPrefix(R.string.feedback);
        v.findViewById(R.id.button_send).setOnClickListener(this);

        mInputName = (EditText) v.findViewById(R.id.input_name);
        mInputEmail = (EditText) v.findViewById(R.id.input_email);
        mInputText = (EditText) v.findViewById(R.id.input_text);
        mButtonSend = (Button) v.findViewById(R.id.button_send);
        // Only the message field is watched, because it alone decides whether sending is allowed.
        mInputText.addTextChangedListener(this);

        User user = UserController.getInstance().getCurrentUser();
        if (user != null) {
            mInputName.setText(user.getUserName());
            mInputEmail.setText(user.email);
        }

        // Sets the send button from the message field as inflated, before any typing.
        invalidate();
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_send:
                Feedback feedback = new Feedback();
                feedback.subject = "Поддержка мобильных устройств / ivi.music / Android";
                feedback.name = getText(mInputName);
                feedback.email = getText(mInputEmail);
                String text = getText(mInputText);
                if (TextUtils.isEmpty(text)) {
                    showToast("Текст сообщения не может быть пустым");
                }
                // The typed text is wrapped by buildBody, while the subject stays a fixed string.
                feedback.text = buildBody(text);

                Presenter.getInst().sendModelMessage(Constants.SEND_FEEDBACK, feedback);
                hideKeyboard(mInputText.getWindowToken());
                showLoader(R.string.wait);
                // Clearing the field fires afterTextChanged, which disables the send button until
                // new text is typed.
                mInputText.setText("");
                break;
        }
    }


    /**
     * Layout: the subject line and three CRLF breaks, the user text and three more, then one
     * "Label: value" line per detail, each ended by CRLF.
     */
    private String buildBody(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append("Поддержка мобильных устройств / ivi.music / Android").append("\r\n").append("\r\n").append("\r\n");
        sb.append(text).append("\r\n").append("\r\n").append("\r\n");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // Local time in year/month/day hour:minute form with a 24-hour clock.
        sb.append("Date: " + dateFormat.format(new Date(System.currentTimeMillis()))).append("\r\n");
        // If the package cannot be found, the version line is left out and the rest of the body is
        // still built.
        try {
            sb.append("Application version: " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName).append("\r\n");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        sb.append("Board: " + Build.BOARD).append("\r\n");
        sb.append("Brand: " + Build.BRAND).append("\r\n");
        sb.append("CPU ABI: " + Build.CPU_ABI).append("\r\n");
        sb.append("Device: " + Build.DEVICE).append("\r\n");
        sb.append("Display: " + Build.DISPLAY).append("\r\n");
        sb.append("Manufacturer: " + Build.MANUFACTURER).append("\r\n");
        sb.append("Model: " + Build.MODEL).append("\r\n");
        sb.append("Version (SDK_INT): " + Build.VERSION.SDK_INT).append("\r\n");
        sb.append("Version Release: " + Build.VERSION.RELEASE).append("\r\n");
        sb.append("Network (isWifi): " + BaseUtils.isConnectedWifi(getActivity())).append("\r\n");
        sb.append("Operatior name: " + BaseUtils.getOperatorInfo(getActivity())).append("\r\n");
        sb.append("ID: " + UserController.getInstance().getCurrentUserId()).append("\r\n");
        Configuration configuration = getActivity().getResources().getConfiguration();
        // The masked value is the screen size bucket as a small integer; the label notes that 3
        // means large.
        sb.append("Screen size: " + String.valueOf(configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "(large=3)").append("\r\n");

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Metrics come from the default display, with width and height in pixels.
        windowmanager.getDefaultDisplay().getMetrics(dm);
        sb.append("Screen density: " + String.valueOf(dm.densityDpi)).append("\r\n");
        sb.append("Screen width: " + String.valueOf(dm.widthPixels)).append("\r\n");
        sb.append("Screen height: " + String.valueOf(dm.heightPixels)).append("\r\n");
        User user = UserController.getInstance().getCurrentUser();
        // The session line is written only when a current user exists.
        if (user != null) {
            sb.append("Session: " + user.session).append("\r\n");
        }
        return sb.toString();
    }

    private String getText(EditText input) {
        // Returns null rather than an empty string when the field has no Editable.
        return input.getText() != null ? input.getText().toString() : null;
    }

    public void setTextIfNotNull(String text, EditText input) {
        if (!TextUtils.isEmpty(text)) {
            input.setText(text);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Constants.SEND_FEEDBACK_OK:
                hideLoader();
                showToast(R.string.send_message_ok);
                return false;

            case Constants.SEND_FEEDBACK_ERROR:
                hideLoader();
                // With network the generic error toast shows; without it the user is asked to try
                // again.
                showToast(BaseUtils.isNetworkAvailable(getActivity()) ? R.string.error : R.string.try_again);
                return false;
        }
        return false;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        invalidate();
    }

    private void invalidate() {
        // Null or empty text gives false; whitespace alone counts as text and still enables
        // sending.
        boolean isEnabled = !TextUtils.isEmpty(mInputText.getText() != null ? mInputText.getText().toString() : null);
        mButtonSend.setEnabled(isEnabled);

    }
}
