/*
 * Tests a Syncone over local SQLite with no server. A helper builds a visits table with a text
 * field and a geographic position field. The tests write, delete and read rows and check the sync
 * commands queued in so_sync_box, row ordering and raw queries. They also check coordinate
 * reading, field format info and the default user of a new database.
 */
package info.done.syncone;

import android.content.ContentValues;

import com.google.android.gms.maps.model.LatLng;

import info.done.TestSupport;
import info.done.nios4geotracker.master.Database;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SynconeLocalTest {

    private final TestSupport support = new TestSupport();

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * The Database is built by hand rather than through DatabaseManager, and its local flag
     * decides whether edits are queued for sync.
     */
    private Syncone visits(String name, boolean local) {
        Database db = new Database();
        db.name = name;
        db.local = local;
        Syncone syncone = db.syncone(support.context);
        syncone.createTable("visits");
        syncone.createField("visits", "note", SynconeCampo.TIPO_TESTO, null);
        ContentValues style = new ContentValues();
        // The style is deliberately not JSON, so the format info has to fall back to an empty
        // object.
        style.put(Syncone.KEY_SO_FIELDS_STILE, "not json");
        // A position field becomes several columns: place plus lat_place, lng_place and dat_place.
        syncone.createField("visits", "place", SynconeCampo.TIPO_POSIZIONE_GEOGRAFICA, style);
        return syncone;
    }

    private static ContentValues visit(String gguid, String note, double lat, double lng, int ind) {
        ContentValues cv = new ContentValues();
        cv.put(Syncone.KEY_GGUID, gguid);
        // KEY_IND is set explicitly, and getNextInd returns one above the highest, so 7 gives 8.
        cv.put(Syncone.KEY_IND, ind);
        cv.put("note", note);
        // Coordinates are written to the derived lat_ and lng_ columns, not to the field itself.
        cv.put("lat_place", lat);
        cv.put("lng_place", lng);
        return cv;
    }

    private static List<String> notes(List<ContentValues> rows) {
        // Keeps each row's note in the order the query returned the rows.
        return Arrays.asList(rows.stream().map(r -> r.getAsString("note")).toArray(String[]::new));
    }

    @Test
    public void localEditsMakeColumnsAndQueueTheSyncBoxOnlyForCloudDatabases() {
        // The same steps run for a local and a cloud database, so only the sync box should differ.
        for (boolean local : new boolean[]{true, false}) {
            Syncone syncone = visits(local ? "here" : "cloud", local);
            assertTrue(syncone.tableInfo("visits").keySet().containsAll(Arrays.asList("place", "lat_place", "lng_place", "dat_place")));
            // An empty table gives 1 as the next ind.
            assertEquals(1, SynconeUtils.getNextInd(syncone, "visits"));

            ContentValues first = visit("v1", "a", 1, 2, 3);
            syncone.updateRecords("visits", Arrays.asList(first, visit("v2", "b", 1, 2, 7)));
            assertEquals(8, SynconeUtils.getNextInd(syncone, "visits"));
            // A cloud database queues one box row per written record, two here, and a local one
            // queues none.
            assertEquals(local ? 0 : 2, syncone.modelForQuery("SELECT * FROM so_sync_box").size());

            syncone.killRecords("visits", Collections.singletonList(first));
            assertNull(syncone.modelForTable("visits", "v1"));
            List<ContentValues> box = syncone.modelForQuery("SELECT command FROM so_sync_box WHERE gguid = ?", new String[]{"v1"});
            // For the cloud database the only box entry left for v1 is a delete command; the local
            // one has none.
            assertEquals(local ? "[]" : "[command=delete]", box.toString());
        }
    }

    @Test
    public void readingOrdersSelectsAndKeepsDoublesWhole() throws Exception {
        Syncone syncone = visits("here", true);
        syncone.updateRecords("visits", Arrays.asList(visit("v1", "b", 45.4642035, 9.189982, 1),
                visit("v2", "a", 0, 0, 2), visit("v3", "c", 1, 1, 3)));

        // The arguments are columns, order column, ascending flag, where clause and its arguments.
        // Without an order column, v1's note comes before v2's.
        assertEquals(Arrays.asList("b", "a"), notes(syncone.modelForTable("visits", null, null, true, "note <> ?", new String[]{"c"})));
        // The false flag sorts notes descending, c before b.
        assertEquals(Arrays.asList("c", "b"), notes(syncone.modelForTable("visits", null, "note", false, "note <> ?", new String[]{"a"})));
        // A ListOrderedMap gives sort columns in sequence, each with its own ascending flag.
        ListOrderedMap<String, Boolean> order = new ListOrderedMap<>();
        order.put("note", true);
        assertEquals(Arrays.asList("a", "b", "c"), notes(syncone.modelForTable("visits", null, order, null, null)));
        // modelForQuery runs raw SQL, and a query on a missing table returns an empty list rather
        // than throwing.
        assertEquals("[n=3]", syncone.modelForQuery("SELECT COUNT(*) AS n FROM visits").toString());
        assertTrue(syncone.modelForQuery("SELECT * FROM nowhere").isEmpty());
        // Coordinate columns are REAL, so a value like 45.4642035 reads back unchanged.
        assertEquals("REAL", syncone.tableInfo("visits").get("lat_place").getAsString("type"));

        assertEquals(new LatLng(45.4642035, 9.189982), SynconeUtils.getLatLng(syncone.modelForTable("visits", "v1"), "place"));
        // A position of 0,0 is read as no position and gives null.
        assertNull(SynconeUtils.getLatLng(syncone.modelForTable("visits", "v2"), "place"));

        // buildFormatInfo maps each field name to its type, style and param, and the unparsable
        // style comes back as an empty JSON object.
        Map<String, Map<String, Object>> format = SynconeUtils.buildFormatInfo(
                syncone.modelForTable("so_fields", null, null, true, "tablename = ?", new String[]{"visits"}));
        assertEquals(SynconeCampo.TIPO_POSIZIONE_GEOGRAFICA, format.get("place").get("fieldtype"));
        assertEquals("{}", format.get("place").get("style").toString());
        // Even when only fieldname is selected, param still comes back as an empty object.
        format = SynconeUtils.buildFormatInfo(
                syncone.modelForTable("so_fields", new String[]{"fieldname"}, null, true, "tablename = ?", new String[]{"visits"}));
        assertEquals("{}", format.get("place").get("param").toString());

        // A new database has a default user named admin, and isUserAllowed accepts 1 and refuses
        // 2. Its settings are empty.
        assertEquals("admin", syncone.getUserInfo().getAsString(Syncone.KEY_SO_UTENTI_NAME));
        assertTrue(syncone.isUserAllowed(1));
        assertFalse(syncone.isUserAllowed(2));
        assertEquals(0, syncone.getSynconeSettings().length());
    }
}
