/*
 * Multi-select dialog of the user's channels that reports OK and Cancel to a listener. onCreate
 * takes its title from setTitle, builds a ChannelsCheckedAdapter that also handles row taps,
 * subscribes to Presenter and requests GET_USER_CHANNELS. The PUT_USER_CHANNELS reply fills the
 * adapter together with mSelected, removes the excluded channel and hides the progress bar. The
 * caller reads the checked channels with getSelected, and the subscription ends on dismiss through
 * this dialog's own dismiss listener.
 */
package ru.valvonex.music.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.music.R;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.adapter.ChannelsCheckedAdapter;

public class DialogChannelsMultiple extends Dialog implements View.OnClickListener, Handler.Callback, DialogInterface.OnDismissListener {

    public static final String TAG = GenresDialog.class.getSimpleName();
    private ListView mList;
    /**
     * Must be set before OK or Cancel is tapped, because onClick calls it without a null check.
     */
    public DialogInterface.OnClickListener mListener;
    private String mTitle;
    ChannelsCheckedAdapter mAdapter;
    /**
     * Passed with every loaded list to the adapter's setData.
     */
    private ArrayList<UserChannel> mSelected = new ArrayList<UserChannel>();
    private ProgressBar mProgress;
    private Channel mExeptChannel;


    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Only stores the text, which onCreate reads, so it must be called before the dialog is first
     * shown.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public DialogChannelsMultiple(Context context, Channel channel) {
        this(context);
        this.mExeptChannel = channel;
    }

    public DialogChannelsMultiple(Context context) {
        super(context, R.style.IviDarkDialogTheme);
    }

    public ChannelsCheckedAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_genres);
        ((TextView) findViewById(R.id.title)).setText(mTitle);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        mAdapter = new ChannelsCheckedAdapter(getContext());
        mList = (ListView) findViewById(R.id.list);
        mList.setAdapter(mAdapter);
        // The adapter is also the item-click listener, so it tracks the checks itself.
        mList.setOnItemClickListener(mAdapter);
        mProgress = (ProgressBar) findViewById(R.id.progress_loader);
        // Setting another dismiss listener later would replace this one and the unsubscribe would
        // no longer run.
        setOnDismissListener(this);
        Presenter.getInst().subscribe(this);
        Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Presenter.getInst().unsubscribe(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                mListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
            case R.id.button_ok:
                mListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                break;
        }
    }

    public ArrayList<UserChannel> getSelected() {
        // Valid only after onCreate, when the list has its adapter.
        return ((ChannelsCheckedAdapter) mList.getAdapter()).getSelected();
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Constants.PUT_USER_CHANNELS:
                mList.setVisibility(View.VISIBLE);
                List<UserChannel> list = (List<UserChannel>) message.obj;
                // The list is filled first; excluded entries are then taken out of the adapter.
                mAdapter.setData(list, mSelected);
                // The channel given in the constructor is no choice, nor a downloaded copy of it
                // under the same id.
                if (mExeptChannel != null) {
                    for (UserChannel channel : list) {
                        if (channel.id == mExeptChannel.id) {
                            mAdapter.remove(channel);
                        }
                    }
                }
                mProgress.setVisibility(View.GONE);
                break;
        }
        // Returns false for every message, including PUT_USER_CHANNELS.
        return false;
    }
}
