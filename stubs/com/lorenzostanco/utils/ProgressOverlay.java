// Stand-in for the ProgressOverlay class of com.lorenzostanco.utils, which no registry serves: only
// what the app calls, written from its callers.
package com.lorenzostanco.utils;

import android.app.ProgressDialog;
import android.content.Context;

public final class ProgressOverlay {

    private ProgressOverlay() {
    }

    /** Shows a spinning progress dialog that the user cannot cancel, and returns it. */
    public static ProgressDialog show(Context c) {
        ProgressDialog dialog = new ProgressDialog(c);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
