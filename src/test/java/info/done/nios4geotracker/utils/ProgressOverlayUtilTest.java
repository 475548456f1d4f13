/*
 * Checks ProgressOverlayUtil on a plain activity. Constructing it hides the view, and show makes
 * the view visible with a message and holds a wake lock. Setting a percent reveals the progress
 * bar, and state saved to a Bundle restores into a second overlay. Hide and unbind finally hide
 * the view and release the lock.
 */
package info.done.nios4geotracker.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProgressOverlayUtilTest {

    private final Activity c = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void showsProgressHidesAndComesBackFromSavedState() {
        FrameLayout view = new FrameLayout(c);
        c.setContentView(view);
        ProgressOverlayUtil overlay = new ProgressOverlayUtil(c, view);
        // Constructing the overlay already hides the view it wraps.
        assertEquals(View.GONE, view.getVisibility());

        overlay.show("Syncing");
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Syncing", overlay.message.getText().toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The bar stays hidden until a percent is set.
        assertEquals(View.GONE, overlay.progressBar.getVisibility());
        overlay.setProgressPercent(12.5f);
        // The bar's progress is the percent times ten: 12.5 becomes 125.
        assertEquals(125, overlay.progressBar.getProgress());
        assertEquals(View.VISIBLE, overlay.progressBar.getVisibility());

        Bundle state = overlay.saveInstanceState();
        ProgressOverlayUtil restored = new ProgressOverlayUtil(c, new FrameLayout(c));
        restored.restoreInstanceState(state);
        assertTrue(restored.isVisible());
        assertEquals("Syncing", restored.message.getText().toString());
        assertEquals(125, restored.progressBar.getProgress());

        overlay.hide();
        // Hiding is not immediate, so the main looper is advanced one second before the view is
        // checked as gone.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(overlay.isVisible());
        overlay.unbind();
        restored.unbind();
        // Both overlays are unbound before the latest wake lock is checked as released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
