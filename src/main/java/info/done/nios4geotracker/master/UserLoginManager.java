/*
 * Stores the logged-in user as JSON in a private SharedPreferences file and keeps the database
 * list in step with the login state. update saves the user from a login response, replaces the
 * cloud database list through DatabaseManager and posts events. logout wipes the user file and
 * removes every cloud database. getUser returns null unless the stored user has both a token and
 * an email, and isLogged depends on that.
 */
package info.done.nios4geotracker.master;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public final class UserLoginManager {

    public static class UserLoginChanged {
    }

    private static SharedPreferences getSharedPreferences(Context c) {
        return c.getSharedPreferences("USER_LOGIN_MANAGER", Context.MODE_PRIVATE);
    }

    public static boolean isLogged(Context c) {
        return getUser(c) != null;
    }

    public static User getUser(Context c) {
        SharedPreferences sp = getSharedPreferences(c);
        String json = sp.getString("user", null);
        if (StringUtils.isBlank(json)) {
            return null;
        }
        User user = new Gson().fromJson(json, User.class);
        // A stored user with a blank token or email, such as an email set with token "", counts as
        // logged out.
        return (StringUtils.isBlank(user.token) || StringUtils.isBlank(user.email)) ? null : user;
    }

    public static void update(Context c, LoginResponse loginResponse) {

        User oldU = getUser(c);

        // Update user
        SharedPreferences sp = getSharedPreferences(c);
        sp.edit().putString("user", new Gson().toJson(loginResponse.user)).apply();

        // Update databases
        DatabaseManager.updateDatabases(c, loginResponse.db, true, true, false);

        // Generate event
        if (oldU == null || !oldU.equals(loginResponse.user)) {
            // UserLoginChanged is posted only when the token or email changed. The database update
            // above ran with its own event turned off, so DatabasesUpdated goes out once, after
            // UserLoginChanged.
            EventBus.getDefault().post(new UserLoginChanged());
        }
        EventBus.getDefault().post(new DatabaseManager.DatabasesUpdated());
    }

    public static void logout(Context c) {
        // Update user
        SharedPreferences sp = getSharedPreferences(c);
        // clear wipes every key in this preferences file, not only "user".
        sp.edit().clear().apply();

        // Update databases
        DatabaseManager.updateDatabases(c, new ArrayList<>(), false, true);

        // Generate event
        EventBus.getDefault().post(new UserLoginChanged());
    }


    public static class LoginResponse implements Serializable {

        public LoginResponse() {
            // nop
        }

        protected User user;
        protected ArrayList<Database> db;

        public User getUser() {
            return user;
        }

        public ArrayList<Database> getDBs() {
            return db;
        }
    }

}
