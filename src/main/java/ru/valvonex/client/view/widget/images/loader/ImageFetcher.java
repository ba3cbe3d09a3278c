package ru.valvonex.client.view.widget.images.loader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.valvonex.framework.utils.L;

/**
 * Loads images off the main thread and keeps them in a memory cache, keyed by their url. An url
 * made of digits only is a drawable resource id of the application. Work can be paused (while a
 * list flings) and cut short (when the screens go away); close() drops the instance and its
 * cache, and the next getInstance() makes a new one.
 */
public class ImageFetcher {
    private static final int TIMEOUT = 15000;

    private static ImageFetcher sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;
    private final Object mPauseLock = new Object();
    private boolean mPauseWork = false;
    private volatile boolean mExitTasksEarly = false;

    public static synchronized ImageFetcher getInstance() {
        if (sInstance == null) {
            sInstance = new ImageFetcher();
        }
        return sInstance;
    }

    private ImageFetcher() {
        // An eighth of the heap, counted in bytes.
        mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * While true, tasks that have not loaded yet give up and deliver nothing.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * While true, tasks wait before loading.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseLock.notifyAll();
            }
        }
    }

    public void close() {
        setExitTasksEarly(true);
        mMemoryCache.evictAll();
        synchronized (ImageFetcher.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    Bitmap getCached(String url) {
        return mMemoryCache.get(url);
    }

    /**
     * A drawable resource as a bitmap, from the cache or made now on the calling thread.
     */
    Bitmap getResourceBitmap(Resources resources, int resId, Point reqSize) {
        final String key = String.valueOf(resId);
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap == null) {
            bitmap = decodeResource(resources, resId, reqSize);
            if (bitmap != null) {
                mMemoryCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Starts loading; the view gets the result through onImageLoaded. The task is returned so
     * that the view can cancel it.
     */
    AsyncTask<Void, Void, Bitmap> loadImage(String url, BaseAsyncImageView view) {
        final ImageTask task = new ImageTask(url, view);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    private class ImageTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mUrl;
        private final WeakReference<BaseAsyncImageView> mViewReference;
        private final Resources mResources;
        private final Point mReqSize;

        ImageTask(String url, BaseAsyncImageView view) {
            mUrl = url;
            mViewReference = new WeakReference<BaseAsyncImageView>(view);
            mResources = view.getResources();
            mReqSize = view.getReqSize();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            if (isCancelled() || mExitTasksEarly) {
                return null;
            }
            final Bitmap bitmap = TextUtils.isDigitsOnly(mUrl)
                    ? decodeResource(mResources, Integer.parseInt(mUrl), mReqSize)
                    : download(mUrl, mReqSize);
            if (bitmap != null) {
                mMemoryCache.put(mUrl, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final BaseAsyncImageView view = mViewReference.get();
            if (view != null && !mExitTasksEarly) {
                view.onImageLoaded(mUrl, bitmap);
            }
        }
    }

    private static Bitmap download(String url, Point reqSize) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return decode(out.toByteArray(), reqSize);
        } catch (IOException e) {
            L.e(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Decoded at the largest power-of-two reduction that still covers the requested size.
     */
    private static Bitmap decode(byte[] data, Point reqSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        if (reqSize != null && reqSize.x > 0 && reqSize.y > 0) {
            while (options.outWidth / (sampleSize * 2) >= reqSize.x && options.outHeight / (sampleSize * 2) >= reqSize.y) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * A bitmap drawable gives its bitmap; any other drawable (a shape) is drawn at its own size,
     * or at the requested size when it has none.
     */
    private static Bitmap decodeResource(Resources resources, int resId, Point reqSize) {
        try {
            final Drawable drawable = resources.getDrawable(resId);
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            final int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (reqSize != null && reqSize.x > 0 ? reqSize.x : 1);
            final int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (reqSize != null && reqSize.y > 0 ? reqSize.y : 1);
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Resources.NotFoundException e) {
            L.e(e);
            return null;
        }
    }
}
