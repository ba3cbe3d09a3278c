/*
 * Arranges genre buttons in rows and reports clicks on them. setGenres adds one GenreButton per
 * genre. Each measure pass runs proccessViews, which places buttons into rows limited by the
 * measured width and a maximum count, then widens every row to fill the width and stretches the
 * rows to fill the height. onMeasure applies those sizes exactly, onLayout places each button from
 * its row and the previous button's right edge, and onClick passes the button's Genre to the
 * listener.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.music.R;

public class GenresTabletView extends ViewGroup implements android.view.View.OnClickListener {
    
    /** Default max count of button in row */
    private static final int DEF_MAX_BUTTONS_IN_ROW = 5;
    
    /**
     * Space above the first row.
     */
    private int mTopBotPadding;
    /**
     * Gap used between buttons, between rows and at the left edge.
     */
    private int mPadding;
    
    /**
     * Listener
     */
    private OnGenreClickedListener mListener;
    
    /**
     * Genres
     */
    private List<Genre> mGenres = null;
    
    /**
     * Max count of button in row
     */
    private int mMaxButtonsInRow = DEF_MAX_BUTTONS_IN_ROW;

    /**
     * Minimum size of the button background, added to each button's text width and used as the
     * base button height.
     */
    private float mDrawableWidth;

    private float mDrawableHeight;
    
    public GenresTabletView(Context context) {
        super(context);
        init(context);
    }

    public GenresTabletView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GenresTabletView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initialization instance state
     * @param context Context
     */
    private void init(Context context) {
        // The resource value replaces DEF_MAX_BUTTONS_IN_ROW.
        mMaxButtonsInRow = getResources().getInteger(R.integer.genres_tablet_view_button_in_row);
        mTopBotPadding = (int)getResources().getDimension(R.dimen.genres_top_bot_padding);
        mPadding = (int)getResources().getDimension(R.dimen.genres_padding);
        
        Drawable dr = getResources().getDrawable(R.drawable.button_genre);
        mDrawableWidth = dr.getMinimumWidth();
        mDrawableHeight = dr.getMinimumHeight();
    }
    
    /**
     * The User-defined listener a click on a button genre
     * @param l Listener
     */
    public void setOnGenreClickedListener(OnGenreClickedListener l) {
        mListener = l;
    }
    
    /**
     * Genres
     * @param genres Genres
     */
    public void setGenres(List<Genre> genres){
        // Only the first non-null list is taken and later calls are ignored; a null list leaves
        // mGenres null, so the next call is still accepted.
        if (mGenres == null) {
            mGenres = genres;
            
            removeAllViews();
            if(genres != null){
                for (Genre g : genres) {
                    GenreButton btn = new GenreButton(getContext(), g);
                    addView(btn);
                }
            }
            requestLayout();
        }
    }
    
    /**
     * Process views: compute button size and row for each one
     */
    private void proccessViews() {
        int currWidth = 0;
        int row = 0;
        
        HashMap<Integer, List<GenreButton>> buttons = new HashMap<>();
        Map<Integer, Integer> rowsWidthSum = new HashMap<>();
        
        if (getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                if (child instanceof GenreButton) {
                    GenreButton b = (GenreButton) child;
                    b.width = 0;
                    b.height = 0;
                    
                    int w = b.getTextLength();
                    int c = 0;

                    if (buttons.get(row) != null) {
                        c = buttons.get(row).size();
                    }

                    // Each button needs its text width plus the drawable width plus one gap. With
                    // measured width 500, gap 10, drawable width 20 and texts 100, 150 and 200
                    // wide, the slots are 130, 180 and 230. The first two total 310 and fit within
                    // 490, while the third would reach 540, so it starts row 1.
                    w = (int) (w + mDrawableWidth + mPadding);
                    if (currWidth + w <= (getMeasuredWidth() - mPadding) && c < mMaxButtonsInRow) {
                        currWidth += w;
                    } else {
                        row++;
                        currWidth = w;
                    }
                    
                    b.row = row;
                    // The stored width leaves out the trailing gap.
                    b.width = w - mPadding;
                    b.height = (int) mDrawableHeight;
                    
                    // Written after each button, so the last value for a row is its full width.
                    rowsWidthSum.put(row, currWidth);
                    
                    List<GenreButton> rowButtons = buttons.get(row);
                    if(rowButtons == null){
                        rowButtons = new ArrayList<>();
                        buttons.put(row, rowButtons);
                    }
                    
                    b.setOnClickListener(this);
                    rowButtons.add(b);
                }
            }
            
            int rows = buttons.keySet().size();
            if(rows > 0) {
                int heightToExpand = getMeasuredHeight() - mTopBotPadding * 2;
                int height = (int) (rows * (mDrawableHeight + mPadding));
                // Spreads the spare height evenly over the rows. For example, height to fill 300,
                // two rows and a drawable height of 100 with padding 10 give 220 used and 40 added
                // per button. A shortfall is negative, so the buttons shrink to fit.
                int extraHeight = (heightToExpand - height) / rows;

                for (Integer i : buttons.keySet()) {
                    int rowWidth = rowsWidthSum.get(i);
                    // Leftover width is shared evenly: the row totalling 310 above gets (500 - 310
                    // - 10) / 2 = 90 added to each button.
                    int padding = (getMeasuredWidth() - rowWidth - mPadding) / buttons.get(i).size();
                    for(GenreButton b : buttons.get(i)) {
                        b.width += padding;
                        b.height += extraHeight;
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets the measured size first, because proccessViews reads
        // getMeasuredWidth and getMeasuredHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        proccessViews();
        
        if (getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                if (child instanceof GenreButton) {
                    GenreButton b = (GenreButton) child;
                    b.measure(MeasureSpec.makeMeasureSpec(b.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b.height, MeasureSpec.EXACTLY));
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean isChanged, int parentLeft, int parentTop, int parentRight, int parentBottom) {
        if (getChildCount() > 0) {
            final int count = getChildCount();

            for (int i = 0; i < count; i++) {

                // The casts depend on every child being a GenreButton, which is all that setGenres
                // adds.
                GenreButton prevView = (GenreButton) (i > 0 ? getChildAt(i - 1) : null);
                GenreButton v = (GenreButton) getChildAt(i);

                boolean newRow = false;
                if (prevView != null && v.row != prevView.row || prevView == null) {
                    newRow = true;
                }

                // The first button in a row starts one gap from the left edge, and each later one
                // starts one gap after the previous button's right edge.
                int x = 0;
                if (!newRow && prevView != null){
                    x = prevView.getRight();
                } 
                
                x += mPadding;
                
                // Every button got the same extra height, so rows share one height, and the row
                // index times height plus gap gives each row's top.
                int y = mTopBotPadding + (v.row * (v.getMeasuredHeight() + mPadding));
                
                v.layout(x, y , x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
            }
        }
        invalidate();
    }

    @Override
    public void onClick(View view) {
        if (view instanceof GenreButton) {
            Genre genre = ((GenreButton) view).genre;
            // With no listener set, clicks are dropped.
            if (mListener != null) {
                mListener.onGenreClicked(genre);
            }
        }
    }
}
