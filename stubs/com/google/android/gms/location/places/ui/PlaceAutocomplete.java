package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Places' PlaceAutocomplete (Google Play services cannot run here). The search
 * screen is the host's: it is asked for with the action below, and answers with the chosen place's
 * coordinates as the double extras "latitude" and "longitude", or with an error code as "status".
 */
public final class PlaceAutocomplete {

    public static Place getPlace(Context context, Intent data) {
        return new Place(new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0)));
    }

    public static Status getStatus(Context context, Intent data) {
        return new Status(data.getIntExtra("status", 0), null);
    }

    public static final class IntentBuilder {
        private final int mode;
        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        /**
         * Never throws here, unlike Play services, which throws when Play services is missing or
         * needs repair.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
            intent.putExtra("mode", mode);
            if (filter != null)
                intent.putExtra("country", filter.country).putExtra("type", filter.typeFilter);
            return intent;
        }
    }
}
