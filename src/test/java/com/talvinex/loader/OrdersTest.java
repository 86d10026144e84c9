/*
 * Robolectric tests of order history, booking detail and the receipt viewer against the server
 * behind Host and ApiService. Bookings are made with Host.book, and some are cancelled through
 * ApiService before a screen opens. List checks read the orders list of each tab's
 * OrderHistoryAdapter, reached through the static fragment instances, so orderHistory() waits
 * until both instances and their views exist. holds() requires the last entry to be non-null as
 * well as the row count, so a page is not counted while its last slot is empty.
 * missedPagesAreAskedForAgain stages an offline page, a timed-out one and one left while paused.
 * It does this by clearing the active network and by holding Host.backend's lock, which keeps the
 * server from answering.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Activities.RequestDetail;
import com.talvinex.loader.Activities.ZoomableImageView;
import com.talvinex.loader.Utils.PhotoView;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.adapters.OrderHistoryAdapter;
import com.talvinex.loader.api.ApiService;
import com.talvinex.loader.fragments.ActiveRequestsFragment;
import com.talvinex.loader.fragments.CompletedRequestsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.Supplier;

/** J14 order history, J15 booking detail and cancel, J16 the receipt's zoom viewer. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * The app's own placeholder drawable is the receipt file. The path is relative to the working
     * directory, so the tests must run from the module root.
     */
    private static final String RECEIPT = new File("src/main/res/drawable/ic_placeholder.png").getAbsolutePath();

    private static OrderHistoryAdapter adapter(View list) {
        return (OrderHistoryAdapter) ((RecyclerView) list).getAdapter();
    }

    private static View activeList() {
        return ActiveRequestsFragment.instance.getView().findViewById(R.id.pending_req_frag_recycleview);
    }

    /**
     * Measuring and laying out at 1080 by 1920 gives the list a size, so scrolls move. Scrolling
     * far up and then far down reaches the last row, which is what asks for the next page.
     */
    private static void scrollToEnd(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ((RecyclerView) list).scrollBy(0, -100000);
        ((RecyclerView) list).scrollBy(0, 100000);
    }

    /**
     * Callers pass rows of 1 or more, since the entry at rows - 1 is read.
     */
    private static boolean holds(View list, int rows) {
        return adapter(list).orders.size() == rows && adapter(list).orders.get(rows - 1) != null;
    }

    /** With 21 bookings in the list: a page asked for offline, one that times out, or one the user leaves while it loads, is asked for again. */
    private static void missedPagesAreAskedForAgain(Supplier<View> list) throws Exception {
        // The first page of ten must be in place before any miss is staged.
        Host.waitUntil(() -> holds(list.get(), 10));
        ConnectivityManager manager = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network the page request fails at once with the network toast. Restoring
        // the network and scrolling again fetches the second page, giving 20 rows.
        shadowOf(manager).setActiveNetworkInfo(null);
        scrollToEnd(list.get());
        assertEquals(Host.context().getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        shadowOf(manager).setActiveNetworkInfo(online);
        scrollToEnd(list.get());
        Host.waitUntil(() -> holds(list.get(), 20));

        // The request goes out while the server is blocked, and the sleep outlasts the read
        // timeout. The page must fail with the error_nullval alert and the list must still hold 20
        // rows after dismissal.
        synchronized (Host.backend) { // the server answers no request while this lock is held
            scrollToEnd(list.get());
            Thread.sleep(10500); // past the client's read timeout
        }
        assertEquals(Host.context().getString(R.string.error_nullval), Host.waitForAlert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(holds(list.get(), 20));

        // This time the page is requested and the activity is paused while the server is still
        // blocked. After release, the late answer is run on the main looper while paused, and a
        // scroll after resume must ask again and bring the 21st booking.
        synchronized (Host.backend) {
            scrollToEnd(list.get());
            Thread.sleep(300);
            Host.landing.pause();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle(); // the cancelled page's result arrives while away
        Host.landing.resume();
        scrollToEnd(list.get());
        Host.waitUntil(() -> holds(list.get(), 21));
    }

    /**
     * Drawer row 1 opens order history. The wait covers both tab fragments, because they are
     * created and attached after the tap.
     */
    private static LandingPage orderHistory() {
        LandingPage page = Host.landingPage();
        Host.tapRow(page.findViewById(R.id.nav_menu_list), 1, 0);
        Host.waitUntil(() -> ActiveRequestsFragment.instance != null && ActiveRequestsFragment.instance.getView() != null
                && CompletedRequestsFragment.instance != null && CompletedRequestsFragment.instance.getView() != null);
        return page;
    }

    @Test
    public void activeAndCompletedTabsListTheUsersBookingsTenAPage() throws Exception {
        String userId = Host.signedInUser("Leela Nair");
        // Eleven active bookings, listed newest first. The first page of ten starts at the
        // eleventh receiver, and the first receiver arrives only after scrolling to the end.
        for (int i = 1; i <= 11; i++)
            Host.book(userId, "Receiver " + i, "");
        // The cancelled booking moves to the completed tab, which therefore holds exactly that
        // ride.
        String cancelled = Host.book(userId, "Gone Receiver", "");
        ApiService.cancelPickup(userId, cancelled, "My order is not ready").execute().body().close();
        LandingPage page = orderHistory();

        Host.waitUntil(() -> adapter(activeList()).orders.size() == 10 && adapter(activeList()).orders.get(9) != null);
        assertEquals("Receiver 11", adapter(activeList()).orders.get(0).contactName);
        scrollToEnd(activeList());
        Host.waitUntil(() -> adapter(activeList()).orders.size() == 11 && adapter(activeList()).orders.get(10) != null);
        assertEquals("Receiver 1", adapter(activeList()).orders.get(10).contactName);

        View completed = CompletedRequestsFragment.instance.getView().findViewById(R.id.pending_req_frag_recycleview);
        Host.waitUntil(() -> adapter(completed).orders.size() == 1 && adapter(completed).orders.get(0) != null);
        assertEquals(cancelled, adapter(completed).orders.get(0).rideId);

        // Tapping the row's holder view opens RequestDetail with that row's ride id as RIDE_ID.
        Host.tapRow(activeList(), 0, R.id.custom_order_history_item_holder);
        Intent detail = Host.waitForNextActivity(page);
        assertEquals(RequestDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(adapter(activeList()).orders.get(0).rideId, detail.getStringExtra("RIDE_ID"));
    }

    @Test
    public void pagingStopsAtTheEndAndReloadStartsAgainFromPageOne() throws Exception {
        String userId = Host.signedInUser("Leela Nair");
        orderHistory();
        View status = ActiveRequestsFragment.instance.getView().findViewById(R.id.pending_req_frag_status_msg);
        // With no bookings, the first load shows the status message instead of rows.
        Host.waitUntil(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("No active bookings", ((TextView) status).getText().toString());

        for (int i = 1; i <= 10; i++)
            Host.book(userId, "Receiver " + i, "");
        // Reload asks for page one again and so picks up the ten bookings made after the empty
        // first load.
        Host.click(ActiveRequestsFragment.instance.getActivity(), R.id.pending_req_frag_reload);
        Host.waitUntil(() -> adapter(activeList()).orders.size() == 10 && adapter(activeList()).orders.get(9) != null);
        scrollToEnd(activeList());
        // With exactly ten bookings, scrolling to the end draws the no-more toast and the list
        // does not grow.
        Host.waitUntil(() -> "No more bookings".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, adapter(activeList()).orders.size());

        // Once the end has been reached, paging stays stopped. A booking made afterwards is not
        // fetched by scrolling, and the count stays at 10.
        Host.book(userId, "Receiver 11", "");
        scrollToEnd(activeList());
        assertEquals(10, adapter(activeList()).getItemCount());
    }

    @Test
    public void bothTabsAskAgainForAPageMissedOfflineTimedOutOrWhileAway() throws Exception {
        String userId = Host.signedInUser("Leela Nair");
        // Each pass adds one active and one cancelled booking, so each tab holds 21: two full
        // pages plus one row for the while-away case.
        for (int i = 1; i <= 21; i++) {
            Host.book(userId, "Receiver " + i, "");
            ApiService.cancelPickup(userId, Host.book(userId, "Gone " + i, ""), "My order is not ready").execute().body().close();
        }
        orderHistory();
        missedPagesAreAskedForAgain(OrdersTest::activeList);
        missedPagesAreAskedForAgain(() -> CompletedRequestsFragment.instance.getView().findViewById(R.id.pending_req_frag_recycleview));
    }

    @Test
    public void detailShowsTheBookingCancelNeedsAReasonAndTheReceiptOpensZoomed() throws Exception {
        String userId = Host.signedInUser("Leela Nair");
        String rideId = Host.book(userId, "Omar Sheikh", RECEIPT);
        ActivityController<RequestDetail> screen;
        synchronized (Host.backend) { // left while the details load: they load again on return
            screen = Robolectric.buildActivity(RequestDetail.class,
                    new Intent(Host.context(), RequestDetail.class).putExtra("RIDE_ID", rideId)).setup();
            // The detail request is sent while the server is blocked, and the activity is paused
            // 300 ms later. After release the answer is run while paused, so the details must be
            // requested again on resume.
            Thread.sleep(300);
            screen.pause();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        RequestDetail detail = screen.resume().get();
        TextView status = detail.findViewById(R.id.req_detail_status);
        // A non-empty status is the sign that the repeated load has finished.
        Host.waitUntil(() -> status.getText().length() > 0);

        assertEquals("Pending", status.getText().toString());
        assertEquals("4 Baner Road, pune, Maharashtra", ((TextView) detail.findViewById(R.id.req_detail_dlvry_add)).getText().toString());
        assertEquals("12 MG Road, pune, Maharashtra - 411001", ((TextView) detail.findViewById(R.id.req_detail_pickup_add)).getText().toString());
        assertEquals("11:00 AM", ((TextView) detail.findViewById(R.id.req_detail_pickup_time)).getText().toString());
        assertEquals("20-12-2026", ((TextView) detail.findViewById(R.id.req_detail_pickup_date)).getText().toString());
        // formatDate must return an empty string for an empty input rather than fail.
        assertEquals("", UiUtils.formatDate(""));
        assertEquals("548.00 INR", ((TextView) detail.findViewById(R.id.req_detail_amount)).getText().toString());
        assertEquals("Cash", ((TextView) detail.findViewById(R.id.req_detail_payment_mode)).getText().toString());
        // The receipt holder is visible because this booking was made with a receipt file.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.req_detail_receipt_holder).getVisibility());

        Host.click(detail, R.id.req_detail_receipt_img);
        Intent zoom = Host.waitForNextActivity(detail);
        assertEquals(ZoomableImageView.class.getName(), zoom.getComponent().getClassName());
        // The viewer gets a URL on the loopback server that holds the uploaded receipt.
        assertTrue(zoom.getStringExtra("URL").startsWith("http://127.0.0.1:"));

        Host.click(detail, R.id.req_detail_cancel);
        Dialog reasons = ShadowDialog.getLatestDialog();
        reasons.findViewById(R.id.req_detail_canceldialog_cancel).performClick();
        // Cancelling with no reason chosen only raises a toast; choosing the second reason and
        // pressing again sends the cancel and finishes the screen.
        assertEquals("Please chose a reason for cancellation", ShadowToast.getTextOfLatestToast());
        ((RadioButton) reasons.findViewById(R.id.req_detail_cancel_reason2)).setChecked(true);
        reasons.findViewById(R.id.req_detail_canceldialog_cancel).performClick();
        Host.waitUntil(detail::isFinishing);

        // After a cancel, both tabs' static flags must be set, and page 1 of the server's job
        // history must list this ride first.
        assertTrue(CompletedRequestsFragment.reloadOnResume && ActiveRequestsFragment.reloadPending);
        JSONObject history = new JSONObject(ApiService.getJobHistory(userId, "1").execute().body().string());
        assertEquals(rideId, history.getJSONArray("apidata").getJSONObject(0).getString("loder_ride_plan_id"));
    }

    @Test
    public void zoomViewerShowsTheReceiptAndAPinchStopsAtFourTimes() throws Exception {
        String userId = Host.signedInUser("Leela Nair");
        String rideId = Host.book(userId, "Omar Sheikh", RECEIPT);
        // The viewer is opened directly with the invoice_image address from the server's pickup
        // detail, without going through RequestDetail.
        String url = new JSONObject(ApiService.getPickupDetail(userId, rideId).execute().body().string()).getJSONObject("apidata").getString("invoice_image");
        ZoomableImageView viewer = Robolectric.buildActivity(ZoomableImageView.class,
                new Intent(Host.context(), ZoomableImageView.class).putExtra("URL", url)).setup().get();
        PhotoView photo = (PhotoView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The wait ends once Glide has set the loaded bitmap on the PhotoView.
        Host.waitUntil(() -> photo.getDrawable() instanceof GlideBitmapDrawable);

        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pointers[1].id = 1;
        // Twenty-one events, 20 ms apart, widen the gap between two fingers around (540, 960) from
        // 100 px to 2100 px. By step 5 the gap is 600 px, six times the start, and the scale must
        // already exceed 1.5. After the last step it must stop at exactly 4.
        for (int step = 0; step <= 20; step++) {
            float spread = 100 + step * 100;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 540 - spread / 2;
            at[1].x = 540 + spread / 2;
            at[0].y = at[1].y = 960;
            // The first event is a second-pointer down, with pointer index 1 shifted into the
            // action; the rest are moves. The obtain arguments after the coordinates are meta
            // state, button state, x and y precision of 1, device, edge flags, source and flags.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            photo.onTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            if (step == 5)
                assertTrue(photo.getScaleX() > 1.5f);
        }

        assertEquals(4f, photo.getScaleX(), 0.001f);
    }
}
