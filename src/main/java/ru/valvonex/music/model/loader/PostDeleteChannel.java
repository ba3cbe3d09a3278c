/*
 * Deletes a user channel and posts DELETE_CHANNEL with 1 or 0 for success, plus the channel
 * itself. A local channel first has its downloads removed from the system DownloadManager and its
 * files deleted, then its database record is removed. A remote channel is deleted through
 * Requester. Any exception becomes LOAD_DATA_ERROR instead.
 */
package ru.valvonex.music.model.loader;

import android.app.DownloadManager;
import android.content.Context;

import com.hippoapp.asyncmvp.core.Presenter;

import java.io.File;
import java.util.List;

import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.download.DownloadInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;

public class PostDeleteChannel implements Runnable {
    private UserChannel channel;

    public PostDeleteChannel(UserChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        try {
            boolean ok;
            if (channel.isLocal) {
                deleteFiles(channel);
                ok = Database.getInstance().removeLocalChannel(channel.id);
            } else {
                ok = Requester.deleteChannel(channel);
            }
            Presenter.getInst().sendViewMessage(Constants.DELETE_CHANNEL, ok ? 1 : 0, -1, channel);
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }

    /**
     * Collects the channel's download entries once, both to cancel them in DownloadManager and to
     * delete their files.
     */
    private void deleteFiles(UserChannel channel) {
        List<DownloadInfo> list = Database.getInstance().getLocalInfosByChannelId(channel.id);
        DownloadManager downloadManager = (DownloadManager) Presenter.getInst()
                .getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        long[] downloaderIds = DownloadInfo.getDownloaderIds(list);
        // DownloadManager.remove is called only when at least one downloader id exists.
        if (downloaderIds != null && downloaderIds.length > 0) {
            downloadManager.remove(downloaderIds);
        }
        for (DownloadInfo info : list) {
            // Entries without a file are skipped. Otherwise the path in info.file.url is deleted
            // only if it exists, and the result of delete is not checked.
            if (info.file != null) {
                File f = new File(info.file.url);
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }
}
