/*
 * Collects a delivery request: pickup and delivery addresses, receiver name and phone, a pickup
 * schedule, a payment mode, an optional remark and an optional receipt image. It then hands all of
 * it to SubmitRequest as intent extras. onCreate binds the views and pre-fills city, state and PIN
 * from the launching intent. The radio groups and spinners write the title, schedule and payment
 * fields as the user chooses them. Tapping submit runs the field checks in order and stops at the
 * first failure. When SubmitRequest reports RESULT_OK, this screen returns RESULT_OK and closes.
 */
package com.talvinex.loader.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loaderuser.R;
import com.talvinex.loader.Utils.NetworkChecker;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.PermissionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * One instance listens to clicks, spinner selections and radio changes, so each callback switches
 * on the view or button id to tell its sources apart.
 */
public class RequestForm extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Request codes that tell onActivityResult and onRequestPermissionsResult which request a
     * result belongs to; the three values must stay distinct.
     */
    private final int submitRequestCode =1;
    private final int pickImageRequestCode =2;
    private final int storagePermissionRequestCode =3;

    /**
     * Set to this activity in onCreate before bindViews, because the spinner adapters and toasts
     * are built with it.
     */
    private Context context;
    /**
     * scheduled stays false until one of the pickup radio buttons is checked, and submit is
     * refused until then. pickNow tells the immediate pickup apart from the scheduled one.
     */
    private boolean scheduled = false, pickNow;
    /**
     * Address parts start from the launching intent and are overwritten with the trimmed,
     * validated field text during submit.
     */
    private String sourceAddress, sourceCity, sourceState, sourcePin, destinationAddress;
    private String destinationCity, destinationState, destinationPin, catId, rideType;
    private String baseRate, ratePerKm, title, receiverName, receiverPhone, pickupTime, pickupDate, paymentMode;
    /**
     * Display labels of the chosen time, date and payment mode, kept next to the coded values so
     * both can be sent on.
     */
    private String pickupTimeUser, pickupDateUser, paymentModeUser, remark;
    /**
     * Path of the chosen receipt image; it stays empty when no supported image has been picked
     * since the last tap on the receipt area.
     */
    private String receiptUrl = "";

    private EditText nameEdit, phoneEdit, pickAddEdit, pickCityEdit, pickStateEdit, pickPinEdit;
    private EditText dlvrAddEdit, dlvrCityEdit, dlvrStateEdit, dlvrPinEdit, noteEdit;

    /**
     * Coordinates are only passed through from the launching intent to SubmitRequest, and default
     * to 0 when the extra is absent.
     */
    private double srcLat=0,srcLng=0,destLat=0,destLng=0;

    Toolbar toolbar;

    /**
     * Shared by the validators so the field with the error gets focus. The keyboard is forced
     * visible only when the focus request is granted.
     */
    private void focusView(View view){
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * A PIN is optional: empty text clears the error and passes, and submit then sends "000000".
     * Otherwise it must be exactly six digits. Length is checked before content, so "12a" reports
     * too short rather than bad characters.
     */
    private boolean validatePin(TextInputLayout textInputLayout, EditText editText){
        final String text = editText.getText().toString().trim();
        if(text.length()==0) {
            textInputLayout.setError("");
            return true;
        }
        else if(text.length()<6){
            textInputLayout.setError(getString(R.string.error_smaller_pin));
            focusView(editText);
            return false;
        }
        else if(text.length()>6){
            textInputLayout.setError(getString(R.string.error_larger_pin));
            focusView(editText);
            return false;
        }
        else if (!Pattern.compile("[0-9]+").matcher(text).matches()){
            // At this point the length is exactly 6, so any non-digit character is the only
            // remaining reason to fail.
            textInputLayout.setError(getString(R.string.digits_error));
            focusView(editText);
            return false;
        }
        else{
            textInputLayout.setError("");
            return true;
        }
    }

    /**
     * Validates a required field of letters and spaces, with trimmed length between min and max
     * inclusive. For example, with min 3, "Ab1" has length 3 and passes the length checks, but
     * fails the letter pattern.
     */
    private boolean validateAlphabeticName(TextInputLayout textInputLayout, EditText editText,
                                           String keyword, int min, int max){
        final String text = editText.getText().toString().trim();
        if(text.length()==0){
            textInputLayout.setError(getString(R.string.empty_field_error));
            focusView(editText);
            return false;
        }
        else if(text.length()<min){
            // The error_smaller_size and error_larger_size strings are format patterns that take
            // the field keyword and the limit.
            textInputLayout.setError(String.format(getString(R.string.error_smaller_size),keyword,min));
            focusView(editText);
            return false;
        }
        else if(text.length()>max){
            textInputLayout.setError(String.format(getString(R.string.error_larger_size),keyword,max));
            focusView(editText);
            return false;
        }
        else if (!Pattern.compile("[a-zA-Z ]+").matcher(text).matches()){
            textInputLayout.setError(getString(R.string.character_space_error));
            focusView(editText);
            return false;
        }
        else{
            textInputLayout.setError("");
            return true;
        }
    }

    /**
     * An address is required and its trimmed length must be 5 to 250 characters; any characters
     * are allowed.
     */
    private boolean validateAddress(TextInputLayout textInputLayout, EditText editText) {

        final String text = editText.getText().toString().trim();
        if (text.length() == 0) {
            textInputLayout.setError(getString(R.string.empty_field_error));
            focusView(editText);
            return false;
        } else if (text.length() < 5) {
            textInputLayout.setError(String.format(getString(R.string.error_smaller_size), "Address", 5));
            focusView(editText);
            return false;
        } else if (text.length() > 250) {
            textInputLayout.setError(String.format(getString(R.string.error_larger_size), "Address", 250));
            focusView(editText);
            return false;
        } else {
            textInputLayout.setError("");
            return true;
        }
    }

    /**
     * A remark is optional; only a trimmed length over 500 fails.
     */
    private boolean validateRemark(TextInputLayout textInputLayout, EditText editText){
        final String text = editText.getText().toString().trim();
        if(text.length()==0){
            textInputLayout.setError("");
            return true;
        }
        else if(text.length()>500){
            textInputLayout.setError(String.format(getString(R.string.error_larger_size),"Remark",500));
            focusView(editText);
            return false;
        }
        else{
            textInputLayout.setError("");
            return true;
        }
    }

    /**
     * Must run after bindViews, because it writes into the EditTexts that bindViews looks up. The
     * string extras are compared with "NA", so the launching screen has to supply all four of
     * them.
     */
    private void loadIntentExtras() {

        sourceCity = getIntent().getStringExtra("SRC_SUBCITY");
        sourceState = getIntent().getStringExtra("SRC_STATE");
        sourcePin = getIntent().getStringExtra("SRC_PIN");
        destinationCity = getIntent().getStringExtra("DEST_SUBCITY");
        destinationState = getIntent().getStringExtra("DEST_STATE");
        destinationPin = getIntent().getStringExtra("DEST_PIN");

        catId = getIntent().getStringExtra("CATID");
        rideType = getIntent().getStringExtra("RIDE_TYPE");
        baseRate = getIntent().getStringExtra("BASE_RATE");
        ratePerKm = getIntent().getStringExtra("RATE_KM");

        // 0 is the fallback for a missing coordinate extra.
        srcLat = getIntent().getDoubleExtra("SRC_LAT",0);
        srcLng = getIntent().getDoubleExtra("SRC_LNG",0);
        destLat = getIntent().getDoubleExtra("DEST_LAT",0);
        destLng = getIntent().getDoubleExtra("DEST_LNG",0);

        // City is copied as given, while state and PIN are left blank when the caller marks them
        // "NA", so the user has to type them.
        pickCityEdit.setText(sourceCity);
        dlvrCityEdit.setText(destinationCity);

        if (!sourceState.equalsIgnoreCase("NA"))
            pickStateEdit.setText(sourceState);
        if (!sourcePin.equalsIgnoreCase("NA"))
            pickPinEdit.setText(sourcePin);
        if (!destinationState.equalsIgnoreCase("NA"))
            dlvrStateEdit.setText(destinationState);
        if(!destinationPin.equalsIgnoreCase("NA"))
        dlvrPinEdit.setText(destinationPin);
    }

    /**
     * Registers this activity as the listener for both radio groups, the three spinners, the
     * submit button and the receipt area. Checking "Mr" fires onCheckedChanged, which gives title
     * its first value.
     */
    private void bindViews() {

        ((RadioGroup) findViewById(R.id.reqform_title)).setOnCheckedChangeListener(this);
        ((RadioGroup) findViewById(R.id.reqform_pick_schedule_holder)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.reqform_title_mr)).setChecked(true);

        ((Spinner) findViewById(R.id.reqform_schedule_time)).setOnItemSelectedListener(this);
        ((Spinner) findViewById(R.id.reqform_schedule_date)).setOnItemSelectedListener(this);
        ((Spinner) findViewById(R.id.reqform_schedule_payment_mode)).setOnItemSelectedListener(this);

        // Both clicks land in onClick and are told apart by view id.
        findViewById(R.id.reqform_submit).setOnClickListener(this);
        findViewById(R.id.reqform_receipt_img_holder).setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.reqform_name);
        phoneEdit = (EditText) findViewById(R.id.reqform_phone);
        noteEdit = (EditText) findViewById(R.id.reqform_note);

        pickAddEdit = (EditText) findViewById(R.id.reqform_pick_add);
        pickCityEdit = (EditText) findViewById(R.id.reqform_pick_city);
        pickStateEdit = (EditText) findViewById(R.id.reqform_pick_state);
        pickPinEdit = (EditText) findViewById(R.id.reqform_pick_pin);

        dlvrAddEdit = (EditText) findViewById(R.id.reqform_dlvr_add);
        dlvrCityEdit = (EditText) findViewById(R.id.reqform_dlvr_city);
        dlvrStateEdit = (EditText) findViewById(R.id.reqform_dlvr_state);
        dlvrPinEdit = (EditText) findViewById(R.id.reqform_dlvr_pin);

        // The spinners were given their listener above, and their adapters are set here.
        setupScheduleSpinners();
    }

    /**
     * Parallel arrays: the entry at a spinner position is the coded value sent for the label at
     * the same position. Position 0 holds the placeholder that submit rejects.
     */
    String[] timeValues, paymentModeValues, dateValues;

    /**
     * Builds the time, date and payment-mode spinners, and the coded value arrays that
     * onItemSelected reads by position.
     */
    private void setupScheduleSpinners() {

        // Labels and values must stay the same length and order. For example, position 5 shows
        // "02:00 PM" and maps to "14:00:00".
        final String[] time = {"Select", "10:00 AM", "11:00 AM", "12:00 PM", "01:00 PM", "02:00 PM", "03:00 PM", "04:00 PM", "05:00 PM"};
        timeValues = new String[]{"00:00:00", "10:00:00", "11:00:00", "12:00:00", "13:00:00", "14:00:00", "15:00:00", "16:00:00", "17:00:00"};

        Calendar cal = Calendar.getInstance();
        // Each date is formatted with this pattern, parsed back, and split into day, month and
        // year for the two output shapes.
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        // offset is 0 on the first pass and 1 afterwards. Because cal.add accumulates, entries 1
        // to 7 are today through six days ahead.
        int offset = 0;
        // Eight slots: the "Select" placeholder plus seven days.
        String[] dates = new String[8];
        dates[0] = "Select";
        dateValues = new String[8];
        dateValues[0] = "0000-00-00";

        // First entry is today, every following entry one day later
        for (int i = 1; i < 8; i++) {
            cal.add(Calendar.DATE, offset);
            String date = format.format(cal.getTime());

            try {
                Date date2 = format.parse(date);
                String day = (String) DateFormat.format("dd", date2);
                String month = (String) DateFormat.format("MM", date2);
                String year = (String) DateFormat.format("yyyy", date2);

                // Labels read day-month-year, while the coded value is year-month-day to match the
                // "0000-00-00" placeholder shape.
                dates[i] = day + "-" + month + "-" + year;
                dateValues[i] = year + "-" + month + "-" + day;
                offset = 1;
            } catch (ParseException e) {
                // If parsing ever failed, that slot would stay null in both arrays.
                e.printStackTrace();
            }
        }

        ((Spinner) findViewById(R.id.reqform_schedule_time)).setAdapter(new ArrayAdapter(context, R.layout.custom_reqform_datetime_item_layout, time));
        ((Spinner) findViewById(R.id.reqform_schedule_date)).setAdapter(new ArrayAdapter(context, R.layout.custom_reqform_datetime_item_layout, dates));

        // Index 0 is the "Select Mode" placeholder with value "0", which submit rejects; "Cash"
        // maps to "1".
        final String[] paymentMode = {"Select Mode", "Cash"};
        paymentModeValues = new String[]{"0", "1"};
        ((Spinner) findViewById(R.id.reqform_schedule_payment_mode)).setAdapter(new ArrayAdapter(context, R.layout.custom_reqform_datetime_item_layout, paymentMode));
    }

    /**
     * Reads the device's local hour of day, 0 to 23. It returns true for hours 9 through 15, so at
     * 15:59 it is true and at 16:00 it is false.
     */
    private boolean isWithinPickupHours() {
        Calendar rightNow = Calendar.getInstance();
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        if (hour >= 9 && hour < 16)
            return true;
        else
            return false;
    }

    /**
     * Opens the gallery at once if storage permission is already held. Otherwise it asks for it,
     * and onRequestPermissionsResult opens the picker when the permission is granted.
     */
    private void pickReceiptImageWithPermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else
            openImagePicker();
    }

    private void requestStoragePermission() {
        // The runtime permission request exists only on API 23 and later, so it is sent only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            this.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
    }

    private void openImagePicker() {
        // The picker's result comes back in onActivityResult under pickImageRequestCode.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, pickImageRequestCode);
    }

    /**
     * Checks run in this order: empty, non-digits, length bounds, then a number pattern. With min
     * and max both 10, as submit passes, "6123456789" passes the length checks but fails the last
     * pattern, because the first digit must be 7, 8 or 9 and exactly nine digits must follow.
     */
    public boolean validateMobile(TextInputLayout textInputLayout, EditText editText, int min, int max) {
        final String text = editText.getText().toString().trim();
        if (text.length() == 0) {
            textInputLayout.setError(getString(R.string.empty_field_error));
            focusView(editText);
            return false;
        } else if (!Pattern.compile("[0-9]+").matcher(text).matches()) {
            textInputLayout.setError(getString(R.string.mobile_incorrect_error));

            return false;
        } else if (text.length() < min) {
            textInputLayout.setError(getString(R.string.mobile_small_error));
            focusView(editText);
            return false;
        } else if (text.length() > max) {
            textInputLayout.setError(getString(R.string.mobile_large_error));
            focusView(editText);
            return false;
        } else if (!Pattern.compile("^[789]\\d{9}$").matcher(text).matches()) {
            textInputLayout.setError(getString(R.string.mobile_incorrect_error));
            focusView(editText);
            return false;
        } else {
            textInputLayout.setError("");
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on request code; codes this screen did not issue fall to the superclass.
        switch (requestCode) {
            case submitRequestCode:
                // A completed submission closes this form and passes RESULT_OK back to the screen
                // that opened it. Any other result leaves the form open for edits.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                break;
            case pickImageRequestCode:
                if (resultCode == RESULT_OK) {
                    // The content type is checked before the path is read. PNG and JPEG are
                    // accepted, whether reported as image/jpg or image/jpeg.
                    Uri uri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    String mimeType = getContentResolver().getType(uri);
                    if (!"image/png".equalsIgnoreCase(mimeType) && !"image/jpg".equalsIgnoreCase(mimeType) &&
                            !"image/jpeg".equalsIgnoreCase(mimeType)) {
                        // An unsupported type returns without setting receiptUrl, so it stays at
                        // the empty value onClick set before picking.
                        UiUtils.showToast(context, "Image type not supported, chose png/jpeg image only");
                        return;
                    }

                    // Reads the file path from the MediaStore DATA column. That path ("" when the
                    // item has none) becomes receiptUrl and is also what Glide loads into the preview.
                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    // The index is -1 when the query returned no cursor or no row, and the path
                    // then falls back to "".
                    int columnIndex = cursor != null && cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                    String picturePath = columnIndex >= 0 ? cursor.getString(columnIndex) : "";
                    // The cursor is closed before its value is used further, on every path that
                    // opened one.
                    if (cursor != null) cursor.close();
                    receiptUrl = picturePath;
                    Glide.with(context).load(picturePath).into((ImageView) findViewById(R.id.reqform_receipt_img));
                    break;

                } else {
                    // A cancelled pick leaves receiptUrl empty, because onClick cleared it before
                    // launching the picker.
                    UiUtils.showToast(context, "No image selected");
                    break;
                }
            // The pick-image branches end with break, so only unknown request codes reach the
            // superclass.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Also reached from the toolbar's navigation arrow, which onCreate wires to this method.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // i is the id of the newly checked button, so one switch covers both the title group and
        // the schedule group.
        switch (i) {
            case R.id.reqform_title_mr:
                title = "Mr";
                break;
            case R.id.reqform_title_mrs:
                title = "Mrs/Ms";
                break;
            // "Pickup later" shows the date and time spinners and moves both back to their Select
            // entry, so a slot has to be chosen again.
            case R.id.reqform_pick_later:
                scheduled = true;
                pickNow = false;
                findViewById(R.id.reqform_pick_now_holder).setVisibility(View.GONE);
                findViewById(R.id.reqform_pick_later_holder).setVisibility(View.VISIBLE);
                ((Spinner) findViewById(R.id.reqform_schedule_time)).setSelection(0);
                ((Spinner) findViewById(R.id.reqform_schedule_date)).setSelection(0);
                break;
            // "Pickup now" warns straight away when the current hour is outside
            // isWithinPickupHours. Submit repeats the same check.
            case R.id.reqform_pick_now:
                scheduled = true;
                pickNow = true;
                findViewById(R.id.reqform_pick_later_holder).setVisibility(View.GONE);
                findViewById(R.id.reqform_pick_now_holder).setVisibility(View.VISIBLE);

                if (!isWithinPickupHours())
                    UiUtils.showAlert(context, "Pickup time is between 10:00 Am to 05:00 Pm. " +
                            "Please chose desired time slot in Pickup Later");
                break;
            default:
                break;
        }
    }

    /**
     * The receipt area starts a fresh image pick. Submit validates the fields in screen order and
     * stops at the first failure, leaving that field's error shown.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.reqform_receipt_img_holder:
                // Cleared before picking, so a cancelled or rejected pick sends no receipt path.
                receiptUrl = "";
                pickReceiptImageWithPermission();
                break;

            case R.id.reqform_submit:

                // Hides the keyboard and moves focus to the toolbar so no text field keeps focus
                // while errors are shown.
                UiUtils.hideKeyboard(context, findViewById(R.id.reqform_submit));
                toolbar.setFocusableInTouchMode(true);
                toolbar.requestFocus();
                toolbar.setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        return false;
                    }
                });

                // Each check below breaks out of the switch on failure. A field value is stored
                // only after its own check passes.
                if (!validateAddress((TextInputLayout) findViewById(R.id.reqform_pick_add_input), pickAddEdit))
                    break;
                sourceAddress = pickAddEdit.getText().toString().trim();

                if(!validateAlphabeticName((TextInputLayout)findViewById(R.id.reqform_pick_city_input),pickCityEdit,"City",3,30))
                    break;
                sourceCity = pickCityEdit.getText().toString().trim();

                // Cities and states are compared in lower case, so they match only lower-case
                // entries in LandingPage's collections.
                if(!LandingPage.operatingCities.contains(sourceCity.toLowerCase())){
                    focusView(pickCityEdit);
                    ((TextInputLayout)findViewById(R.id.reqform_pick_city_input)).setError("We don't provide services for your location yet");
                    break;
                }

                if(!validateAlphabeticName((TextInputLayout)findViewById(R.id.reqform_pick_state_input),pickStateEdit,"State",3,30))
                    break;
                sourceState = pickStateEdit.getText().toString().trim();

                if(!LandingPage.operatingStates.contains(sourceState.toLowerCase())){
                    focusView(pickStateEdit);
                    ((TextInputLayout)findViewById(R.id.reqform_pick_state_input)).setError("We don't provide services for your location yet");
                    break;
                }

                if(!validatePin((TextInputLayout)findViewById(R.id.reqform_pick_pin_input),pickPinEdit))
                    break;
                sourcePin = pickPinEdit.getText().toString().trim();
                // An empty PIN passed validation, and "000000" stands in for it in the request.
                if (sourcePin.length() == 0)
                    sourcePin = "000000";


                if (!validateAddress((TextInputLayout) findViewById(R.id.reqform_dlvr_add_input), dlvrAddEdit))
                    break;
                destinationAddress = dlvrAddEdit.getText().toString().trim();


                if(!validateAlphabeticName((TextInputLayout)findViewById(R.id.reqform_dlvr_city_input),
                        dlvrCityEdit,"City",3,30))
                    break;
                destinationCity = dlvrCityEdit.getText().toString().trim();

                if(!LandingPage.operatingCities.contains(destinationCity.toLowerCase())){
                    focusView(dlvrCityEdit);
                    ((TextInputLayout)findViewById(R.id.reqform_dlvr_city_input)).setError("We don't provide services for your location yet");
                    break;
                }

                if(!validateAlphabeticName((TextInputLayout)findViewById(R.id.reqform_dlvr_state_input),
                        dlvrStateEdit,"State",3,30))
                    break;
                destinationState = dlvrStateEdit.getText().toString().trim();

                if(!LandingPage.operatingStates.contains(destinationState.toLowerCase())){
                    focusView(dlvrStateEdit);
                    ((TextInputLayout)findViewById(R.id.reqform_dlvr_state_input)).setError("We don't provide services for your location yet");
                    break;
                }

                if (!validatePin((TextInputLayout) findViewById(R.id.reqform_dlvr_pin_input), dlvrPinEdit))
                    break;
                destinationPin = dlvrPinEdit.getText().toString().trim();
                if (destinationPin.length() == 0)
                    destinationPin = "000000";


                if (!validateAlphabeticName((TextInputLayout) findViewById(R.id.reqform_name_input), nameEdit, "Name", 3, 30))
                    break;
                // title comes from the title radio group, which bindViews initialises by checking
                // "Mr".
                receiverName = title +" " + nameEdit.getText().toString().trim();

                // Passing 10 for both bounds requires exactly ten digits.
                if (!validateMobile((TextInputLayout) findViewById(R.id.reqform_phone_input), phoneEdit, 10, 10))
                    break;
                receiverPhone = phoneEdit.getText().toString().trim();


                // A remark over 500 characters stops submit. An empty remark is valid and is sent
                // as the empty string.
                if (!validateRemark((TextInputLayout) findViewById(R.id.reqform_note_input), noteEdit)){
                    remark = "NA";
                    break;
                }
                remark = noteEdit.getText().toString().trim();


                // scheduled is set only when one of the pickup radio buttons has been checked.
                if (scheduled) {

                    if (pickNow) {
                        // An immediate pickup sends the same zero time and date values that the
                        // spinners use as placeholders.
                        pickupTime = "00:00:00";
                        pickupDate = "0000-00-00";

                        if (!isWithinPickupHours()) {
                            UiUtils.showAlert(context, "Pickup time is between 10:00 Am to 05:00 Pm. " +
                                    "Please chose desired time slot in Pickup Later");
                            break;
                        }
                    }
                    else {
                        // For a later pickup, time is checked before date. The placeholder values
                        // come from position 0 of each spinner.
                        if (pickupTime.equalsIgnoreCase("00:00:00")) {
                            UiUtils.showToast(context, "Please chose pickup time!");
                            // After the toast, the spinner is clicked 200 ms later to open its
                            // list for the user.
                            findViewById(R.id.reqform_schedule_time).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.reqform_schedule_time).performClick();
                                }
                            }, 200);
                            break;
                        }
                        else if (pickupDate.equalsIgnoreCase("0000-00-00")) {
                            UiUtils.showToast(context, "Please chose pickup date!");
                            findViewById(R.id.reqform_schedule_date).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.reqform_schedule_date).performClick();
                                }
                            }, 200);
                            break;
                        }
                    }

                    // The payment mode must be chosen for both kinds of pickup; "0" is the
                    // placeholder's value.
                    if (paymentMode.equalsIgnoreCase("0")) {
                        UiUtils.showToast(context, "Please chose payment mode!");
                        findViewById(R.id.reqform_schedule_payment_mode).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.reqform_schedule_payment_mode).performClick();
                            }
                        }, 200);
                        break;
                    }

                } else {

                    // Neither pickup radio button has been checked yet.
                    UiUtils.showToast(context, "Please chose pickup schedule");
                    break;
                }

                // Only a device that reports network access moves on to SubmitRequest; otherwise
                // the form stays as filled.
                if (new NetworkChecker(context).isNetworkAvailable()) {
                    // Extra keys must match what SubmitRequest reads. The launch-time values such
                    // as CATID, RIDE_TYPE and the rates are passed through unchanged.
                    Intent intent = new Intent(this, SubmitRequest.class);
                    intent.putExtra("SRC_ADD", sourceAddress);
                    intent.putExtra("SRC_SUBCITY", sourceCity);
                    intent.putExtra("SRC_STATE", sourceState);
                    intent.putExtra("SRC_PIN", sourcePin);

                    intent.putExtra("DEST_ADD", destinationAddress);
                    intent.putExtra("DEST_SUBCITY", destinationCity);
                    intent.putExtra("DEST_STATE", destinationState);
                    intent.putExtra("DEST_PIN", destinationPin);

                    intent.putExtra("SRC_LAT", srcLat);
                    intent.putExtra("SRC_LNG", srcLng);
                    intent.putExtra("DEST_LAT", destLat);
                    intent.putExtra("DEST_LNG", destLng);

                    intent.putExtra("CATID", catId);
                    intent.putExtra("RIDE_TYPE", rideType);
                    intent.putExtra("BASE_RATE", baseRate);
                    intent.putExtra("RATE_KM", ratePerKm);

                    intent.putExtra("RECEIVER_NAME", receiverName);
                    intent.putExtra("RECEIVER_PHONE", receiverPhone);

                    // Both the coded values and their display labels are sent.
                    intent.putExtra("PICKUP_TIME", pickupTime);
                    intent.putExtra("PICKUP_DATE", pickupDate);
                    intent.putExtra("PAYMENT_MODE", paymentMode);

                    intent.putExtra("PICKUP_TIME_USER", pickupTimeUser);
                    intent.putExtra("PICKUP_DATE_USER", pickupDateUser);
                    intent.putExtra("PAYMENT_MODE_USER", paymentModeUser);

                    intent.putExtra("REMARK", remark);

                    intent.putExtra("PICK_NOW", pickNow);
                    intent.putExtra("RECEIPT_URL", receiptUrl);

                    // Launched for a result so a successful submit can close this form in
                    // onActivityResult.
                    startActivityForResult(intent, submitRequestCode);
                } else
                    UiUtils.showToast(context, getString(R.string.error_network));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_form);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The navigation arrow routes through onBackPressed, so it closes the form like the back
        // key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_activity_name)).setText("Request Form");

        // The toolbar takes focus at start-up so no text field is focused when the screen opens.
        toolbar.setFocusableInTouchMode(true);
        toolbar.requestFocus();
        toolbar.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                return false;
            }
        });

        // Order matters: context must be set before bindViews builds adapters with it, and
        // bindViews must look up the EditTexts before loadIntentExtras fills them.
        context = this;
        // Starts as an immediate pickup, but scheduled stays false until a pickup option is
        // chosen.
        pickNow = true;
        bindViews();
        loadIntentExtras();
    }

    /**
     * Maps the chosen spinner position to the coded value in the matching parallel array, and
     * keeps the label text from the selected row. Each selection also hides the keyboard.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        switch (adapterView.getId()) {
            case R.id.reqform_schedule_date:
                pickupDate = dateValues[i];
                pickupDateUser = ((TextView) view).getText().toString().trim();
                UiUtils.hideKeyboard(context, findViewById(R.id.reqform_submit));
                break;
            case R.id.reqform_schedule_payment_mode:
                paymentMode = paymentModeValues[i];
                paymentModeUser = ((TextView) view).getText().toString().trim();
                UiUtils.hideKeyboard(context, findViewById(R.id.reqform_submit));
                break;
            case R.id.reqform_schedule_time:
                pickupTime = timeValues[i];
                pickupTimeUser = ((TextView) view).getText().toString().trim();
                UiUtils.hideKeyboard(context, findViewById(R.id.reqform_submit));
                break;
            default:
                break;
        }
    }

    /**
     * Empty, so the last chosen values stay in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Opens the picker only when every requested permission was granted; otherwise an alert
     * explains that the image cannot be reached.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case storagePermissionRequestCode: {
                if (PermissionUtils.allPermissionsGranted(grantResults))
                    openImagePicker();
                else
                    UiUtils.showAlert(context, "Access to storage is not granted. Not able to access image");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
