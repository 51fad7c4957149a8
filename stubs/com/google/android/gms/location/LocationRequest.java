// Stand-in for Google Play services' location API: a request for updates, kept as a LocationRequestCompat.
package com.google.android.gms.location;

import androidx.core.location.LocationRequestCompat;

public final class LocationRequest {
    final LocationRequestCompat request;

    private LocationRequest(LocationRequestCompat request) {
        this.request = request;
    }

    public static final class Builder {
        private final LocationRequestCompat.Builder builder;

        public Builder(int priority, long intervalMillis) {
            builder = new LocationRequestCompat.Builder(intervalMillis).setQuality(priority);
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            builder.setMinUpdateIntervalMillis(millis);
            return this;
        }

        // LocationManager's GPS provider gives only accurate fixes, so there is nothing to wait for.
        public Builder setWaitForAccurateLocation(boolean wait) {
            // Play services holds back early low-accuracy fixes when this is true; here the flag
            // is ignored.
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(builder.build());
        }
    }
}
