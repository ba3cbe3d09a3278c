/*
 * Holds one ad's settings, tracking-URL lists and media files, with fields bound to JSON keys
 * through @Value and a Parcelable creator from GrandValue. afterCreateFromJson rebuilds the audit
 * fields from the raw JSON, so a single string and an array both end up as String arrays. getSql
 * defines the local avd table, and getContentValues fills one row of it from this object plus
 * caller-supplied values.
 */
package ru.valvonex.framework.model.value;

import android.content.ContentValues;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.IAvdStatistics;
import ru.valvonex.framework.model.RpcAvdContext;
import ru.valvonex.framework.model.Value;

public class Avd extends GrandValue {

    public static final String TYPE_PREROLL = "preroll";
    public static final String TYPE_MIDROLL = "midroll";
    public static final String TYPE_PAUSEROLL = "pauseroll";
    public static final String TYPE_POSTROLL = "postroll";

    @Value
    public String addClick;
    @Value
    public String skipAdd;
    @Value(key = "campaign_id")
    public int campaign_id = 0;
    @Value(key = "order_id")
    public int order_id = 0;
    @Value(key = "duration")
    public int duration = 0;
    @Value(key = "can_skip")
    public boolean can_skip = false;
    @Value
    public int skipTime = 0;
    @Value(key = "show_move_adv_site")
    public boolean show_move_adv_site = false;
    @Value(key = "save_show")
    public boolean save_show = false;
    @Value(key = "id")
    public int id = 0;

    @Value
    public IAvdStatistics avdStatistics;
    @Value
    public RpcAvdContext context;

    @Value(key = "type")
    public String type;

    @Value(key = "link")
    public String link;
    @Value(key = "title")
    public String title;
    @Value(key = "content_type")
    public String content_type;

    @Value(key = "files")
    public IviFile[] files;

    @Value
    public boolean clicked = false;

    @Value
    public String linkText = "";

    @Value
    public String[] px_audit;

    @Value(key = "close_px_audit")
    public String close_px_audit;

    @Value
    public String[] px_vast_audit;

    @Value(key = "third_party_adv_xml_link")
    public String third_party_adv_xml_link;

    @Value
    public String[] click_tracking;

    @Value
    public String[] px_audit_25;

    @Value
    public String[] px_audit_50;

    @Value
    public String[] px_audit_75;

    @Value
    public String[] px_audit_100;

    @Value(key = "sec_to_mark")
    public int sec_to_mark = 0;
    @Value(key = "percent_to_mark")
    public int percent_to_mark = 0;

    public static final String CONTENT_TYPE_VAST = "vast";
    public static final String CONTENT_TYPE_VAST_VI = "vast_vi";

    public static final String CAN_SKIP = "can_skip";
    public static final String CAMPAIGN_ID = "campaign_id";
    public static final String ORDER_ID = "order_id";
    public static final String LINK = "link";
    public static final String TYPE = "type";
    public static final String DURATION = "duration";
    public static final String SHOW_MOVE_ADV_SITE = "show_move_adv_site";
    public static final String THIRD_PARTY_ADV_XML_LINK = "third_party_adv_xml_link";
    public static final String TITLE = "title";

    public static final String SAVE_SHOW = "save_show";
    public static final String CONTENT_TYPE = "content_type";
    public static final String ID = "id";
    public static final String PX_AUDIT = "px_audit";
    public static final String PX_AUDIT_CLOSE = "close_px_audit";
    public static final String PX_AUDIT_25 = "px_audit_25";
    public static final String PX_AUDIT_50 = "px_audit_50";
    public static final String PX_AUDIT_75 = "px_audit_75";
    public static final String PX_AUDIT_100 = "px_audit_100";
    public static final String FILES = "files";

    public static final String SEC_TO_MARK = "sec_to_mark";
    public static final String PERCENT_TO_MARK = "percent_to_mark";

    /**
     * Column names for the local table built by getSql and filled by getContentValues.
     */
    public static final String TABLE = "avd";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CAMPAIGN_ID = "campaign_id";
    public static final String COLUMN_ORDER_ID = "order_id";
    public static final String COLUMN_WACHED_ID = "wached_id";
    public static final String COLUMN_SITE = "site";
    public static final String COLUMN_LINUX_TIME = "linux_time";

    /**
     * Android looks up this public static CREATOR field to rebuild Avd objects from a Parcel.
     */
    public static final Parcelable.Creator<Avd> CREATOR = getCreator(Avd.class);

    /**
     * The table has no primary key or unique constraint, so inserting the same ad twice gives two
     * rows. SQLite gives the declared TIME type numeric affinity, so the long time value is stored
     * as a number.
     */
    public static String getSql() {
        return "CREATE TABLE " + TABLE + " (" +
                COLUMN_ID + " INTEGER," +
                COLUMN_CAMPAIGN_ID + " INTEGER," +
                COLUMN_ORDER_ID + " INTEGER," +
                COLUMN_WACHED_ID + " TEXT," +
                COLUMN_SITE + " TEXT," +
                COLUMN_LINUX_TIME + " TIME);";
    }

    @Override
    public void afterCreateFromJson(JSONObject json) throws JSONException {
        // Both checks are needed: has is true for an explicit JSON null, and without isNull that
        // null could be stored as the text "null".
        if (json.has(PX_AUDIT) && !json.isNull(PX_AUDIT)) {
            String jsonPxAudit = json.getString(PX_AUDIT);
            // Обрабатываем строку
            // И если не массив - то приводим
            if (jsonPxAudit.length() > 0 && jsonPxAudit.charAt(0) == '[') {
                // Text that starts with '[' but is not a valid array makes this throw
                // JSONException, which leaves afterCreateFromJson.
                final JSONArray array = new JSONArray(jsonPxAudit);
                px_audit = new String[array.length()];
                for (int i = 0; i < px_audit.length; ++i) {
                    px_audit[i] = array.getString(i);
                }
            } else {
                px_audit = new String[1];
                px_audit[0] = jsonPxAudit;
            }
        }

        // Unlike px_audit, each quartile value is kept whole as one element, so an array here
        // would be stored as its JSON text. A missing or null key leaves the field unchanged.
        if (json.has(PX_AUDIT_25) && !json.isNull(PX_AUDIT_25)) {
            String jsonPxAudit = json.getString(PX_AUDIT_25);
            px_audit_25 = new String[1];
            px_audit_25[0] = jsonPxAudit;
        }

        if (json.has(PX_AUDIT_50) && !json.isNull(PX_AUDIT_50)) {
            String jsonPxAudit = json.getString(PX_AUDIT_50);
            px_audit_50 = new String[1];
            px_audit_50[0] = jsonPxAudit;
        }

        if (json.has(PX_AUDIT_75) && !json.isNull(PX_AUDIT_75)) {
            String jsonPxAudit = json.getString(PX_AUDIT_75);
            px_audit_75 = new String[1];
            px_audit_75[0] = jsonPxAudit;
        }

        if (json.has(PX_AUDIT_100) && !json.isNull(PX_AUDIT_100)) {
            String jsonPxAudit = json.getString(PX_AUDIT_100);
            px_audit_100 = new String[1];
            px_audit_100[0] = jsonPxAudit;
        }
    }

    /**
     * Row for the avd table. id, campaign_id and order_id come from this object; watchedId, the
     * time and site come from the caller.
     */
    public ContentValues getContentValues(String watchedId, long linuxTime, String site) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ID, id);
        contentValues.put(COLUMN_CAMPAIGN_ID, campaign_id);
        contentValues.put(COLUMN_ORDER_ID, order_id);
        contentValues.put(COLUMN_WACHED_ID, watchedId);
        contentValues.put(COLUMN_LINUX_TIME, linuxTime);
        contentValues.put(COLUMN_SITE, site);

        return contentValues;
    }
}
