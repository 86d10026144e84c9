/*
 * Exercises the edit-profile fragment that the landing page opens from its drawer header, for
 * name, password and picture changes. The @Before method signs a user in through Host, opens the
 * fragment and keeps its root view. The helpers type, tap and error all work on that view, and
 * every test starts from the same stored profile. Results are checked in three places: the user
 * preferences, the landing page's header views, and the backend's UserProfile reply fetched
 * directly through ApiService. The picture test answers each activity the screen starts (gallery,
 * crop) by hand.
 */
package com.talvinex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.facebook.Profile;
import com.loaderuser.R;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Activities.SignIn;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.api.ApiService;
import com.talvinex.loader.fragments.EditProfileFragment;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** J17: editing the profile from the drawer header. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private String userId;
    private LandingPage page;
    private View profile;

    @Before
    public void openProfile() throws Exception {
        userId = Host.signedInUser("Deepa Iyer");
        page = Host.landingPage();
        Host.click(page, R.id.nav_user_edit);
        // The fragment may not be attached right after the tap, so its view is read only once
        // Host.shown reports an EditProfileFragment.
        Host.waitUntil(() -> Host.shown(page) instanceof EditProfileFragment);
        profile = Host.shown(page).getView();
    }

    private void type(int id, String text) {
        ((EditText) profile.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        // performClick returns false when the view has no click listener, so tapping a button that
        // isn't wired fails the test at once.
        assertTrue(profile.findViewById(id).performClick());
    }

    private String error(int layout) {
        CharSequence error = ((TextInputLayout) profile.findViewById(layout)).getError();
        // A layout with no error gives null, which is kept as null so assertEquals can compare it
        // with an expected message.
        return error == null ? null : error.toString();
    }

    @Test
    public void newNameIsSavedAndShownInTheHeader() throws Exception {
        assertEquals("Deepa Iyer", ((EditText) profile.findViewById(R.id.EditProfile_name)).getText().toString());
        // The first tap makes the name editable. A second tap with the name unchanged must be
        // refused with a toast.
        tap(R.id.EditProfile_name_edit);
        tap(R.id.EditProfile_name_edit);
        assertEquals("Nothing to update", ShadowToast.getTextOfLatestToast());

        type(R.id.EditProfile_name, "Deepa Menon");
        tap(R.id.EditProfile_name_edit);
        // The test treats the name field turning disabled again as the end of the save.
        Host.waitUntil(() -> !profile.findViewById(R.id.EditProfile_name).isEnabled());

        assertEquals("Deepa Menon", new UserPreferences(page).getName());
        assertEquals("Deepa Menon", ((TextView) page.findViewById(R.id.nav_user_name)).getText().toString());
        // Reads the backend's own copy of the profile, so this check does not rely on anything the
        // app cached.
        JSONObject server = new JSONObject(ApiService.getProfile(userId).execute().body().string());
        assertEquals("Deepa Menon", server.getJSONObject("apidata").getString("name"));
    }

    @Test
    public void passwordChangeChecksTheOldOneThenSignsOutEverywhere() throws Exception {
        // The mobile is read before the change because the change signs the user out; the final
        // login uses it.
        String mobile = new UserPreferences(page).getMobile();
        // A Facebook profile is set so the test can check that sign-out clears it too.
        Profile.setCurrentProfile(new Profile("fb-9", "Deepa Menon"));
        tap(R.id.EditProfile_password_edit);
        type(R.id.EditProfile_password, "newpass1");
        type(R.id.EditProfile_repassword, "newpass1");
        type(R.id.EditProfile_oldpassword, "wrong12");
        tap(R.id.EditProfile_password_edit);
        // The backend compares oldpassword with the stored password before anything else and
        // answers "Old password is incorrect", which the screen shows in an alert.
        assertEquals("Old password is incorrect", Host.waitForAlert());

        // Going by this test, pass1234 is the password the signed-in user was created with.
        type(R.id.EditProfile_oldpassword, "pass1234");
        tap(R.id.EditProfile_password_edit);
        Intent signIn = Host.waitForNextActivity(page);

        // A successful change starts SignIn, finishes the landing page, resets the stored user id
        // to "0" and clears the Facebook profile. The backend then accepts newpass1 for the same
        // mobile.
        assertEquals(SignIn.class.getName(), signIn.getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertEquals("0", new UserPreferences(page).getUserId());
        assertNull(Profile.getCurrentProfile());
        assertTrue(new JSONObject(ApiService.login(mobile, "newpass1").execute().body().string()).getBoolean("status"));
    }

    @Test
    public void passwordFieldsAreCheckedNewThenConfirmThenMatchThenOld() {
        tap(R.id.EditProfile_password_edit);
        // In each row one field is invalid and the fields after it are invalid too, so the error
        // shown proves the order of the checks. "ab" is under the four-character minimum. An empty
        // confirmation is caught before the mismatch "abce". "abc!" fails the old password's
        // character rule.
        String[][] cases = {{"ab", "x", "x", "new"}, {"abcd", "", "x", "confirm"}, {"abcd", "abce", "x", "match"}, {"abcd", "abcd", "abc!", "old"}};
        for (String[] c : cases) {
            type(R.id.EditProfile_password, c[0]);
            type(R.id.EditProfile_repassword, c[1]);
            type(R.id.EditProfile_oldpassword, c[2]);
            tap(R.id.EditProfile_password_edit);
            String shown = c[3].equals("new") ? error(R.id.EditProfile_password_input)
                    : c[3].equals("old") ? error(R.id.EditProfile_oldpassword_input) : error(R.id.EditProfile_repassword_input);
            // error_smaller_size is a format string filled with the field label and the minimum,
            // here "Password" and 4.
            String expected = c[3].equals("new") ? String.format(page.getString(R.string.error_smaller_size), "Password", 4)
                    : c[3].equals("confirm") ? page.getString(R.string.empty_field_error)
                    : c[3].equals("match") ? "Password does not match" : page.getString(R.string.character_digits_error);
            assertEquals(c[3], expected, shown);
        }
        // None of the invalid attempts may leave an alert open.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Picks a square picture of this side from the gallery; returns what the screen starts next. */
    private Intent pickPicture(int side, String name) throws Exception {
        File file = new File(page.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A side-by-side ARGB bitmap compressed to PNG gives a real image file, whose size the
            // screen checks against its 400 by 400 minimum.
            Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        // The file is given to BookingTest.Gallery through its static field, and is also
        // registered as the stream the content resolver returns for this URI.
        BookingTest.Gallery.picture = file;
        shadowOf(page.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        return pick(uri);
    }

    private Intent pick(Uri uri) {
        tap(R.id.EditProfile_select_image);
        // The gallery request is answered with RESULT_OK and the picked URI. Whatever the screen
        // starts next is then returned, normally the crop screen.
        shadowOf(page).receiveResult(Host.waitForNextActivity(page), Activity.RESULT_OK, new Intent().setData(uri));
        ShadowActivity.IntentForResult next = Host.nextStarted(page);
        // null means the screen started nothing after the pick, which is how a rejected picture
        // shows.
        return next == null ? null : next.intent;
    }

    @Test
    public void aPickedPictureIsCroppedUploadedAndShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowContentResolver.registerProviderInternal("media", new BookingTest.Gallery());

        // Three rejections, each leaving a toast. "untyped" gives the type error, while "gone" and
        // the 300-pixel square both give the size error.
        assertNull(pick(Uri.parse("content://media/external/images/media/untyped")));
        assertEquals("Image type not supported, chose png/jpeg image only", ShadowToast.getTextOfLatestToast());
        assertNull(pick(Uri.parse("content://media/external/images/media/gone")));
        assertEquals("Image size must be greater than 400*400", ShadowToast.getTextOfLatestToast());
        assertNull(pickPicture(300, "small.png"));
        assertEquals("Image size must be greater than 400*400", ShadowToast.getTextOfLatestToast());

        Intent crop = pickPicture(600, "big.png");
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // A cancelled crop is handed back first; the next pick must still reach the crop screen.
        shadowOf(page).receiveResult(crop, Activity.RESULT_CANCELED, null);
        crop = pickPicture(600, "big.png");
        // CropImageActivity really runs here, so its own result code and result intent are what
        // the page receives.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(page).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        UserPreferences preferences = new UserPreferences(page);
        Host.waitUntil(() -> preferences.getProfileImage().startsWith(Host.backend.apiUrl().replace("api/", "files/")));

        JSONObject server = new JSONObject(ApiService.getProfile(userId).execute().body().string());
        // UserProfile returns only the stored name, such as upload1_ followed by hex digits and
        // .png, so the saved URL must end with it.
        assertTrue(preferences.getProfileImage().endsWith(server.getJSONObject("apidata").getString("profile_image")));
        // The header image counts as loaded once Glide has put its drawable into it.
        Host.waitUntil(() -> ((ImageView) page.findViewById(R.id.nav_user_img)).getDrawable() instanceof GlideDrawable);
    }
}
