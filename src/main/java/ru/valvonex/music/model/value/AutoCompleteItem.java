/*
 * Suggestion entry with an id, title and kind read from the keys below. GrandValue.getCreator
 * builds it from those @Value marks.
 */
package ru.valvonex.music.model.value;

import android.os.Parcelable;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class AutoCompleteItem extends GrandValue {

	@Value(key = ID)
	public int id;
	
	@Value(key = TITLE)
	public String title;
	
	@Value(key = KIND)
	public String kind;
	
	public static final Parcelable.Creator<AutoCompleteItem> CREATOR = getCreator(AutoCompleteItem.class);
	
	public static final String ID = "id";
	public static final String TITLE = "title";
    public static final String KIND = "kind";
}
