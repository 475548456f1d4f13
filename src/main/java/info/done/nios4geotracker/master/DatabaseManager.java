/*
 * Keeps the known databases as a JSON map keyed by database name in a private SharedPreferences
 * file. A separate JSON list holds the names flagged as removed, and the current database name
 * sits in a static field. Readers decode the map on every call and filter it by removed flags, by
 * local or cloud, and by seed filters from resources. Writers such as updateDatabases and
 * removeDatabase decode the map, change it, save it whole, and then post DatabasesUpdated on the
 * default EventBus. setCurrentDatabase stamps lastUsedTime through updateDatabases before posting
 * CurrentDatabaseChanged, and getLastUsedDatabase relies on those stamps to choose a database
 * again.
 */
package info.done.nios4geotracker.master;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import info.done.nios4geotracker.R;
import info.done.syncone.Syncone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;

public final class DatabaseManager {

    private static final String SP_KEY_DBS = "dbs";
    private static final String SP_KEY_DBS_REMOVED_FLAG = "dbs_removed_flag";

    /**
     * Holds the current database name, or null. It lives only in memory, so after a process
     * restart it stays null until it is set again.
     */
    private static String currentDatabase;

    private static SharedPreferences getSharedPreferences(Context c) {
        return c.getSharedPreferences("DATABASE_MANAGER", Context.MODE_PRIVATE);
    }


    public static Map<String, Database> getDatabases(Context c) {
        SharedPreferences sp = getSharedPreferences(c);
        // Missing keys decode from "{}" and "[]", so an empty store gives an empty map and an
        // empty flag list.
        Map<String, Database> dbs = new Gson().fromJson(sp.getString(SP_KEY_DBS, "{}"), new TypeToken<Map<String, Database>>(){}.getType());
        List<String> removeFlags = new Gson().fromJson(sp.getString(SP_KEY_DBS_REMOVED_FLAG, "[]"), new TypeToken<List<String>>(){}.getType());
        Map<String, Database> list = new HashMap<>();
        if (dbs != null) {
            for (String k : dbs.keySet()) {
                // Entries whose name is in the removed-flag list are left out of the result, but
                // they stay in the stored map.
                if (removeFlags != null && !removeFlags.contains(k)) {
                    Database db = dbs.get(k);
                    if (db != null)
                        list.put(k, db);
                }
            }
        }
        return list;
    }

    public static Map<String, Database> getDatabasesLocal(Context c) {
        Map<String, Database> list = new HashMap<>();
        Map<String, Database> dbs = getDatabases(c);
        for (Map.Entry<String, Database> item : dbs.entrySet()) {
            if (item.getValue().local) {
                list.put(item.getKey(), item.getValue());
            }
        }
        return list;
    }

    public static Map<String, Database> getDatabasesCloud(Context c) {
        Map<String, Database> list = new HashMap<>();
        Map<String, Database> dbs = getDatabases(c);
        for (Map.Entry<String, Database> item : dbs.entrySet()) {
            if (!item.getValue().local) {
                list.put(item.getKey(), item.getValue());
            }
        }
        return list;
    }

    public static Map<String, Database> getDatabasesCloudWithSeedFilter(Context c) {
        Map<String, Database> list = new HashMap<>();
        // An empty seed array turns filtering off. Otherwise only cloud entries whose cloudSeed is
        // in the array pass: seeds {"a","b"} keep an entry with seed "b" and drop one with seed
        // "c".
        String[] seeds = c.getResources().getStringArray(R.array.config_db_cloud_seed_filters);
        Map<String, Database> dbs = getDatabasesCloud(c);
        for (Map.Entry<String, Database> item : dbs.entrySet()) {

            // Check seed filter
            if (seeds.length != 0 && !ArrayUtils.contains(seeds, item.getValue().cloudSeed))
                continue;

            list.put(item.getKey(), item.getValue());
        }
        return list;
    }


    public static Map<String, Database> getDatabasesWithSeedFilter(Context c) {
        Map<String, Database> list = new HashMap<>();
        // Keys are database names, so a local and a cloud entry with the same name collapse into
        // one. The cloud entry wins because it is added last.
        list.putAll(getDatabasesLocal(c));
        list.putAll(getDatabasesCloudWithSeedFilter(c));
        return list;
    }

    public static Database getDatabase(Context c, String name) {
        Map<String, Database> dbs = getDatabases(c);
        // Returns null when the name is unknown or flagged as removed.
        return dbs.get(name);
    }


    public static Database getCurrentDatabase(Context c) {
        // The stored map is read again on each call, so a current name that has since been removed
        // or flagged gives null.
        return getDatabase(c, currentDatabase);
    }

    public static Database getCurrentDatabaseNN(Context c) {
        return getCurrentDatabase(c);
    }


    public static boolean isCurrentDatabaseGratis(Context c) {
        Database db = getCurrentDatabase(c);
        return db != null && db.isGratis();
    }


    public static Syncone getCurrentSyncone(Context c) {
        Database currentDB = getDatabase(c, currentDatabase);
        return currentDB == null ? null : currentDB.syncone(c);
    }

    public static Syncone getCurrentSynconeNN(Context c) {
        return getCurrentSyncone(c);
    }

    public static void setCurrentDatabase(Context c, Database db) {
        setCurrentDatabase(c, db == null ? null : db.name);
    }


    public static void setCurrentDatabase(Context c, @Nullable String dbName) {
        // Clearing when nothing is current does nothing and posts no event.
        if (dbName == null && currentDatabase == null) {
            return;
        }
        if (dbName == null) {
            currentDatabase = null;
            EventBus.getDefault().post(new CurrentDatabaseChanged());
        }
        else if (!dbName.equals(currentDatabase)) {
            // Setting the name that is already current does nothing. An unknown or flagged name is
            // ignored too, which leaves the previous current database in place.
            Database db = getDatabase(c, dbName);
            if (db != null) {
                // The entry is stamped and saved with keepLastUsedDate false, which is what lets
                // getLastUsedDatabase find it later. Passing deleteMissing false keeps the other
                // entries, and the save posts DatabasesUpdated before CurrentDatabaseChanged.
                db.lastUsedTime = new Date().getTime();
                List<Database> databases = new ArrayList<>();
                databases.add(db);
                updateDatabases(c, databases, false, false);
                currentDatabase = db.name;
                EventBus.getDefault().post(new CurrentDatabaseChanged());
            }
        }
    }

    public static void setCurrentDatabaseLastUsedOrAny(Context c) {
        Database lastUsedDB = getLastUsedDatabase(c);
        if (lastUsedDB != null) {
            setCurrentDatabase(c, lastUsedDB);
        }
        else {
            Map<String, Database> dbs = getDatabasesWithSeedFilter(c);
            // This fallback takes whichever entry the HashMap iterates first, so among several
            // never-used databases the choice has no defined order.
            if (dbs.size() > 0) { // ...altrimenti prendo il primo disponibile
                setCurrentDatabase(c, dbs.get(dbs.keySet().iterator().next()));
            }
        }
    }



    public static void updateDatabases(Context c, List<Database> dbs, boolean keepLastUsedDate, boolean deleteMissing) {
        updateDatabases(c, dbs, keepLastUsedDate, deleteMissing, true);
    }



    /**
     * Merges the given entries into the stored map by name. With deleteMissing, it also drops
     * stored cloud entries that are absent from dbs. The map is saved once at the end.
     */
    public static void updateDatabases(Context c, List<Database> dbs, boolean keepLastUsedDate, boolean deleteMissing, boolean generateEvent) {

        // The stored map is read whole, so entries flagged as removed are kept when it is saved.
        Map<String, Database> previousDbs = new Gson().fromJson(getSharedPreferences(c).getString(SP_KEY_DBS, "{}"), new TypeToken<Map<String, Database>>(){}.getType());
        // Every stored entry starts as a deletion candidate and is struck off when an incoming
        // entry with the same name is merged.
        Collection<Database> dbsToDelete = new ArrayList<>(previousDbs.values());
        boolean deletedCurrentDatabase = false;

        for (Database db : dbs) {

            // Because these entries are skipped, they are never struck off, so a stored copy is
            // dropped when deleteMissing is set.
            if (!db.local && db.deleted) // Skip "deleted" dbs
                continue;

            String dbName = db.name;
            Database prevDb = previousDbs.get(dbName);

            // The copy leaves deleted at false, so stored entries never carry that flag.
            Database cleanDbData = new Database();
            cleanDbData.name = db.name; // This isn't supposed to change nonetheless
            cleanDbData.label = db.label;
            cleanDbData.admin= db.admin;
            cleanDbData.cloudSeed = db.cloudSeed;
            cleanDbData.cloudSize = db.cloudSize;
            cleanDbData.cloudSizeCustom = db.cloudSizeCustom;
            cleanDbData.pricePerUser = db.pricePerUser;
            cleanDbData.cloudQuotaTables = db.cloudQuotaTables;
            cleanDbData.cloudQuotaMbytes = db.cloudQuotaMbytes;
            cleanDbData.cloudQuotaUsers= db.cloudQuotaUsers;
            cleanDbData.cloudScadenzaTID= db.cloudScadenzaTID;
            cleanDbData.local = db.local; // This isn't supposed to change either
            // With keepLastUsedDate and an existing entry, the stored stamp survives. For example,
            // incoming 0 against stored 5000 keeps 5000. Otherwise the incoming value replaces it.
            cleanDbData.lastUsedTime = keepLastUsedDate && prevDb != null ? prevDb.lastUsedTime : db.lastUsedTime;

            previousDbs.put(dbName, cleanDbData);
            dbsToDelete.remove(prevDb);
        }

        if (deleteMissing) {
            // Only cloud entries are removed, and each also loses its SQLite file. Local entries
            // missing from dbs are kept.
            for (Database prevDb : dbsToDelete) {
                if (!prevDb.local) {
                    String dbName = prevDb.name;
                    // Losing the current database is only recorded here. The pointer is cleared
                    // after the save, so its CurrentDatabaseChanged event follows the new map.
                    if (dbName.equals(currentDatabase)) {
                        deletedCurrentDatabase = true;
                    }
                    previousDbs.remove(dbName);
                    // Delete database
                    try {
                        prevDb.delete(c);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        SharedPreferences sp = getSharedPreferences(c);
        // apply updates the in-memory preferences at once and writes to disk later, so the reads
        // that follow in this process see the new map.
        sp.edit().putString(SP_KEY_DBS, new Gson().toJson(previousDbs)).apply();

        if (deletedCurrentDatabase) {
            setCurrentDatabase(c, (Database)null);
        }

        if (generateEvent) {
            EventBus.getDefault().post(new DatabasesUpdated());
        }

    }


    public static void removeDatabase(Context c, String dbName) {
        // This reads the raw map, so an entry flagged as removed can still be deleted here. Its
        // flag is left in place.
        Map<String, Database> dbs = new Gson().fromJson(getSharedPreferences(c).getString(SP_KEY_DBS, "{}"), new TypeToken<Map<String, Database>>(){}.getType());
        Database removingDatabase = dbs.get(dbName);
        if (removingDatabase != null) {
            // If the entry is current, the pointer is cleared first, so CurrentDatabaseChanged is
            // posted before DatabasesUpdated.
            Database currentDb = getCurrentDatabase(c);
            if (currentDb != null && currentDb.name.equals(dbName)) {
                setCurrentDatabase(c, (Database) null);
            }

            try {
                removingDatabase.delete(c);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            dbs.remove(dbName);

            SharedPreferences sp = getSharedPreferences(c);
            sp.edit().putString(SP_KEY_DBS, new Gson().toJson(dbs)).apply();

            EventBus.getDefault().post(new DatabasesUpdated());
        }
    }

    public static void flagDatabaseAsRemoved(Context c, String dbName) {
        SharedPreferences sp = getSharedPreferences(c);
        List<String> removeFlags = new Gson().fromJson(sp.getString(SP_KEY_DBS_REMOVED_FLAG, "[]"), new TypeToken<List<String>>(){}.getType());
        // This method never adds a name that is already in the list.
        if (removeFlags != null && !removeFlags.contains(dbName)) {
            removeFlags.add(dbName);
            sp.edit().putString(SP_KEY_DBS_REMOVED_FLAG, new Gson().toJson(removeFlags)).apply();
        }
    }

    public static boolean isDatabaseFlaggedAsRemoved(Context c, String dbName) {
        SharedPreferences sp = getSharedPreferences(c);
        List<String> removeFlags = new Gson().fromJson(sp.getString(SP_KEY_DBS_REMOVED_FLAG, "[]"), new TypeToken<List<String>>(){}.getType());
        return removeFlags != null && removeFlags.contains(dbName);
    }


    public static Database getLastUsedDatabase(Context c) {
        Map<String, Database> dbs = getDatabasesWithSeedFilter(c);
        Database dbL = null;
        for (Database db : dbs.values()) {
            // Entries with lastUsedTime 0 are never chosen, and among the rest the largest stamp
            // wins. For example, stamps 0, 300 and 200 pick 300. Only seed-filtered entries are
            // considered.
            if (db.lastUsedTime > 0 && (dbL == null || db.lastUsedTime > dbL.lastUsedTime)) {
                dbL = db;
            }
        }
        return dbL;
    }


    /**
     * Carries no payload, so receivers read the new state through getCurrentDatabase.
     */
    public static class CurrentDatabaseChanged {
    }

    public static class DatabasesUpdated {
    }
}
