/*
 * Drives the SignIn screen through its three ways in: mobile and password, Google, and Facebook. A
 * fresh SignIn activity exists for each test, and users are registered on the backend through
 * Host. Each test reads where the screen goes next from the intent it starts. In the Google and
 * Facebook tests, answerSignInScreen returns a made-up account as the result of the sign-in screen
 * SignIn started. The backend's email lookup then decides between LandingPage and a prefilled
 * SignUp. Input checks are read from the errors set on each TextInputLayout.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Activities.SignIn;
import com.talvinex.loader.Activities.SignUp;
import com.talvinex.loader.Activities.VerifyMobile;
import com.talvinex.loader.Utils.UserPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** J2 mobile and password, J3 Google, J4 Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Built when JUnit creates the test instance, once per test, so no screen state carries over
     * between tests.
     */
    private final SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();

    private Intent login(String mobile, String password) {
        Host.type(signIn, R.id.signin_mobile, mobile);
        Host.type(signIn, R.id.signin_password, password);
        Host.click(signIn, R.id.signin_login);
        // The next started activity shows where the login led.
        return Host.waitForNextActivity(signIn);
    }

    private CharSequence error(int layout) {
        return ((TextInputLayout) signIn.findViewById(layout)).getError();
    }

    @Test
    public void verifiedUserLandsOnLandingPageWithTheSessionStored() throws Exception {
        String mobile = Host.newMobile();
        String id = Host.register("Ravi Kumar", mobile, mobile + "@mail.example", "abcd12", true);

        // The backend's login reply carries user_id and name, which the screen stores; the id must
        // match the one register returned.
        assertEquals(LandingPage.class.getName(), login(mobile, "abcd12").getComponent().getClassName());
        UserPreferences preferences = new UserPreferences(signIn);
        assertEquals(id, preferences.getUserId());
        assertEquals("Ravi Kumar", preferences.getName());
        assertTrue(preferences.isLoggedIn());
    }

    @Test
    public void unverifiedUserIsSentToVerifyHisMobile() throws Exception {
        String mobile = Host.newMobile();
        Host.register("Ravi Kumar", mobile, mobile + "@mail.example", "abcd12", false);

        Intent next = login(mobile, "abcd12");

        // Registered with the flag false, the user is sent to VerifyMobile, with the number in the
        // NUMBER extra.
        assertEquals(VerifyMobile.class.getName(), next.getComponent().getClassName());
        assertEquals(mobile, next.getStringExtra("NUMBER"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        String mobile = Host.newMobile();
        Host.register("Ravi Kumar", mobile, mobile + "@mail.example", "abcd12", true);
        Host.type(signIn, R.id.signin_mobile, mobile);
        Host.type(signIn, R.id.signin_password, "wrong1");
        Host.click(signIn, R.id.signin_login);

        // For a known mobile with the wrong password, the backend answers "Incorrect password",
        // and the screen shows that text in an alert.
        assertEquals("Incorrect password", Host.waitForAlert());
    }

    @Test
    public void badInputShowsTheFieldsErrorAndSendsNothing() {
        // Resource ids are kept as strings only to fit the String[][] table and are parsed back
        // below. The cases: empty; 5 digits is too short; 11 is too long; a ten-digit number
        // starting with 6 is rejected as incorrect. "98x" gets the incorrect error rather than too
        // short, so bad characters are caught before length.
        String[][] mobiles = {{"", R.string.empty_field_error + ""}, {"98765", R.string.mobile_small_error + ""},
                {"98765432101", R.string.mobile_large_error + ""}, {"6876543210", R.string.mobile_incorrect_error + ""},
                {"98x", R.string.mobile_incorrect_error + ""}};
        for (String[] c : mobiles) {
            Host.type(signIn, R.id.signin_mobile, c[0]);
            Host.click(signIn, R.id.signin_login);
            // The typed input is the assertion message, so a failure names its case.
            assertEquals(c[0], signIn.getString(Integer.parseInt(c[1])), error(R.id.signin_mobile_input));
        }
        // A valid mobile is typed first so that only the password field can fail.
        Host.type(signIn, R.id.signin_mobile, "9876543210");
        // Limits as the expected messages state them: at least 4 and at most 10 characters, with
        // "abc" and "abcdefghijk" just outside. The space and "!" in "abc d!" break the character
        // rule.
        String[][] passwords = {{"", signIn.getString(R.string.empty_field_error)},
                {"abc", String.format(signIn.getString(R.string.error_smaller_size), "Password", 4)},
                {"abcdefghijk", String.format(signIn.getString(R.string.error_larger_size), "Password", 10)},
                {"abc d!", signIn.getString(R.string.character_digits_error)}};
        for (String[] c : passwords) {
            Host.type(signIn, R.id.signin_password, c[0]);
            Host.click(signIn, R.id.signin_login);
            assertEquals(c[0], c[1], error(R.id.signin_password_input));
        }
        // Server replies appear as alerts, so no dialog at all means none of the invalid input
        // produced one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private Intent answerSignInScreen(Intent result) {
        // SignIn started the Google or Facebook sign-in screen for a result. Answering that
        // request with RESULT_OK and the given extras is how the chosen account reaches the
        // screen.
        ShadowActivity.IntentForResult request = Host.nextStarted(signIn);
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK, result);
        return Host.waitForNextActivity(signIn);
    }

    @Test
    public void googleAccountWithAKnownEmailSignsIn() throws Exception {
        String mobile = Host.newMobile();
        String id = Host.register("Meera Shah", mobile, mobile + "@gmail.example", "abcd12", true);
        Host.click(signIn, R.id.signin_google);

        // The backend matches emails without regard to case, and for a match returns the same
        // login data as a password sign-in.
        Intent next = answerSignInScreen(new Intent().putExtra("id", "g-1").putExtra("email", mobile + "@gmail.example")
                .putExtra("displayName", "Meera Shah"));

        assertEquals(LandingPage.class.getName(), next.getComponent().getClassName());
        assertEquals(id, new UserPreferences(signIn).getUserId());
    }

    @Test
    public void googleAccountWithAnUnknownEmailOpensSignUpPrefilled() {
        Host.click(signIn, R.id.signin_google);

        Intent next = answerSignInScreen(new Intent().putExtra("id", "g-77").putExtra("email", "new.user@gmail.example")
                .putExtra("displayName", "New User"));

        // With an unknown email the backend fails the check, and the screen opens SignUp carrying
        // the email, display name and Google id.
        assertEquals(SignUp.class.getName(), next.getComponent().getClassName());
        assertEquals("new.user@gmail.example", next.getStringExtra("EMAIL"));
        assertEquals("New User", next.getStringExtra("NAME"));
        assertEquals("g-77", next.getStringExtra("GID"));
    }

    @Test
    public void facebookUserWithAnUnknownEmailOpensSignUpPrefilled() throws Exception {
        Host.click(signIn, R.id.signin_facebook);

        // The Facebook result is a JSON user string. The name passed to SignUp joins first_name
        // and last_name with a space, giving "Farah Ali".
        JSONObject user = new JSONObject().put("id", "fb-5").put("email", "fb.user@mail.example")
                .put("first_name", "Farah").put("last_name", "Ali");
        Intent next = answerSignInScreen(new Intent().putExtra("user", user.toString()));

        assertEquals(SignUp.class.getName(), next.getComponent().getClassName());
        assertEquals("fb.user@mail.example", next.getStringExtra("EMAIL"));
        assertEquals("Farah Ali", next.getStringExtra("NAME"));
        assertEquals("fb-5", next.getStringExtra("FID"));
    }
}
