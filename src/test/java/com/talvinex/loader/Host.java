/*
 * Collects what tests need from outside the app: a backend started once in the static initializer,
 * users and bookings made on it through the app's ApiService, and SMS delivered as raw PDUs. Waits
 * pump Robolectric's main looper while sleeping in real time, so background HTTP calls can finish
 * within a ten-second bound. Started-activity helpers drain the shadow queue, so each intent is
 * seen once. landingPage clears the static fragment instances before building a new page.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.fragments.AboutUsFragment;
import com.talvinex.loader.fragments.ActiveRequestsFragment;
import com.talvinex.loader.fragments.CompletedRequestsFragment;
import com.talvinex.loader.fragments.ContactUsFragment;
import com.talvinex.loader.fragments.FaqFragment;
import com.talvinex.loader.fragments.HomeFragment;
import com.talvinex.loader.fragments.PrivacyPolicyFragment;
import com.talvinex.loader.fragments.RateCardFragment;
import com.talvinex.loader.api.ApiService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.LoaderBackend;

/**
 * What the device and the outside world do in a run: the backend replacement (started once, the
 * app pointed at it before ApiService loads), the SMS the phone receives, and bounded waits for
 * the app's background work.
 */
final class Host {

    /**
     * Assigned once in the static block and shared by every test in the JVM.
     */
    static final LoaderBackend backend;
    /** The last LandingPage's controller, to pause and resume it. */
    static ActivityController<LandingPage> landing;
    /**
     * Seeds a block per run, e.g. 437 * 1000; the first number is then 437001, formatted
     * "9000437001".
     */
    private static final AtomicInteger numbers = new AtomicInteger((int) (System.nanoTime() % 1000) * 1000);

    static {
        try {
            backend = LoaderBackend.start(0);
        } catch (java.io.IOException e) {
            // Rethrown unchecked, so class initialization fails and every test that touches Host
            // fails.
            throw new IllegalStateException(e);
        }
        System.setProperty("loader.api", backend.apiUrl());
        System.setProperty("loader.maps", backend.mapsUrl());
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A mobile number no earlier test has used. */
    static String newMobile() {
        return "9" + String.format("%09d", numbers.incrementAndGet());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(BooleanSupplier condition) {
        // Wall-clock deadline; the condition is tested first, so nothing waits when it already
        // holds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the looper 16 ms runs tasks due by then; the real 10 ms sleep lets
            // background threads move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next screen the activity started for itself, leaving out the system's permission prompts. */
    static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        ShadowActivity.IntentForResult next;
        do {
            // Each call removes the intent from the queue; null once the queue is empty.
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()));
        return next;
    }

    static Intent waitForNextActivity(Activity activity) {
        // An array because the lambda cannot assign a local.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (next[0] = nextStarted(activity)) != null);
        return next[0].intent;
    }

    static String waitForAlert() {
        // ProgressDialog is also an AlertDialog and may be the latest one, so it is excluded.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick is true only when a click listener ran, so a view without one fails here.
        assertTrue(view.performClick());
    }

    /** The 5-digit code of the last SMS the server sent to this number. */
    static String otpSentTo(String mobile) {
        String body = backend.lastSms(mobile);
        // The five characters after the first '-', e.g. "...-48213..." gives "48213".
        return body.substring(body.indexOf('-') + 1, body.indexOf('-') + 6);
    }

    /**
     * A new LandingPage for a signed-in user, its catalogue loaded. The screens' shared fragments
     * are static, so those an earlier run's LandingPage holds are let go first, as a new process
     * would.
     */
    static LandingPage landingPage() {
        resetScreens();
        // Kept so tests can pause and resume this page.
        landing = Robolectric.buildActivity(LandingPage.class).setup();
        LandingPage page = landing.get();
        // Returns only once a fragment sits in the container.
        waitUntil(() -> shown(page) != null);
        return page;
    }

    static void resetScreens() {
        HomeFragment.instance = null;
        RateCardFragment.instance = null;
        FaqFragment.instance = null;
        AboutUsFragment.instance = null;
        ContactUsFragment.instance = null;
        PrivacyPolicyFragment.instance = null;
        CompletedRequestsFragment.instance = null;
        ActiveRequestsFragment.instance = null;
    }

    /** The fragment LandingPage shows. */
    static Fragment shown(LandingPage page) {
        return page.getSupportFragmentManager().findFragmentById(R.id.Home_Fragment_Container);
    }

    /** Taps the RecyclerView's row at this position (its view with this id, or the row itself with 0). */
    static void tapRow(View list, int position, int id) {
        RecyclerView recycler = (RecyclerView) list;
        // Measure and layout at 1080x1920 create the view holders; without layout,
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        assertTrue((id == 0 ? row : row.findViewById(id)).performClick());
        // Runs whatever the click posted to the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a user on the server through the app's own ApiService; returns its id. */
    static String register(String name, String mobile, String email, String password, boolean verifyMobile) throws Exception {
        // The last four registration arguments are sent empty.
        JSONObject answer = new JSONObject(ApiService.registerUser(name, mobile, email, password, "", "", "", "").execute().body().string());
        if (verifyMobile)
            ApiService.verifyRegistrationOtp(mobile, otpSentTo(mobile)).execute().body().close();
        return answer.getJSONObject("apidata").getString("user_id");
    }

    /** A verified user on the server, signed in on the device. */
    static String signedInUser(String name) throws Exception {
        String mobile = newMobile();
        // The email is built from the mobile, so it is unique too.
        String id = register(name, mobile, mobile + "@mail.example", "pass1234", true);
        // Stores what the app keeps after a login, so screens open as a signed-in user.
        UserPreferences preferences = new UserPreferences(context());
        preferences.setUserId(id);
        preferences.setName(name);
        preferences.setMobile(mobile);
        preferences.setEmail(mobile + "@mail.example");
        preferences.setLoggedIn(true);
        return id;
    }

    /** A booking of this user's, posted as SubmitRequest posts it (multipart when a receipt is given); returns its id. */
    static String book(String userId, String receiver, String receiptPath) throws Exception {
        // The same trip as BookingTest's summary, including distance "9" and fare "548".
        ApiService.postPickup(userId, "1", receiver, "9812345678", "12 MG Road", "pune",
                "Maharashtra", "411001", "18.52", "73.85", "4 Baner Road", "pune", "Maharashtra", "000000", "18.56", "73.78",
                "11:00:00", "2026-12-20", "1", "Mini Truck", "9", "548", "Fragile", receiptPath).execute().body().close();
        JSONObject active = new JSONObject(ApiService.getActiveJobs(userId, "1").execute().body().string());
        // For a fresh user the first active job is the one just posted.
        return active.getJSONArray("apidata").getJSONObject(0).getString("loder_ride_plan_id");
    }

    /** The phone receives a text: the SMS_RECEIVED broadcast with a GSM SMS-DELIVER PDU for each part. */
    static void receiveSms(String sender, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++)
            pdus[i] = pdu(sender, parts[i]);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        // "3gpp" marks the PDUs as GSM.
        intent.putExtra("format", "3gpp");
        context().sendBroadcast(intent);
        // Idling lets the receivers run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] pdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                            // no SMSC address
        pdu.write(0x04);                            // SMS-DELIVER, no more messages
        byte[] address = pack(sender);
        // A six-character sender gives (42 + 3) / 4 = 11 semi-octets.
        pdu.write((sender.length() * 7 + 3) / 4);   // address length in semi-octets
        pdu.write(0xD0);                            // alphanumeric address
        pdu.write(address, 0, address.length);
        pdu.write(0x00);                            // protocol id
        pdu.write(0x00);                            // GSM 7-bit
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x40, 0x50, 0x00, 0x00}, 0, 7);
        byte[] text = pack(body);
        // The length counts septets, not bytes: 10 characters pack into (70 + 7) / 8 = 9 bytes.
        pdu.write(body.length());
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /** GSM 7-bit packing; the text keeps to characters the default alphabet shares with ASCII. */
    private static byte[] pack(String text) {
        // ceil(7n / 8) bytes for n characters.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7, septet = text.charAt(i) & 0x7f;
            // Septet i starts at bit 7i; its low bits go into byte bit / 8, shifted by bit % 8,
            // and the cast drops bits past that byte.
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            // With offset 0 or 1 the seven bits fit in one byte; from 2 up they spill over, e.g. i
            // = 1 starts at bit 7, puts one bit in byte 0 and the other six in byte 1.
            if (bit % 8 > 1)
                packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
        }
        return packed;
    }
}
