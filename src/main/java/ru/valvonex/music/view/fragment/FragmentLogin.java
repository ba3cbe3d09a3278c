/*
 * Login screen that collects an email and password, or a social token from the auth dialog, and
 * wraps them in a LoginPasswordContainer. login sends the container to the model layer through the
 * presenter with message code 6208. The fragment subscribes to the presenter in onCreate and
 * unsubscribes in onDestroy. In between, handleMessage reacts to status, failure and success
 * replies by driving the loader, showing a toast, or clearing session data and closing. When
 * FvodController reports an active state, a dialog first asks whether to merge, and the answer is
 * stored on the container before it is sent.
 */
package ru.valvonex.music.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.social.AuthDialog;
import ru.valvonex.framework.social.Service;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.LoginPasswordContainer;
import ru.valvonex.framework.utils.RemoteWorkStatus;
import ru.valvonex.framework.view.Builder;
import ru.valvonex.music.R;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.MainActivity;

public class FragmentLogin extends MusicBaseFragment implements View.OnClickListener, Handler.Callback {
    private EditText mEmailInput;
    private EditText mPasswordInput;

    private Button mLoginButton;
    private Button mRegistrationButton;
    private Button mRestorePasswordButton;

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_LOGIN;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Subscribing lets presenter replies reach handleMessage. It is undone in onDestroy so
        // that no messages arrive after the fragment is gone.
        Presenter.getInst().subscribe(this);
    }

    @Override
    public void onDestroy() {
        Presenter.getInst().unsubscribe(this);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_login, null);
        setTitleWithPrefix(R.string.login);

        mEmailInput = (EditText) root.findViewById(R.id.input_email);
        mPasswordInput = (EditText) root.findViewById(R.id.input_password);

        mLoginButton = (Button) root.findViewById(R.id.button_log_in);
        mLoginButton.setOnClickListener(this);

        root.findViewById(R.id.button_log_in_vk).setOnClickListener(this);

        mRegistrationButton = (Button) root.findViewById(R.id.button_registration);
        mRegistrationButton.setOnClickListener(this);

        mRestorePasswordButton = (Button) root.findViewById(R.id.button_restore_password);
        mRestorePasswordButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        // Every button does nothing when no network is available, even registration and password
        // restore, which only open other screens.
        if (BaseUtils.isNetworkAvailable(getActivity())) {
            switch (v.getId()) {
                case R.id.button_log_in:
                    final LoginPasswordContainer loginPassword =
                            LoginPasswordContainer.createLoginPassword(getLogin(), getPassword());
                    // The keyboard is hidden before a merge dialog can appear over it.
                    hideKeyboard(mEmailInput.getWindowToken());
                    if (FvodController.getInstance().isFvodActive()) {
                        showMergeDialog(getActivity(), loginPassword);
                    } else {
                        login(loginPassword);
                    }
                    break;
                case R.id.button_log_in_vk:
                    // Service id 0 is passed to the auth dialog. The callback stores the token and
                    // user id in UserController, builds the container from the service's mid and
                    // sid, and then follows the same merge-or-login choice as the email path.
                    loginSocial(0, new AuthDialog.OnLogin() {
                        @Override
                        public void onLogin(int serviceID, Service service) {
                            hideKeyboard(mEmailInput.getWindowToken());
                            UserController.getInstance().setCurrentVkToken(service.getToken(), service.userId);
                            LoginPasswordContainer loginPassword = LoginPasswordContainer.createVkontakte(service.mid, service.sid);
                            if (FvodController.getInstance().isFvodActive()) {
                                showMergeDialog(getActivity(), loginPassword);
                            } else {
                                login(loginPassword);
                            }
                        }
                    });
                    break;
                case R.id.button_registration:
                    // Whatever is typed, possibly empty, is carried over to the registration
                    // screen.
                    Bundle bundle = new Bundle();
                    bundle.putString("param_login", getLogin());
                    bundle.putString("param_password", getPassword());
                    showFragmentTwo(bundle, MainActivity.FRAGMENT_REGISTRATION);
                    break;
                case R.id.button_restore_password:
                    Bundle b = new Bundle();
                    // The login field's text is sent as the email for password restore.
                    b.putString("param_email", getLogin());
                    showFragmentTwo(b, MainActivity.FRAGMENT_RESTORE_PASSWORD);
                    break;
            }
        }
    }

    /**
     * Static, so the merge dialog's listeners and other callers can send a login without a
     * fragment instance; the reply goes to whoever is subscribed to the presenter.
     */
    public static void login(LoginPasswordContainer loginPassword) {
        Presenter.getInst().sendModelMessage(6208, loginPassword);
    }

    private String getLogin() {
        // Returns null only when the field has no Editable; an empty field gives an empty string.
        return mEmailInput.getText() != null ? mEmailInput.getText().toString() : null;
    }

    private String getPassword() {
        // Same rule as getLogin: null only when there is no Editable.
        return mPasswordInput.getText() != null ? mPasswordInput.getText().toString() : null;
    }

    /**
     * Both buttons send the login and differ only in the merge flag. The dialog is cancelable, and
     * cancelling it sends nothing.
     */
    public static void showMergeDialog(Context context, final LoginPasswordContainer lpc) {
        Builder alert = new Builder(context);
        alert.setMessage(R.string.merge_account_message);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lpc.setMerge(true);
                login(lpc);
            }
        });
        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lpc.setMerge(false);
                login(lpc);
            }
        });
        alert.setCancelable(true);
        alert.create().show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case RemoteWorkStatus.MSG_STATUS:
                // The status object reports whether a login is in progress, and the loader follows
                // that flag both ways.
                boolean isLogining = ((RemoteWorkStatus) msg.obj).isLogining;
                if (isLogining) {
                    showLoader(R.string.authorization);
                } else {
                    hideLoader();
                }
                break;
            case 6207: {
                // Only a short toast is shown for this reply. The loader is left to the status
                // messages.
                final Context context = getActivity();
                Toast.makeText(context,
                        "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f \u0441 \u0442\u0430\u043a\u0438\u043c email \u0438 \u043f\u0430\u0440\u043e\u043b\u0435\u043c \u043d\u0435 \u043e\u0431\u043d\u0430\u0440\u0443\u0436\u0435\u043d\u043e",
                        Toast.LENGTH_SHORT).show();
            }
            break;
            case 6206:
                // On this result the session data is cleared and an update is requested before the
                // screen closes. The loader goes first: the status that ends it comes after this
                // result, when the screen no longer listens.
                hideLoader();
                Database.getInstance().clearSessionData();
                FvodController.requestUpdate();
                finish();
                break;
        }
        // Returns false for every code, including the ones handled above.
        return false;
    }

    public void loginSocial(int serviceID, AuthDialog.OnLogin onLogin) {
        // The dialog is built on the current activity with the given service id; onLogin is passed
        // straight to it.
        new AuthDialog(getActivity(), serviceID, onLogin).show();
    }
}
