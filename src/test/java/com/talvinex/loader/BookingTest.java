/*
 * Drives the booking screens under Robolectric against the backend Host starts: RequestForm is
 * filled, checked and submitted, then SubmitRequest shows, prices and posts the trip. filledForm
 * builds a fully valid form from the extras fromHome supplies, and each test changes one thing
 * from that baseline. The static Gallery provider answers the form's content queries for picked
 * receipts, and Gallery.picture must be set before a pick is returned. The @Before method,
 * Gallery.picture and the JVM's default time zone are shared state, and the time-zone test
 * restores the zone in a finally block.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Activities.RequestForm;
import com.talvinex.loader.Activities.SubmitRequest;
import com.talvinex.loader.api.ApiService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.TimeZone;

/** J12 the request form, J13 the fare summary and submit. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /** The gallery's content provider: one picture per path, its type from the path's ending. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the registered instance and the test see the same file; every query except a
         * "gone" path returns its path, and a query made while it is null would throw.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Path suffix picks the type, e.g. ".../8.gif" gives image/gif, ".../untyped" gives
            // null and ".../7" gives image/png.
            return uri.getPath().endsWith(".gif") ? "image/gif" : uri.getPath().endsWith("untyped") ? null : "image/png";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single DATA column; a path ending in "gone" leaves the cursor empty, so the form
            // finds no row for that pick.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (!uri.getPath().endsWith("gone"))
                cursor.addRow(new Object[]{picture.getPath()});
            return cursor;
        }

        /**
         * The provider is read-only here: inserts return null, and deletes and updates report zero
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs before every test; the operating lists are static on LandingPage, so each test starts
     * from the same two cities and one state whatever ran before.
     */
    @Before
    public void served() {
        // Spinners tell their listener of a selection at the next layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        LandingPage.operatingCities = Arrays.asList("mumbai", "pune");
        LandingPage.operatingStates = Arrays.asList("maharashtra");
    }

    /** What HomeFragment hands RequestForm. */
    private static Intent fromHome() {
        // The destination pin and state arrive as "NA"; filledForm types the state, and the
        // summary is expected to carry the pin as "000000". BASE_RATE 300 and RATE_KM 20 are the
        // inputs to the fare checked in the pricing test.
        return new Intent(Host.context(), RequestForm.class).putExtra("SRC_SUBCITY", "pune").putExtra("SRC_STATE", "Maharashtra")
                .putExtra("SRC_PIN", "411001").putExtra("DEST_SUBCITY", "pune").putExtra("DEST_STATE", "NA").putExtra("DEST_PIN", "NA")
                .putExtra("CATID", "1").putExtra("RIDE_TYPE", "Mini Truck").putExtra("BASE_RATE", "300").putExtra("RATE_KM", "20")
                .putExtra("SRC_LAT", 18.52).putExtra("SRC_LNG", 73.85).putExtra("DEST_LAT", 18.56).putExtra("DEST_LNG", 73.78);
    }

    /**
     * With real spinner selection on, the listener only fires at the next layout, so the looper is
     * idled for 100 ms; without it the form would not see the choice.
     */
    private static void select(Activity form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static RequestForm filledForm() {
        // setup() runs the activity through create, start and resume, so the views exist before
        // typing.
        RequestForm form = Robolectric.buildActivity(RequestForm.class, fromHome()).setup().get();
        Host.type(form, R.id.reqform_pick_add, "12 MG Road");
        Host.type(form, R.id.reqform_dlvr_add, "4 Baner Road");
        Host.type(form, R.id.reqform_dlvr_state, "Maharashtra");
        Host.type(form, R.id.reqform_name, "Anil Kumar");
        Host.type(form, R.id.reqform_phone, "9812345678");
        Host.type(form, R.id.reqform_note, "Fragile");
        ((RadioButton) form.findViewById(R.id.reqform_pick_later)).setChecked(true);
        // Time position 2 is expected to yield PICKUP_TIME "11:00:00"; payment position 1 yields
        // mode "1" shown as "Cash".
        select(form, R.id.reqform_schedule_time, 2);
        select(form, R.id.reqform_schedule_date, 3);
        select(form, R.id.reqform_schedule_payment_mode, 1);
        return form;
    }

    @Test
    public void laterPickupWithAReceiptOpensTheSummaryWithEveryExtra() throws Exception {
        // The receipt flow runs with external storage permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal("media", new Gallery());
        Gallery.picture = new File("receipt.png");
        RequestForm form = filledForm();

        // Each pick clicks the receipt holder, waits for the picker the form launches, and feeds
        // the chosen URI back as its result.
        Host.click(form, R.id.reqform_receipt_img_holder);
        shadowOf(form).receiveResult(Host.waitForNextActivity(form), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8.gif")));
        assertEquals("Image type not supported, chose png/jpeg image only", ShadowToast.getTextOfLatestToast());
        // "untyped" has no type and "gone" no row; only the last pick, "7", is a png with a path,
        // and RECEIPT_URL is expected to carry that path.
        for (String item : new String[]{"untyped", "gone", "7"}) {
            Host.click(form, R.id.reqform_receipt_img_holder);
            shadowOf(form).receiveResult(Host.waitForNextActivity(form), Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/" + item)));
        }
        Host.click(form, R.id.reqform_submit);

        Intent summary = Host.waitForNextActivity(form);
        assertEquals(SubmitRequest.class.getName(), summary.getComponent().getClassName());
        assertEquals("12 MG Road", summary.getStringExtra("SRC_ADD"));
        // The "NA" pin from fromHome reaches the summary as "000000".
        assertEquals("000000", summary.getStringExtra("DEST_PIN"));
        assertEquals("Mr Anil Kumar", summary.getStringExtra("RECEIVER_NAME"));
        assertEquals("11:00:00", summary.getStringExtra("PICKUP_TIME"));
        assertTrue(summary.getStringExtra("PICKUP_DATE").matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals("1", summary.getStringExtra("PAYMENT_MODE"));
        assertEquals("Cash", summary.getStringExtra("PAYMENT_MODE_USER"));
        assertEquals("Fragile", summary.getStringExtra("REMARK"));
        // The fallback is true, so false proves the form set the extra.
        assertEquals(false, summary.getBooleanExtra("PICK_NOW", true));
        assertEquals(Gallery.picture.getPath(), summary.getStringExtra("RECEIPT_URL"));
        assertEquals(18.56, summary.getDoubleExtra("DEST_LAT", 0), 0);
        assertEquals("300", summary.getStringExtra("BASE_RATE"));

        // A RESULT_OK from the summary makes the form set its own RESULT_OK and finish, which is
        // what LandingPage receives in HomeTest.
        shadowOf(form).receiveResult(summary, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    @Test
    public void theFirstFailingFieldFromTheTopStopsTheForm() {
        RequestForm form = filledForm();
        // Each row holds the field, a bad value, the TextInputLayout that shows the error, and the
        // expected message.
        Object[][] cases = {
                {R.id.reqform_pick_add, "12", R.id.reqform_pick_add_input, String.format(form.getString(R.string.error_smaller_size), "Address", 5)},
                {R.id.reqform_pick_city, "Nagpur", R.id.reqform_pick_city_input, "We don't provide services for your location yet"},
                {R.id.reqform_dlvr_state, "Goa", R.id.reqform_dlvr_state_input, "We don't provide services for your location yet"},
                {R.id.reqform_dlvr_pin, "4110", R.id.reqform_dlvr_pin_input, form.getString(R.string.error_smaller_pin)},
                {R.id.reqform_name, "An1l", R.id.reqform_name_input, form.getString(R.string.character_space_error)},
                {R.id.reqform_phone, "6123456789", R.id.reqform_phone_input, form.getString(R.string.mobile_incorrect_error)}};
        for (Object[] c : cases) {
            TextView field = form.findViewById((Integer) c[0]);
            String good = field.getText().toString();
            field.setText((String) c[1]);
            Host.click(form, R.id.reqform_submit);
            // The bad value is the assertion message, so a failure names its row.
            assertEquals((String) c[1], c[3], ((TextInputLayout) form.findViewById((Integer) c[2])).getError().toString());
            // Restored so the next row breaks only its own field and the form otherwise stays
            // valid.
            field.setText(good);
        }
        // Spinner checks come after the text fields and report by toast rather than a field error.
        select(form, R.id.reqform_schedule_time, 0);
        Host.click(form, R.id.reqform_submit);
        assertEquals("Please chose pickup time!", ShadowToast.getTextOfLatestToast());
        select(form, R.id.reqform_schedule_time, 2);
        select(form, R.id.reqform_schedule_payment_mode, 0);
        Host.click(form, R.id.reqform_submit);
        assertEquals("Please chose payment mode!", ShadowToast.getTextOfLatestToast());
        // None of the failed submits may have started an activity; permission prompts are skipped
        // by nextStarted.
        assertNull(Host.nextStarted(form));
    }

    /**
     * Returns null unless the callback runs before getMapAsync returns.
     */
    private static GoogleMap map(SubmitRequest summary) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) summary.getFragmentManager().findFragmentById(R.id.submit_map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static Intent summaryRequest(boolean pickNow) {
        // The extras the form would add, sent straight to SubmitRequest; RECEIPT_URL is an
        // absolute path to a drawable in the project's res folder.
        return fromHome().setClass(Host.context(), SubmitRequest.class).putExtra("SRC_ADD", "12 MG Road")
                .putExtra("DEST_ADD", "4 Baner Road").putExtra("DEST_PIN", "000000").putExtra("DEST_STATE", "Maharashtra")
                .putExtra("RECEIVER_NAME", "Mr Anil Kumar").putExtra("RECEIVER_PHONE", "9812345678").putExtra("REMARK", "NA")
                .putExtra("PICKUP_TIME", "11:00:00").putExtra("PICKUP_DATE", "2026-12-20").putExtra("PAYMENT_MODE", "1")
                .putExtra("PICKUP_TIME_USER", "11:00 AM").putExtra("PICKUP_DATE_USER", "20-12-2026").putExtra("PAYMENT_MODE_USER", "Cash")
                .putExtra("PICK_NOW", pickNow).putExtra("RECEIPT_URL", new File("src/main/res/drawable/ic_placeholder.png").getAbsolutePath());
    }

    @Test
    public void aPickNowSummaryIsAnHourAheadAcrossNoonAndMidnight() {
        // setDefault is JVM-wide, so the zone is saved here and restored in finally to keep later
        // tests on the real zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Each case is a wall-clock time, the regex for the pickup time an hour later, and the
            // expected day shift: 11:30 moves to 12:3x PM that day, and 23:30 moves to 12:3x AM
            // the next. The \d absorbs a minute ticking over.
            String[][] cases = {{"11:30", "12:3\\d PM \\(Appx\\)", "0"}, {"23:30", "12:3\\d AM \\(Appx\\)", "1"}};
            for (String[] c : cases) {
                // A zone, a whole number of minutes from UTC, in which it is now just past this time of day.
                long day = 24 * 60, now = Instant.now().getEpochSecond() / 60;
                // Target minute of day minus the current UTC minute of day plus one, modulo 1440;
                // e.g. UTC 05:00 is 300, and 690 - 300 + 1 = 391 gives +06:31, local 11:31.
                long offset = Math.floorMod(LocalTime.parse(c[0]).toSecondOfDay() / 60 - now % day + 1, day);
                // Offsets above 720 minutes fold to negative, e.g. 1000 becomes -440, keeping them
                // within the ±18 hours ZoneOffset allows while giving the same local time of day.
                ZoneOffset local = ZoneOffset.ofTotalSeconds((int) (offset > day / 2 ? offset - day : offset) * 60);
                TimeZone.setDefault(TimeZone.getTimeZone(local));
                // Built after the zone change so the activity reads the shifted clock.
                SubmitRequest summary = Robolectric.buildActivity(SubmitRequest.class, summaryRequest(true)).setup().get();
                TextView time = summary.findViewById(R.id.submit_pickup_time);
                // The pickup time is filled in later, so the test waits for it.
                Host.waitUntil(() -> time.getText().length() > 0);
                assertTrue(time.getText().toString(), time.getText().toString().matches(c[1]));
                // The expected date comes from the same zone plus the case's day shift, in the
                // dd-MM-yyyy form the screen shows.
                assertEquals(LocalDate.now(local).plusDays(Long.parseLong(c[2])).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")),
                        ((TextView) summary.findViewById(R.id.submit_pickup_date)).getText().toString());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void summaryPricesTheTripDrawsTheRouteAndSubmitsTheBooking() throws Exception {
        // A fresh user has no earlier bookings, so the first active job read below is this one.
        String userId = Host.signedInUser("Anil Kumar");
        Intent request = summaryRequest(false);
        SubmitRequest summary = Robolectric.buildActivity(SubmitRequest.class, request).setup().get();
        GoogleMap map = map(summary);
        // The route is drawn once the directions answer arrives from the backend.
        Host.waitUntil(() -> !map.polylines.isEmpty());

        // 8616 m is charged as 9 km: ceil((300 + 20 * 9) * 1.14) = ceil(547.2)
        assertEquals("9", ((TextView) summary.findViewById(R.id.submit_distance)).getText().toString());
        assertEquals("548.00 INR", ((TextView) summary.findViewById(R.id.submit_amount)).getText().toString());
        // SRC_ADD, SRC_SUBCITY, SRC_STATE and SRC_PIN joined in that order.
        assertEquals("12 MG Road, pune, Maharashtra - 411001", ((TextView) summary.findViewById(R.id.submit_pickup_add)).getText().toString());
        // The route starts at the source latitude and ends at the destination longitude.
        assertEquals(18.52, map.polylines.get(0).points.get(0).latitude, 1e-5);
        assertEquals(73.78, map.polylines.get(0).points.get(map.polylines.get(0).points.size() - 1).longitude, 1e-5);
        assertEquals(2, map.markers.size());
        // Shown because RECEIPT_URL is set.
        assertEquals(android.view.View.VISIBLE, summary.findViewById(R.id.submit_receipt_holder).getVisibility());

        Host.click(summary, R.id.submit_submitRequest);
        Host.waitUntil(summary::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        // The test reads the server's state directly through ApiService, with the same "1" that
        // Host.book passes.
        JSONObject active = new JSONObject(ApiService.getActiveJobs(userId, "1").execute().body().string()).getJSONArray("apidata").getJSONObject(0);
        assertEquals("Mr Anil Kumar", active.getString("contact_person_name"));
        JSONObject booked = new JSONObject(ApiService.getPickupDetail(userId, active.getString("loder_ride_plan_id")).execute().body().string());
        // The invoice URL points at the local backend, which shows the receipt was uploaded with
        // the booking.
        assertTrue(booked.getJSONObject("apidata").getString("invoice_image").startsWith("http://127.0.0.1:"));
    }
}
