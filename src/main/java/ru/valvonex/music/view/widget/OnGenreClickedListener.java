/*
 * Callback through which GenresView reports the Genre of a tapped button.
 */
package ru.valvonex.music.view.widget;

import ru.valvonex.framework.model.value.Genre;

public interface OnGenreClickedListener {
    void onGenreClicked(Genre genre);
}
