package ru.valvonex.music.model.value;

import ru.valvonex.framework.model.value.Genre;

/**
 * A genre's channel as a tile: the genre and the drawable that shows it.
 */
public class GenreChannel {

    public final Genre genre;

    public final int image;

    public GenreChannel(Genre genre, int image) {
        this.genre = genre;
        this.image = image;
    }
}
