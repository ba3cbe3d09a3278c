/*
 * Removes the current user's local channels: it deletes their download-manager entries and files,
 * then the channels in the database, then tells the view with DELETE_LOCAL_CHANNELS.
 */
package ru.valvonex.music.model.loader;

import android.app.DownloadManager;
import android.content.Context;

import com.hippoapp.asyncmvp.core.Presenter;

import java.io.File;
import java.util.List;

import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.download.DownloadInfo;
import ru.valvonex.music.utils.Constants;

public class DeleteLocalChannels implements Runnable {
    @Override
    public void run() {
        User currentUser = UserController.getInstance().getCurrentUser();
        int userId = currentUser.id;
        // deleteFiles reads the user's download records from the database, so it runs before
        // removeLocalChannels changes that database.
        deleteFiles(userId);
        Database.getInstance().removeLocalChannels(userId);
        Presenter.getInst().sendViewMessage(Constants.DELETE_LOCAL_CHANNELS);
    }

    private void deleteFiles(int userId) {
        DownloadManager dm = (DownloadManager) Presenter.getInst().getApplicationContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        List<DownloadInfo> downloadInfos = Database.getInstance().getDownloadedInfos(
                userId);
        long[] ids = DownloadInfo.getDownloaderIds(downloadInfos);
        // DownloadManager.remove is called only when there is at least one id; files are then
        // deleted by their stored path, and only those that exist.
        if (ids != null && ids.length > 0) {
            dm.remove(ids);
        }
        for (DownloadInfo info : downloadInfos) {
            File file = new File(info.file.url);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
