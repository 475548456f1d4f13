/*
 * Checks the derived values of SynconeEvents: the overall bar fraction a Progress gives for each
 * step and its counts, and the message an Error gives for an HTTP code or an exception, including
 * the connectivity check for I/O errors.
 */
package info.done.syncone;

import android.content.Context;
import android.net.ConnectivityManager;

import info.done.nios4geotracker.R;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SynconeEventsTest {

    /**
     * Builds a Progress from a step and its counts and returns its overall fraction between 0 and
     * 1.
     */
    private static float bar(SynconeEvents.Progress.Step step, long progress, long total) {
        return new SynconeEvents.Progress(step, progress, total).getProgressBar();
    }

    @Test
    public void progressBarAdvancesStepByStep() {
        assertEquals(0.1f, new SynconeEvents.Progress(SynconeEvents.Progress.Step.REQUEST_BUILT).getProgressBar(), 1e-6);
        assertEquals(0.2f, bar(SynconeEvents.Progress.Step.REQUEST_SENT, 0, 0), 1e-6);
        // Receiving runs from 0.2 to 0.3, so 5 of 10 gives 0.25. An unknown total of -1 counts as
        // the end of the step, 0.3.
        assertEquals(0.25f, bar(SynconeEvents.Progress.Step.REQUEST_RECEIVING, 5, 10), 1e-6);
        assertEquals(0.3f, bar(SynconeEvents.Progress.Step.REQUEST_RECEIVING, 5, -1), 1e-6);
        // Tables at 1 of 2 give 0.35, and fields at 3 of 2 give 0.5, so a count above its total is
        // capped at the step's end. Records at 30 of 60 give 0.75.
        assertEquals(0.35f, bar(SynconeEvents.Progress.Step.SYNC_TABLES, 1, 2), 1e-6);
        assertEquals(0.5f, bar(SynconeEvents.Progress.Step.SYNC_FIELDS, 3, 2), 1e-6);
        assertEquals(0.75f, bar(SynconeEvents.Progress.Step.SYNC_RECORDS, 30, 60), 1e-6);
        // A zero total counts as finished instead of dividing by zero.
        assertEquals(1f, bar(SynconeEvents.Progress.Step.SYNC_RECORDS, 0, 0), 1e-6);
    }

    @Test
    public void errorMessagesFollowTheCodeOrTheException() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(c.getString(R.string.INVALID_CREDENTIALS), new SynconeEvents.Error(401).getErrorMessage(c));
        assertEquals(c.getString(R.string.LIMITE_TABELLE_SYNC_ERROR), new SynconeEvents.Error(413).getErrorMessage(c));
        assertEquals(c.getString(R.string.DB_SCADUTO_SYNC_ERROR), new SynconeEvents.Error(420).getErrorMessage(c));
        // A code with no message of its own falls back to the generic one.
        assertEquals(c.getString(R.string.GENERIC_ERROR_MSG), new SynconeEvents.Error(500).getErrorMessage(c));
        // A Localized exception supplies its own string resource, while any other non-I/O
        // exception gets the generic message.
        assertEquals(c.getString(R.string.NOT_A_PACKAGE),
                new SynconeEvents.Error(new SynconeException.Localized("m", R.string.NOT_A_PACKAGE)).getErrorMessage(c));
        assertEquals(c.getString(R.string.GENERIC_ERROR_MSG), new SynconeEvents.Error(new IllegalStateException()).getErrorMessage(c));

        SynconeEvents.Error io = new SynconeEvents.Error(new IOException());
        assertEquals(c.getString(R.string.ERR_UNABLE_TO_CONNECT), io.getErrorMessage(c));
        // The same IOException's message depends on connectivity at the time it is asked for: with
        // no active network it reads not connected instead of unable to connect.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(c.getString(R.string.ERR_NOT_CONNECTED), io.getErrorMessage(c));
    }
}
