/*
 * Robolectric tests for MasterWS, which builds master-server request URLs and turns server error
 * codes into alerts or logouts, run against a MainActivity that the controller has set up. Each
 * test sets or clears the stored login through UserLoginManager. It then checks either the URL's
 * query or the message of the latest dialog and the login state.
 */
package info.done.nios4geotracker.master;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import info.done.TestSupport;
import info.done.nios4geotracker.R;
import info.done.nios4geotracker.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MasterWSTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own support,
     * controller and activity from these initializers.
     */
    private final TestSupport support = new TestSupport();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void tearDown() {
        // Walks the activity through pause, stop and destroy in the order the lifecycle needs,
        // before support is closed.
        controller.pause().stop().destroy();
        support.close();
    }

    private void login() {
        // Stores a login parsed from JSON with token "tok" and an empty db list, as if the server
        // had answered a login. The token and logout checks depend on it.
        UserLoginManager.update(activity, new Gson().fromJson("{\"user\":{\"email\":\"a@b.c\",\"token\":\"tok\"},\"db\":[]}",
                UserLoginManager.LoginResponse.class));
    }

    private static String alert() {
        // Reads the message text of the most recent dialog, which an AlertDialog keeps in
        // android.R.id.message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void urlHasTheDefaultsTheStoredTokenAndLeavesNullsOut() {
        login();
        Map<String, String> params = new HashMap<>();
        params.put("lang", "it");
        // A null value, which getURL has to leave out rather than add as a key.
        params.put("skip", null);
        Uri url = new MasterWS(activity).getURL("login", params).build();
        assertEquals("login", url.getQueryParameter("action"));
        assertEquals(activity.getString(R.string.config_system), url.getQueryParameter("system"));
        assertEquals("it", url.getQueryParameter("lang"));
        assertEquals("tok", url.getQueryParameter("token"));
        assertFalse(url.getQueryParameterNames().contains("skip"));
        // Clearing the query leaves only scheme, host and path, which must equal the configured
        // master URL, so every parameter goes into the query.
        assertEquals(activity.getString(R.string.config_master_url), url.buildUpon().clearQuery().build().toString());

        UserLoginManager.logout(activity);
        // After logout no token is stored, and a null params map is accepted, giving a URL with no
        // token parameter.
        assertNull(new MasterWS(activity).getURL("login", null).build().getQueryParameter("token"));
    }

    @Test
    public void errorsShowTheirMessageAndTellDismissListeners() {
        List<String> dismissed = new ArrayList<>();
        // The listener records each dismissed error's code, so both the dismissals and their order
        // can be checked.
        MasterWS ws = new MasterWS(activity).addErrorMessageDismissListener((code, message) -> dismissed.add(code));
        ws.onError("login", "already_used", "m");
        assertEquals(activity.getString(R.string.already_used), alert());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismiss listener runs through the main looper, so the looper is idled before the
        // list is read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("already_used"), dismissed);

        ws.onError("login", "no_such_code", "m");
        // An unknown code falls back to the generic error message.
        assertEquals(activity.getString(R.string.GENERIC_ERROR_MSG), alert());
        // Cancelling the dialog also counts as a dismissal and reports its code, just as the
        // positive button does.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("already_used", "no_such_code"), dismissed);
    }

    @Test
    public void notLoggedLogsOutWhenItKicksElseAlerts() {
        login();
        Dialog before = ShadowDialog.getLatestDialog();
        // With the one-argument constructor, not_logged logs the user out and shows no new dialog,
        // as the unchanged latest dialog proves.
        new MasterWS(activity).onError("sync", "not_logged", "m");
        assertFalse(UserLoginManager.isLogged(activity));
        assertEquals(before, ShadowDialog.getLatestDialog());

        login();
        // With these constructor flags the same code shows INVALID_CREDENTIALS instead and leaves
        // the login in place.
        new MasterWS(activity, true, true, false).onError("sync", "not_logged", "m");
        assertEquals(activity.getString(R.string.INVALID_CREDENTIALS), alert());
        assertTrue(UserLoginManager.isLogged(activity));
    }
}
