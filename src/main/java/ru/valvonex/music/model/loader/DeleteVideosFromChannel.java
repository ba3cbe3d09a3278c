/*
 * Removes the given videos from a channel: for a local channel it deletes matching downloaded
 * files and database rows, and for a remote one it calls the server. Either way it reports a
 * success flag as DELETE_VIDEOS_FROM_CHANNEL, or LOAD_DATA_ERROR on any exception.
 */
package ru.valvonex.music.model.loader;

import com.hippoapp.asyncmvp.core.Presenter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import ru.valvonex.music.model.Database;
import ru.valvonex.music.model.Requester;
import ru.valvonex.music.model.download.DownloadInfo;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;
import ru.valvonex.music.utils.Constants;

public class DeleteVideosFromChannel implements Runnable {
    private UserChannel channel;
    private MusicInfo[] infos;

    public DeleteVideosFromChannel(UserChannel channel, MusicInfo[] infos) {
        this.channel = channel;
        this.infos = infos;
    }

    @Override
    public void run() {
        try {
            boolean success = false;
            // The local branch reports true once the file and database steps finish without
            // throwing; the remote branch reports whatever the server call returns.
            if (channel.isLocal) {
                List<DownloadInfo> list = Database.getInstance().getLocalInfosByChannelId(
                        channel.id);
                deleteFiles(infos, list);
                Database.getInstance().removeVideosFromLocalChannel(channel,
                        Arrays.asList(infos));
                success = true;
            } else {
                success = Requester.deleteVideosFromChannel(channel, Arrays.asList(infos));
            }
            Presenter.getInst().sendViewMessage(Constants.DELETE_VIDEOS_FROM_CHANNEL, Boolean.valueOf(success));
        } catch (Exception e) {
            Presenter.getInst().sendViewMessage(Constants.LOAD_DATA_ERROR);
        }
    }

    /**
     * Matches by content id and checks every download record for every video, skipping records
     * without a file; e.g. two videos against three records make six comparisons.
     */
    private void deleteFiles(MusicInfo[] infos, List<DownloadInfo> list) {
        for (MusicInfo info : infos) {
            for (DownloadInfo infoDownloaded : list) {
                if (infoDownloaded.contentInfo.id == info.id && infoDownloaded.file != null) {
                    File file = new File(infoDownloaded.file.url);
                    file.delete();
                }
            }
        }
    }

}
