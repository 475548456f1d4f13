/*
 * Switches a view between visible and gone, calling setVisibility only when the state actually
 * changes.
 */
package info.done.nios4geotracker.utils;

import android.view.View;

public final class ViewUtils {

    public static void setVisibility(View view, boolean visible) {
        int newVisibility = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != newVisibility) {
            view.setVisibility(newVisibility);
        }
    }

}
