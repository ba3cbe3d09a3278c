/*
 * Channel editing screen: the user checks tracks in a list or grid and then deletes them, moves
 * them to other user channels, or deletes the whole channel. Changes are collected in an
 * EditChannelContainer and sent with APPLY_EDIT_CHANNEL through the presenter, either when Done is
 * pressed or straight from a confirmation to delete everything. The fragment subscribes in
 * onCreate and unsubscribes in onDestroy to receive the replies. The channel and its tracks come
 * from the arguments in onCreate, which must run before onCreateView builds the adapter and
 * buttons, and updateView keeps the button captions in step with the checked count.
 */
package ru.valvonex.music.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.EditChannelContainer;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.BaseActivity;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.adapter.AdapterEditMusicInfos;
import ru.valvonex.music.view.dialogs.DialogChannelsMultiple;
import ru.valvonex.music.view.dialogs.IviDialog;

public class FragmentEditChannel extends MusicBaseFragment implements View.OnClickListener,
        AdapterEditMusicInfos.OnItemCheckedListener, Handler.Callback {

    public static final String PARAM_CHANNEL = "param_channel";
    public static final String PARAM_INFOS = "param_infos";
    /**
     * Key for the checked tracks: saveState writes it into the bundle it is given, and
     * onCreateView reads the same key back from the arguments.
     */
    private static final String PARAM_SELECTED_ITEMS = "param_selected";
    private UserChannel mChannel;
    /**
     * Pending edits for mChannel; it is set to null once the model confirms them, so a later
     * APPLY_EDIT_CHANNEL reply no longer matches it.
     */
    private EditChannelContainer editor;
    private Button mButtonCancel;
    private Button mButtonDone;
    private Button mButtonDelete;
    private Button mButtonReplace;
    private View mButtonDeleteChannel;
    private AbsListView mListView;
    private AdapterEditMusicInfos mAdapter;
    private List<MusicInfo> mInfos;

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_EDIT_CHANNEL;
    }

    @Override
    public void saveState(Bundle bundle) {
        // The adapter exists only after onCreateView ran with a channel, so nothing is saved
        // before that; the cast requires getSelected to return an ArrayList.
        if (mAdapter != null) {
            bundle.putParcelableArrayList(PARAM_SELECTED_ITEMS, (ArrayList<? extends Parcelable>) mAdapter.getSelected());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChannel = getArguments().getParcelable(PARAM_CHANNEL);
        editor = new EditChannelContainer(mChannel);
        mInfos = getArguments().getParcelableArrayList(PARAM_INFOS);
        Presenter.getInst().subscribe(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Presenter.getInst().unsubscribe(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_channel, null);
        // Without a channel the layout is returned bare: no adapter, buttons or listeners are set
        // up, and updateView is not called.
        if (mChannel != null) {
            setActionBarView(R.layout.action_bar_edit);
            setTitleWithPrefix(mChannel.title);

            mListView = (AbsListView) v.findViewById(R.id.list_view);
            mAdapter = new AdapterEditMusicInfos(getActivity(), this);
            setAdapter(mAdapter);
            mListView.setOnItemClickListener(mAdapter);
            ArrayList<MusicInfo> selected = getArguments().getParcelableArrayList(PARAM_SELECTED_ITEMS);
            mAdapter.setData(mInfos, selected);

            // This button belongs to the action bar view set just above, not to the fragment
            // layout, so it is looked up through the activity.
            mButtonDeleteChannel = getActivity().findViewById(R.id.button_delete_channel);

            mButtonDelete = (Button) v.findViewById(R.id.button_delete_videos);
            mButtonReplace = (Button) v.findViewById(R.id.button_replace_videos);
            // Moving is not offered for local channels: their move button is hidden.
            if (mChannel.isLocal) {
                mButtonReplace.setVisibility(View.GONE);
            }
            mButtonDone = (Button) v.findViewById(R.id.button_done);
            mButtonDeleteChannel.setOnClickListener(this);
            mButtonDelete.setOnClickListener(this);
            mButtonReplace.setOnClickListener(this);
            mButtonDone.setOnClickListener(this);
            // Only the phone layout wires a cancel button; on tablets mButtonCancel stays null.
            if (!BaseUtils.isTablet()) {
                mButtonCancel = (Button) v.findViewById(R.id.button_cancel);
                mButtonCancel.setOnClickListener(this);
            }
            updateView();
        }
        return v;
    }

    private void setAdapter(ListAdapter adapter) {
        // The layout holds a GridView on tablets and a ListView on phones, so each cast must match
        // the layout actually inflated.
        if (BaseUtils.isTablet()) {
            ((GridView) mListView).setAdapter(adapter);
        } else {
            ((ListView) mListView).setAdapter(adapter);
        }
    }

    private void updateView() {
        String deleteStr, replaceStr;
        // Example: with 3 tracks checked the captions are delete_videos and replace_videos
        // formatted with 3; with none checked they switch to delete_all and replace_all.
        int selectedCount = mAdapter.getSelected().size();
        if (selectedCount > 0) {
            deleteStr = getString(R.string.delete_videos, selectedCount);
        } else {
            deleteStr = getString(R.string.delete_all);
        }
        replaceStr = selectedCount > 0 ? getString(R.string.replace_videos, selectedCount) : getString(R.string.replace_all);
        mButtonDelete.setText(deleteStr);
        mButtonReplace.setText(replaceStr);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.button_done:
                // Sends everything queued so far; the loader stays up until the matching
                // APPLY_EDIT_CHANNEL reply reaches onChannelEdited.
                showLoader(R.string.wait);
                Presenter.getInst().sendModelMessage(Constants.APPLY_EDIT_CHANNEL, editor);
                break;
            case R.id.button_delete_videos:
                // Copy of the checked tracks, taken before the adapter's selection is changed
                // below.
                List<MusicInfo> deleteItems = new ArrayList<>(mAdapter.getSelected());
                // With nothing checked the button acts on the channel itself, through the same
                // confirmation as the action bar button.
                if (deleteItems.size() == 0) {
                    deleteChannel();
                    break;
                } else if (deleteItems.size() == mAdapter.getCount()) {
                    mAdapter.setSelected(deleteItems);
                    IviDialog.newInstance(null, getString(R.string.delete_all_videos_from_channel))
                            .setPositiveButton(getString(R.string.yes_delete), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    editor.deleteChannel = true;
                                    Presenter.getInst().sendModelMessage(Constants.APPLY_EDIT_CHANNEL, editor);
                                }
                            })
                            .show(getActivity());
                } else {
                    // Partial delete, e.g. 2 of 5 checked: the two are queued in the container and
                    // dropped from the list, and reach the model only when Done is pressed.
                    editor.deleteItems.addAll(deleteItems);
                    mAdapter.removeSelected();
                }
                break;
            case R.id.button_delete_channel:
                deleteChannel();
                break;
            case R.id.button_replace_videos:
                final List<MusicInfo> toRep;
                // Checked tracks are moved; with none checked, every track in the list is.
                if (mAdapter.getSelected().size() > 0) {
                    toRep = mAdapter.getSelected();
                } else {
                    toRep = mAdapter.getData();
                }
                final MusicInfo[] infos = toRep.toArray(new MusicInfo[toRep.size()]);
                // Moving every track asks for confirmation first; all rows are marked checked so
                // that removeSelected in the picker clears the whole list.
                if (infos.length == mAdapter.getCount()) {
                    mAdapter.setSelected(new ArrayList<>(toRep));
                    IviDialog.newInstance(null, getString(R.string.replace_all_videos_from_channel))
                            .setPositiveButton(getString(R.string.yes_replace), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showReplaceDialog(infos);
                                }
                            })
                            .show(getActivity());
                } else {
                    showReplaceDialog(infos);
                }
                break;
            case R.id.button_cancel:
                finish();
                break;
        }
        // Runs after every button, so the captions match whatever checked count the action left.
        updateView();
    }

    private void deleteChannel() {
        // Confirmation only: the deleteChannel flag is set and the container sent only from the
        // positive button.
        IviDialog.newInstance(null, getString(R.string.really_want_to_delete_channel, mChannel.title))
                .setPositiveButton(getString(R.string.yes_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editor.deleteChannel = true;
                        Presenter.getInst().sendModelMessage(Constants.APPLY_EDIT_CHANNEL, editor);
                    }
                })
                .show(getActivity());
    }

    @Override
    public void onItemChecked(int position, boolean checked) {
        updateView();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Constants.APPLY_EDIT_CHANNEL:
                // Replies are matched by identity with this fragment's container, so
                // APPLY_EDIT_CHANNEL replies for other containers are ignored.
                if (editor == msg.obj) {
                    onChannelEdited();
                    return true;
                }
                break;
            case Constants.DELETE_CHANNEL:
                // Matched by channel id; an arg1 above zero counts as success.
                if (msg.obj != null && ((Channel) msg.obj).id == mChannel.id) {
                    onChannelDeleteResult(msg.arg1 > 0);
                    return true;
                }
                break;
        }
        return false;
    }

    private void onChannelEdited() {
        hideLoader();
        ((BaseActivity) getActivity()).back(editor.deleteChannel ? 2 : 1);
        editor = null;
    }

    private void onChannelDeleteResult(boolean success) {
        hideLoader();
        if (success) {
            ((BaseActivity) getActivity()).back(2);
        } else {
            showToast(R.string.error);
        }
    }


    private void showReplaceDialog(MusicInfo[] infos) {
        // Moving needs at least one channel besides the source, so the user channel count must
        // exceed one.
        if (Database.getInstance().getUserChannelsCount() > 1) {
            new ReplaceToChannelDialog(getActivity(), infos, mChannel).show();
        } else {
            showToast(R.string.no_channels_for_replacing);
        }
    }

    /**
     * Multi-choice channel picker for moving tracks; the chosen channels are written into the
     * outer fragment's container, not sent to the model, and take effect only with Done or a full
     * delete.
     */
    class ReplaceToChannelDialog extends DialogChannelsMultiple implements DialogInterface.OnClickListener {
        private MusicInfo[] infos;
        private UserChannel mSourceChannel;

        public ReplaceToChannelDialog(Context context, MusicInfo[] infos, UserChannel source) {
            super(context, FragmentEditChannel.this.mChannel);
            this.infos = infos;
            this.mSourceChannel = source;
            setOnClickListener(this);
            setTitle(getString(R.string.title_replace_to_channel));
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialogInterface.dismiss();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    List<UserChannel> channels = getSelected();
                    for (UserChannel c : channels) {
                        // If a channel was already chosen in an earlier move, the tracks are
                        // appended to its existing list, so several moves to one channel
                        // accumulate.
                        List<MusicInfo> existInfos = editor.replaceItems.get(c);
                        List<MusicInfo> list;
                        if (existInfos != null) {
                            list = existInfos;
                        } else {
                            list = new ArrayList<>(infos.length);
                        }
                        list.addAll(new ArrayList<>(Arrays.asList(infos)));
                        editor.replaceItems.put(c, list);
                    }
                    // When the moved tracks were the whole list and at least one target was
                    // chosen, the source channel is marked for deletion; otherwise the flag is set
                    // to false.
                    editor.deleteChannel = channels.size() > 0 && infos.length == FragmentEditChannel.this.mAdapter.getCount();
                    FragmentEditChannel.this.mAdapter.removeSelected();
                    updateView();
                    dialogInterface.dismiss();
                    break;
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            // After the parent fills the channel list, the source channel is removed from it so
            // tracks cannot be moved into the channel they came from.
            super.handleMessage(msg);
            switch (msg.what) {
                case Constants.PUT_USER_CHANNELS:
                    getAdapter().remove(mSourceChannel);
                    break;
            }
            return false;
        }
    }
}
