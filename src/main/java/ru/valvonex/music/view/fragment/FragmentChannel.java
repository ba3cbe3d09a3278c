/*
 * Base screen for a channel or playlist: subclasses supply the title, playlist scheme and download
 * availability, load the items in requestChannel, and report back through setData, setLoading,
 * setEmpty and setOfflineMode. onStart subscribes to the Presenter and registers a preparing
 * listener, and onDestroy removes both. Model messages delivered to handleMessage switch the
 * offline view, apply per-item download statuses and mark finished items. The header download
 * controls are recomputed by updateDownloadStatus from the adapter's items, the last status array
 * and the download manager's preparing state. Starting a download passes through
 * initializeDownload's chain: login, subscription, network, then Wi-Fi or a confirmation.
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.R;
import ru.valvonex.music.billing.BillingHelper;
import ru.valvonex.music.media.VideoUtils;
import ru.valvonex.music.model.FvodController;
import ru.valvonex.music.model.VIPSettings;
import ru.valvonex.music.model.download.IviDownloadManager;
import ru.valvonex.music.model.download.IviDownloadStatus;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.PlayListScheme;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;
import ru.valvonex.music.view.BaseActivity;
import ru.valvonex.music.view.MainActivity;
import ru.valvonex.music.view.adapter.AdapterMusicInfos;
import ru.valvonex.music.view.dialogs.BuyFvodDialog;
import ru.valvonex.music.view.dialogs.IviDialogs;
import ru.valvonex.music.view.dialogs.SaveChannelDialog;

/**
 * Базовое {@link Fragment}, хранящее основную логику канала (или плейлиста).
 * 
 */
public abstract class FragmentChannel extends MusicBaseFragment implements Handler.Callback, View.OnClickListener, AdapterView.OnItemClickListener, AdapterMusicInfos.OnDownloadListener, BillingHelper.OnPurchaseListener {
    /**
     * Bundle key under which saveState stores the adapter's items as a parcelable array and
     * restoreState reads them back.
     */
    private static final String PARAM_INFO = "saved_info";

    /**
     * Created in initView, so it is null before the view exists; saveState, restoreState and
     * getVideosList check for that, while handleMessage and the download helpers need initView to
     * have run.
     */
    protected AdapterMusicInfos adapter;

    /**
     * Typed as AbsListView because on tablets the layout is expected to hold a GridView and
     * otherwise a ListView; setAdapter casts to the matching type.
     */
    private AbsListView mListView;
    private View mEmptyView;
    private ProgressBar mProgressLoader;

    //////////////////////////////////////////
    // download block
    //////////////////////////////////////////
    private ImageView mCancelDownloadBtn;
    private Button mStartDownloadBtn;
    private TextView mDownloadedLabel;
    private ProgressBar mDownloadProgress;
    /**
     * Last array passed to setDownloadStatuses; null until the first status message, in which case
     * getDownloading yields an empty list.
     */
    private IviDownloadStatus[] mStatuses;

    //////////////////////////////////////////
    // lifecycle block
    //////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing is what routes model messages to handleMessage; the matching unsubscribe is
        // in onDestroy.
        Presenter.getInst().subscribe(this);
        setTitleWithPrefix(getChannelTitle());
        // Every start asks the subclass to load the items again.
        requestChannel();
        // Draws the download controls from the current adapter data before any new status message
        // arrives.
        updateDownloadStatus();
        IviDownloadManager.getInstance().registerPrepareListener(mOnDownloadPreparingListener);
    }

    @Override
    public void onDestroy() {
        Presenter.getInst().unsubscribe(this);
        IviDownloadManager.getInstance().unregisterPrepareListener(mOnDownloadPreparingListener);
        super.onDestroy();
    }

    /**
     * Subclasses start loading the items here and hand them back through setData and the loading,
     * empty and offline setters.
     */
    protected abstract void requestChannel();

    //////////////////////////////////////////
    // save and restore block
    //////////////////////////////////////////

    @Override
    public void saveState(Bundle args) {
        // Example: three items become a three-element array; with no adapter or no data nothing is
        // written, and restoreState then finds null and leaves the adapter unchanged.
        List<MusicInfo> data = adapter != null ? adapter.getData() : null;
        if (data != null) {
            MusicInfo[] array = new MusicInfo[data.size()];
            args.putParcelableArray(PARAM_INFO, data.toArray(array));
        }
    }

    @Override
    public void restoreState(Bundle args) {
        MusicInfo[] array = (MusicInfo[]) args.getParcelableArray(PARAM_INFO);
        if ((array != null) && (adapter != null)) {
            // Wrapped in a new ArrayList so the adapter gets a resizable list rather than the
            // fixed-size Arrays.asList view.
            adapter.setData(new ArrayList<MusicInfo>(Arrays.asList(array)));
            updateDownloadStatus();
        }
    }

    //////////////////////////////////////////
    // view block
    //////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel, null);
        return initView(v);
    }

    @Override
    public abstract int getName();

    /**
     * Этот метод установит все корректно в gridView или в listView в зависимости от
     * типа устройства.
     */
    protected View initView(View v) {
        // A new adapter is built on every view creation, so earlier items are dropped until
        // restoreState or setData refills it.
        adapter = new AdapterMusicInfos(getActivity(), this);
		mListView = (AbsListView) v.findViewById(R.id.list_view);
        mEmptyView = v.findViewById(R.id.offline_view);
        mProgressLoader = (ProgressBar) v.findViewById(R.id.progress_loader);
        setAdapter(adapter);

        mCancelDownloadBtn = (ImageView) v.findViewById(R.id.button_download_cancel);
        mStartDownloadBtn = (Button) v.findViewById(R.id.button_download_channel);
        mDownloadedLabel = (TextView) v.findViewById(R.id.label_downloaded);
        mDownloadProgress = (ProgressBar) v.findViewById(R.id.download_progress);

        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        v.findViewById(R.id.button_watch_channel).setOnClickListener(this);

        // Only tablets replace the start button's text with the download-channel string.
        if(BaseUtils.isTablet()) {
            mStartDownloadBtn.setText(R.string.button_download_channel);
        }
        mStartDownloadBtn.setOnClickListener(this);
        mCancelDownloadBtn.setOnClickListener(this);
        v.findViewById(R.id.save_as).setOnClickListener(this);
        v.findViewById(R.id.edit).setOnClickListener(this);
        v.findViewById(R.id.shuffle).setOnClickListener(this);
        // The refresh button sits inside the empty/offline view, not in the header.
        mEmptyView.findViewById(R.id.button_refresh).setOnClickListener(this);

        return v;
    }

    /**
     * Установит адаптер на тот объект listreView который вы выбрали в зависимости от версии адроида(телефон\планшет)
     * на экране бедет представлено список или сетка
     */
    private void setAdapter(ListAdapter adapter){
        // The cast must match the widget the layout inflates for this device class, or it throws
        // ClassCastException.
        if(BaseUtils.isTablet()) {
            ((GridView) mListView).setAdapter(adapter);
        }else {
            ((ListView) mListView).setAdapter(adapter);
        }
    }


    @Override
    public void onClick(View view) {
        // Refresh is handled before the empty-list check so it works while nothing is loaded; the
        // rest of the method still runs afterwards and returns at the check below if the list is
        // empty.
        if(view.getId() == R.id.button_refresh){
            setOfflineMode(false);
            requestChannel();
        }

        // Every other button needs at least one item.
        if (getVideosList() == null || getVideosList().size() == 0) {
            return;
        }

        // Watching starts at the first item and skips the network check here;
        // prepareAndStartPlayer itself lets a downloaded item play offline.
        if (view.getId() == R.id.button_watch_channel) {
            prepareAndStartPlayer(adapter.getItem(0));
            return;
        }

        // All remaining buttons need a connection; without one the tap is ignored with no message.
        if (!BaseUtils.isNetworkAvailable(getActivity())) {
            return;
        }

        // Пользоваться кнопками только при наличии соединения
        switch (view.getId()) {
            case R.id.button_download_channel:
                List<MusicInfo> infos = getVideosList();
                if (infos != null && infos.size() != 0) {
                    MusicInfo[] array = infos.toArray(new MusicInfo[infos.size()]);
                    initializeDownload(getDownloadRequestId(), array);
                }
                break;
            case R.id.button_download_cancel:
                onDownloadChannelCancel();
                break;
            case R.id.shuffle:
                Random r = new Random();
                // nextInt returns 0 to count minus 1; example: with 5 items one of indexes 0 to 4
                // is picked and played with the shuffle flag set.
                int index = r.nextInt(adapter.getCount());
                prepareAndStartPlayer(adapter.getItem(index), true);
                break;
            case R.id.save_as:
                saveAs();
                break;
            case R.id.edit:
                onEditChannel();
                break;
            default:
                break;
        }
    }

    protected void setLoading(boolean loading) {
        mProgressLoader.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    protected void setEmpty(boolean empty) {
        // For an empty list the label is replaced and refresh is made INVISIBLE, which keeps its
        // space in the layout.
        if (empty) {
            ((TextView) mEmptyView.findViewById(R.id.label)).setText(R.string.empty_list);
            mEmptyView.findViewById(R.id.button_refresh).setVisibility(View.INVISIBLE);
        }
        // Passing false only hides the view, leaving the label and button as they were last set.
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    protected void setOfflineMode(boolean offline) {
        // Offline hides the spinner and the list and shows the empty view with the offline text
        // and a visible refresh button.
        if (offline) {
            setLoading(false);
            mListView.setVisibility(View.GONE);
            ((TextView) mEmptyView.findViewById(R.id.label)).setText(R.string.channel_offline_mode);
            mEmptyView.findViewById(R.id.button_refresh).setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            // Leaving offline mode does not touch the spinner; callers such as the refresh handler
            // reload and set loading themselves.
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null before initView has created the adapter.
     */
    public List<MusicInfo> getVideosList() {
        return adapter == null ? null : adapter.getData();
    }

    private void saveAs() {
        SaveChannelDialog dialog = SaveChannelDialog.newInstance(getChannelTitle(), getVideosList());
        dialog.show(getActivity().getSupportFragmentManager(), SaveChannelDialog.TAG);
    }

    /**
     * Editing defaults to the save-as dialog; subclasses can override it.
     */
    protected void onEditChannel() {
        saveAs();
    }

    //////////////////////////////////////////
    // play block
    //////////////////////////////////////////

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MusicInfo item = adapter.getItem(position);
        prepareAndStartPlayer(item);
    }

    protected void prepareAndStartPlayer(MusicInfo info, boolean shuffle) {
        // Offline, only downloaded items open the player; any other item is ignored silently.
        if (!BaseUtils.isNetworkAvailable(getActivity()) && !info.isDownloaded()) {
            return;
        }

        // These fields are set on the item object itself before it is handed to the player.
        info.needreload = false;
        info.videoForPlayer = info.video;

        Bundle b = new Bundle();
        b.putString("EXTRA_PLAYLIST_NAME", getChannelTitle());
        b.putParcelable("EXTRA_PLAYLIST_SCHEME", getPlaylistScheme());
        // Null unless the subclass overrides getChannelIfPresent.
        b.putParcelable("EXTRA_CHANNEL", getChannelIfPresent());
        b.putBoolean("EXTRA_SHUFFLE", shuffle);

        VideoUtils.openPlayer(getActivity(), info, b);
    }

    protected void prepareAndStartPlayer(MusicInfo info) {
        prepareAndStartPlayer(info, false);
    }

    public abstract PlayListScheme getPlaylistScheme();

    public abstract String getChannelTitle();

    /**
     * The null default makes getDownloadRequestId fall back to the title hash and makes
     * updateDownloadStatus treat the list as not local.
     */
    public UserChannel getChannelIfPresent() {
        return null;
    }

    //////////////////////////////////////////
    // Handling block
    //////////////////////////////////////////

    @Override
    public boolean handleMessage(Message message) {
        // Always returns false after handling.
        switch (message.what) {
            case Constants.LOAD_DATA_ERROR:
                // A load failed while this list waited for its items: the error shows in place of
                // the list, with refresh.
                if (mProgressLoader.getVisibility() == View.VISIBLE) {
                    setLoading(false);
                    setOfflineMode(true);
                    ((TextView) mEmptyView.findViewById(R.id.label)).setText(R.string.error_load_data);
                }
                break;
            case Constants.CONNECTIVITY_CHANGE_OFF: {
                UserChannel ch = getChannelIfPresent();
                // Local channels stay visible when connectivity drops; any other list switches to
                // the offline view.
                boolean isLocal = ch != null && ch.isLocal;
                if (!isLocal) {
                    setOfflineMode(true);
                    break;
                }
            }
            break;
            // Message 6302 carries an IviDownloadStatus array in obj; it is applied only once the
            // adapter holds data.
            case 6302: {
                IviDownloadStatus[] statuses = (IviDownloadStatus[]) message.obj;
                if (adapter.getData() != null) {
                    setDownloadStatuses(statuses);
                }
            }
            break;
            case 6303: {
                // Message 6303 carries a MusicInfo in obj; its id is marked downloaded and the
                // header controls are recomputed.
                MusicInfo data = (MusicInfo) message.obj;
                adapter.setIsDownloaded(true, data.id);
                updateDownloadStatus();
                break;
            }
        }
        return false;
    }

    //////////////////////////////////////////
    // Download block
    //////////////////////////////////////////

    protected void onDownloadChannelCancel() {
        // Cancels by the content id of every item in the list, in list order.
        IviDownloadManager.getInstance().cancelByContentIds(getContentIds(getVideosList()));
    }

    @Override
    public void onDownloadCancel(int contentId) {
        IviDownloadManager.getInstance().cancelByContentIds(contentId);
    }

    @Override
    public void onDownload(MusicInfo info) {
        // A single-row download uses the default request id, not this list's id from
        // getDownloadRequestId.
        initializeDownload(Constants.getDefaultDownloadRequestId(), info);
    }

    private void initializeDownload(final int requestId, final MusicInfo... infos) {
        // Checks run in this order: login (opens the login screen), subscription (purchase
        // dialog), network (toast), then the connection type.
        if (!authorize()) {
            return;
        }

        if (!isSubscriptionActive()) {
            showBuyFvodDialog();
            return;
        }

        if (!BaseUtils.isNetworkAvailable(getActivity())) {
            showToast(R.string.error_load_data);
            return;
        }

        if(BaseUtils.isConnectedWifi(getActivity())) {
            download(requestId, infos);
            return;
        }

        // On mobile data with the Wi-Fi-only setting on, the download starts only from the
        // dialog's confirm callback; requestId and infos are final so that callback can use them.
        if(VIPSettings.isViaWifiOnly()) {
            IviDialogs.showDownloadVia3g(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    download(requestId, infos);
                }
            });
        } else {
            download(requestId, infos);
        }
    }

    private void download(int requestId, MusicInfo... infos) {
        // Also keeps infos[0] below from being read on an empty array.
        if (infos == null || infos.length == 0) {
            return;
        }

        final String title;
        final User user = UserController.getInstance().getCurrentUser();
        // On the paths through initializeDownload, authorize has returned true, so a current user
        // exists. A request id equal to that user's id means the default downloads channel and
        // gets the generic title; any other id uses this list's title.
        if (user.id == requestId) {
            title = getString(R.string.default_downloads_channel_title);
        } else {
            title = getChannelTitle();
        }
        // The local channel is created only if missing, using the first item's thumbnail, before
        // the items are queued for loading.
        IviDownloadManager.getInstance().addLocalChannelIfNotExist(requestId, title, infos[0].getThumb());
        IviDownloadManager.getInstance().load(requestId, infos);
    }

    protected void setDownloadStatuses(IviDownloadStatus[] statuses) {
        adapter.setDownloadStatuses(statuses);
        // Kept so later recomputations, from preparing callbacks or data changes, use the latest
        // statuses.
        mStatuses = statuses;
        updateDownloadStatus();
    }

    /**
     * Метод устанавливает соответствующие иконки скачивания.
     */
    private void updateDownloadStatus() {
        // False for local channels: there the start button is shown instead of the downloaded
        // label.
        final boolean needShowDownloadedLabel = !(getChannelIfPresent() != null && getChannelIfPresent().isLocal);
        final List<IviDownloadStatus> loadings = getDownloading(mStatuses);
        final int count = loadings.size();
        final boolean isChannelPreparing = IviDownloadManager.getInstance().isChannelPreparing(getDownloadRequestId());
        // Only the first matching status is compared with this list's request id; example: one
        // status whose downloadRequestId equals this list's id counts as the channel downloading.
        final boolean isChannelDownloading = count > 0 && loadings.get(0).downloadRequestId == getDownloadRequestId();

        // загружен весь канал
        if (isChannelDownloaded()) {
            if (needShowDownloadedLabel) {
                mCancelDownloadBtn.setVisibility(View.GONE);
                mDownloadProgress.setVisibility(View.GONE);
                mStartDownloadBtn.setVisibility(View.GONE);
                mDownloadedLabel.setVisibility(isDownloadChannelAvailable() ? View.VISIBLE : View.GONE);
            } else {
                mCancelDownloadBtn.setVisibility(View.GONE);
                mDownloadProgress.setVisibility(View.GONE);
                mStartDownloadBtn.setVisibility(isDownloadChannelAvailable() ? View.VISIBLE : View.GONE);
                mDownloadedLabel.setVisibility(View.GONE);
            }
            // загруженно не все видео
        } else if (count > 1 || isChannelPreparing || isChannelDownloading) {
            mStartDownloadBtn.setVisibility(View.GONE);
            mDownloadedLabel.setVisibility(View.GONE);
            // Progress is summed over loadings, which include successful statuses, so finished
            // bytes count toward the percentage.
            setDownloadChannelProgress(getProgress(loadings));
        } else {
            mCancelDownloadBtn.setVisibility(View.GONE);
            mDownloadProgress.setVisibility(View.GONE);
            mStartDownloadBtn.setVisibility(isDownloadChannelAvailable() ? View.VISIBLE : View.GONE);
            mDownloadedLabel.setVisibility(View.GONE);
        }
    }

    protected abstract boolean isDownloadChannelAvailable();

    private void setDownloadChannelProgress(int progress) {
        mDownloadProgress.setVisibility(View.VISIBLE);
        mCancelDownloadBtn.setVisibility(View.VISIBLE);
        mDownloadProgress.setProgress(progress);
    }

    /**
     * Example: four items all downloaded give true; an empty list leaves counter at 0 and gives
     * false, so an empty channel never shows as downloaded.
     */
    private boolean isChannelDownloaded() {
        int counter = 0;
        for (MusicInfo data : adapter.getData()) {
            if (data.isDownloaded()) {
                counter++;
            }
        }
        return counter != 0 && counter == adapter.getCount();
    }

    /**
     * Keeps statuses whose content id is in this list and that are downloading or successful;
     * every other status is dropped.
     */
    private List<IviDownloadStatus> getDownloading(IviDownloadStatus[] statuses) {
        final List<IviDownloadStatus> result;
        if (statuses == null || statuses.length == 0) {
            result = new ArrayList<IviDownloadStatus>();
        } else {
            result = new ArrayList<IviDownloadStatus>();
            for (IviDownloadStatus st : statuses) {
                if (adapter.getItemById(st.contentId) != null && (st.isDownloading() || st.isSuccessful())) {
                    result.add(st);
                }
            }
        }
        return result;
    }

    /**
     * Subclasses deliver loaded items here so the download controls are refreshed with them.
     */
    protected void setData(List<MusicInfo> data) {
        adapter.setData(data);
        updateDownloadStatus();
    }

    private int getProgress(List<IviDownloadStatus> statuses) {
        final int progress;
        if (statuses == null) {
            progress = 0;
        } else {
            long bytesDownloaded = 0;
            long bytesTotal = 0;
            for (IviDownloadStatus st : statuses) {
                bytesDownloaded += st.bytesDownloaded;
                bytesTotal += st.bytesTotal;
            }
            // Example: 30 of 120 bytes gives 25.0 and so 25; 1 of 1000 gives 0.1, which truncates
            // to 0 and is raised to 1 so a started download shows some progress.
            final float percent = (float) bytesDownloaded / bytesTotal * 100;
            progress = (int) percent != 0 ? (int) percent : 1;
        }
        return progress;
    }

    private int[] getContentIds(final List<MusicInfo> data) {
        // Ids come out in the same order as the list.
        final int[] contentIds = new int[data.size()];
        for (int i = 0; i < contentIds.length; i++) {
            contentIds[i] = data.get(i).id;
        }
        return contentIds;
    }

    /**
     * Uses the channel's id when present, otherwise the title's hashCode; example: two screens
     * with the same title and no channel get the same request id. The title must be non-null here.
     */
    private int getDownloadRequestId() {
        final Channel channel = getChannelIfPresent();
        final int requestId;
        if (channel != null) {
            requestId = channel.id;
        } else {
            final String title = getChannelTitle();
            requestId = title.hashCode();
        }
        return requestId;
    }

    //////////////////////////////////////////
    // onUserAuthorize block
    //////////////////////////////////////////

    /**
     * Проверяет, авторизован ли пользователь; если нет, открывает экран авторизации.
     */
    private boolean authorize() {
        // When no user is logged in, opens the login screen and returns false so the caller stops.
        final boolean userAuthorised = UserController.getInstance().getCurrentUser() != null;
        if (!userAuthorised) {
            final BaseActivity mainActivity = (BaseActivity) getActivity();
            mainActivity.showFragTwo(null, MainActivity.FRAGMENT_LOGIN);
        }
        return userAuthorised;
    }

    //////////////////////////////////////////
    // subscription block
    //////////////////////////////////////////

    private boolean isSubscriptionActive() {
        return FvodController.getInstance().isFvodActive();
    }

    private void showBuyFvodDialog() {
        final BaseActivity activity = (BaseActivity) getActivity();
        // This fragment is passed as the purchase listener, which is how onSubscriptionPurchased
        // and onPurchaseFailed get their callbacks.
        final BuyFvodDialog dlg = new BuyFvodDialog(activity, R.string.message_download_not_available, activity.getBillingHelper(), this);
        dlg.show();
    }

    @Override
    public void onSubscriptionPurchased() {
        showFragmentTwo(null, 20);
    }

    @Override
    public void onPurchaseFailed(String msg) {
        L.billing("Purchase failed/canceled" + msg);
        // The failure is always logged, and it is shown as a toast only when toast logging is on.
        if (L.isToastLogging) {
            showToast(msg);
        }
    }

    /**
     * Kept in a field so the same instance is registered in onStart and unregistered in onDestroy.
     */
    private IviDownloadManager.OnDownloadPreparingListener mOnDownloadPreparingListener = new IviDownloadManager.OnDownloadPreparingListener() {
        @Override
        public void onStartPreparing(int contentId) {
            // The third argument is true at start and on cancel, and at the end only when
            // preparing failed.
            adapter.setIsPreparing(true, contentId, true);
            updateDownloadStatus();
        }

        @Override
        public void onEndPreparing(boolean isSuccess, int contentId) {
            adapter.setIsPreparing(false, contentId, !isSuccess);
            // On success nothing is recomputed here; the controls are updated by the later status
            // messages.
            if (!isSuccess) {
                updateDownloadStatus();
            }
        }

        @Override
        public void onCancelledPreparing(int contentId) {
            adapter.setIsPreparing(false, contentId, true);
            updateDownloadStatus();
        }

    };
}
