/*
 * Channel value with its id, title, image and video ids, filled through the @Value keys.
 * getContentValues packs the whole object into one database row: the id as its own column, the
 * parcel bytes as "data" and the save time in milliseconds.
 */
package ru.valvonex.music.model.value;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class Channel extends GrandValue {

	public static final Parcelable.Creator<Channel> CREATOR = getCreator(Channel.class);
	
	@Value(key = ID)
	public int id;
	
	@Value(key = TITLE)
	public String title;
	
	@Value(key = VIDEOS_COUNT)
	public int videos_count;
	
	@Value(key = VIDEOS)
	public int[] videos;
	
	@Value(key = IMAGE)
	public String image;
	
	/**
	 * The parcel is recycled only after marshall has produced its bytes for the row.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(ID, id);
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel, 0);
		values.put("data", parcel.marshall());
		values.put("time", System.currentTimeMillis());
		parcel.recycle();
		return values;
	}
	
	/** Two values of one class with one id stand for the same channel. */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((Channel) o).id == id;
	}

	@Override
	public int hashCode() {
		// Returning id keeps hashCode in step with equals, which compares ids only.
		return id;
	}

	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String VIDEOS_COUNT = "videos_count";
	public static final String VIDEOS = "videos";
	public static final String IMAGE = "image";
}
