/*
 * Lets the user pick an address on a map and returns it to the caller as result extras. The
 * address can come from a device location fix, a map drag or a place search. Once the Play
 * services client connects, startLocationFlow checks both location permissions, and
 * requestLocation makes sure GPS is on and starts fused location updates. The first accepted fix
 * moves the camera and starts a GeocodeTask, which reverse geocodes on a background thread. Back
 * on the UI thread, it fills the shared address fields only if the place maps to one of
 * LandingPage.operatingCities. Answers to the permission prompt, the GPS prompt and the place
 * search come back through firstCode, secondCode and thirdCode.
 */
package com.talvinex.loader.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.loaderuser.R;
import com.talvinex.loader.Utils.CallbackHolder;
import com.talvinex.loader.Utils.PermissionUtils;
import com.talvinex.loader.Utils.UiUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetLocation extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        GoogleMap.OnCameraMoveStartedListener,
        OnMapReadyCallback,
        CallbackHolder.Callback {

    /**
     * As an inner class it reads and writes the activity's fields directly. doInBackground stores
     * the coordinates, while onPreExecute and the failure paths clear them. handleAddressResult
     * fills the fields that onClick later returns. reverseGeocode cancels a running task before it
     * starts a new one.
     */
    public class GeocodeTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            // The raw-typed task gets its parameters as Object[]. reverseGeocode passes a Double[]
            // as the whole varargs array, so the runtime type is Double[] and the cast holds, with
            // latitude first and longitude second.
            return geocode((Double[]) objects);
        }

        protected List<Address> geocode(Double... params) {
            // This runs on the background thread after onPreExecute has zeroed the coordinates, so
            // latitude and longitude end up matching the point being looked up.
            latitude = params[0];
            longitude = params[1];
            Geocoder geocoder;
            List<Address> addresses = null;
            geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            try {
                // Call the synchronous getFromLocation() method by passing in the lat/long values
                addresses = geocoder.getFromLocation(params[0], params[1], 1);
            } catch (IOException e) {
            }
            // The result is null when the lookup throws IOException, and the Geocoder may also
            // return an empty list; handleAddressResult treats both as failure.
            return addresses;
        }

        /**
         * Runs on the UI thread through onPostExecute. Success needs a first address with at least
         * one line, a non-null country and a city matched against LandingPage.operatingCities.
         * Every failure path leaves subCity null, so the set-address button will not return a
         * result.
         */
        protected void handleAddressResult(List<Address> addresses) {

            super.onPostExecute(addresses);
            // While paused, the result is dropped. subCity stays null from onPreExecute, so
            // nothing from this lookup can be returned.
            if (paused) {
                return;
            }
            if (addresses == null || addresses.size() == 0) {
                clearAddress();
                UiUtils.showAlert(context, "Unable to get address for your location, please try again");
            } else {

                try {
                    Address address = addresses.get(0);
                    // Join all lines of the address
                    int numLines = address.getMaxAddressLineIndex();
                    if (numLines < 0) {
                        UiUtils.showAlert(context, "Unable to get address for your location, please try again");
                        return;
                    } else {
                        for (int i = 0; i <= numLines; ++i) {
                            addressBuilder.append(address.getAddressLine(i)).append(" ");
                        }
                    }

                    // Any of these may be null. Only country and subCity decide success; a missing
                    // state or postal code becomes "NA" in onClick.
                    postalCode = address.getPostalCode();
                    subCity = address.getSubAdminArea();
                    state = address.getAdminArea();
                    country = address.getCountryName();

                    if (country == null) {
                        clearAddress();
                        UiUtils.showAlert(context, "Unable to get address for your location, please try again");
                        return;
                    }
                    if (subCity == null) {
                        // With no sub-admin area, the lowercased joined address is searched for
                        // the first operating city it contains, in list order. For example, if the
                        // list holds "pune" and the text reads "12 mg road pune maharashtra ",
                        // subCity becomes "pune".
                        String addressString = addressBuilder.toString().toLowerCase();
                        for (int i = 0; i < LandingPage.operatingCities.size(); ++i) {
                            if (addressString.contains(LandingPage.operatingCities.get(i))) {
                                subCity = LandingPage.operatingCities.get(i);
                                break;
                            }
                        }
                        if (subCity == null) {
                            clearAddress();
                            UiUtils.showAlert(context, "Unable to get address for your location, please try again");
                            return;
                        }
                    } else if (!LandingPage.operatingCities.contains(subCity.toLowerCase())) {
                        // Replace the sub city with the served city it contains, if any
                        String sub = null;
                        // For example, "Pune District" lowercased is not itself in the list but
                        // contains "pune", so in this branch the stored value becomes the list
                        // entry rather than the geocoder's spelling.
                        for (int i = 0; i < LandingPage.operatingCities.size(); ++i) {
                            if (subCity.toLowerCase().contains(LandingPage.operatingCities.get(i))) {
                                sub = LandingPage.operatingCities.get(i);
                                break;
                            }
                        }
                        // Null here means the place resolved but no served city matched, which
                        // gets its own message instead of the generic lookup failure.
                        subCity = sub;
                        if (subCity == null) {
                            clearAddress();
                            UiUtils.showAlert(context, "We don't provide services for your location yet.");
                            return;
                        }
                    }
                    ((TextView) findViewById(R.id.getlocation_address)).setText(addressBuilder.toString());
                } catch (Exception e) {
                    // Any runtime exception in the steps above ends in the same cleared state and
                    // alert as the other failures.
                    clearAddress();
                    UiUtils.showAlert(context, "Unable to get address for your location, please try again");
                    return;
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            handleAddressResult((List<Address>) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing before the lookup starts stops a stale subCity from being returned by the
            // set-address button while this task runs.
            clearAddress();
            ((TextView) findViewById(R.id.getlocation_address)).setText("");
        }
    }

    /**
     * Built and connected in onCreate and disconnected on back and on set address. The autodetect
     * button and the settings checks reconnect it when needed.
     */
    private GoogleApiClient apiClient;
    /**
     * Assigned in onMapReady after setupMap asks for the map.
     */
    private GoogleMap map;
    /**
     * Built once, lazily, on the first requestLocation call. checkLocationSettings reads it and is
     * only reached after that call.
     */
    private LocationRequest locationRequest;
    private GeocodeTask geocodeTask;
    /**
     * Null means requestLocation has not run yet; it sets this and locationRequest together.
     */
    private LocationManager locationManager = null;

    /**
     * Filled by handleAddressResult and reset by clearAddress. onClick treats a non-null subCity
     * as the sign of a usable address.
     */
    private String subCity = null, state = null, country = null, postalCode = null;
    /**
     * Written by GeocodeTask on the background thread and zeroed by clearAddress.
     */
    private double latitude, longitude;

    /**
     * paused mirrors onPause and onResume for handleAddressResult. dragged is set when a gesture
     * starts moving the camera and consumed by onCameraIdle.
     */
    private boolean paused = false, dragged = false;
    /**
     * Holds the joined address lines. It is created in onCreate and reused, and clearAddress
     * empties it in place.
     */
    private StringBuilder addressBuilder;
    private Context context;
    /**
     * Request codes: firstCode for the permission prompt, secondCode for the GPS settings prompt
     * and thirdCode for the place search. They are matched in onRequestPermissionsResult and
     * onActivityResult.
     */
    private final int firstCode = 1, secondCode = 2, thirdCode = 3;

    /**
     * These controls get this activity as their listener only once both location permissions are
     * granted.
     */
    private void setClickListeners() {
        findViewById(R.id.getlocation_autodetect_location).setOnClickListener(this);
        findViewById(R.id.getlocation_set_address).setOnClickListener(this);
        findViewById(R.id.getlocation_current_location).setOnClickListener(this);
        findViewById(R.id.getlocation_address_holder).setOnClickListener(this);
    }

    private void setupMap() {
        // getMapAsync delivers the map later in onMapReady, so this check only skips the request
        // once the map has arrived.
        if (map == null) {
            SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.getlocation_map);
            mapFrag.getMapAsync(this);
            mapFrag.getView();
        }
    }

    private void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous; the location flow starts in onConnected.
        apiClient.connect();
    }

    /**
     * With GPS off, it hands off to checkLocationSettings and returns. The settings callback or
     * onActivityResult later calls startLocationFlow, which comes back here. Updates start only
     * when both permissions are held.
     */
    private void requestLocation() {
        if (locationManager == null) {
            createLocationRequest();
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }
        // Get GPS status
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isGPSEnabled) {
            checkLocationSettings();
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    private void createLocationRequest() {
        // High accuracy at a one-second interval. onLocationChanged removes the updates after the
        // first fix it accepts.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
    }

    private void requestLocationPermission() {
        // firstCode routes the user's answer to onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                firstCode);
    }

    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(apiClient, locationSettingsRequest);

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All Location settings are satisfied. You can initialize location requests here.
                        if (!apiClient.isConnected()) {
                            // A reconnect also triggers onConnected, which starts the flow as
                            // well.
                            apiClient.reconnect();
                        }
                        startLocationFlow();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        try {
                            // The user's answer to the dialog comes back to onActivityResult under
                            // secondCode.
                            status.startResolutionForResult(GetLocation.this, secondCode);
                        } catch (IntentSender.SendIntentException e) {
                            //Failed to show dialog
                            showErrorDialog("Not able to switch on GPS of your device, " +
                                    "please switch it on manually.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                        showErrorDialog("Not able to switch on GPS of your device, " +
                                "please switch it on manually.");
                        break;

                }
            }
        });
    }

    private void clearAddress() {
        postalCode = null;
        subCity = null;
        state = null;
        country = null;
        // The builder is emptied in place rather than replaced, so every reference to it stays
        // valid.
        addressBuilder.setLength(0);
        latitude = 0;
        longitude = 0;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        double lati = location.getLatitude(), longi = location.getLongitude();
        // A coordinate of exactly 0 counts as no fix yet. The first fix with both coordinates
        // nonzero stops updates, centres the map at zoom 16 and geocodes that point, so each
        // requestLocation gives one lookup.
        if (lati != 0 && longi != 0) {
            stopLocationUpdates();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(new LatLng(lati, longi)).zoom(16).build()));
            reverseGeocode(lati, longi);
        }
    }

    private void reverseGeocode(double lat, double longt) {
        if (geocodeTask != null && geocodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a lookup
            // that has been replaced never writes the address fields.
            geocodeTask.cancel(true);
        }
        geocodeTask = null;
        geocodeTask = new GeocodeTask();
        geocodeTask.execute(new Double[]{lat, longt});
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs after every successful connect or reconnect, including the ones triggered by the
        // settings flow and the autodetect button.
        startLocationFlow();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.map.getUiSettings().a(false);
        this.map.getUiSettings().b(false);
        // Camera-move callbacks set dragged, which onCameraIdle reads.
        this.map.setOnCameraMoveStartedListener(this);
    }

    public void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        builder.setMessage(message);
        // The dialog can only be closed with OK, which also leaves the screen through
        // onBackPressed, so every error shown here ends the activity.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        builder.create().show();

    }

    @Override
    public void onCameraMoveStarted(int i) {
        // Any reason other than 1 leaves dragged unchanged, so the camera moves made with
        // moveCamera in this class do not start a lookup on their own.
        switch (i) {
            case 0:
                long start = System.currentTimeMillis();
                break;

            // Case 1 matches GoogleMap.REASON_GESTURE: a user's drag has begun, and onCameraIdle
            // geocodes the camera target where it ends.
            case 1:
                long now = System.currentTimeMillis();
                if (now - 0 > 100) {
                    dragged = true;
                }
                break;
        }
    }

    @Override
    public void onCameraIdle() {
        if (dragged) {
            // Resetting dragged first means one drag gives one lookup, of the point under the
            // camera centre.
            dragged = false;
            LatLng ltln = map.getCameraPosition().target;
            double lati = ltln.latitude, longi = ltln.longitude;
            reverseGeocode(lati, longi);
        }
    }

    protected void startLocationFlow() {
        // The permission prompt is shown when either permission is missing, since requestLocation
        // needs both. Its answer arrives in onRequestPermissionsResult with firstCode, which
        // repeats the else branch.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            requestLocationPermission();
        } else {
            // The flow can run more than once, for example after a reconnect, so these steps may
            // repeat. setupMap skips its request once the map exists.
            setupMap();
            setClickListeners();
            requestLocation();
        }
    }

    protected void stopLocationUpdates() {
        // Once removed, this listener gets no more fixes until requestLocation asks again.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check the request code matches the one returned by the request that kicked this activity off.
        if (requestCode == secondCode) {
            if (resultCode == RESULT_OK) {
                if (!apiClient.isConnected()) {
                    apiClient.reconnect();
                }
                // After the user turns location on, the flow restarts and requestLocation checks
                // the GPS provider again.
                startLocationFlow();
            } else {
                showErrorDialog("Gps is needed to get address, without it you won't be able to post.");
            }
        } else if (requestCode == thirdCode) {

            if (resultCode == RESULT_OK) {
                // The chosen place replaces any current fix: the camera jumps to it and its
                // coordinates are geocoded the same way as a drag result.
                Place place = PlaceAutocomplete.getPlace(this, data);
                map.moveCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder().target(
                                new LatLng(place.getLatLng().latitude, place.getLatLng().longitude)).zoom(16).build()));
                reverseGeocode(place.getLatLng().latitude, place.getLatLng().longitude);
            } else if (resultCode == 2) {
                PlaceAutocomplete.getStatus(this, data);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling here stops a lookup from finishing after the screen is left. The client is
        // also disconnected before the activity goes back.
        if (geocodeTask != null && geocodeTask.getStatus() == AsyncTask.Status.RUNNING) {
            geocodeTask.cancel(true);
        }
        apiClient.disconnect();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.getlocation_set_address: {
                // subCity is non-null only after a lookup succeeded. The result carries the
                // coordinates, the joined lines and the matched city, and a missing state or
                // postal code is sent as "NA", so no postal code gives PIN "NA".
                if (subCity == null) {
                    UiUtils.showToast(context, "No address for this location");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("LAT", latitude);
                    intent.putExtra("LONG", longitude);
                    intent.putExtra("ADD", addressBuilder.toString());
                    intent.putExtra("SUBCITY", subCity);
                    if (state == null) {
                        intent.putExtra("STATE", "NA");
                    } else {
                        intent.putExtra("STATE", state);
                    }

                    if (postalCode == null) {
                        intent.putExtra("PIN", "NA");
                    } else {
                        intent.putExtra("PIN", postalCode);
                    }
                    setResult(RESULT_OK, intent);
                    apiClient.disconnect();
                    finish();
                }
            }
            break;
            case R.id.getlocation_autodetect_location: {
                // A disconnected client is reconnected first. That connect completes later in
                // onConnected, which starts the flow again alongside the direct call below.
                if (!apiClient.isConnected()) {
                    apiClient.connect();
                }
                startLocationFlow();
            }
            break;
            case R.id.getlocation_current_location: {
                // This button does not reconnect, so it relies on the client already being
                // connected when requestLocation runs.
                startLocationFlow();
            }
            break;

            case R.id.getlocation_address_holder:
                try {
                    // The search is limited to the country code IN, and the chosen place comes
                    // back to onActivityResult under thirdCode.
                    AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                            .setCountry("IN")
                            .setTypeFilter(1007)
                            .build();
                    Intent intent = new PlaceAutocomplete.IntentBuilder(1)
                            .setFilter(typeFilter)
                            .build(GetLocation.this);
                    startActivityForResult(intent, thirdCode);
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    UiUtils.showToast(context, "Google Play services is not available");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_activity_name)).setText("Get Address");
        // Set before connecting, since onConnected leads to requestLocation, which uses context,
        // and geocoding relies on addressBuilder.
        context = this;
        addressBuilder = new StringBuilder();
        buildApiClient();
    }

    @Override
    protected void onPause() {
        // Set before super so handleAddressResult drops results that finish while the screen is
        // paused.
        paused = true;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if (requestCode == firstCode) {
            if (PermissionUtils.allPermissionsGranted(grantResults)) {
                // On a grant, this repeats the granted branch of startLocationFlow. Otherwise it
                // shows the error dialog that closes the screen.
                setupMap();
                setClickListeners();
                requestLocation();
            } else {
                showErrorDialog("Gps is needed to get address, without it you won't be able to post.");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

}
