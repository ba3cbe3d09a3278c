/*
 * Button that shows one genre's title and carries the row and size GenresTabletView computes for
 * it while measuring.
 */
package ru.valvonex.music.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

import ru.valvonex.framework.model.value.Genre;
import ru.valvonex.music.R;

/**
 * Button for a single genre
 */
class GenreButton extends Button {
    public int row;
    public int height;
    public int width;
    public Genre genre;

    public GenreButton(Context context, Genre genre) {
        super(context);
        this.genre = genre;
        setText(genre.title);
        setBackgroundResource(R.drawable.button_genre);
        
        setTextColor(Color.parseColor("#ffffff"));
        setTextSize(16);
        setShadowLayer(2, 0, -1, Color.BLACK);
    }

    /**
     * Pixel width of the title at the button's current text size, truncated to an int.
     */
    public int getTextLength() {
        return (int) getPaint().measureText(genre.title);
    }
}
