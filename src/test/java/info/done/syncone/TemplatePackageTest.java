/*
 * Tests loading templates and packages into a local Syncone. A template, zipped or plain JSON,
 * creates tables, fields, records and settings. A package applies on top only when its seed
 * matches and its conditions hold, and then it runs its actions. Loading is asynchronous, so each
 * step waits on an event recorded by TestSupport. A failure is read from the Localized exception
 * of an Error event.
 */
package info.done.syncone;

import android.content.ContentValues;

import info.done.TestSupport;
import info.done.nios4geotracker.R;
import info.done.nios4geotracker.master.Database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TemplatePackageTest {

    /**
     * The data object holds the TEMPLATE flag and the SEED that getSynconeSettings later reports.
     * Here cvalues is a JSON object.
     */
    static final String TEMPLATE = "{\"data\":{\"TEMPLATE\":1,\"SEED\":\"seed-1\"},"
            + "\"tables\":[{\"gguid\":\"t1\",\"tid\":1,\"tablename\":\"clients\",\"param\":\"{}\"},{\"gguid\":\"t2\",\"tid\":1,\"tablename\":\"so_settings\"}],"
            + "\"fields\":[{\"gguid\":\"f1\",\"tid\":1,\"tablename\":\"clients\",\"fieldname\":\"name\",\"fieldtype\":0},"
            + "{\"gguid\":\"f2\",\"tid\":1,\"tablename\":\"so_settings\",\"fieldname\":\"param\",\"fieldtype\":1}],"
            + "\"sync_box\":[{\"gguid\":\"c1\",\"tid\":1,\"tablename\":\"clients\",\"command\":\"insert\",\"cvalues\":{\"name\":\"Ann\"}}]}";
    /**
     * The package seed differs from the template's only in case, yet it matches. Its conditions
     * name tables and dotted fields that must exist, or must not exist when prefixed with !. Its
     * cvalues is a JSON string, and its action adds orders to the additionals_tables of clients.
     */
    static final String PACKAGE = "{\"data\":{\"SEED\":\"SEED-1\"},"
            + "\"conditions\":{\"tables\":[\"clients\",\"!ghosts\"],\"fields\":[\"clients.name\",\"!clients.ghost\"]},"
            + "\"tables\":[{\"gguid\":\"t3\",\"tablename\":\"orders\"}],"
            + "\"fields\":[{\"gguid\":\"f3\",\"tablename\":\"orders\",\"fieldname\":\"total\",\"fieldtype\":5,\"param\":\"{}\"}],"
            + "\"sync_box\":[{\"gguid\":\"o1\",\"tablename\":\"orders\",\"command\":\"insert\",\"cvalues\":\"{\\\"total\\\":12.5}\"}],"
            + "\"actions\":[{\"action\":\"additionals_tables\",\"tap\":\"clients\",\"tablename\":\"orders\"}]}";

    private final TestSupport support = new TestSupport();
    private Syncone syncone;

    @Before
    public void setUp() {
        Database db = new Database();
        db.name = "local";
        db.local = true;
        // A local Database is built directly, with no login or server involved.
        syncone = db.syncone(support.context);
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * Wraps the JSON as a single data.json entry in an in-memory zip. The stream is closed before
     * the bytes are read, so the archive is complete.
     */
    static InputStream zipped(String json) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("data.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    static InputStream plain(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    private int failure() {
        // Waits for the Error event and returns the string resource of its Localized exception; an
        // exception of another type fails the cast.
        return ((SynconeException.Localized) support.await(SynconeEvents.Error.class).getException()).getLocalizedMessageResource();
    }

    @Test
    public void zippedAndPlainTemplatesLoadIntoALocalDatabase() throws Exception {
        for (InputStream in : new InputStream[]{zipped(TEMPLATE), plain(TEMPLATE)}) {
            // Deleting the database before each round makes the second load start empty instead of
            // finding the first round's tables.
            syncone.getDatabase().delete(support.context);
            syncone.loadTemplate(in);
            // Loading is asynchronous, so these checks hold only after TemplateLoaded arrives.
            support.await(SynconeEvents.TemplateLoaded.class);
            assertTrue(syncone.tableExists("clients"));
            assertTrue(syncone.fieldExists("clients", "name"));
            assertEquals("Ann", syncone.modelForTable("clients", "c1").getAsString("name"));
            assertEquals("seed-1", syncone.getSynconeSettings().getString("SEED"));
        }
    }

    @Test
    public void aPackageGivenAsTemplateFails() throws Exception {
        syncone.loadTemplate(plain(PACKAGE));
        // The package JSON, loaded as a template, is refused with NOT_A_TEMPLATE.
        assertEquals(R.string.NOT_A_TEMPLATE, failure());
    }

    @Test
    public void packageLoadsIntoADatabaseWithTheSameSeedAndRunsItsActions() throws Exception {
        syncone.loadTemplate(plain(TEMPLATE));
        support.await(SynconeEvents.Success.class);

        syncone.loadPackage(zipped(PACKAGE));
        support.await(SynconeEvents.PackageLoaded.class);
        // The total arrives through cvalues given as a JSON string and is parsed to 12.5.
        assertEquals(12.5, syncone.modelForTable("orders", "o1").getAsDouble("total"), 0);
        ContentValues clients = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, true, "tablename = ?", new String[]{"clients"}));
        // The additionals_tables action writes orders into the param JSON of the clients row in
        // so_tables.
        assertEquals("orders", new JSONObject(clients.getAsString("param")).getJSONArray("additionals_tables").getString(0));
    }

    @Test
    public void packageWithAnotherSeedOrAnUnmetConditionFailsWithPackageMismatch() throws Exception {
        syncone.loadTemplate(plain(TEMPLATE));
        support.await(SynconeEvents.Success.class);

        // A seed the template lacks fails with PACKAGE_MISMATCH.
        syncone.loadPackage(plain(PACKAGE.replace("SEED-1", "seed-2")));
        assertEquals(R.string.PACKAGE_MISMATCH, failure());
        // Each pair replaces the conditions with one unmet rule: a missing table, an existing
        // table marked with !, a missing field, and an existing field marked with !.
        String[][] unmet = {{"tables", "ghosts"}, {"tables", "!clients"}, {"fields", "clients.ghost"}, {"fields", "!clients.name"}};
        for (String[] condition : unmet) {
            JSONObject pkg = new JSONObject(PACKAGE);
            pkg.put("conditions", new JSONObject().put(condition[0], new JSONArray().put(condition[1])));
            syncone.loadPackage(plain(pkg.toString()));
            // The condition text serves as the assertion message, so a failure names the case that
            // broke.
            assertEquals(condition[1], R.string.PACKAGE_MISMATCH, failure());
        }
        // None of the refused packages created the orders table.
        assertTrue(!syncone.tableExists("orders"));
    }
}
