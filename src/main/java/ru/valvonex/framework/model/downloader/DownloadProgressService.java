package ru.valvonex.framework.model.downloader;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls the system DownloadManager about once a second on the main thread and hands the status of
 * every row of this app to onDownloadStatusUpdate. The service stops itself when the hook returns
 * false. Repeated startService calls while polling add no second poll.
 */
public abstract class DownloadProgressService extends Service {
    private static final long POLL_INTERVAL_MS = 1000;

    private Handler mHandler;
    private boolean mPolling;

    private final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (onDownloadStatusUpdate(queryStatuses())) {
                mHandler.postDelayed(this, POLL_INTERVAL_MS);
            } else {
                mPolling = false;
                stopSelf();
            }
        }
    };

    /**
     * Called about once a second with the status of every download of this app.
     *
     * @return true to keep polling, false to stop the service
     */
    protected abstract boolean onDownloadStatusUpdate(List<DownloadStatus> statuses);

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mPolling) {
            mPolling = true;
            mHandler.post(mPollRunnable);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mPollRunnable);
        mPolling = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private List<DownloadStatus> queryStatuses() {
        List<DownloadStatus> result = new ArrayList<DownloadStatus>();
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query());
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(new DownloadStatus(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }
}
