/*
 * Shows the signed-in user's avatar, name and saved channels, lets the user open a channel or log
 * out, and offers a subscription when a locked channel is tapped. onCreateView builds the list and
 * adapter, onStart requests GET_USER_CHANNELS each time, and handleMessage loads the reply into
 * the adapter, sets its free mode from the FVOD state and removes deleted channels. saveState and
 * restoreState carry the adapter's list across recreation, though restoring takes effect only once
 * the adapter exists.
 */
package ru.valvonex.music.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.music.R;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.GAEvents;
import ru.valvonex.music.model.download.IviDownloadManager;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.BaseActivity;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.adapter.UserChannelsAdapter;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.widget.AsyncImageView;

public class FragmentProfile extends MusicBaseFragment implements Handler.Callback, View.OnClickListener, AdapterView.OnItemClickListener, BillingHelper.OnPurchaseListener {

    /**
     * Bundle key for the adapter's channels, saved as a parcelable array.
     */
    private static final String PARAM_INFO  = "param_info";

    /**
     * A GridView on tablets and a ListView otherwise; setAdapter casts it by BaseUtils.isTablet(),
     * so the layout must supply the matching type.
     */
    private AbsListView mListView;
    private ProgressBar mListLoader;
    private View mEmptyView;

    private UserChannelsAdapter mAdapter;

    @Override
    public int getName() {
        return MainActivity.FRAGMENT_PROFILE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Presenter.getInst().subscribe(this);
        GAEvents.trackScreenEvent(GAEvents.ScreenEvent.profile);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Presenter.getInst().unsubscribe(this);
        super.onDestroy();
    }

    @Override
    public void saveState(Bundle args) {
        // Nothing is saved while the adapter is missing or holds no list.
        final List<UserChannel> list = mAdapter != null ? mAdapter.getData() : null;
        if (list != null) {
            args.putParcelableArray(PARAM_INFO, list.toArray(new UserChannel[list.size()]));
        }
    }

    @Override
    public void restoreState(Bundle args) {
        UserChannel[] array = (UserChannel[])args.getParcelableArray(PARAM_INFO);
        // The saved array is dropped if the adapter hasn't been created yet; otherwise it is
        // copied into a mutable ArrayList.
        if (array != null && mAdapter != null) {
            mAdapter.setData(new ArrayList<UserChannel>(Arrays.asList(array)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The loader appears only for an empty adapter; the request is sent on every start, so
        // coming back to the screen refreshes the list.
        setLoading(mAdapter.getCount() == 0);
        Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_profile, null);
        setTitleWithPrefix(R.string.my_profile);
        v.findViewById(R.id.button_logout).setOnClickListener(this);

        final User user = UserController.getInstance().getCurrentUser();

        final AsyncImageView avatarView = (AsyncImageView)v.findViewById(R.id.user_avatar);
        avatarView.setUrl(user.avatar, null);

        final TextView userName = (TextView)v.findViewById(R.id.username);
        userName.setText(user.getUserName());

        mListLoader = (ProgressBar)v.findViewById(R.id.progress_loader);
        mEmptyView = v.findViewById(R.id.empty_view);
        mListView = (AbsListView)v.findViewById(R.id.list_view);

        mAdapter = new UserChannelsAdapter(getActivity());
        mListView.setOnItemClickListener(this);
        setAdapter(mAdapter);

        Presenter.getInst().sendModelMessage(2173);

        return v;
    }

    @SuppressWarnings("unchecked")
    private void setAdapter(ListAdapter adapter) {
        if (BaseUtils.isTablet()) {
            ((GridView)mListView).setAdapter(adapter);
        } else {
            ((ListView)mListView).setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_logout:
                // Logout cancels all downloads, resets the current user, clears session data and
                // then requests a fresh FVOD state, in that order.
                IviDownloadManager.getInstance().cancelAll();
                UserController.getInstance().resetCurrentUser(Database.getInstance());
                Database.getInstance().clearSessionData();
                FvodController.requestUpdate();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final UserChannel channel = mAdapter.getItem(position);
        // Without FVOD, local channels and every remote position before the last 20 remote ones
        // are locked, as the adapter dims them. For example, with 25 remote and 3 local items,
        // positions 0–4 and the local 25–27 open the purchase dialog and 5–24 open normally.
        if ((channel.isLocal || position < mAdapter.getCount() - mAdapter.getLocalChannelsCount() - 20)
                && !FvodController.getInstance().isFvodActive()) {
            // The dialog needs BaseActivity's billing helper; under any other host activity a tap
            // on a locked channel does nothing.
            if (getActivity() instanceof BaseActivity) {
                final BaseActivity activity = (BaseActivity)getActivity();
                final BuyFvodDialog dialog = new BuyFvodDialog(activity, R.string.message_playlist_not_available,
                        activity.getBillingHelper(), this);
                dialog.show();
            }
        } else {
            // Unlocked channels open the user-channel screen with the channel under param_channel.
            final Bundle bundle = new Bundle();
            bundle.putParcelable("param_channel", channel);
            showFragmentTwo(bundle, MainActivity.FRAGMENT_USER_CHANNEL);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case Constants.PUT_USER_CHANNELS:
                setLoading(false);
                mAdapter.setData((List<UserChannel>)message.obj);
                // Free mode is on exactly when FVOD is inactive, matching the lock rule in
                // onItemClick.
                mAdapter.setFreeMode(!FvodController.getInstance().isFvodActive());
                setEmpty(mAdapter.getCount() == 0);
                break;
            case Constants.DELETE_CHANNEL:
                // The channel in obj is removed only when arg1 is positive.
                if (message.arg1 > 0) {
                    mAdapter.removeItem((Channel)message.obj);
                }
                break;
        }
        // Returns false for every message, handled or not.
        return false;
    }

    private void setLoading(boolean loading) {
        mListLoader.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void setEmpty(boolean empty) {
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSubscriptionPurchased() {
        // Lifts free mode at once instead of waiting for the next channel reply.
        mAdapter.setFreeMode(false);
        showFragmentTwo(null, 20);
    }

    @Override
    public void onPurchaseFailed(String message) {

    }
}
