/*
 * Holds pending edits to one user channel: whether to delete it, which MusicInfo items to remove,
 * and lists of MusicInfo mapped to other UserChannel keys. Both collections start empty and
 * deleteChannel starts false.
 */
package ru.valvonex.music.model.value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditChannelContainer {

	public boolean deleteChannel = false;
	public List<MusicInfo> deleteItems = new ArrayList<MusicInfo>();
	public Map<UserChannel, List<MusicInfo>> replaceItems = new HashMap<UserChannel, List<MusicInfo>>();
	public UserChannel editingChannel;
	
	public EditChannelContainer(UserChannel channel) {
		editingChannel = channel;
	}
}
