/*
 * Track record read from JSON or a Parcel, extending BaseContentInfo with artwork, artists, genres
 * and a download state. The Parcel constructor must read in exactly the order writeToParcel
 * writes, because getContentValues stores that parcel as the "data" column of table_user_videos.
 * The helper getters take the first element of an artwork, artist or genre array and return null
 * when there is none. isDownloaded and isPreparing are not read by the JSON constructor; they
 * travel only in parcels and are changed through their setters.
 */
package ru.valvonex.music.model.value;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;

import com.hippoapp.asyncmvp.core.Presenter;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.model.BaseContentInfo;
import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.framework.model.value.Image;
import ru.valvonex.music.R;

public class MusicInfo extends BaseContentInfo  {

    public int[] music_likes;

    public Image[] poster_originals;

    public boolean unavailable_on_subsite;

    public String[] artists;

    public Image[] thumbnails;

    public int country;

    public int[] genres;

    public int restrict;

    public int pos;

    public int[] categories;

    public Image[] thumb_originals;

    public String duration;

    public MusicArtist[] musicArtists;

    public MusicInfo() {
    	super();
    }

    /**
     * super reads the base fields first, and the array helpers it inherits turn each JSON array
     * into the matching field. optBoolean and optInt give false or 0 for absent keys.
     */
    public MusicInfo(JSONObject jsonObject) {
        super(jsonObject);
        music_likes = jsonGetIntArray(jsonObject, MUSIC_LIKES);
        poster_originals = jsonGetTypedArray(jsonObject, POSTER_ORIGINALS, Image.CREATOR);
        unavailable_on_subsite = jsonObject.optBoolean(UNAVAILABLE_ON_SUBSITE);
        artists = jsonGetStringArray(jsonObject, ARTISTS);
        thumbnails = jsonGetTypedArray(jsonObject, THUMBNAILS, Image.CREATOR);
        country = jsonObject.optInt(COUNTRY);
        genres = jsonGetIntArray(jsonObject, GENRES);
        restrict = jsonObject.optInt(RESTRICT);
        pos = jsonObject.optInt(POS);
        categories = jsonGetIntArray(jsonObject, CATEGORIES);
        thumb_originals = jsonGetTypedArray(jsonObject, THUMB_ORIGINALS, Image.CREATOR);
        duration = jsonObject.optString(DURATION);
        musicArtists = jsonGetTypedArray(jsonObject, MUSIC_ARTISTS, MusicArtist.CREATOR);
    }
    
    /**
     * super(in) must run first because writeToParcel writes the base fields before these. The two
     * flags are read last to match the last two writes.
     */
    public MusicInfo(Parcel in) {
        super(in);
        music_likes = in.createIntArray();
        poster_originals = in.createTypedArray(Image.CREATOR);
        unavailable_on_subsite = (in.readInt() == 1);
        artists = in.createStringArray();
        thumbnails = in.createTypedArray(Image.CREATOR);
        country = in.readInt();
        genres = in.createIntArray();
        restrict = in.readInt();
        pos = in.readInt();
        categories = in.createIntArray();
        thumb_originals = in.createTypedArray(Image.CREATOR);
        duration = in.readString();
        musicArtists = in.createTypedArray(MusicArtist.CREATOR);
        isDownloaded = (in.readInt() == 1);
        isPreparing = (in.readInt() == 1);
    }

    public static final GrandValue.BaseCreator<MusicInfo> CREATOR = new GrandValue.BaseCreator<MusicInfo>() {

        @Override
        public MusicInfo createFromParcel(Parcel source)
        {
            return new MusicInfo(source);
        }

        @Override
        public MusicInfo[] newArray(int size)
        {
            return new MusicInfo[size];
        }

		@Override
		public MusicInfo createFromJson(JSONObject jsonObject) {
			return new MusicInfo(jsonObject);
		}
    };
    
	/**
	 * Adds nothing to the base behaviour, since the JSON constructor already sets this class's own
	 * fields.
	 */
	@Override
	public void afterCreateFromJson(JSONObject jsonObject) throws JSONException {
		super.afterCreateFromJson(jsonObject);
	}
    
    /**
     * The setters keep these two from both being true: setting one to true clears the other, while
     * setting one to false leaves the other alone.
     */
    private boolean isDownloaded = false;
    private boolean isPreparing = false;
    
    /**
     * Resource string appended to the first thumbnail path. It is loaded on the first getThumb
     * call, and later calls reuse it.
     */
    private String postfix = null;
    
    /**
     * Returns null when there is no first thumbnail, otherwise its path with the postfix appended
     * as plain text. The first call needs the Presenter's application context.
     */
    public String getThumb() {
    	Context context = Presenter.getInst().getApplicationContext();
    	postfix = (postfix == null) ? context.getString(R.string.thumb_postfix) : postfix;
    	String thumbOriginal = getThumbOriginals();
    	return (thumbOriginal != null) ? thumbOriginal + postfix : null;
    }
    
    public String getThumbOriginals() {
    	if(thumb_originals != null && thumb_originals.length > 0) {
    		return thumb_originals[0].path;
    	}
    	return null;
    }
    
    public String getMusicArtistName() {
    	if(musicArtists != null && musicArtists.length > 0) {
    		return musicArtists[0].name;
    	}
    	return null;
    }
    
    /**
     * Only genres[0] counts, and a null or empty array maps to -1, which skips the lookup.
     * Example: genres {158, 139} gives the title stored for ROCK, while an id missing from
     * MusicGenres gives null.
     */
    public String getMainGenreName() {
    	int genreId = (genres != null && genres.length > 0)? genres[0] : -1;
    	if(genreId > -1) {
    		Genre genre = MusicGenres.getGenre(genreId);
        	if(genre != null) {
        		return genre.title;
        	}
    	}
    	return null;
    }
    
    public String getPosterOriginals() {
    	if(poster_originals != null && poster_originals.length > 0) {
    		return poster_originals[0].path;
    	}
    	return null;
    }
    
	/**
	 * Builds a row with the same four columns as SQL_USER_VIDEOS. The whole object, download flags
	 * included, goes into data as parcel bytes, so stored rows load only while the Parcel
	 * constructor's read order matches writeToParcel.
	 */
	public ContentValues getContentValues(int channelId) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put(CHANNEL_ID, channelId);
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel, 0);
		values.put("data", parcel.marshall());
		values.put("time", System.currentTimeMillis());
		parcel.recycle();
		return values;
	}

	/**
	 * Identity is the id alone, and instanceof lets a subclass equal a MusicInfo with the same id.
	 * hashCode adds a constant to id, so equal ids still give equal hashes.
	 */
	@Override
	public boolean equals(Object o) {
		if(o != null) {
			if(o == this) return true;
			if(o instanceof MusicInfo) {
				MusicInfo other = (MusicInfo) o;
				return id == other.id;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id + 131;
	}
    
    /**
     * Write order is fixed: the base fields, then these fields in declaration order, then the two
     * state flags as 0 or 1 ints. The Parcel constructor mirrors it step by step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeIntArray(music_likes);
        dest.writeTypedArray(poster_originals, 0);
        dest.writeInt(unavailable_on_subsite ? 1 : 0);
        dest.writeStringArray(artists);
        dest.writeTypedArray(thumbnails, 0);
        dest.writeInt(country);
        dest.writeIntArray(genres);
        dest.writeInt(restrict);
        dest.writeInt(pos);
        dest.writeIntArray(categories);
        dest.writeTypedArray(thumb_originals, 0);
        dest.writeString(duration);
        dest.writeTypedArray(musicArtists, 0);
        dest.writeInt(isDownloaded ? 1 : 0);
        dest.writeInt(isPreparing ? 1 : 0);
    }
    
	public static final String MUSIC_LIKES = "music_likes";
	private static final String POSTER_ORIGINALS = "poster_originals";
	/**
	 * The JSON key differs from the field name unavailable_on_subsite.
	 */
	private static final String UNAVAILABLE_ON_SUBSITE = "unavailable_on_current_subsite";
	private static final String ARTISTS = "artists";
	private static final String THUMBNAILS = "thumbnails";
	private static final String COUNTRY = "country";
	private static final String GENRES = "genres";
	private static final String RESTRICT = "restrict";
	private static final String POS = "pos";
	private static final String CATEGORIES = "categories";
	private static final String THUMB_ORIGINALS = "thumb_originals";
	private static final String DURATION = "duration";
	private static final String MUSIC_ARTISTS = "music_artists";
	public static final String CHANNEL_ID = "channel_id";
	/**
	 * Column names qualified with the table name, usable where a query names more than one table.
	 */
	public static final String FULL_ID = "table_user_videos.id";
	public static final String FULL_CHANNEL_ID = "table_user_videos.channel_id";
	public static final String FULL_DATA = "table_user_videos.data";
	
	public void setIsDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
		if(this.isDownloaded) this.isPreparing = false; 
	}
	
	public boolean isDownloaded() {
		return isDownloaded;
	}
	
	public void setIsPreparing(boolean isPreparing) {
		this.isPreparing = isPreparing;
		if(this.isPreparing) this.isDownloaded = false; 
	}
	
	public boolean isPreparing() {
		return isPreparing;
	}
	
	public static final String TABLE_USER_VIDEOS = "table_user_videos";

	/**
	 * No primary key or unique constraint is declared, so the table itself does not stop two rows
	 * with the same id and channel_id.
	 */
	public static final String SQL_USER_VIDEOS = "CREATE TABLE " + TABLE_USER_VIDEOS + " (" +
	           "id INTEGER," +		// 0
	           "channel_id INTEGER," +		// 1
	           "data BLOB," +		// 2
	           "time INTEGER" +		// 3
	           ");";
}
