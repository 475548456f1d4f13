// Stand-in for Google Play services' location API (play-services-location), whose settings check
// needs the Play services app that no machine here has: only what the app calls.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {

    private LocationServices() {
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
