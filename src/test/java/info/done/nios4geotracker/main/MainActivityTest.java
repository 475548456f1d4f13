/*
 * Runs MainActivity on Robolectric's main looper and checks what the screen shows as the user logs
 * in and out and geotracking starts and stops through the permission and settings prompts. It also
 * checks login from the settings dialog against the server from support.server(), and database
 * picking with logout. Each test gets a fresh TestSupport, which clears the current database and
 * records bus events, and a fresh controller; the activity exists only once start() runs.
 * Permissions, location settings and fixes go through the shadows of the application and
 * LocationManager.
 */
package info.done.nios4geotracker.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import info.done.TestSupport;
import info.done.nios4geotracker.R;
import info.done.nios4geotracker.master.Database;
import info.done.nios4geotracker.master.DatabaseManager;
import info.done.nios4geotracker.master.UserLoginManager;
import info.done.syncone.SynconeEvents;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Built as a field so the current database is cleared and the event recorder registered before
     * any activity exists.
     */
    private final TestSupport support = new TestSupport();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * The same system service the activity asks for, so the shadow settings made here are what the
     * activity sees.
     */
    private final LocationManager locationManager = (LocationManager) support.context.getSystemService(Context.LOCATION_SERVICE);

    /**
     * Destroying the activity runs stopTracking, so no location listener outlives the test; the
     * support is closed afterwards to unregister it and stop any server.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        support.close();
    }

    /**
     * Runs the startup through resume and visible, so onCreate and onStart have drawn the screen
     * before the test reads it.
     */
    private MainActivity start() {
        return controller.setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // lets the debouncing click listener take the next click
        ShadowLooper.idleMainLooper();
    }

    /**
     * Stores a login directly, without any request: dbs is a JSON array of databases, and "[]"
     * logs in with none.
     */
    private static void login(Context c, int id, String dbs) {
        UserLoginManager.update(c, new Gson().fromJson("{\"user\":{\"id\":" + id + ",\"email\":\"a@b.c\",\"token\":\"t\"},\"db\":" + dbs + "}",
                UserLoginManager.LoginResponse.class));
    }

    /**
     * Reads the text of an alert's built-in message view.
     */
    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The user id appears after a login, and the not-logged-in text returns after logout, each
     * once the looper has run the change events.
     */
    @Test
    public void startShowsTheLoggedInUserAndFollowsLoginAndLogout() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.NOT_LOGGED_IN), activity.codiceLettore.getText().toString());
        assertEquals(View.VISIBLE, activity.geotrackingStopped.getVisibility());

        login(activity, 42, "[]");
        ShadowLooper.idleMainLooper();
        assertEquals("42", activity.codiceLettore.getText().toString());

        UserLoginManager.logout(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.NOT_LOGGED_IN), activity.codiceLettore.getText().toString());
    }

    /**
     * Permission is granted and location enabled before start, so the first click goes straight
     * through the settings check to GPS updates; the last-fix area stays hidden until a fix
     * arrives.
     */
    @Test
    public void locationButtonStartsTrackingShowsFixesAndStops() {
        shadowOf(activityApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setLocationEnabled(true);
        MainActivity activity = start();

        click(activity, R.id.location_button);
        assertEquals(View.GONE, activity.geotrackingStopped.getVisibility());
        assertEquals(View.GONE, activity.lastLocationWrapper.getVisibility());

        // 45.4642035 rounds to 45.464204 at six decimals, which is what the start of the text is
        // compared with; the fix time only feeds the second line.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642035);
        fix.setLongitude(9.189982);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.lastLocationWrapper.getVisibility());
        assertTrue(activity.locationText.getText().toString().startsWith(String.format("%.6f, %.6f", 45.464204, 9.189982)));

        // The second click stops tracking, and the empty listener list shows removeUpdates ran.
        click(activity, R.id.location_button);
        assertEquals(View.VISIBLE, activity.geotrackingStopped.getVisibility());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /**
     * With location disabled, the settings check asks for a resolution; a cancelled result keeps
     * tracking off, and only RESULT_OK starts it.
     */
    @Test
    public void locationOffStartsTheResolutionAndItsResultStartsTracking() {
        shadowOf(activityApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setLocationEnabled(false);
        MainActivity activity = start();

        click(activity, R.id.location_button);
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(resolution);
        assertEquals(View.VISIBLE, activity.geotrackingStopped.getVisibility());

        activity.onActivityResult(resolution.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.geotrackingStopped.getVisibility());
        activity.onActivityResult(resolution.requestCode, Activity.RESULT_OK, null);
        assertEquals(View.GONE, activity.geotrackingStopped.getVisibility());
    }

    /**
     * Without the permission, the first click only requests it. The grant is set in the shadow
     * before the result is delivered so the later steps see it, and the delivered result then
     * carries on to tracking.
     */
    @Test
    public void missingPermissionIsAskedForAndGrantingItGoesOn() {
        shadowOf(locationManager).setLocationEnabled(true);
        MainActivity activity = start();

        click(activity, R.id.location_button);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertEquals(View.VISIBLE, activity.geotrackingStopped.getVisibility());

        shadowOf(activityApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.geotrackingStopped.getVisibility());
    }

    private static android.app.Application activityApp() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the login form, fills it and submits. The wait ends when a newer dialog that is not a
     * progress dialog appears, which is an alert, or when the login has gone through; the latest
     * dialog is returned either way.
     */
    private android.app.Dialog submitLogin(MainActivity activity, String email, String password) {
        click(activity, R.id.settings_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || UserLoginManager.isLogged(activity));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The server holds an account with id 7 and one database labelled Shop. The hook runs on every
     * bus event and latches true once a Progress event finds the overlay visible, showing the sync
     * ran under it.
     */
    @Test
    public void loginFromSettingsStoresUserAndDatabasesThenSyncsTheCurrentOneUnderTheOverlay() throws Exception {
        support.server().addAccount("ann@example.com", "secret", 7).addDatabase("shop", "Shop", "S1");
        MainActivity activity = start();
        View overlay = activity.findViewById(R.id.progress_overlay);
        boolean[] shownDuringSync = {false};
        support.onEvent = e -> shownDuringSync[0] |= e instanceof SynconeEvents.Progress && overlay.getVisibility() == View.VISIBLE;

        submitLogin(activity, "ann@example.com", "secret");
        // After Success, the looper runs work due within the next second so the overlay has been
        // hidden before the checks.
        support.await(SynconeEvents.Success.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("7", activity.codiceLettore.getText().toString());
        Database current = DatabaseManager.getCurrentDatabase(activity);
        assertEquals("Shop", current.label);
        // A non-null last sync shows the sync started by the login reached the chosen database.
        assertNotNull(current.getLastSync(activity));
        assertTrue(shownDuringSync[0]);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /**
     * A wrong password and an empty one each produce their own alert text, and neither logs in;
     * the first alert is dismissed so the second submitLogin waits for a new dialog.
     */
    @Test
    public void wrongPasswordOrEmptyFieldShowsItsAlertAndStaysLoggedOut() throws Exception {
        support.server().addAccount("ann@example.com", "secret", 7);
        MainActivity activity = start();

        android.app.Dialog alert = submitLogin(activity, "ann@example.com", "wrong");
        assertEquals(activity.getString(R.string.INVALID_CREDENTIALS), message(alert));
        alert.dismiss();
        assertEquals(activity.getString(R.string.FIELD_VALIDATION_ERROR), message(submitLogin(activity, "ann@example.com", "")));
        assertFalse(UserLoginManager.isLogged(activity));
    }

    /**
     * Two cloud databases come with the login and a local one is added, with alpha made current;
     * sorted, alpha comes first, hence checked position 0.
     */
    @Test
    public void settingsWhenLoggedInPicksTheCurrentDatabaseAndLogsOut() {
        login(support.context, 7, "[{\"name\":\"alpha\",\"label\":\"Alpha\",\"size\":\"0\"},{\"name\":\"beta\",\"label\":\"Beta\",\"size\":\"0\"}]");
        Database local = new Database();
        local.name = "notes";
        local.label = "Notes";
        local.local = true;
        DatabaseManager.updateDatabases(support.context, Collections.singletonList(local), false, false);
        DatabaseManager.setCurrentDatabase(support.context, "alpha");
        MainActivity activity = start();

        click(activity, R.id.settings_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(0, list.getCheckedItemPosition());
        // Picking beta makes it current and syncs it; no server is started in this test, so the
        // sync ends in an Error event.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("beta", DatabaseManager.getCurrentDatabase(activity).name);
        support.await(SynconeEvents.Error.class);

        // Logout clears the user and drops the cloud databases, leaving only the local one.
        click(activity, R.id.settings_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(UserLoginManager.getUser(activity));
        assertEquals(Collections.singleton("notes"), DatabaseManager.getDatabases(activity).keySet());
    }
}
