/*
 * Builds only the items that fit in the viewport, placing them at fixed steps of an item size
 * taken from position 0. Each layout pass rebuilds the children from a scroll offset. Drags change
 * the offset directly, and flings run a Scroller that computeScroll polls. Any change of offset
 * requests a new layout rather than moving the views. Before each pass the children go back to a
 * scrap pool per view type, and the adapter's getView reuses them. Touches never reach the
 * children: the gesture listener turns them into the pressed highlight, scrolling and item clicks.
 */
package ru.valvonex.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

import ru.valvonex.framework.FrameworkResources;

/**
 * A list laid out in a row (or, with android:orientation="vertical", in a column), scrolled by
 * dragging and flinging. All items take the size of the first one along the list. A tap on an
 * item goes to the OnItemClickListener; android:listSelector marks the item under the finger.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Called after the list's own size change has reset the item size; it is given the list itself
     * as the adapter view.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(AdapterView adapterView, int w, int h, int oldw, int oldh);
    }

    private ListAdapter mAdapter;
    private boolean mVertical;
    private Drawable mSelector;
    private boolean mDrawSelectorOnTop;
    private OnSizeChangedListener mOnSizeChangedListener;
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;
    /**
     * Scrap views keyed by adapter view type. onLayout fills it with the children it drops, and
     * obtainView takes views from the end of the matching list.
     */
    private final SparseArray<ArrayList<View>> mRecycled = new SparseArray<ArrayList<View>>();
    /** Scrolled distance along the list, in pixels. */
    private int mScroll;
    /** Size of one item along the list; 0 until measured. */
    private int mItemSize;
    private int mFirstPosition;
    /**
     * Only setSelection records this and the getters return it; it does not move the pressed
     * highlight.
     */
    private int mSelectedPosition = INVALID_POSITION;
    /**
     * The position to bring to the start on the next layout. It waits because it needs the item
     * size before it can become a scroll offset.
     */
    private int mPendingSelection = INVALID_POSITION;
    /**
     * The item under the finger between down and up, drawn with the selector; it is cleared as
     * soon as a drag starts.
     */
    private int mPressedPosition = INVALID_POSITION;

    /**
     * Any data change forgets the item size, so the next layout measures position 0 again and
     * rebuilds the children.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mItemSize = 0;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The styleable array may be null. In that case, as with no attributes, the list stays
        // horizontal and has no selector.
        if (attrs != null && FrameworkResources.R.styleable.HorizontalListView != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, FrameworkResources.R.styleable.HorizontalListView, defStyle, 0);
            mVertical = a.getInt(FrameworkResources.R.styleable.HorizontalListView_android_orientation, LinearLayout.HORIZONTAL) == LinearLayout.VERTICAL;
            mSelector = a.getDrawable(FrameworkResources.R.styleable.HorizontalListView_android_listSelector);
            mDrawSelectorOnTop = a.getBoolean(FrameworkResources.R.styleable.HorizontalListView_android_drawSelectorOnTop, false);
            a.recycle();
        }
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is detached so that its later changes no longer trigger layouts here.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // The scrap views hold the old adapter's views and view types, so the pool and the
        // children are dropped and scrolling restarts at 0.
        mRecycled.clear();
        removeAllViewsInLayout();
        mScroll = 0;
        mItemSize = 0;
        mFirstPosition = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Scrolls the item to the start of the list, as far as the list can scroll.
     */
    @Override
    public void setSelection(int position) {
        mSelectedPosition = position;
        mPendingSelection = position;
        // A running fling is stopped so that it cannot overwrite the offset the pending selection
        // sets; the move itself happens in the next onLayout.
        mScroller.forceFinished(true);
        requestLayout();
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    @Override
    public View getSelectedView() {
        return childAt(mSelectedPosition);
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // MATCH_PARENT items depend on the list's size across, so the item size is measured again
        // on the next layout.
        mItemSize = 0;
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Each child returns to the scrap pool under its current position. Positions at or past
        // the new count are skipped, so the adapter is never asked for the type of a position it
        // no longer has.
        for (int i = 0; i < getChildCount(); i++) {
            final int position = mFirstPosition + i;
            if (position < count) {
                recycle(position, getChildAt(i));
            }
        }
        removeAllViewsInLayout();
        if (count == 0) {
            mFirstPosition = 0;
            return;
        }
        // The item size comes from position 0 alone and serves as the step for every item.
        if (mItemSize <= 0) {
            final View first = obtainView(0);
            measureItem(first);
            mItemSize = mVertical ? first.getMeasuredHeight() : first.getMeasuredWidth();
            recycle(0, first);
            // If the first item measures 0 along the list, layout stops with no children, because
            // the offsets below divide by the item size.
            if (mItemSize <= 0) {
                return;
            }
        }
        if (mPendingSelection != INVALID_POSITION) {
            // For example, selection 3 with items of 100 pixels gives a scroll of 300, which the
            // clamp then limits to the end of the list.
            mScroll = mPendingSelection * mItemSize;
            mPendingSelection = INVALID_POSITION;
        }
        // Clamping on every layout also corrects an offset left too large after the data shrank or
        // the list grew.
        mScroll = clamp(mScroll);
        // Example: a scroll of 250, an item size of 100 and a padding of 10 give first position 2
        // and a start of 10 - 50 = -40. Item 2 then sits half scrolled off, and item 3 begins at
        // 60.
        mFirstPosition = mScroll / mItemSize;
        final int begin = mVertical ? getPaddingTop() : getPaddingLeft();
        int start = begin - mScroll % mItemSize;
        // Children are added until the start passes the end of the viewport or the data runs out,
        // so partly visible items at both ends are included.
        for (int position = mFirstPosition; position < count && start < begin + getViewport(); position++) {
            final View child = obtainView(position);
            addViewInLayout(child, -1, child.getLayoutParams(), true);
            measureItem(child);
            if (mVertical) {
                child.layout(getPaddingLeft(), start, getPaddingLeft() + child.getMeasuredWidth(), start + child.getMeasuredHeight());
            } else {
                child.layout(start, getPaddingTop(), start + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
            // Each item moves the start on by mItemSize, whatever the child's own measured size.
            start += mItemSize;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The items only show; taps and drags are the list's.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event feeds the detector, and the list consumes the whole stream so that it
        // receives the rest of the gesture after the down.
        mGestureDetector.onTouchEvent(ev);
        final int action = ev.getActionMasked();
        // The highlight is cleared on lift or cancel, after the detector above has already had the
        // chance to report the tap.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setPressedPosition(INVALID_POSITION);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // The Scroller runs on its x axis in both orientations, because onFling always passes the
        // offset as x.
        if (mScroller.computeScrollOffset()) {
            setScroll(mScroller.getCurrX());
            postInvalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!mDrawSelectorOnTop) {
            drawSelector(canvas);
        }
        super.dispatchDraw(canvas);
        if (mDrawSelectorOnTop) {
            drawSelector(canvas);
        }
    }

    private void drawSelector(Canvas canvas) {
        final View pressed = childAt(mPressedPosition);
        if (mSelector != null && pressed != null) {
            mSelector.setBounds(pressed.getLeft(), pressed.getTop(), pressed.getRight(), pressed.getBottom());
            mSelector.setState(new int[]{android.R.attr.state_pressed});
            mSelector.draw(canvas);
        }
    }

    private View childAt(int position) {
        // Example: position 7 with first position 5 is child index 2; any position that is not
        // laid out gives null.
        final int index = position - mFirstPosition;
        return position != INVALID_POSITION && index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    private int positionAt(MotionEvent e) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (e.getX() >= child.getLeft() && e.getX() < child.getRight() && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                return mFirstPosition + i;
            }
        }
        return INVALID_POSITION;
    }

    private void setPressedPosition(int position) {
        if (mPressedPosition != position) {
            mPressedPosition = position;
            invalidate();
        }
    }

    private int getViewport() {
        return mVertical ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getMaxScroll() {
        final int count = mAdapter == null ? 0 : mAdapter.getCount();
        // Example: 10 items of 100 pixels in a 350-pixel viewport allow scrolling from 0 to 650.
        // When all items fit, the maximum is 0.
        return Math.max(0, count * mItemSize - getViewport());
    }

    private int clamp(int scroll) {
        return Math.max(0, Math.min(scroll, getMaxScroll()));
    }

    private void setScroll(int scroll) {
        final int clamped = clamp(scroll);
        if (clamped != mScroll) {
            mScroll = clamped;
            requestLayout();
            invalidate();
        }
    }

    private View obtainView(int position) {
        final int type = mAdapter.getItemViewType(position);
        // Negative view types are never pooled, so getView gets a null convertView for them.
        final ArrayList<View> scrap = type >= 0 ? mRecycled.get(type) : null;
        final View convertView = scrap != null && !scrap.isEmpty() ? scrap.remove(scrap.size() - 1) : null;
        final View child = mAdapter.getView(position, convertView, this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        }
        return child;
    }

    private void recycle(int position, View child) {
        final int type = mAdapter.getItemViewType(position);
        if (type < 0) {
            return;
        }
        ArrayList<View> scrap = mRecycled.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mRecycled.put(type, scrap);
        }
        scrap.add(child);
    }

    /**
     * Across the list an item fills the list (or wraps within it); along the list it takes its
     * own size.
     */
    private void measureItem(View child) {
        final LayoutParams lp = child.getLayoutParams();
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Width is the size along the list only when horizontal, and height only when vertical.
        child.measure(itemSpec(lp.width, width, !mVertical), itemSpec(lp.height, height, mVertical));
    }

    private static int itemSpec(int size, int available, boolean alongList) {
        if (size >= 0) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        if (size == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.EXACTLY);
        }
        // WRAP_CONTENT is unbounded along the list and limited to the available space across it.
        return alongList ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.AT_MOST);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops any fling and marks the item under it as pressed.
            mScroller.forceFinished(true);
            setPressedPosition(positionAt(e));
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            setPressedPosition(INVALID_POSITION);
            // The detector's distance is the old position minus the new one. Moving the finger
            // left or up gives a positive distance, which scrolls toward later items.
            setScroll(mScroll + (int) (mVertical ? distanceY : distanceX));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocity is negated so that a leftward fling (negative velocity) raises the
            // scroll; the fling is bounded between 0 and getMaxScroll.
            mScroller.fling(mScroll, 0, (int) -(mVertical ? velocityY : velocityX), 0, 0, getMaxScroll(), 0, 0);
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            final int position = positionAt(e);
            if (position != INVALID_POSITION) {
                performItemClick(childAt(position), position, mAdapter.getItemId(position));
            }
            return true;
        }
    }
}
