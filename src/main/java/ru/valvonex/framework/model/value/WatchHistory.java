/*
 * Pairs a video id with a watch time and the moment the record was made, and moves it in and out
 * of the watch_history table. getSQL creates the table, getContentValues builds a row and the
 * Cursor constructor reads one back.
 */
package ru.valvonex.framework.model.value;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * How far a video was watched, kept until it is sent to the server.
 */
public class WatchHistory {

    public static final String TABLE = "watch_history";
    public static final String ID = "id";
    public static final String WATCH_TIME = "watch_time";
    public static final String TIME = "time";

    public int id;
    public int watch_time;
    public long time;

    public WatchHistory(int id, int watchTime) {
        this.id = id;
        this.watch_time = watchTime;
        // time is wall-clock milliseconds taken at construction.
        this.time = System.currentTimeMillis();
    }

    public WatchHistory(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex(ID));
        watch_time = cursor.getInt(cursor.getColumnIndex(WATCH_TIME));
        time = cursor.getLong(cursor.getColumnIndex(TIME));
    }

    public static String getSQL() {
        // id is the primary key, so the table holds one row per video, and a second insert for the
        // same id conflicts unless the insert replaces.
        return "CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + WATCH_TIME + " INTEGER, " + TIME + " INTEGER);";
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID, id);
        values.put(WATCH_TIME, watch_time);
        values.put(TIME, time);
        return values;
    }
}
