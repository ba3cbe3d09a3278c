/*
 * Artist value with id, name and extra_info that does its own parceling and JSON reading instead
 * of using GrandValue.getCreator. Its CREATOR serves both paths, and MusicInfo uses it to build
 * its musicArtists array.
 */
package ru.valvonex.music.model.value;

import android.os.Parcel;

import org.json.JSONObject;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class MusicArtist extends GrandValue {

	@Value(key = ID)
	public int id;

	@Value(key = EXTRA_INFO)
	public String extra_info;
	
	@Value(key = NAME)
	public String name;

	public MusicArtist() {
	}
	
	/**
	 * optInt and optString return 0 or an empty string for a key absent from the object.
	 */
	public MusicArtist(JSONObject jsonObject) {
		this.id = jsonObject.optInt(ID);
		this.extra_info = jsonObject.optString(EXTRA_INFO);
		this.name = jsonObject.optString(NAME);
	}
	
	/**
	 * Reads in the same order writeToParcel writes: the int id, then extra_info, then name.
	 * Changing one side without the other shifts every later field.
	 */
	public MusicArtist(Parcel in)
    {
    	id = in.readInt();
    	extra_info = in.readString();
    	name = in.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    	dest.writeInt(id);
    	dest.writeString(extra_info);
    	dest.writeString(name);
    }

    public static final GrandValue.BaseCreator<MusicArtist> CREATOR = new GrandValue.BaseCreator<MusicArtist>() {
        @Override
        public MusicArtist createFromParcel(Parcel source)
        {
            return new MusicArtist(source);
        }

        @Override
        public MusicArtist[] newArray(int size)
        {
            return new MusicArtist[size];
        }

        @Override
		public MusicArtist createFromJson(JSONObject jsonObject) {
			return new MusicArtist(jsonObject);
		}
    };
    
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String EXTRA_INFO = "extra_info";
}
