/*
 * Holds one database entry known to the app. It has the account fields, which Gson fills from JSON
 * through the SerializedName keys, and local state: the local flag and lastUsedTime. The helpers
 * derive display data. getLastSync turns the sync status tid from a new Syncone into a Date, and
 * getCloudScadenza turns cloudScadenzaTID into a Date. The Text variants format those dates into
 * localized resource strings. Entries sort by name, and name also builds the SQLite file name that
 * delete removes.
 */
package info.done.nios4geotracker.master;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import info.done.nios4geotracker.R;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Database implements Serializable, Comparable<Database> {

    public boolean admin = false;

    /*********************************************************************************
            Account Database
     *********************************************************************************/

    public String name;
    public String label;
    @SerializedName("seed")
    public String cloudSeed;
    @SerializedName("size")
    public String cloudSize;
    @SerializedName("size_custom")
    public boolean cloudSizeCustom;
    @SerializedName("price_per_user")
    public boolean pricePerUser;
    @SerializedName("quota_tables")
    public ArrayList<QuotaTables> cloudQuotaTables = new ArrayList<>();
    @SerializedName("quota_mbytes")
    public int cloudQuotaMbytes;
    @SerializedName("quota_users")
    public int cloudQuotaUsers;
    @SerializedName("deleted")
    public boolean deleted;
    @SerializedName("scadenza_tid")
    public long cloudScadenzaTID;

    /**
     * One element of the quota_tables array. limit and usage keep their default of 0 when the JSON
     * leaves them out.
     */
    public static class QuotaTables {
        public String lgroup;
        public int limit = 0;
        public int usage = 0;
    }


    /*********************************************************************************
            Local Database
    *********************************************************************************/

    public boolean local = false;
    // Non-local DBs MUST also have a name, which is used as the database identifier in the whole system.

    public long lastUsedTime = 0;

    /*********************************************************************************
             Utils for account DB
    *********************************************************************************/

    public Syncone syncone(Context c) {
        // Each call builds a new Syncone for this entry, and nothing is cached on the object.
        return new Syncone(c, this);
    }

    public Date getLastSync(Context c) {
        long timeSync = syncone(c).getStatusTidInternal();
        Date lastSync = null;
        // A tid of zero or less means no sync has happened, so the result is null and
        // getLastSyncText shows the NEVER_SYNC string.
        if (timeSync > 0) {
            lastSync = SynconeUtils.getDateFromTidUTC(timeSync);
        }
        return lastSync;
    }

    public String getLastSyncText(Context c, int dateFormat) {
        Date date = getLastSync(c);
        if (date == null) {
            return c.getString(R.string.NEVER_SYNC);
        } else {
            // The date part uses the style passed in, such as DateFormat.SHORT, while the time is
            // always 24-hour HH:mm. The two are joined as "date, time" into the LAST_UPDATE_s
            // template.
            String d = DateFormat.getDateInstance(dateFormat).format(date);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String t = dateFormatter.format(date);
            return String.format(c.getString(R.string.LAST_UPDATE_s), d + ", " + t);
        }
    }

    public boolean isCloudScaduto() {
        Date d = getCloudScadenza();
        // A null date makes this false. Otherwise it becomes true once that date lies before the
        // current time.
        return (d != null && d.before(new Date()));
    }

    public Date getCloudScadenza() {
        // Local entries and a zero tid have no date, so callers receive null.
        if (!local && cloudScadenzaTID != 0) {
            return SynconeUtils.getDateFromTid(cloudScadenzaTID);
        }
        else {
            return null;
        }
    }

    public String getCloudScadenzaText(Context c, int dateFormat) {
        Date date = getCloudScadenza();
        if (date == null) {
            // With no date, the DB_SCADENZA template is filled with "N/A".
            return c.getString(R.string.DB_SCADENZA, "N/A");
        } else {
            return c.getString(R.string.DB_SCADENZA, DateFormat.getDateInstance(dateFormat).format(date));
        }
    }

    public boolean isGratis() {
        // Every local entry is true. A cloud entry also needs cloudSize "0" with neither
        // cloudSizeCustom nor pricePerUser set.
        return local || (cloudSize.equals("0") && !cloudSizeCustom && !pricePerUser);
    }

    public void delete(Context c) throws IOException {
        // The file is name plus ".sqlite", so an entry named "shop" removes shop.sqlite through
        // Context.deleteDatabase.
        c.deleteDatabase(name + ".sqlite");
    }

    @Override
    public int compareTo(@NonNull Database database) {
        // Ordering uses name only, so two entries with equal names compare as 0.
        return name.compareTo(database.name);
    }

}
