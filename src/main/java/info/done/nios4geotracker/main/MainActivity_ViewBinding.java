/*
 * Binds MainActivity's view fields and click handlers to views looked up in a source view, and
 * clears them again in unbind. The one-argument constructor uses the activity window's decor view
 * as that source. The two-argument constructor fills the target's fields and attaches debouncing
 * click listeners that forward to locationButton and settingsButton. unbind nulls those fields and
 * detaches the listeners. The target and the two clicked views are kept in fields so that unbind
 * can reach them later.
 */
package info.done.nios4geotracker.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4geotracker.R;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    private View view7f0900a4;
    private View view7f0900f9;

    @UiThread
    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        // The findRequired lookups fail when the id is missing from the source, and the quoted
        // text names the member in the error that is raised.
        target.codiceLettore = Utils.findRequiredViewAsType(source, R.id.lettore, "field 'codiceLettore'", TextView.class);
        target.locationIcon = Utils.findRequiredViewAsType(source, R.id.location_icon, "field 'locationIcon'", ImageView.class);
        target.geotrackingStopped = Utils.findRequiredView(source, R.id.geotracking_stopped, "field 'geotrackingStopped'");
        target.lastLocationWrapper = Utils.findRequiredView(source, R.id.last_location_wrapper, "field 'lastLocationWrapper'");
        target.locationText = Utils.findRequiredViewAsType(source, R.id.location, "field 'locationText'", TextView.class);
        view = Utils.findRequiredView(source, R.id.location_button, "method 'locationButton'");
        // The clicked view is kept so that unbind can remove its listener.
        view7f0900a4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.locationButton();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings_button, "method 'settingsButton'");
        view7f0900f9 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.settingsButton();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MainActivity target = this.target;
        // The target is copied to a local before the field is nulled, so the lines below can still
        // clear the activity's fields. A null target means unbind has already run, and the second
        // call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.codiceLettore = null;
        target.locationIcon = null;
        target.geotrackingStopped = null;
        target.lastLocationWrapper = null;
        target.locationText = null;

        view7f0900a4.setOnClickListener(null);
        view7f0900a4 = null;
        view7f0900f9.setOnClickListener(null);
        view7f0900f9 = null;
    }
}
