/*
 * Converts between ContentValues rows and org.json values, and reads loosely typed flags from
 * JSON. toJSONArray maps each row through toJSONObject, while toContentValues builds a row from an
 * object, optionally keeping only listed keys and wrapping column names in backticks.
 */
package info.done.syncone;

import android.content.ContentValues;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class SynconeJSONUtils {
    public static JSONArray toJSONArray(List<ContentValues> models) {
        JSONArray result = new JSONArray();
        for (ContentValues model : models) {
            result.put(toJSONObject(model));
        }

        return result;
    }

    public static JSONObject toJSONObject(ContentValues model) {
        JSONObject obj = new JSONObject();
        try {
            // A null value makes JSONObject.put drop the key, and a NaN or infinite double makes
            // it throw, which ends the loop so later entries are left out.
            for (Map.Entry<String, Object> entry: model.valueSet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException ignore) {}
        return obj;
    }

    public static ContentValues toContentValues(JSONObject object, Set<String> filter, boolean quoteColumnNames) {
        ContentValues result = new ContentValues();
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            // The filter is matched against the raw JSON key, before backticks are added; a null
            // filter keeps every key.
            if (filter == null || filter.contains(key)) {
                Object value = object.opt(key);
                if (quoteColumnNames) {
                    key = '`' + key + '`';
                }
                // A JSON null arrives as JSONObject.NULL, not Java null; both store an empty string.
                if (null == value || JSONObject.NULL.equals(value)) {
                    result.put(key, "");
                } else if (value instanceof Boolean) {
                    // Booleans are stored as 1 or 0.
                    result.put(key, (Boolean) value ? 1L : 0L);
                } else if (value instanceof Integer) {
                    result.put(key, (Integer) value);
                } else if (value instanceof Long) {
                    result.put(key, (Long) value);
                } else if (value instanceof Double) {
                    result.put(key, (Double) value);
                } else if (value instanceof Float) {
                    result.put(key, (Float) value);
                } else {
                    // Strings, nested objects and arrays are stored as their text form.
                    result.put(key, value.toString());
                }
            }
        }

        return result;
    }

    public static ContentValues toContentValues(JSONObject json, String[] filter) {
        // A null array means no filtering, and this overload never quotes column names.
        return toContentValues(json, filter == null ? null : new HashSet<>(Arrays.asList(filter)), false);
    }

    public static boolean optTruthy(JSONObject json, String key) {
        return optTruthy(json, key, false);
    }

    public static boolean optTruthy(JSONObject json, String key, boolean defaultValue) {
        // isNull is true for a missing key as well as an explicit null, so both give defaultValue.
        if (json.isNull(key)) {
            return defaultValue;
        } else if (json.optBoolean(key)) {
            return true;
        } else if (json.optLong(key) > 0) {
            return true;
        } else if (json.optDouble(key) > 0d) {
            return true;
        } else {
            return false;
        }
    }
}
