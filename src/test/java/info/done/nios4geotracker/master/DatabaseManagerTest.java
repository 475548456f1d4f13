/*
 * Exercises DatabaseManager and Database on stored database lists. It covers which entries the
 * filters return, how the last-used and current database are chosen, flagging and removing
 * databases with their files, and updates that rename or drop entries. It also checks the
 * last-sync, expiry and price helpers. Each database comes from db(), which upper-cases the name
 * for the label and sets a cloud size of "0".
 */
package info.done.nios4geotracker.master;

import android.content.Context;

import info.done.TestSupport;
import info.done.syncone.Syncone;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private final TestSupport support = new TestSupport();
    private final Context c = support.context;

    @After
    public void tearDown() {
        support.close();
    }

    private static Database db(String name, boolean local, long lastUsedTime) {
        Database db = new Database();
        db.name = name;
        db.label = name.toUpperCase();
        db.local = local;
        db.cloudSize = "0";
        db.lastUsedTime = lastUsedTime;
        return db;
    }

    @Test
    public void listsLastUsedAndFlaggedDatabases() {
        DatabaseManager.updateDatabases(c, Arrays.asList(db("a", false, 5), db("b", false, 9), db("n", true, 0)), false, false);
        assertEquals(3, DatabaseManager.getDatabasesWithSeedFilter(c).size());
        assertEquals(2, DatabaseManager.getDatabasesCloudWithSeedFilter(c).size());
        assertEquals("b", DatabaseManager.getLastUsedDatabase(c).name);

        DatabaseManager.setCurrentDatabaseLastUsedOrAny(c);
        assertEquals("b", DatabaseManager.getCurrentDatabase(c).name);
        // An unknown name leaves the current database unchanged, while making a database current
        // updates its last-used time so it becomes the last used.
        DatabaseManager.setCurrentDatabase(c, "unknown");
        assertEquals("b", DatabaseManager.getCurrentDatabase(c).name);
        DatabaseManager.setCurrentDatabase(c, "a");
        assertEquals("a", DatabaseManager.getLastUsedDatabase(c).name);

        // A database flagged as removed is no longer returned by getDatabase.
        DatabaseManager.flagDatabaseAsRemoved(c, "n");
        assertTrue(DatabaseManager.isDatabaseFlaggedAsRemoved(c, "n"));
        assertNull(DatabaseManager.getDatabase(c, "n"));
    }

    @Test
    public void removeAndUpdateDropDatabasesAndTheirFiles() {
        DatabaseManager.updateDatabases(c, Arrays.asList(db("a", false, 0), db("b", false, 0), db("n", true, 0)), false, false);
        DatabaseManager.setCurrentDatabase(c, "a");
        // Opening and closing creates the file that removeDatabase must later delete.
        Syncone a = DatabaseManager.getCurrentSyncone(c);
        a.openDatabase();
        a.closeDatabase();

        Database renewed = db("a", false, 1);
        renewed.label = "Renewed";
        Database gone = db("b", false, 0);
        gone.deleted = true;
        // The incoming label replaces the stored one and the entry marked deleted is dropped,
        // leaving a and the local n; a's last-used time ends above the incoming 1.
        DatabaseManager.updateDatabases(c, Arrays.asList(renewed, gone), true, true);
        assertEquals("Renewed", DatabaseManager.getDatabase(c, "a").label);
        assertTrue(DatabaseManager.getDatabase(c, "a").lastUsedTime > 1);
        assertEquals(2, DatabaseManager.getDatabases(c).size());

        // Removing the current database clears the current choice and deletes its file.
        DatabaseManager.removeDatabase(c, "a");
        assertNull(DatabaseManager.getCurrentDatabase(c));
        assertFalse(a.exists());
        assertEquals(Collections.singleton("n"), DatabaseManager.getDatabases(c).keySet());

        // A later list without x drops it and clears the current choice, while the local n is
        // kept.
        DatabaseManager.updateDatabases(c, Arrays.asList(db("x", false, 0)), false, true);
        DatabaseManager.setCurrentDatabase(c, "x");
        DatabaseManager.updateDatabases(c, Collections.emptyList(), false, true);
        assertNull(DatabaseManager.getCurrentDatabase(c));
        assertEquals(Collections.singleton("n"), DatabaseManager.getDatabases(c).keySet());
    }

    @Test
    public void databaseTextsAndPlan() {
        // A fixed locale and time zone make the formatted texts comparable as exact strings.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Database cloud = db("a", false, 0);
        assertEquals("Never synced", cloud.getLastSyncText(c, DateFormat.SHORT));
        Syncone syncone = cloud.syncone(c);
        syncone.openDatabase();
        // Writes a sync stamp straight into so_status, so the last-sync text switches from the
        // never-synced form to a last-update line.
        syncone.getSQLiteDatabase().execSQL("UPDATE so_status SET tid_internal = ?", new Object[]{20240131235959L});
        syncone.closeDatabase();
        assertEquals("Last update: 1/31/24, 23:59", cloud.getLastSyncText(c, DateFormat.SHORT));

        assertEquals("Expires: N/A", cloud.getCloudScadenzaText(c, DateFormat.SHORT));
        assertFalse(cloud.isCloudScaduto());
        // Without a stamp the expiry text reads N/A; a stamp in the past marks the plan expired
        // and one far ahead does not.
        cloud.cloudScadenzaTID = 20240131000000L;
        assertEquals("Expires: 1/31/24", cloud.getCloudScadenzaText(c, DateFormat.SHORT));
        assertTrue(cloud.isCloudScaduto());
        cloud.cloudScadenzaTID = 29990101000000L;
        assertFalse(cloud.isCloudScaduto());

        // A cloud database is free until priced per user; a local one is free and not expired even
        // with a stamp set.
        assertTrue(cloud.isGratis());
        cloud.pricePerUser = true;
        assertFalse(cloud.isGratis());
        Database local = db("n", true, 0);
        local.cloudSize = null;
        local.cloudScadenzaTID = 20240131000000L;
        assertTrue(local.isGratis());
        assertFalse(local.isCloudScaduto());
    }
}
