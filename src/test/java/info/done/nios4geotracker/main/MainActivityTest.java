package info.done.nios4geotracker.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import info.done.TestSupport;
import info.done.nios4geotracker.R;
import info.done.nios4geotracker.master.UserLoginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final TestSupport support = new TestSupport();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        support.close();
    }

    private MainActivity start() {
        return controller.setup().get();
    }

    private void login(int id) {
        UserLoginManager.LoginResponse response = new com.google.gson.Gson().fromJson(
                "{\"user\":{\"id\":" + id + ",\"email\":\"a@b.c\",\"token\":\"t\"},\"db\":[]}", UserLoginManager.LoginResponse.class);
        UserLoginManager.update(support.context, response);
    }

    @Test
    public void startShowsTheLoggedInUserAndFollowsLoginAndLogout() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.NOT_LOGGED_IN), activity.codiceLettore.getText().toString());
        assertEquals(View.VISIBLE, activity.geotrackingStopped.getVisibility());
        assertEquals(View.GONE, activity.lastLocationWrapper.getVisibility());

        login(42);
        ShadowLooper.idleMainLooper();
        assertEquals("42", activity.codiceLettore.getText().toString());

        UserLoginManager.logout(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.NOT_LOGGED_IN), activity.codiceLettore.getText().toString());
    }

    @Test
    public void locationButtonStartsAndStopsTracking() {
        shadowOf(support.context.getPackageManager());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) support.context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        MainActivity activity = start();

        activity.findViewById(R.id.location_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.geotrackingStopped.getVisibility());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642035);
        fix.setLongitude(9.189982);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.lastLocationWrapper.getVisibility());
        assertTrue(activity.locationText.getText().toString(), activity.locationText.getText().toString().startsWith("45.464204, 9.189982"));

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        activity.findViewById(R.id.location_button).performClick();
        assertEquals(View.VISIBLE, activity.geotrackingStopped.getVisibility());
    }
}
