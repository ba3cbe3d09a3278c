/*
 * Model output for the player that adds a playlist, likes and a watch-else array; onInitialize
 * loads playList into the playlist manager.
 */
package ru.valvonex.music.media;

import ru.valvonex.client.media.base.VideoOutputData;
import ru.valvonex.music.model.value.Likes;
import ru.valvonex.music.model.value.MusicInfo;

public class MusicOutputData extends VideoOutputData<MusicInfo>{
    public MusicInfo[] playList;
    public Likes videoLikes;
    public MusicInfo[] videoWatchElse;
}
