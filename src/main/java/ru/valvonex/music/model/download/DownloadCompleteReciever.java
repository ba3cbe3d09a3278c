/*
 * Reacts to a DownloadManager completion broadcast by finding the stored download record for that
 * id and the current user. If the system download succeeded and the record is neither processing
 * nor downloaded, it runs a processing step on the downloaded file. The record is marked
 * processing and saved before that step starts, so a repeated broadcast for the same id is
 * skipped. On success the record is pointed at the local file and saved as downloaded, a
 * notification that opens the player is posted, a statistics event is sent and the view is told.
 * On failure the content's downloads are cancelled and the completion notification is removed.
 */
package ru.valvonex.music.model.download;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.hippoapp.asyncmvp.core.Presenter;

import java.io.File;

import ru.valvonex.framework.model.StatisticLayer;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.downloader.DownloadStatus;
import ru.valvonex.framework.model.downloader.VideoFileProcessor;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.utils.BaseUtils;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.R;
import ru.valvonex.music.media.IviVideoPlayerActivity;
import ru.valvonex.music.media.VideoUtils;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.utils.Constants;

public class DownloadCompleteReciever extends BroadcastReceiver {
    /**
     * These three fields are set on every onReceive call and are read later by the notification
     * helpers, after the file processing reports back.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    private Context mContext;

    @Override
    public void onReceive(final Context context, Intent intent) {
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mContext = context;

        // -1 is the fallback when the intent carries no download id extra.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = mgr.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            // The status is copied out of the cursor before it is closed, so nothing below depends
            // on the open cursor.
            final DownloadStatus downloadStatus = new DownloadStatus(cursor);
            cursor.close();
            User user = UserController.getInstance().getCurrentUser();
            // Only successful downloads with a signed-in user go further; failed or pending
            // downloads, or a null user, end here with no action.
            if (downloadStatus.status == DownloadManager.STATUS_SUCCESSFUL && user != null) {
                final DownloadInfo info = Database.getInstance().getDownloadInfo(downloadId, false, user.id);
                if (info != null) {
                    int status = info.getDownloadStatus();
                    // Records that are idle or downloading proceed; processing or downloaded ones
                    // are skipped, so a second broadcast cannot start processing twice.
                    if (status != DownloadInfo.STATUS_PROCESSING && status != DownloadInfo.STATUS_DOWNLOADED) {
                        onComplete(downloadStatus, info);
                    }
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    private void onComplete(final DownloadStatus downloadStatus, final DownloadInfo info) {
        // Saved before the processor starts, so the status check in onReceive already sees
        // STATUS_PROCESSING if the same broadcast arrives again.
        info.setDownloadStatus(DownloadInfo.STATUS_PROCESSING);
        Database.getInstance().updateDownloadInfo(info);

        // localPath is parsed as a URI and only its path part is used to build the File on disk.
        final Uri uri = Uri.parse(downloadStatus.localPath);
        final File localFile = new File(uri.getPath());
        final VideoFileProcessor processor = new VideoFileProcessor(localFile, new VideoFileProcessor.VideoFileProcessedListener() {
            @Override
            public void onVideoFileProcessed(File sourceFile, boolean success) {
                if (success) {
                    // The record now points at the local copy, and contentSize is replaced with
                    // the actual length of the file on disk.
                    info.file.url = localFile.getPath();
                    info.file.isLocalStorage = true;
                    info.contentSize = localFile.length();
                    info.setDownloadStatus(DownloadInfo.STATUS_DOWNLOADED);
                    Database.getInstance().updateDownloadInfo(info);
                    showDownloadedNotification(info);
                    sendContentDownloadEvent(info);
                    // The view message is sent only after the record is saved and the notification
                    // is posted.
                    Presenter.getInst().sendViewMessage(6303, info.contentInfo);
                } else {
                    // The failure path reports DownloadManager.ERROR_UNKNOWN to the view, cancels
                    // downloads by this content's id and clears the completion notification.
                    Presenter.getInst().sendViewMessage(6304, DownloadManager.ERROR_UNKNOWN, 0, null);
                    IviDownloadManager.getInstance().cancelByContentIds(info.contentInfo.id);
                    hideNotification();
                    L.e("Error Processing Downloaded File");
                }
            }
        });
        processor.execute();
    }

    private void showDownloadedNotification(DownloadInfo info) {
        Intent notificationIntent = new Intent(mContext, IviVideoPlayerActivity.class);
        // SINGLE_TOP together with CLEAR_TOP reuses an existing player activity and clears
        // anything above it, instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The cast requires contentInfo to be a MusicInfo; videoForPlayer is copied from video
        // before prepareIntent packs the content into the intent.
        MusicInfo contentInfo = (MusicInfo) info.contentInfo;
        contentInfo.videoForPlayer = contentInfo.video;
        VideoUtils.prepareIntent(notificationIntent, contentInfo, null);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later completion updates the extras of
        // the same pending intent rather than creating a separate one.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setContentTitle(mContext.getString(R.string.downloader_notification_complete_title))
                .setContentText(info.contentInfo.title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setOngoing(false);
        mBuilder.setContentIntent(contentIntent);
        // The fixed notification id makes each completion replace the previous completion
        // notification instead of adding another.
        mNotifyManager.notify(IviDownloadManager.ID_NOTIFICATION_DOWNLOAD_COMPLETE, mBuilder.build());
    }

    private void sendContentDownloadEvent(DownloadInfo downloadInfo) {
        Bundle params = new Bundle();
        // Elapsed time since loadingDate in whole seconds; for example, 125,400 ms elapsed gives
        // 125.
        int duration = (int)(System.currentTimeMillis() - downloadInfo.loadingDate)/1000; // duration in sec
        params.putInt("contentid", downloadInfo.contentInfo.id);
        params.putString("content_format", downloadInfo.file.content_format);
        params.putInt("duration", duration);
        params.putString("site", String.valueOf(Constants.getSubsite()));
        params.putString("uid", BaseUtils.getUid());
        params.putString("iviuid", BaseUtils.getIviUid());
        Presenter.getInst().sendModelMessage(StatisticLayer.MSG_CONTENT_DOWNLOADED, 0, 0, null, params);
    }

    protected void hideNotification() {
        // Uses the presenter's application context, not mContext, and cancels the same fixed id
        // that showDownloadedNotification posts.
        NotificationManager nm = (NotificationManager) Presenter.getInst().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(IviDownloadManager.ID_NOTIFICATION_DOWNLOAD_COMPLETE);
    }
}
