/*
 * Category with an id, a title and its genres, read through the Value-annotated fields. getSql
 * creates a table with only id and title, so the genres array has no column there.
 */
package ru.valvonex.framework.model.value;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class Category extends GrandValue {

    public static final String TABLE = "category";

    @Value(key = "id")
    public int id;

    @Value(key = "title")
    public String title;

    @Value(key = "genres")
    public Genre[] genres;

    public static final BaseCreator<Category> CREATOR = getCreator(Category.class);

    public static String getSql() {
        return "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, title TEXT);";
    }
}
