/*
 * Checks a package's preconditions against the so_tables and so_fields catalogue and applies its
 * actions to that catalogue. checkConditions walks the "tables" and "fields" lists and throws a
 * localized SynconeException with the package-mismatch message on the first entry that fails.
 * executeActions adds a new table name to the param JSON of an existing so_tables row. It then
 * writes the row back with a fresh tid and records the touched tables on the update event.
 */
package info.done.syncone;

import android.content.ContentValues;

import info.done.nios4geotracker.R;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class SynconePackageUtils {
    public static void checkConditions(Syncone syncone, JSONObject conditions) throws SynconeException {
        if (conditions != null) {
            JSONArray condTables = conditions.optJSONArray("tables");
            if (condTables != null) {
                for (int i = 0; i < condTables.length(); i++) {
                    String tableName = condTables.optString(i);
                    // Blank entries are skipped, not treated as failures.
                    if (StringUtils.isNotBlank(tableName)) {
                        // a leading "!" requires the table to be absent
                        boolean isNegate = StringUtils.startsWith(tableName, "!");
                        // The "!" is stripped before the lookup, so "!orders" asks whether orders
                        // has a so_tables row and fails when it does.
                        boolean hasTable = syncone.modelHasRecords("so_tables", "tablename LIKE ?", new String[] {isNegate ? tableName.substring(1) : tableName});
                        if (!isNegate && !hasTable
                                || isNegate && hasTable) {
                            throw new SynconeException.Localized("Table condition not satisfied: " + tableName, R.string.PACKAGE_MISMATCH);
                        }
                    }
                }
            }

            JSONArray condFields = conditions.optJSONArray("fields");
            if (condFields != null) {
                for (int i = 0; i < condFields.length(); i++) {
                    String fieldName = condFields.optString(i);
                    if (StringUtils.isNotBlank(fieldName)) {
                        boolean isNegate = StringUtils.startsWith(fieldName, "!");
                        // The text splits at the first dot into at most two parts, table then
                        // field: "orders.total" gives [orders, total]. An entry with no dot yields
                        // one part and is skipped without any check.
                        String[] fiParts = StringUtils.splitByWholeSeparator(isNegate ? fieldName.substring(1) : fieldName, ".", 2);
                        if (fiParts.length == 2) {
                            // The two parts fill the two LIKE placeholders in order, table first.
                            boolean hasField = syncone.modelHasRecords("so_fields", "tablename LIKE ? AND fieldname LIKE ?", fiParts);
                            if (!isNegate && !hasField
                                    || isNegate && hasField) {
                                throw new SynconeException.Localized("Field condition not satisfied: " + fieldName, R.string.PACKAGE_MISMATCH);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void executeActions(Syncone syncone, JSONArray actions) {
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (action != null) {
                    String actionName = action.optString("action");
                    // Both action names share one path, and the action name also chooses the key
                    // inside param that receives the new table.
                    if (StringUtils.equals(actionName, "additionals_tables") || StringUtils.equals(actionName, "duplications_tables")) {
                        String tapTableName = action.optString("tap");
                        String newTableName = action.optString("tablename");
                        // Actions missing either name are skipped, as are those whose tap table
                        // lookup returns no row.
                        if (StringUtils.isNotBlank(tapTableName) && StringUtils.isNotBlank(newTableName)) {
                            // The tap table is matched by exact tablename, and only the row
                            // getFirst returns is updated.
                            ContentValues dto = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename= ?", new String[] {tapTableName}));
                            if (dto != null) {
                                String targetTapProperty = StringUtils.equals(actionName, "additionals_tables") ? "additionals_tables" : "duplications_tables";
                                JSONObject param;
                                try {
                                    // A missing param becomes "", which fails to parse just like
                                    // malformed JSON, so both cases start from an empty object.
                                    param = new JSONObject(StringUtils.defaultString(dto.getAsString("param")));
                                } catch (JSONException e) {
                                    param = new JSONObject();
                                }
                                JSONArray targetTapProperties;
                                try {
                                    // If the key is absent or not an array, a new empty array is
                                    // attached to param so the append below lands inside it.
                                    targetTapProperties = param.getJSONArray(targetTapProperty);
                                } catch (JSONException e) {
                                    targetTapProperties = new JSONArray();
                                    try {
                                        param.put(targetTapProperty, targetTapProperties);
                                    } catch (JSONException ignore) {}
                                }
                                // The name is appended without checking for an existing entry, so
                                // running the same action twice lists it twice.
                                targetTapProperties.put(newTableName);
                                dto.put("param", param.toString());
                                // A fresh UTC tid marks the row as changed before it replaces the
                                // stored one.
                                dto.put("tid", SynconeUtils.getTidNow());
                                syncone.sqlite.replaceOrThrow("so_tables", null, dto);
                                // Both the catalogue and the tap table are reported as updated.
                                syncone.didUpdateEvent.getTablesNames().add("so_tables");
                                syncone.didUpdateEvent.getTablesNames().add(tapTableName);
                            }
                        }
                    }
                }
            }
        }
    }
}
