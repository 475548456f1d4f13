/*
 * Keeps a local SQLite database in step with a remote server, or with zipped template and package
 * files, using the metadata rows in so_tables and so_fields to create the data tables and their
 * columns. The public entry points sync, loadTemplate and loadPackage queue their work on one
 * shared serial executor. Each job parses JSON and passes tables, then fields, then records
 * through dbUpdateTables, dbUpdateFields and dbUpdateRecords, which create missing tables and
 * columns and replace rows whose stored tid is older. Local edits made through updateRecords and
 * killRecords take the same record path and, for non-local databases, are also queued in
 * so_sync_box for upload on the next sync. Helpers share one open connection: each closes it only
 * when its own openDatabase call returned true, and each close posts a DidUpdate event listing
 * touched tables and collected errors on the default EventBus, which also carries the start,
 * progress, completion and error events.
 */
package info.done.syncone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import info.done.nios4geotracker.R;
import info.done.nios4geotracker.master.Database;
import info.done.nios4geotracker.master.DatabaseManager;
import info.done.nios4geotracker.master.User;
import info.done.nios4geotracker.master.UserLoginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Syncone {
    /**
     * Used as both the connect timeout and the read timeout of every HTTP connection made here, in
     * milliseconds, so each is two minutes.
     */
    public static final int SYNC_TIMEOUT_MS = 120000;
    /**
     * Page size that syncRemote asks the server for; partial_from advances by this amount, giving
     * 0, 1000, 2000 for as long as the server reports more pages.
     */
    public static final int SYNC_PARTIAL_N = 1000;

    /**
     * Fixed gguid of the so_settings row written by loadTemplateCreateSynconeSettings and looked
     * up first by getSynconeSettings.
     */
    public static final String KEY_SO_SETTINGS_GGUID = "10000000-0000-0000-0000-000000000001";
    /**
     * Column of that settings row holding the template's "data" object as JSON text; the SEED
     * entry inside it is compared with a package's own seed in loadPackageFrom.
     */
    public static final String KEY_SO_SETTINGS_JSON = "param";
    public static final String KEY_SO_SETTINGS_JSON_SEED = "SEED";
    /**
     * Its UTF-8 bytes are used directly as the DESede key in decrypt.
     */
    private static final String ENCRYPTION_KEY = "REPLACE_WITH_24_BYTE_KEY";

    public static final String KEY_GGUID = "gguid";
    public static final String KEY_TID = "tid";
    public static final String KEY_ELI = "eli";
    public static final String KEY_ARC = "arc";
    public static final String KEY_UT = "ut";
    public static final String KEY_IND = "ind";
    /**
     * Columns carried by every synced table. Values are copied into inserts in this order, and
     * so_sync_box rows are built from these keys.
     */
    public static final String[] OVERALL_REQUIRED_KEYS = new String[]{KEY_GGUID, KEY_TID, KEY_ELI, KEY_ARC, KEY_UT, KEY_IND};
    /**
     * gguid is the primary key, so a second insert with the same gguid fails; the update methods
     * therefore delete the stored row before inserting its replacement.
     */
    private static final String OVERALL_REQUIRED_BLOCK = KEY_GGUID + " TEXT NOT NULL DEFAULT '' PRIMARY KEY, " + KEY_TID + " INTEGER NOT NULL DEFAULT 0," + KEY_ELI + " INTEGER NOT NULL DEFAULT 0," + KEY_ARC + " INTEGER NOT NULL DEFAULT 0," + KEY_UT + " TEXT NOT NULL DEFAULT ''," + KEY_IND + " INTEGER NOT NULL DEFAULT 0";
    public static final String KEY_GGUIDP = "gguidp";
    public static final String KEY_EXP = "exp";
    public static final String KEY_UTA = "uta";
    public static final String KEY_TAP = "tap";
    public static final String KEY_DSP = "dsp";
    public static final String KEY_DSC = "dsc";
    public static final String KEY_DSQ1 = "dsq1";
    public static final String KEY_DSQ2 = "dsq2";
    public static final String KEY_UTC = "utc";
    public static final String KEY_TIDC = "tidc";
    public static final String[] TABLES_REQUIRED_KEYS = new String[]{KEY_GGUIDP, KEY_EXP, KEY_UTA, KEY_TAP, KEY_DSP, KEY_DSC, KEY_DSQ1, KEY_DSQ2, KEY_UTC, KEY_TIDC};
    /**
     * Extra columns added, together with the overall block, to every data table that
     * dbUpdateTables creates.
     */
    private static final String TABLES_REQUIRED_BLOCK = KEY_GGUIDP + " TEXT NOT NULL DEFAULT '', " + KEY_EXP + " TEXT NOT NULL DEFAULT '',"
            + KEY_UTA + " TEXT NOT NULL DEFAULT '', " + KEY_TAP + " TEXT NOT NULL DEFAULT '', " + KEY_DSP + " TEXT NOT NULL DEFAULT '', " + KEY_DSC + " TEXT NOT NULL DEFAULT '', "
            + KEY_DSQ1 + " REAL NOT NULL DEFAULT 0.0, " + KEY_DSQ2 + " REAL NOT NULL DEFAULT 0.0, " + KEY_UTC + " TEXT NOT NULL DEFAULT '', " + KEY_TIDC + " INTEGER NOT NULL DEFAULT 0";
    public static final String KEY_VISUALIZZABILE = "displayable";
    public static final String KEY_ELIMINABILE = "eliminable";
    public static final String KEY_EDITABILE = "editable";
    public static final String[] FIELDS_PERMISSION_KEYS = new String[]{KEY_VISUALIZZABILE, KEY_ELIMINABILE, KEY_EDITABILE};
    /**
     * Permission flags stored on so_tables and so_fields rows; buildTableJSON and buildFieldJSON
     * set all three to 1.
     */
    private static final String FIELDS_PERMISSION_BLOCK = KEY_VISUALIZZABILE + " INTEGER NOT NULL DEFAULT 0," +
            KEY_ELIMINABILE + " INTEGER NOT NULL DEFAULT 0," +
            KEY_EDITABILE + " INTEGER NOT NULL DEFAULT 0";


    public static final String TABLE_SO_ALLOCATORS = "so_allocators";
    public static final String KEY_SO_ALLOCATORS_NAME = "allocatorname";
    public static final String KEY_SO_ALLOCATORS_VALUE = "allocatorvalue";

    public static final String TABLE_SO_CONSTANT = "so_constant";
    public static final String KEY_SO_CONSTANT_KEY = "constantkey";
    public static final String KEY_SO_CONSTANT_VALUE = "constantvalue";
    public static final String KEY_SO_CONSTANT_DESCRIPTION = "constantdescription";

    public static final String TABLE_SO_COUNTERS = "so_counters";
    public static final String KEY_SO_COUNTERS_TID_SERVER = "tidserver";
    public static final String KEY_SO_COUNTERS_VALUE = "countervalue";
    public static final String KEY_SO_COUNTERS_MASK = "countermask";
    public static final String KEY_SO_COUNTERS_LABEL = "counterlabel";

    public static final String TABLE_SO_FIELDS = "so_fields";
    public static final String KEY_SO_FIELDS_NOMETABELLA = "tablename";
    public static final String KEY_SO_FIELDS_NOMECAMPO = "fieldname";
    public static final String KEY_SO_FIELDS_ETICHETTACAMPO = "fieldlabel";
    public static final String KEY_SO_FIELDS_TIPOCAMPO = "fieldtype";
    public static final String KEY_SO_FIELDS_VISUALIZZACOLONNA = "viewcolumn";
    public static final String KEY_SO_FIELDS_LARGHEZZACOLONNA = "columnwidth";
    public static final String KEY_SO_FIELDS_OBBLIGATORIO = "obligatory";
    public static final String KEY_SO_FIELDS_PARAMETRI = "param";
    public static final String KEY_SO_FIELDS_DIBASE = "ofsystem";
    public static final String KEY_SO_FIELDS_ESPRESSIONE = "expression";
    public static final String KEY_SO_FIELDS_STILE = "style";
    public static final String KEY_SO_FIELDS_PANNELLO = "panel";
    public static final String KEY_SO_FIELDS_INDICEPANNELLO = "panelindex";
    public static final String KEY_SO_FIELDS_ETICHETTACAMPO2 = "fieldlabel2";
    public static final String KEY_SO_FIELDS_INDICECOLONNA = "columnindex";
    /**
     * so_fields columns copied from incoming JSON by dbUpdateFields; a JSON key that is neither
     * listed here nor in the overall or permission keys is not stored.
     */
    private static final String[] FIELDS_OTHER_KEYS = new String[]{KEY_SO_FIELDS_NOMETABELLA, KEY_SO_FIELDS_NOMECAMPO, KEY_SO_FIELDS_ETICHETTACAMPO, KEY_SO_FIELDS_TIPOCAMPO, KEY_SO_FIELDS_VISUALIZZACOLONNA, KEY_SO_FIELDS_LARGHEZZACOLONNA, KEY_SO_FIELDS_OBBLIGATORIO, KEY_SO_FIELDS_PARAMETRI, KEY_SO_FIELDS_DIBASE, KEY_SO_FIELDS_ESPRESSIONE, KEY_SO_FIELDS_STILE, KEY_SO_FIELDS_PANNELLO, KEY_SO_FIELDS_INDICEPANNELLO, KEY_SO_FIELDS_ETICHETTACAMPO2, KEY_SO_FIELDS_INDICECOLONNA};

    public static final String TABLE_SO_FORMS = "so_forms";
    public static final String KEY_SO_FORMS_FORMLABEL = "formlabel";
    public static final String KEY_SO_FORMS_FORMTYPE = "formtype";
    public static final String KEY_SO_FORMS_TABLENAME = "tablename";
    public static final String KEY_SO_FORMS_FORMGROUP = "formgroup";
    public static final String KEY_SO_FORMS_FORMICON = "formicon";
    public static final String KEY_SO_FORMS_CLIENTTYPE = "clienttype";

    public static final String TABLE_SO_LISTS = "so_lists";
    public static final String KEY_SO_LISTS_NAME = "listname";
    public static final String KEY_SO_LISTS_VALUES = "listvalue";

    public static final String TABLE_SO_NOTIFICATIONS = "so_notifications";
    public static final String KEY_SO_NOTIFICATIONS_PARAM = "param";
    public static final String KEY_SO_NOTIFICATIONS_NOTICEDATE = "noticedate";
    public static final String KEY_SO_NOTIFICATIONS_READ = "read";
    public static final String KEY_SO_NOTIFICATIONS_NOTIFICATIONSYSTEM = "notificationsystem";
    public static final String KEY_SO_NOTIFICATIONS_FIELDDATE = "fielddate";
    public static final String KEY_SO_NOTIFICATIONS_REMINDERTYPE = "remindertype";
    public static final String KEY_SO_NOTIFICATIONS_REPEAT = "repeat";
    public static final String KEY_SO_NOTIFICATIONS_DATESTOP = "datestop";
    public static final String KEY_SO_NOTIFICATIONS_DATEB = "dateb";
    public static final String KEY_SO_NOTIFICATIONS_TTITLE = "ttitle";
    public static final String KEY_SO_NOTIFICATIONS_TDESCRIPTION = "tdescription";
    public static final String KEY_SO_NOTIFICATIONS_NOTIFICATIONTYPE = "notificationtype";
    public static final String KEY_SO_NOTIFICATIONS_NOTIFICATIONTITLE = "notificationtitle";
    public static final String KEY_SO_NOTIFICATIONS_NOTIFICATIONDESCRIPTION = "notificationdescription";

    public static final String TABLE_SO_REPORTS = "so_reports";
    public static final String KEY_SO_REPORTS_REPORTNAME = "reportname";
    public static final String KEY_SO_REPORTS_REPORTTYPE = "reporttype";
    public static final String KEY_SO_REPORTS_REPORTGROUP = "reportgroup";
    public static final String KEY_SO_REPORTS_REPORTBODY = "reportbody";
    public static final String KEY_SO_REPORTS_CLIENTTYPE = "clienttype";

    public static final String TABLE_SO_SCHEMESMO = "so_schemesmo";
    public static final String KEY_SO_SCHEMESMO_TABLENAME = "tablename";
    public static final String KEY_SO_SCHEMESMO_SCHEMETABLE = "schemetable";
    public static final String KEY_SO_SCHEMESMO_SCHEMETYPE = "schemetype";

    public static final String TABLE_SO_SCRIPTSLUA = "so_scriptslua";

    public static final String TABLE_SO_SETTINGS = "so_settings";

    public static final String TABLE_SO_STATUS = "so_status";
    public static final String KEY_SO_STATUS_TID_SYNC = "tid_sync";
    public static final String KEY_SO_STATUS_TID_INTERNAL = "tid_internal";

    public static final String TABLE_SO_TABLES = "so_tables";
    public static final String KEY_SO_TABLES_NOMETABELLA = "tablename";
    public static final String KEY_SO_TABLES_SCARICA_SI = "syncyes";
    public static final String KEY_SO_TABLES_SCARICA_SEL = "syncsel";
    public static final String KEY_SO_TABLES_SCARICA_NO = "syncno";
    public static final String KEY_SO_TABLES_PARAMETRI = "param";
    public static final String KEY_SO_TABLES_ETICHETTA = "tablelabel";
    public static final String KEY_SO_TABLES_ET_NUOVO = "newlabel";
    public static final String KEY_SO_TABLES_ESPRESSIONI = "expressions";
    public static final String KEY_SO_TABLES_LGROUP = "lgroup";
    /**
     * so_tables columns copied from incoming JSON by dbUpdateTables, in the same way as
     * FIELDS_OTHER_KEYS.
     */
    private static final String[] TABLE_OTHER_KEYS = new String[]{KEY_SO_TABLES_NOMETABELLA, KEY_SO_TABLES_SCARICA_SI, KEY_SO_TABLES_SCARICA_SEL, KEY_SO_TABLES_SCARICA_NO, KEY_SO_TABLES_PARAMETRI, KEY_SO_TABLES_ETICHETTA, KEY_SO_TABLES_ET_NUOVO, KEY_SO_TABLES_ESPRESSIONI, KEY_SO_TABLES_LGROUP};

    /**
     * Outbox of pending local changes, one row per gguid with table name, command and JSON values.
     * It is sent as "sync_box" in each sync request and emptied by syncData for non-local
     * databases.
     */
    public static final String TABLE_SO_SYNC = "so_sync_box";
    public static final String KEY_SO_SYNC_TBL_NAME = "tablename";
    public static final String KEY_SO_SYNC_COMMAND = "command";
    public static final String KEY_SO_SYNC_COMMAND_VALUES = "cvalues";

    /**
     * Counters collected from packages; they are sent with every sync request and emptied by
     * syncData.
     */
    public static final String TABLE_SO_SYNC_COUNTERS = "so_sync_counters";

    public static final String TABLE_SO_UTENTI = "so_users";
    public static final String KEY_SO_UTENTI_NAME = "username";
    public static final String KEY_SO_UTENTI_PASSWORD = "password";
    public static final String KEY_SO_UTENTI_PARAMETRI = "param";
    public static final String KEY_SO_UTENTI_CATEGORIE = "categories";
    public static final String KEY_SO_UTENTI_ID = "id";
    public static final String KEY_SO_UTENTI_TOKEN = "token";
    /**
     * User columns copied by dbInsertUser along with the overall keys.
     */
    private static final String[] UTENTI_OTHER_KEYS = new String[]{KEY_SO_UTENTI_NAME, KEY_SO_UTENTI_PASSWORD, KEY_SO_UTENTI_PARAMETRI, KEY_SO_UTENTI_CATEGORIE, KEY_SO_UTENTI_ID, KEY_SO_UTENTI_TOKEN};

    /**
     * Has the same columns as so_users; getUserInfo reads it instead of so_users when the database
     * is local.
     */
    public static final String TABLE_SO_UTENTI_LOCALI = "so_local_users";

    /**
     * Largest signed 32-bit integer, all 31 low bits set; buildTableJSON stores it in syncyes.
     */
    public static final long DEFAULT_MAX_BITMASK = 2147483647;

    /**
     * Static, so sync, template and package jobs from every Syncone instance run one at a time in
     * submission order.
     */
    public static final Executor SYNCONE_SERIAL_EXECUTOR = new SynconeSerialExecutor();

    private static final String CREATE_TABLE_SO_FIELDS = "CREATE TABLE IF NOT EXISTS " + TABLE_SO_FIELDS + "(" + OVERALL_REQUIRED_BLOCK + " , " + FIELDS_PERMISSION_BLOCK + " , " + KEY_SO_FIELDS_NOMETABELLA + " TEXT NOT NULL DEFAULT '', " + KEY_SO_FIELDS_NOMECAMPO + " TEXT NOT NULL DEFAULT '', " + KEY_SO_FIELDS_ETICHETTACAMPO + " TEXT NOT NULL DEFAULT '', " + KEY_SO_FIELDS_TIPOCAMPO + " INTEGER NOT NULL DEFAULT 0, " + KEY_SO_FIELDS_VISUALIZZACOLONNA + " INTEGER NOT NULL DEFAULT 0, " + KEY_SO_FIELDS_LARGHEZZACOLONNA + " INTEGER NOT NULL DEFAULT 0, " + KEY_SO_FIELDS_OBBLIGATORIO + " INTEGER NOT NULL DEFAULT 0, " + KEY_SO_FIELDS_PARAMETRI + " TEXT NOT NULL DEFAULT '', " + KEY_SO_FIELDS_DIBASE + " INTEGER NOT NULL DEFAULT 0, " + KEY_SO_FIELDS_ESPRESSIONE + " TEXT NOT NULL DEFAULT '', " + KEY_SO_FIELDS_STILE + " TEXT NOT NULL DEFAULT '', " + KEY_SO_FIELDS_PANNELLO + " TEXT NOT NULL DEFAULT '', " + KEY_SO_FIELDS_INDICEPANNELLO + " INTEGER NOT NULL DEFAULT 0, " + KEY_SO_FIELDS_ETICHETTACAMPO2 + " TEXT NOT NULL DEFAULT '', " + KEY_SO_FIELDS_INDICECOLONNA + " INTEGER NOT NULL DEFAULT 0)";
    private static final String CREATE_TABLE_SO_STATUS = "CREATE TABLE IF NOT EXISTS " + TABLE_SO_STATUS + "(" + KEY_SO_STATUS_TID_SYNC + " INTEGER NOT NULL DEFAULT 0, " + KEY_SO_STATUS_TID_INTERNAL + " INTEGER NOT NULL DEFAULT 0) ";
    private static final String CREATE_TABLE_SO_SYNC = "CREATE TABLE IF NOT EXISTS " + TABLE_SO_SYNC + "(" + OVERALL_REQUIRED_BLOCK + " , " + KEY_SO_SYNC_TBL_NAME + " TEXT NOT NULL DEFAULT '', " + KEY_SO_SYNC_COMMAND + " TEXT NOT NULL DEFAULT '', " + KEY_SO_SYNC_COMMAND_VALUES + " TEXT NOT NULL DEFAULT '') ";
    private static final String CREATE_TABLE_SO_SYNC_COUNTERS = "CREATE TABLE IF NOT EXISTS " + TABLE_SO_SYNC_COUNTERS + "(" + KEY_GGUID + " TEXT NOT NULL DEFAULT '' PRIMARY KEY, " + KEY_TID + " INTEGER NOT NULL DEFAULT 0," + KEY_SO_COUNTERS_VALUE + " INTEGER NOT NULL DEFAULT 0, " + KEY_SO_COUNTERS_MASK + " TEXT NOT NULL DEFAULT '', " + KEY_SO_COUNTERS_LABEL + " TEXT NOT NULL DEFAULT '') ";
    private static final String CREATE_TABLE_SO_TABLES = "CREATE TABLE IF NOT EXISTS " + TABLE_SO_TABLES + "(" + OVERALL_REQUIRED_BLOCK + " , " + FIELDS_PERMISSION_BLOCK + " , " + KEY_SO_TABLES_NOMETABELLA + " TEXT NOT NULL DEFAULT '', " + KEY_SO_TABLES_SCARICA_SI + " INTEGER NOT NULL DEFAULT 0," + KEY_SO_TABLES_SCARICA_SEL + " INTEGER NOT NULL DEFAULT 0," + KEY_SO_TABLES_SCARICA_NO + " INTEGER NOT NULL DEFAULT 0," + KEY_SO_TABLES_PARAMETRI + " TEXT NOT NULL DEFAULT ''," + KEY_SO_TABLES_ETICHETTA + " TEXT NOT NULL DEFAULT ''," + KEY_SO_TABLES_ET_NUOVO + " TEXT NOT NULL DEFAULT ''," + KEY_SO_TABLES_ESPRESSIONI + " TEXT NOT NULL DEFAULT ''," + KEY_SO_TABLES_LGROUP + " TEXT NOT NULL DEFAULT '')";
    private static final String CREATE_TABLE_SO_UTENTI = "CREATE TABLE IF NOT EXISTS " + TABLE_SO_UTENTI + "(" + OVERALL_REQUIRED_BLOCK + " , " + KEY_SO_UTENTI_NAME + " TEXT NOT NULL DEFAULT '', " + KEY_SO_UTENTI_PASSWORD + " TEXT NOT NULL DEFAULT '', " + KEY_SO_UTENTI_PARAMETRI + " TEXT NOT NULL DEFAULT '', " + KEY_SO_UTENTI_CATEGORIE + " INTEGER NOT NULL DEFAULT 0, " + KEY_SO_UTENTI_ID + " INTEGER NOT NULL DEFAULT 0, " + KEY_SO_UTENTI_TOKEN + " TEXT NOT NULL DEFAULT '')";
    /**
     * "so_users" appears once in that statement, as the table name, so the replacement yields the
     * same schema under the local-users name.
     */
    private static final String CREATE_TABLE_SO_UTENTI_LOCALI = CREATE_TABLE_SO_UTENTI.replace(TABLE_SO_UTENTI, TABLE_SO_UTENTI_LOCALI);

    /**
     * The database name plus ".sqlite"; it is passed to openOrCreateDatabase, and databaseFile
     * resolves it in the app's database folder so exists() can check for the file without creating
     * it.
     */
    private final String databaseFileName;
    private final File databaseFile;
    private final Database database;

    private final Context context;
    private final HashMap<String, Map<String, ContentValues>> pragmaTableInfoBuffer;
    /**
     * Non-null while the database is open. Its nullness is how openDatabase tells a nested caller
     * that someone else already owns the connection.
     */
    protected SQLiteDatabase sqlite = null;
    /**
     * A new event is created on each openDatabase and posted by closeDatabase. Methods add touched
     * table names and errors to it while the connection is open.
     */
    protected SynconeEvents.DidUpdate didUpdateEvent = null;
    /**
     * Filled on the first getUserInfo call and kept for the life of this instance; nothing in this
     * class resets it.
     */
    private ContentValues currentUserInfo = null;

    /**
     * Only computes the file name and path; nothing is opened until openDatabase.
     */
    public Syncone(Context context, Database database) {
        this.context = context;
        this.database = database;
        databaseFileName = database.name + ".sqlite";
        databaseFile = context.getDatabasePath(databaseFileName);
        pragmaTableInfoBuffer = new HashMap<>();
    }

    /**
     * Returns a new instance on every call, so only the static executor is shared between callers.
     */
    public static Syncone get(Context context, Database database) {
        return new Syncone(context, database);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns false without doing anything if already open, and the caller must then leave the
     * close to whoever opened it; returns true when it opened the database, and the caller owns
     * the close. A new file gets the fixed so_* tables and one so_status row with both tids at 0,
     * and a local database also gets an admin user. Creation errors are printed and ignored, so
     * the open still succeeds. updateDatabase runs every time this method actually opens.
     */
    public boolean openDatabase() {

        if (null != sqlite) return false;

        pragmaTableInfoBuffer.clear();
        didUpdateEvent = new SynconeEvents.DidUpdate();

        // Existence is tested before opening because openOrCreateDatabase creates the file, after
        // which the setup branch could no longer be detected.
        if (exists()) {
            sqlite = context.openOrCreateDatabase(databaseFileName, Context.MODE_PRIVATE, null);
        } else {
            sqlite = context.openOrCreateDatabase(databaseFileName, Context.MODE_PRIVATE, null);
            try {
                sqlite.execSQL(CREATE_TABLE_SO_TABLES);
                sqlite.execSQL(CREATE_TABLE_SO_FIELDS);
                sqlite.execSQL(CREATE_TABLE_SO_SYNC);
                sqlite.execSQL(CREATE_TABLE_SO_SYNC_COUNTERS);
                sqlite.execSQL(CREATE_TABLE_SO_STATUS);
                sqlite.execSQL(CREATE_TABLE_SO_UTENTI);
                sqlite.execSQL(CREATE_TABLE_SO_UTENTI_LOCALI);
                // so_status has no key column; getStatus reads this single row with get(0), and
                // setStatus updates it without a where clause.
                ContentValues status = new ContentValues();
                status.put(KEY_SO_STATUS_TID_SYNC, 0);
                status.put(KEY_SO_STATUS_TID_INTERNAL, 0);
                sqlite.insert(TABLE_SO_STATUS, null, status);

                // sqlite is already set here, so the openDatabase call nested inside
                // createLocalUserAdmin returns false and leaves the connection open.
                if (database.local) {
                    createLocalUserAdmin();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // sqlite is set, so the helpers called from updateDatabase reuse this connection instead
        // of opening and closing their own.
        updateDatabase();

        Timber.d("Syncone SQLite database OPENED: " + databaseFileName);
        printOpenCloseStackTrace(Thread.currentThread().getStackTrace(), true);

        return true;
    }

    /**
     * Adds built-in metadata that older databases may lack: a so_dashboard table with two text
     * fields, the so_scriptslua table with six fields, and, when so_notifications is already
     * known, its notificationsystem field with all three permission flags cleared. Each step first
     * checks so_tables or so_fields, so running this on every open adds each item once. Failures
     * are logged and do not stop the open.
     */
    private void updateDatabase() {

        // LIKE without wildcards acts as a case-insensitive equality test for ASCII names in
        // SQLite.
        if (!modelHasRecords(TABLE_SO_TABLES, KEY_SO_TABLES_NOMETABELLA + " LIKE ?", new String[]{"so_dashboard"})) {
            Timber.i("Syncone database UPDATING: " + databaseFileName + " -> " + "so_dashboard");
            try {
                dbUpdateTable(buildTableJSON("so_dashboard"));

                JSONArray jAggFld = new JSONArray();
                // The last argument becomes the field's ind, which recordsOfTable uses as the
                // default sort order.
                jAggFld.put(buildFieldJSON("so_dashboard", "username", SynconeCampo.TIPO_TESTO, 1));
                jAggFld.put(buildFieldJSON("so_dashboard", "param", SynconeCampo.TIPO_TESTO, 2));
                dbUpdateFields(jAggFld);

            } catch (Exception ex) {
                Timber.e(ex);
            }
        }

        if (!modelHasRecords(TABLE_SO_TABLES, KEY_SO_TABLES_NOMETABELLA + " LIKE ?", new String[]{TABLE_SO_SCRIPTSLUA})) {
            Timber.i("Syncone database UPDATING: " + databaseFileName + " -> " + TABLE_SO_SCRIPTSLUA);
            try {
                dbUpdateTable(buildTableJSON(TABLE_SO_SCRIPTSLUA));

                JSONArray jAggFld = new JSONArray();
                jAggFld.put(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "scriptname", SynconeCampo.TIPO_TESTO, 1));
                jAggFld.put(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "tablename", SynconeCampo.TIPO_TESTO, 2));
                jAggFld.put(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "scriptbody", SynconeCampo.TIPO_TESTO, 3));
                jAggFld.put(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "scriptenable", SynconeCampo.TIPO_BIG_INTEGER, 4));
                jAggFld.put(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "scriptclient", SynconeCampo.TIPO_BIG_INTEGER, 5));
                jAggFld.put(buildFieldJSON(TABLE_SO_SCRIPTSLUA, "scripttype", SynconeCampo.TIPO_INTEGER, 6));
                dbUpdateFields(jAggFld);

            } catch (Exception ex) {
                Timber.e(ex);
            }
        }

        // The notificationsystem field is added only to databases that already define
        // so_notifications; no notifications table is created here.
        if (modelHasRecords(TABLE_SO_TABLES, KEY_SO_TABLES_NOMETABELLA + " LIKE ?", new String[]{TABLE_SO_NOTIFICATIONS})) {
            if (!modelHasRecords(TABLE_SO_FIELDS, KEY_SO_FIELDS_NOMETABELLA + " LIKE ? AND " + KEY_SO_FIELDS_NOMECAMPO + " LIKE ?", new String[]{TABLE_SO_NOTIFICATIONS, KEY_SO_NOTIFICATIONS_NOTIFICATIONSYSTEM})) {
                Timber.i("Syncone database UPDATING: " + databaseFileName + " -> " + TABLE_SO_NOTIFICATIONS + "." + KEY_SO_NOTIFICATIONS_NOTIFICATIONSYSTEM);
                try {
                    JSONObject o = buildFieldJSON(TABLE_SO_NOTIFICATIONS, KEY_SO_NOTIFICATIONS_NOTIFICATIONSYSTEM, SynconeCampo.TIPO_TESTO, 5200);
                    o.put(KEY_VISUALIZZABILE, 0);
                    o.put(KEY_ELIMINABILE, 0);
                    o.put(KEY_EDITABILE, 0);

                    JSONArray jAggFld = new JSONArray();
                    jAggFld.put(o);
                    dbUpdateFields(jAggFld);

                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }
        }
    }

    /**
     * Does nothing when the database is not open. After closing it logs the DidUpdate event and
     * posts it only if updates were recorded; the next open creates a new event, so each open and
     * close pair reports on its own.
     */
    public void closeDatabase() {
        if (null != sqlite) {
            sqlite.close();
            sqlite = null;

            Timber.d("Syncone SQLite database CLOSED: " + databaseFileName);
            printOpenCloseStackTrace(Thread.currentThread().getStackTrace(), false);

            if (null != didUpdateEvent) {
                didUpdateEvent.log();
                if (didUpdateEvent.hasUpdates()) {
                    EventBus.getDefault().post(didUpdateEvent);
                }
            }
        }
    }

    public boolean exists() {
        return databaseFile.exists();
    }

    public Database getDatabase() {
        return database;
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return sqlite;
    }

    public String getDatabaseFileName() {
        return databaseFileName;
    }

    /**
     * Logs the first stack frame that is neither system code nor openDatabase or closeDatabase
     * themselves. On open, if that frame is still inside Syncone or Database, it also logs the
     * next frame from outside both, which shows the caller from outside this class. It then stops
     * after one or two lines.
     */
    private void printOpenCloseStackTrace(StackTraceElement[] ste, boolean open) {
        for (int s = 0; s < ste.length; s++) {
            StackTraceElement e = ste[s];
            if (stackTraceIsFromSystem(e)) continue;
            if (stackTraceIsFromSyncone(e) && (e.getMethodName().equals("openDatabase") || e.getMethodName().equals("closeDatabase")))
                continue;

            Timber.v(" -> by " + e.toString());

            if (open && stackTraceIsFromSyncone(e)) {
                while (++s < ste.length) {
                    StackTraceElement ee = ste[s];
                    if (stackTraceIsFromSyncone(ee)) continue;
                    if (stackTraceIsFromSystem(ee)) continue;
                    Timber.v(" -> by " + ee.toString());

                    // Setting s to the array length ends the inner loop after the first outside
                    // frame; the break below ends the outer loop.
                    s = ste.length;
                }
            }

            break;
        }
    }

    /**
     * Matches Syncone, its nested and anonymous classes, whose names begin with "Syncone$", and
     * Database.
     */
    private static boolean stackTraceIsFromSyncone(StackTraceElement e) {
        return e.getClassName().equals(Syncone.class.getName()) || e.getClassName().equals(Database.class.getName()) || StringUtils.startsWithAny(e.getClassName(), Syncone.class.getName() + "$");
    }

    private static boolean stackTraceIsFromSystem(StackTraceElement e) {
        // Skips VM, thread-pool and Thread frames, so the log points at application code.
        return StringUtils.startsWithAny(e.getClassName(), "dalvik.system.", "java.util.concurrent.", Thread.class.getName());
    }

    public void sync() {
        sync(false);
    }

    /**
     * A local database has no server, so success is posted at once on the calling thread. Remote
     * syncs run on the serial executor, and the silent flag is only forwarded in the Start event.
     */
    public void sync(final boolean silent) {

        if (database.local) {
            completeWithSuccess();
            return;
        }

        SYNCONE_SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                syncRemote(silent);
            }
        });
    }

    /**
     * Builds one request from the so_tables and so_fields rows changed since tid_internal, the
     * whole so_sync_box outbox and so_sync_counters. It then fetches the reply in pages of
     * SYNC_PARTIAL_N records and applies each page with syncData. Both status tids are saved only
     * after the last page, so a failure midway leaves them unchanged and the next sync starts
     * again from the same point. Except for the reset branch, which hands off to a recursive call,
     * every path ends with Complete followed by Success or Error.
     */
    private void syncRemote(boolean silent) {
        EventBus.getDefault().post(new SynconeEvents.Start(silent));

        // Start has already been posted, so listeners still receive Complete and Error with 401;
        // the database is never opened.
        if (!UserLoginManager.isLogged(context)) {
            completeWithError(HttpURLConnection.HTTP_UNAUTHORIZED);
            return;
        }

        long tidSync;
        long tidInternal;

        // Taken before the request is built and saved as tid_internal at the end, so metadata
        // changed while the sync runs gets a tid at or after it and is sent again next time.
        long currentJulianDate = SynconeUtils.getTidNow();

        // The status and record reads below reuse this connection, which is closed again before
        // any network work starts.
        boolean opened = openDatabase();

        Uri.Builder url = prepareURL("sync_all");
        ContentValues status = getStatus();
        // On a new database tid_internal is 0, so the tid >= 0 filter in recordsOfTable sends
        // every metadata row.
        tidInternal = status.getAsLong(KEY_SO_STATUS_TID_INTERNAL);
        tidSync = status.getAsLong(KEY_SO_STATUS_TID_SYNC);
        url.appendQueryParameter(KEY_SO_STATUS_TID_SYNC, String.valueOf(tidSync));

        JSONObject jRequestBody = new JSONObject();
        try {
            List<ContentValues> tables = recordsOfTable(TABLE_SO_TABLES, null, tidInternal);
            jRequestBody.put("tables", SynconeJSONUtils.toJSONArray(tables));

            List<ContentValues> fields = recordsOfTable(TABLE_SO_FIELDS, null, tidInternal);
            jRequestBody.put("fields", SynconeJSONUtils.toJSONArray(fields));

            // -1 as the tid bound keeps every outbox row with a non-negative tid, which the
            // column's default of 0 satisfies.
            List<ContentValues> syncBox = recordsOfTable(TABLE_SO_SYNC, null, -1);
            jRequestBody.put("sync_box", SynconeJSONUtils.toJSONArray(syncBox));

            // Queried directly rather than through recordsOfTable, whose default ordering uses an
            // ind column that this table does not have.
            List<ContentValues> counters = toContentValuesList(sqlite.query(TABLE_SO_SYNC_COUNTERS, null, null, null, null, null, null));
            jRequestBody.put("counters", SynconeJSONUtils.toJSONArray(counters));
        } catch (Exception ex) {
            // the request is sent with whatever could be collected
        }

        // Closed only if this method opened it; the connection is not held open during the
        // download.
        if (opened) closeDatabase();

        EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_BUILT));

        try {
            int partialFrom = 0;
            JSONObject jResponse;

            while (true) {
                // A new builder is taken from the base URL for each page, so the partial
                // parameters are not appended again and again.
                Uri.Builder fullUrl = url.build().buildUpon();
                fullUrl.appendQueryParameter("partial", String.valueOf(SYNC_PARTIAL_N));
                fullUrl.appendQueryParameter("partial_from", String.valueOf(partialFrom));

                // Only the first page posts the collected body and emits download progress; later
                // pages post an empty JSON object, which still makes the request a POST.
                String stringFromURL = downloadStringFromURL(fullUrl.build().toString(), partialFrom == 0 ? jRequestBody : new JSONObject(), partialFrom == 0);
                jResponse = new JSONObject(stringFromURL);

                String jsonResult = jResponse.getString("result");
                if (jsonResult.equals("OK")) {
                    // The server can request a reset: database.delete is called and the whole sync
                    // is started again recursively. That call posts its own Start and completion
                    // events, so this one returns without posting any.
                    if (SynconeJSONUtils.optTruthy(jResponse, "reset_flag")) {
                        database.delete(context);
                        syncRemote(silent);
                        return;
                    }

                    // optInt gives 0 when partial_total is absent; dbUpdateRecords then uses the
                    // page size as the progress total.
                    int partialTotal = jResponse.optInt("partial_total");

                    syncData(jResponse, currentJulianDate, partialFrom, partialTotal);

                    // optBoolean returns false when "partial" is absent, so such a reply ends the
                    // loop. For example, 2500 records are fetched with partial_from 0, 1000 and
                    // 2000.
                    if (jResponse.optBoolean("partial")) {
                        partialFrom += SYNC_PARTIAL_N;
                    } else {
                        break;
                    }
                } else {
                    // Uses the server's error code, or 500 when the reply has none; status is not
                    // saved.
                    completeWithError(jResponse.optInt("error", HttpURLConnection.HTTP_INTERNAL_ERROR));
                    return;
                }
            }

            // Read from the last page only. getLong throws when the value is absent, and the sync
            // then ends in Error without saving status.
            tidSync = jResponse.getLong(KEY_SO_STATUS_TID_SYNC);
            // Reuses the row read before the request as the update values, setting both tids.
            status.put(KEY_SO_STATUS_TID_INTERNAL, currentJulianDate);
            status.put(KEY_SO_STATUS_TID_SYNC, tidSync);
            setStatus(status);

            EventBus.getDefault().post(new DatabaseManager.DatabasesUpdated());
            completeWithSuccess();

        } catch (Exception e) {
            e.printStackTrace();
            completeWithError(e);
        }
    }

    public void loadTemplate(final String url) {
        loadTemplateFrom(url);
    }

    public void loadTemplate(final InputStream in) {
        loadTemplateFrom(in);
    }

    /**
     * Only local databases accept templates; for others it returns silently without posting any
     * event. The source is either an InputStream or an object whose toString is a URL.
     */
    private void loadTemplateFrom(final Object source) {

        if (!database.local) return;

        SYNCONE_SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                EventBus.getDefault().post(new SynconeEvents.Start());
                EventBus.getDefault().post(new SynconeEvents.TemplateLoading());
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_BUILT));

                try {
                    String stringFromURL;
                    // Both branches go through a temporary file, because ZipFile needs a file.
                    if (source instanceof InputStream) {
                        stringFromURL = readStringFromZippedInputStream((InputStream) source);
                    } else {
                        stringFromURL = readStringFromZippedURL(source.toString());
                    }

                    JSONObject jRoot = new JSONObject(stringFromURL);
                    JSONObject jData = jRoot.getJSONObject("data");
                    // A template must carry a truthy TEMPLATE flag in data; packages are told
                    // apart by the same flag in the opposite sense.
                    if (!SynconeJSONUtils.optTruthy(jData, "TEMPLATE")) {
                        throw new SynconeException.Localized("Loaded data is not a template", R.string.NOT_A_TEMPLATE);
                    }

                    // Passed to syncData, where it becomes the tid of the inserted user;
                    // partialFrom and partialTotal of 0 make progress count from 0 up to the
                    // record count.
                    long tidInternal = SynconeUtils.getTidNow();
                    syncData(jRoot, tidInternal, 0, 0);

                    // Store the template's data (including the db seed) in so_settings,
                    // it is used later during package matching
                    loadTemplateCreateSynconeSettings(jRoot);

                    EventBus.getDefault().post(new SynconeEvents.TemplateLoaded(database));
                    completeWithSuccess();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    completeWithError(ex);
                }
            }
        });
    }

    public void loadPackage(final InputStream in) {
        loadPackageFrom(in);
    }

    public void loadPackage(final String url) {
        loadPackageFrom(url);
    }

    /**
     * Accepted for local and non-local databases. Templates are rejected, and so is any package
     * whose SEED does not match the seed saved from the template, compared case-insensitively; a
     * blank seed on either side is also rejected. The package's conditions are then checked, every
     * table, field and record is stamped with the current tid and user and applied, its actions
     * run, and for non-local databases the counters it names are queued for upload.
     */
    private void loadPackageFrom(final Object source) {

        SYNCONE_SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                EventBus.getDefault().post(new SynconeEvents.Start());
                EventBus.getDefault().post(new SynconeEvents.PackageLoading());
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_BUILT));

                try {
                    String stringFromURL;
                    if (source instanceof InputStream) {
                        stringFromURL = readStringFromZippedInputStream((InputStream) source);
                    } else {
                        stringFromURL = readStringFromZippedURL(source.toString());
                    }

                    JSONObject jRoot = new JSONObject(stringFromURL);
                    JSONObject jData = jRoot.getJSONObject("data");
                    if (SynconeJSONUtils.optTruthy(jData, "TEMPLATE")) {
                        throw new SynconeException.Localized("Loaded data is a template instead of a package", R.string.NOT_A_PACKAGE);
                    }

                    // getSynconeSettings returns an empty object when no settings row exists, so
                    // getString throws a JSONException and the load ends in Error.
                    String deviceSeed = getSynconeSettings().getString(KEY_SO_SETTINGS_JSON_SEED);
                    String packageSeed = jData.getString(KEY_SO_SETTINGS_JSON_SEED);
                    // With seeds "ab12" on the device and "AB12" in the package the check passes;
                    // with either one blank it fails, even if both are blank.
                    if (!deviceSeed.equalsIgnoreCase(packageSeed) || StringUtils.isBlank(deviceSeed) || StringUtils.isBlank(packageSeed)) {
                        String msg = String.format("Package and DB seeds mismatch or missing: required \"%s\", found \"%s\"", StringUtils.defaultIfBlank(packageSeed, "\u2422"), StringUtils.defaultIfBlank(deviceSeed, "\u2422"));
                        throw new SynconeException.Localized(msg, R.string.PACKAGE_MISMATCH);
                    }

                    // Opened only after the seed check, because getSynconeSettings opens and
                    // closes on its own.
                    boolean opened = openDatabase();

                    JSONObject conditions = jRoot.optJSONObject("conditions");
                    try {
                        SynconePackageUtils.checkConditions(Syncone.this, conditions);
                    } catch (SynconeException e) {
                        // The outer catch does not close the database, so it is closed here before
                        // the condition failure is rethrown.
                        if (opened) closeDatabase();
                        throw e;
                    }

                    // A single tid stamps the whole package, so all its entries share one
                    // timestamp.
                    long currentJulianDate = SynconeUtils.getTidNow();
                    String username = getUserInfo().getAsString(KEY_SO_UTENTI_NAME);
                    String userId = getUserInfo().getAsString(KEY_SO_UTENTI_ID);

                    JSONArray jAggTbl = jRoot.optJSONArray("tables");
                    JSONArray jAggFld = jRoot.optJSONArray("fields");
                    JSONArray jAggRec = jRoot.optJSONArray("sync_box");

                    // The new tid makes these entries newer than stored rows with earlier tids, so
                    // the tid comparisons in the dbUpdate methods replace rows that have the same
                    // gguid.
                    loadPackageSetRequiredToObjects(jAggTbl, currentJulianDate, username, userId);
                    loadPackageSetRequiredToObjects(jAggFld, currentJulianDate, username, userId);
                    loadPackageSetRequiredToObjects(jAggRec, currentJulianDate, username, userId);

                    try {
                        if (jAggTbl != null) {
                            dbUpdateTables(jAggTbl);
                        }

                        if (jAggFld != null) {
                            dbUpdateFields(jAggFld);
                        }

                        if (jAggRec != null) {
                            // For non-local databases, passing true also queues each record in the
                            // outbox so the server receives the package's changes.
                            dbUpdateRecords(jAggRec, !database.local, 0, 0);
                        }

                        SynconePackageUtils.executeActions(Syncone.this, jRoot.optJSONArray("actions"));

                        // Counters are read back from so_counters after the records are applied,
                        // so the queued entries carry the stored value, mask and label.
                        if (jAggRec != null && !database.local) {
                            List<ContentValues> cvCounters = new ArrayList<ContentValues>();
                            for (int i = 0; i < jAggRec.length(); i++) {
                                try {
                                    JSONObject jRecord = jAggRec.getJSONObject(i);
                                    String tableName = jRecord.getString(KEY_SO_SYNC_TBL_NAME);
                                    if (tableName.equals(TABLE_SO_COUNTERS)) {
                                        String counterGguid = jRecord.getString(KEY_GGUID);
                                        ContentValues cvCounter = modelForTable(TABLE_SO_COUNTERS, counterGguid);
                                        if (null != cvCounter) {
                                            cvCounters.add(cvCounter);
                                        }
                                    }
                                } catch (JSONException ex) {
                                    // something wrong with this record, but not our concern
                                }
                            }

                            updateCounters(cvCounters);
                        }

                    } catch (SynconeException e) {
                        // Added to this open's DidUpdate before rethrowing, so the finally block's
                        // close posts it.
                        didUpdateEvent.getErrors().add(e);
                        throw e;
                    } finally {
                        if (opened) closeDatabase();
                    }

                    EventBus.getDefault().post(new SynconeEvents.PackageLoaded(database));
                    completeWithSuccess();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    completeWithError(ex);
                }
            }
        });
    }

    /**
     * Applies one server page or a template. The first user in "users" replaces every so_users
     * row; then tables, fields and records follow in that order, because fields need their table
     * and records need their columns. Records are applied without re-queuing them in the outbox.
     * For non-local databases the outbox is then emptied, since its contents went out with the
     * request, and gguids listed in clean_box are deleted; finally the counters table is emptied.
     * Each step commits its own transaction, so an exception stops the later steps but keeps the
     * earlier ones.
     */
    private void syncData(JSONObject jRoot, long currentJulianDate, int partialFrom, int partialTotal) throws SynconeException {

        JSONArray jUsers;
        JSONArray jAggTbl;
        JSONArray jAggFld;
        JSONArray jAggRec;

        boolean opened = openDatabase();
        try {
            jUsers = jRoot.optJSONArray("users");
            if (null != jUsers) {
                try {
                    // Only element 0 is used; a user entry that is not a JSON object is skipped.
                    JSONObject jUser = jUsers.optJSONObject(0);
                    if (null != jUser) {
                        jUser.putOpt(KEY_TID, currentJulianDate);

                        dbInsertUser(jUser, true, TABLE_SO_UTENTI);
                    }
                } catch (JSONException ex) {
                    didUpdateEvent.getErrors().add(new SynconeException("Cannot insert user", ex));
                }
            }

            // Missing arrays are skipped, so a page may carry only some of the sections.
            jAggTbl = jRoot.optJSONArray("tables");
            if (jAggTbl != null) {
                dbUpdateTables(jAggTbl);
            }

            jAggFld = jRoot.optJSONArray("fields");
            if (jAggFld != null) {
                dbUpdateFields(jAggFld);
            }

            jAggRec = jRoot.optJSONArray("sync_box");
            if (jAggRec != null) {
                dbUpdateRecords(jAggRec, false, partialFrom, partialTotal);
            }

            if (!database.local) {
                // Runs for every page, including later pages that carried no outbox data.
                sqlite.delete(TABLE_SO_SYNC, null, null);

                JSONObject jClearBox = jRoot.optJSONObject("clean_box");
                if (jClearBox != null) {
                    dbProcessCleanBox(jClearBox);
                }
            }

            try {
                // Deleting from a table that does not exist throws, which is ignored here.
                sqlite.delete(TABLE_SO_SYNC_COUNTERS, null, null);
            } catch (Exception ex) {
                // table apparently doesn't exist, but not our concern
            }

        } catch (SynconeException e) {
            didUpdateEvent.getErrors().add(e);
            throw e;
        } finally {
            if (opened) closeDatabase();
        }
    }

    /**
     * Written through updateRecords, so the row receives the usual tid and user stamps and
     * replaces an older settings row with the same fixed gguid.
     */
    private void loadTemplateCreateSynconeSettings(JSONObject jRoot) {
        if (jRoot.has("data")) {
            JSONObject jData = jRoot.optJSONObject("data");
            if (null != jData) {
                ContentValues recordContentValues = new ContentValues();
                recordContentValues.put(KEY_GGUID, KEY_SO_SETTINGS_GGUID);
                recordContentValues.put(KEY_SO_SETTINGS_JSON, jData.toString());
                updateRecords(TABLE_SO_SETTINGS, Collections.singletonList(recordContentValues));
            }
        }
    }

    /**
     * Modifies the JSON in place. cvalues may arrive as a nested object or as a JSON string; a
     * string is parsed and put back as an object so that the stamps added here reach
     * dbUpdateRecords. If that string is invalid JSON, the outer stamps are already set and the
     * record is still applied later.
     */
    private static void loadPackageSetRequiredToObjects(JSONArray jObjects, long currentJulianDate, String username, String userId) {
        if (null != jObjects) {
            for (int i = 0, imax = jObjects.length(); i < imax; i++) {
                // optJSONObject() because getJSONObject() throws exception
                JSONObject jObject = jObjects.optJSONObject(i);
                if (null == jObject) continue;
                try {
                    jObject.put(KEY_TID, currentJulianDate);
                    jObject.put(KEY_UT, username);

                    // uta gets the user id, while ut and utc get the user name.
                    if (jObject.has(KEY_SO_SYNC_COMMAND_VALUES)) {
                        JSONObject jObjectCVal = jObject.optJSONObject(KEY_SO_SYNC_COMMAND_VALUES);
                        if (null == jObjectCVal) {
                            jObjectCVal = new JSONObject(jObject.getString(KEY_SO_SYNC_COMMAND_VALUES));
                            jObject.put(KEY_SO_SYNC_COMMAND_VALUES, jObjectCVal);
                        }

                        jObjectCVal.put(KEY_TID, currentJulianDate);
                        jObjectCVal.put(KEY_TIDC, currentJulianDate);
                        jObjectCVal.put(KEY_UT, username);
                        jObjectCVal.put(KEY_UTC, username);
                        jObjectCVal.put(KEY_UTA, userId);
                    }
                } catch (JSONException ex) {
                    // something wrong in this record, but not our concern
                }
            }
        }
    }

    /**
     * The temporary file is deleted even when reading it fails.
     */
    private String readStringFromZippedURL(String url) throws Exception {
        File tempZip = downloadFileFromURL(url);
        try {
            return readStringFromZippedFile(tempZip);
        } finally {
            tempZip.delete();
        }
    }

    /**
     * Copies the stream to a uniquely named file in the app's files folder, because reading a zip
     * needs a file. The caller's stream is consumed and closed here; closeQuietly makes the second
     * close in finally harmless.
     */
    private String readStringFromZippedInputStream(InputStream in) throws Exception {
        File tempZip = context.getFileStreamPath(UUID.randomUUID().toString());
        FileOutputStream out = new FileOutputStream(tempZip);
        try {
            IOUtils.copy(in, out);
            in.close();
            out.close();
            return readStringFromZippedFile(tempZip);
        } finally {
            IOUtils.closeQuietly(in, out);
            tempZip.delete();
        }
    }

    /**
     * Reads the first zip entry as UTF-8. If the file is not a zip, ZipException is thrown and the
     * whole file is read as UTF-8 text instead, so plain JSON files work too. An empty zip gives
     * "", which then fails JSON parsing. OutOfMemoryError is wrapped in a SynconeException so that
     * the callers' catch of Exception reports it as an Error event.
     */
    private static String readStringFromZippedFile(File file) throws Exception {
        try {
            String stringWithJSON;
            FileInputStream fin;

            try {
                ZipFile zftemp = new ZipFile(file, ZipFile.OPEN_READ);
                try {
                    // Each entries() call returns a new enumeration, so nextElement yields the
                    // first entry.
                    stringWithJSON = zftemp.entries().hasMoreElements() ? IOUtils.toString(zftemp.getInputStream(zftemp.entries().nextElement()), "UTF-8") : "";
                } finally {
                    zftemp.close();
                }

            } catch (ZipException ex) {
                fin = new FileInputStream(file);
                try {
                    stringWithJSON = IOUtils.toString(fin, "UTF-8");
                } finally {
                    fin.close();
                }
            }

            return stringWithJSON;
        } catch (OutOfMemoryError ex) {
            // The file name is a random UUID, so the message does not reveal the source.
            throw new SynconeException("Out of memory while reading sync data: " + StringUtils.defaultIfBlank(file.getName(), "\u2422"), ex);
        }
    }

    /**
     * Returns the first row whose gguid matches by LIKE, with no tid restriction and sorted by
     * ind; returns null when there is no match or when the query fails.
     */
    public ContentValues modelForTable(String table, String gguid) {
        List<ContentValues> all = modelForTable(table, null, null, KEY_GGUID + " LIKE ?", new String[]{gguid});
        if (all.size() > 0) return all.get(0);
        return null;
    }

    public List<ContentValues> modelForTable(String table, String[] columns, String orderBy, boolean orderAsc, String selection, String[] selectionArgs) {
        return modelForTable(table, columns, orderBy, orderAsc, selection, selectionArgs, null);
    }

    /**
     * A null orderBy falls back to ind ascending; orderAsc applies to the single sort key.
     */
    public List<ContentValues> modelForTable(String table, String[] columns, String orderBy, boolean orderAsc, String selection, String[] selectionArgs, String[] groupby) {
        return recordsOfTable(table, columns, -1, orderBy != null ? new String[]{orderBy} : null, new Boolean[]{orderAsc}, selection, selectionArgs, groupby);
    }

    public List<ContentValues> modelForTable(String table, String[] columns, ListOrderedMap<String, Boolean> orderBy, String selection, String[] selectionArgs) {
        return modelForTable(table, columns, orderBy, selection, selectionArgs, null);
    }

    /**
     * The map's keys and directions are passed as parallel arrays in insertion order.
     */
    public List<ContentValues> modelForTable(String table, String[] columns, ListOrderedMap<String, Boolean> orderBy, String selection, String[] selectionArgs, String[] groupby) {
        return recordsOfTable(table, columns, -1, orderBy != null ? orderBy.keyList().toArray(new String[]{}) : null, orderBy != null ? orderBy.valueList().toArray(new Boolean[]{}) : null, selection, selectionArgs, groupby);
    }

    public List<ContentValues> modelForQuery(String query) {
        return modelForQuery(query, null);
    }

    /**
     * Runs raw SQL with optional bind arguments; SQL errors yield an empty list instead of an
     * exception.
     */
    public List<ContentValues> modelForQuery(String query, String[] with) {
        boolean opened = openDatabase();
        try {
            return toContentValuesList(sqlite.rawQuery(query, with));
        } catch (SQLException ex) {
            return new ArrayList<>();
        } finally {
            if (opened) closeDatabase();
        }
    }

    /**
     * Fetches at most one gguid; an SQL error, such as a missing table, counts as having no
     * records.
     */
    public boolean modelHasRecords(String table, String selection, String[] selectionArgs) {
        boolean opened = openDatabase();
        try {
            Cursor cursor = sqlite.query(table, new String[]{KEY_GGUID}, selection, selectionArgs, null, null, null, "1");
            boolean hasRecords = cursor.getCount() > 0;
            cursor.close();
            return hasRecords;
        } catch (SQLException ex) {
            return false;
        } finally {
            if (opened) closeDatabase();
        }
    }

    private List<ContentValues> recordsOfTable(String table, String[] columns, long tidInternal) {
        return recordsOfTable(table, columns, tidInternal, null, null, null, null, null);
    }

    /**
     * Keeps rows with tid >= tidInternal plus the optional selection. Order keys are wrapped in
     * backticks unless they already contain one and are sorted with COLLATE LOCALIZED; a key with
     * no direction entry sorts ASC. For example, keys {"name","ind"} with directions {false} give
     * "`name` COLLATE LOCALIZED DESC, `ind` COLLATE LOCALIZED ASC". Without keys the order is
     * `ind` ASC, so a table without an ind column fails the query and the SQLException catch
     * returns an empty list.
     */
    private List<ContentValues> recordsOfTable(String table, String[] columns, long tidInternal, String[] orderByKey, Boolean[] orderByAsc, String selection, String[] selectionArgs, String[] groupby) {
        String groupByString = null;
        if (null != groupby && groupby.length > 0) {
            groupByString = StringUtils.join(groupby, ", ");
        }

        String orderBy = "";

        if (orderByKey != null && orderByKey.length > 0) {
            for (int i = 0; i < orderByKey.length; i++) {
                // A key that already contains a backtick, such as a qualified "`t`.`col`", is used
                // as given.
                String quotedOrderByKey = orderByKey[i].contains("`") ? orderByKey[i] : "`" + orderByKey[i] + "`";
                orderBy += String.format("%s COLLATE LOCALIZED %s", quotedOrderByKey, i < orderByAsc.length && !orderByAsc[i] ? "DESC" : "ASC");

                if (i < orderByKey.length - 1) orderBy += ", ";
            }
        } else {
            // Without explicit keys, rows come back in ind order, the display order set by
            // buildFieldJSON and createField.
            orderBy += "`" + KEY_IND + "` ASC";
        }

        String where;
        String[] whereArgs;

        // The tid bound goes first to match the first ? in the where clause, followed by the
        // selection arguments in their order.
        whereArgs = new String[(null == selectionArgs)
                ? 1
                : 1 + selectionArgs.length];
        whereArgs[0] = String.valueOf(tidInternal);
        if (null != selectionArgs) {
            System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
        }

        where = "(" + KEY_TID + " >= ?)";
        // The selection is wrapped in parentheses so that an OR inside it cannot bypass the tid
        // condition.
        if (StringUtils.isNotBlank(selection)) {
            where += String.format(" AND (%s)", selection);
        }

        boolean opened = openDatabase();
        try {
            // toContentValuesList closes the cursor once all its rows are read.
            return toContentValuesList(sqlite.query(table, columns, where, whereArgs, groupByString, null, orderBy));
        } catch (SQLException ex) {
            return new ArrayList<>();
        } catch (IllegalStateException ex1) {
            return new ArrayList<>();
        } finally {
            if (opened) closeDatabase();
        }
    }

    /**
     * Returns null for an empty list.
     */
    public static ContentValues getFirst(List<ContentValues> results) {
        if (results.size() == 0) {
            return null;
        } else {
            return results.get(0);
        }
    }

    /**
     * Turns each ContentValues into an insert command for tableName. tid and ut are stamped with
     * now and the current user; uta, utc and tidc are set only when blank or 0, so the creation
     * details of an existing row survive. For example, a row whose tidc is 0 gets tidc equal to
     * now, while a set tidc stays. Rows with JSON errors are skipped, the rest are applied and,
     * for non-local databases, also queued in the outbox. Returns false only when applying them
     * throws.
     */
    public boolean updateRecords(String tableName, List<ContentValues> mobs) {
        ContentValues cvUser = getUserInfo();
        String user = cvUser.getAsString(KEY_SO_UTENTI_NAME);
        String userId = cvUser.getAsString(KEY_SO_UTENTI_ID);
        long currentJulianDate = SynconeUtils.getTidNow();

        JSONArray jRec = new JSONArray();
        for (ContentValues mob : mobs) {
            try {
                JSONObject jFields = SynconeJSONUtils.toJSONObject(mob);

                jFields.put(KEY_TID, currentJulianDate);
                jFields.put(KEY_UT, user);
                // optString returns "" for an absent key, so a missing uta counts as blank.
                if (StringUtils.isBlank(jFields.optString(KEY_UTA)))
                    jFields.put(KEY_UTA, userId);
                if (StringUtils.isBlank(jFields.optString(KEY_UTC)))
                    jFields.put(KEY_UTC, user);
                if (jFields.optLong(KEY_TIDC) == 0)
                    jFields.put(KEY_TIDC, currentJulianDate);

                // Deep copy through a string round trip, so cvalues holds only the record's own
                // columns and not the tablename, command and cvalues keys added below.
                JSONObject jFields2 = new JSONObject(jFields.toString());

                jFields.put(KEY_SO_SYNC_TBL_NAME, tableName);
                jFields.put(KEY_SO_SYNC_COMMAND, "insert");
                jFields.put(KEY_SO_SYNC_COMMAND_VALUES, jFields2);
                jRec.put(jFields);
            } catch (JSONException ex) {
                // error on this record, but continue processing remaining records
                didUpdateEvent.getErrors().add(new SynconeException("JSON error while creating syncbox record", ex));
            }
        }

        try {
            // An existing row with the same gguid and an older or equal tid is deleted and
            // reinserted, so "insert" also acts as an update.
            dbUpdateRecords(jRec, !database.local, 0, 0);
            return true;
        } catch (SynconeException ex) {
            Timber.e(ex);
            didUpdateEvent.getErrors().add(ex);
            return false;
        }
    }

    /**
     * Creates the counters table if missing, then upserts each counter by its gguid primary key
     * with tid 0; a counter already queued is overwritten with the new values.
     */
    public void updateCounters(List<ContentValues> cvs) {
        boolean opened = openDatabase();

        // The table may have been emptied or never created on this file, so it is created again
        // here.
        sqlite.execSQL(CREATE_TABLE_SO_SYNC_COUNTERS);

        for (ContentValues cv : cvs) {
            ContentValues rec = new ContentValues();
            rec.put(KEY_GGUID, cv.getAsString(KEY_GGUID));
            rec.put(KEY_TID, 0L);
            rec.put(KEY_SO_COUNTERS_VALUE, cv.getAsString(KEY_SO_COUNTERS_VALUE));
            rec.put(KEY_SO_COUNTERS_MASK, cv.getAsString(KEY_SO_COUNTERS_MASK));
            rec.put(KEY_SO_COUNTERS_LABEL, cv.getAsString(KEY_SO_COUNTERS_LABEL));

            // replace deletes any row with the same gguid before inserting the new one.
            sqlite.replace(TABLE_SO_SYNC_COUNTERS, null, rec);
        }

        if (opened) closeDatabase();
    }

    /**
     * Builds delete commands whose cvalues holds only the gguid; the outer object carries all of
     * the row's columns plus the stamps. In dbUpdateRecords, overall keys absent from cvalues are
     * filled from that outer object. The delete takes effect only when the stored row's tid is not
     * newer than now, but the outbox entry is queued even when the row is absent.
     */
    public boolean killRecords(String tableName, List<ContentValues> mobs) {
        ContentValues cvUser = getUserInfo();
        String user = cvUser.getAsString(KEY_SO_UTENTI_NAME);
        long currentJulianDate = SynconeUtils.getTidNow();

        JSONArray aggRec = new JSONArray();
        for (ContentValues mob : mobs) {
            try {
                JSONObject jFields = new JSONObject();
                // A delete needs only the key, so cvalues carries just the gguid.
                jFields.put(KEY_GGUID, mob.getAsString(KEY_GGUID));

                JSONObject jAux = SynconeJSONUtils.toJSONObject(mob);

                jAux.put(KEY_TID, currentJulianDate);
                jAux.put(KEY_UT, user);
                jAux.put(KEY_SO_SYNC_TBL_NAME, tableName);
                jAux.put(KEY_SO_SYNC_COMMAND, "delete");
                jAux.put(KEY_SO_SYNC_COMMAND_VALUES, jFields);
                aggRec.put(jAux);
            } catch (JSONException ex) {
                // errore su quel record, proseguiamo con il resto
                didUpdateEvent.getErrors().add(new SynconeException("JSON error while creating syncbox record", ex));
            }
        }

        try {
            // Same path as updateRecords; for non-local databases the delete is queued for upload.
            dbUpdateRecords(aggRec, !database.local, 0, 0);
            return true;
        } catch (SynconeException ex) {
            Timber.e(ex);
            didUpdateEvent.getErrors().add(ex);
            return false;
        }
    }

    /**
     * Returns true without changes when so_tables already has a row with that name, compared
     * case-insensitively. Otherwise dbUpdateTables creates both the metadata row and the data
     * table. Errors are logged, recorded in DidUpdate and give false.
     */
    public boolean createTable(String tableName) {
        boolean opened = openDatabase();
        try {
            // The check uses so_tables rows, not sqlite_master, so a data table without metadata
            // gets a new row and CREATE TABLE IF NOT EXISTS leaves the table as it is.
            if (!tableExists(tableName)) {
                JSONArray jAggTbl = new JSONArray();
                jAggTbl.put(buildTableJSON(tableName));
                dbUpdateTables(jAggTbl);
            }
            return true;
        } catch (Exception e) {
            Timber.e(e);
            didUpdateEvent.getErrors().add(new SynconeException("Cannot create table record", e));
            return false;
        } finally {
            if (opened) closeDatabase();
        }
    }

    /**
     * A new field's ind is one more than the highest ind among that table's fields, or 1 when
     * there are none; for example, fields with ind 1 to 6 give the new one ind 7. Entries in
     * extraCV override the defaults from buildFieldJSON. The data table must already exist,
     * otherwise dbUpdateFields records an error and this method still returns true.
     */
    public boolean createField(String tableName, String fieldName, int fieldType, ContentValues extraCV) {
        boolean opened = openDatabase();
        try {
            if (!fieldExists(tableName, fieldName)) {
                // Sorting ind descending puts the largest value first, and getFirst takes it.
                ContentValues cv = getFirst(modelForTable(TABLE_SO_FIELDS,
                        new String[]{KEY_IND}, KEY_IND, false,
                        KEY_SO_FIELDS_NOMETABELLA + " LIKE ?", new String[]{tableName}));
                int maxInd = cv != null ? cv.getAsInteger(KEY_IND) : 0;
                JSONArray jAggFld = new JSONArray();
                JSONObject o = buildFieldJSON(tableName, fieldName, fieldType, 1 + maxInd);
                // Applied after the defaults, so extraCV can change any key, including gguid or
                // ind.
                if (null != extraCV) {
                    for (Map.Entry<String, Object> extraEntry : extraCV.valueSet()) {
                        o.put(extraEntry.getKey(), extraEntry.getValue());
                    }
                }
                jAggFld.put(o);
                dbUpdateFields(jAggFld);
            }
            return true;
        } catch (Exception e) {
            Timber.e(e);
            didUpdateEvent.getErrors().add(new SynconeException("Cannot create field record", e));
            return false;
        } finally {
            if (opened) closeDatabase();
        }
    }

    public boolean tableExists(String tableName) {
        return modelHasRecords(TABLE_SO_TABLES, KEY_SO_TABLES_NOMETABELLA + " LIKE ?", new String[]{tableName});
    }

    public boolean fieldExists(String tableName, String fieldName) {
        return modelHasRecords(TABLE_SO_FIELDS, KEY_SO_FIELDS_NOMETABELLA + " LIKE ? AND " + KEY_SO_FIELDS_NOMECAMPO + " LIKE ?", new String[]{tableName, fieldName});
    }

    /**
     * A fresh random gguid and a current tid make dbUpdateTables treat it as new and create the
     * data table. All permissions are 1, syncyes has all bits set, and the label and new-record
     * label both repeat the table name.
     */
    private JSONObject buildTableJSON(String tableName) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(KEY_GGUID, SynconeUtils.randomGguid());
        o.put(KEY_TID, SynconeUtils.getTidNow());
        o.put(KEY_ELI, 0);
        o.put(KEY_ARC, 0);
        o.put(KEY_UT, getUserInfo().getAsString(KEY_SO_UTENTI_NAME));
        o.put(KEY_VISUALIZZABILE, 1);
        o.put(KEY_ELIMINABILE, 1);
        o.put(KEY_EDITABILE, 1);
        o.put(KEY_SO_TABLES_NOMETABELLA, tableName);
        o.put(KEY_SO_TABLES_SCARICA_SI, DEFAULT_MAX_BITMASK);
        o.put(KEY_SO_TABLES_SCARICA_SEL, 0);
        o.put(KEY_SO_TABLES_PARAMETRI, "{\"TTYPE\":0}");
        o.put(KEY_SO_TABLES_ETICHETTA, tableName);
        o.put(KEY_SO_TABLES_ET_NUOVO, tableName);
        return o;
    }

    /**
     * maxInd is stored as ind. Defaults: hidden column, width 200, not obligatory, ofsystem 1, and
     * empty JSON objects for param, expression and style.
     */
    private JSONObject buildFieldJSON(String tableName, String fieldName, int fieldType, int maxInd) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(KEY_GGUID, SynconeUtils.randomGguid());
        o.put(KEY_TID, SynconeUtils.getTidNow());
        o.put(KEY_ELI, 0);
        o.put(KEY_ARC, 0);
        o.put(KEY_UT, getUserInfo().getAsString(KEY_SO_UTENTI_NAME));
        o.put(KEY_IND, maxInd);
        o.put(KEY_VISUALIZZABILE, 1);
        o.put(KEY_ELIMINABILE, 1);
        o.put(KEY_EDITABILE, 1);
        o.put(KEY_SO_FIELDS_NOMETABELLA, tableName);
        o.put(KEY_SO_FIELDS_NOMECAMPO, fieldName);
        o.put(KEY_SO_FIELDS_TIPOCAMPO, fieldType);
        o.put(KEY_SO_FIELDS_VISUALIZZACOLONNA, 0);
        o.put(KEY_SO_FIELDS_LARGHEZZACOLONNA, 200);
        o.put(KEY_SO_FIELDS_OBBLIGATORIO, 0);
        o.put(KEY_SO_FIELDS_PARAMETRI, "{}");
        o.put(KEY_SO_FIELDS_DIBASE, 1);
        o.put(KEY_SO_FIELDS_ESPRESSIONE, "{}");
        o.put(KEY_SO_FIELDS_STILE, "{}");
        o.put(KEY_SO_FIELDS_INDICEPANNELLO, 0);
        o.put(KEY_SO_FIELDS_INDICECOLONNA, 0);
        return o;
    }

    /**
     * Read once and cached. The newest row by tid comes from so_local_users for local databases
     * and from so_users otherwise. When the table has no rows, a default record with categories 0,
     * id 0, params "{}" and no username is cached, and isUserAllowed then denies every permission.
     */
    public ContentValues getUserInfo() {
        if (null == currentUserInfo) {
            boolean opened = openDatabase();

            String tableName = database.local ? TABLE_SO_UTENTI_LOCALI : TABLE_SO_UTENTI;
            List<ContentValues> reqres = toContentValuesList(sqlite.query(
                    tableName,
                    new String[]{KEY_GGUID, KEY_TID, KEY_SO_UTENTI_NAME, KEY_SO_UTENTI_PASSWORD, KEY_SO_UTENTI_PARAMETRI, KEY_SO_UTENTI_CATEGORIE, KEY_SO_UTENTI_ID, KEY_SO_UTENTI_TOKEN},
                    null,
                    null,
                    null,
                    null,
                    KEY_TID + " DESC",
                    "1"
            ));

            // Any of the eight selected columns that is NULL in the row is stored as an explicit
            // null.
            if (reqres.size() > 0) {
                currentUserInfo = reqres.get(0);
            } else {
                currentUserInfo = new ContentValues();
                currentUserInfo.put(KEY_SO_UTENTI_CATEGORIE, 0L);
                currentUserInfo.put(KEY_SO_UTENTI_ID, 0);
                currentUserInfo.put(KEY_SO_UTENTI_PARAMETRI, "{}");
            }

            if (opened) closeDatabase();
        }

        return currentUserInfo;
    }

    /**
     * categories is read as a long bitmask of the user's permission bits.
     */
    public long getUserPermission() {
        return getUserInfo().getAsLong(KEY_SO_UTENTI_CATEGORIE);
    }

    /**
     * Bitwise AND: with categories 0x1, permission 0x3 gives 1 and is allowed, while 0x2 gives 0
     * and is denied.
     */
    public boolean isUserAllowed(long permission) {
        return (permission & this.getUserPermission()) != 0;
    }

    /**
     * Falls back to an empty object when the stored params are not valid JSON.
     */
    public JSONObject getUserParamsOrEmpty() {
        try {
            return new JSONObject(getUserInfo().getAsString(KEY_SO_UTENTI_PARAMETRI));
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    /**
     * Writes an admin row to so_local_users with categories bit 0x1, admin and user flags in
     * params, and id 1, replacing every row already there.
     */
    public void createLocalUserAdmin() throws SynconeException {
        try {
            JSONObject fields = new JSONObject();
            fields.put(KEY_GGUID, UUID.randomUUID().toString());
            fields.put(KEY_TID, SynconeUtils.getTidNow());
            fields.put(KEY_ELI, 0);
            fields.put(KEY_ARC, 0);
            fields.put(KEY_UT, "admin");
            fields.put(KEY_IND, 0);
            fields.put(KEY_SO_UTENTI_NAME, "admin");
            fields.put(KEY_SO_UTENTI_PASSWORD, "admin");
            fields.put(KEY_SO_UTENTI_PARAMETRI, "{\"is_user\": 1, \"is_admin\": 1}");
            fields.put(KEY_SO_UTENTI_CATEGORIE, 0x1);
            fields.put(KEY_SO_UTENTI_ID, 1);
            fields.put(KEY_SO_UTENTI_TOKEN, "");

            // replaceAll true empties so_local_users first, so this admin is the only local user
            // afterwards.
            dbInsertUser(fields, true, TABLE_SO_UTENTI_LOCALI);
        } catch (JSONException ex) {
            // this should never happen
        }
    }

    /**
     * get(0) relies on the single status row that openDatabase inserts when it creates the file.
     */
    private ContentValues getStatus() {
        boolean opened = openDatabase();
        ContentValues cv = toContentValuesList(sqlite.query(TABLE_SO_STATUS, null, null, null, null, null, null)).get(0);
        if (opened) closeDatabase();
        return cv;
    }

    /**
     * Returns 0 when the file does not exist, without opening it, so no empty database is created.
     */
    public long getStatusTidInternal() {
        if (exists()) {
            return getStatus().getAsLong(KEY_SO_STATUS_TID_INTERNAL);
        } else {
            return 0;
        }
    }

    /**
     * No where clause, so the update applies to the single status row.
     */
    private void setStatus(ContentValues fields) {
        boolean opened = openDatabase();
        sqlite.update(TABLE_SO_STATUS, fields, null, null);
        if (opened) closeDatabase();
    }

    /**
     * Prefers the row with the fixed settings gguid and otherwise takes the newest row by tid.
     * Returns its param column parsed as JSON, or an empty object when there is no row, no param
     * column or invalid JSON.
     */
    public JSONObject getSynconeSettings() {
        boolean opened = openDatabase();

        ContentValues settings = modelForTable(
                TABLE_SO_SETTINGS,
                KEY_SO_SETTINGS_GGUID
        );
        // modelForQuery swallows SQL errors, so a database without a so_settings table also ends
        // up with null here.
        if (settings == null) {
            settings = getFirst(modelForQuery("SELECT * FROM " + TABLE_SO_SETTINGS + " ORDER BY " + KEY_TID + " DESC"));
        }

        if (opened) closeDatabase();

        try {
            if (null == settings)
                throw new JSONException("No record found in " + TABLE_SO_SETTINGS);
            if (!settings.containsKey(KEY_SO_SETTINGS_JSON))
                throw new JSONException("No param field found in " + TABLE_SO_SETTINGS + " record");
            return new JSONObject(settings.getAsString(KEY_SO_SETTINGS_JSON));

        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    /**
     * Base64-decodes the input and decrypts it with DESede in ECB mode with ISO 10126 padding,
     * keyed by ENCRYPTION_KEY's UTF-8 bytes. Blank input or any crypto or encoding failure yields
     * "".
     */
    public static String decrypt(String encrypted_string) {
        try {
            if (StringUtils.isBlank(encrypted_string)) return "";
            SecretKey secretKey;
            Cipher cipher = Cipher.getInstance("DESede/ECB/ISO10126Padding");
            secretKey = new SecretKeySpec((Syncone.ENCRYPTION_KEY).getBytes("UTF-8"), "DESede");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] plainText = cipher.doFinal(Base64.decode(encrypted_string, Base64.DEFAULT));
            return new String(plainText, "UTF-8");
        } catch (GeneralSecurityException e) {
            Timber.e(e);
            return "";
        } catch (UnsupportedEncodingException e) {
            Timber.e(e);
            return "";
        }
    }

    /**
     * A non-null body makes the request a POST of its JSON text; null keeps the default GET. The
     * reply is read as UTF-8 in 8192-character chunks. An error status makes getInputStream throw
     * an IOException, which reaches the caller.
     */
    private String downloadStringFromURL(String vsURL, JSONObject jPostParms, boolean emitEvents) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(vsURL).openConnection();
        conn.setConnectTimeout(SYNC_TIMEOUT_MS);
        conn.setReadTimeout(SYNC_TIMEOUT_MS);
        // Sent without setting a charset, so the writer uses the platform default encoding, which
        // is UTF-8 on Android.
        if (jPostParms != null) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            OutputStreamWriter wrt = new OutputStreamWriter(conn.getOutputStream());
            wrt.write(jPostParms.toString());
            wrt.flush();
            wrt.close();
        }

        InputStream is = conn.getInputStream();
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");

        char[] c = new char[8192];
        int len;
        int actualLength = 0;
        // Content-Length is counted in bytes and is -1 when the server does not send it, while
        // actualLength counts decoded characters.
        int expectedLength = conn.getContentLength();

        StringBuffer sb = new StringBuffer();

        while ((len = isr.read(c)) > 0) {
            // REQUEST_SENT is posted once, when the first chunk of the reply arrives.
            if ((actualLength == 0) && (emitEvents)) {
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_SENT));
            }

            sb.append(c, 0, len);

            actualLength += len;
            if (emitEvents) {
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_RECEIVING, actualLength, expectedLength));
            }
        }

        isr.close();

        return sb.toString();
    }

    /**
     * Downloads with a GET into a uniquely named file in the app's files folder and posts progress
     * for every chunk. On IOException the partial file is deleted and the exception rethrown; on
     * success the caller must delete the file.
     */
    private File downloadFileFromURL(String vsURL) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(vsURL).openConnection();
        conn.setConnectTimeout(SYNC_TIMEOUT_MS);
        conn.setReadTimeout(SYNC_TIMEOUT_MS);

        File file = context.getFileStreamPath(UUID.randomUUID().toString());
        FileOutputStream fOut = new FileOutputStream(file);
        InputStream is = null;

        try {
            is = conn.getInputStream();

            byte[] chunk = new byte[8192];
            int bytesRead;

            int actualLength = 0;
            int expectedLength = conn.getContentLength();

            while ((bytesRead = is.read(chunk)) > 0) {
                if (actualLength == 0) {
                    EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_SENT));
                }

                fOut.write(chunk, 0, bytesRead);

                actualLength += bytesRead;
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_RECEIVING, actualLength, expectedLength));
            }

            is.close();
            fOut.close();
        } catch (IOException e) {
            // is is still null if getInputStream itself failed; closeQuietly skips null streams.
            IOUtils.closeQuietly(is, fOut);
            file.delete();
            throw e;
        }

        return file;
    }

    /**
     * Starts from the configured sync URL and adds the action, database name, OS, device model,
     * system, language and, when a user is logged in, the token. The returned builder lets callers
     * add more parameters.
     */
    public Uri.Builder prepareURL(String action) {
        Uri.Builder url = Uri.parse(context.getString(R.string.config_sync_url)).buildUpon();
        url.appendQueryParameter("action", action);
        url.appendQueryParameter("db", database.name);
        url.appendQueryParameter("dos", "Android");
        url.appendQueryParameter("dmodel", StringUtils.defaultIfBlank(getDeviceName(), "N/A"));
        url.appendQueryParameter("system", context.getString(R.string.config_system));
        url.appendQueryParameter("lang", context.getString(R.string.LANG));

        User user = UserLoginManager.getUser(context);
        if (user != null) {
            url.appendQueryParameter("token", user.token);
        }
        return url;
    }

    /**
     * Avoids repeating the maker: manufacturer "Maker" with model "Maker M1" gives "Maker M1", and
     * with model "M1" gives "Maker M1". A manufacturer of "unknown" is dropped.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER.trim();
        String model = Build.MODEL.trim();
        if (StringUtils.startsWithIgnoreCase(model, manufacturer) || manufacturer.equalsIgnoreCase("unknown")) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Complete is posted before Success, so listeners see the end of the run before its outcome.
     */
    private void completeWithSuccess() {
        EventBus.getDefault().post(new SynconeEvents.Complete());
        EventBus.getDefault().post(new SynconeEvents.Success(database));
    }

    /**
     * The code follows HTTP status numbering, such as 401 when not logged in or 500 when the
     * server gives none.
     */
    private void completeWithError(int error) {
        EventBus.getDefault().post(new SynconeEvents.Complete());
        EventBus.getDefault().post(new SynconeEvents.Error(error));
    }

    private void completeWithError(Exception ex) {
        EventBus.getDefault().post(new SynconeEvents.Complete());
        EventBus.getDefault().post(new SynconeEvents.Error(ex));
    }

    /**
     * With replaceAll, the whole table is emptied; otherwise only the row with the same gguid is
     * removed. Overall and user columns are then inserted as strings, with "" for absent keys. An
     * insert failure becomes a SynconeException; there is no transaction, so the earlier delete
     * stays.
     */
    private void dbInsertUser(JSONObject fields, boolean replaceAll, String tableName) throws SynconeException {
        boolean opened = openDatabase();

        // Recorded before the write, so the table appears in DidUpdate even if the insert fails.
        didUpdateEvent.getTablesNames().add(tableName);

        if (!replaceAll) {
            sqlite.delete(tableName, KEY_GGUID + " LIKE (?)", new String[]{fields.optString(KEY_GGUID, "")});
        } else {
            sqlite.delete(tableName, null, null);
        }

        ContentValues cvCampiUt = new ContentValues();
        for (String key : OVERALL_REQUIRED_KEYS) {
            cvCampiUt.put(key, fields.optString(key));
        }
        for (String key : UTENTI_OTHER_KEYS) {
            cvCampiUt.put(key, fields.optString(key));
        }

        try {
            sqlite.insertOrThrow(tableName, null, cvCampiUt);
        } catch (Exception ex) {
            // the record holds password and token, so only its key goes into the message
            throw new SynconeException("Error inserting user: " + fields.optString(KEY_GGUID), ex);
        } finally {
            if (opened) closeDatabase();
        }
    }

    private void dbUpdateTable(JSONObject o) throws SynconeException {
        JSONArray j = new JSONArray();
        j.put(o);
        dbUpdateTables(j);
    }

    /**
     * Runs in one transaction. A known gguid is replaced only when the incoming tid is strictly
     * greater: with a stored tid of 5, an incoming 5 is kept and an incoming 6 is deleted and
     * reinserted. An unknown gguid creates the data table with the required columns, if absent,
     * and inserts its metadata. Any error rolls back every entry and surfaces as a
     * SynconeException. Progress is posted before each table and once more at the end.
     */
    private void dbUpdateTables(JSONArray jAggTbl) throws SynconeException {
        boolean opened = openDatabase();
        // Every later exit passes through the finally block, which ends the transaction and
        // commits only if setTransactionSuccessful was reached.
        sqlite.beginTransaction();

        int tablesCount = jAggTbl.length();

        try {
            for (int i = 0; i < tablesCount; i++) {
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_TABLES, i, tablesCount));

                JSONObject fields = jAggTbl.getJSONObject(i);
                String gguid = fields.getString(KEY_GGUID);
                String tableName = fields.getString(KEY_SO_TABLES_NOMETABELLA);

                boolean toInsertOrReplace = false;

                // update SO_TABLES with metadata found in fields

                List<ContentValues> tables = toContentValuesList(
                        sqlite.query(
                                TABLE_SO_TABLES,
                                new String[]{KEY_TID},
                                KEY_GGUID + " LIKE (?)",
                                new String[]{gguid},
                                null, null, null
                        )
                );

                if (tables.size() > 0) {
                    ContentValues currentTable = tables.get(0);
                    // Equal tids keep the stored row, so resending the same metadata is a no-op.
                    toInsertOrReplace = currentTable.getAsLong(KEY_TID) < fields.getLong(KEY_TID);

                    if (toInsertOrReplace) {
                        sqlite.delete(TABLE_SO_TABLES, KEY_GGUID + " LIKE (?)", new String[]{gguid});
                        didUpdateEvent.getTablesNames().add(TABLE_SO_TABLES);
                        didUpdateEvent.getTablesNames().add(tableName);
                    }

                } else {
                    toInsertOrReplace = true;

                    // Backticks are stripped from the name before quoting. SQLite DDL is
                    // transactional, so a rollback also removes tables created in this batch.
                    sqlite.execSQL(
                            String.format(
                                    "CREATE TABLE IF NOT EXISTS `%s` (%s, %s)",
                                    tableName.replace("`", ""),
                                    OVERALL_REQUIRED_BLOCK,
                                    TABLES_REQUIRED_BLOCK
                            )
                    );


                    didUpdateEvent.getTablesNames().add(tableName);
                }

                // A replaced row only rewrites metadata; the data table itself is left as it is.
                if (toInsertOrReplace) {
                    ContentValues values = new ContentValues();
                    for (String key : OVERALL_REQUIRED_KEYS) {
                        values.put(key, fields.optString(key));
                    }
                    for (String key : FIELDS_PERMISSION_KEYS) {
                        values.put(key, fields.optString(key));
                    }
                    for (String key : TABLE_OTHER_KEYS) {
                        values.put(key, fields.optString(key));
                    }

                    try {
                        sqlite.insertOrThrow(TABLE_SO_TABLES, null, values);

                        didUpdateEvent.getTablesNames().add(TABLE_SO_TABLES);
                        didUpdateEvent.getTablesNames().add(tableName);
                    } catch (SQLException ex) {
                        throw new SynconeException("Error inserting table: " + fields, ex);
                    }
                }
            }

            // Marks the batch for commit; endTransaction in finally performs it.
            sqlite.setTransactionSuccessful();
            EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_TABLES, tablesCount, tablesCount));
        } catch (Exception ex) {
            // SynconeExceptions pass through unchanged, and other exceptions, such as JSON errors,
            // are wrapped.
            if (ex instanceof SynconeException) {
                throw (SynconeException) ex;
            } else {
                throw new SynconeException("Error updating tables", ex);
            }
        } finally {
            sqlite.endTransaction();
            if (opened) closeDatabase();
        }
    }

    /**
     * Runs in one transaction. Fields whose table is not in sqlite_master are recorded as errors
     * and skipped, not thrown. A known gguid is replaced only when the incoming tid is strictly
     * greater, and then only its metadata changes: columns are added for new gguids and are never
     * altered or dropped. Currency fields get CU1 and CU2 defaults from the device locale when
     * those are blank.
     */
    private void dbUpdateFields(JSONArray jAggFld) throws SynconeException {
        boolean opened = openDatabase();
        sqlite.beginTransaction();

        int fieldsCount = jAggFld.length();

        Set<String> tableNames = new HashSet<>();
        // The table names are read once before the loop, so a table created later in the same
        // transaction would not be seen.
        for (ContentValues cv : toContentValuesList(sqlite.query("sqlite_master", new String[]{"name"}, "type = ?", new String[]{"table"}, null, null, null))) {
            tableNames.add(cv.getAsString("name"));
        }

        try {
            for (int i = 0; i < fieldsCount; i++) {
                EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_FIELDS, i, fieldsCount));

                JSONObject fields = jAggFld.getJSONObject(i);
                String gguid = fields.getString(KEY_GGUID);
                String fieldName = fields.getString(KEY_SO_FIELDS_NOMECAMPO);
                String tableName = fields.getString(KEY_SO_FIELDS_NOMETABELLA);

                boolean toInsertOrReplace = false;

                // update SO_FIELDS with metadata found in fields

                // only if the table exists

                if (!tableNames.contains(tableName)) {
                    // Recorded and skipped, so one field for an unknown table does not roll back
                    // the others.
                    didUpdateEvent.getErrors().add(new SynconeException("Table " + tableName + " does not exists, field " + fieldName + " not created."));
                } else {
                    boolean isNew = false;

                    List<ContentValues> tables = toContentValuesList(sqlite.query(TABLE_SO_FIELDS, new String[]{KEY_TID}, KEY_GGUID + " LIKE (?)", new String[]{gguid}, null, null, null, "1"));
                    if (tables.size() > 0) {
                        ContentValues currentTable = tables.get(0);
                        // Strictly greater, as in dbUpdateTables; equal tids leave the stored
                        // field as it is.
                        toInsertOrReplace = currentTable.getAsLong(KEY_TID) < fields.getLong(KEY_TID);

                        if (toInsertOrReplace) {
                            sqlite.delete(TABLE_SO_FIELDS, KEY_GGUID + " LIKE (?)", new String[]{gguid});
                            didUpdateEvent.getTablesNames().add(TABLE_SO_FIELDS);
                            didUpdateEvent.getTablesNames().add(tableName);
                        }

                    } else {
                        isNew = true;
                        toInsertOrReplace = true;
                    }

                    if (toInsertOrReplace) {
                        // getInt throws when fieldtype is absent, which rolls back the whole
                        // batch.
                        int fieldType = fields.getInt(KEY_SO_FIELDS_TIPOCAMPO);
                        String dbFieldDDL;
                        // columns are added only for new fields, and never for descriptive headers
                        boolean maybeCreateField = isNew && fieldType != SynconeCampo.TIPO_TESTADESCRITTIVA;
                        if (maybeCreateField) {
                            dbFieldDDL = SynconeCampo.getDatabaseDDL(fieldType);
                            // ALTER TABLE ADD COLUMN fails for a name that already exists, so the
                            // column is added only when table_info does not list it.
                            if (!tableInfoHasField(tableName, fieldName)) {
                                sqlite.execSQL(
                                        String.format(
                                                "ALTER TABLE %s ADD COLUMN %s %s",
                                                quoteIdentifier(tableName),
                                                quoteIdentifier(fieldName),
                                                dbFieldDDL
                                        )
                                );
                            }
                            didUpdateEvent.getTablesNames().add(tableName);

                            // Composite types add one extra column per component, named by the
                            // component's prefix followed by the field name; a prefix P with field
                            // "price" gives "Pprice".
                            Map<String, Integer> componentFields = SynconeCampo.CAMPI_COMPOSTI.get(fieldType);
                            if (componentFields != null) {
                                for (Map.Entry<String, Integer> componentFieldEntry : componentFields.entrySet()) {
                                    String componentFieldNamePrefix = componentFieldEntry.getKey();
                                    Integer componentFieldType = componentFieldEntry.getValue();
                                    String componentFieldName = componentFieldNamePrefix + fieldName;
                                    if (!tableInfoHasField(tableName, componentFieldName)) {
                                        sqlite.execSQL(
                                                String.format(
                                                        "ALTER TABLE %s ADD COLUMN %s %s",
                                                        quoteIdentifier(tableName),
                                                        quoteIdentifier(componentFieldName),
                                                        SynconeCampo.getDatabaseDDL(componentFieldType)
                                                )
                                        );
                                    }
                                    didUpdateEvent.getTablesNames().add(tableName);
                                }
                            }
                        }

                        if (fieldType == SynconeCampo.TIPO_VALUTA) {
                            try {
                                // getString throws when param is absent or not a string; the catch
                                // below then keeps the params as sent.
                                JSONObject jFieldParamsCurrency = new JSONObject(fields.getString(KEY_SO_FIELDS_PARAMETRI));
                                if (StringUtils.isBlank(jFieldParamsCurrency.optString("CU1")))
                                    jFieldParamsCurrency.put("CU1", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
                                // The currency code of the default locale's currency format, for
                                // example "EUR".
                                if (StringUtils.isBlank(jFieldParamsCurrency.optString("CU2")))
                                    jFieldParamsCurrency.put("CU2", NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode());
                                fields.put(KEY_SO_FIELDS_PARAMETRI, jFieldParamsCurrency.toString());
                            } catch (Exception exMoneyJSON) {
                                // ignora l'errore, andiamo avanti lo stesso
                            }
                        }

                        // Values are copied as strings; SQLite's column affinity converts numeric
                        // text in INTEGER columns.
                        ContentValues values = new ContentValues();
                        for (String key : OVERALL_REQUIRED_KEYS) {
                            values.put(key, fields.optString(key));
                        }
                        for (String key : FIELDS_PERMISSION_KEYS) {
                            values.put(key, fields.optString(key));
                        }
                        for (String key : FIELDS_OTHER_KEYS) {
                            values.put(key, fields.optString(key));
                        }

                        try {
                            sqlite.insertOrThrow(TABLE_SO_FIELDS, null, values);

                            didUpdateEvent.getTablesNames().add(TABLE_SO_FIELDS);
                            didUpdateEvent.getTablesNames().add(tableName);
                        } catch (SQLException ex) {
                            throw new SynconeException("Error inserting field: " + fields, ex);
                        }
                    }
                }
            }

            sqlite.setTransactionSuccessful();
            EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_FIELDS, fieldsCount, fieldsCount));
        } catch (Exception ex) {
            if (ex instanceof SynconeException) {
                throw (SynconeException) ex;
            } else {
                throw new SynconeException("Error updating fields", ex);
            }
        } finally {
            sqlite.endTransaction();
            if (opened) closeDatabase();
        }
    }

    /**
     * Runs in one transaction. Unlike tables and fields, a stored record is replaced when the
     * incoming tid is greater than or equal, so resending with the same tid applies it again.
     * Values come from cvalues, as an object or a JSON string; an invalid string is recorded as an
     * error and treated as empty. A failed insert is recorded but not thrown, while any other
     * failure, such as an unknown table, rolls back the whole batch. With emitPendingRecords, each
     * applied change also replaces the outbox entry for its gguid.
     */
    private void dbUpdateRecords(JSONArray jAggRec, boolean emitPendingRecords, int partialFrom, int partialTotal) throws SynconeException {
        boolean opened = openDatabase();
        sqlite.beginTransaction();

        int recordsCount = jAggRec.length();

        // Cleared so that columns added by dbUpdateFields earlier in the same sync are seen.
        pragmaTableInfoBuffer.clear();

        try {
            for (int i = 0; i < recordsCount; i++) {
                // with many records, progress is reported only every 10th record
                if (recordsCount < 100 || i % 10 == 0) {
                    // Positions are offset by partialFrom and the total is the larger of page size
                    // and partial_total; on the second page of 2500 records, the positions run
                    // from 1000 toward 2000 out of 2500.
                    EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_RECORDS, partialFrom + i, Math.max(recordsCount, partialTotal)));
                }

                boolean toInsertOrReplace = false;

                JSONObject jRecord = jAggRec.getJSONObject(i);
                String tableName = jRecord.getString(KEY_SO_SYNC_TBL_NAME);
                // Trimmed before lookup, so a gguid sent with surrounding spaces matches the
                // stored one.
                String gguid = jRecord.getString(KEY_GGUID).trim();

                List<ContentValues> records = toContentValuesList(
                        sqlite.query(
                                tableName, new String[]{KEY_GGUID, KEY_TID},
                                KEY_GGUID + " LIKE (?)", new String[]{gguid},
                                null, null, null, "1"
                        )
                );

                int count = records.size();

                if (count > 0) {
                    ContentValues currentRecord = records.get(0);

                    // The stored row is deleted whatever the command is, so an unrecognised
                    // command still removes an older row.
                    toInsertOrReplace = currentRecord.getAsLong(KEY_TID) <= jRecord.getLong(KEY_TID);
                    if (toInsertOrReplace) {
                        sqlite.delete(tableName, KEY_GGUID + " LIKE (?)", new String[]{gguid});
                        didUpdateEvent.getTablesNames().add(tableName);
                    }

                } else {
                    toInsertOrReplace = true;
                }

                // A record older than the stored one is skipped entirely, including the outbox
                // entry.
                if (toInsertOrReplace) {
                    String tableCommand = jRecord.getString(KEY_SO_SYNC_COMMAND);
                    JSONObject fields = jRecord.optJSONObject(KEY_SO_SYNC_COMMAND_VALUES);
                    // cvalues may arrive as a JSON string rather than a nested object.
                    if (null == fields) {
                        try {
                            fields = new JSONObject(jRecord.getString(KEY_SO_SYNC_COMMAND_VALUES));
                        } catch (JSONException ex) {
                            didUpdateEvent.getErrors().add(new SynconeException("Invalid JSON command for record: " + gguid, ex));
                            fields = new JSONObject();
                        }
                    }

                    // isNull is true for both absent keys and JSON null, so the values from the
                    // outer record fill the gaps.
                    for (String key : OVERALL_REQUIRED_KEYS) {
                        if (fields.isNull(key))
                            fields.put(key, jRecord.opt(key));
                    }

                    if (tableCommand.equals("insert")) {
                        // Column names from the cached table_info are passed with the values to
                        // build the insert for this table.
                        Map<String, ContentValues> tableInfo = tableInfoFromBuffer(tableName);
                        ContentValues values = SynconeJSONUtils.toContentValues(fields, tableInfo.keySet(), true);
                        try {
                            sqlite.insertOrThrow(tableName, null, values);
                            didUpdateEvent.getTablesNames().add(tableName);
                        } catch (SQLException ex) {
                            didUpdateEvent.getErrors().add(new SynconeException("Cannot insert record: " + gguid, ex));
                        }
                    } else if (tableCommand.equals("delete")) {
                        // After the delete above, this removes nothing more; for a gguid that was
                        // not stored it simply changes nothing.
                        sqlite.delete(tableName, KEY_GGUID + " LIKE (?)", new String[]{gguid});
                        didUpdateEvent.getTablesNames().add(tableName);
                    }

                    // tramite record di sincronizzazione
                    if (emitPendingRecords) {
                        // The outbox is keyed by gguid, so an older pending change for the same
                        // record is replaced by this one.
                        sqlite.delete(TABLE_SO_SYNC, KEY_GGUID + " LIKE (?)", new String[]{gguid});

                        // The outbox row's own overall columns, including tid, come from the
                        // record's values.
                        ContentValues values = SynconeJSONUtils.toContentValues(fields, OVERALL_REQUIRED_KEYS);
                        values.put(KEY_SO_SYNC_TBL_NAME, tableName);
                        values.put(KEY_SO_SYNC_COMMAND, tableCommand);

                        JSONObject jPartialFields = null;
                        if (tableCommand.equals("insert")) {
                            // inserted record, it is sent whole

                            jPartialFields = fields;

                        } else if (tableCommand.equals("delete")) {
                            // non serve tutto il record, basta la chiave

                            jPartialFields = new JSONObject();
                            jPartialFields.put(KEY_GGUID, gguid);
                        }

                        // Unrecognised commands leave jPartialFields null and are not queued.
                        if (jPartialFields != null) {
                            values.put(KEY_SO_SYNC_COMMAND_VALUES, jPartialFields.toString());
                            // insert, unlike insertOrThrow, returns -1 on failure instead of
                            // throwing.
                            sqlite.insert(TABLE_SO_SYNC, null, values);
                        }
                    }
                }
            }

            // The final progress event reports the page as complete.
            sqlite.setTransactionSuccessful();
            EventBus.getDefault().post(new SynconeEvents.Progress(SynconeEvents.Progress.Step.SYNC_RECORDS, partialFrom + recordsCount, Math.max(recordsCount, partialTotal)));
        } catch (Exception ex) {
            if (ex instanceof SynconeException) {
                throw (SynconeException) ex;
            } else {
                throw new SynconeException("Error updating records", ex);
            }
        } finally {
            sqlite.endTransaction();
            if (opened) closeDatabase();
        }
    }

    /**
     * clean_box maps table names to arrays of gguids to delete; entries whose value is not an
     * array are skipped. All deletes share one transaction, so an unknown table name throws and
     * rolls back every delete in the batch.
     */
    private void dbProcessCleanBox(JSONObject jClearBox) throws SynconeException {
        boolean opened = openDatabase();
        sqlite.beginTransaction();

        Map<String, JSONArray> tablesWithIdsToDelete = new HashMap<>();

        Iterator<String> i = jClearBox.keys();
        while (i.hasNext()) {
            String tableName = i.next();
            JSONArray jClearedIds = jClearBox.optJSONArray(tableName);
            // optJSONArray returns null for non-array values, so such tables are ignored.
            if (jClearedIds == null) continue;

            tablesWithIdsToDelete.put(tableName, jClearedIds);
        }

        try {
            for (String table : tablesWithIdsToDelete.keySet()) {
                JSONArray ids = tablesWithIdsToDelete.get(table);
                if (ids != null) {
                    for (int j = 0, jmax = ids.length(); j < jmax; j++) {
                        String gguid = ids.optString(j);
                        // Deleting a gguid that is not stored is harmless and affects no rows.
                        sqlite.delete(table, KEY_GGUID + " LIKE (?)", new String[]{gguid});
                        didUpdateEvent.getTablesNames().add(table);
                    }
                }
            }

            sqlite.setTransactionSuccessful();
        } catch (Exception ex) {
            if (ex instanceof SynconeException) {
                throw (SynconeException) ex;
            } else {
                throw new SynconeException("Error processing clean box", ex);
            }
        } finally {
            sqlite.endTransaction();
            if (opened) closeDatabase();
        }
    }

    /**
     * Doubles any embedded backtick and wraps the name, so a`b becomes `a``b`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Caches table_info per table until the next clear in openDatabase or dbUpdateRecords.
     */
    private Map<String, ContentValues> tableInfoFromBuffer(String tableName) {
        Map<String, ContentValues> info = pragmaTableInfoBuffer.get(tableName);
        if (info == null) {
            info = tableInfo(tableName);
            pragmaTableInfoBuffer.put(tableName, info);
        }
        return info;
    }

    public Map<String, ContentValues> tableInfo(String tableName) {
        boolean opened = openDatabase();

        Map<String, ContentValues> result = new HashMap<>();
        String query = String.format("PRAGMA table_info(%s)", DatabaseUtils.sqlEscapeString(tableName));
        for (ContentValues cv : toContentValuesList(sqlite.rawQuery(query, null))) {
            result.put(cv.getAsString("name"), cv);
        }

        if (opened) closeDatabase();

        return result;
    }

    public boolean tableInfoHasField(String tableName, String fieldName) {
        boolean opened = openDatabase();

        boolean result = false;
        String query = String.format("PRAGMA table_info(%s)", DatabaseUtils.sqlEscapeString(tableName));
        List<ContentValues> tableInfo = toContentValuesList(sqlite.rawQuery(query, null));
        for (ContentValues cv : tableInfo) {
            // Exact, case-sensitive comparison of the column name.
            if (cv.getAsString("name").equals(fieldName)) {
                result = true;
                break;
            }
        }

        if (opened) closeDatabase();

        return result;
    }

    /**
     * Reads all remaining rows, storing each cell by its own SQLite storage type, with integers as
     * Long and reals as Double, so one column can yield mixed types across rows. The cursor is
     * closed before returning, so callers must not use it again.
     */
    public static List<ContentValues> toContentValuesList(Cursor cursor) {

        List<ContentValues> results = new ArrayList<>();

        int columnCount = cursor.getColumnCount();
        String[] columnNames = new String[columnCount];
        for (int i = 0; i < columnCount; i++) columnNames[i] = cursor.getColumnName(i);

        while (cursor.moveToNext()) {
            ContentValues cv = new ContentValues();
            for (int i = 0; i < columnCount; i++) {
                // Each cell's type is checked individually, so a NULL cell becomes an explicit
                // null entry and not an absent key.
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        cv.putNull(columnNames[i]);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        cv.put(columnNames[i], cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        cv.put(columnNames[i], cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        cv.put(columnNames[i], cursor.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        cv.put(columnNames[i], cursor.getBlob(i));
                        break;
                }
            }
            results.add(cv);
        }

        // Closed here, so callers can pass a query result straight in.
        cursor.close();

        return results;
    }

    /**
     * Runs at most one task at a time on AsyncTask's shared thread pool, in submission order.
     * mActive is non-null while a task runs, so a newly submitted task starts immediately only
     * when the executor is idle. Both methods are synchronized, guarding the queue and mActive.
     */
    private static class SynconeSerialExecutor implements Executor {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;

        /**
         * The wrapper's finally block starts the next queued task even when this one throws.
         */
        public synchronized void execute(final Runnable runnable) {
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // When a task is already running, the new one waits until the running task's finally
            // block calls scheduleNext.
            if (mActive == null) {
                scheduleNext();
            }
        }

        /**
         * poll returns null on an empty queue, which resets mActive and marks the executor idle.
         */
        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }
}
