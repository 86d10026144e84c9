package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/** Stand-in for Google Play services' LocationSettingsResult. */
public final class LocationSettingsResult {
    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
