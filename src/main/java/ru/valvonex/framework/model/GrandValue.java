/*
 * Converts value objects to and from JSON and Parcels by reflection over their @Value fields.
 * valueFields builds one ordered field list per class and caches it, and both parcel directions
 * walk that same list, one value per field. createFromJson builds the object with its no-argument
 * constructor. It converts each keyed JSON entry through fromJson and fromJsonValue, then calls
 * the afterCreateFromJson hook. toJSON runs the other way, and the static helpers read and write
 * arrays for code that handles JSON by hand.
 */
package ru.valvonex.framework.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the value classes. Fields marked with {@link Value} are read from JSON by their key and
 * written to and read from a Parcel by reflection. The parcel order is fixed (superclass fields
 * first, then by name), because parcels are stored in the database.
 */
public abstract class GrandValue implements Parcelable {

    /**
     * Adds a JSON factory to the Parcelable creator, so one CREATOR object serves both parcels and
     * server responses.
     */
    public static abstract class BaseCreator<T> implements Parcelable.Creator<T> {
        public abstract T createFromJson(JSONObject jsonObject);
    }

    /**
     * Per-class cache, guarded by the lock of the synchronized valueFields. The cached lists are
     * shared with every caller, so callers must not modify them.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<Class<?>, List<Field>>();

    private static synchronized List<Field> valueFields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<Field>();
            if (clazz.getSuperclass() != null && GrandValue.class.isAssignableFrom(clazz.getSuperclass())) {
                // The recursive call re-enters the same class lock, which Java allows, and also
                // fills the cache for the superclass.
                fields.addAll(valueFields(clazz.getSuperclass()));
            }
            List<Field> own = new ArrayList<Field>();
            for (Field field : clazz.getDeclaredFields()) {
                // Static fields are skipped. setAccessible lets private fields be read and written
                // below.
                if (field.isAnnotationPresent(Value.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    own.add(field);
                }
            }
            // getDeclaredFields gives no guaranteed order, so sorting by name keeps the parcel
            // layout the same from run to run.
            Collections.sort(own, new Comparator<Field>() {
                @Override
                public int compare(Field a, Field b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            fields.addAll(own);
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    public static <T> BaseCreator<T> getCreator(final Class<T> clazz) {
        return new BaseCreator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return GrandValue.createFromParcel(source, clazz);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Array.newInstance gives a real T[] at runtime, not an Object[] cast to T[].
                return (T[]) Array.newInstance(clazz, size);
            }

            @Override
            public T createFromJson(JSONObject jsonObject) {
                try {
                    return GrandValue.createFromJson(jsonObject, clazz);
                } catch (JSONException e) {
                    // Creator methods cannot throw checked exceptions, so bad JSON surfaces as
                    // IllegalArgumentException.
                    throw new IllegalArgumentException(e);
                }
            }
        };
    }

    /**
     * The no-argument constructor may be private. Any failure to find or run it becomes
     * IllegalStateException.
     */
    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("No default constructor in " + clazz, e);
        }
    }

    public static <T> T createFromJson(JSONObject json, Class<T> clazz) throws JSONException {
        T object = newInstance(clazz);
        for (Field field : valueFields(clazz)) {
            String key = field.getAnnotation(Value.class).key();
            // Fields with an empty key, a missing key or a JSON null are not touched, so they keep
            // the value their constructor gave them.
            if (key.length() > 0 && json.has(key) && !json.isNull(key)) {
                try {
                    field.set(object, fromJson(json.get(key), field));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // The hook runs only after every keyed field is set, so an override can derive key-less
        // fields from them.
        if (object instanceof GrandValue) {
            ((GrandValue) object).afterCreateFromJson(json);
        }
        return object;
    }

    private static Object fromJson(Object value, Field field) throws JSONException {
        Class<?> type = field.getType();
        if (type.isArray()) {
            // A single value is accepted for an array field: "genres": 5 for an int[] field gives
            // [5].
            JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
            Class<?> component = type.getComponentType();
            Object result = Array.newInstance(component, array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, fromJsonValue(array.get(i), component));
            }
            return result;
        }
        if (List.class.isAssignableFrom(type)) {
            // List fields must be declared with a type argument, such as List<Avd>. Unlike arrays,
            // their JSON value must already be an array.
            Class<?> element = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i), element));
            }
            return list;
        }
        return fromJsonValue(value, type);
    }

    private static Object fromJsonValue(Object value, Class<?> type) throws JSONException {
        if (type == String.class) {
            // Any JSON value is turned into text, so the number 5 becomes "5".
            return String.valueOf(value);
        }
        if (type == int.class || type == Integer.class) {
            // Numbers are truncated by intValue, so 3.7 gives 3. Strings are trimmed and then
            // parsed, so " 12 " gives 12. A non-numeric string throws NumberFormatException.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            // A number is true when it is not 0. A string is true for "true" in any case, or for
            // "1". Anything else is false.
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return Boolean.parseBoolean(value.toString()) || "1".equals(value.toString());
        }
        // Nested objects are built recursively with the same rules.
        if (GrandValue.class.isAssignableFrom(type) && value instanceof JSONObject) {
            return createFromJson((JSONObject) value, type);
        }
        // Any other type, or a non-object value for a GrandValue field, yields null, which clears
        // a reference field.
        return null;
    }

    /**
     * Reads exactly one readValue per field, in the order writeToParcel wrote them. Fields skipped
     * below still use up their entry, so the later fields stay aligned.
     */
    public static <T> T createFromParcel(Parcel in, Class<T> clazz) {
        T object = newInstance(clazz);
        // The value class's loader lets readValue find nested Parcelable classes.
        ClassLoader loader = clazz.getClassLoader();
        for (Field field : valueFields(clazz)) {
            Object value = in.readValue(loader);
            Class<?> type = field.getType();
            // readValue can return an array whose runtime type is not the field's type, such as
            // Parcelable[] for an Avd[] field. Its elements are copied into a new array of the
            // field's component type.
            if (value instanceof Object[] && type.isArray() && !type.isInstance(value)) {
                Object[] source = (Object[]) value;
                Object typed = Array.newInstance(type.getComponentType(), source.length);
                System.arraycopy(source, 0, typed, 0, source.length);
                value = typed;
            }
            // A null, or a value of the wrong type, leaves the field at its default instead of
            // failing the whole read. Primitive fields get boxed values, which Field.set unboxes.
            if (value == null && type.isPrimitive()) {
                continue;
            }
            if (value != null && !type.isPrimitive() && !type.isInstance(value)) {
                continue;
            }
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return object;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same field order that createFromParcel reads back.
        for (Field field : valueFields(getClass())) {
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // A field of a type that cannot be parcelled (a listener, a context) travels as null.
            boolean parcelable = value == null || value instanceof Parcelable || value instanceof Parcelable[]
                    || value instanceof Bundle || value instanceof String || value instanceof String[]
                    || value instanceof Number || value instanceof Boolean || value instanceof List
                    || value instanceof int[] || value instanceof long[] || value instanceof float[]
                    || value instanceof boolean[];
            // Writing null rather than skipping keeps exactly one entry per field, so the read
            // stays aligned.
            dest.writeValue(parcelable ? value : null);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Empty by default. Subclasses override it to fill fields that have no key.
     */
    public void afterCreateFromJson(JSONObject jsonObject) throws JSONException {
    }

    /**
     * Writes every keyed field under its key.
     */
    public JSONObject toJSON() throws JSONException {
        // JSONObject.put with a null value removes the key, so null fields do not appear in the
        // output.
        JSONObject json = new JSONObject();
        for (Field field : valueFields(getClass())) {
            String key = field.getAnnotation(Value.class).key();
            if (key.length() == 0) {
                continue;
            }
            Object value;
            try {
                value = field.get(this);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            json.put(key, toJsonValue(value));
        }
        return json;
    }

    /**
     * Works recursively. Nested values become objects, arrays of any element type become JSONArray
     * (primitives boxed by Array.get), and lists go through toArray. Anything else is returned as
     * is.
     */
    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return null;
        }
        if (value instanceof GrandValue) {
            return ((GrandValue) value).toJSON();
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof List) {
            return toJsonValue(((List<?>) value).toArray());
        }
        return value;
    }

    /**
     * These helpers return null when the key is missing or not an array. An element that cannot be
     * converted becomes 0 here.
     */
    public static int[] jsonGetIntArray(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        int[] result = new int[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optInt(i);
        }
        return result;
    }

    public static long[] jsonGetLongArray(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        long[] result = new long[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optLong(i);
        }
        return result;
    }

    public static String[] jsonGetStringArray(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    /**
     * Entries that are not objects become null. A bad object throws IllegalArgumentException from
     * the creator.
     */
    public static <T> T[] jsonGetTypedArray(JSONObject json, String key, BaseCreator<T> creator) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        T[] result = creator.newArray(array.length());
        for (int i = 0; i < result.length; i++) {
            JSONObject item = array.optJSONObject(i);
            result[i] = item == null ? null : creator.createFromJson(item);
        }
        return result;
    }

    /**
     * The string under key, or null when the key is absent or null.
     */
    public static String jsonOptString(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null. Otherwise a number is returned
        // as text.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * A null input gives an empty array, not null.
     */
    public static JSONArray toJsonArray(int[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (int value : values) {
                array.put(value);
            }
        }
        return array;
    }

    public static JSONArray toJsonArray(JSONObject[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (JSONObject value : values) {
                array.put(value);
            }
        }
        return array;
    }

    public static JSONArray toJsonArray(GrandValue[] values) throws JSONException {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (GrandValue value : values) {
                // A null element still takes a slot, so the indexes match the input.
                array.put(value == null ? null : value.toJSON());
            }
        }
        return array;
    }

    /**
     * Copies every key of source into target.
     */
    public static void appendJsonObject(JSONObject target, JSONObject source) throws JSONException {
        // names() is null for an empty source, which the loop condition covers. Keys already in
        // target are overwritten.
        JSONArray names = source.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            target.put(name, source.get(name));
        }
    }

    public static boolean readBoolean(Parcel in) {
        // Only 1 reads as true. Pair it with writeBoolean.
        return in.readInt() == 1;
    }

    public static void writeBoolean(Parcel dest, boolean value) {
        dest.writeInt(value ? 1 : 0);
    }
}
