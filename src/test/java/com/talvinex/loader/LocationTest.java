/*
 * Robolectric tests of the address picker. A shadow Geocoder records each lookup and answers with
 * the address the test chose. device() grants location permissions, sets the served cities and
 * plants a GPS fix before every test. Each test builds GetLocation, waits for its background
 * geocoding, then checks the shown address, the map camera, the result intent or the alerts and
 * toasts for an unserved city. RunGeocoder's static fields are shared with the screen's work.
 * Tests therefore set address before building the screen, and set asked to null before waiting on
 * a new lookup.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.loaderuser.R;
import com.talvinex.loader.Activities.GetLocation;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Utils.MySupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** J11: choosing an address on GetLocation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.RunGeocoder.class)
public class LocationTest {

    /** The device's geocoder: answers every lookup with the address the run gives it. */
    @Implements(Geocoder.class)
    public static class RunGeocoder {
        /**
         * The one answer for every lookup. It must be set before the screen geocodes, or the list
         * returned holds a single null.
         */
        static Address address;
        /**
         * Latitude and longitude of the latest lookup, or null until one happens. Setting it to
         * null and waiting for it to fill is how tests detect a fresh lookup.
         */
        static double[] asked;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked = new double[]{latitude, longitude};
            return Collections.singletonList(address);
        }
    }

    /**
     * Builds an address with fixed state, country and pin, varying only the first line and the
     * sub-admin area. The sub-admin area comes back as SUBCITY, or is replaced when it is not a
     * served city.
     */
    private static Address address(String line, String subAdminArea) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setSubAdminArea(subAdminArea);
        address.setAdminArea("Maharashtra");
        address.setCountryName("India");
        address.setPostalCode("411001");
        return address;
    }

    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Served cities are lower case, and a place whose sub area is outside this list is either
        // refused or mapped to the listed city its text names.
        LandingPage.operatingCities = Arrays.asList("mumbai", "pune");
        LocationManager manager = (LocationManager) Host.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix's coordinates are what the first test expects as the lookup's latitude, the
        // camera's longitude and the LAT/LONG extras of the result.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(18.52);
        fix.setLongitude(73.85);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static String shownAddress(GetLocation screen) {
        return ((TextView) screen.findViewById(R.id.getlocation_address)).getText().toString();
    }

    @Test
    public void gpsFixIsGeocodedAndSetAddressReturnsIt() {
        RunGeocoder.address = address("MG Road, Pune", "Pune");
        GetLocation screen = Robolectric.buildActivity(GetLocation.class).setup().get();
        Host.waitUntil(() -> !shownAddress(screen).isEmpty());
        // Only latitude is checked against asked; longitude is checked through the map camera
        // inside the async callback.
        assertEquals(18.52, RunGeocoder.asked[0], 0);
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.getlocation_map))
                .getMapAsync(map -> assertEquals(73.85, map.getCameraPosition().target.longitude, 0));

        Host.click(screen, R.id.getlocation_set_address);

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(18.52, result.getDoubleExtra("LAT", 0), 0);
        assertEquals(73.85, result.getDoubleExtra("LONG", 0), 0);
        // The expected ADD value carries a trailing space after the address line, so a change in
        // how the screen joins the parts breaks this check.
        assertEquals("MG Road, Pune ", result.getStringExtra("ADD"));
        assertEquals("Pune", result.getStringExtra("SUBCITY"));
        assertEquals("Maharashtra", result.getStringExtra("STATE"));
        assertEquals("411001", result.getStringExtra("PIN"));
    }

    @Test
    public void aDragGeocodesWhereTheMapComesToRest() {
        RunGeocoder.address = address("MG Road, Pune", "Pune");
        GetLocation screen = Robolectric.buildActivity(GetLocation.class).setup().get();
        // The first lookup comes from the GPS fix. Clearing asked after it means the wait below
        // sees only the lookup caused by the drag.
        Host.waitUntil(() -> RunGeocoder.asked != null);
        RunGeocoder.asked = null;
        MySupportMapFragment fragment = (MySupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.getlocation_map);
        // The map container is measured and laid out at 1080 by 1080 px so that touch events land
        // inside real bounds.
        fragment.container.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        fragment.container.layout(0, 0, 1080, 1080);
        long t = SystemClock.uptimeMillis();
        // Each step is an action and a y position at fixed x 500: down at 500, moves to 600 and
        // 700, then up at 700, a 200 px downward drag. The test expects the camera to settle above
        // latitude 18.521 and the new lookup to use that camera latitude.
        int[][] gesture = {{MotionEvent.ACTION_DOWN, 500}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}};
        for (int[] step : gesture)
            fragment.container.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 500, step[1], 0));
        Host.waitUntil(() -> RunGeocoder.asked != null);

        fragment.getMapAsync(map -> {
            assertTrue(map.getCameraPosition().target.latitude > 18.521);
            assertEquals(map.getCameraPosition().target.latitude, RunGeocoder.asked[0], 0);
        });
    }

    @Test
    public void withOnlyCoarseLocationGrantedBothPermissionsAreAskedFor() {
        RunGeocoder.address = address("MG Road, Pune", "Pune");
        // Denying only fine location leaves coarse granted from device(), yet the screen must
        // still request permissions, and the request must include fine location.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GetLocation screen = Robolectric.buildActivity(GetLocation.class).setup().get();
        Host.waitUntil(() -> shadowOf(screen).getLastRequestedPermission() != null);
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting fine location and then calling onRequestPermissionsResult with both granted
        // plays the user accepting. After that the screen must geocode and show an address.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.waitUntil(() -> !shownAddress(screen).isEmpty());
    }

    @Test
    public void aSearchedPlaceIsGeocodedAndAnUnservedCityReturnsNothing() {
        RunGeocoder.address = address("Sitabuldi, Nagpur", "Nagpur");
        GetLocation screen = Robolectric.buildActivity(GetLocation.class).setup().get();
        // The answer's sub area is not served, so the GPS lookup alone raises the unserved alert.
        // That alert is dismissed before the search path is tried.
        assertEquals("We don't provide services for your location yet.", Host.waitForAlert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        RunGeocoder.asked = null;

        Host.click(screen, R.id.getlocation_address_holder);
        Intent search = Host.waitForNextActivity(screen);
        // The search result is delivered by hand with latitude and longitude extras. asked[0] then
        // shows the searched latitude was geocoded, not the GPS fix.
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("latitude", 21.14).putExtra("longitude", 79.08));
        Host.waitUntil(() -> RunGeocoder.asked != null);
        assertEquals(21.14, RunGeocoder.asked[0], 0);
        assertEquals("We don't provide services for your location yet.", Host.waitForAlert());

        // With an unserved place, Set address only shows the no-address toast and the activity
        // stays open.
        Host.click(screen, R.id.getlocation_set_address);
        assertEquals("No address for this location", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aSubAreaOutsideTheListIsReplacedByTheServedCityItNames() {
        // The sub area is not in the list but names a served city. SUBCITY becomes the list's
        // lower-case entry and the screen finishes.
        RunGeocoder.address = address("Hinjewadi, Pune", "Pune District");
        GetLocation screen = Robolectric.buildActivity(GetLocation.class).setup().get();
        Host.waitUntil(() -> !shownAddress(screen).isEmpty());

        Host.click(screen, R.id.getlocation_set_address);
        assertEquals("pune", shadowOf(screen).getResultIntent().getStringExtra("SUBCITY"));
        assertTrue(screen.isFinishing());
    }
}
