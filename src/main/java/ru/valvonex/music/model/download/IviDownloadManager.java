/*
 * Queues music content for download through the Android DownloadManager, after a preparation step
 * for each item. load starts one PrepareDownloadTask per item on the serial executor. Each task
 * saves a DownloadInfo row, fetches the content's files over RPC and picks one by quality. It then
 * checks free space and enqueues a system download, marking the row as downloading. Tasks still
 * preparing sit in a synchronized list that the query and cancel paths read, and registered
 * listeners hear start, end and cancel events. Cancelling runs on its own thread under the
 * manager's monitor, which tasks also hold while enqueueing.
 */
package ru.valvonex.music.model.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.hippoapp.asyncmvp.core.Presenter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.valvonex.client.media.base.QualityCenter;
import ru.valvonex.client.view.widget.images.loader.AsyncTask;
import ru.valvonex.framework.model.BaseRpcContextCreator;
import ru.valvonex.framework.model.IviJsonRpc;
import ru.valvonex.framework.model.RpcContext;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.IviFile;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.model.value.VideoFull;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.VIPSettings;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;

/**
 * @noinspection ALL
 */
public class IviDownloadManager {
    /**
     * Id under which the progress service posts and cancels its ongoing notification.
     */
    public static final int ID_NOTIFICATION_DOWNLOAD_PROGRESS = 101;
    public static final int ID_NOTIFICATION_DOWNLOAD_COMPLETE = 102;

    /**
     * Failure reason that the progress service's error handler treats like a file error, by
     * cancelling every download.
     */
    public static final int DOWNLOAD_SD_ERROR = 481;

    /**
     * Created on the first getInstance call and kept for the process.
     */
    private static IviDownloadManager sInstance;

    /**
     * Holds tasks from an accepted onPreExecute until onPostExecute or onCancelled. Iterating it
     * needs an explicit lock on the list, as the lookups below do.
     */
    private final List<PrepareDownloadTask> mPreparingTasks = Collections.synchronizedList(new ArrayList<PrepareDownloadTask>());

    /**
     * Listeners are called in registration order from the task callbacks.
     */
    private List<OnDownloadPreparingListener> mPreparingListeners = new ArrayList<OnDownloadPreparingListener>();

    private Context mContext;

    private Intent mServiceIntent;

    public interface OnDownloadPreparingListener {
        public void onStartPreparing(int contentId);

        public void onEndPreparing(boolean isSuccess, int contentId);

        public void onCancelledPreparing(int contentId);
    }

    /**
     * Takes the application context from the presenter, so no activity is held. The service intent
     * is built once and reused by startProgressService.
     */
    private IviDownloadManager() {
        mContext = Presenter.getInst().getApplicationContext();
        mServiceIntent = new Intent(mContext, IviDownloadProgressService.class);
    }

    public static IviDownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new IviDownloadManager();
        }
        return sInstance;
    }

    public void registerPrepareListener(OnDownloadPreparingListener listener) {
        mPreparingListeners.add(listener);
    }

    public void unregisterPrepareListener(OnDownloadPreparingListener listener) {
        mPreparingListeners.remove(listener);
    }

    /**
     * Adds a local channel only when none is stored under requestId, then asks the model to reload
     * user channels. A current user must exist here, since its id is read without a null check.
     */
    public void addLocalChannelIfNotExist(int requestId, String title, String image) {
        User currentUser = UserController.getInstance().getCurrentUser();
        UserChannel channel = Database.getInstance().getLocalChannel(requestId);
        if (channel == null) {
            channel = new UserChannel(currentUser.id);
            channel.id = requestId;
            channel.title = title;
            channel.image = image;
            channel.isLocal = true;
            Database.getInstance().addLocalChannel(channel);
            Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
        }
    }

    /**
     * Each item gets its own task. Because of the serial executor, background preparation runs one
     * item at a time in the order given.
     */
    public void load(int downloadRequestId, MusicInfo... infos) {
        for (MusicInfo contentInfo : infos) {
            PrepareDownloadTask runningTask = new PrepareDownloadTask(contentInfo, downloadRequestId);
            runningTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Returns at once; the cancellation itself happens later on a new thread.
     */
    public void cancelByContentIds(int... contentIds) {
        new CancelThread(contentIds).start();
    }

    public void cancelAll() {
        new CancelThread().start();
    }

    /**
     * True only while a task for this content id is in the preparing list.
     */
    public boolean isPreparing(int infoId) {
        return getTaskByContentId(infoId) != null;
    }

    /**
     * Matches the channel id against each task's request id.
     */
    public boolean isChannelPreparing(int userChannelId) {
        List<PrepareDownloadTask> tasks = getTasksByRequestId(userChannelId);
        return tasks.size() > 0;
    }

    /**
     * Reads the current user when it is constructed, so rows are deleted for the user who asked
     * even if the user changes before run.
     */
    private class CancelThread extends Thread {

        private final boolean mCancellAll;

        private int[] mContentIds;

        private final User mUser;

        public CancelThread(int... contentIds) {
            mContentIds = contentIds;
            mCancellAll = false;
            mUser = UserController.getInstance().getCurrentUser();
        }

        public CancelThread() {
            mCancellAll = true;
            mUser = UserController.getInstance().getCurrentUser();
        }

        @Override
        public void run() {
            // Uses the same monitor that a task holds around startDownload. A cancel therefore
            // runs either before an enqueue or after the row is marked downloading, where
            // getRunningInfos can find it.
            synchronized (IviDownloadManager.this) {
                if (mCancellAll) {
                    cancelAll();
                } else {
                    cancelByContentIds(mContentIds);
                }
            }
        }

        /**
         * cancel(false) does not interrupt a running task; the task notices at its isCancelled
         * checks. Rows whose system download is already running are removed afterwards.
         */
        private void cancelAll() {
            synchronized (mPreparingTasks) {
                for (PrepareDownloadTask task : mPreparingTasks) {
                    task.cancel(false);
                }
            }
            if (mUser != null) {
                List<DownloadInfo> loadingInfos = Database.getInstance().getRunningInfos(mUser.id);
                cancellDownload(loadingInfos);
            }
        }

        /**
         * Stops preparing tasks first, then removes downloads already handed to the system.
         */
        private void cancelByContentIds(int... contentIds) {
            cancelPrepareByContentIds(contentIds);
            cancelDownloadByContentIds(contentIds);
        }

        private void cancelPrepareByContentIds(int... contentIds) {
            for (int id : contentIds) {
                PrepareDownloadTask preparingTask = getTaskByContentId(id);
                if (preparingTask != null) {
                    preparingTask.cancel(false);
                }
            }
        }

        private void cancelDownloadByContentIds(int... contentIds) {
            if (mUser != null) {
                Database db = Database.getInstance();
                List<DownloadInfo> loadingInfos = db.getRunningInfos(contentIds, mUser.id);
                cancellDownload(loadingInfos);
            }
        }

        /**
         * Removes the system downloads by downloader id, then deletes the rows by content id for
         * the captured user and reloads channels. An empty or null id array skips its step.
         */
        private void cancellDownload(List<DownloadInfo> loadingInfos) {
            Database db = Database.getInstance();
            DownloadManager downloadManager = getDownloadManager();
            final long[] downloadIds = DownloadInfo.getDownloaderIds(loadingInfos);
            final int[] loadingContentIds = DownloadInfo.getContentIds(loadingInfos);
            if (downloadIds != null && downloadIds.length > 0) {
                downloadManager.remove(downloadIds);
            }
            if (loadingContentIds != null && loadingContentIds.length > 0) {
                db.removeDownloadInfosByContentIds(loadingContentIds, mUser.id);
                Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
            }
        }
    }

    /**
     * Sums the contentSize recorded at preparation for the user's finished rows, not the sizes
     * measured on disk. Returns 0 when no user is logged in.
     */
    public long getDownloadedFilesSize() {
        long size = 0;
        final User user = UserController.getInstance().getCurrentUser();
        if (user != null) {
            final List<DownloadInfo> downloadedInfos = Database.getInstance().getDownloadedInfos(user.id);
            for (DownloadInfo info : downloadedInfos) {
                size += info.contentSize;
            }
            return size;
        }
        return 0;
    }

    public void startProgressService() {
        mContext.startService(mServiceIntent);
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable. In availableSpace that
     * null raises an exception, which doInBackground turns into a failed preparation.
     */
    private File getDownloadDirectory() {
        final File file = mContext.getExternalFilesDir(null);
        if (file != null) {
            file.mkdirs();
        }
        return file;
    }

    private void sendOnStartPreparing(int contentId) {
        for (OnDownloadPreparingListener listener : mPreparingListeners) {
            listener.onStartPreparing(contentId);
        }
    }

    private void sendOnEndPreparing(boolean isSuccess, int contentId) {
        for (OnDownloadPreparingListener listener : mPreparingListeners) {
            listener.onEndPreparing(isSuccess, contentId);
        }
    }

    private void sendOnCancelled(int contentId) {
        for (OnDownloadPreparingListener listener : mPreparingListeners) {
            listener.onCancelledPreparing(contentId);
        }
    }

    /**
     * Returns the first task whose content id matches, or null.
     */
    private PrepareDownloadTask getTaskByContentId(int infoId) {
        synchronized (mPreparingTasks) {
            for (PrepareDownloadTask task : mPreparingTasks) {
                if (task.getContentId() == infoId) {
                    return task;
                }
            }
            return null;
        }
    }

    /**
     * Copies the matches under the lock, so callers can cancel them without holding it.
     */
    private List<PrepareDownloadTask> getTasksByRequestId(int requestId) {
        List<PrepareDownloadTask> tasks = new ArrayList<PrepareDownloadTask>();
        synchronized (mPreparingTasks) {
            for (PrepareDownloadTask task : mPreparingTasks) {
                if (task.getRequestId() == requestId) {
                    tasks.add(task);
                }
            }
            return tasks;
        }
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private class PrepareDownloadTask extends AsyncTask<Void, Void, Boolean> {

        private MusicInfo mInfo;
        private DownloadInfo mDownloadInfo;
        private int mRequestId;

        public PrepareDownloadTask(MusicInfo contentInfo, int requestId) {
            mInfo = contentInfo;
            mRequestId = requestId;
        }

        /**
         * When a row already exists for this content, the task cancels itself without joining the
         * list. onCancelled then finds mDownloadInfo null, so nothing is deleted, but listeners
         * still hear the cancel.
         */
        @Override
        protected void onPreExecute() {
            final User user = UserController.getInstance().getCurrentUser();
            DownloadInfo existDownloadInfo = Database.getInstance().getDownloadInfo(mInfo.id, true, user.id);
            if (existDownloadInfo != null) {
                cancel(false);
            } else {
                mPreparingTasks.add(this);
                sendOnStartPreparing(mInfo.id);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                final User user = UserController.getInstance().getCurrentUser();
                // Inserts the row before any network work, so it exists while preparing. The
                // failure and cancel paths delete it again through removeDownloadInfoFromDb.
                mDownloadInfo = new DownloadInfo();
                mDownloadInfo.userId = user.id;
                mDownloadInfo.contentInfo = mInfo;
                mDownloadInfo.downloadRequestId = mRequestId;
                mDownloadInfo.id = Database.getInstance().insertDownloadInfo(mDownloadInfo);
                IviFile file = requestIviFile();
                boolean isSuccess = false;
                if (file != null && !isCancelled()) {
                    URL url = new URL(file.url);
                    final URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                    // Opens the connection only to read Content-Length and then drops it. If the
                    // server gives no length, the value is -1 and the space check below passes.
                    long totalFileSize = urlConnection.getContentLength();
                    if (urlConnection instanceof HttpURLConnection) ((HttpURLConnection) urlConnection).disconnect();
                    // Needs twice the file size free; for example, a 40 MB file requires at least
                    // 80 MB available. On failure a view message 6304 carries
                    // ERROR_INSUFFICIENT_SPACE and isSuccess stays false.
                    if (availableSpace() < totalFileSize * 2) {
                        // When the request id differs from the user id, every pending task of the
                        // request is cancelled, this one included. Otherwise only this item fails.
                        if (mRequestId != user.id) {
                            List<PrepareDownloadTask> tasks = getTasksByRequestId(mRequestId);
                            for (PrepareDownloadTask task : tasks) {
                                task.cancel(false);
                            }
                        }
                        Presenter.getInst().sendViewMessage(6304, DownloadManager.ERROR_INSUFFICIENT_SPACE, 0, null);
                    } else {
                        mDownloadInfo.file = file;
                        mDownloadInfo.contentSize = totalFileSize;
                        mDownloadInfo.loadingDate = System.currentTimeMillis();
                        // Same monitor as CancelThread.run, so a cancel cannot interleave with the
                        // enqueue and row update.
                        synchronized (IviDownloadManager.this) {
                            isSuccess = startDownload(mDownloadInfo);
                        }
                    }
                }
                return isSuccess;
            } catch (Exception e) {
                L.e(e);
                return false;
            }
        }

        /**
         * Free bytes on the download directory's volume. Before API 18 this is blocks times block
         * size, cast to long first so large volumes don't overflow int.
         */
        private long availableSpace() {
            StatFs stat = new StatFs(getDownloadDirectory().getPath());
            long bytesAvailable;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                bytesAvailable = stat.getAvailableBytes();
            else
                bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            return bytesAvailable;
        }

        private IviFile requestIviFile() throws Exception {
            RpcContext rpcContext = BaseRpcContextCreator.create(mInfo.id);
            final VideoFull content = IviJsonRpc.getContent(mInfo.id, rpcContext, Database.getInstance());
            final IviFile[] files = content.files;
            return chooseQuality(files);
        }

        /**
         * Maps the setting to a starting quality code: default gives SHQ, HD gives HD720, and any
         * other value gives HI on Wi-Fi or LO otherwise. Missing qualities are then searched
         * upward from that code.
         */
        private IviFile chooseQuality(IviFile[] files) {
            int userQuality = VIPSettings.getQuality();
            int quality;
            if (userQuality == VIPSettings.QUALITY_DEFAULT) {
                quality = QualityCenter.QUALITY_SHQ;
            } else if (userQuality == VIPSettings.QUALITY_HD) {
                quality = QualityCenter.QUALITY_HD720;
            } else {
                quality = BaseUtils.isConnectedWifi(mContext) ? QualityCenter.QUALITY_HI : QualityCenter.QUALITY_LO;
            }
            return getFileOfQuaity(files, quality);
        }

        // Falls back to the next quality code until one is found or the codes run out
        private IviFile getFileOfQuaity(IviFile[] files, int quality) {
            IviFile file = QualityCenter.getFileOfQuality(files, quality);
            if (file == null) {
                // When no file exists at QUALITY_MOBILE or above, the search ends with null, which
                // doInBackground treats as failure.
                if (quality < QualityCenter.QUALITY_MOBILE)
                    file = getFileOfQuaity(files, quality + 1);
                else
                    return null;
            }
            return file;
        }

        /**
         * Only http and https URLs are enqueued; anything else returns false. The file name is the
         * guessed name without its extension, so ".../track.mp4" is saved as "track" in the
         * download directory.
         */
        private boolean startDownload(DownloadInfo info) {
            boolean isStart = false;
            if (info != null && info.file != null && info.contentInfo != null && (URLUtil.isHttpUrl(info.file.url) || URLUtil.isHttpsUrl(info.file.url))) {
                final String url = info.file.url;
                Uri uri = Uri.parse(url);

                final DownloadManager downloadManager = getDownloadManager();
                final File downloadDirectory = getDownloadDirectory();
                final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                String name = URLUtil.guessFileName(url, null, null);
                if (!TextUtils.isEmpty(extension)) {
                    name = name.substring(0, name.length() - (extension.length() + 1));
                }
                // Last cancel check before the enqueue. After it, the row stores the downloader id
                // and downloading status, which both the cancel paths and the progress service
                // look up.
                if (!isCancelled()) {
                    DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
                    // The download is hidden from the Downloads UI, limited to mobile and Wi-Fi,
                    // barred from roaming and shown without the system's running notification.
                    downloadRequest.setVisibleInDownloadsUi(false);
                    downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                    downloadRequest.setAllowedOverRoaming(false);
                    downloadRequest.setShowRunningNotification(false);
                    downloadRequest.setDestinationUri(Uri.fromFile(new File(downloadDirectory, name)));
                    info.downloadId = downloadManager.enqueue(downloadRequest);
                    info.setDownloadStatus(DownloadInfo.STATUS_DOWNLOADING);
                    Database.getInstance().updateDownloadInfo(info);
                    isStart = true;
                }
            }
            return isStart;
        }

        /**
         * Starts the progress service on success; otherwise deletes the row. In both cases the
         * task leaves the preparing list before listeners are told.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                startProgressService();
            } else {
                removeDownloadInfoFromDb(mDownloadInfo);
            }
            mPreparingTasks.remove(this);
            sendOnEndPreparing(result, mInfo.id);
        }

        /**
         * Deletes the row if one was inserted, leaves the list and tells listeners about the
         * cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            removeDownloadInfoFromDb(mDownloadInfo);
            mPreparingTasks.remove(this);
            sendOnCancelled(mInfo.id);
        }

        /**
         * Deletes the row, and when no rows remain for its request id, asks the model to reload
         * user channels.
         */
        private void removeDownloadInfoFromDb(DownloadInfo info) {
            if (info != null) {
                Database.getInstance().removeDownloadInfo(info);
                int preparingCount = Database.getInstance().getDownloadInfosCount((int) info.downloadRequestId);
                if (preparingCount == 0) {
                    Presenter.getInst().sendModelMessage(Constants.GET_USER_CHANNELS);
                }
            }
        }

        public int getContentId() {
            return mInfo.id;
        }

        public int getRequestId() {
            return mRequestId;
        }
    }
}
