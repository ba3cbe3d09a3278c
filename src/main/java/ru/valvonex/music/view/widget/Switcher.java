/*
 * A yes/no toggle whose size is fixed by the switcher_back background and whose only child is a
 * Handle that slides by scrolling its own content. A click on the handle calls setSelected with
 * the opposite state, which starts a 150 ms Scroller run, swaps the handle's bitmap and label, and
 * tells the listener. The Scroller belongs to the outer view but is advanced in
 * Handle.computeScroll while mIsScrolling is set; endScroll stops it and clears the flag. Both
 * touch callbacks of the outer view return false, so the handle's click is the only input.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import ru.valvonex.music.R;

public class Switcher extends LinearLayout implements View.OnClickListener {
  private static final boolean SUPPORT_SLIDING = false;

  protected float mTouchSlop;
  private float mLastX;
  protected float mLastInterY = 0;
  protected float mLastInterX = 0;

  protected Scroller mScroller;
  private OnCheckChangedListener mListener;

  private int buttonHeight;
  private int buttonWidth;
  private int height;
  private int width;

  private boolean mIsChecked;
  private boolean mIsTouch;

  private Handle mSwitcherHandle;


  public Switcher(Context context) {
    super(context);
    init(context);
  }

  public Switcher(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  /**
   * Takes the whole switch's size from the background drawable and the handle's size from the yes
   * drawable. The closing setSelected(false) runs before any listener can be set, so it only
   * positions the handle and picks its unchecked bitmap.
   */
  private void init(Context context) {
    final ViewConfiguration configuration = ViewConfiguration.get(context);
    mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    setBackgroundResource(R.drawable.switcher_back);

    Drawable d = getResources().getDrawable(R.drawable.switcher_back);
    width = d.getMinimumWidth();
    height = d.getMinimumHeight();

    d = getResources().getDrawable(R.drawable.switch_handle_yes);
    buttonWidth = d.getMinimumWidth();
    buttonHeight = d.getMinimumHeight();

    mSwitcherHandle = new Handle(context);
    mSwitcherHandle.setClickable(true);
    mSwitcherHandle.setOnClickListener(this);
    mScroller = new Scroller(context);

    addView(mSwitcherHandle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    setSelected(false);
  }

  public void setOnCheckChangedListener(OnCheckChangedListener l) {
    mListener = l;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Ignores the parent's specs and always reports the background's intrinsic size; the handle is
    // measured at exactly the handle drawable's size.
    setMeasuredDimension(width, height);

    int childWidthSpec = MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY);
    int childHeightSpec = MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY);

    mSwitcherHandle.measure(childWidthSpec, childHeightSpec);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    final int width = r - l;
    final int height = b - t;
    int left = 0;
    final View child = getChildAt(0);
    if (child != null) {

      int childTop = (height - child.getMeasuredHeight()) / 2;

      // The handle is laid out as wide as the whole switch even though it was measured at
      // buttonWidth, so its bitmap (drawn at 0,0) can slide across the full track while its label,
      // centered on the measured width, stays on the bitmap.
      child.layout(left, childTop, left + getMeasuredWidth(), childTop + child.getMeasuredHeight());
      invalidate();
    }
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent ev) {
    return false;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    return false;
  }

  private boolean mIsScrolling = false;

  private void scrollTo(final int x) {
    mSwitcherHandle.scrollTo(x, mSwitcherHandle.getScrollY());
  }

  /**
   * Animates from the handle's current scroll to x; invalidating the parent redraws the handle,
   * which in turn drives computeScroll.
   */
  private void smoothScrollTo(final int x) {
    mIsScrolling = true;

    final int dx = x - mSwitcherHandle.getScrollX();
    mScroller.startScroll(mSwitcherHandle.getScrollX(), 0, dx, 0, 150);
    invalidate();
  }

  /**
   * Stops the scroller only if a run is in progress, then always clears the flag.
   */
  private void endScroll() {
    if (mIsScrolling) {
      mScroller.forceFinished(true);
    }
    mIsScrolling = false;
  }

  @Override
  public void onClick(View v) {
    setSelected(!mIsChecked);
  }

  @Override
  public void setSelected(boolean isSelected) {
    mIsChecked = isSelected;

    // A negative scroll shifts content to the right: with a 100 px track and a 60 px handle,
    // checked scrolls to -40 and the handle sits at the right end, while unchecked returns it to
    // 0. The listener is notified on every call, even when the state is unchanged.
    smoothScrollTo(isSelected ? -(width - buttonWidth) : 0);

    mSwitcherHandle.setSelected(isSelected);

    if (mListener != null) {
      mListener.onCheckChanged(this, isSelected);
    }
  }


  class Handle extends View {
    private String mText;
    private Paint paint = new Paint();

    private String mSelectedText = "ДА";
    private String mNonSelectedText = "НЕТ";

    private BitmapDrawable handleYes;
    private BitmapDrawable handleNo;
    private Bitmap bitmap;

    private Paint mTextPaint = new TextPaint();

    public Handle(Context context) {
      super(context);
      mTextPaint.setShadowLayer(1, 0, -1, Color.parseColor("#000000"));
      mTextPaint.setColor(Color.parseColor("#ffffff"));

      int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

      handleYes = (BitmapDrawable) getResources().getDrawable(R.drawable.switch_handle_yes);
      handleNo = (BitmapDrawable) getResources().getDrawable(R.drawable.switch_handle_no);

      mTextPaint.setTextSize(fontSize);
    }

    @Override
    public void setSelected(final boolean isSelected) {
      bitmap = (isSelected ? handleYes : handleNo).getBitmap();
      setText(isSelected ? mSelectedText : mNonSelectedText);
      invalidate();
    }

    /**
     * On each frame of a run started by smoothScrollTo, moves to the Scroller's current x and
     * invalidates to request the next frame; once the Scroller is done, it calls endScroll.
     */
    @Override
    public void computeScroll() {
      if (!mScroller.isFinished()) {
        if (!mIsScrolling) {
          return;
        }
        if (mScroller.computeScrollOffset()) {
          final int oldX = getScrollX();
          final int x = mScroller.getCurrX();
          if (oldX != x) {
            scrollTo(x, getScrollY());
          }
          invalidate();
        } else {
          endScroll();
        }
      } else {
        endScroll();
      }
    }

    public void setText(String text) {
      mText = text;
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Nothing is drawn until setSelected has chosen a bitmap.
      if (bitmap != null) {

        canvas.drawBitmap(bitmap, 0, 0, paint);

        int xPos = (int) ((getMeasuredWidth() / 2) - (mTextPaint.measureText(mText) / 2));
        // Centers the text vertically: ascent is negative, so with ascent -11 and descent 3 the
        // baseline lands 4 px below the middle.
        int yPos = (int) ((getMeasuredHeight() / 2) - ((mTextPaint.descent() + mTextPaint.ascent()) / 2));

        canvas.drawText(mText, xPos, yPos, mTextPaint);
      }
    }

  }

  public interface OnCheckChangedListener {
    void onCheckChanged(Switcher view, boolean isChecked);
  }

}
