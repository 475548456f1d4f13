/*
 * Helpers for random identifiers, tid timestamps, map coordinates, per-field format data and next
 * ordering indexes. A tid is a moment written as a 14-digit yyyyMMddHHmmss number held in a long.
 * The plain conversion pair uses the device time zone, the UTC pair uses GMT, and getTidNow uses
 * the UTC pair.
 */
package info.done.syncone;

import android.content.ContentValues;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

final public class SynconeUtils {
    public static String randomGguid() {
        return UUID.randomUUID().toString();
    }

    public static Date getDateFromTid(long tid) {
        try {
            // The tid is parsed from its decimal digits, and text that does not parse falls back
            // to the epoch, Date(0).
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(String.valueOf(tid));
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    public static long getTidFromDate(Date date) {
        try {
            // Formatting gives 14 digits, which always fit in a long.
            return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Date getDateFromTidUTC(long tid) {
        try {
            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(String.valueOf(tid));
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    public static long getTidFromDateUTC(Date date) {
        try {
            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return Long.parseLong(format.format(date));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long getTidNow() {
        return getTidFromDateUTC(new Date());
    }

    public static LatLng getLatLng(ContentValues dao, String suffix) {
        Double lat = dao.getAsDouble("lat_" + suffix);
        Double lng = dao.getAsDouble("lng_" + suffix);
        // Either value being absent, or both being exactly zero, counts as no position and gives
        // null.
        return lat != null && lng != null && (lat != 0d || lng != 0d)
                ? new LatLng(lat, lng)
                : null;
    }

    public static Map<String, Map<String, Object>> buildFormatInfo(Collection<ContentValues> daos) {
        final Map<String, Map<String, Object>> result = new HashMap<>();
        final String[] jsons = new String[] {"style", "param"};

        for (ContentValues dao: daos) {
            Map<String, Object> fi = new HashMap<>();
            Integer fieldtype = dao.getAsInteger("fieldtype");
            // A missing fieldtype is stored as 0.
            fi.put("fieldtype", fieldtype == null ? 0 : fieldtype);
            for (String json: jsons) {
                try {
                    // A null column becomes "", which does not parse, so missing and malformed
                    // JSON both store an empty object.
                    fi.put(json, new JSONObject(StringUtils.defaultString(dao.getAsString(json))));
                } catch (JSONException e) {
                    fi.put(json, new JSONObject());
                }
            }
            // Rows are keyed by fieldname, so a later row with the same name replaces an earlier
            // one.
            result.put(dao.getAsString("fieldname"), fi);
        }

        return result;
    }

    public static int getNextInd(Syncone syncone, String modelName) {
        // MAX over an empty table is NULL, so n is null and the result is 1. If the highest ind is
        // 7, the result is 8.
        final ContentValues nIndResult = Syncone.getFirst(syncone.modelForQuery("SELECT MAX(ind) + 1 AS n FROM " + modelName));
        if (nIndResult != null) {
            final Integer nInd = nIndResult.getAsInteger("n");
            return nInd != null ? nInd : 1;
        } else {
            return 1;
        }
    }
}
