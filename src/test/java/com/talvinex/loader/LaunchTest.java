/*
 * Robolectric tests of the app's launch screen. launch() resolves the package's launch intent,
 * checks that it names Splash and builds Splash with it. Each test then checks where Splash goes
 * next: sign-in after the intro delay when nobody is signed in, or the landing page once the
 * server's profile is stored when someone is. With no active network it must show the
 * network-error toast instead.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Activities.SignIn;
import com.talvinex.loader.Activities.Splash;
import com.talvinex.loader.Utils.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J1: the launcher's Splash. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Splash launch() {
        Context context = Host.context();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Asserting the component first makes every test fail if the manifest's launcher entry
        // stops pointing at Splash.
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Splash.class, launch).setup().get();
    }

    @Test
    public void launcherOpensSignInAfterTheIntroWhenNobodyIsSignedIn() {
        Splash splash = launch();
        // Advancing the main looper by 1600 ms runs whatever Splash posted with a shorter delay,
        // here the step that starts SignIn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

        assertEquals(SignIn.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserGetsTheServersProfileThenLandingPage() throws Exception {
        String id = Host.signedInUser("Asha Rao");
        UserPreferences preferences = new UserPreferences(Host.context());
        // The stored name is overwritten first, so the later check proves Splash replaced it with
        // the server's value rather than keeping the local one.
        preferences.setName("stale");

        Splash splash = launch();
        Intent next = Host.waitForNextActivity(splash);

        assertEquals(LandingPage.class.getName(), next.getComponent().getClassName());
        assertEquals("Asha Rao", preferences.getName());
        assertEquals(id, preferences.getUserId());
    }

    @Test
    public void offlineShowsTheNetworkToast() {
        ConnectivityManager manager = (ConnectivityManager) Host.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the shadow connectivity manager reports being offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        launch();

        assertEquals(Host.context().getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
    }
}
