/*
 * A horizontally scrolling strip that lays out genre buttons in up to two rows and reports taps on
 * them to one listener. init builds a vertical LinearLayout as the scroll view's single child.
 * setGenres clears it and adds one horizontal row for each non-null list through addRow, so the
 * rows scroll sideways together. Each button uses this view as its click handler. onClick reads
 * the Genre held by the tapped GenreButton and passes it to the listener set through
 * setOnGenreClickedListener.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

import ru.valvonex.framework.model.value.Genre;

public class GenresView extends HorizontalScrollView implements View.OnClickListener{

    private OnGenreClickedListener mListener;
    private LinearLayout mContentLayout;

    public GenresView(Context context) {
        super(context);
        init(context);
    }

    public GenresView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GenresView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor calls init because setGenres and addRow expect mContentLayout to exist. A
     * HorizontalScrollView takes only one direct child, so every row goes into this one layout.
     */
    private void init(Context context) {
        mContentLayout = new LinearLayout(context);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mContentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void setOnGenreClickedListener(OnGenreClickedListener listener) {
        mListener = listener;
    }

    public void setGenres(List<Genre> top, List<Genre> bot) {
        // When both lists are null, the current rows stay as they are. When only one is null, the
        // view is rebuilt with just the other row; for example top=null and bot=[A,B] leave one
        // row with two buttons.
        if (top != null || bot != null) {
            mContentLayout.removeAllViews();
            mContentLayout.setPadding(0, 0, 0, 5);
            addRow(top);
            addRow(bot);
            requestLayout();
        }
    }

    private void addRow(List<Genre> genres) {
        if (genres == null) {
            return;
        }
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setPadding(0, 5, 5, 0);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (Genre genre : genres) {
            GenreButton button = new GenreButton(getContext(), genre);
            button.setOnClickListener(this);
            // Weight 1 makes the buttons split any spare row width equally, and the left margin of
            // 5 keeps neighbouring buttons apart.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            button.setPadding(20, 12, 20, 12);
            params.setMargins(5, 0, 0, 0);
            rowLayout.addView(button, params);
        }
        mContentLayout.addView(rowLayout, rowParams);
    }

    @Override
    public void onClick(View view) {
        // Clicks from other kinds of view are ignored, and the tap is dropped when no listener is
        // set.
        if (view instanceof GenreButton) {
            Genre genre = ((GenreButton)view).genre;
            if (mListener != null){
                mListener.onGenreClicked(genre);
            }
        }
    }

}
