/*
 * Robolectric tests of the landing activity. Building it must fill LandingPage's static catalogue
 * fields and the drawer header from the server's answer, and each drawer row must swap in its
 * fragment and toolbar title. A catalogue load that ends while the activity is paused must leave a
 * Reload button and block drawer navigation until Reload is used. Back must close an open drawer
 * before a second back finishes the activity. Because the catalogue checks read static fields,
 * they depend on what the server returns for the signed-in user.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.fragments.AboutUsFragment;
import com.talvinex.loader.fragments.ContactUsFragment;
import com.talvinex.loader.fragments.FaqFragment;
import com.talvinex.loader.fragments.HomeFragment;
import com.talvinex.loader.fragments.OrderHistoryFragment;
import com.talvinex.loader.fragments.PrivacyPolicyFragment;
import com.talvinex.loader.fragments.RateCardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** J9: LandingPage, its catalogue and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    @Test
    public void catalogueLoadsHomeShowsAndTheDrawerOpensEveryScreen() throws Exception {
        Host.signedInUser("Nisha Verma");
        LandingPage page = Host.landingPage();

        assertEquals(3, LandingPage.categories.size());
        assertEquals("20", LandingPage.categories.get(0).baseKm);
        assertEquals(Arrays.asList("mumbai", "pune", "bengaluru"), LandingPage.operatingCities);
        assertEquals(Arrays.asList("maharashtra", "karnataka"), LandingPage.operatingStates);
        assertEquals("support@loader.example", LandingPage.contactEmail);
        assertEquals("Nisha Verma", ((TextView) page.findViewById(R.id.nav_user_name)).getText().toString());

        // Fragment classes and toolbar titles are parallel arrays indexed by drawer row, from home
        // at 0 to privacy policy at 6.
        Class<?>[] screens = {HomeFragment.class, OrderHistoryFragment.class, RateCardFragment.class, FaqFragment.class,
                AboutUsFragment.class, ContactUsFragment.class, PrivacyPolicyFragment.class};
        String[] titles = {"Haulway", "Order History", "Fair Estimation", "FAQs", "About Us", "Contact Us", "Privacy Policy"};
        // Walking from the last row down to 0 taps home last, after another screen has replaced
        // it, so the test also checks that home can be brought back.
        for (int i = screens.length - 1; i >= 0; i--) {
            Host.tapRow(page.findViewById(R.id.nav_menu_list), i, 0);
            assertEquals(screens[i], Host.shown(page).getClass());
            assertEquals(titles[i], LandingPage.toolbarActivityName.getText().toString());
        }
    }

    @Test
    public void aLoadEndingWhilePausedOffersReloadAndUntilThenTheDrawerOnlyWarns() throws Exception {
        Host.signedInUser("Nisha Verma");
        Host.resetScreens();
        // The latch parks a blocking task on AsyncTask's serial executor, so any task queued there
        // later waits behind it. Releasing the latch only after pause() lets that work finish
        // while the activity is paused.
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        ActivityController<LandingPage> controller = Robolectric.buildActivity(LandingPage.class).setup();
        LandingPage page = controller.get();
        controller.pause();
        held.countDown();
        // The Reload button turning visible is the sign that the late result was handled while
        // paused.
        Host.waitUntil(() -> page.findViewById(R.id.Home_Reload).getVisibility() == View.VISIBLE);

        // While the load is unfinished, choosing a drawer row only raises the toast checked below.
        Host.tapRow(page.findViewById(R.id.nav_menu_list), 1, 0);
        assertEquals("Data is not loaded, please press Reload", ShadowToast.getTextOfLatestToast());

        // The activity is resumed before Reload is tapped. The test then waits for home to be
        // shown and for the button to be gone.
        controller.resume();
        Host.click(page, R.id.Home_Reload);
        Host.waitUntil(() -> Host.shown(page) instanceof HomeFragment);
        assertEquals(View.GONE, page.findViewById(R.id.Home_Reload).getVisibility());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() throws Exception {
        Host.signedInUser("Nisha Verma");
        LandingPage page = Host.landingPage();
        DrawerLayout drawer = page.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);

        page.onBackPressed();
        // Closing is animated, so each pass advances the main looper by one 16 ms frame and lets
        // the drawer scroll. It gives up after 100 frames, about 1.6 s, and stops as soon as the
        // drawer reports closed.
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }

        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closed the drawer, so the activity is not finishing; the second
        // back, with the drawer shut, finishes it.
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
