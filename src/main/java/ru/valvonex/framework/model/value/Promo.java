/*
 * Promo is a JSON-mapped record of a promotional item. Each field tagged with @Value names the
 * JSON key it maps to, taken from the string constants declared beside it. The afterCreateFromJson
 * override then fills image from the nested "images" object, and getImage1024 exposes that image's
 * path.
 */
package ru.valvonex.framework.model.value;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class Promo extends GrandValue {

    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static final String ID = "id";
    public static final String CONTENT_ID = "content_id";
    public static final String KIND = "kind";
    public static final String TEXT = "text";
    public static final String LINK = "link";
    public static final String WEIGHT = "weight";
    public static final String TITLE = "title";
    public static final String PX_AUDIT = "px_audit";
    public static final String IMG_ARRAY = "images";
    /**
     * This key is looked up inside the "images" object, not at the top level of the promo JSON.
     */
    public static final String IMG_1024 = "1024x449";
    public static final String DATE_END = "date_end";
    public static final String DATE_START = "date_start";
    public static final String HD_AVAILABLE = "hd_available";
    public static final String CONTENT_PAID_TYPE = "content_paid_type";
    public static final String MOBILE_PROMO_TYPE_ID = "mobile_promo_type_id";
    public static final String RESTRICT = "restrict";

    @Value(key = ID)
    public String id = null;

    @Value(key = CONTENT_ID)
    public String content_id = null;

    @Value(key = KIND)
    public int kind = 0;

    @Value(key = TEXT)
    public String text = null;

    @Value(key = LINK)
    public String link = null;

    @Value(key = WEIGHT)
    public int weight = 0;

    @Value(key = TITLE)
    public String title = null;

    @Value(key = PX_AUDIT)
    public String[] px_audit = null;

    /**
     * Has no initializer, so it is null until afterCreateFromJson finds an "images" entry for the
     * 1024x449 size.
     */
    @Value
    public Image image;

    /**
     * Both dates are kept as the raw strings from the JSON and are not parsed here.
     */
    @Value(key = DATE_END)
    public String date_end = null;

    @Value(key = DATE_START)
    public String date_start = null;

    @Value(key = HD_AVAILABLE)
    public boolean hd_available = false;

    @Value(key = RESTRICT)
    public int restrict = 0;

    @Value(key = CONTENT_PAID_TYPE)
    public String content_paid_type = null;

    /**
     * Unlike the other ints, this has no explicit initializer, but it still defaults to 0.
     */
    @Value(key = MOBILE_PROMO_TYPE_ID)
    public int mobile_promo_type_id;

    public static final BaseCreator<Promo> CREATOR = GrandValue.getCreator(Promo.class);

    /**
     * Returns null whenever image is unset, for example when the JSON had no "images" object or
     * that object lacked the 1024x449 entry.
     */
    public String getImage1024() {
        return image != null ? image.path : null;
    }

    @Override
    public void afterCreateFromJson(final JSONObject json) throws JSONException {
        // has() is also true for an explicit JSON null, so isNull() is checked too. If "images" is
        // missing or null, image keeps its current value.
        if(json.has(IMG_ARRAY) && !json.isNull(IMG_ARRAY)) {
            // getJSONObject throws JSONException if "images" holds a non-object value such as an
            // array, and that exception leaves this method.
            JSONObject img_array = json.getJSONObject(IMG_ARRAY);
            // Only the 1024x449 variant is read. Any other sizes under "images" are ignored.
            if(img_array.has(IMG_1024) && !img_array.isNull(IMG_1024)) {
                // Replaces any earlier image with an Image built from the nested object by
                // GrandValue.createFromJson.
                image = GrandValue.createFromJson(img_array.getJSONObject(IMG_1024), Image.class);
            }
        }
    }
}
