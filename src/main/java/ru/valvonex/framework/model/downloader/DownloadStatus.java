/*
 * Holds one DownloadManager row as plain fields. The fields are filled either from the current row
 * of a query cursor or from a Parcel. writeToParcel writes them back in the same field order, so
 * the object can pass between components. The status helpers compare the status field with
 * DownloadManager constants, while reason and the byte counts are copied as they are.
 */
package ru.valvonex.framework.model.downloader;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of one system DownloadManager row: id, status, reason, progress and local file URI.
 */
public class DownloadStatus implements Parcelable {
    public long downloadId;
    public int status;
    public int reason;
    public long bytesDownloaded;
    public long bytesTotal;
    /** The COLUMN_LOCAL_URI value, a file:// URI string; null until the system knows it. */
    public String localPath;

    public DownloadStatus() {
    }

    /**
     * Reads the current row of a DownloadManager query cursor.
     */
    public DownloadStatus(Cursor cursor) {
        // The cursor must be positioned on a row and must include all six columns read here,
        // because getColumnIndex gives -1 for a column the query lacks.
        downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        // COLUMN_TOTAL_SIZE_BYTES stays -1 until the size is known, so any progress figure built
        // from bytesTotal has to check for that first.
        bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
    }

    public DownloadStatus(Parcel in) {
        // Reads in exactly the order writeToParcel writes: long, int, int, long, long, string.
        // Changing one side without the other shifts every later field.
        downloadId = in.readLong();
        status = in.readInt();
        reason = in.readInt();
        bytesDownloaded = in.readLong();
        bytesTotal = in.readLong();
        localPath = in.readString();
    }

    /**
     * When this is true, reason holds one of the DownloadManager ERROR_ codes explaining the
     * failure.
     */
    public boolean isFailed() {
        return status == DownloadManager.STATUS_FAILED;
    }

    /**
     * Pending, running or paused (waiting for network or a retry).
     */
    public boolean isDownloading() {
        return status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED;
    }

    public boolean isSuccessful() {
        return status == DownloadManager.STATUS_SUCCESSFUL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(downloadId);
        dest.writeInt(status);
        dest.writeInt(reason);
        dest.writeLong(bytesDownloaded);
        dest.writeLong(bytesTotal);
        dest.writeString(localPath);
    }

    /**
     * Parcel uses CREATOR to rebuild instances, and createFromParcel delegates to the Parcel
     * constructor above.
     */
    public static final Parcelable.Creator<DownloadStatus> CREATOR = new Parcelable.Creator<DownloadStatus>() {
        @Override
        public DownloadStatus createFromParcel(Parcel source) {
            return new DownloadStatus(source);
        }

        @Override
        public DownloadStatus[] newArray(int size) {
            return new DownloadStatus[size];
        }
    };
}
