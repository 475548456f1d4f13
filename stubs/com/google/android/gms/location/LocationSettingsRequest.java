// Stand-in for Google Play services' location API (play-services-location), whose settings check
// needs the Play services app that no machine here has: only what the app calls.
package com.google.android.gms.location;

/**
 * The location requests whose settings are to be checked; the stand-in's check answers from the
 * device's location switch alone, so nothing of them is kept.
 */
public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        /**
         * Dropped here; Play services keeps this flag.
         */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
