/*
 * Walks a signed-in user through the home screen: choose a category, then pickup and drop places
 * through GetLocation results, then open RequestForm and check every extra it receives. The places
 * come back as the intents place builds, handed to LandingPage by choose. The test then returns
 * RESULT_OK for the form, as the booking chain does, and expects LandingPage to switch to order
 * history.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.loaderuser.R;
import com.talvinex.loader.Activities.GetLocation;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Activities.RequestForm;
import com.talvinex.loader.fragments.HomeFragment;
import com.talvinex.loader.fragments.OrderHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J10: starting a booking on the home screen, and where the booked request leads (J13). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The result extras GetLocation returns; the state is always Maharashtra.
     */
    private static Intent place(double lat, double lng, String address, String city, String pin) {
        return new Intent().putExtra("LAT", lat).putExtra("LONG", lng).putExtra("ADD", address)
                .putExtra("SUBCITY", city).putExtra("STATE", "Maharashtra").putExtra("PIN", pin);
    }

    /**
     * Fails unless the holder's click starts GetLocation, then delivers the result as if the user
     * picked a place.
     */
    private static void choose(LandingPage page, int holder, Intent result) {
        Host.click(page, holder);
        Intent request = Host.waitForNextActivity(page);
        assertEquals(GetLocation.class.getName(), request.getComponent().getClassName());
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, result);
    }

    @Test
    public void categoryPickupAndDropOpenTheRequestFormWithAllTheyChose() throws Exception {
        // Must precede landingPage, which opens for the signed-in user in preferences.
        Host.signedInUser("Vikram Joshi");
        LandingPage page = Host.landingPage();
        View home = ((HomeFragment) Host.shown(page)).getView();

        // Position 1 is the second row; the backend catalogue gives it id "2", "Pickup Van", base
        // rate 450 and 25 per km.
        Host.tapRow(home.findViewById(R.id.home_category_view), 1, R.id.cat_item_holder);
        String rupee = page.getString(R.string.icon_rupee);
        assertEquals("Baserate - " + rupee + "450       Rate/Km - " + rupee + "25",
                ((TextView) home.findViewById(R.id.home_category_info)).getText().toString());

        choose(page, R.id.home_frag_pickup_holder, place(18.52, 73.85, "MG Road, Pune", "pune", "411001"));
        // With only the pickup chosen, a toast asks for the destination.
        assertEquals("Select destination location", ShadowToast.getTextOfLatestToast());
        choose(page, R.id.home_frag_dropat_holder, place(18.56, 73.78, "Baner, Pune", "pune", "NA"));
        // The Next button shows only once both places are set.
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_next).getVisibility());
        Host.click(page, R.id.home_next);

        Intent form = Host.waitForNextActivity(page);
        assertEquals(RequestForm.class.getName(), form.getComponent().getClassName());
        assertEquals("2", form.getStringExtra("CATID"));
        assertEquals("Pickup Van", form.getStringExtra("RIDE_TYPE"));
        assertEquals("450", form.getStringExtra("BASE_RATE"));
        assertEquals("25", form.getStringExtra("RATE_KM"));
        assertEquals("pune", form.getStringExtra("SRC_SUBCITY"));
        assertEquals("411001", form.getStringExtra("SRC_PIN"));
        assertEquals("NA", form.getStringExtra("DEST_PIN"));
        // Destination latitude comes from the drop place and source longitude from the pickup, so
        // the two are not swapped.
        assertEquals(18.56, form.getDoubleExtra("DEST_LAT", 0), 0);
        assertEquals(73.85, form.getDoubleExtra("SRC_LNG", 0), 0);

        shadowOf(page).receiveResult(form, Activity.RESULT_OK, new Intent());
        // Idling commits the fragment transaction the result triggers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OrderHistoryFragment.class, Host.shown(page).getClass());
    }
}
