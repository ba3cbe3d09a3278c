/*
 * Holds one stored download record: its row id, the system download id, the file and content
 * objects, size, request id, owning user, start date and a status. It can be rebuilt from a
 * database cursor row, where the file and content objects come from a marshalled Parcel blob.
 * getContentValues turns it back into a row, writing those two objects into the blob in the same
 * order. It is also Parcelable, and writeToParcel must keep the same field order as the Parcel
 * constructor. Two static helpers pull download ids or content ids out of a list.
 */
package ru.valvonex.music.model.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.List;

import org.json.JSONObject;

import ru.valvonex.framework.model.BaseContentInfo;
import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.value.IviFile;
import ru.valvonex.music.model.value.MusicInfo;

public class DownloadInfo extends GrandValue {
    /**
     * Values stored in the download_status column; a new instance starts at STATUS_IDLE.
     */
    public static final int STATUS_DOWNLOADING = 0;
    public static final int STATUS_PROCESSING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_IDLE = -1;
    /**
     * Table-qualified column names, for queries where a bare column name could be ambiguous.
     */
    public static final String FULL_CONTENT_ID = "table_local_videos.content_id";
    public static final String FULL_DOWNLOAD_ID = "table_local_videos.download_id";
    public static final String FULL_DOWNLOAD_REQ_ID = "table_local_videos.download_request_id";
    public static final String FULL_USER_ID = "table_local_videos.user_id";
    /**
     * Row id, read from the cursor; getContentValues leaves it out of the values it builds.
     */
    public long id;
    public IviFile file;
    public BaseContentInfo contentInfo;
    /**
     * System DownloadManager id; the completion receiver matches it against EXTRA_DOWNLOAD_ID.
     */
    public long downloadId;
    public long contentSize = 0;
    public long downloadRequestId = 0;
    public int userId;
    /**
     * Epoch milliseconds; the completion statistics subtract it from System.currentTimeMillis to
     * get a duration.
     */
    public long loadingDate;
    private int mStatus = STATUS_IDLE;

    public DownloadInfo() {
    }

    public DownloadInfo(Cursor cursor) {
        final Parcel parcel = Parcel.obtain();
        // The data blob holds file followed by contentInfo, as getContentValues writes them; it is
        // unmarshalled and rewound to position 0 before reading.
        byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        id = cursor.getLong(cursor.getColumnIndex("id"));
        file = parcel.readParcelable(IviFile.class.getClassLoader());
        // Reads contentInfo with MusicInfo's class loader, whereas the Parcel constructor uses
        // BaseContentInfo's.
        contentInfo = parcel.readParcelable(MusicInfo.class.getClassLoader());
        downloadId = cursor.getLong(cursor.getColumnIndex("download_id"));
        contentSize = cursor.getLong(cursor.getColumnIndex("download_content_size"));
        downloadRequestId = cursor.getLong(cursor.getColumnIndex("download_request_id"));
        userId = cursor.getInt(cursor.getColumnIndex("user_id"));
        loadingDate = cursor.getLong(cursor.getColumnIndex("date"));
        setDownloadStatus(cursor.getInt(cursor.getColumnIndex("download_status")));
        // The parcel goes back to the pool only after both objects have been read from it.
        parcel.recycle();
    }

    public DownloadInfo(Parcel source) {
        // The reads must match writeToParcel field for field; here contentInfo comes before file,
        // the reverse of the database blob.
        id = source.readLong();
        contentInfo = source.readParcelable(BaseContentInfo.class.getClassLoader());
        file = source.readParcelable(IviFile.class.getClassLoader());
        downloadId = source.readLong();
        contentSize = source.readLong();
        downloadRequestId = source.readLong();
        userId = source.readInt();
        loadingDate = source.readLong();
        mStatus = source.readInt();
    }

    public static final BaseCreator<DownloadInfo> CREATOR =
            new BaseCreator<DownloadInfo>() {
                @Override
                public DownloadInfo createFromParcel(Parcel source) {
                    return new DownloadInfo(source);
                }

                @Override
                public DownloadInfo[] newArray(int size) {
                    return new DownloadInfo[size];
                }

                @Override
                public DownloadInfo createFromJson(JSONObject jsonObject) {
                    // Returns an instance with default field values; the JSON object is not read.
                    return new DownloadInfo();
                }
            };

    /**
     * A null list gives null and an empty list gives an empty array; ids follow list order, so
     * records with download ids 7 and 9 give {7, 9}.
     */
    static public long[] getDownloaderIds(List<DownloadInfo> downloadInfos) {
        long[] res = null;
        if (downloadInfos != null) {
            res = new long[downloadInfos.size()];
            int i = 0;
            for (DownloadInfo downloadInfo : downloadInfos) {
                res[i++] = downloadInfo.downloadId;
            }
        }
        return res;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(contentInfo, flags);
        dest.writeParcelable(file, flags);
        dest.writeLong(downloadId);
        dest.writeLong(contentSize);
        dest.writeLong(downloadRequestId);
        dest.writeInt(userId);
        dest.writeLong(loadingDate);
        dest.writeInt(mStatus);
    }

    /**
     * Same shape as getDownloaderIds but reads contentInfo.id, so every entry must have a non-null
     * contentInfo.
     */
    static public int[] getContentIds(List<DownloadInfo> downloadInfos) {
        int[] res = null;
        if (downloadInfos != null) {
            res = new int[downloadInfos.size()];
            int i = 0;
            for (DownloadInfo downloadInfo : downloadInfos) {
                res[i++] = downloadInfo.contentInfo.id;
            }
        }
        return res;
    }

    /**
     * Accepts any int with no range check; callers pass the STATUS_ constants.
     */
    public void setDownloadStatus(int status) {
        mStatus = status;
    }

    public int getDownloadStatus() {
        return mStatus;
    }

    public ContentValues getContentValues(){
        // Only file and contentInfo go into the blob, with flags 0, in the order the cursor
        // constructor reads them back.
        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(file, 0);
        parcel.writeParcelable(contentInfo, 0);
        final ContentValues cv = new ContentValues();

        // contentInfo must be non-null here, since its id fills content_id.
        cv.put("content_id", contentInfo.id);
        cv.put("download_id", downloadId);
        cv.put("download_content_size", contentSize);
        cv.put("download_request_id", downloadRequestId);
        cv.put("data", parcel.marshall());
        cv.put("user_id", userId);
        cv.put("date", loadingDate);
        cv.put("download_status", getDownloadStatus());
        // Recycled after marshall has produced the byte array stored in the values.
        parcel.recycle();
        return cv;
    }
}
