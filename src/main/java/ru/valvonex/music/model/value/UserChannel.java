/*
 * Channel subclass tied to a user id, saved as a parcelled blob in either the user-channel table
 * or the local-channel table. The SQL strings create those tables and read rows whose first column
 * is the blob, joined with the grouped ids of their videos. newInstance(Cursor) turns such a row
 * back into an object. For the join queries it replaces the parcelled video list with the joined
 * ids.
 */
package ru.valvonex.music.model.value;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import ru.valvonex.framework.model.Value;
import ru.valvonex.framework.model.value.User;

public class UserChannel extends Channel {

    /**
     * Alias for the comma-separated video ids that GROUP_CONCAT builds for each channel.
     */
    public static final String IDS = "ids";

    public static final String TABLE_USER_CHANNELS = "table_user_channels";

    /**
     * Each row stores the whole channel as a data blob, next to its channel id, owner id and a
     * time value.
     */
    public static final String SQL_USER_CHANNELS = "CREATE TABLE " + TABLE_USER_CHANNELS + " (" +
            "id INTEGER," +
            "user_id INTEGER, " +
            "data BLOB," +
            "time INTEGER" +
            ");";

    public static final String FULL_ID = TABLE_USER_CHANNELS + ".id";
    public static final String FULL_DATA = TABLE_USER_CHANNELS + ".data";

    /**
     * The LEFT JOIN keeps channels with no videos; their IDS value is NULL, and newInstance then
     * keeps the blob's own videos. GROUP BY id yields one row per channel, for example channel 7
     * with videos 3 and 9 gives the blob plus "3,9".
     */
    public static final String SQL_GET_USER_CHANNELS = "SELECT " + FULL_DATA + ", GROUP_CONCAT(table_user_videos.id) AS " + IDS +
            " FROM " + TABLE_USER_CHANNELS +
            " LEFT JOIN table_user_videos" +
            " ON " + FULL_ID + " = table_user_videos.channel_id" +
            " GROUP BY " + FULL_ID;

    /**
     * Same as the list query, but ? is bound to a single channel id.
     */
    public static final String SQL_GET_USER_CHANNEL = "SELECT " + FULL_DATA + ", GROUP_CONCAT(table_user_videos.id) AS " + IDS +
            " FROM " + TABLE_USER_CHANNELS +
            " LEFT JOIN table_user_videos" +
            " ON " + FULL_ID + " = table_user_videos.channel_id" +
            " WHERE " + FULL_ID + "=?" +
            " GROUP BY " + FULL_ID;

    public static final String TABLE_LOCAL_CHANNELS = "table_local_channels";

    public static final String SQL_LOCAL_CHANNELS = "CREATE TABLE IF NOT EXISTS " + TABLE_LOCAL_CHANNELS + " (" +
            "id INTEGER," +
            "user_id INTEGER, " +
            "data BLOB," +
            "time INTEGER" +
            ");";

    public static final String FULL_LOCAL_ID = TABLE_LOCAL_CHANNELS + ".id";
    public static final String FULL_LOCAL_UID = TABLE_LOCAL_CHANNELS + ".user_id";
    public static final String FULL_LOCAL_DATA = TABLE_LOCAL_CHANNELS + ".data";

    /**
     * For local channels the ids come from content_id of local videos linked by
     * download_request_id. The ? is bound to the owner's user id.
     */
    public static final String SQL_GET_LOCAL_CHANNELS = "SELECT " + FULL_LOCAL_DATA + ", GROUP_CONCAT(table_local_videos.content_id) AS " + IDS +
            " FROM " + TABLE_LOCAL_CHANNELS +
            " LEFT JOIN table_local_videos" +
            " ON " + FULL_LOCAL_ID + " = table_local_videos.download_request_id" +
            " WHERE " + FULL_LOCAL_UID + "=?" +
            " GROUP BY " + FULL_LOCAL_ID;

    public static final String SQL_GET_LOCAL_CHANNEL = "SELECT " + FULL_LOCAL_DATA + ", GROUP_CONCAT(table_local_videos.content_id) AS " + IDS +
            " FROM " + TABLE_LOCAL_CHANNELS +
            " LEFT JOIN table_local_videos" +
            " ON " + FULL_LOCAL_ID + " = table_local_videos.download_request_id" +
            " WHERE " + FULL_LOCAL_ID + "=?" +
            " GROUP BY " + FULL_LOCAL_ID;

    public final static Parcelable.Creator<UserChannel> CREATOR = getCreator(UserChannel.class);

    @Value
    public int userId;
    @Value
    public boolean isLocal = false;
    @Value
    public boolean retrieved = false;

    public UserChannel() {
    }

    public UserChannel(int userId) {
        this.userId = userId;
    }

    /**
     * Copies only title, id, count, image and the videos array reference; the array object is
     * shared, not cloned. isLocal and retrieved stay false.
     */
    public static Channel newInstance(User user, Channel channel) {
        UserChannel userChannel = new UserChannel(user.id);
        userChannel.title = channel.title;
        userChannel.id = channel.id;
        userChannel.videos_count = channel.videos_count;
        userChannel.image = channel.image;
        userChannel.videos = channel.videos;
        return userChannel;
    }

    /**
     * Column 0 must hold a non-null data blob, since its length is read directly.
     */
    public static UserChannel newInstance(Cursor cursor) {
        final byte[] data = cursor.getBlob(0);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // After unmarshall the read position sits at the end, so it must be rewound before
        // createFromParcel reads the fields.
        parcel.setDataPosition(0);
        final UserChannel channel = createFromParcel(parcel, UserChannel.class);
        parcel.recycle();
        // getColumnIndex returns -1 when IDS isn't in the result, and then the videos parcelled
        // into the blob stay as they were.
        final int columnIndex = cursor.getColumnIndex(IDS);
        if (columnIndex > -1) {
            final String ids = cursor.getString(columnIndex);
            if (ids != null) {
                // Example: "12,40,7" becomes [12, 40, 7] with videos_count 3. A token that isn't
                // an integer throws NumberFormatException.
                String[] items = ids.split(",");
                channel.videos = new int[items.length];
                for (int i = 0; i < items.length; i++) {
                    channel.videos[i] = Integer.parseInt(items[i]);
                }
                channel.videos_count = channel.videos.length;
            }
        }
        return channel;
    }

    /** A downloaded channel's id is its download request's, so it stays apart from a remote one. */
    @Override
    public boolean equals(Object o) {
        // Because of the short-circuit, the cast only runs after super.equals has returned true.
        return super.equals(o) && ((UserChannel) o).isLocal == isLocal;
    }

    @Override
    public ContentValues getContentValues() {
        // Adds the owner's id under the user_id column to whatever columns the superclass fills.
        ContentValues values = super.getContentValues();
        values.put("user_id", userId);
        return values;
    }
}
