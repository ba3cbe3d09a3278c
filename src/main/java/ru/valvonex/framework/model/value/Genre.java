/*
 * Genre with an id and a title, built either empty or from both values. getSql creates a table
 * with id as the integer primary key and a text title.
 */
package ru.valvonex.framework.model.value;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class Genre extends GrandValue {

    public static final String TABLE = "genre";

    @Value(key = "id")
    public int id;

    @Value(key = "title")
    public String title;

    public static final BaseCreator<Genre> CREATOR = getCreator(Genre.class);

    public Genre() {
    }

    public Genre(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public static String getSql() {
        return "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, title TEXT);";
    }
}
