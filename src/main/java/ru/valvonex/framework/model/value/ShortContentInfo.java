/*
 * Holds one catalogue content item, either a single video or a compilation, and builds it from a
 * JSON object, an Android Parcel or an existing Video. It writes the item back out to a Parcel or
 * to JSON. The Parcel constructor and writeToParcel must handle fields in the same order, or every
 * later field is read into the wrong slot. In the JSON path, isVideo decides whether a Video or a
 * Complation is built, and the poster comes from the video's original poster or the compilation's
 * first thumbnail. The date formats and the poster suffix are static, so all instances share them.
 */
package ru.valvonex.framework.model.value;

import android.os.Parcel;
import android.text.TextUtils;

import com.hippoapp.asyncmvp.core.Presenter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.FrameworkResources;
import ru.valvonex.framework.model.BaseContentInfo;
import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.utils.ArrayUtils;
import ru.valvonex.framework.utils.L;

public class ShortContentInfo extends BaseContentInfo implements Comparable<ShortContentInfo> {
	/**
	 * JSON key names for the item's fields; the JSON constructor and toJSON spell the same keys as
	 * string literals, so a rename has to be made in those places too.
	 */
	public static final String					ADDITIONAL_DATA		= "additional_data";
	public static final String					BRANDING			= "branding";
	public static final String					BUDGET				= "budget_million";
	public static final String					CATEGORIES			= "categories";
	public static final String					COMPILATION			= "compilation";
	public static final String					COMPILATION_TITLE	= "compilation_title";
	public static final String					COUNTRY				= "country";
	public static final String					EPISODE				= "episode";
	public static final String					GENRES				= "genres";
	public static final String					HD_AVAILABLE		= "hd_available";
	public static final String					HRU					= "hru";
	public static final String					IMDB_RATING			= "imdb_rating";
	public static final String					IVI_ID				= "ivi_id";
	public static final String					IVI_RATING			= "ivi_rating_10";
	public static final String					IVI_RATING_10		= "ivi_rating_10";
	public static final String					KP_RATING			= "kp_rating";
	public static final String					PRODUCTS			= "products";
	public static final String					RACES				= "races";
	public static final String					RESTRICT			= "restrict";
	public static final String					SBOR				= "gross_world_million";
	public static final String					SEASON				= "season";
	public static final String					SEASONS				= "seasons";
	public static final String					SEASONS_COUNT		= "seasons_count";
	public static final String					TOTAL_CONTENTS		= "total_contents";
	public static final String					UNAVALIBLE			= "unavailable_on_current_subsite";
	public static final String					WATCH_DATE			= "watch_date";
	public static final String					WINS				= "wins";
	public static final String					YEARS				= "years";

	public int									ivi_id				= 0;
	public float								ivi_rating			= 0.0f;
	public float								kp_rating			= 0.0f;
	public float								imdb_rating			= 0.0f;
	public float								ivi_rating_10		= 0.0f;
	public String								hru;
	public int									genres[];
	public int									years[];
	public int									categories[];
	/**
	 * Stays -1 only for items built with the no-argument constructor or copied; the JSON
	 * constructor uses optInt, which gives 0 when "country" is absent.
	 */
	public int									country				= -1;
	public int									seasons_count			= 0;
	public int									total_contents		= 0;
	public int									seasons[];
	public Product[] 							products			= null;
	public String[]								content_paid_types;
	public Branding[]                             brandingArray         = null;
	public Branding                               branding            = null;
	public boolean									isPurchased			= false;
	/**
	 * These three paging fields are never read from JSON; they survive only through the Parcel,
	 * and copy() sets currentLoadSeason from the first season.
	 */
	public int									currentStartSerial	= -1;
	public int									countSerialsLoad	= 40;
	public int									currentLoadSeason	= 0;
	public int									wins				= 0;
	public int									races				= 0;
	public String								budget_million		= null;
	public String								gross_world_million	= null;
	public String								watch_date			= null;
	public static final int						DEFAULT_COMPILATION = -1;
	/**
	 * A JSON object without "compilation" leaves this at DEFAULT_COMPILATION (-1) rather than 0.
	 */
	public int									compilation			= DEFAULT_COMPILATION;
	public int									season				= -1;
	public int									episode				= -1;
	public boolean                              unavailable_on_current_subsite = false;
	public MovieRecomendationInfo				recommendationInfo;
	public AdditionalDataInfo[]                 additional_data;
	public boolean                              hd_available                   = false;
    public int                                  restrict                       = -1;
public	String poster;
    /**
     * если контент является сборкой, то информация о ней будет здесь
     */
	public Complation 	complation;
	public boolean inQueue = false;
	/**
	 * Filled only by the JSON constructor, from watch_date, once the date parses.
	 */
	public String watch_date_formated = null;

	public String titleString = "";
	public String compilation_title = null;

	public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("ru"));
	/**
	 * format reads the server's timestamp and formatOut renders it for display as day, full
	 * Russian month name and year, for example 2015-03-05 14:20:00 becomes 05, the month name,
	 * 2015.
	 */
	public static SimpleDateFormat formatOut = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru"));

	public ShortContentInfo() {
	}

	/**
	 * Reads the base-class state first, then this class's fields in exactly the order
	 * writeToParcel writes them: ints, floats, strings, booleans, int arrays, then the nested
	 * parcelables and typed arrays.
	 */
	public ShortContentInfo(final Parcel source){
		super(source);
		ivi_id				= source.readInt();
		seasons_count			= source.readInt();
		total_contents		= source.readInt();
		currentStartSerial	= source.readInt();
		countSerialsLoad	= source.readInt();
		currentLoadSeason	= source.readInt();
		wins				= source.readInt();
		races				= source.readInt();
		compilation			= source.readInt();
		season				= source.readInt();
		episode				= source.readInt();
		country             = source.readInt();
		restrict			= source.readInt();
		ivi_rating			= source.readFloat();
		kp_rating			= source.readFloat();
		imdb_rating			= source.readFloat();
		ivi_rating_10		= source.readFloat();
		hru					= source.readString();
		poster				= source.readString();
		titleString			= source.readString();
		budget_million		= source.readString();
		gross_world_million	= source.readString();
		watch_date			= source.readString();
		watch_date_formated = source.readString();
		compilation_title = source.readString();

		unavailable_on_current_subsite = readBoolean(source);
		hd_available        = readBoolean(source);
		inQueue = readBoolean(source);

		seasons = source.createIntArray();

		genres 		= source.createIntArray();
		years 		= source.createIntArray();
		categories 		=  source.createIntArray();

		// Each nested parcelable is read with a class loader so that its CREATOR can be found.
		complation = source.readParcelable(Complation.class.getClassLoader());
		recommendationInfo = source.readParcelable(RecomendationInfo.class.getClassLoader());
		branding = source.readParcelable(Branding.class.getClassLoader());
		products = source.createTypedArray(Product.CREATOR);
		additional_data = source.createTypedArray(AdditionalDataInfo.CREATOR);
	}
	/**
	 * Missing numeric keys fall back to 0 through optInt and optDouble unless another default is
	 * given. Both ivi_rating and ivi_rating_10 are read from the same "ivi_rating_10" key.
	 */
	public ShortContentInfo(JSONObject object) {
		super(object);
		// The null fallback keeps hru null instead of an empty string when the key is absent.
		hru = object.optString("hru", null);
		ivi_id = object.optInt("ivi_id");
		ivi_rating = (float) object.optDouble("ivi_rating_10", 0.0);
		ivi_rating_10 = (float) object.optDouble("ivi_rating_10", 0.0);
		kp_rating = (float) object.optDouble("kp_rating", 0.0);
		imdb_rating = (float) object.optDouble("imdb_rating", 0.0);
		races = object.optInt("races");
		wins = object.optInt("wins");
		budget_million = jsonOptString(object, "budget_million");
		gross_world_million = jsonOptString(object, "gross_world_million");
		compilation_title = jsonOptString(object, "compilation_title");
		watch_date = jsonOptString(object, "watch_date");
		compilation = object.optInt("compilation", DEFAULT_COMPILATION);
		season = object.optInt("season", -1);
		episode = object.optInt("episode", -1);
		unavailable_on_current_subsite = object.optBoolean("unavailable_on_current_subsite");
		hd_available = object.optBoolean("hd_available");
		categories    =  jsonGetIntArray(object, "categories");
		restrict   = object.optInt("restrict");
		years    =  jsonGetIntArray(object, "years");
		genres    =   jsonGetIntArray(object, "genres");
		country = object.optInt("country");
		total_contents = object.optInt("total_contents");
		seasons_count = object.optInt("seasons_count");
		seasons = jsonGetIntArray(object, "seasons");
		products      = jsonGetTypedArray(object, "products", Product.CREATOR);
		brandingArray = jsonGetTypedArray(object, "branding", Branding.CREATOR);
		additional_data = jsonGetTypedArray(object, "additional_data", AdditionalDataInfo.CREATOR);
		// kind comes from the base constructor; when it is not -1 it overrides isVideo (1 means
		// video), otherwise isVideo keeps what super(object) set.
		if(kind != -1) isVideo = kind == 1;
		if (isVideo){
			// The Video is parsed from the same JSON object. poster is computed only after video
			// is assigned because getPoster reads video.poster_originals. The episode from the
			// video replaces the one read above.
			video = new Video(object);
			video.content_paid_type = content_paid_type;
			poster = getPoster();
			episode = video.episode;
		}else{
			// A non-video item is treated as a compilation; fillFromComplation sets the poster
			// from its first thumbnail.
			complation = new Complation(object);
			fillFromComplation(complation);
		}
		// drop the last two characters of the amounts
		if(budget_million != null &&  budget_million.length() > 2) budget_million = budget_million.substring(0, budget_million.length() - 2);
		if(gross_world_million != null &&  gross_world_million.length() > 2) gross_world_million = gross_world_million.substring(0, gross_world_million.length() - 2);
	    // Replacing 'T' turns a value like "2015-03-05T14:20:00" into "2015-03-05 14:20:00" to
	    // match format. On a parse error the exception is logged and watch_date_formated stays
	    // null, while watch_date keeps the modified text.
	    if(watch_date != null) {
            watch_date = watch_date.replace('T', ' ');
            try {
                Date date = format.parse(watch_date);
                watch_date_formated = formatOut.format(date);
            }catch (ParseException e) {L.ee(e);}
        }
		// Only the first branding entry becomes the active branding; the whole array is kept for
		// toJSON.
		if (!ArrayUtils.isEmpty(brandingArray)){
			branding = brandingArray[0];
		}
	}

	/**
	 * Builds a lighter item from an already loaded Video, copying ids, texts, ratings, episode,
	 * duration, compilation and paid type. poster is derived after this.video is set, since
	 * getPoster reads it.
	 */
	public ShortContentInfo(Video video){
		id = video.id;
		title = video.title;
		description = video.description;
		isVideo = video.isVideo;

		ivi_rating = video.ivi_rating;
		kp_rating = video.kp_rating;
		imdb_rating = video.imdb_rating;
		this.video = video;
		poster = getPoster();
		titleString = video.titleString;
		episode = video.episode;
		duration_minutes = video.duration_minutes;
		compilation = video.compilation;
		content_paid_type = video.content_paid_type;
		needreload= true;

	}

	/**
	 * Scans additional_data in order and returns the first entry whose type is "trailer", or null
	 * when the array is empty or has no such entry.
	 */
	public AdditionalDataInfo getTrailer() {
		if(!ArrayUtils.isEmpty(additional_data))
			for(AdditionalDataInfo data: additional_data){
				if(data.type.equals("trailer"))
					return data;
			}
		return null;
	}


	/**
	 * Both tests are base-class methods; either one makes the item count as a blockbuster.
	 */
	public boolean isBlockbuster() {
		return isEst() || isTvod();
	}

	/**
	 * Null when there is no video or the video has no original poster.
	 */
	public String getPosterOriginal(){
		return video != null && video.poster_originals != null ? video.poster_originals.path : null;
	}

	public String getPoster(){
		return getPoster(getDefaultSuffix());
	}

	/**
	 * Caches the poster suffix for all instances. getDefaultSuffix loads it from the application's
	 * string resource on first use through the Presenter's context, and reloads it on each call
	 * while it is still empty.
	 */
	public static String suffix = null;

	/**
	 * The postfix is appended directly with no separator, and a missing original path gives null
	 * instead of a bare suffix.
	 */
	public String getPoster(final String postfix){
		final String posterPath = getPosterOriginal();
		return posterPath == null ? null : posterPath + postfix;
	}

	private String getDefaultSuffix(){
		if (TextUtils.isEmpty(suffix)) {
			suffix = Presenter.getInst().getApplicationContext().getString(FrameworkResources.R.string.poster_suffix);
		}
		return suffix;
	}

	/**
	 * Uses only the compilation's first thumbnail; null when there is no compilation, the array is
	 * empty or that first entry is null.
	 */
	public String getThumbOriginal(){
		if (complation != null && !ArrayUtils.isEmpty(complation.thumbnails)){
			final Image thumb = complation.thumbnails[0];
			if (thumb != null){
				return  thumb.path;
			}
		}
		return null;
	}

	public String getThumb(){
		return getThumb(getDefaultSuffix());
	}

	public String getThumb(final String postfix){
		final String thumb = getThumbOriginal();
		return thumb == null ? null : thumb + postfix;
	}

	/**
	 * complation must be assigned before getThumb runs, because getThumb reads this.complation
	 * rather than the argument.
	 */
	public void fillFromComplation(Complation complation){
		this.complation = complation;
		poster = getThumb();
	}


	/**
	 * All four rating getters format through Video.normalizeFloat, so ratings display the same way
	 * here and on Video.
	 */
	public String getNormalizedRatingKp(){
		return Video.normalizeFloat(kp_rating);
	}
	public String getNormalizedRatingImdb(){
		return Video.normalizeFloat(imdb_rating);
	}
	public String getNormalizedRatingIvi(){
		return Video.normalizeFloat(ivi_rating);
	}
	public String getNormalizedRatingIvi10(){ return Video.normalizeFloat(ivi_rating_10);
	}

	/**
	 * Formats the gross for display, for example "150" becomes "$150 млн"; null passes through as
	 * null.
	 */
	public String getSbors(){
		return gross_world_million == null ? null : "$" + gross_world_million + " млн";

	}
	public String getBudget(){
		return budget_million == null ? null : "$" + budget_million + " млн";
	}

	/**
	 * Copies fields one by one by reference, so arrays, products, video and complation end up
	 * shared between both objects. Fields not listed here are left unchanged in to, among them
	 * genres, years, categories, country, ivi_rating_10, hd_available, inQueue, additional_data
	 * and brandingArray.
	 */
	public static void copy( ShortContentInfo to, ShortContentInfo from){
		to.products			= from.products;
		to.content_paid_type= from.content_paid_type;
		to.unavailable_on_current_subsite = from.unavailable_on_current_subsite;
		to.hru				= from.hru;
		to.watch_date = from.watch_date;
		to.watch_date_formated = from.watch_date_formated;
		to.episode = from.episode;
		to.season = from.season;
		to.compilation = from.compilation;
		to.gross_world_million = from.gross_world_million;
		to.budget_million = from.budget_million;
		to.wins = from.wins;
		to.races = from.races;
		to.id = from.id;
		to.title = from.title;
		to.titleString = from.titleString;
		to.description = from.description;

		to.isVideo = from.isVideo;
		to.year = from.year;
		to.video = from.video;
		to.complation = from.complation;
		to.seasons = from.seasons;
		to.seasons_count = from.seasons_count;
		to.total_contents = from.total_contents;
		to.watch_time = from.watch_time;
		to.duration_minutes = from.duration_minutes;

		to.ivi_id = from.ivi_id;
		to.poster = from.poster;
		to.kp_rating = from.kp_rating;
		to.imdb_rating = from.imdb_rating;
		to.ivi_rating = from.ivi_rating;
		to.video = from.video;
		to.branding = from.branding;
		to.recommendationInfo = from.recommendationInfo;
		to.restrict = from.restrict;
		to.compilation_title = from.compilation_title;

		// Starts season loading at the first listed season; seasons {2, 3} set currentLoadSeason
		// to 2, and a null or empty array leaves it unchanged.
		if(to.seasons != null && to.seasons.length > 0) {
			to.currentLoadSeason = to.seasons[0];
		}
	}




	public enum PaidType{
		PAID,
		NONPAID,
		ALL,
		BLOCKBASTERS,
		SUBSCRIPTIONS
	}

	/**
	 * The first product, or null when there are none.
	 */
	public Product getProduct(){
		return ArrayUtils.isEmpty(products) ? null : products[0];
	}

	/**
	 * Returns the first product whose product_type equals the argument exactly, or null when none
	 * matches or the list is empty.
	 */
	public Product getProduct(String product_type) {
		Product result = null;
		if (ArrayUtils.isEmpty(products)) return null;
		for (Product product : products) {
			if (product.product_type.equals(product_type)) {
				result = product;
				break;
			}
		}
		return result;
	}

	/**
	 * Starts from the first product and replaces it only on a strictly lower price, so ties keep
	 * the earlier one: prices 299, 199, 199 pick the product at index 1.
	 */
	public Product getCheapestProduct() {
		Product result = null;
		if (!ArrayUtils.isEmpty(products)) {
			result = products[0];
			for (Product product : products) {
				if (product.product_price < result.product_price)
					result = product;
			}
		}

		return result;
	}

	/**
	 * Falls back to 0 when the item has no products.
	 */
	public int getMinPrice(){
		final Product p = getCheapestProduct();
		return p != null ? p.product_price : 0;
	}

	@Override
	public int compareTo(ShortContentInfo contentInfo) {
		return contentInfo.id > id ? -1 : contentInfo.id == id ? 0 : 1;
	}

	   @Override
	   public void writeToParcel(Parcel destination, int flags){
			super.writeToParcel(destination, flags);

			destination.writeInt(ivi_id);
			destination.writeInt(seasons_count);
			destination.writeInt(total_contents);
			destination.writeInt(currentStartSerial);
			destination.writeInt(countSerialsLoad);
			destination.writeInt(currentLoadSeason);
			destination.writeInt(wins);
			destination.writeInt(races);
			destination.writeInt(compilation);
			destination.writeInt(season);
			destination.writeInt(episode);
			destination.writeInt(country);
			destination.writeInt(restrict);
			destination.writeFloat(ivi_rating);
			destination.writeFloat(kp_rating);
			destination.writeFloat(imdb_rating);
			destination.writeFloat(ivi_rating_10);
			destination.writeString(hru);
			destination.writeString(poster);
			destination.writeString(titleString);
			destination.writeString(budget_million);
			destination.writeString(gross_world_million);
			destination.writeString(watch_date);
			destination.writeString(watch_date_formated);
			destination.writeString(compilation_title);
			writeBoolean(destination,unavailable_on_current_subsite);
			writeBoolean(destination, hd_available);
			writeBoolean(destination, inQueue);

			destination.writeIntArray(seasons);

			destination.writeIntArray(genres);
			destination.writeIntArray(years);
			destination.writeIntArray(categories);

			destination.writeParcelable(complation, 0);
			destination.writeParcelable(recommendationInfo, 0);
			destination.writeParcelable(branding, 0);
			destination.writeTypedArray(products, 0);
			destination.writeTypedArray(additional_data, 0);
		}

	   /**
	    * One creator serves both Parcel restoring and JSON parsing through the GrandValue base
	    * creator.
	    */
	   public static final GrandValue.BaseCreator<ShortContentInfo> CREATOR = new GrandValue.BaseCreator<ShortContentInfo>(){

			@Override
			public ShortContentInfo createFromParcel(Parcel source) {
				return new ShortContentInfo(source);
			}

			@Override
			public ShortContentInfo[] newArray(int size) {
				return new ShortContentInfo[size];
			}

		   @Override
		   public ShortContentInfo createFromJson(JSONObject json) {
			   return new ShortContentInfo(json);
		   }
		};

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject object = super.toJSON();
		object.put("hru", hru);
		object.put("ivi_id",ivi_id);
		object.put("ivi_rating_10", ivi_rating);
		object.put("ivi_rating_10", ivi_rating_10);
		object.put("kp_rating", kp_rating);
		object.put("imdb_rating", imdb_rating);
		object.put("races", races);
		object.put("wins", wins);
		object.put("budget_million", budget_million);
		object.put("gross_world_million", gross_world_million);
		object.put("compilation_title", compilation_title);
		object.put("watch_date", watch_date);
		object.put("compilation", compilation);
		object.put("season", season);
		object.put("episode", episode);
		object.put("unavailable_on_current_subsite", unavailable_on_current_subsite);
		object.put("hd_available", hd_available);

		object.put("categories", toJsonArray(categories));
		object.put("episode", episode);
    	object.put("restrict", restrict);
		object.put("years", toJsonArray(years));
		object.put("genres", toJsonArray(genres));
		object.put("country", country);
		object.put("total_contents", total_contents);
		object.put("seasons_count", seasons_count);
		object.put("seasons",toJsonArray(seasons));
		object.put("products", toJsonArray(products));
		object.put("branding", toJsonArray(brandingArray));
		object.put("additional_data", toJsonArray(additional_data));
		// The compilation's keys are merged into the same object rather than nested, because the
		// JSON constructor builds Complation from the top-level object.
		if(complation != null) {
			appendJsonObject(object, complation.toJSON());
		}
		return object;
	}
}
