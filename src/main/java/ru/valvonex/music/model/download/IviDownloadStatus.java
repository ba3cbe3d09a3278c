/*
 * Extends the downloader's status with the local path, content id and request id, which the
 * progress service fills in before sending arrays of them to views. Static helpers find or drop an
 * entry by content id.
 */
package ru.valvonex.music.model.download;

import android.database.Cursor;
import android.os.Parcel;

import ru.valvonex.framework.model.downloader.DownloadStatus;
import ru.valvonex.framework.utils.ArrayUtils;

/**
 * @noinspection ALL
 */
public class IviDownloadStatus extends DownloadStatus {
    public String localPath;
    public int contentId;
    /**
     * Stays 0 until the progress service copies it from the DownloadInfo row.
     */
    public long downloadRequestId = 0;

    public IviDownloadStatus() {
        super();
    }

    public IviDownloadStatus(Cursor downloaderCursor) {
        super(downloaderCursor);
    }

    public IviDownloadStatus(Parcel in) {
        super(in);
    }

    /**
     * Returns the first non-null entry with this content id. Returns null for a null array, an id
     * of 0 or below, or no match.
     */
    public static IviDownloadStatus getStatusByContentId(int contentId, IviDownloadStatus[] statuses) {
        if (statuses != null && contentId > 0) {
            for (IviDownloadStatus entity : statuses) {
                if (entity != null && contentId == entity.contentId) {
                    return entity;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns a new array without the first status with this contentId, skipping null entries.
     * Otherwise (also for a null array or non-positive id) returns the given array.
     */
    public static IviDownloadStatus[] removeElement(int contentId, IviDownloadStatus[] statuses) {
        if (statuses != null && contentId > 0) {
            int index = 0;
            for (IviDownloadStatus status : statuses) {
                if (status != null && contentId == status.contentId) {
                    return ArrayUtils.remove(statuses, index);
                }
                index++;
            }
        }
        return statuses;
    }
}
