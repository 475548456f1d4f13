/*
 * Drives one screen from two buttons and the event bus. Tracking runs button, then permission
 * request, then location-settings check, then GPS updates. The permission and settings answers
 * come back through onRequestPermissionsResult and onActivityResult. The tracking flag decides
 * between starting and stopping and redraws the banner and icon. The settings button opens either
 * a login form or a database picker, and both end by syncing the current database. Login changes
 * and sync start, progress, completion and errors arrive as main-thread events, received only
 * between onStart and onStop.
 */
package info.done.nios4geotracker.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import info.done.nios4geotracker.R;
import info.done.nios4geotracker.master.Database;
import info.done.nios4geotracker.master.DatabaseManager;
import info.done.nios4geotracker.master.MasterWS;
import info.done.nios4geotracker.master.User;
import info.done.nios4geotracker.master.UserLoginManager;
import info.done.nios4geotracker.utils.GeoUtils;
import info.done.nios4geotracker.utils.ProgressOverlayUtil;
import info.done.nios4geotracker.utils.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The main screen: the logged-in user's code, geotracking started and stopped by the location
 * button, and the account settings (login, database choice, logout) behind the settings button.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {

    /**
     * Request codes that tell the permission answer and the location-settings answer apart when
     * they come back to onRequestPermissionsResult and onActivityResult; the two values must stay
     * distinct.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    private static final int REQUEST_LOCATION_SETTINGS = 2;
    /**
     * Ten-second interval: it builds the LocationRequest that is checked against the device
     * settings, and startTracking reads it back as the minimum time between GPS updates.
     */
    private static final long LOCATION_INTERVAL_MS = 10000;
    /**
     * Bundle key under which the progress overlay's own state is saved and restored.
     */
    private static final String STATE_PROGRESS_OVERLAY = "progress_overlay";

    /**
     * Package-visible views that the screen fills in and the tests read directly: the user's code,
     * the stopped banner, the icon and the last fix.
     */
    TextView codiceLettore;
    ImageView locationIcon;
    View geotrackingStopped;
    View lastLocationWrapper;
    TextView locationText;

    private Unbinder unbinder;
    private ProgressOverlayUtil progressOverlay;
    private LocationRequest locationRequest;
    /**
     * True only between startTracking and stopTracking; it picks what the location button does and
     * keeps removeUpdates from running when nothing was registered.
     */
    private boolean tracking = false;

    /**
     * Restores the overlay before anything can show it, so an overlay visible before a recreate
     * comes back. A current database is chosen at once so a later sync has one to use, and
     * showTracking draws the stopped state because tracking starts false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        unbinder = ButterKnife.bind(this);
        progressOverlay = new ProgressOverlayUtil(this, findViewById(R.id.progress_overlay));
        if (savedInstanceState != null) {
            progressOverlay.restoreInstanceState(savedInstanceState.getBundle(STATE_PROGRESS_OVERLAY));
        }
        locationRequest = new LocationRequest.Builder(LOCATION_INTERVAL_MS).build();
        DatabaseManager.setCurrentDatabaseLastUsedOrAny(this);
        showTracking();
    }

    /**
     * Events are received only while started, so login changes made while stopped are missed;
     * showUser redraws from UserLoginManager each time the screen comes back.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        showUser();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(STATE_PROGRESS_OVERLAY, progressOverlay.saveInstanceState());
    }

    /**
     * Stops GPS updates before the views are unbound, so the activity is not left registered as a
     * location listener after it is gone.
     */
    @Override
    protected void onDestroy() {
        stopTracking();
        progressOverlay.unbind();
        unbinder.unbind();
        super.onDestroy();
    }

    /**
     * Shows the user id as text, or the not-logged-in string when UserLoginManager has no user.
     */
    private void showUser() {
        User user = UserLoginManager.getUser(this);
        codiceLettore.setText(user != null ? String.valueOf(user.id) : getString(R.string.NOT_LOGGED_IN));
    }

    /**
     * The stopped banner is visible exactly when tracking is false, and the icon switches between
     * on and off to match.
     */
    private void showTracking() {
        ViewUtils.setVisibility(geotrackingStopped, !tracking);
        locationIcon.setImageResource(tracking ? R.drawable.ic_location_on : R.drawable.ic_location_off);
    }

    /*********************************************************************************
            Geotracking
     *********************************************************************************/

    void locationButton() {
        // Three outcomes: a running tracker is stopped; without fine-location permission the
        // system is asked and the flow resumes in onRequestPermissionsResult; with it the device
        // settings are checked, which may start tracking.
        if (tracking) {
            stopTracking();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        } else {
            checkLocationSettings();
        }
    }

    /**
     * Only the first result is read because exactly one permission is requested; a denial, or an
     * empty result from a cancelled request, leaves tracking stopped with no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationSettings();
        }
    }

    /**
     * Asks GeoUtils whether the device settings meet locationRequest. On success tracking starts
     * at once; when the settings can be fixed, the system dialog is launched and its answer
     * arrives in onActivityResult under REQUEST_LOCATION_SETTINGS.
     */
    private void checkLocationSettings() {
        GeoUtils.checkLocationSettings(this, locationRequest, new GeoUtils.CheckLocationSettingsCallback() {
            @Override
            public void onSuccess() {
                startTracking();
            }

            @Override
            public void onResolutionRequired(ResolvableApiException e) {
                try {
                    e.startResolutionForResult(MainActivity.this, REQUEST_LOCATION_SETTINGS);
                } catch (IntentSender.SendIntentException ignore) {
                    // tracking stays stopped
                }
            }

            @Override
            public void onResolutionUnavailable() {
                // tracking stays stopped
            }
        });
    }

    /**
     * Any result other than RESULT_OK, such as the user cancelling the settings dialog, leaves
     * tracking stopped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOCATION_SETTINGS && resultCode == RESULT_OK) {
            startTracking();
        }
    }

    /**
     * Reached only after the permission check or grant, which is why the lint warning is
     * suppressed. Updates come from the GPS provider alone, with minimum distance 0 so only time
     * limits them, no more often than about every 10000 ms. The flag is set after registering so
     * showTracking draws the running state.
     */
    @SuppressLint("MissingPermission")
    private void startTracking() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationRequest.getIntervalMillis(), 0, this);
        tracking = true;
        showTracking();
    }

    /**
     * Guarded by the flag, so a second call, or onDestroy without a running tracker, does nothing.
     */
    private void stopTracking() {
        if (tracking) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            tracking = false;
            showTracking();
        }
    }

    /**
     * Reveals the last-fix area on the first fix and shows latitude and longitude to six decimals
     * above the fix time; for example, a latitude of 45.4642035 prints as 45.464204. The default
     * locale is used, so the decimal separator follows the device.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        ViewUtils.setVisibility(lastLocationWrapper, true);
        locationText.setText(String.format(Locale.getDefault(), "%.6f, %.6f\n%s",
                location.getLatitude(), location.getLongitude(),
                SynconeCampoView.dateAndTimeFormat(true, true).format(new Date(location.getTime()))));
    }

    /*********************************************************************************
            Account
     *********************************************************************************/

    void settingsButton() {
        // Logged-in users get the database picker, which also holds logout; others get the login
        // form.
        if (UserLoginManager.isLogged(this)) {
            showDatabases();
        } else {
            showLogin();
        }
    }

    /**
     * The fields are read when the positive button is pressed, not when the form is built; there
     * is no cancel button, and dismissing the dialog sends nothing.
     */
    private void showLogin() {
        View form = getLayoutInflater().inflate(R.layout.dialog_login, null);
        final EditText email = form.findViewById(R.id.email);
        final EditText password = form.findViewById(R.id.password);
        new AlertDialog.Builder(this)
                .setTitle(R.string.LOGIN)
                .setView(form)
                .setPositiveButton(R.string.LOGIN, (dialog, which) -> login(email.getText().toString(), password.getText().toString()))
                .show();
    }

    /**
     * On success the answer is stored as the user and their database list. A current database is
     * chosen again because the list may have changed, and that database is synced. Failures are
     * left to MasterWS, which in the tests shows an alert for wrong or empty credentials.
     */
    private void login(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // No logout kick: a wrong password shows its alert.
        new MasterWS(this, true, true, false) {
            @Override
            public void onSuccess(String action, JSONObject content) {
                UserLoginManager.update(MainActivity.this, new Gson().fromJson(content.toString(), UserLoginManager.LoginResponse.class));
                DatabaseManager.setCurrentDatabaseLastUsedOrAny(MainActivity.this);
                syncCurrentDatabase();
            }
        }.request("login", params);
    }

    /**
     * Lists the databases returned under the seed filter in Database's natural order and
     * preselects the current one by name. checked stays -1, so nothing is preselected, when there
     * is no current database or it is not in the list. Picking an item makes it current, syncs it
     * and closes the dialog.
     */
    private void showDatabases() {
        final List<Database> databases = new ArrayList<>(DatabaseManager.getDatabasesWithSeedFilter(this).values());
        Collections.sort(databases);
        Database current = DatabaseManager.getCurrentDatabase(this);
        String[] labels = new String[databases.size()];
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = databases.get(i).label;
            if (current != null && current.name.equals(databases.get(i).name)) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.DATABASES)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    DatabaseManager.setCurrentDatabase(this, databases.get(which));
                    syncCurrentDatabase();
                    dialog.dismiss();
                })
                .setNeutralButton(R.string.LOGOUT, (dialog, which) -> UserLoginManager.logout(this))
                .show();
    }

    /**
     * Does nothing when there is no current database, for example after logging in with an empty
     * database list.
     */
    private void syncCurrentDatabase() {
        Syncone syncone = DatabaseManager.getCurrentSyncone(this);
        if (syncone != null) {
            syncone.sync();
        }
    }

    /*********************************************************************************
            Events
     *********************************************************************************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoginChanged(UserLoginManager.UserLoginChanged event) {
        showUser();
    }

    /**
     * Silent syncs run without covering the screen, while onSyncComplete hides the overlay either
     * way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStart(SynconeEvents.Start event) {
        if (!event.isSilent()) {
            progressOverlay.show();
        }
    }

    /**
     * Multiplies the reported value by 100 before passing it on, so 0.25 is passed as 25.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncProgress(SynconeEvents.Progress event) {
        progressOverlay.setProgressPercent(event.getProgressBar() * 100);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncComplete(SynconeEvents.Complete event) {
        progressOverlay.hide();
    }

    /**
     * Shows the error text as a plain alert with a single dismiss button; the overlay is left to
     * the other sync events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncError(SynconeEvents.Error event) {
        new AlertDialog.Builder(this)
                .setMessage(event.getErrorMessage(this))
                .setPositiveButton(R.string.DISMISS, null)
                .show();
    }
}
