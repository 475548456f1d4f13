// Stand-in for Google Play services' location API (play-services-location), whose settings check
// needs the Play services app that no machine here has: only what the app calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Lacks the Play services class's own codes.
 */
public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    private LocationSettingsStatusCodes() {
    }
}
