/*
 * Builds MainActivity and prints the resource name and text of five views, marking those not
 * shown. It then renders the whole window into target/main-screen.png and destroys the activity.
 * NATIVE graphics mode makes drawing produce real pixels.
 */
package info.done.nios4geotracker.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import info.done.nios4geotracker.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): Robolectric plays the host, builds the main screen, prints what its
 * views show and saves a screenshot to target/main-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenExample {

    @Test
    public void showMainScreen() throws Exception {
        // visible() attaches the window, so the decor view has a laid-out size before it is drawn.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity activity = controller.get();
        // Every id must name a view that is a TextView, or the assignment below fails with a
        // ClassCastException.
        int[] ids = {R.id.lettore, R.id.geotracking_stopped, R.id.location, R.id.location_button, R.id.settings_button};
        for (int id : ids) {
            TextView view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": \"" + view.getText() + "\""
                    + (view.isShown() ? "" : " (hidden)"));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }
}
