/*
 * Robolectric tests that sign a user in, build the landing page, pick drawer rows through the Host
 * helpers and check what the chosen screen shows. The first test pairs each drawer row with the
 * address its web view must load. The second checks the contact screen's number and email. It then
 * checks that tapping them starts a dial intent and a chooser wrapping an email intent. Once a
 * mail package is registered with the shadow package manager, the email tap must instead start an
 * intent aimed at that package.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18 the info pages, J19 contact us. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void eachInfoPageLoadsItsAddress() throws Exception {
        Host.signedInUser("Arjun Pal");
        LandingPage page = Host.landingPage();
        // Row indexes and expected addresses are parallel arrays, so entry i of one belongs to
        // entry i of the other and both must change together. Row 5 is left out because it opens
        // the contact screen, not a web page.
        int[] rows = {2, 3, 4, 6};
        String[] urls = {"https://haulway.example/ratecard.php", "https://haulway.example/faq.php",
                "https://company.example/aboutus.php", "https://website.example/privacypolicy.php"};
        for (int i = 0; i < rows.length; i++) {
            Host.tapRow(page.findViewById(R.id.nav_menu_list), rows[i], 0);
            WebView web = Host.shown(page).getView().findViewById(R.id.webpageview_webview);
            // The shadow web view reports the last address passed to it, so each pass checks the
            // page just opened and not an earlier one.
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void contactShowsTheCataloguesNumberAndEmailAndReachesThem() throws Exception {
        Host.signedInUser("Arjun Pal");
        LandingPage page = Host.landingPage();
        // Row 5 is the contact screen; its fields live in the activity's view tree, so they are
        // found through the page.
        Host.tapRow(page.findViewById(R.id.nav_menu_list), 5, 0);
        TextView number = page.findViewById(R.id.contactus_mobile);
        assertEquals("02240001234", number.getText().toString());
        assertEquals("support@loader.example", ((TextView) page.findViewById(R.id.contactus_email)).getText().toString());

        Host.click(page, R.id.contactus_mobile);
        Intent dial = Host.waitForNextActivity(page);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02240001234", dial.getData().toString());

        Host.click(page, R.id.contactus_email);
        Intent chooser = Host.waitForNextActivity(page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@loader.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Before this package is installed the email tap yields a chooser, and after it the next
        // intent names the package. The two taps therefore have to happen in this order.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.google.android.gm";
        shadowOf(page.getPackageManager()).installPackage(mail);
        Host.click(page, R.id.contactus_email);
        assertEquals("com.google.android.gm", Host.waitForNextActivity(page).getPackage());
    }
}
