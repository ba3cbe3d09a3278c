/*
 * Describes the playback details of one video: titles, compilation, genre and category id lists, a
 * midroll list, analytics ids, an overlay link, a watched-percentage threshold, the credits start,
 * a pauseroll limit, the duration, and the playable and preview files. Each field carries an
 * @Value key from the constants below and starts from a default value. The class declares no
 * parsing or parcel code of its own, and its CREATOR comes from GrandValue.getCreator for this
 * class.
 */
package ru.valvonex.framework.model.value;

import android.os.Parcelable;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class VideoFull extends GrandValue {

	@Value(key = COMPILATION_ID)
	public int compilation_id;

	@Value(key = TITLE)
	public String title = null;
	/**
	 * Here compilation is a String under the same "compilation" key that Video maps to an int.
	 */
	@Value(key = COMPILATION)
	public String compilation = null;

	@Value(key = SHARING_DISABLE)
	public boolean sharing_disabled = false;

	@Value(key = GENRY_IDS)
	public int[] genry_ids = null;
	@Value(key = CATEGORY_IDS)
	public int[] category_ids = null;
	@Value(key = MIDROLL)
	public int[] midroll = null;

	@Value(key = GOOGLE_ANALYTICS_ID)
	public String google_analytics_id = null;

	@Value(key = TNS_ID)
	public String tns_id = null;

	/**
	 * Ссылка из которой брать оверлей во время воспроизведения контента.
	 */
	@Value(key = COPYRIGHT_OVERLAY)
	public String copyright_overlay = null;

	/**
	 * Процент досмотра контента, при котором он становится просмотрен.
	 */
	@Value(key = PERCENT_TO_MARK)
	public float percent_to_mark = 0;

	/**
	 * Время начала титров.
	 */
	@Value(key = CREDITS_BEGIN_TIME)
	public int credits_begin_time = 0;

	/**
	 * Максимальное количество паузроллов за раз.
	 */
	@Value(key = MAX_PAUSEROLLS)
	public int max_pauserolls = -1;

	/**
	 * Продолжительность видео
	 */
	@Value(key = DURATION)
	public int duration = 0;

	@Value(key = FILES)
	public IviFile[] files = null;

	@Value(key = PREVIEW)
	public IviFile[] preview = null;

	/**
	 * CREATOR is built from the class object, so, unlike Video, this class declares no constructor
	 * taking a Parcel or JSON.
	 */
	public static final Parcelable.Creator<VideoFull> CREATOR = getCreator(VideoFull.class);

	public static final String COMPILATION_ID = "compilation_id";

	public static final String COMPILATION = "compilation";
	public static final String SHARING_DISABLE = "sharing_disabled";

	public static final String GENRY_IDS = "genry_ids";
	public static final String CATEGORY_IDS = "category_ids";

	public static final String MIDROLL = "midroll";

	public static final String GOOGLE_ANALYTICS_ID = "google_analytics_id";
	public static final String TNS_ID = "tns_id";

	public static final String COPYRIGHT_OVERLAY = "copyright_overlay";

	public static final String PERCENT_TO_MARK = "percent_to_mark";

	public static final String CREDITS_BEGIN_TIME = "credits_begin_time";

	public static final String MAX_PAUSEROLLS = "max_pauserolls";

	public static final String TITLE = "title";

	public static final String DURATION = "duration";
	public static final String FILES = "files";
	public static final String PREVIEW = "preview";

}
