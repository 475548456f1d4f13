/*
 * Message classes describing a sync run and related loading stages: start, progress, success,
 * completion, error, per-table update results, and template and package loading. Most of them only
 * carry data. Progress converts a step and a count into one overall fraction for a progress bar.
 * Error picks a localized user message from an HTTP status or a local exception. DidUpdate
 * collects updated table names and errors and can log them through Timber.
 */
package info.done.syncone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import info.done.nios4geotracker.R;
import info.done.nios4geotracker.master.Database;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class SynconeEvents {

    public static class Start {

        private boolean silent;

        public Start() {
            this(false);
        }

        public Start(boolean silent) {
            this.silent = silent;
        }

        public boolean isSilent() {
            return silent;
        }

    }

    public static class Progress {

        /**
         * Steps are listed in run order, and getProgressBar gives each a fixed slice of the bar.
         */
        public enum Step {
            REQUEST_BUILT,
            REQUEST_SENT,
            REQUEST_RECEIVING,
            SYNC_TABLES,
            SYNC_FIELDS,
            SYNC_RECORDS
        }

        private Step step;
        private long progress = 0;
        private long total = 0;

        public Progress(Step step, long progress, long total) {
            this.step = step;
            this.progress = progress;
            // A negative total is stored as 0, which getProgressBar treats as a finished step.
            this.total = total < 0 ? 0 : total;
        }

        public Progress(Step step) {
            this(step, 0, 0);
        }

        public Step getStep() {
            return step;
        }

        public long getProgress() {
            return progress;
        }

        public long getTotal() {
            return total;
        }

        /**
         * The bands are: REQUEST_BUILT 0.1, REQUEST_SENT 0.2, REQUEST_RECEIVING 0.2 to 0.3,
         * SYNC_TABLES 0.3 to 0.4, SYNC_FIELDS 0.4 to 0.5, SYNC_RECORDS 0.5 to 1.0. Within a band
         * the share is progress / total clamped to 0..1, e.g. SYNC_RECORDS with 30 of 120 gives
         * 0.5 + 0.5 * 0.25 = 0.625.
         */
        public float getProgressBar() {
            float p = 0;
            switch (step) {
                case REQUEST_BUILT:
                    p += 0.1f;
                    break;
                case REQUEST_SENT:
                    p += 0.2f;
                    break;
                case REQUEST_RECEIVING:
                    p += 0.2f;
                    // The division runs in double so large longs keep precision, and a total of 0
                    // counts as complete.
                    p += 0.1f * clampZeroOne(total == 0 ? 1 : (float) ((double) progress / total));
                    break;
                case SYNC_TABLES:
                    p += 0.3f;
                    p += 0.1f * clampZeroOne(total == 0 ? 1 : (float) ((double) progress / total));
                    break;
                case SYNC_FIELDS:
                    p += 0.4f;
                    p += 0.1f * clampZeroOne(total == 0 ? 1 : (float) ((double) progress / total));
                    break;
                case SYNC_RECORDS:
                    p += 0.5f;
                    p += 0.5f * clampZeroOne(total == 0 ? 1 : (float) ((double) progress / total));
                    break;
            }
            return clampZeroOne(p);
        }

        private static float clampZeroOne(float value) {
            return Math.min(Math.max(value, 0), 1);
        }

    }

    public static class Complete {

    }

    public static class Success {

        private final Database database;

        public Success(Database database) {
            this.database = database;
        }

        public Database getDatabase() {
            return database;
        }

    }

    public static class Error {

        /**
         * Set to 0 when the Error is built from an exception.
         */
        private final int error_code;
        private final Exception exception;

        public Error(int error_code) {
            this(error_code, null);
        }

        public Error(Exception exception) {
            this(0, exception);
        }

        private Error(int error_code, Exception exception) {
            this.error_code = error_code;
            this.exception = exception;
        }

        /**
         * Any Error without an exception counts as a server error. That includes one built from a
         * null exception, whose code is 0 and so maps to the generic message.
         */
        public boolean isServerError() {
            return exception == null;
        }

        public boolean isLocalError() {
            return !isServerError();
        }

        public int getErrorCode() {
            return error_code;
        }

        public Exception getException() {
            return exception;
        }

        public String getErrorMessage(Context context) {

            if (isServerError()) {
                // 401, 413 and 420 have dedicated strings; any other server code falls through to
                // the generic message.
                switch (getErrorCode()) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        return context.getString(R.string.INVALID_CREDENTIALS);
                    case 413:
                        return context.getString(R.string.LIMITE_TABELLE_SYNC_ERROR);
                    case 420:
                        return context.getString(R.string.DB_SCADUTO_SYNC_ERROR);
                }

            } else {

                if (getException() instanceof SynconeException.Localized) {
                    return context.getString(((SynconeException.Localized)getException()).getLocalizedMessageResource());
                }

                // An I/O failure is explained by connectivity. With an active or connecting
                // network the message says the server could not be reached; otherwise it says the
                // device is offline.
                if (getException() instanceof IOException) {

                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean isConnected = false;

                    if (cm != null) {
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                    }

                    return context.getString(isConnected ?
                            R.string.ERR_UNABLE_TO_CONNECT :
                            R.string.ERR_NOT_CONNECTED);

                }

            }

            // Reached for unmapped server codes and for local exceptions of any other kind.
            return context.getString(R.string.GENERIC_ERROR_MSG);
        }
    }

    public static class DidUpdate {

        /**
         * Caps how many table names are logged; errors are always listed in full.
         */
        private static final int LOG_LIMIT = 10;

        /**
         * These fields are protected so subclasses and the package can fill them. The getters
         * return these live collections, not copies.
         */
        protected Set<String> tablesNames = new HashSet<>();
        protected List<SynconeException> errors = new ArrayList<>();

        public Set<String> getTablesNames() {
            return tablesNames;
        }

        public List<SynconeException> getErrors() {
            return errors;
        }

        public boolean didUpdateTable(String tableName) {
            return tableName != null && tablesNames.contains(tableName);
        }

        public boolean hasUpdates() {
            return !tablesNames.isEmpty();
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        protected void log() {
            if (hasUpdates()) {
                log("Tables", tablesNames, true);
            }
            if (hasErrors()) {
                log("Errors", errors, false);
            }
        }

        /**
         * With a limit, 13 items print 10 lines and then " - 3 more...". Exactly 10 items print
         * all 10, since the loop ends before the limit check fires. An empty collection logs
         * nothing, not even the title.
         */
        protected static void log(String title, Collection<?> list, boolean limitDisplay) {

            if (list.isEmpty()) {
                return;
            }

            Timber.v("DidUpdate " + title + ":");

            int i = 0;
            Iterator<?> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (i >= LOG_LIMIT && limitDisplay) {
                    Timber.v(" - " + (list.size() - LOG_LIMIT) + " more...");
                    break;
                }
                Timber.v(" - " + iterator.next().toString());
                i++;
            }
        }

    }

    public static class TemplateLoading {

    }

    public static class TemplateLoaded {

        private final Database database;

        public TemplateLoaded(Database database) {
            this.database = database;
        }

        public Database getDatabase() {
            return database;
        }

    }

    public static class PackageLoading {

    }

    public static class PackageLoaded {

        private final Database database;

        public PackageLoaded(Database database) {
            this.database = database;
        }

        public Database getDatabase() {
            return database;
        }

    }

}
