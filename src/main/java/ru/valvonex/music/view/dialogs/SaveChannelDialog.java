/*
 * Confirms saving a list of videos as a channel named by the given title. newInstance stores the
 * title and the list in the arguments, and onCreate restores them. OK sends the same ADD_CHANNEL
 * model message as NewChannelDialog, with EXTRA_CHANNEL_SAVING set to true. If no user is signed
 * in, OK shows a toast and closes without sending.
 */
package ru.valvonex.music.view.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.music.R;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Constants;

public class SaveChannelDialog extends DialogFragment implements View.OnClickListener {
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_VIDEOS = "EXTRA_VIDEOS";
    public static final String TAG = SaveChannelDialog.class.getSimpleName();

    private String mTitle;
    private List<MusicInfo> mVideos;

    public static SaveChannelDialog newInstance(String title, List<MusicInfo> videos) {
        SaveChannelDialog d = new SaveChannelDialog();

        Bundle b = new Bundle();
        b.putString(EXTRA_TITLE, title);
        // putParcelableArrayList takes an ArrayList, so any List is copied into one. The copy also
        // keeps later changes to the caller's list out of the arguments.
        b.putParcelableArrayList(EXTRA_VIDEOS, new ArrayList<MusicInfo>(videos));
        d.setArguments(b);

        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getArguments().getString(EXTRA_TITLE);
        // The list is read back from the arguments, so it survives the fragment being re-created
        // from its saved state.
        mVideos = getArguments().getParcelableArrayList(EXTRA_VIDEOS);

        // Unlike IviDialog, no frame is drawn around the content.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.IviDarkDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the message layout with fixed strings. The title passed to newInstance is not
        // shown; it is only sent as the channel name.
        View view = inflater.inflate(R.layout.dialog_message, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.title_save_channel));
        ((TextView) view.findViewById(R.id.button_ok)).setText(getString(R.string.button_save));
        ((TextView) view.findViewById(R.id.message)).setText(getString(R.string.dialog_save_channel));

        view.findViewById(R.id.button_ok).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_ok:
                if(UserController.getInstance().getCurrentUser() == null) {
                    Toast.makeText(getActivity(), R.string.toast_auth_needed, Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    final Bundle b = new Bundle();
                    b.putString("EXTRA_CHANNEL_NAME", mTitle);
                    b.putBoolean("EXTRA_CHANNEL_SAVING", true);
                    // The model message takes an array, as in NewChannelDialog, so the list is
                    // converted to an array of matching size.
                    final MusicInfo[] array = mVideos.toArray(new MusicInfo[mVideos.size()]);
                    Presenter.getInst().sendModelMessage(Constants.ADD_CHANNEL, -1, -1, array, b);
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
