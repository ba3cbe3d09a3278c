package ru.valvonex.client.view.widget.images.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * A view that shows an image loaded by ImageFetcher from an url (or from a drawable resource id
 * given as the url). Subclasses make the image child and the progress view, and draw the bitmap
 * in imageOnDraw. Until the image is there, and when it cannot be loaded, the placeholder shows.
 */
public abstract class BaseAsyncImageView extends ViewGroup {

    protected Bitmap bitmap;
    protected ProgressBar viewProgress;
    protected Image image;

    private Bitmap mDefaultBitmap;
    private int mInDensity;
    private String mUrl;
    private AsyncTask<Void, Void, Bitmap> mTask;

    /**
     * The child that draws the bitmap, through imageOnDraw.
     */
    public class Image extends View {
        public Image(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            imageOnDraw(canvas, Typeface.DEFAULT);
        }
    }

    public BaseAsyncImageView(Context context) {
        super(context);
    }

    public BaseAsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract void imageOnDraw(Canvas canvas, Typeface titlesTypeface);

    protected void initializeDefaultValues() {
        bitmap = null;
        mDefaultBitmap = null;
        mUrl = null;
        mInDensity = DisplayMetrics.DENSITY_DEFAULT;
        showProgress(false);
    }

    /**
     * Density given to the bitmaps shown, so that they are drawn pixel for pixel.
     */
    protected void setInDensity(int density) {
        mInDensity = density;
    }

    /**
     * Shown whenever there is no image.
     */
    protected void setDefaultImageBitmap(Bitmap defaultBitmap) {
        mDefaultBitmap = defaultBitmap;
    }

    protected void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap != null ? bitmap : mDefaultBitmap;
        if (this.bitmap != null && mInDensity > 0) {
            this.bitmap.setDensity(mInDensity);
        }
        if (image != null) {
            image.invalidate();
        }
        invalidate();
    }

    protected boolean isNeedShowProgress() {
        return false;
    }

    /**
     * Size the image is decoded for; 0x0 loads it whole.
     */
    public Point getReqSize() {
        return new Point(getWidth(), getHeight());
    }

    /**
     * Shows the image at the url, with the drawable placeholderRes (null or 0 for none) until it
     * is there. A null url shows just the placeholder.
     */
    public void setUrl(String url, Integer placeholderRes) {
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
        final ImageFetcher fetcher = ImageFetcher.getInstance();
        mUrl = TextUtils.isEmpty(url) ? null : url;
        setDefaultImageBitmap(placeholderRes != null && placeholderRes != 0
                ? fetcher.getResourceBitmap(getResources(), placeholderRes, getReqSize()) : null);
        final Bitmap cached = mUrl != null ? fetcher.getCached(mUrl) : null;
        setImageBitmap(cached);
        if (mUrl != null && cached == null) {
            showProgress(isNeedShowProgress());
            mTask = fetcher.loadImage(mUrl, this);
        } else {
            showProgress(false);
        }
    }

    void onImageLoaded(String url, Bitmap loaded) {
        if (url.equals(mUrl)) {
            mTask = null;
            showProgress(false);
            setImageBitmap(loaded);
        }
    }

    private void showProgress(boolean show) {
        if (viewProgress != null) {
            viewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (image != null) {
            image.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
        if (viewProgress != null) {
            viewProgress.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
    }

    /**
     * The image fills the view; the progress sits in its middle.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        if (image != null) {
            image.layout(0, 0, width, height);
        }
        if (viewProgress != null) {
            final int left = (width - viewProgress.getMeasuredWidth()) / 2;
            final int top = (height - viewProgress.getMeasuredHeight()) / 2;
            viewProgress.layout(left, top, left + viewProgress.getMeasuredWidth(), top + viewProgress.getMeasuredHeight());
        }
    }
}
