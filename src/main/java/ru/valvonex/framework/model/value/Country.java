/*
 * Country with an id and a title, plus the SQL for a table holding the same two columns, with id
 * as the integer primary key.
 */
package ru.valvonex.framework.model.value;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class Country extends GrandValue {

    public static final String TABLE = "country";

    @Value(key = "id")
    public int id;

    @Value(key = "title")
    public String title;

    public static String getSql() {
        return "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, title TEXT);";
    }
}
