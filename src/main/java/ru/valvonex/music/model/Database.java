/*
 * Stores the music app's local state in one SQLite database reached through a process-wide
 * singleton: a URL-keyed byte cache, favorite artists, user channels with their videos, downloaded
 * (local) channels with their download rows, watch history and avd records. Favorite artists and
 * user-channel videos are kept as marshalled Parcel blobs and rebuilt by unmarshalling into a
 * fresh parcel and rewinding it. Most writers delete any row with the same key before inserting,
 * so each key keeps a single row. A trigger on the local-videos table removes a local channel once
 * its last download row for that user is deleted. Where methods catch SQLite errors, they log them
 * and return null, 0, -1 or an empty result instead of throwing.
 */
package ru.valvonex.music.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;

import com.hippoapp.asyncmvp.core.Presenter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.ICache;
import ru.valvonex.framework.model.ICommonDatabase;
import ru.valvonex.framework.model.RequestBuilder;
import ru.valvonex.framework.model.value.Avd;
import ru.valvonex.framework.model.value.Category;
import ru.valvonex.framework.model.value.Country;
import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.framework.model.value.PreviousData;
import ru.valvonex.framework.model.value.User;
import ru.valvonex.framework.model.value.WatchHistory;
import ru.valvonex.framework.utils.L;
import ru.valvonex.music.model.download.DownloadInfo;
import ru.valvonex.music.model.value.Channel;
import ru.valvonex.music.model.value.MusicInfo;
import ru.valvonex.music.model.value.Person;
import ru.valvonex.music.model.value.UserChannel;

/**
 * Implements both the cache contract and the common-database contract over one SQLiteOpenHelper;
 * callers are expected to use getInstance rather than construct it, since the constructor is
 * private.
 */
public class Database extends SQLiteOpenHelper implements ICache, ICommonDatabase {

    public static final String DATABASE_NAME = "ivi_music_db";

    /**
     * Column names of the cache table; CACHER_DATA is also reused as the blob column of the
     * local-videos table.
     */
    public static final String CACHER_URL = "url";
    public static final String CACHER_TIME = "time";
    public static final String CACHER_DATA = "data";

    /**
     * Monitor for the double-checked creation in getInstance; sInstance is volatile so a thread
     * that sees it non-null also sees a fully constructed helper.
     */
    private static final Object lock = new Object();
    private static volatile Database sInstance;
    public static final String TABLE_CACHER = "table_cacher";
    /**
     * The cache table has no key constraint; one row per URL is kept only because saveCacherData
     * deletes before inserting.
     */
    public static final String SQL_CACHER = "CREATE TABLE " + TABLE_CACHER + " (" +
            CACHER_URL + " TEXT," +
            CACHER_DATA + " BLOB," +
            CACHER_TIME + " INTEGER);";

    public static final String TABLE_LOCAL_VIDEOS = "table_local_videos";
    public static final String ID = "id";
    public static final String CONTENT_ID = "content_id";
    public static final String USER_ID = "user_id";
    public static final String DOWNLOAD_ID = "download_id";
    public static final String DOWNLOAD_STATUS = "download_status";
    public static final String DOWNLOAD_CONTENT_SIZE = "download_content_size";
    public static final String DOWNLOAD_REQUEST_ID = "download_request_id";
    public static final String DATE = "date";

    /**
     * Each row is one download; DOWNLOAD_REQUEST_ID holds the id of the local channel it belongs
     * to, which is what the joins in getLocalChannels and the delete trigger match on.
     */
    public static final String SQL_LOCAL_VIDEOS = "CREATE TABLE IF NOT EXISTS " + TABLE_LOCAL_VIDEOS + " (" +
            ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CONTENT_ID + " INTEGER, " +
            USER_ID + " INTEGER, " +
            DOWNLOAD_ID + " INTEGER, " +
            DOWNLOAD_STATUS + " INTEGER, " +
            DOWNLOAD_CONTENT_SIZE + " INTEGER, " +
            DOWNLOAD_REQUEST_ID + " INTEGER, " +
            CACHER_DATA + " BLOB, " +
            DATE + " INTEGER);";
    /**
     * A "month" here is 28 days: 28*24*60*60 = 2,419,200 stays an int, and the final 1000L
     * promotes the product to long, giving 2,419,200,000 ms, which would overflow a plain int (max
     * 2,147,483,647).
     */
    public static final long MONTH = 28 * 24 * 60 * 60 * 1000L;
    public static final long WEEK = 7 * 24 * 60 * 60 * 1000L;
    public static final long DAY = 24 * 60 * 60 * 1000L;
    public static final long HOUR = 60 * 60 * 1000L;

    /**
     * Same value as DAY (86,400,000 ms); used as the default maximum cache age in
     * getCacherData(String).
     */
    public static final long DAY_TIME = 24 * 60 * 60 * 1000L;
    public static final String CHANNEL_FRAGMENT = "channel_fragment";
    /**
     * Raising this number makes the helper call onUpgrade on the next open.
     */
    private static int VERSION = 27;
    /**
     * Name of the trigger created in onCreate; IF NOT EXISTS lets onCreate run again after
     * onUpgrade without failing on it.
     */
    private static final String TRIGGER_CHANNEL_EMPTY = "trigger_channel_empty";


    private Database(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Uses the application context from the presenter framework, so callers without a Context
     * still reach the same singleton.
     */
    public static Database getInstance() {
        return getInstance(Presenter.getInst().getApplicationContext());
    }

    /**
     * Only the context passed by the first caller is kept; later calls ignore their argument and
     * return the existing instance.
     */
    public static Database getInstance(Context context) {
        if (sInstance == null) {
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new Database(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public byte[] getCacherData(String url) {
        // Applies a one-day maximum age to the lookup.
        return getCacherData(url, DAY_TIME);
    }

    @Override
    public byte[] getCacherData(String url, long time) {
        // Keys are stored URL-encoded, and saveCacherData encodes the same way, so lookups and
        // stores agree on the key text.
        url = URLEncoder.encode(url);
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            cursor = db.query(TABLE_CACHER, null, CACHER_URL + "='" + url + "'", null, null, null, null);
            if (cursor.moveToFirst()) {
                final byte[] data = cursor.getBlob(cursor.getColumnIndex(CACHER_DATA));
                final long timeCache = cursor.getLong(cursor.getColumnIndex(CACHER_TIME));
                // An entry older than the allowed age is still returned on this call but its row
                // is deleted, so the next lookup misses. Example with time = 86,400,000: an entry
                // saved 25 hours ago has timeCache below now minus one day, so it is deleted after
                // being read.
                if (timeCache < System.currentTimeMillis() - time) {
                    db.delete(TABLE_CACHER, CACHER_URL + "='" + url + "'", null);
                }
                cursor.close();
                return data;
            }
            cursor.close();
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Reached on a miss or after a caught SQLite error.
        return null;
    }

    /**
     * Returns the number of rows removed, or 0 if the database threw.
     */
    public int deleteCacherData(String url) {
        url = URLEncoder.encode(url);
        try {
            final SQLiteDatabase db = getWritableDatabase();
            return db.delete(TABLE_CACHER, CACHER_URL + "='" + url + "'", null);
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
        return 0;
    }

    /**
     * Empties the whole URL cache; called from clearSessionData.
     */
    public void clearCacherData() {
        try {
            final SQLiteDatabase db = getWritableDatabase();
            db.delete(TABLE_CACHER, null, null);
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
    }

    @Override
    public void saveCacherData(String url, byte[] data) {
        try {
            // Encoding happens before the delete so the old row is found under the same encoded
            // key that getCacherData queries.
            url = URLEncoder.encode(url);
            final SQLiteDatabase db = getWritableDatabase();
            // Deleting first keeps a single row per URL, and the insert stamps it with the current
            // time, which restarts its age for getCacherData.
            db.delete(TABLE_CACHER, CACHER_URL + "='" + url + "'", null);
            final ContentValues contentValues = new ContentValues();
            contentValues.put(CACHER_URL, url);
            contentValues.put(CACHER_DATA, data);
            contentValues.put(CACHER_TIME, System.currentTimeMillis());
            db.insert(TABLE_CACHER, null, contentValues);
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
    }

    @Override
    public void saveCacherData(String url, String recId, byte[] data){
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables created here without IF NOT EXISTS must be dropped in onUpgrade before this runs
        // again, otherwise execSQL would throw on the existing table.
        db.execSQL(SQL_CACHER);
        db.execSQL(SQL_LOCAL_VIDEOS);
        db.execSQL("CREATE TABLE IF NOT EXISTS table_local_channels (id INTEGER,user_id INTEGER, data BLOB,time INTEGER);");
        db.execSQL("CREATE TABLE table_favorite_artists (id INTEGER,data BLOB,time INTEGER);");
        db.execSQL("CREATE TABLE table_user_channels (id INTEGER,user_id INTEGER, data BLOB,time INTEGER);");
        db.execSQL("CREATE TABLE table_user_videos (id INTEGER,channel_id INTEGER,data BLOB,time INTEGER);");
        db.execSQL(Country.getSql());
        db.execSQL(Avd.getSql());
        db.execSQL(Category.getSql());
        db.execSQL(Genre.getSql());
        db.execSQL(WatchHistory.getSQL());
        StringBuilder sb = new StringBuilder();
        // Builds an AFTER DELETE trigger on the local-videos table: when no row remains with the
        // deleted row's download_request_id and user_id, the local channel with that id and user
        // is deleted. Example: channel 5 of user 7 has two downloads; deleting one leaves a count
        // of 1 and nothing happens, deleting the second leaves 0 and the channel row goes too.
        sb.append("CREATE TRIGGER IF NOT EXISTS ").append(TRIGGER_CHANNEL_EMPTY)
                .append(" AFTER DELETE ON ").append(TABLE_LOCAL_VIDEOS)
                .append(" WHEN ")
                .append("((SELECT count(*) FROM ").append(TABLE_LOCAL_VIDEOS).append(" WHERE ")
                .append(TABLE_LOCAL_VIDEOS).append(".").append(DOWNLOAD_REQUEST_ID)
                .append("=old.").append(DOWNLOAD_REQUEST_ID)
                .append(" AND ").append(TABLE_LOCAL_VIDEOS).append(".").append(USER_ID)
                .append("=old.").append(USER_ID)
                .append(") = 0)")
                .append(" BEGIN ")
                .append(" DELETE FROM ").append("table_local_channels")
                .append(" WHERE ")
                .append("table_local_channels").append(".").append(ID)
                .append("=old.").append(DOWNLOAD_REQUEST_ID)
                .append(" AND ")
                .append("table_local_channels").append(".").append(USER_ID)
                .append("=old.").append(USER_ID)
                .append(";")
                .append(" END;");
        final String updateQuery = sb.toString();
        db.execSQL(updateQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The local-videos and local-channels tables are not dropped; onCreate recreates them only
        // if missing, so download records and local channels survive a version change while every
        // other table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHER);
        db.execSQL("DROP TABLE IF EXISTS table_favorite_artists");
        db.execSQL("DROP TABLE IF EXISTS table_user_channels");
        db.execSQL("DROP TABLE IF EXISTS table_user_videos");
        db.execSQL("DROP TABLE IF EXISTS country");
        db.execSQL("DROP TABLE IF EXISTS avd");
        db.execSQL("DROP TABLE IF EXISTS category");
        db.execSQL("DROP TABLE IF EXISTS genre");
        db.execSQL("DROP TABLE IF EXISTS " + WatchHistory.TABLE);
        // Recreates the dropped tables and, if absent, the local tables and the trigger.
        onCreate(db);
    }

    /**
     * @param requestURL     - URL где хранится массив
     * @param builder        - Request для URL
     * @param parcelableData - массив для сохранения
     */
    public static void saveArrayToCache(final String requestURL, RequestBuilder builder, final Parcelable[] parcelableData) {
        // Delegates serialization and keying to BaseRequester, passing this singleton as the cache
        // store.
        BaseRequester.saveDataArrayToCache(requestURL, builder, parcelableData, getInstance());
    }

    /**
     * Returns null, not an empty list, when nothing is cached or the cached array is empty;
     * elements are cast to T unchecked, and the class loader of clazz is used to rebuild them.
     */
    public static <T> List<T> getArrayFromCache(final String requestURL, RequestBuilder builder, final long maxCacheTime, Class<T> clazz) {
        List<T> infos = null;
        Parcelable[] parcelables = getInstance().getDataArrayFromCache(requestURL, builder, clazz.getClassLoader(), maxCacheTime);
        if (parcelables != null && parcelables.length > 0) {
            infos = new ArrayList<T>(parcelables.length);
            for (int i = 0; i < parcelables.length; i++) {
                infos.add((T) parcelables[i]);
            }
        }
        return infos;
    }

    private Parcelable[] getDataArrayFromCache(String requestURL, RequestBuilder builder, ClassLoader classLoader) {
        return BaseRequester.getDataArrayFromCache(requestURL, builder, classLoader, this);
    }

    /**
     * Overload that lets the caller choose the maximum cache age instead of the default.
     */
    private Parcelable[] getDataArrayFromCache(String requestURL, RequestBuilder builder, ClassLoader classLoader, long maxCacheTime) {
        return BaseRequester.getDataArrayFromCache(requestURL, builder, classLoader, maxCacheTime, this);
    }

    /**
     * Central error sink: logs through the framework logger and prints the stack trace, leaving
     * the caller to return its fallback value.
     */
    private static void manageSQLiteException(Exception e) {
        L.ee(e);
        e.printStackTrace();
    }

    /**
     * Routes to add or remove by the flag, so one call site can toggle an artist either way.
     */
    public void artistToFromFavorite(final Person person, final boolean favorite) {
        if (favorite) {
            addFavoriteArtist(person);
        } else {
            removeFavoriteArtist(person);
        }
    }

    public void addFavoriteArtist(Person person) {
        try {
            // Values are taken from the artist before the write; the prior delete by id keeps one
            // row per artist.
            final ContentValues values = person.getContentValues();
            final SQLiteDatabase db = getWritableDatabase();
            removeFavoriteArtist(person);
            db.insert("table_favorite_artists", null, values);
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
    }

    @Override
    public PreviousData getPrevious(String columName) {
        // Each window is a cutoff counted back from the same now, so the windows nest: a record
        // from two hours ago counts in day, week and month but not hour. Month uses the 28-day
        // MONTH constant.
        final long now = System.currentTimeMillis();
        final long hour = now - HOUR;
        final long day = now - DAY;
        final long week = now - WEEK;
        final long month = now - MONTH;
        PreviousData data = new PreviousData();
        try {
            SQLiteDatabase db = getReadableDatabase();
            data.hour = getMap(db, hour, columName);
            data.day = getMap(db, day, columName);
            data.week = getMap(db, week, columName);
            // If the database cannot be opened, the maps that were not yet filled keep whatever
            // PreviousData starts with.
            data.month = getMap(db, month, columName);
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
        return data;
    }

    /**
     * Groups avd rows newer than the cutoff by the given column and maps each column value, as
     * text, to the count of rows in that group; an empty map comes back on no rows or a caught
     * error.
     */
    private Map<String, Integer> getMap(SQLiteDatabase db, long time, String columName) {
        final String count = "count(id)";
        Map<String, Integer> countMap = new HashMap<String, Integer>();
        Cursor cursor = null;
        try {
            // The count expression is also used as the column label so its index can be looked up
            // by the same string.
            cursor = db.query("avd", new String[]{count, columName}, "linux_time>" + time, null, columName, null, null);
            final int idColumIndex = cursor.getColumnIndex(columName);
            final int countColumnIndex = cursor.getColumnIndex(count);
            if (cursor.moveToFirst()) {
                do {
                    countMap.put(cursor.getString(idColumIndex), cursor.getInt(countColumnIndex));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return countMap;
    }

    @Override
    public String[] getIds(String wachedId, String column) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query("avd", new String[]{column}, "wached_id=?", new String[]{String.valueOf(wachedId)}, null, null,
                    "linux_time ASC");
            Set<String> list = new HashSet<String>();
            int column_id = cursor.getColumnIndex(column);
            if (cursor.moveToFirst()) {
                do {
                    // Values are read as long and turned into text, so the column is treated as
                    // numeric.
                    list.add(String.valueOf(cursor.getLong(column_id)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            final String[] arr = new String[list.size()];
            return list.toArray(arr);
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns true when at least one row with the artist's id was deleted, false otherwise or on
     * error.
     */
    public boolean removeFavoriteArtist(Person person) {
        boolean deleted = false;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            final int deletedRows = db.delete("table_favorite_artists", "id='" + person.id + "'", null);
            deleted = deletedRows > 0;
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
        return deleted;
    }


    public void addFavoriteArtists(List<Person> artists) {
        for (Person artist : artists) {
            // The flag is set on the caller's object before saving, so the list passed in reflects
            // the new favorite state.
            artist.isFavorite = true;
            addFavoriteArtist(artist);
        }
    }

    public boolean clearFavoriteArtists() {
        boolean cleared = false;
        try {
            final int deletedRows = getWritableDatabase().delete("table_favorite_artists", null, null);
            cleared = deletedRows > 0;
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
        return cleared;
    }

    /**
     * Returns an empty list when there are no favorites and null if the query itself throws,
     * because the list is created only after the query succeeds.
     */
    public List<Person> getFavoriteArtists() {
        Cursor cursor = null;
        List<Person> artists = null;
        try {
            cursor = getReadableDatabase().query("table_favorite_artists", new String[]{"data"}, null, null, null, null, null);
            artists = new ArrayList<Person>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final byte[] data = cursor.getBlob(0);
                Parcel parcel = Parcel.obtain();
                // unmarshall leaves the read position at the end of the data, so it must be reset
                // to 0 before the artist can be read back.
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                Person artist = Person.createFromParcel(parcel, Person.class);
                // Every stored artist is a favorite by definition, so the flag is set regardless
                // of what the blob held.
                artist.isFavorite = true;
                artists.add(artist);
                parcel.recycle();
                cursor.moveToNext();
            }
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return artists;
    }

    /**
     * Builds a comma-separated id list, e.g. ids 3, 8 and 15 give "3,8,15", asks which of them are
     * stored, then sets each artist's flag by membership in that set.
     */
    public void fillFavorites(List<Person> allArtists) {
        StringBuilder artistsIds = new StringBuilder();
        for (Person artist : allArtists) {
            artistsIds.append(artistsIds.length() == 0 ? "" : ",");
            artistsIds.append(artist.id);
        }
        Set<Integer> favoritesIds = getFavoritesIds(artistsIds);
        for (Person artist : allArtists) {
            artist.isFavorite = favoritesIds.contains(artist.id);
        }
    }

    /**
     * The builder's text is placed inside "id in (...)" unchanged, so it must be a comma-separated
     * list of numeric ids.
     */
    public Set<Integer> getFavoritesIds(StringBuilder artistIds) {
        Set<Integer> result = new HashSet<Integer>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("table_favorite_artists", new String[]{"id"}, "id in (" + artistIds + ")", null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(cursor.getInt(0));
                cursor.moveToNext();
            }
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public UserChannel getUserChannel(int id) {
        SQLiteDatabase database = getReadableDatabase();
        // The LEFT JOIN keeps a channel that has no videos; GROUP_CONCAT gives its video ids as
        // one comma-separated text, e.g. "4,9", and the result row carries the channel blob plus
        // that ids column for UserChannel.newInstance. Returns null when no channel has this id.
        Cursor cursor = database.rawQuery("SELECT table_user_channels.data, GROUP_CONCAT(table_user_videos.id) AS ids FROM table_user_channels LEFT JOIN table_user_videos ON table_user_channels.id = table_user_videos.channel_id WHERE table_user_channels.id=? GROUP BY table_user_channels.id",
                new String[]{String.valueOf(id)});
        UserChannel userChannel = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                userChannel = UserChannel.newInstance(cursor);
            }
            cursor.close();
        }
        return userChannel;
    }

    public List<UserChannel> getUserChannels() {
        // Same join as getUserChannel, without the id filter: one row per stored channel.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT table_user_channels.data, GROUP_CONCAT(table_user_videos.id) AS ids FROM table_user_channels LEFT JOIN table_user_videos ON table_user_channels.id = table_user_videos.channel_id GROUP BY table_user_channels.id",
                null);
        List<UserChannel> userChannels = new ArrayList<UserChannel>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final UserChannel userChannel = UserChannel.newInstance(cursor);
            userChannels.add(userChannel);
            cursor.moveToNext();
        }
        cursor.close();
        return userChannels;
    }

    /**
     * count(*) yields exactly one row even on an empty table, so moveToFirst followed by getInt(0)
     * returns 0 there.
     */
    public int getUserChannelsCount() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT count(*) FROM table_user_channels", null);
        cursor.moveToFirst();
        final int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * A null user gets an empty list without a query; otherwise only that user's local channels
     * are read, each with the content ids of its download rows joined through download_request_id.
     */
    public List<UserChannel> getLocalChannels(User user) {
        final List<UserChannel> infos;
        if (user == null) {
            infos = new ArrayList<UserChannel>();
        } else {
            final Cursor cursor = getReadableDatabase().rawQuery("SELECT table_local_channels.data, GROUP_CONCAT(table_local_videos.content_id) AS ids FROM table_local_channels LEFT JOIN table_local_videos ON table_local_channels.id = table_local_videos.download_request_id WHERE table_local_channels.user_id=? GROUP BY table_local_channels.id",
                    new String[]{String.valueOf(user.id)});
            infos = new ArrayList<UserChannel>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                infos.add(UserChannel.newInstance(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return infos;
    }

    /**
     * Looks up one local channel by id regardless of user; returns null if absent.
     */
    public UserChannel getLocalChannel(int channelId) {
        final Cursor cursor = getReadableDatabase().rawQuery("SELECT table_local_channels.data, GROUP_CONCAT(table_local_videos.content_id) AS ids FROM table_local_channels LEFT JOIN table_local_videos ON table_local_channels.id = table_local_videos.download_request_id WHERE table_local_channels.id=? GROUP BY table_local_channels.id",
                new String[]{String.valueOf(channelId)});
        UserChannel userChannel = null;
        if (cursor.moveToFirst()) {
            userChannel = UserChannel.newInstance(cursor);
        }
        cursor.close();
        return userChannel;
    }

    /**
     * Both deletes run in one transaction so channels and their videos are cleared together; the
     * result is true in all cases that return.
     */
    public boolean clearUserChannels() {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete("table_user_channels", null, null);
        db.delete("table_user_videos", null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Only channel rows are removed; their download rows in the local-videos table stay.
     */
    public void clearLocalChannels() {
        getWritableDatabase().delete("table_local_channels", null, null);
    }

    /**
     * Clears user channels, local channels and user videos together; the local-videos table is
     * left as is.
     */
    public void clearAllChannels() {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete("table_user_channels", null, null);
        db.delete("table_local_channels", null, null);
        db.delete("table_user_videos", null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Each addUserChannel call opens a nested transaction inside this one; the inserts are
     * committed together when this outer endTransaction runs after setTransactionSuccessful.
     */
    synchronized public void addUserChannels(List<UserChannel> userChannels) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        for (UserChannel userChannel : userChannels) {
            addUserChannel(userChannel);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deleting by id before the insert keeps one row per local channel id.
     */
    synchronized public void addLocalChannel(UserChannel userChannel) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        L.e("Add Local Channel:" + userChannel.id + " userId" + userChannel.userId);
        db.delete("table_local_channels", ID + "='" + userChannel.id + "'", null);
        db.insert("table_local_channels", null, userChannel.getContentValues());
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    synchronized public void addUserChannel(UserChannel userChannel) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // removeUserChannel deletes the channel's videos as well, so re-adding a channel leaves it
        // with no stored videos until they are saved again.
        removeUserChannel(userChannel.id);
        db.insert("table_user_channels", null, userChannel.getContentValues());
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Clearing and re-adding inside one transaction replaces the channel's video list in a single
     * commit.
     */
    public void setChannelVideos(Channel channel, List<MusicInfo> infos) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        clearUserChannel(channel);
        addVideosToChannel(channel, infos);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes a channel and all of its videos in one transaction.
     */
    synchronized public void removeUserChannel(int channel_id) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete("table_user_channels", "id='" + channel_id + "'", null);
        db.delete("table_user_videos", "channel_id='" + channel_id + "'", null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deleting the download rows fires the trigger for each, which finds the channel row already
     * gone; returns true in all cases that return.
     */
    synchronized public boolean removeLocalChannel(int channel_id) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete("table_local_channels", ID + "='" + channel_id + "'", null);
        db.delete(TABLE_LOCAL_VIDEOS, DOWNLOAD_REQUEST_ID + "='" + channel_id + "'", null);
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Removes every local channel and download row of one user.
     */
    synchronized public void removeLocalChannels(int userId) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.delete("table_local_channels", USER_ID + "='" + userId + "'", null);
        db.delete(TABLE_LOCAL_VIDEOS, USER_ID + "='" + userId + "'", null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Rebuilds each video from its stored parcel blob, rewinding before reading; returns an empty
     * list when the channel has no videos.
     */
    synchronized public List<MusicInfo> getUserChannelVideos(int channel_id) {
        List<MusicInfo> infos = new ArrayList<MusicInfo>();
        Cursor cursor = getReadableDatabase().query("table_user_videos", new String[]{"data"},
                "channel_id='" + channel_id + "'",
                null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final byte[] data = cursor.getBlob(0);
            final Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            MusicInfo info = new MusicInfo(parcel);
            infos.add(info);
            parcel.recycle();
            cursor.moveToNext();
        }
        cursor.close();
        return infos;
    }

    /**
     * Returns null when the download lookup failed, otherwise the content of each download row
     * cast to MusicInfo in row order.
     */
    public synchronized List<MusicInfo> getLocalChannelVideos(int channel_id) {
        List<MusicInfo> infos = null;
        List<DownloadInfo> dInfos = getLocalInfosByChannelId(channel_id);
        if (dInfos != null) {
            infos = new ArrayList<MusicInfo>(dInfos.size());
            for (DownloadInfo downloadInfo : dInfos) {
                infos.add((MusicInfo) downloadInfo.contentInfo);
            }
        }
        return infos;
    }

    /**
     * Matches download rows whose download_request_id is the channel id. Returns an empty list
     * when none match and null after a caught SQLite error, which getLocalChannelVideos passes on.
     */
    public synchronized List<DownloadInfo> getLocalInfosByChannelId(int channel_id) {
        SQLiteDatabase db;
        List<DownloadInfo> infos;
        Cursor cursor = null;
        try {
            infos = new ArrayList<DownloadInfo>();
            db = getWritableDatabase();

            cursor = db.query(TABLE_LOCAL_VIDEOS, null, DOWNLOAD_REQUEST_ID + "='" + channel_id + "'", null, null, null, null);
            Parcel parcel = Parcel.obtain();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final DownloadInfo downloadInfo = new DownloadInfo(cursor);
                infos.add(downloadInfo);
                cursor.moveToNext();
            }
            parcel.recycle();
            cursor.close();
        } catch (SQLiteException e) {
            infos = null;
            manageSQLiteException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return infos;
    }

    /**
     * Returns how many videos were new to the channel: each video first deletes any row with the
     * same channel and id, then inserts. Example: 5 infos of which 2 were already stored gives 5 -
     * 2 = 3.
     */
    synchronized public int addVideosToChannel(Channel channel, List<MusicInfo> infos) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int deleted = 0;
        for (MusicInfo info : infos) {
            final ContentValues values = info.getContentValues(channel.id);
            deleted += db.delete("table_user_videos",
                    "channel_id='" + channel.id + "'" + " AND " + "id='" + info.id + "'", null);
            db.insert("table_user_videos", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return infos.size() - deleted;
    }

    synchronized public void removeVideosFromChannel(Channel channel, List<MusicInfo> infos) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int deleted = 0;
        for (MusicInfo info : infos) {
            deleted += db.delete("table_user_videos",
                    "channel_id='" + channel.id + "'" + " AND " + "id='" + info.id + "'", null);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes downloads of the given contents in this channel; when the last one is gone the
     * trigger also deletes the local channel row for that user.
     */
    synchronized public void removeVideosFromLocalChannel(Channel channel, List<MusicInfo> infos) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        int deleted = 0;
        for (MusicInfo info : infos) {
            deleted += db.delete(TABLE_LOCAL_VIDEOS,
                    DOWNLOAD_REQUEST_ID + "='" + channel.id + "'" + " AND " + CONTENT_ID + "='" + info.id + "'", null);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes the channel's videos but keeps the channel row.
     */
    public void clearUserChannel(Channel channel) {
        getWritableDatabase().delete("table_user_videos", "channel_id='" + channel.id + "'", null);
    }

    /**
     * Updates only an existing row with this id; a channel not yet stored is not inserted.
     */
    synchronized public void updateUserChannel(Channel channel) {
        final SQLiteDatabase db = getWritableDatabase();
        db.update("table_user_channels", channel.getContentValues(), "id='" + channel.id + "'", null);
    }

    /**
     * Clears per-session data: favorites, user channels with their videos, and the URL cache;
     * downloads, local channels, watch history and avd rows stay.
     */
    @Override
    public void clearSessionData() {
        clearFavoriteArtists();
        clearUserChannels();

        clearCacherData();
    }

    @Override
    public WatchHistory[] getWatchHistories() {

        WatchHistory[] watchHistories = {};
        // "%1$2s" is the first argument with a minimum width of 2, so a table name of two or more
        // characters is inserted unchanged.
        String QUERY = String.format("SELECT * FROM %1$2s", WatchHistory.TABLE);

        SQLiteDatabase sqLiteDatabase = null;

        try {
            sqLiteDatabase = getReadableDatabase();
            sqLiteDatabase.beginTransaction();
            Cursor cursor = sqLiteDatabase.rawQuery(QUERY, null);

            // The array is sized from the row count so each row fills the next slot; with no rows
            // it stays empty.
            watchHistories = new WatchHistory[cursor.getCount()];
            int counter = 0;
            if (cursor.moveToFirst()) {
                do {
                    watchHistories[counter++] = new WatchHistory(cursor);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

            // Marking success before the finally block lets endTransaction commit; returns the
            // empty initial array if the database cannot be opened.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception exception) {
            manageSQLiteException(exception);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }
        return watchHistories;
    }

    @Override
    public void addWatchHistroies(WatchHistory[] watchHistories) {
        SQLiteDatabase sqLiteDatabase = null;
        try {

            sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            for (WatchHistory watchHistory : watchHistories) {
                sqLiteDatabase.insert(WatchHistory.TABLE, null, watchHistory.getContentValues());
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception exception) {
            manageSQLiteException(exception);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    @Override
    public int updateWatchHistory(WatchHistory watchHistory) {
        int affectedRows = 0;
        // Matches by the history's id using a bound argument; returns the number of rows changed,
        // 0 when none match or on error.
        String whereClause = String.format("%1$2s=?", WatchHistory.ID);
        String[] whereArgs = {String.valueOf(watchHistory.id)};
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            affectedRows = sqLiteDatabase.update(WatchHistory.TABLE, watchHistory.getContentValues(), whereClause, whereArgs);
            L.d("updated rows: ", affectedRows);

        } catch (Exception exception) {
            manageSQLiteException(exception);
        }
        return affectedRows;
    }

    /**
     * Deletes every watch history row inside a transaction, rolled back if the delete throws.
     */
    public void clearWatchHistory() {

        SQLiteDatabase sqLiteDatabase = null;
        String QUERY = String.format("DELETE FROM %1$2s", WatchHistory.TABLE);
        try {
            sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            sqLiteDatabase.execSQL(QUERY);
            sqLiteDatabase.setTransactionSuccessful();
            L.d("clear table");
        } catch (Exception exception) {
            manageSQLiteException(exception);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }
    }


    /**
     * Chooses whether the id is matched against the content id or the download id, and always
     * scopes the lookup to one user.
     */
    synchronized public DownloadInfo getDownloadInfo(long id, boolean isContentId, long userId) {
        String selection;
        if (isContentId) {
            selection = CONTENT_ID + "='" + id +"'" + " AND " + USER_ID + "='" + userId + "'";
        } else selection = DOWNLOAD_ID + "='" + id +"'" + " AND " + USER_ID + "='" + userId + "'";
        return getDownloadInfo(selection);
    }

    /**
     * Returns the first matching download row, or null when none matches or an error is caught.
     */
    private DownloadInfo getDownloadInfo(String selection) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.query(TABLE_LOCAL_VIDEOS, null, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                DownloadInfo downloadInfo = new DownloadInfo(cursor);
                cursor.close();
                return downloadInfo;
            }
            cursor.close();
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    synchronized public void removeDownloadInfosByContentIds(int[] ids, long userId) {
        try {
            // Arrays.toString gives e.g. "[12, 40]", and the bracket swap turns it into "(12,
            // 40)", a list usable after IN.
            final String idsArgs = Arrays.toString(ids).replace("[", "(").replace("]", ")");
            final SQLiteDatabase db = getWritableDatabase();
            String selection = CONTENT_ID + " in " + idsArgs + " AND " + USER_ID + "='" + userId + "'";
            db.delete(TABLE_LOCAL_VIDEOS, selection, null);
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
    }

    /**
     * Deletes by row id and returns the number of rows removed, or -1 on error; the delete can
     * fire the trigger and drop the owning local channel.
     */
    synchronized public int removeDownloadInfo(DownloadInfo downloadInfo) {
        try {
            final SQLiteDatabase db = getWritableDatabase();
            return db.delete(TABLE_LOCAL_VIDEOS, ID + "=?", new String[]{String.valueOf(downloadInfo.id)});
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
        return -1;
    }

    /**
     * Returns the new row id from insert, or -1 after a caught error.
     */
    synchronized public long insertDownloadInfo(DownloadInfo downloadInfo) {
        try {
            return getWritableDatabase().insert(TABLE_LOCAL_VIDEOS, null, downloadInfo.getContentValues());
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
        return -1;
    }

    /**
     * Writes all columns of the download over the row with its id; returns rows changed, or -1 on
     * error.
     */
    synchronized public int updateDownloadInfo(DownloadInfo downloadInfo) {
        try {
            final SQLiteDatabase db = getWritableDatabase();
            final String selection = ID + "='" + downloadInfo.id + "'";
            return db.update(TABLE_LOCAL_VIDEOS, downloadInfo.getContentValues(), selection, null);
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        }
        return -1;
    }

    /**
     * Statuses 0 (downloading) and 1 (processing) count as running; 2 is the finished state used
     * by getDownloadedInfos.
     */
    public List<DownloadInfo> getRunningInfos(long userId) {
        final String DOWNLOADING = "0";
        final String PROCESSING = "1";
        final String ALL_STATUSES = "(" + PROCESSING + "," + DOWNLOADING + ")";

        final String selection = DOWNLOAD_STATUS + " IN " + ALL_STATUSES
                + " AND " + USER_ID + "='" + userId + "'";
        return getDownloadInfos(selection);
    }

    public List<DownloadInfo> getRunningInfos(int[] ids, long userId) {
        final String DOWNLOADING = "0";
        final String PROCESSING = "1";
        final String ALL_STATUSES = "(" + PROCESSING + "," + DOWNLOADING + ")";
        // Same bracket swap as removeDownloadInfosByContentIds, so "[3, 7]" becomes "(3, 7)".
        final String idsArgs = Arrays.toString(ids).replace("[", "(").replace("]", ")");

        final String selection = CONTENT_ID + " in " + idsArgs + " AND " +
                DOWNLOAD_STATUS + " IN " + ALL_STATUSES + " AND " +
                USER_ID + "='" + userId + "'";


        return getDownloadInfos(selection);
    }

    /**
     * Selects only finished downloads, status 2, of the given user.
     */
    public List<DownloadInfo> getDownloadedInfos(long userId) {
        final String loaded = "2";
        final String selection = DOWNLOAD_STATUS + "='" + loaded + "'"
				+ " AND " + USER_ID + "='" + userId + "'";
        return getDownloadInfos(selection);
    }

    /**
     * Takes a raw WHERE clause; returns an empty list, not null, when nothing matches or an error
     * is caught.
     */
    public ArrayList<DownloadInfo> getDownloadInfos(String selection) {
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = getWritableDatabase();
            cursor = db.query(TABLE_LOCAL_VIDEOS, null, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>(cursor.getCount());
                while (!cursor.isAfterLast()) {
                    infos.add(new DownloadInfo(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
                return infos;
            }
            cursor.close();
        } catch (SQLiteException e) {
            manageSQLiteException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return new ArrayList<DownloadInfo>(0);
    }

    /**
     * Counts the download rows of one local channel; count(*) gives one row, so an empty channel
     * yields 0.
     */
    public int getDownloadInfosCount(int channelId) {
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.query(TABLE_LOCAL_VIDEOS, new String[]{"count(*)"},
                DOWNLOAD_REQUEST_ID + "='" + channelId + "'", null, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }



    @Override
    public long lastAdv() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // max() over an empty table yields one NULL row, which getLong reads as 0, the same
            // value returned after a caught error.
            cursor = db.query("avd", new String[]{"max(linux_time)"}, null, null, null, null, null);
            long res = 0;
            if (cursor.moveToFirst()) {
                res = cursor.getLong(0);
            }

            cursor.close();
            return res;

        } catch (SQLiteException e) {
            manageSQLiteException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }

    @Override
    public void addAvd(Avd avd, String watched_id, String site) {
        // Records with id 0 are skipped; others are stored with the current time, which getMap and
        // lastAdv later filter and order by through linux_time.
        if (avd.id != 0) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                long time = System.currentTimeMillis();
                db.insert("avd", null, avd.getContentValues(watched_id, time, site));
            } catch (SQLiteException e) {
                manageSQLiteException(e);
            }
        }
    }
}
