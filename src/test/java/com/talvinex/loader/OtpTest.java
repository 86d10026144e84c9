/*
 * Drives the three screens that fill a one-time code from an incoming SMS: sign-in by OTP, mobile
 * verification after sign-up, and password reset. Each test registers a fresh mobile through Host
 * and opens the screen. The backend's last SMS to that number is then passed to Host.receiveSms,
 * so the code field is checked against the code the backend really stored. Success means the
 * screen finishes with RESULT_OK, plus the stored login, the saved verification flag or the reset
 * message. The SMS permissions are granted in the @Before method, before any screen is built.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.loaderuser.R;
import com.talvinex.loader.Activities.ForgetPassword;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Activities.LoginUsingOTP;
import com.talvinex.loader.Activities.SignIn;
import com.talvinex.loader.Activities.VerifyMobile;
import com.talvinex.loader.Utils.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J5 login with OTP, J7 verify mobile, J8 forgot password: the screens that read the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own number, and the
     * backend refuses a mobile that is already registered.
     */
    private final String mobile = Host.newMobile();

    @Before
    public void grantSms() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void otpFromTheSmsSignsInAndSignInGoesOnToLandingPage() throws Exception {
        Host.register("Kiran Das", mobile, mobile + "@mail.example", "abcd12", true);
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        Host.click(signIn, R.id.signin_using_otp);
        Intent request = Host.waitForNextActivity(signIn);
        LoginUsingOTP otp = Robolectric.buildActivity(LoginUsingOTP.class, request).setup().get();

        Host.type(otp, R.id.otpLogin_mobile, mobile);
        // Waiting for the OTP input to become visible keeps the SMS from arriving before the
        // screen is ready to read it.
        Host.waitUntil(() -> otp.findViewById(R.id.otpLogin_otp_input).getVisibility() == View.VISIBLE);
        // This message comes from another sender and carries a five-digit code, the same shape as
        // the backend's codes (10000 to 99999). The field must stay empty, so only the sender
        // tells the two apart.
        Host.receiveSms("AD-BANKER", "Your code is-99999. Do not share it.");
        assertEquals("", text(otp, R.id.otpLogin_otp));
        // lastSms gives the exact text the backend sent, "Your Loader OTP is-" followed by the
        // code. The extra "Help line-24" part also has a dash before digits, yet the field must
        // hold only the sent code.
        Host.receiveSms("AD-LOADER", Host.backend.lastSms(mobile), "Help line-24");
        assertEquals(Host.otpSentTo(mobile), text(otp, R.id.otpLogin_otp));
        Host.click(otp, R.id.otpLogin_login);
        Host.waitUntil(otp::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        assertTrue(new UserPreferences(otp).isLoggedIn());
        // SignIn started LoginUsingOTP for a result, so the RESULT_OK is handed back to it by
        // hand, and it must then go on to LandingPage.
        shadowOf(signIn).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(LandingPage.class.getName(), Host.waitForNextActivity(signIn).getComponent().getClassName());
    }

    @Test
    public void serversCodeVerifiesTheMobileAndAResentCodeWorksToo() throws Exception {
        Host.register("Kiran Das", mobile, mobile + "@mail.example", "abcd12", false);
        // Registration already texted a code; keeping it lets the test show that a resend replaces
        // it.
        String first = Host.otpSentTo(mobile);
        VerifyMobile verify = Robolectric.buildActivity(VerifyMobile.class,
                new Intent(Host.context(), VerifyMobile.class).putExtra("NUMBER", mobile)).setup().get();

        Host.click(verify, R.id.verifyMob_resendOTP);
        // The backend's resend overwrites the code stored for the number, so once the sent code
        // differs, the first one is stale.
        Host.waitUntil(() -> !first.equals(Host.otpSentTo(mobile)));
        Host.type(verify, R.id.verifyMob_otp, first);
        Host.click(verify, R.id.verifyMob_verify);
        // The backend rejects the stale code with this message, and the screen shows it in an
        // alert.
        assertEquals("The OTP you entered is incorrect", Host.waitForAlert());

        // A rejected code is not consumed, but an accepted one is removed, so each code verifies
        // once.
        Host.receiveSms("AD-LOADER", Host.backend.lastSms(mobile), "Help line-24");
        assertEquals(Host.otpSentTo(mobile), text(verify, R.id.verifyMob_otp));
        Host.click(verify, R.id.verifyMob_verify);
        Host.waitUntil(verify::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertTrue(verify.getSharedPreferences("loader_user", 0).getBoolean("mobile_verified", false));
    }

    @Test
    public void forgottenPasswordIsResetWithTheTextedOtp() throws Exception {
        Host.register("Kiran Das", mobile, mobile + "@mail.example", "abcd12", true);
        ForgetPassword forget = Robolectric.buildActivity(ForgetPassword.class).setup().get();

        // ForgetPassword uses the OTP-login layout ids for its mobile, code and submit views.
        Host.type(forget, R.id.otpLogin_mobile, mobile);
        Host.waitUntil(() -> forget.findViewById(R.id.otpLogin_otp_input).getVisibility() == View.VISIBLE);
        Host.receiveSms("AD-LOADER", Host.backend.lastSms(mobile), "Help line-24");
        assertEquals(Host.otpSentTo(mobile), text(forget, R.id.otpLogin_otp));
        Host.click(forget, R.id.otpLogin_login);
        Host.waitUntil(forget::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(forget).getResultCode());
        // The toast shows the backend's reply. The backend has also replaced the password with six
        // random characters from a to z and 0 to 9, and texted it to the user.
        assertEquals("A new password has been sent to your mobile number", ShadowToast.getTextOfLatestToast());
    }
}
