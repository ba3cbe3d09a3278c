package ru.valvonex.framework.model.downloader;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks a downloaded video file off the main thread and reports on the main thread whether it
 * can be played: it must exist and be non-empty.
 */
public class VideoFileProcessor extends AsyncTask<Void, Void, Boolean> {

    public interface VideoFileProcessedListener {
        void onVideoFileProcessed(File sourceFile, boolean success);
    }

    private final File mSourceFile;
    private final VideoFileProcessedListener mListener;

    public VideoFileProcessor(File sourceFile, VideoFileProcessedListener listener) {
        mSourceFile = sourceFile;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return mSourceFile != null && mSourceFile.isFile() && mSourceFile.length() > 0;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (mListener != null) {
            mListener.onVideoFileProcessed(mSourceFile, success);
        }
    }
}
