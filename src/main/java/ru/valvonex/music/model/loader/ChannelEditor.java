/*
 * Turns an EditChannelContainer into an ordered list of delete and post steps and stores them as
 * the itemsLoads array of its MultiloadRunnable base.
 */
package ru.valvonex.music.model.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.valvonex.framework.model.MultiloadRunnable;
import ru.valvonex.music.model.value.EditChannelContainer;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.UserChannel;

public class ChannelEditor extends MultiloadRunnable {

    List<Runnable> runnables = new ArrayList<Runnable>();

    public ChannelEditor(EditChannelContainer editChannelContainer) {
        super();
        Map<UserChannel, List<MusicInfo>> replaceItems = editChannelContainer.replaceItems;
        List<MusicInfo> deleteItems = editChannelContainer.deleteItems;

        // Deleting the whole channel replaces deleting the selected items, so deleteItems is
        // ignored in that case.
        if (editChannelContainer.deleteChannel) {
            addRunnable(new PostDeleteChannel(editChannelContainer.editingChannel));
        } else if (deleteItems != null) {
            MusicInfo[] deleteInfos = deleteItems
                    .toArray(new MusicInfo[deleteItems.size()]);
            addRunnable(new DeleteVideosFromChannel(editChannelContainer.editingChannel, deleteInfos));
        }
        // Each target channel with videos gets a delete from the editing channel, skipped when
        // that channel is being deleted anyway, then a post to the target; e.g. replaceItems
        // {A:[x,y], B:[]} adds two steps for A and none for B.
        if (replaceItems != null) {
            Set<UserChannel> localChannels = replaceItems.keySet();
            for (UserChannel localChannel : localChannels) {
                List<MusicInfo> videos = replaceItems.get(localChannel);
                if (videos != null && videos.size() > 0) {
                    if (!editChannelContainer.deleteChannel) {
                        addRunnable(new DeleteVideosFromChannel(
                                editChannelContainer.editingChannel,
                                videos.toArray(new MusicInfo[videos.size()])));
                    }
                    addRunnable(new PostVideoToChannel(localChannel, videos
                            .toArray(new MusicInfo[videos.size()])));
                }
            }
        }
        // Steps are collected in the list and copied to the array only once all have been added.
        itemsLoads = runnables.toArray(new Runnable[runnables.size()]);
    }

    private void addRunnable(Runnable runnable) {
        runnables.add(runnable);
    }
}
