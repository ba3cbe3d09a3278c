/*
 * Value object whose type, title and remote_id come from the @Value keys. afterCreateFromJson then
 * parses from and to out of text timestamps into epoch milliseconds. A missing or null FROM or TO
 * key leaves that field as it was.
 */
package ru.valvonex.music.model.value;

import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class FvodOptions extends GrandValue {

	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String REMOTE_ID = "remote_id";
	
	/**
	 * The text is parsed with this pattern in the JVM's default time zone, so the same string
	 * gives different milliseconds on devices set to different zones.
	 */
	public static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",new Locale("ru"));
	
	public static final Parcelable.Creator<FvodOptions> CREATOR = getCreator(FvodOptions.class);

	@Value(key = TYPE)
	public String type;

	@Value(key = TITLE)
	public String title;

	@Value(key = REMOTE_ID)
	public int remote_id;

	@Value
	public long from;

	@Value
	public long to;

	@Override
	public void afterCreateFromJson(JSONObject jsonObject) throws JSONException {
		// One try covers both fields: an unparseable FROM throws before TO is read. Every
		// exception is dropped, so a bad value leaves the fields unchanged rather than failing the
		// whole object.
		try {
			if(jsonObject.has(FROM) && !jsonObject.isNull(FROM)) {
				GregorianCalendar from = new GregorianCalendar();
				from.setTime(SIMPLE_DATE_FORMAT.parse(jsonObject.getString(FROM)));
				this.from = from.getTimeInMillis();
			}
			
			if(jsonObject.has(TO) && !jsonObject.isNull(TO)) {
				GregorianCalendar to = new GregorianCalendar();
				to.setTime(SIMPLE_DATE_FORMAT.parse(jsonObject.getString(TO)));
				this.to = to.getTimeInMillis();
			}
		} catch(Exception e) {}
	}
}
