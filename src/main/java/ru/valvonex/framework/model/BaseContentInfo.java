/*
 * Holds the shared fields of a content item, built from JSON or from a Parcel. kind decides
 * whether a Video is also parsed from the same object. The Parcel constructor and writeToParcel
 * must stay in the same field order. toJSON merges these fields over the video's own JSON.
 */
package ru.valvonex.framework.model;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvonex.framework.model.value.Video;

/**
 * Common part of a content item: its id, titles, paid type and the Video built from the same
 * JSON object. The parcel is written by hand, so subclasses append their own fields after it.
 */
public class BaseContentInfo extends GrandValue {

    public int id;
    public String title;
    public String description;
    public String content_paid_type;
    /**
     * This defaults to true, and the no-arg constructor builds no Video, so isVideo can be true
     * while video is null.
     */
    public boolean isVideo = true;
    public boolean needreload;
    /**
     * kind is -1 when absent, both here and in the JSON constructor.
     */
    public int kind = -1;
    public int year;
    public int duration_minutes;
    public int watch_time;
    public Video video;
    public Video videoForPlayer;

    public BaseContentInfo() {
    }

    public BaseContentInfo(JSONObject json) {
        id = json.optInt("id");
        title = jsonOptString(json, "title");
        description = jsonOptString(json, "description");
        content_paid_type = jsonOptString(json, "content_paid_type");
        kind = json.optInt("kind", -1);
        year = json.optInt("year");
        duration_minutes = json.optInt("duration_minutes");
        watch_time = json.optInt("watch_time");
        // A missing kind gives -1, so it counts as video, as do kind 0 and kind 1. Kind 2 gives
        // false and leaves video null.
        isVideo = kind <= 1;
        if (isVideo) {
            video = new Video(json);
        }
    }

    /**
     * Fields are read in exactly writeToParcel's order. Adding or moving a field in one place
     * without the other shifts every later read.
     */
    public BaseContentInfo(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        content_paid_type = in.readString();
        isVideo = readBoolean(in);
        needreload = readBoolean(in);
        kind = in.readInt();
        year = in.readInt();
        duration_minutes = in.readInt();
        watch_time = in.readInt();
        // video and videoForPlayer may be null; writeParcelable and readParcelable carry a null
        // through.
        video = in.readParcelable(Video.class.getClassLoader());
        videoForPlayer = in.readParcelable(Video.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(content_paid_type);
        writeBoolean(dest, isVideo);
        writeBoolean(dest, needreload);
        dest.writeInt(kind);
        dest.writeInt(year);
        dest.writeInt(duration_minutes);
        dest.writeInt(watch_time);
        dest.writeParcelable(video, flags);
        dest.writeParcelable(videoForPlayer, flags);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // This starts from the video's JSON, so any key that video shares with the fields below
        // ends up with the content value. needreload and videoForPlayer are not written, and
        // isVideo comes back from kind when the JSON is parsed again.
        JSONObject json = video != null ? video.toJSON() : new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("content_paid_type", content_paid_type);
        json.put("kind", kind);
        json.put("year", year);
        json.put("duration_minutes", duration_minutes);
        json.put("watch_time", watch_time);
        return json;
    }

    public boolean isEst() {
        // The match is exact and case-sensitive; a null content_paid_type gives false.
        return "EST".equals(content_paid_type);
    }

    public boolean isTvod() {
        return "TVOD".equals(content_paid_type);
    }
}
