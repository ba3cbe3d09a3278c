/*
 * Turns system download statuses into progress for the current user's running downloads. The base
 * service passes in the statuses, and each running DownloadInfo row is matched to its status by
 * downloader id. From these it builds IviDownloadStatus objects, sent to views as message 6302,
 * and sums bytes into an overall percentage. Failed statuses go to handleError, which cancels the
 * item, and for file, SD and space errors cancels everything. While a matched row is not yet
 * downloaded, an ongoing notification is shown when another app is on top, and hidden otherwise.
 */
package ru.valvonex.music.model.download;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.hippoapp.asyncmvp.core.Presenter;

import java.util.ArrayList;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.downloader.DownloadProgressService;
import ru.valvonex.framework.model.downloader.DownloadStatus;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.music.R;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.view.MainActivity;

/**
 * @noinspection ALL
 */
public class IviDownloadProgressService extends DownloadProgressService {

    private NotificationManager mNotifyManager;
    /**
     * Reused on each update, so the same notification is refreshed in place.
     */
    private NotificationCompat.Builder mBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
    }

    @Override
    protected boolean onDownloadStatusUpdate(List<DownloadStatus> downloaderStatuses) {
        final User user = UserController.getInstance().getCurrentUser();
        if (user != null) {
            List<IviDownloadStatus> uiStatuses = new ArrayList<IviDownloadStatus>(downloaderStatuses.size());

            long bytesDownloaded = 0;
            long bytesTotal = 0;
            StringBuilder downloadingFilesTitle = new StringBuilder();
            boolean isAlive = false;

            final List<DownloadInfo> loadingInfos = Database.getInstance().getRunningInfos(user.id);

            int i = 0;
            for (DownloadInfo info : loadingInfos) {
                // A row with no matching system status is left out of the view list, the byte sums
                // and the title.
                final DownloadStatus status = getStatus(info.downloadId, downloaderStatuses);
                if (status != null) {
                    if (status.isFailed()) {
                        // A true result stops the loop, so views and the notification get only the
                        // rows handled so far.
                        if (handleError(info, status.reason)) break;
                    }
                    // isAlive turns true once any matched row is not DOWNLOADED; the other branch
                    // keeps its current value.
                    if (isAlive || info.getDownloadStatus() != DownloadInfo.STATUS_DOWNLOADED) {
                        isAlive = isAlive || true;
                    } else {
                        isAlive = isAlive || false;
                    }

                    final long downloadRequestId = info.downloadRequestId;
                    final IviDownloadStatus uiStatus = createIviDownloadStatus(status, info, downloadRequestId);
                    uiStatuses.add(uiStatus);
                    bytesDownloaded += uiStatus.bytesDownloaded;
                    bytesTotal += uiStatus.bytesTotal;
                    downloadingFilesTitle.append(i == 0 ? info.contentInfo.title : ", " + info.contentInfo.title);
                    i++;
                }
            }

            updateViews(uiStatuses);

            if (isAlive) {
                boolean inForeground = isForeground(getPackageName());
                if (!inForeground) {
                    // Percentage over the summed bytes; 30 MB of 120 MB gives 25.
                    int progress = (int) (bytesDownloaded * 100f / bytesTotal);
                    showProgressNotification(progress, downloadingFilesTitle.toString(), loadingInfos);
                } else {
                    hideNotification();
                }
            } else {
                hideNotification();
            }

            return isAlive;
        }
        return false;
    }

    /**
     * Cancels this content and sends reason 6304 to views. For file, SD and insufficient-space
     * errors it also cancels all downloads and returns true, so the status loop stops.
     */
    private boolean handleError(DownloadInfo info, int reason) {
        boolean result = false;
        IviDownloadManager.getInstance().cancelByContentIds(info.contentInfo.id);
        Presenter.getInst().sendViewMessage(6304, reason, 0, 0, null);
        switch (reason) {
            case DownloadManager.ERROR_FILE_ERROR:
                IviDownloadManager.getInstance().cancelAll();
                result = true;
                break;
            case IviDownloadManager.DOWNLOAD_SD_ERROR:
                IviDownloadManager.getInstance().cancelAll();
                result = true;
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                IviDownloadManager.getInstance().cancelAll();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    private DownloadStatus getStatus(long downloadId, List<DownloadStatus> statuses) {
        for (DownloadStatus status : statuses) {
            if (status.downloadId == downloadId) {
                return status;
            }
        }
        return null;
    }

    private void updateViews(List<IviDownloadStatus> uiStatuses) {
        IviDownloadStatus[] result = new IviDownloadStatus[uiStatuses.size()];
        uiStatuses.toArray(result);
        Presenter.getInst().sendViewMessage(6302, result);
    }

    private IviDownloadStatus createIviDownloadStatus(DownloadStatus downloaderStatus, DownloadInfo info, long downloadRequestId) {
        IviDownloadStatus result = new IviDownloadStatus();
        result.status = downloaderStatus.status;
        result.bytesDownloaded = downloaderStatus.bytesDownloaded;
        // Falls back to the size recorded at preparation when the system reports no total.
        result.bytesTotal = downloaderStatus.bytesTotal > 0 ? downloaderStatus.bytesTotal : info.contentSize;
        result.localPath = downloaderStatus.localPath;
        result.contentId = info.contentInfo.id;
        result.downloadRequestId = downloadRequestId;
        return result;
    }

    protected void hideNotification() {
        NotificationManager notificationManager = (NotificationManager) Presenter.getInst().getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(IviDownloadManager.ID_NOTIFICATION_DOWNLOAD_PROGRESS);
    }

    /**
     * Tapping opens MainActivity on the user-channel fragment for the channel of the first running
     * row's request. FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier
     * pending intent.
     */
    protected void showProgressNotification(int progress, String dTitle, List<DownloadInfo> downloadInfos) {
        DownloadInfo downloadInfo = downloadInfos.get(0);
        int requestId = (int) downloadInfo.downloadRequestId;
        UserChannel channel = Database.getInstance().getLocalChannel(requestId);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putParcelable("param_channel", channel);
        notificationIntent.putExtra("EXTRA_FRAGMENT_BUNDLE", bundle);
        notificationIntent.putExtra("EXTRA_FRAGMENT", MainActivity.FRAGMENT_USER_CHANNEL);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //noinspection deprecation
        mBuilder.setContentTitle(getString(R.string.downloader_notification_running_title))
                .setContentText(dTitle)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setProgress(100, progress, false);
        mBuilder.setContentInfo(progress + "%");
        mBuilder.setContentIntent(intent);
        // Uses the same id that hideNotification cancels.
        mNotifyManager.notify(IviDownloadManager.ID_NOTIFICATION_DOWNLOAD_PROGRESS, mBuilder.build());
    }

    /**
     * Checks only the top activity of the most recent task. No task reported counts as not in the
     * foreground.
     */
    protected boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
        if (runningTaskInfo.isEmpty()) return false;

        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;

        return componentInfo.getPackageName().equals(myPackage);
    }
}
