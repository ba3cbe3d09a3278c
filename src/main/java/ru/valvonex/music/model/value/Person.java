/*
 * Person record filled through the @Value keys, with the avatar path taken from a nested portrait
 * object. It is stored as a parcel blob in table_favorite_artists. getContentValues gives the row
 * for that table: the id, the marshalled object as data, and the save time in milliseconds.
 */
package ru.valvonex.music.model.value;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class Person extends GrandValue {

	public static final Parcelable.Creator<Person> CREATOR = getCreator(Person.class);
	
    @Value(key = ID)
	public int id;
    
    @Value(key = NAME)
	public String name;
    
    @Value(key = ENG_TITLE)
	public String eng_title;
    
    @Value(key = GEN_TITLE)
	public String gen_title;
    
    @Value(key = VIDEO_COUNT)
	public int video_count;
    
    @Value
	public String avatar;
    
    @Value
	public boolean isFavorite;

	@Override
	public void afterCreateFromJson(JSONObject jsonObject) throws JSONException {
		// When portrait is missing or is not an object, avatar stays unchanged. When portrait has
		// no path, optString sets avatar to an empty string.
		JSONObject portrait = jsonObject.optJSONObject("portrait");
		if(portrait != null) {
			avatar = portrait.optString("path");
		}
	}

	/**
	 * The column set matches FAVORITE_ARTISTS_SQL, and the parcel is recycled only after marshall
	 * has produced the bytes.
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

	private static final String IMAGES = "images";
	private static final String IMAGE_RES = "258x258";
	private static final String NAME = "name";
	public static final String ID = "id";
	private static final String VIDEO_COUNT = "video_count";
	private static final String GEN_TITLE = "gen_title";
	private static final String ENG_TITLE = "eng_title";
	public static final String AVATAR = "image";
	
	public static final String TABLE_FAVORITE_ARTISTS = "table_favorite_artists";

	/**
	 * No key is declared, so the table itself does not stop several rows with the same id.
	 */
	public static final String FAVORITE_ARTISTS_SQL = "CREATE TABLE " + TABLE_FAVORITE_ARTISTS + " (" +
	           "id INTEGER," +		// 0
	           "data BLOB," +		// 1
	           "time INTEGER" +		// 2
	           ");";
	
}
