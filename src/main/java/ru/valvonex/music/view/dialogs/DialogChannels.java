/*
 * Abstract dialog that loads the user's channels through Presenter and lets the user pick one for
 * a set of videos; subclasses give the title and the action taken. onCreate subscribes and sends
 * GET_USER_CHANNELS while the list stays hidden. A PUT_USER_CHANNELS reply drops the source
 * channel, fills a simple adapter and calls showList, and LOAD_DATA_ERROR closes the dialog. An
 * empty list, or a tap on the new-channel button, replaces this dialog with a NewChannelDialog for
 * the same videos. dismiss unsubscribes, so each way out of the dialog ends the subscription.
 */
package ru.valvonex.music.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.Iterator;
import java.util.List;

import ru.valvonex.music.R;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.adapter.UserChannelsSimpleAdapter;

public abstract class DialogChannels extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener, Handler.Callback {

    public static final String TAG = AddToChannelDialog.class.getSimpleName();
    private ListView mList;
    private Button mButtonNewChannel;
    private ProgressBar mProgress;
    private MusicInfo[] mInfos;
    /**
     * Optional; when set, channels with its id are removed from the loaded list.
     */
    private Channel mSourceChannel;

    public DialogChannels(Context context, MusicInfo[] infos) {
        super(context, R.style.IviDarkDialogTheme);
        mInfos = infos;
    }

    public DialogChannels(Context context, MusicInfo[] infos, Channel channel) {
        this(context, infos);
        mSourceChannel = channel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_to_channel);
        ((TextView) findViewById(R.id.title)).setText(getTitle());
        mButtonNewChannel = (Button) findViewById(R.id.button_ok);
        mButtonNewChannel.setText(getContext().getString(R.string.button_new_channel));
        // Stays hidden until showList decides whether it may appear.
        mButtonNewChannel.setVisibility(View.GONE);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        mList = (ListView) findViewById(R.id.list);
        mList.setOnItemClickListener(this);
        mList.setVisibility(View.GONE);

        mProgress = (ProgressBar) findViewById(R.id.progress_loader);
        // Subscribing comes before the request so that the reply is delivered to this dialog.
        Presenter.getInst().subscribe(this);
        Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
    }

    public void setNewChannelButtonEnabled(boolean enabled) {
        TextView tv = (TextView) findViewById(R.id.button_ok);
        // When the button cannot be found, the call does nothing.
        if (tv != null)
            tv.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                dismiss();
                break;
            case R.id.button_ok:
                // The new dialog is built before dismiss, because dismiss also unsubscribes this
                // one; it is shown afterwards.
                NewChannelDialog dialog = new NewChannelDialog(getContext(), mInfos);
                dismiss();
                dialog.show();
                break;
        }
    }

    public abstract String getTitle();

    public abstract void onChannelSelected(Channel channel, MusicInfo[] infos);

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Constants.PUT_USER_CHANNELS:
                // Unchecked cast: the model must send a List of UserChannel with
                // PUT_USER_CHANNELS.
                List<UserChannel> list = (List<UserChannel>) message.obj;
                removeChannel(list, mSourceChannel);
                UserChannelsSimpleAdapter adapter = new UserChannelsSimpleAdapter(getContext());
                adapter.setData(list);
                mList.setAdapter(adapter);
                showList();
                break;
            case Constants.LOAD_DATA_ERROR:
                dismiss();
                // Returns false after the error, and true for every other message, including ones
                // no case matches.
                return false;
        }
        return true;
    }

    private void removeChannel(List<UserChannel> list, Channel channel) {
        if (channel != null) {
            Iterator<UserChannel> iterator = list.iterator();
            // iterator.remove allows removing during the walk without
            // ConcurrentModificationException, and every entry with the matching id is removed.
            while (iterator.hasNext()) {
                if (iterator.next().id == channel.id) {
                    iterator.remove();
                }
            }
        }
    }

    private void showList() {
        int count = mList.getAdapter().getCount();
        // With no channels to choose from, the dialog goes straight to creating a new channel.
        if (count == 0) {
            NewChannelDialog dialog = new NewChannelDialog(getContext(), mInfos);
            dismiss();
            dialog.show();
        } else {
            boolean isFvodActive = FvodController.getInstance().isFvodActive();
            mProgress.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
            // This reduces to count < 20 or FVOD active. For example, with FVOD off, 19 channels
            // show the button and 20 hide it; with FVOD on, the button always shows.
            if (!isFvodActive && count < 20 || isFvodActive) {
                mButtonNewChannel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Channel item = (Channel) adapterView.getAdapter().getItem(i);
        // The subclass action runs before dismiss, while the dialog is still subscribed.
        onChannelSelected(item, mInfos);
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The unsubscribe comes after the dismissal, so it runs on every close that goes through
        // this method.
        Presenter.getInst().unsubscribe(this);

    }
}
