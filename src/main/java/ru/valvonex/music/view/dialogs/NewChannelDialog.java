/*
 * Asks for a new channel's name. When a user is signed in, OK sends an ADD_CHANNEL model message
 * carrying the given MusicInfo array and the typed name in a Bundle. Without a signed-in user, OK
 * only shows a toast and closes. Both buttons dismiss the dialog.
 */
package ru.valvonex.music.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hippoapp.asyncmvp.core.Presenter;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.music.R;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Constants;

public class NewChannelDialog extends Dialog implements View.OnClickListener {

    public static final String TAG = NewChannelDialog.class.getSimpleName();

    /**
     * The model message receives the same array the caller gave; no copy is made here.
     */
    private MusicInfo[] addingInfos;

    public NewChannelDialog(Context context, MusicInfo[] infos) {
        super(context, R.style.IviDarkDialogTheme);
        addingInfos = infos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window rejects feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_new_channel);

        ((TextView) findViewById(R.id.title)).setText(getContext().getString(R.string.title_new_channel));
        ((TextView) findViewById(R.id.button_ok)).setText(getContext().getString(R.string.button_create));
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_ok:
                if(UserController.getInstance().getCurrentUser() == null) {
                    Toast.makeText(getContext(), R.string.toast_auth_needed, Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    // The name is read only at click time, and nothing here checks whether it is
                    // empty.
                    final EditText nameEdit = (EditText) findViewById(R.id.name);
                    final String name = nameEdit.getText().toString();

                    final Bundle b = new Bundle();
                    // SaveChannelDialog uses the same key for the channel name in its ADD_CHANNEL
                    // message.
                    b.putString("EXTRA_CHANNEL_NAME", name);
                    Presenter.getInst().sendModelMessage(Constants.ADD_CHANNEL, -1, -1, addingInfos, b);
                    dismiss();
                }
                break;

            case R.id.button_cancel:
                dismiss();
                break;

            default:
                break;
        }
    }
}
