package com.google.android.gms.location;

/** Stand-in for Google Play services' LocationSettingsRequest and its builder. */
public final class LocationSettingsRequest {

    /**
     * Ignores all settings, which Play services would keep.
     */
    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
