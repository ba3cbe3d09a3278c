/*
 * Holds one catalogue video item (ids, titles, episode and season, ratings, genres, categories,
 * poster and thumbnail images, paid type) and moves it between three forms: a JSON object, an
 * Android Parcel and plain fields. The JSON constructor and toJSON form the JSON path, and the
 * Parcel constructor and writeToParcel form the parcel path. CREATOR hands both constructors to
 * callers that build a Video by type. afterCreateFromJson rebuilds the two images and the isVideo
 * flag from the raw JSON. The remaining methods derive paid-type checks, image URLs, a watched
 * flag and a comma-decimal rating string from the fields.
 */
package ru.valvonex.framework.model.value;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.IContent;
import ru.valvonex.framework.model.Value;

public class Video extends GrandValue implements IContent{

    @Value(key = COMPILATION)
    public int compilation;

    /**
     * номер эпизода (только для сериалов)
     */
    @Value(key = EPISODE)
    public int episode;

    /**
     * номер сезона (только для сериалов)
     */
    @Value(key = SEASON)
    public int season;

    @Value(key = ID)
    public int id;

    @Value(key = TITLE)
    public String title;

    @Value(key = CATEGORIES)
    public long categories[];

    @Value(key = GENRE)
    public int genres[];
    @Value(key = COUNTRY)
    public long country;

    @Value(key = DESCRIPTION)
    public String description;

    @Value(key = YEAR)
    public int year;

    @Value(key = IVI_RATING)
    public float ivi_rating;

    @Value(key = KP_RATING)
    public float kp_rating;

    @Value(key = IMDB_RATING)
    public float imdb_rating;

    @Value
    public Image poster_originals;

    @Value
    public Image thumb_originals;

    @Value(key = DURATION_MINUTES)
    public int duration_minutes;

    /**
     * kind decides isVideo: any value up to 1 marks a video, and -1 is what the default
     * constructor sets.
     */
    @Value(key = "kind")
    public int kind;

    @Value
    public boolean isVideo;

    /**
     * прогресс просмотра, если 0, то ничего не просматривал
     */
    public int watch_time;

    @Value(key = "title_string")
    public String titleString;

    @Value(key = CONTENT_PAID_TYPE)
    public String content_paid_type;

    /**
     * Episode and season start at -1 (DEFAULT_EPISODE, DEFAULT_SEASON), kind starts at -1 and
     * isVideo starts true, which agrees with kind <= 1.
     */
    public Video() {
        compilation = 0;
        episode = DEFAULT_EPISODE;
        season = DEFAULT_SEASON;
        id = 0;
        title = null;
        categories = null;
        genres = null;
        country = 0;
        description = null;
        year = 0;
        ivi_rating = 0;
        kp_rating = 0;
        imdb_rating = 0;
        poster_originals = null;
        thumb_originals = null;
        duration_minutes = 0;
        kind = -1;
        isVideo = true;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * mirrored on the other, or every later value is read from the wrong bytes. watch_time and
     * titleString, which the JSON constructor leaves unset, are restored here.
     */
    public Video(final Parcel in) {
        super();
        compilation = in.readInt();
        id = in.readInt();
        episode = in.readInt();
        season = in.readInt();
        year = in.readInt();
        kind = in.readInt();
        duration_minutes = in.readInt();
        watch_time = in.readInt();
        ivi_rating = in.readFloat();
        kp_rating = in.readFloat();
        imdb_rating = in.readFloat();
        country = in.readLong();
        isVideo = readBoolean(in);
        titleString = in.readString();

        title = in.readString();
        content_paid_type = in.readString();
        description = in.readString();
        genres = in.createIntArray();
        categories = in.createLongArray();
        poster_originals = in.readParcelable(Image.class.getClassLoader());
        thumb_originals = in.readParcelable(Image.class.getClassLoader());
    }

    public Video(final JSONObject json_object) {
        super();
        compilation = json_object.optInt(COMPILATION);
        id = json_object.optInt(ID);
        // A missing episode or season falls back to -1, while the other missing numbers become 0
        // through optInt.
        episode = json_object.optInt(EPISODE, DEFAULT_EPISODE);
        season = json_object.optInt(SEASON, DEFAULT_SEASON);
        year = json_object.optInt(YEAR);
        duration_minutes = json_object.optInt(DURATION_MINUTES);
        kind = json_object.optInt("kind");
        // optDouble with default 0 keeps a missing rating at 0 rather than NaN, and the double is
        // narrowed to float.
        ivi_rating = (float) json_object.optDouble(IVI_RATING, 0);
        kp_rating = (float) json_object.optDouble(KP_RATING, 0);
        imdb_rating = (float) json_object.optDouble(IMDB_RATING, 0);
        country = json_object.optLong(COUNTRY);

        title = jsonOptString(json_object, TITLE);
        content_paid_type = jsonOptString(json_object, CONTENT_PAID_TYPE);
        description = jsonOptString(json_object, DESCRIPTION);
        genres = jsonGetIntArray(json_object, GENRE);
        categories = jsonGetLongArray(json_object, CATEGORIES);

        // Only the first element of the poster array is used; a missing, non-array or empty value
        // leaves the poster null.
        final JSONArray poster_array = json_object.optJSONArray(POSTER);
        poster_originals = (poster_array != null && poster_array.length() > 0) ? new Image(poster_array.optJSONObject(0)) : null;

        final JSONArray thumb_array = json_object.optJSONArray(THUMB);
        thumb_originals = (thumb_array != null && thumb_array.length() > 0) ? new Image(thumb_array.optJSONObject(0)) : null;

        // kind is 0 when its key is absent, so such an item counts as a video; kind 2, for
        // example, gives false.
        isVideo = kind <= 1;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // Writes the keys the JSON constructor reads, except categories; watch_time and
        // titleString are not written either.
        JSONObject json_object = new JSONObject();
        json_object.put(COMPILATION, compilation);
        json_object.put(ID, id);
        json_object.put(EPISODE, episode);
        json_object.put(SEASON, season);
        json_object.put(YEAR, year);
        json_object.put(DURATION_MINUTES, duration_minutes);
        json_object.put("kind", kind);
        json_object.put(IVI_RATING, ivi_rating);
        json_object.put(KP_RATING, kp_rating);
        json_object.put(IMDB_RATING, imdb_rating);
        json_object.put(COUNTRY, country);

        // org.json's put removes a key whose value is null, so a null title, paid type or
        // description is simply absent from the output.
        json_object.put(TITLE, title);
        json_object.put(CONTENT_PAID_TYPE, content_paid_type);
        json_object.put(DESCRIPTION, description);
        json_object.put(GENRE, toJsonArray(genres));
        // Each image is wrapped in a one-element array so the output has the same shape that the
        // constructor and afterCreateFromJson read from index 0.
        if (poster_originals != null) {
            json_object.put(POSTER, toJsonArray(new JSONObject[]{poster_originals.toJSON()}));
        }
        if (thumb_originals != null) {
            json_object.put(THUMB, toJsonArray(new JSONObject[]{thumb_originals.toJSON()}));
        }

        return json_object;
    }

    public static final BaseCreator<Video> CREATOR = new BaseCreator<Video>() {
        @Override
        public Video createFromParcel(final Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(final int size) {
            return new Video[size];
        }

        @Override
        public Video createFromJson(final JSONObject json_object) {
            return new Video(json_object);
        }
    };

    /**
     * The write order here must stay in step with the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(compilation);
        dest.writeInt(id);
        dest.writeInt(episode);
        dest.writeInt(season);
        dest.writeInt(year);
        dest.writeInt(kind);
        dest.writeInt(duration_minutes);
        dest.writeInt(watch_time);
        dest.writeFloat(ivi_rating);
        dest.writeFloat(kp_rating);
        dest.writeFloat(imdb_rating);
        dest.writeLong(country);
        writeBoolean(dest, isVideo);
        dest.writeString(titleString);
        dest.writeString(title);
        dest.writeString(content_paid_type);
        dest.writeString(description);
        dest.writeIntArray(genres);
        dest.writeLongArray(categories);
        dest.writeParcelable(poster_originals, 0);
        dest.writeParcelable(thumb_originals, 0);
    }

    public static final String COMPILATION = "compilation";
    public static final String EPISODE = "episode";
    public static final String SEASON = "season";
    public static final String YEAR = "year";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";

    /**
     * -1 marks an item that is not part of a series.
     */
    public static final int DEFAULT_EPISODE = -1;
    public static final int DEFAULT_SEASON = -1;

    public static final String ID = "id";
    public static final String GENRE = "genres";
    public static final String CATEGORIES = "categories";
    public static final String COUNTRY = "country";
    public static final String IVI_RATING = "ivi_rating_10";
    public static final String KP_RATING = "kp_rating";
    public static final String IMDB_RATING = "imdb_rating";
    public static final String THUMB = "thumb_originals";
    public static final String POSTER = "poster_originals";
    public static final String DURATION_MINUTES = "duration_minutes";

    public static final String CONTENT_PAID_TYPE = "content_paid_type";

    @Override
    public void afterCreateFromJson(final JSONObject json_object) throws JSONException {
        if (json_object.has(POSTER) && !json_object.isNull(POSTER)) {
            final JSONArray poster_array = json_object.getJSONArray(POSTER);
            if (poster_array.length() > 0) {
                poster_originals = GrandValue.createFromJson(poster_array.getJSONObject(0), Image.class);
            }
        }
        if (json_object.has(THUMB) && !json_object.isNull(THUMB)) {
            final JSONArray thumb_array = json_object.getJSONArray(THUMB);
            if (thumb_array.length() > 0) {
                thumb_originals = GrandValue.createFromJson(thumb_array.getJSONObject(0), Image.class);
            }
        }

        isVideo = kind <= 1;
    }

    /**
     * Counts SVOD and TVOD as paid; EST, AVOD and a null type return false.
     */
    public boolean isPayd() {
        return "SVOD".equals(content_paid_type) || "TVOD".equals(content_paid_type);
    }

    public String getPosterOriginal() {
        return poster_originals != null ? poster_originals.path : null;
    }

    /**
     * Appends part to the poster path; for example, path "abc" with part "/300x450/" gives
     * "abc/300x450/". The result is null when there is no poster.
     */
    public String getPoster(final String part) {
        final String poster = getPosterOriginal();
        return poster == null ? null : poster + part;
    }

    public String getThumbOriginals() {
        return thumb_originals != null ? thumb_originals.path : null;
    }

    public String getThumb(final String part) {
        final String thumb = getThumbOriginals();
        return thumb == null ? null : thumb + part;
    }

    /**
     * Truncates the value to one decimal and joins the digits with a comma: 7.86f times 10 gives
     * 78, so the result is "7,8".
     */
    public static String normalizeFloat(final float value) {
        final int int_part = (int) (value * 10);
        return int_part / 10 + "," + int_part % 10;
    }

    /**
     * watch_time is divided by 60 with integer division and compared with one less than the
     * duration. Duration 90 and watch_time 5340 give 89 >= 89, which is true. With duration 0, any
     * non-negative watch_time counts as watched.
     */
    public boolean isWatched() {
        return watch_time / 60 >= duration_minutes - 1;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Only AVOD counts as free, so a null type is neither free nor paid.
     */
    @Override
    public boolean isFree() {
        return "AVOD".equals(content_paid_type);
    }

    public boolean isTvod() {
        return "TVOD".equals(content_paid_type);
    }

    public boolean isSvod() {
        return "SVOD".equals(content_paid_type);
    }

    public boolean isEst() {
        return "EST".equals(content_paid_type);
    }
}
