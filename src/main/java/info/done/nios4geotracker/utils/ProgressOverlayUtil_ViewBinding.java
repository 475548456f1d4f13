/*
 * Fills the overlay helper's progress bar, message view and fade duration from a view tree and a
 * resource, and clears the two view references again on unbind. The constructor fails when either
 * view id is missing or belongs to a view of another type.
 */
package info.done.nios4geotracker.utils;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.done.nios4geotracker.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProgressOverlayUtil_ViewBinding implements Unbinder {
    private ProgressOverlayUtil target;

    public ProgressOverlayUtil_ViewBinding(ProgressOverlayUtil target, View source) {
        this.target = target;

        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", MaterialProgressBar.class);
        target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
        target.animationDuration = source.getContext().getResources().getInteger(R.integer.overlay_fade_duration);
    }

    @Override
    public void unbind() {
        ProgressOverlayUtil target = this.target;
        // Unbinding a second time throws, since the first call clears the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the view references are dropped; animationDuration stays set.
        target.progressBar = null;
        target.message = null;
    }
}
