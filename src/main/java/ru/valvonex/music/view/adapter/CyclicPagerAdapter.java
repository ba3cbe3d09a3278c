/*
 * Gives a ViewPager endless wrapping by adding one copy page at each end: page 0 shows the last
 * item and the final page shows the first. When scrolling settles on a copy, it jumps without
 * animation to the real page holding the same item, then reports the real index to onPageChanged.
 * The adapter makes itself the pager's page change listener in the constructor, and subclasses
 * supply the item count, item views and that callback.
 */
package ru.valvonex.music.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public abstract class CyclicPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    private ViewPager mPager;
    private int mCurrentPage;
    private View lastView;
    /**
     * Views for the first and last items are cached because each appears on two pages, the real
     * one and its copy.
     */
    private View firstView;

    public CyclicPagerAdapter(ViewPager pager) {
        mPager = pager;
        // This replaces any page change listener set on the pager before.
        pager.setOnPageChangeListener(this);
    }

    public abstract int getDataCount();
    public abstract View createView(int position);
    public abstract void onPageChanged(int position);

    public void smoothScrollToNext() {
        mPager.setCurrentItem(mCurrentPage + 1, true);
    }

    @Override
    public void notifyDataSetChanged() {
        // Cached views belong to the old data, so they are dropped before the pages are rebuilt.
        lastView = null;
        firstView = null;
        super.notifyDataSetChanged();
        if (getDataCount() > 0) {
            // Starts on page 1, the first real item, and runs the idle handler so onPageChanged
            // reports it.
            mPager.setCurrentItem(1, false);
            onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        mCurrentPage = position;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (mCurrentPage == 0) {
                // With 3 items there are 5 pages; settling on page 0 moves to page 3, the real
                // last item.
                mPager.setCurrentItem(getCount() - 2, false);
            } else if (mCurrentPage == getCount() - 1) {
                // Settling on page 4 in that case moves to page 1, the real first item.
                mPager.setCurrentItem(1, false);
            }
            onPageChanged(getRealPosition(mCurrentPage));
        }
    }

    @Override
    public final int getCount() {
        return getDataCount() > 0 ? getDataCount() + 2 : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is rebuilt on notifyDataSetChanged, so none keeps showing an old item.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int realPos = getRealPosition(position);
        View view;
        if (realPos == getDataCount() - 1) {
            view = lastView != null ? lastView : createView(realPos);
            lastView = view;
        } else if (realPos == 0) {
            view = firstView != null ? firstView : createView(realPos);
            firstView = view;
        } else {
            view = createView(realPos);
        }
        // A view can have only one parent, so a cached view still attached is removed before being
        // added again.
        if (view.getParent()!=null) {
            container.removeView(view);
        }
        container.addView(view, 0);
        return view;
    }

    private int getRealPosition(int position) {
        // Maps pages to items: with 3 items, pages 0 to 4 give 2, 0, 1, 2, 0.
        int result =  position - 1;
        if (position == 0) {
            result = getDataCount() - 1;
        } else if (position == getCount() - 1) {
            result = 0;
        }
        return result;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Cached first and last views stay attached, since each one serves two pages.
        if (object == lastView || object == firstView) {
            return;
        }
        container.removeView((View) object);
    }
}
