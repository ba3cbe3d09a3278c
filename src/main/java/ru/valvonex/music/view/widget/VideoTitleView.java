/*
 * Stacks two single-line TextViews built in code, a larger white title over a smaller light-grey
 * artist line; setText fills both lines.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The player's title: the video title with the artist under it.
 */
public class VideoTitleView extends LinearLayout {

    private final TextView mTitle;
    private final TextView mArtist;

    public VideoTitleView(Context context) {
        this(context, null);
    }

    public VideoTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTitle = addLine(context, Color.WHITE, 16);
        mArtist = addLine(context, Color.LTGRAY, 13);
    }

    /**
     * Appends a full-width line to the bottom of the vertical layout, so the call order sets the
     * stacking: title first, then artist.
     */
    private TextView addLine(Context context, int color, int sizeSp) {
        TextView view = new TextView(context);
        view.setSingleLine(true);
        // Long text is cut with an ellipsis at the end instead of wrapping.
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    public void setText(String title, String artist) {
        mTitle.setText(title);
        mArtist.setText(artist);
    }
}
