/*
 * Image that holds one path, filled either through the annotated field or from a JSON object under
 * the key "path".
 */
package ru.valvonex.framework.model.value;

import org.json.JSONObject;

import ru.valvonex.framework.model.GrandValue;
import ru.valvonex.framework.model.Value;

public class Image extends GrandValue {

    public static final String PATH = "path";

    @Value(key = PATH)
    public String path;

    public static final BaseCreator<Image> CREATOR = getCreator(Image.class);

    public Image() {
    }

    public Image(JSONObject json) {
        // A null json leaves path null instead of failing.
        path = json != null ? jsonOptString(json, PATH) : null;
    }
}
