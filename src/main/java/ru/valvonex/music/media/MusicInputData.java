package ru.valvonex.music.media;

import android.content.Context;

import ru.valvonex.framework.model.RpcContext;
import ru.valvonex.music.model.value.MusicInfo;

/**
 * Набор всяких данных, которые плеер передает в модель
 */
public class MusicInputData {
	public MusicInfo info;
    public RpcContext rpcContext;
	/**
	 * Null when the service has no playlist manager, such as after leaving a playlist.
	 */
	public MusicInfo[] playList;
    public MusicInfo[] videoWatchElse;
	public Context context;
}
