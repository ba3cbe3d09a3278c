/*
 * Image view built on BaseAsyncImageView that holds a bitmap child and a progress loader. It draws
 * the bitmap scaled to cover the view and centred, and can overlay a round "N+" badge in the
 * top-right corner. Size changes and new bitmaps both run configureBounds, which rebuilds the draw
 * matrix once a bitmap exists and the view has a size. onMeasure keeps the width-to-height ratio
 * of the suggested minimum size, and imageOnDraw paints the bitmap first, then the badge.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ProgressBar;

import ru.valvonex.client.view.widget.images.loader.BaseAsyncImageView;
import ru.valvonex.music.R;

public class AsyncImageView extends BaseAsyncImageView {
    /*
     * Scale types
     */
    private static final int SCALE_TYPE_DEF = 0;

    private static final int SCALE_TYPE_CENTER = 1;

    private Paint mPaint = new Paint();

    private Paint mTextPaint = new Paint();

    /**
     * Reused on each draw to measure the badge text without allocating.
     */
    private Rect mRestrictTextBounds;

    private Paint mRestrictPaint = new Paint();
    
    /**
     * Badge text; while null, no badge is drawn.
     */
    private String mRestrict;

    /**
     * Badge circle radius, reset to a twelfth of the height on every size change.
     */
    private int mRestrictRadius;

    private Matrix mDrawMatrix;

    // Base matrix for the draw matrix
    private Matrix mMatrix;

    /**
     * Target rect for SCALE_TYPE_DEF drawing: full width, with the height set from the suggested
     * minimum ratio.
     */
    private Rect mDestRect;

    private int mScaleType;

    /**
     * Stays false until the first onSizeChanged, and configureBounds does nothing before then.
     */
    private boolean hasFrame;

    /**
     * The paints are set up before init runs; the three constructors differ only in what they pass
     * to the superclass.
     */
    public AsyncImageView(Context context) {
        super(context);
        mPaint.setFilterBitmap(true);
        mRestrictPaint.setAntiAlias(true);
        mRestrictPaint.setDither(true);
        mRestrictPaint.setColor(Color.parseColor("#aa000000"));
        mTextPaint.setColor(Color.parseColor("#a3a4a7"));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mRestrictTextBounds = new Rect();
        mScaleType = SCALE_TYPE_DEF;
        hasFrame = false;
        init(context, null);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setFilterBitmap(true);
        mRestrictPaint.setAntiAlias(true);
        mRestrictPaint.setDither(true);
        mRestrictPaint.setColor(Color.parseColor("#aa000000"));
        mTextPaint.setColor(Color.parseColor("#a3a4a7"));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mRestrictTextBounds = new Rect();
        mScaleType = SCALE_TYPE_DEF;
        hasFrame = false;
        init(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setFilterBitmap(true);
        mRestrictPaint.setAntiAlias(true);
        mRestrictPaint.setDither(true);
        mRestrictPaint.setColor(Color.parseColor("#aa000000"));
        mTextPaint.setColor(Color.parseColor("#a3a4a7"));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mRestrictTextBounds = new Rect();
        mScaleType = SCALE_TYPE_DEF;
        hasFrame = false;
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        // Replaces the SCALE_TYPE_DEF set in each constructor, so the bitmap is drawn
        // centre-cropped through the matrix.
        mScaleType = SCALE_TYPE_CENTER;
        mMatrix = new Matrix();
        viewProgress = (ProgressBar) LayoutInflater.from(context).inflate(R.layout.loader_image, null);
        image = new BaseAsyncImageView.Image(context);
        addView(image);
        addView(viewProgress);

        // Density is taken from the default display, then both bitmaps are cleared so the view
        // starts empty.
        initializeDefaultValues();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager mgr = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        Display display = mgr.getDefaultDisplay();
        display.getMetrics(metrics);
        setInDensity(metrics.densityDpi);
        setDefaultImageBitmap(null);
        setImageBitmap(null);
    }
    
    public void setRestrict(int restrict) {
        // For example, 18 becomes "18+".
        mRestrict = String.valueOf(restrict) + "+";
    }

    @Override
    protected void imageOnDraw(Canvas canvas, Typeface titlesTypeface) {
        if (bitmap != null && !bitmap.isRecycled()) {
            if (mScaleType == SCALE_TYPE_CENTER) {
                // Restoring to the saved count keeps the draw matrix from carrying over to the
                // badge or to later drawing.
                int saveCount = canvas.getSaveCount();
                canvas.save();
                if (mDrawMatrix != null) {
                    canvas.concat(mDrawMatrix);
                }
                canvas.drawBitmap(bitmap, 0, 0, mPaint);
                canvas.restoreToCount(saveCount);
            } else if (mDestRect != null) {
                canvas.drawBitmap(bitmap, null, mDestRect, mPaint);
            }

            if (mRestrict != null){
                // The circle centre sits 10 pixels in from the top and right edges. A 240 by 240
                // view gives radius 20, centre (210, 30) and text size 15.
                int cX = getWidth() - mRestrictRadius - 10;
                int cY = mRestrictRadius + 10;
            
                canvas.drawCircle(cX, cY, mRestrictRadius, mRestrictPaint);
                
                mTextPaint.setTextSize(mRestrictRadius * .75f);
                mTextPaint.getTextBounds(mRestrict, 0, mRestrict.length(), mRestrictTextBounds);
                
                // x centres the text from its measured bounds. y moves the baseline by half of
                // descent plus ascent, which is negative, so the glyphs centre vertically on cY.
                int x =  cX - mRestrictTextBounds.width() / 2 - 1;
                int y = (int)(cY - ((mTextPaint.descent() + mTextPaint.ascent()) / 2) + 1);
                
                canvas.drawText(mRestrict, x, y, mTextPaint);
            }
                

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mRestrictRadius = h / 12;
        
        // The height follows the suggested minimum ratio: a minimum of 200 by 300 with width 240
        // gives a 240 by 360 rect.
        int destH = (int) (w * (float) getSuggestedMinimumHeight() / (float) getSuggestedMinimumWidth());
        mDestRect = new Rect(0, 0, w, destH);
        hasFrame = true;
        configureBounds();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A new bitmap needs a matrix for its own size.
        configureBounds();
    }

    /**
     * This method must be called after onSize changed (where width and height was
     * changed) or from setImageBitmap when bitmap was changed.
     * <p/>
     * Recreates draw matrix.
     */
    public void configureBounds() {
        if (bitmap != null && hasFrame) {
            float dx = 0;
            float dy = 0;
            float scale;

            switch (mScaleType) {
                case SCALE_TYPE_DEF:
                    break;
                case SCALE_TYPE_CENTER:
                    mDrawMatrix = new Matrix(mMatrix);

                    int dwidth = bitmap.getWidth();
                    int dheight = bitmap.getHeight();

                    int vwidth = getMeasuredWidth();
                    int vheight = getMeasuredHeight();

                    // Compares aspect ratios by cross-multiplying instead of dividing. A bitmap
                    // relatively wider than the view is scaled to the view height and cropped at
                    // the sides: 400 by 200 in a 200 by 200 view gives scale 1.0 and dx -100.
                    // Otherwise it is scaled to the width and shifted by dy.
                    if (dwidth * vheight > vwidth * dheight) {
                        scale = (float) vheight / (float) dheight;
                        dx = (vwidth - dwidth * scale) * 0.5f;
                    } else {
                        scale = (float) vwidth / (float) dwidth;
                        dy = (vheight - dheight * scale) * 0.5f;
                    }
                    mDrawMatrix.setScale(scale, scale);
                    mDrawMatrix.postTranslate(dx, dy);
                    invalidate();
                    break;
            }
        }
    }

    @Override
    protected boolean isNeedShowProgress() {
        return true;
    }

    @Override
    public Point getReqSize() {
        // Reports the measured size, which is 0 by 0 before the first measure pass.
        return new Point(getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * Sets dimensions (width and height) with fix image ratio .
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width resolves from the suggested minimum width, and height follows the minimum ratio. A
        // minimum of 100 by 150 with an exact width of 200 asks for 300, which the height spec may
        // still limit.
        int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = resolveSize((int) ((float) w * (float) getSuggestedMinimumHeight() / (float) getSuggestedMinimumWidth()), heightMeasureSpec);
        setMeasuredDimension(w, h);

        // The loader is capped at progress_loader_size, while the image child fills the whole view
        // exactly.
        int spec = MeasureSpec.makeMeasureSpec((int) getContext().getResources().getDimension(R.dimen.progress_loader_size), MeasureSpec.AT_MOST);
        viewProgress.measure(spec, spec);

        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        image.measure(widthSpec, heightSpec);

    }

}
