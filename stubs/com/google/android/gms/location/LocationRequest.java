// Stand-in for Google Play services' location API (play-services-location), whose settings check
// needs the Play services app that no machine here has: only what the app calls.
package com.google.android.gms.location;

/** How often the app wants location fixes. */
public final class LocationRequest {

    private final long intervalMillis;

    private LocationRequest(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public static final class Builder {

        private final long intervalMillis;

        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        /**
         * Keeps only the interval; Play services also sets a priority.
         */
        public LocationRequest build() {
            return new LocationRequest(intervalMillis);
        }
    }
}
