/*
 * Hosts a single content child that is sized to a mode-dependent width and slid horizontally by
 * scrolling this layout, uncovering a main menu at negative scroll offsets and a context menu at
 * positive ones. Touch handling drags the scroll offset within bounds, then on release snaps to
 * the main, context or idle position with a Scroller that computeScroll drives. Orientation
 * chooses the sizing and snap rules: in landscape the mode animates the child between half and
 * three quarters of the width, while in portrait the child is either full width or narrowed by a
 * fixed margin. Changes of menu state and mode are reported to an optional listener.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.Scroller;

import ru.valvonex.music.R;
import ru.valvonex.music.utils.Utils;

public class TabletScreen extends FrameLayout {
    public static final int ORIENTATION_LAND = 0x00;
    public static final int ORIENTATION_PORT = 0x01;

    protected static final int MAX_SETTLE_DURATION = 600;
    protected static final int ANIM_DURATION = 300;

    public static final int MODE_CONTEXT = 0x02;
    public static final int MODE_MAIN = 0x01;
    public static final int MODE_DEF = 0x03;
    public static final int MODE_ONE = 0x04;

    public static final int STATE_CONTEXT = 0x01;
    public static final int STATE_MAIN_MENU = 0x03;
    public static final int STATE_IDLE = 0x02;

    /**
     * First child, cached on the first layout pass; measuring, hit-testing and shadow drawing all
     * refer to it.
     */
    protected View mContainer;

    protected Scroller mScroller;
    protected int mMainMenuWidth;
    protected int mContextMenuWidth;
    protected int mViewFullWidth;
    protected int mViewSmallWidth;
    /**
     * Width currently given to the child; updateCurWidth recomputes it from the two widths above,
     * except while ExpandAnim is running and writing it frame by frame.
     */
    protected int mViewWidth;

    private int mFlingDistance;
    private int mMinimumVelocity;
    protected int mTouchSlop;
    protected int mMaximumVelocity;
    private float mInitialMotionX;

    protected float mLastTouchX = 0;
    protected float mLastInterY = 0;
    protected float mLastInterX = 0;
    /**
     * True while a horizontal drag owned by this layout is in progress; set by onDown and cleared
     * on release or cancel.
     */
    protected boolean mIsTouch = false;
    private boolean mIsScrolling = false;
    /**
     * Set in the ExpandAnim constructor and cleared once its width reaches the target, so
     * updateCurWidth does not overwrite the animated width during layout passes.
     */
    private boolean mIsAnimating = false;

    protected NinePatchDrawable mLeftShadow = null;
    protected NinePatchDrawable mRightShadow = null;
    protected VelocityTracker mVelocityTracker;

    private OnMenuStateChangedListener onStateChangedListener;
    protected int mMode;
    /**
     * Starts at -1, which matches no state constant, so the first setMenuState call always
     * notifies the listener.
     */
    private int mState = -1;
    /**
     * Portrait margin in raw pixels, not scaled by density; it narrows the small width and shifts
     * the idle and context scroll positions.
     */
    private int OFFSET = 80;
    private int mOrientation = ORIENTATION_LAND;

    public interface OnMenuStateChangedListener {
        public void onMenuStateChanged(int state);

        public void onMenuModeChanged(int mode);
    }

    public TabletScreen(Context context) {
        super(context);
        init(context);
    }

    public TabletScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabletScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Reads the scaled touch thresholds, converts the fling distance from dp to pixels, then
     * applies the mode and orientation that Utils reports. setMode effectively runs twice because
     * setOrientation reapplies the mode, and the first call still sees the default landscape
     * orientation.
     */
    private void init(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mScroller = new Scroller(getContext(), sInterpolator);
        final float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2.0, a release must travel more than 50 pixels to count as a fling.
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
        boolean isLand = Utils.isLand();
        setMode(isLand ? MODE_ONE : MODE_DEF);
        setOrientation(isLand ? ORIENTATION_LAND : ORIENTATION_PORT);
    }

    public boolean isLand() {
        return mOrientation == ORIENTATION_LAND;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        setMode(isLand() ? MODE_ONE : MODE_DEF);
    }

    public void setMenuWidths(int menuWidth) {
        mMainMenuWidth = menuWidth;
        mContextMenuWidth = menuWidth;
    }

    public void setOnMenuStateChangedListener(OnMenuStateChangedListener l) {
        onStateChangedListener = l;
    }

    /**
     * Example for w = 1000: landscape gives a small width of 500 and a full width of 750; portrait
     * gives 920 and 1000.
     */
    private void updateSizes(int w, int h) {
        mViewSmallWidth = isLand() ? w * 50 / 100 : w - OFFSET;
        mViewFullWidth = isLand() ? mViewSmallWidth * 3 / 2 : w;
        updateCurWidth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateSizes(w, h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // FrameLayout measures the children first; the child is then measured again at exactly
        // mViewWidth, so its width follows the mode rather than this layout's width.
        updateSizes(getMeasuredWidth(), getMeasuredHeight());
        if (getChildCount() > 0) {
            final View container = getChildAt(0);
            final int widthSpec = MeasureSpec.makeMeasureSpec(mViewWidth, MeasureSpec.EXACTLY);
            container.measure(widthSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mContainer == null) {
            if (getChildCount() > 0)
                mContainer = getChildAt(0);
        }
        // The child is always placed at the left edge; the menus are revealed by this layout's
        // scroll offset, not by moving the child.
        mContainer.layout(0, 0, mViewWidth, bottom - top);
        invalidate();
    }

    /**
     * In landscape MODE_ONE selects the full width, and in portrait MODE_DEF does; any other mode
     * gives the small width.
     */
    public void updateCurWidth() {
        if (!mIsAnimating)
            if (isLand()) {
                mViewWidth = mMode == MODE_ONE ? mViewFullWidth : mViewSmallWidth;
            } else {
                mViewWidth = mMode == MODE_DEF ? mViewFullWidth : mViewSmallWidth;
            }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (!isSupportSliding())
            return false;
        // While a drag is active, every event is intercepted; otherwise only the down point is
        // recorded, so that a later move can be compared with it.
        if (mIsTouch) {
            result = true;
        } else {
            final float x = ev.getX();
            final float y = ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastInterX = x;
                    mLastInterY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float diff = x - mLastInterX;
                    final float adiff = Math.abs(diff);
                    final float ydiff = Math.abs(y - mLastInterY);

                    // A move counts as a horizontal drag when its horizontal travel exceeds both
                    // the touch slop and its vertical travel; it is intercepted even if onDown
                    // finds the point outside the child.
                    if (adiff > mTouchSlop && adiff > ydiff) {
                        onDown(ev);
                        result = true;
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        if (!isSupportSliding())
            return false;
        final float x = event.getX();
        final int action = event.getAction();

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left raises scrollX. The value is clamped between
                // -mMainMenuWidth and the left bound; for example, in portrait with a menu width
                // of 300 and MODE_MAIN, the offset stays within -300..220.
                float scroll = getScrollX() + (mLastTouchX - x);
                if (scroll < getRightScrollBound())
                    scroll = getRightScrollBound();
                else if (scroll > getLeftScrollBound())
                    scroll = getLeftScrollBound();
                scrollTo((int) scroll, getScrollY());
                mLastTouchX = x;
                result = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = mVelocityTracker;
                // Velocity is in pixels per second, capped at the system maximum; deltaX measures
                // the whole gesture from the down point that onDown recorded.
                velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                final float initialVelocity = velocityTracker.getXVelocity();
                final float deltaX = event.getX() - mInitialMotionX;

                handleUpEvent(deltaX, initialVelocity);

                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mIsTouch = false;
                result = true;
                break;
            case MotionEvent.ACTION_DOWN:
                result = onDown(event);
                break;
        }
        return result;
    }

    /**
     * Starts a drag only when the point, shifted into content coordinates by scrollX, lies
     * strictly inside the child; any settling scroll is stopped so the drag takes over from the
     * current offset.
     */
    protected boolean onDown(MotionEvent event) {
        mInitialMotionX = event.getX();
        if (mContainer != null) {
            final View child = mContainer;
            if (event.getX() + getScrollX() > child.getLeft() && event.getX() + getScrollX() < child.getRight() && event.getY() > child.getTop() && event.getY() < child.getBottom()) {
                mIsTouch = true;
                endScroll();
                mLastTouchX = event.getX();
                return true;
            }
        }
        return false;
    }

    /**
     * Any running scroll is cancelled first, so the new one starts from the actual current offset;
     * computeScroll then advances it frame by frame.
     */
    protected void smoothScrollBy(int dx, int duration) {
        endScroll();
        mIsScrolling = true;
        mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // The framework calls this during drawing; each call moves to the Scroller's current
        // position and invalidates to get another frame, and once the Scroller finishes, the
        // scroll is ended.
        if (!mScroller.isFinished() && mIsScrolling && mScroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int x = mScroller.getCurrX();
            if (oldX != x) {
                scrollTo(x, getScrollY());
            }
            invalidate();
        } else
            endScroll();
    }

    protected void endScroll() {
        if (mIsScrolling) {
            mScroller.forceFinished(true);
        }
        mIsScrolling = false;
    }

    /**
     * The duration is four times the travel time at the given speed, capped at
     * MAX_SETTLE_DURATION; for example, 100 pixels at 1000 px/s gives 400 ms, while zero speed or
     * a long distance gives 600 ms.
     */
    public int getDuration(int velocity, float distance) {
        velocity = Math.abs(velocity);
        int duration;
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
        } else {
            duration = MAX_SETTLE_DURATION;
        }
        return Math.min(duration, MAX_SETTLE_DURATION);
    }

    /**
     * In landscape the width change is animated through setIsBig; in portrait it is applied at
     * once and followed by a new layout. In both cases the offset then returns to idle and the
     * listener receives the new mode.
     */
    public void setMode(int mode) {
        mMode = mode;
        if (isLand())
            setIsBig(mode == MODE_ONE);
        else {
            updateCurWidth();
            requestLayout();
        }
        toIdle();
        if (onStateChangedListener != null)
            onStateChangedListener.onMenuModeChanged(mMode);
    }

    public int getMode() {
        return mMode;
    }

    /**
     * In landscape the main menu can only be shown, never hidden, and nothing happens in MODE_DEF;
     * in portrait the call toggles between the main menu and idle.
     */
    public void toogleMain() {
        if (isLand()) {
            if (mMode != MODE_DEF) {
                showMain();
            }
        } else {
            if (mState == STATE_MAIN_MENU)
                toIdle();
            else
                showMain();
        }
    }

    /**
     * Follows the same rules as toogleMain, applied to the context menu.
     */
    public void toogleContext() {
        if (isLand()) {
            if (mMode != MODE_DEF) {
                showContext();
            }
        } else {
            if (mState == STATE_CONTEXT)
                toIdle();
            else
                showContext();
        }
    }

    public boolean isSupportSliding() {
        return !isLand() || mMode != MODE_DEF;
    }

    /**
     * Without a child there is nothing to animate, so the target width is applied directly and a
     * layout is requested.
     */
    private void setIsBig(boolean isBig) {
        final int startWidth = mViewWidth;
        final int endWidth = isBig ? mViewFullWidth : mViewSmallWidth;
        if (mContainer != null) {
            startAnimation(new ExpandAnim(mContainer, startWidth, endWidth));
        } else {
            mViewWidth = endWidth;
            requestLayout();
        }
    }

    /**
     * Animates mViewWidth and the child's layout width between two values; creating it marks this
     * layout as animating.
     */
    class ExpandAnim extends Animation {
        private int startWidth, endWidth, dx;
        private View mView;

        public ExpandAnim(View v, int startW, int endW) {
            mView = v;
            startWidth = startW;
            endWidth = endW;
            dx = Math.abs(endW - startW);
            setDuration(ANIM_DURATION);
            setInterpolator(sInterpolator);
            mIsAnimating = true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final boolean isUnfold = endWidth > startWidth;
            // Each step is truncated to whole pixels; for example, from 500 to 750 at interpolated
            // time 0.5 the width is 625. The end width is reached only when the interpolator
            // returns 1.0.
            mViewWidth = startWidth + (isUnfold ? 1 : -1) * (int) (dx * interpolatedTime);
            mView.getLayoutParams().width = mViewWidth;
            if (endWidth == mViewWidth) {
                // Widening reports the main menu state; narrowing keeps the current state.
                setMenuState(isUnfold ? STATE_MAIN_MENU : mState);
                mIsAnimating = false;
            }
            mView.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shadows are loaded on the first draw. Only the container child is drawn, followed by
        // a shadow just outside each of its edges, each as wide as its drawable's minimum width
        // and as tall as this layout.
        if (mLeftShadow == null || mRightShadow == null) {
            mLeftShadow = (NinePatchDrawable) getContext().getResources().getDrawable(R.drawable.drawer_shadow_left);
            mRightShadow = (NinePatchDrawable) getContext().getResources().getDrawable(R.drawable.drawer_shadow_right);
        }
        drawChild(canvas, mContainer, getDrawingTime());
        mLeftShadow.setBounds(mContainer.getLeft() - mLeftShadow.getMinimumWidth(), 0, mContainer.getLeft(), getHeight());
        mLeftShadow.draw(canvas);
        mRightShadow.setBounds(mContainer.getRight(), 0, mContainer.getRight() + mRightShadow.getMinimumWidth(), getHeight());
        mRightShadow.draw(canvas);
    }

    /**
     * Landscape snaps to the nearer end: with a menu width of 300, an offset above -150 goes to
     * the context position 0, otherwise to -300 and the main menu. Portrait tries a fling first,
     * then uses a third of the menu width: with 300, an offset above 100 opens the context menu,
     * one below -100 opens the main menu, and anything between returns to idle.
     */
    private void handleUpEvent(float deltaX, float initialVelocity) {
        if (isLand()) {
            final boolean showContext = getScrollX() > -mMainMenuWidth / 2;
            if (showContext)
                showContext();
            else
                showMain();
        } else {
            if (!handleFling(deltaX, initialVelocity))
                if (getScrollX() > mMainMenuWidth / 3)
                    showContext();
                else if (getScrollX() < -mMainMenuWidth / 3)
                    showMain();
                else
                    toIdle();
        }
    }

    private static final int MIN_DISTANCE_FOR_FLING = 25;

    /**
     * A fling needs both travel beyond the scaled fling distance and speed beyond the system
     * minimum. A leftward fling opens the context menu from idle or closes the main menu; a
     * rightward fling opens the main menu from idle or closes the context menu. In any other state
     * it still returns true, so no snap follows.
     */
    private boolean handleFling(float deltaX, float initialVelocity) {
        boolean result = false;
        if (Math.abs(deltaX) > mFlingDistance && Math.abs(initialVelocity) > mMinimumVelocity) {
            result = true;
            if (deltaX < 0) {
                if (mState == STATE_IDLE)
                    toogleContext();
                else if (mState == STATE_MAIN_MENU)
                    toogleMain();
            } else {
                if (mState == STATE_IDLE)
                    toogleMain();
                else if (mState == STATE_CONTEXT)
                    toogleContext();
            }
        }
        return result;
    }

    /**
     * Scrolls to -mMainMenuWidth from wherever the offset is now, so the main menu is fully
     * uncovered.
     */
    private void showMain() {
        if (isLand()) {
            smoothScrollBy(-mMainMenuWidth - getScrollX(), ANIM_DURATION);
        } else {
            smoothScrollBy(-mMainMenuWidth - getScrollX(), ANIM_DURATION);
        }
        setMenuState(STATE_MAIN_MENU);
    }

    /**
     * Landscape uses offset 0 as the context position; portrait scrolls to the menu width, minus
     * OFFSET outside MODE_DEF, which matches the left scroll bound.
     */
    private void showContext() {
        if (isLand()) {
            smoothScrollBy(-getScrollX(), ANIM_DURATION);
        } else {
            int off = mMode == MODE_DEF ? 0 : -OFFSET;
            smoothScrollBy(-getScrollX() + mMainMenuWidth + off, ANIM_DURATION);
        }
        setMenuState(STATE_CONTEXT);
    }

    /**
     * Landscape has no separate idle position and shows the main menu instead, so the state
     * becomes STATE_MAIN_MENU. Portrait rests at 0, or at -OFFSET in MODE_MAIN.
     */
    private void toIdle() {
        if (isLand()) {
            showMain();
        } else {
            if (mMode == MODE_MAIN)
                smoothScrollBy(-getScrollX() - OFFSET, ANIM_DURATION);
            else
                smoothScrollBy(-getScrollX(), ANIM_DURATION);
            setMenuState(STATE_IDLE);
        }
    }

    private void setMenuState(int state) {
        // The listener is notified only when the state actually changes.
        if (mState != state) {
            mState = state;
            if (onStateChangedListener != null)
                onStateChangedListener.onMenuStateChanged(mState);
        }
    }

    public int getMenuState() {
        return mState;
    }

    private int getRightScrollBound() {
        int offset = isLand() ? 0 : 0;
        return -(mMainMenuWidth) - offset;
    }

    private int getLeftScrollBound() {
        int offset = mMode != MODE_DEF ? OFFSET : 0;
        return isLand() ? 0 : mMainMenuWidth - offset;
    }

    /**
     * Back is consumed only in portrait while a menu is open, and it returns the layout to idle.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consume = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
            if (mState != STATE_IDLE)
                if (!isLand()) {
                    toIdle();
                    consume = true;
                }
        return consume;
    }

    /**
     * Quintic ease-out f(t) = (t - 1)^5 + 1, giving f(0) = 0, f(1) = 1 and f(0.5) ≈ 0.97, so most
     * of the motion happens early; both the Scroller and ExpandAnim use it.
     */
    protected static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    /**
     * Shifts the offset by dt without clamping it to the drag bounds.
     */
    public void scrollBy(int dt) {
        scrollTo(getScrollX() + dt, getScrollY());
    }
}
