/*
 * Like and dislike counts plus the user's own vote in me, which starts at 0. isLiked is true only
 * when me is exactly 1, so 0 or any other value reads as not liked.
 */
package ru.valvonex.music.model.value;

import android.os.Parcelable;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class Likes extends GrandValue {

	public static final Parcelable.Creator<Likes> CREATOR = getCreator(Likes.class);
	
	@Value(key = DISLIKES)
	public int dislikes;
	
	@Value(key = LIKES)
	public int likes;
	
	@Value(key = ME)
	public int me = 0;
	
	public boolean isLiked() { return me == 1; }
	
	public static final String DISLIKES = "dislikes";
	public static final String LIKES = "likes";
	public static final String ME = "me";
}
