/*
 * Drives the SignUp form up to the handoff to mobile verification. fill types all five fields and
 * presses create account, so each call is one full submission. The success test answers the
 * VerifyMobile request with RESULT_OK and expects the session to be stored and the screen to
 * finish with RESULT_OK. The validation test reuses one activity for several bad submissions and
 * reads the error of the field expected to fail.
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
import com.talvinex.loader.Activities.SignUp;
import com.talvinex.loader.Activities.VerifyMobile;
import com.talvinex.loader.Utils.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6: sign up, then the mobile is verified. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private final SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();

    private void fill(String name, String mobile, String email, String password, String repassword) {
        Host.type(signUp, R.id.signup_name, name);
        Host.type(signUp, R.id.signup_mobile, mobile);
        Host.type(signUp, R.id.signup_email, email);
        Host.type(signUp, R.id.signup_password, password);
        Host.type(signUp, R.id.signup_repassword, repassword);
        Host.click(signUp, R.id.signup_create_acnt);
    }

    @Test
    public void registeredUserVerifiesHisMobileAndIsSignedIn() {
        String mobile = Host.newMobile();
        // A fresh mobile and email, since the backend refuses a mobile or an email that is already
        // registered, comparing emails without case.
        fill("Sunil Rao", mobile, mobile + "@mail.test", "pass12", "pass12");

        // The backend texts an OTP as part of registration, and the screen moves on to
        // VerifyMobile for that number.
        Intent verify = Host.waitForNextActivity(signUp);
        assertEquals(VerifyMobile.class.getName(), verify.getComponent().getClassName());
        assertEquals(mobile, verify.getStringExtra("NUMBER"));

        // The verification result is handed back by hand; only after it does the screen store the
        // login and finish.
        shadowOf(signUp).receiveResult(verify, Activity.RESULT_OK, new Intent());
        assertTrue(new UserPreferences(signUp).isLoggedIn());
        assertTrue(signUp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
    }

    @Test
    public void theFirstInvalidFieldFromTheTopShowsItsError() {
        // In each row the fields after the broken one stay invalid too ("x", "y"), so only the
        // order of the checks decides which error shows. The order runs: name under 3 characters,
        // a digit in the name, a 5-digit mobile, an email without a domain, a password under 4, an
        // empty confirmation, then a mismatch.
        Object[][] cases = {
                {"Al", "x", "x", "x", "y", R.id.signup_name_input, String.format(signUp.getString(R.string.error_smaller_size), "Name", 3)},
                {"Al2x", "x", "x", "x", "y", R.id.signup_name_input, signUp.getString(R.string.character_space_error)},
                {"Sunil", "98765", "x", "x", "y", R.id.signup_mobile_input, signUp.getString(R.string.mobile_small_error)},
                {"Sunil", "9876543210", "sunil@", "x", "y", R.id.signup_email_input, signUp.getString(R.string.email_error)},
                {"Sunil", "9876543210", "s@mail.test", "abc", "y", R.id.signup_password_input, String.format(signUp.getString(R.string.error_smaller_size), "Password", 4)},
                {"Sunil", "9876543210", "s@mail.test", "abcd", "", R.id.signup_repassword_input, signUp.getString(R.string.empty_field_error)},
                {"Sunil", "9876543210", "s@mail.test", "abcd", "abce", R.id.signup_repassword_input, "Password does not match"}};
        for (Object[] c : cases) {
            fill((String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
            // The row's name and email form the failure message, which tells the cases apart.
            assertEquals(c[0] + "/" + c[2], c[6], ((TextInputLayout) signUp.findViewById((Integer) c[5])).getError().toString());
        }
        // No alert means no submission got as far as a backend reply.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
