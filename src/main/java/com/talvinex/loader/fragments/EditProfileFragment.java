/*
 * Lets a signed-in user change their display name, password and profile picture, and sign out. The
 * stored profile comes from UserPreferences. The name and password rows switch between a locked
 * state and an edit state on the same button; a second tap validates the fields and, if
 * NetworkChecker reports a connection, starts an AsyncTask that runs an OkHttp call on a worker
 * thread and applies the JSON reply on the main thread. The image flow goes from the storage
 * permission to the gallery picker, a type and size check, the crop screen, and then the upload
 * task. onStop sets a shared flag and cancels in-flight calls so that late replies leave the views
 * alone, and onResume clears the flag again.
 */
package com.talvinex.loader.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Response;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.loaderuser.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Activities.SignIn;
import com.talvinex.loader.Utils.CircleTransformation;
import com.talvinex.loader.Utils.CustomTextView;
import com.talvinex.loader.Utils.NetworkChecker;
import com.talvinex.loader.Utils.PermissionUtils;
import com.talvinex.loader.Utils.ProfileListener;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.api.ApiService;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing the profile. Name, password and image each have their own tap-to-edit,
 * tap-to-save flow and their own background task. The task references are kept so that running
 * calls can be cancelled when onStop() runs.
 */
public class EditProfileFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Root of the inflated layout. Every findViewById lookup in this class goes through it, so
     * onCreateView must set it before any listener or task handler runs.
     */
    View view;
    /**
     * Request code for the gallery pick, which onActivityResult tells apart from the crop screen's
     * code. It is a final field initialised with a literal, so it can serve as the case label
     * there.
     */
    private final int pickRequestCode = 0x00000001;
    /**
     * Matched in onRequestPermissionsResult so that a storage permission answer leads back to
     * openGallery.
     */
    private final int permissionRequestCode = 0x00000002;
    /**
     * The host activity, captured in onCreateView. It is used for toasts, Glide and preferences,
     * and it is cast to ProfileListener after a successful update, so the host must implement that
     * interface.
     */
    private Context context;
    /**
     * Source of the user id, name, email, mobile and image. It is read to fill the form and to
     * supply the id for each request, written when an update succeeds, and cleared on logout.
     */
    private UserPreferences userSession;
    /**
     * Assigned from context only inside a successful update handler, just before the host header
     * is refreshed.
     */
    private ProfileListener profileListener;
    /**
     * Built for each new view in onCreateView, connected in onResume and released in onStop.
     * logout uses it for the Google sign-out only while it is connected.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Latest upload task, kept so that onStop can cancel its HTTP call. Starting a new task
     * replaces this reference without touching the older one.
     */
    private ImageUpdateTask imageTask = null;
    /**
     * Latest name task, kept for cancellation in onStop in the same way as imageTask.
     */
    private NameUpdateTask nameTask = null;
    /**
     * Latest password task, kept for cancellation in onStop in the same way as imageTask.
     */
    private PasswordUpdateTask passwordTask = null;
    /**
     * Set true in onStop() and back to false in onResume() and in the layout-inflating method. The tasks'
     * response handlers skip all view and preference work while it is true.
     */
    private boolean destroyed = false;

    /**
     * Public no-argument constructor, so that the framework can recreate the fragment by
     * reflection.
     */
    public EditProfileFragment() {
    }

    /**
     * Checks the trimmed name in this order: empty, fewer than 3 characters, more than 30, then
     * anything other than ASCII letters and spaces. The first failing rule puts its message on the
     * TextInputLayout and focuses the field. For example, "Al" fails the length check and
     * "Ann-Marie" fails the pattern because of the hyphen.
     */
    private boolean validateName() {
        TextInputLayout input_name = (TextInputLayout) view.findViewById(R.id.EditProfile_name_input);
        EditText name = (EditText) view.findViewById(R.id.EditProfile_name);
        // Trimming means leading and trailing spaces do not count toward the 3 to 30 limit. Inner
        // spaces are allowed by the pattern.
        String nameval = name.getText().toString().trim();
        boolean isValid = true;
        if (nameval.length() == 0) {
            input_name.setError(getString(R.string.empty_field_error));
            focusEditor(name);
            isValid = false;
        } else if (nameval.length() < 3) {
            // The template receives a field label and a limit, here "Name" and 3.
            input_name.setError(String.format(getString(R.string.error_smaller_size), "Name", 3));
            focusEditor(name);
            isValid = false;
        } else if (nameval.length() > 30) {
            input_name.setError(String.format(getString(R.string.error_larger_size), "Name", 30));
            focusEditor(name);
            isValid = false;
        } else if (!Pattern.compile("[a-zA-Z ]+").matcher(nameval).matches()) {
            input_name.setError(getString(R.string.character_space_error));
            focusEditor(name);
            isValid = false;
        } else {
            // An empty error string replaces any message left by an earlier failed attempt.
            input_name.setError("");
        }
        return isValid;
    }

    /**
     * Same ordered checks as validateName, applied to the new password: 4 to 10 characters after
     * trimming, letters and digits only. "abc" fails as too short; "pass word" passes the length
     * check at 9 characters but fails the pattern because of the space.
     */
    private boolean validatePassword() {
        TextInputLayout input_passwotrd = (TextInputLayout) view.findViewById(R.id.EditProfile_password_input);
        EditText password = (EditText) view.findViewById(R.id.EditProfile_password);
        String passwordval = password.getText().toString().trim();
        boolean isValid = true;
        if (passwordval.length() == 0) {
            input_passwotrd.setError(getString(R.string.empty_field_error));
            focusEditor(password);
            isValid = false;
        } else if (passwordval.length() < 4) {
            input_passwotrd.setError(String.format(getString(R.string.error_smaller_size), "Password", 4));
            focusEditor(password);
            isValid = false;
        } else if (passwordval.length() > 10) {
            input_passwotrd.setError(String.format(getString(R.string.error_larger_size), "Password", 10));
            focusEditor(password);
            isValid = false;
        } else if (!Pattern.compile("[a-zA-Z0-9]+").matcher(passwordval).matches()) {
            input_passwotrd.setError(getString(R.string.character_digits_error));
            focusEditor(password);
            isValid = false;
        } else {
            input_passwotrd.setError("");
        }
        return isValid;
    }

    /**
     * Applies the same four rules to the confirmation field. Whether it equals the new password is
     * checked separately in passwordsMatch.
     */
    private boolean validateRepassword() {
        TextInputLayout input_repasswotrd = (TextInputLayout) view.findViewById(R.id.EditProfile_repassword_input);
        EditText repassword = (EditText) view.findViewById(R.id.EditProfile_repassword);
        String repasswordval = repassword.getText().toString().trim();
        boolean isValid = true;
        if (repasswordval.length() == 0) {
            input_repasswotrd.setError(getString(R.string.empty_field_error));
            focusEditor(repassword);
            isValid = false;
        } else if (repasswordval.length() < 4) {
            input_repasswotrd.setError(String.format(getString(R.string.error_smaller_size), "Password", 4));
            focusEditor(repassword);
            isValid = false;
        } else if (repasswordval.length() > 10) {
            input_repasswotrd.setError(String.format(getString(R.string.error_larger_size), "Password", 10));
            focusEditor(repassword);
            isValid = false;
        } else if (!Pattern.compile("[a-zA-Z0-9]+").matcher(repasswordval).matches()) {
            input_repasswotrd.setError(getString(R.string.character_digits_error));
            focusEditor(repassword);
            isValid = false;
        } else {
            input_repasswotrd.setError("");
        }
        return isValid;
    }

    /**
     * Checks the current password against the same 4 to 10 alphanumeric rules. It comes last in
     * the save chain in onClick, so it runs only after both new passwords are valid and equal.
     */
    private boolean validateOldPassword() {
        TextInputLayout input_oldpasswotrd = (TextInputLayout) view.findViewById(R.id.EditProfile_oldpassword_input);
        EditText oldpassword = (EditText) view.findViewById(R.id.EditProfile_oldpassword);
        String oldpasswordval = oldpassword.getText().toString().trim();
        boolean isValid = true;
        if (oldpasswordval.length() == 0) {
            input_oldpasswotrd.setError(getString(R.string.empty_field_error));
            focusEditor(oldpassword);
            isValid = false;
        } else if (oldpasswordval.length() < 4) {
            input_oldpasswotrd.setError(String.format(getString(R.string.error_smaller_size), "Password", 4));
            focusEditor(oldpassword);
            isValid = false;
        } else if (oldpasswordval.length() > 10) {
            input_oldpasswotrd.setError(String.format(getString(R.string.error_larger_size), "Password", 10));
            focusEditor(oldpassword);
            isValid = false;
        } else if (!Pattern.compile("[a-zA-Z0-9]+").matcher(oldpasswordval).matches()) {
            input_oldpasswotrd.setError(getString(R.string.character_digits_error));
            focusEditor(oldpassword);
            isValid = false;
        } else {
            input_oldpasswotrd.setError("");
        }
        return isValid;
    }

    /**
     * Compares the two new-password fields after trimming, with case counting. A mismatch puts the
     * error on the confirmation field but, unlike the validators, does not move focus.
     */
    private boolean passwordsMatch() {
        TextInputLayout input_repasswotrd = (TextInputLayout) view.findViewById(R.id.EditProfile_repassword_input);
        EditText password = (EditText) view.findViewById(R.id.EditProfile_password);
        EditText repassword = (EditText) view.findViewById(R.id.EditProfile_repassword);
        boolean isValid = true;
        // Both sides are trimmed, so "abcd " and "abcd" count as equal, which matches the trimmed
        // value that onClick later sends.
        if (!password.getText().toString().trim().equals(repassword.getText().toString().trim())) {
            input_repasswotrd.setError("Password does not match");
            isValid = false;
        } else {
            input_repasswotrd.setError("");
        }
        return isValid;
    }

    /**
     * Signs out of Google when the client is connected and out of Facebook through LoginManager,
     * clears the stored preferences, empties the fragment back stack, then starts SignIn in a
     * fresh task and finishes this activity. With no network it only shows a toast, and the user
     * stays signed in.
     */
    private void logout() {
        if (new NetworkChecker(context).isNetworkAvailable()) {
            if (googleApiClient.isConnected()) {
                // The sign-out result is ignored because the callback body is empty, so the flow
                // below continues without waiting for it.
                Auth.GoogleSignInApi.signOut(googleApiClient)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                            }
                        });
            }
            LoginManager.getInstance().logOut();
            Intent intent = new Intent(getActivity(), SignIn.class);
            // Preferences are cleared before navigating, so stored user data does not outlive the
            // sign-out.
            userSession.clear();
            // pop the whole back stack
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // NEW_TASK combined with CLEAR_TASK makes SignIn the only activity in a new task, so
            // Back cannot return to the signed-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        } else {
            UiUtils.showToast(context, getActivity().getString(R.string.error_network));
        }

    }


    /**
     * Gates the gallery on WRITE_EXTERNAL_STORAGE. If the permission is held, the picker opens at
     * once; otherwise the prompt is shown and onRequestPermissionsResult opens the picker after a
     * grant.
     */
    private void requestImagePick() {
        int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            openGallery();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void requestStoragePermission() {
        // The fragment's own requestPermissions is used so that the answer is delivered to this
        // fragment's onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
    }

    /**
     * Asks a gallery app for an image from external media. The chosen Uri arrives in
     * onActivityResult under pickRequestCode.
     */
    private void openGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), pickRequestCode);
    }

    /**
     * Routes the seven tappable controls to onClick, then loads the stored image into the avatar
     * at 120dp square with a circular crop.
     */
    private void setupListeners() {
        (view.findViewById(R.id.EditProfile_select_image)).setOnClickListener(this);
        (view.findViewById(R.id.EditProfile_logout)).setOnClickListener(this);
        (view.findViewById(R.id.EditProfile_name_edit)).setOnClickListener(this);
        (view.findViewById(R.id.EditProfile_password_show)).setOnClickListener(this);
        (view.findViewById(R.id.EditProfile_repassword_show)).setOnClickListener(this);
        (view.findViewById(R.id.EditProfile_oldpassword_show)).setOnClickListener(this);
        (view.findViewById(R.id.EditProfile_password_edit)).setOnClickListener(this);
        // The SOURCE disk cache strategy keeps the original download on disk, so later loads of
        // the same URL can skip the network.
        Glide.with(context).load(userSession.getProfileImage()).diskCacheStrategy(DiskCacheStrategy.SOURCE).override(UiUtils.dpToPx(120, context), UiUtils.dpToPx(120, context)).transform(new CircleTransformation(context)).into(((ImageView) view.findViewById(R.id.EditProfile_userimage)));
    }


    /**
     * The window is told to keep the soft keyboard visible only when the field actually gains
     * focus, so the user can retype straight away.
     */
    private void focusEditor(View editor) {
        if (editor.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Reads only the image header: with inJustDecodeBounds set, decodeFile fills outWidth and
     * outHeight without allocating pixels. Both sides must be at least 400, so 400x400 passes and
     * 1200x399 fails. A file that cannot be decoded leaves the bounds below 400, so it is rejected
     * too.
     */
    private boolean isImageSizeValid(String filepath) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, bitmapOptions);
        int imageHeight = bitmapOptions.outHeight;
        int imageWidth = bitmapOptions.outWidth;
        if (imageHeight < 400 || imageWidth < 400) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies the stored name, email and mobile into the form. It runs on every view creation, so
     * unsaved edits are replaced by the stored values.
     */
    private void fillProfileFields() {
        ((EditText) view.findViewById(R.id.EditProfile_name)).setText(userSession.getName());
        ((EditText) view.findViewById(R.id.EditProfile_email)).setText(userSession.getEmail());
        ((EditText) view.findViewById(R.id.EditProfile_mobile)).setText(userSession.getMobile());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // destroyed is reset here as well as in onResume, so a freshly built view handles replies
        // even before onResume runs.
        view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        destroyed = false;
        // context is the host activity, kept for the fragment's lifetime. The task handlers read
        // it after the request completes.
        context = getActivity();
        userSession = new UserPreferences(context);
        setupListeners();
        fillProfileFields();
        // The root takes focus so that no input field holds it when the screen opens. The key
        // listener returns false, so every key, Back included, still goes through normal handling.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        // enableAutoManage ties the client to the activity and reports failures to
        // onConnectionFailed here. onStop releases it with stopAutoManage, which lets the next
        // onCreateView register a client on the same activity again.
        googleApiClient = new GoogleApiClient.Builder(getActivity()).enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API).build();
        return view;
    }

    /**
     * Handles two results in sequence. The gallery pick is checked and forwarded to the crop
     * screen; the crop result is shown and uploaded. Other request codes fall through the switch
     * untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case pickRequestCode: {
                if (resultCode == Activity.RESULT_OK) {
                    // The MIME type comes from the content resolver, not from the file name, so
                    // only png, jpg or jpeg types reach the size check.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    String mimeType = getActivity().getContentResolver().getType(selectedImage);
                    if ("image/png".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType) || "image/jpeg".equalsIgnoreCase(mimeType)) {
                        // The DATA column gives a file path for the size check. When the cursor is
                        // null or has no row, filePath stays null.
                        Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        String filePath = cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(filePathColumn[0])) : null;
                        if (cursor != null) cursor.close();
                        if (isImageSizeValid(filePath)) {
                            // The crop result must be at least 400x400, matching the size check,
                            // and at most 1000x1000. The crop screen reports back to this fragment
                            // under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                            CropImage.activity(selectedImage).setGuidelines(CropImageView.Guidelines.ON)
                                    .setMinCropResultSize(400, 400)
                                    .setMaxCropResultSize(1000, 1000)
                                    .start(getContext(), this);
                        } else {
                            UiUtils.showToast(context, "Image size must be greater than 400*400");
                        }
                    } else {
                        UiUtils.showToast(context, "Image type not supported, chose png/jpeg image only");
                    }
                } else {
                    UiUtils.showToast(context, "No image selected");
                }
                break;
            }
            // result of the crop screen
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                // The crop outcome is read from the returned intent before resultCode is checked,
                // because both branches below use it.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = result.getUri();
                    String imagePath = imageUri.getPath();
                    // The cropped local file is shown before the upload starts. ImageUpdateTask
                    // later reloads the avatar from the stored URL whenever the server answers
                    // with a status.
                    Glide.with(context).load(imagePath).override(UiUtils.dpToPx(120, context), UiUtils.dpToPx(120, context)).transform(new CircleTransformation(context)).into(((ImageView) view.findViewById(R.id.EditProfile_userimage)));
                    if (new NetworkChecker(context).isNetworkAvailable()) {
                        imageTask = null;
                        imageTask = new ImageUpdateTask();
                        // The arguments are the user id and the cropped file path, which
                        // sendRequest reads as params[0] and params[1].
                        imageTask.execute(userSession.getUserId(), imagePath);
                    } else {
                        UiUtils.showToast(context, getString(R.string.error_network));
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    // cropping failed
                    Exception error = result.getError();
                    // Only the crop library's error code shows an alert; a cancelled crop ends
                    // here with no message.
                    UiUtils.showAlert(context, error.getMessage().toString());
                }
                break;
            }
        }
    }

    /**
     * Only the storage request is handled. A grant opens the gallery straight away so the user
     * need not tap again, and a refusal shows an alert instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (PermissionUtils.allPermissionsGranted(grantResults)) {
                openGallery();
            } else {
                UiUtils.showAlert(context, "Access to storage is not granted. Not able to access image");
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Any connection failure is answered with a reconnect attempt.
        googleApiClient.reconnect();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A single handler for all tappable controls, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.EditProfile_select_image: {
                requestImagePick();
                break;
            }
            case R.id.EditProfile_password_edit: {
                // The enabled state of the password field acts as the mode flag. Disabled means a
                // first tap, which reveals the confirmation and current-password rows and turns
                // the button into a save icon; enabled means save.
                if (!(view.findViewById(R.id.EditProfile_password)).isEnabled()) {
                    (view.findViewById(R.id.EditProfile_password_show)).setVisibility(View.VISIBLE);
                    (view.findViewById(R.id.EditProfile_repassword_holder)).setVisibility(View.VISIBLE);
                    (view.findViewById(R.id.EditProfile_oldpassword_holder)).setVisibility(View.VISIBLE);
                    (view.findViewById(R.id.EditProfile_password)).setEnabled(true);
                    ((CustomTextView) view.findViewById(R.id.EditProfile_password_edit)).setText(Html.fromHtml("&#xf0c7;"));
                } else {
                    UiUtils.hideKeyboard(context, view.findViewById(R.id.EditProfile_password_edit));
                    // The checks run left to right and stop at the first failure, so each tap
                    // shows at most one new error: new password, confirmation, match, then current
                    // password.
                    if (validatePassword() && validateRepassword() && passwordsMatch() && validateOldPassword()) {
                        if (new NetworkChecker(context).isNetworkAvailable()) {
                            passwordTask = null;
                            passwordTask = new PasswordUpdateTask();
                            // The confirmation value is sent as the new password, since
                            // passwordsMatch has just confirmed it equals the new-password field
                            // after trimming. The arguments become params[0] to params[2] of
                            // PasswordUpdateTask.
                            passwordTask.execute(userSession.getUserId(), ((EditText) view.findViewById(R.id.EditProfile_repassword)).getText().toString().trim(), ((EditText) view.findViewById(R.id.EditProfile_oldpassword)).getText().toString().trim());
                        } else {
                            UiUtils.showToast(context, getString(R.string.error_network));
                        }
                    }
                }
                break;
            }
            case R.id.EditProfile_oldpassword_show: {
                EditText password = ((EditText) view.findViewById(R.id.EditProfile_oldpassword));
                // The input type is compared only against the visible-password variation, which is
                // exactly what the else branch sets. Each tap therefore flips between hidden and
                // shown and recolours the toggle.
                if (password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ((TextView) view.findViewById(R.id.EditProfile_oldpassword_show)).setTextColor(getResources().getColor(R.color.text_dark_Primary));
                } else {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((TextView) view.findViewById(R.id.EditProfile_oldpassword_show)).setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                // Keeps the caret after the last character once the input type has been swapped.
                password.setSelection(password.getText().length());
                break;
            }
            case R.id.EditProfile_password_show: {
                // Same hidden and shown toggle as the current-password field, applied to the
                // new-password field.
                EditText password = ((EditText) view.findViewById(R.id.EditProfile_password));
                if (password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ((TextView) view.findViewById(R.id.EditProfile_password_show)).setTextColor(getResources().getColor(R.color.text_dark_Primary));
                } else {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((TextView) view.findViewById(R.id.EditProfile_password_show)).setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                password.setSelection(password.getText().length());
                break;
            }
            case R.id.EditProfile_repassword_show: {
                // Same toggle, applied to the confirmation field.
                EditText repassword = ((EditText) view.findViewById(R.id.EditProfile_repassword));
                if (repassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    repassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    ((TextView) view.findViewById(R.id.EditProfile_repassword_show)).setTextColor(getResources().getColor(R.color.text_dark_Primary));
                } else {
                    repassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((TextView) view.findViewById(R.id.EditProfile_repassword_show)).setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                repassword.setSelection(repassword.getText().length());
                break;
            }
            case R.id.EditProfile_name_edit: {
                // As with the password row, the enabled state of the name field decides between
                // entering edit mode and saving.
                if (!(view.findViewById(R.id.EditProfile_name)).isEnabled()) {
                    (view.findViewById(R.id.EditProfile_name)).setEnabled(true);
                    ((CustomTextView) view.findViewById(R.id.EditProfile_name_edit)).setText(getActivity().getString(R.string.icon_upload));
                } else {
                    UiUtils.hideKeyboard(context, view.findViewById(R.id.EditProfile_name_edit));
                    if (validateName()) {
                        // The comparison with the stored name ignores case, so a change of letter
                        // case alone, such as "ann" to "Ann", is reported as nothing to update and
                        // no request is sent.
                        if (userSession.getName().equalsIgnoreCase(((EditText) view.findViewById(R.id.EditProfile_name)).getText().toString().trim())) {
                            UiUtils.showToast(context, "Nothing to update");
                        } else {
                            if (new NetworkChecker(context).isNetworkAvailable()) {
                                nameTask = null;
                                nameTask = new NameUpdateTask();
                                // The arguments are the user id and the trimmed name. The reply
                                // handler stores whatever text is in the field when the reply
                                // arrives, not this argument.
                                nameTask.execute(userSession.getUserId(), ((EditText) view.findViewById(R.id.EditProfile_name)).getText().toString().trim());
                            } else {
                                UiUtils.showToast(context, getString(R.string.error_network));
                            }
                        }
                    }
                }
                break;
            }
            case R.id.EditProfile_logout: {
                logout();
                break;
            }
        }
    }

    /**
     * destroyed is cleared so that responses are handled again. toolbarActivityName is a static view on
     * LandingPage. It takes focus, and its key listener consumes nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        destroyed = false;
        // Connecting here lets logout sign out of Google; onStop disconnects again.
        googleApiClient.connect();
        LandingPage.toolbarActivityName.setText("Edit Profile");
        LandingPage.toolbarActivityName.setFocusableInTouchMode(true);
        LandingPage.toolbarActivityName.requestFocus();
        LandingPage.toolbarActivityName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is set before cancelling, so a reply that is still delivered finds it set and
        // skips the view work.
        destroyed = true;
        // Only tasks still running are cancelled. AsyncTask reports RUNNING until onPostExecute
        // has returned, so a finished task is left alone.
        if (imageTask != null && imageTask.getStatus() == AsyncTask.Status.RUNNING) {
            imageTask.cancelCall();
        }
        if (nameTask != null && nameTask.getStatus() == AsyncTask.Status.RUNNING) {
            nameTask.cancelCall();
        }
        if (passwordTask != null && passwordTask.getStatus() == AsyncTask.Status.RUNNING) {
            passwordTask.cancelCall();
        }
        // Releases the auto-managed registration from onCreateView before disconnecting.
        googleApiClient.stopAutoManage(getActivity());
        googleApiClient.disconnect();
    }

    /**
     * Uploads the cropped image. onPreExecute shows a progress dialog, doInBackground runs the
     * OkHttp call and returns the raw body or null, and onPostExecute passes that to
     * handleResponse on the main thread.
     */
    private class ImageUpdateTask extends AsyncTask<String, Void, String> {

        /**
         * Written on the worker thread in sendRequest and read by cancelCall on the main thread.
         * It is null until sendRequest begins.
         */
        private Call call = null;

        /**
         * Does nothing before sendRequest has created the call. Once the call is cancelled, the
         * blocking execute ends with an IOException, so the task finishes with a null result.
         */
        private void cancelCall() {
            if (call != null) {
                call.cancel();
            }
        }

        protected String sendRequest(String... params) {
            String result = null;
            // The call is stored before it runs so that cancelCall, invoked from onStop(), can reach it
            // while the request is in flight.
            call = ApiService.updateProfilePic(params[0], params[1]);
            try {
                Response response = call.execute();
                // Only a 2xx reply yields a body string. Other statuses close the body to release
                // the connection and leave result null, which handleResponse treats the same as a
                // network failure.
                if (response.isSuccessful()) {
                    result = response.body().string();
                } else {
                    response.body().close();
                }
            } catch (IOException e) {
                // Network failures and cancellation both end here, leaving the result null.
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Dismisses the shared progress dialog first, even when the fragment is stopped, then
         * parses the reply only while destroyed is false. With status true, apidata.imagename is
         * stored, shown and passed to the host's header; with status false, the stored image is
         * put back and the server message is shown. A null reply or malformed JSON gives a generic
         * alert.
         */
        protected void handleResponse(String response) {
            super.onPostExecute(response);
            if (UiUtils.progressDialog != null) {
                UiUtils.progressDialog.dismiss();
            }
            if (!destroyed) {
                if (response == null) {
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                } else {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("status")) {
                            JSONObject data = json.getJSONObject("apidata");
                            userSession.setProfileImage(data.getString("imagename"));
                            Glide.with(context).load(userSession.getProfileImage()).diskCacheStrategy(DiskCacheStrategy.SOURCE).override(UiUtils.dpToPx(120, context), UiUtils.dpToPx(120, context)).transform(new CircleTransformation(context)).into(((ImageView) view.findViewById(R.id.EditProfile_userimage)));
                            // If the host activity does not implement ProfileListener, this cast
                            // throws ClassCastException.
                            profileListener = (ProfileListener) context;
                            // The name argument is empty because only the image changed.
                            profileListener.updateUserHeader("", data.getString("imagename"));
                        } else {
                            // On rejection the avatar goes back to the stored image, replacing the
                            // local preview loaded after cropping.
                            Glide.with(context).load(userSession.getProfileImage()).diskCacheStrategy(DiskCacheStrategy.SOURCE).override(UiUtils.dpToPx(120, context), UiUtils.dpToPx(120, context)).transform(new CircleTransformation(context)).into(((ImageView) view.findViewById(R.id.EditProfile_userimage)));
                            UiUtils.showAlert(context, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResponse(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts; handleResponse dismisses it through
            // UiUtils.progressDialog.
            UiUtils.showProgress(context, "Updating Profile Image...", false);
        }
    }

    /**
     * Sends a new display name. On success it stores the name, locks the field again and updates
     * the host header; request, cancellation and null handling follow ImageUpdateTask.
     */
    private class NameUpdateTask extends AsyncTask<String, Void, String> {

        private Call call = null;

        private void cancelCall() {
            if (call != null) {
                call.cancel();
            }
        }

        protected String sendRequest(String... params) {
            String result = null;
            // params[0] is the user id and params[1] the trimmed name, as passed from onClick.
            call = ApiService.updateName(params[0], params[1]);
            try {
                Response response = call.execute();
                if (response.isSuccessful()) {
                    result = response.body().string();
                } else {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void handleResponse(String response) {
            super.onPostExecute(response);
            if (UiUtils.progressDialog != null) {
                UiUtils.progressDialog.dismiss();
            }
            if (!destroyed) {
                if (response == null) {
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                } else {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("status")) {
                            // The saved name is read from the field when the reply arrives, and
                            // the field is still enabled while the request runs.
                            userSession.setName(((EditText) view.findViewById(R.id.EditProfile_name)).getText().toString().trim());
                            (view.findViewById(R.id.EditProfile_name)).setEnabled(false);
                            ((CustomTextView) view.findViewById(R.id.EditProfile_name_edit)).setText(getActivity().getString(R.string.icon_edit));
                            // The header receives the new name and an empty image string, since
                            // only the name changed.
                            profileListener = (ProfileListener) context;
                            profileListener.updateUserHeader(((EditText) view.findViewById(R.id.EditProfile_name)).getText().toString().trim(), "");
                            // Focus moves to the root so the now-disabled field no longer holds
                            // it, and the key listener passes every key on.
                            view.setFocusableInTouchMode(true);
                            view.requestFocus();
                            view.setOnKeyListener(new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    return false;
                                }
                            });
                        } else {
                            // On rejection the field stays enabled, so the user can correct it and
                            // save again.
                            UiUtils.showAlert(context, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {

            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResponse(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UiUtils.showProgress(context, "Updating Profile Name...", false);
        }
    }

    /**
     * Sends the user id, the new password and the current password. On success it clears and hides
     * the password rows, shows an alert and logs out, so the next sign-in uses the new password.
     */
    private class PasswordUpdateTask extends AsyncTask<String, Void, String> {

        private Call call = null;

        private void cancelCall() {
            if (call != null) {
                call.cancel();
            }
        }

        protected String sendRequest(String... params) {
            String result = null;
            // params[1] is the new password and params[2] the current one, in the order onClick
            // passes them.
            call = ApiService.updatePassword(params[0], params[1], params[2]);
            try {
                Response response = call.execute();
                if (response.isSuccessful()) {
                    result = response.body().string();
                } else {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void handleResponse(String response) {
            super.onPostExecute(response);
            if (UiUtils.progressDialog != null) {
                UiUtils.progressDialog.dismiss();
            }
            if (!destroyed) {
                if (response == null) {
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                } else {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("status")) {
                            ((EditText) view.findViewById(R.id.EditProfile_password)).setText("");
                            ((EditText) view.findViewById(R.id.EditProfile_repassword)).setText("");
                            ((EditText) view.findViewById(R.id.EditProfile_oldpassword)).setText("");
                            (view.findViewById(R.id.EditProfile_password_show)).setVisibility(View.GONE);
                            (view.findViewById(R.id.EditProfile_repassword_holder)).setVisibility(View.GONE);
                            (view.findViewById(R.id.EditProfile_oldpassword_holder)).setVisibility(View.GONE);
                            (view.findViewById(R.id.EditProfile_password)).setEnabled(false);
                            ((CustomTextView) view.findViewById(R.id.EditProfile_password_edit)).setText(getActivity().getString(R.string.icon_edit));
                            // Same root-focus step as after a name change.
                            view.setFocusableInTouchMode(true);
                            view.requestFocus();
                            view.setOnKeyListener(new View.OnKeyListener() {
                                @Override
                                public boolean onKey(View v, int keyCode, KeyEvent event) {
                                    return false;
                                }
                            });
                            // The alert is shown and logout runs immediately after it. With no
                            // network, logout only shows a toast, so the user stays on this screen
                            // with the rows already closed.
                            UiUtils.showAlert(context, "Password changed successfully, please login again using your new password");
                            logout();
                        } else {
                            // On rejection the rows stay open with their text, so the user can
                            // retry.
                            UiUtils.showAlert(context, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {

            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResponse(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress dialog for the password request, dismissed in handleResponse.
            UiUtils.showProgress(context, "Updating Password...", false);
        }
    }
}
