/*
 * Shows one pickup request, picked by the RIDE_ID intent extra, and lets the user cancel it or
 * open its invoice image. LoadDetailTask fetches the request from ApiService in the background,
 * parses the JSON body and passes it to showRideDetails to fill the views. A failed load hides the
 * content and shows a reload button. CancelRequestTask sends the reason chosen in
 * showCancelDialog, then flags the request list fragments to refresh and leaves the screen. The
 * isPaused and reloadOnResume fields link the lifecycle callbacks to the tasks, so a load that
 * ends while paused is run again in onResume.
 */
package com.talvinex.loader.Activities;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Response;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loaderuser.R;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.api.ApiService;
import com.talvinex.loader.fragments.ActiveRequestsFragment;
import com.talvinex.loader.fragments.CompletedRequestsFragment;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the reload button, the cancel button and the receipt image, all registered in
 * onCreate.
 */
public class RequestDetail extends AppCompatActivity implements View.OnClickListener {
    /**
     * The latest load task, kept so onPause can cancel its network call while it runs.
     */
    private LoadDetailTask loadTask;
    private Context context;
    /**
     * Replaced in onCreate by the RIDE_ID extra, so a missing extra leaves null here rather than
     * "0".
     */
    private String rideId = "0";
    /**
     * Set by the radio group in the cancel dialog; an empty string means no reason is chosen, and
     * the dialog then refuses to submit.
     */
    private String cancelReason;
    /**
     * isPaused is true from onPause until onResume; reloadOnResume marks a load result that was
     * dropped because it arrived while paused.
     */
    private boolean isPaused = false, reloadOnResume = false;
    /**
     * Taken from the last shown response and passed as the "URL" extra to the zoom screen.
     */
    private String invoiceUrl;

    /**
     * Fills the views from the "apidata" object; any missing key throws JSONException, which
     * onPostExecute turns into the error state with the reload button.
     */
    private void showRideDetails(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("apidata");

        // "000000" stands for a missing pincode, which is then left out of the address
        if (data.getString("from_pincode").equalsIgnoreCase("000000")) {
            ((TextView) findViewById(R.id.req_detail_pickup_add)).setText(data.getString("from_address") + ", " + data.getString("from_city") + ", " + data.getString("from_state"));
        } else {
            ((TextView) findViewById(R.id.req_detail_pickup_add)).setText(data.getString("from_address") + ", " + data.getString("from_city") + ", " + data.getString("from_state") + " - " + data.getString("from_pincode"));
        }

        // Same rule for the delivery address: " - " and the pincode are added only when the
        // pincode is not the placeholder.
        if (data.getString("to_pincode").equalsIgnoreCase("000000")) {
            ((TextView) findViewById(R.id.req_detail_dlvry_add)).setText(data.getString("to_address") + ", " + data.getString("to_city") + ", " + data.getString("to_state"));
        } else {
            ((TextView) findViewById(R.id.req_detail_dlvry_add)).setText(data.getString("to_address") + ", " + data.getString("to_city") + ", " + data.getString("to_state") + " - " + data.getString("to_pincode"));
        }

        ((TextView) findViewById(R.id.req_detail_pickup_time)).setText(UiUtils.formatTime(data.getString("pick_up_time")));
        ((TextView) findViewById(R.id.req_detail_pickup_date)).setText(UiUtils.formatDate(data.getString("pick_up_date")));
        ((TextView) findViewById(R.id.req_detail_vehicle_type)).setText(data.getString("cat_name"));
        // Only mode "1" writes a label; any other value leaves the text the layout already has.
        if (data.getString("payment_mode").equalsIgnoreCase("1")) {
            ((TextView) findViewById(R.id.req_detail_payment_mode)).setText("Cash");
        }
        ((TextView) findViewById(R.id.req_detail_distance)).setText(data.getString("ride_distance"));
        ((TextView) findViewById(R.id.req_detail_amount)).setText(data.getString("calculated_price") + ".00 INR");
        ((TextView) findViewById(R.id.req_detail_receiver_name)).setText(data.getString("contact_person_name"));
        ((TextView) findViewById(R.id.req_detail_receiver_phone)).setText(data.getString("contact_person_mobile"));
        ((TextView) findViewById(R.id.req_detail_remark)).setText(data.getString("ride_note"));

        // The cancel button is shown only for status 1; nothing here hides it again for other
        // statuses.
        if (data.getInt("status") == 1) {
            findViewById(R.id.req_detail_cancel).setVisibility(View.VISIBLE);
        }

        // The OTP row appears only when show_otp is 1.
        if (data.getInt("show_otp") == 1) {
            ((TextView) findViewById(R.id.req_detail_otp)).setText(data.getString("ride_otp"));
            findViewById(R.id.req_detail_otp_holder).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.req_detail_status)).setText(data.getString("ride_status"));


        // An empty invoice_image means there is no receipt, and the receipt views keep their
        // layout state; otherwise Glide loads it and caches the source image on disk.
        invoiceUrl = data.getString("invoice_image");
        if (invoiceUrl.length() > 0) {
            findViewById(R.id.req_detail_receipt_holder).setVisibility(View.VISIBLE);
            findViewById(R.id.req_detail_receipt_img_holder).setVisibility(View.VISIBLE);
            Glide.with(context).load(invoiceUrl).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(((ImageView) findViewById(R.id.req_detail_receipt_img)));
        }
    }

    /**
     * A new task is made on every call because an AsyncTask instance can be executed only once.
     */
    private void loadDetails() {
        loadTask = null;
        loadTask = new LoadDetailTask();
        loadTask.execute();
    }

    /**
     * Fetches the ride detail and returns the raw body on an HTTP success, or null on any failure.
     */
    private class LoadDetailTask extends AsyncTask<Void, Void, String> {
        /**
         * Kept so cancelCall can cancel from the UI thread while doInBackground is blocked in
         * execute.
         */
        private Call call = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Undoes the error state of an earlier failed attempt before loading again.
            findViewById(R.id.req_detail_reload).setVisibility(View.GONE);
            findViewById(R.id.req_detail_scrollView).setVisibility(View.VISIBLE);

            UiUtils.showProgress(context, "Loading...", true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;

            // The call is created on the background thread, so a cancelCall made before this point
            // finds null and does nothing.
            call = ApiService.getPickupDetail(new UserPreferences(context).getUserId(), rideId);

            try {
                // A synchronous call; cancelling it from onPause makes it throw IOException, which
                // ends in a null result.
                Response response = call.execute();
                if (response.isSuccessful()) {
                    result = response.body().string();
                } else {
                    // On a non-2xx reply the body is closed to free the connection, and the result
                    // stays null.
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String loadResult) {
            super.onPostExecute(loadResult);
            // The progress dialog is a shared static in UiUtils and is dismissed even when the
            // result is then dropped.
            if (UiUtils.progressDialog != null)
                UiUtils.progressDialog.dismiss();

            if (!isPaused) {
                // A null result covers network errors, cancellation and non-2xx replies.
                if (loadResult == null) {
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                    findViewById(R.id.req_detail_scrollView).setVisibility(View.GONE);
                    findViewById(R.id.req_detail_reload).setVisibility(View.VISIBLE);
                } else {
                    try {
                        JSONObject responseObject = new JSONObject(loadResult);
                        // A false "status" shows the server's message and switches to the reload
                        // view.
                        if (responseObject.getBoolean("status")) {
                            showRideDetails(responseObject);
                        } else {
                            UiUtils.showAlert(context, responseObject.getString("message"));
                            findViewById(R.id.req_detail_scrollView).setVisibility(View.GONE);
                            findViewById(R.id.req_detail_reload).setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        findViewById(R.id.req_detail_scrollView).setVisibility(View.GONE);
                        findViewById(R.id.req_detail_reload).setVisibility(View.VISIBLE);
                        e.printStackTrace();
                    }
                }
            } else {
                // The dropped load starts again in onResume.
                reloadOnResume = true;
            }
        }

        /**
         * Called by onPause only while the task is RUNNING.
         */
        private void cancelCall() {
            if (call != null)
                call.cancel();
        }
    }

    private void submitCancellation() {
        new CancelRequestTask().execute();
    }

    /**
     * Sends the cancellation with the current cancelReason; onPause does not stop it, so it may
     * finish while the activity is paused.
     */
    private class CancelRequestTask extends AsyncTask<Void, Void, String> {
        private Call call = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UiUtils.showProgress(context, "Cancelling Request...", false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;

            // cancelReason was set by the dialog before submitCancellation started this task.
            call = ApiService.cancelPickup(new UserPreferences(context).getUserId(), rideId, cancelReason);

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

        @Override
        protected void onPostExecute(String cnclResult) {
            super.onPostExecute(cnclResult);
            if (UiUtils.progressDialog != null)
                UiUtils.progressDialog.dismiss();

            // On failure the screen stays open, and the user can try again with the cancel button.
            if (cnclResult == null) {
                UiUtils.showAlert(context, getString(R.string.error_nullval));
            } else {
                try {
                    JSONObject responseObject = new JSONObject(cnclResult);
                    if (responseObject.getBoolean("status")) {
                        // while paused, leaving is deferred until the user confirms the dialog
                        if (isPaused) {
                            showMessageDialog("Your Pickup request is cancelled");
                        } else {
                            // Static flags tell the request list fragments to reload when shown
                            // again, so the cancelled request moves between lists.
                            CompletedRequestsFragment.reloadOnResume = true;
                            ActiveRequestsFragment.reloadPending = true;
                            UiUtils.showToast(context, "Your Pickup request is cancelled");
                            // Leaves the screen through the overridden onBackPressed, which goes
                            // to LandingPage when this is the task root.
                            onBackPressed();
                        }
                    } else {
                        UiUtils.showAlert(context, responseObject.getString("message"));
                    }
                } catch (JSONException e) {
                    UiUtils.showAlert(context, getString(R.string.error_unknown));
                    e.printStackTrace();
                }
            }
        }
    }

    private void showCancelDialog() {
        // Reset so a reason picked in an earlier dialog does not carry over.
        cancelReason = "";

        LayoutInflater inflater = getLayoutInflater();
        View dailogView = inflater.inflate(R.layout.custom_req_detail_cancel_reason, null);

        RadioGroup reasonHolder = (RadioGroup) dailogView.findViewById(R.id.req_detail_cancel_reason_holder);
        TextView cancelBtn = (TextView) dailogView.findViewById(R.id.req_detail_canceldialog_cancel);
        TextView backBtn = (TextView) dailogView.findViewById(R.id.req_detail_canceldialog_back);


        // Not cancelable, so the dialog closes only through its back or cancel buttons.
        final Dialog alert = new Dialog(context);
        alert.setCancelable(false);
        alert.setContentView(dailogView);
        Window window = alert.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Centred and stretched to the full window width.
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        alert.show();

        // Maps each radio id to the reason text sent to the server; any other id leaves
        // cancelReason unchanged.
        reasonHolder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.req_detail_cancel_reason1:
                        cancelReason = "I placed the wrong location";
                        break;
                    case R.id.req_detail_cancel_reason2:
                        cancelReason = "My order is not ready";
                        break;
                    case R.id.req_detail_cancel_reason3:
                        cancelReason = "The driver is too war away";
                        break;
                    case R.id.req_detail_cancel_reason4:
                        cancelReason = "No driver has been allocated to my request";
                        break;
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cleared so closing with back leaves no reason behind.
                cancelReason = "";
                alert.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Blocks submission until a radio option has set a reason.
                if (cancelReason.equalsIgnoreCase("")) {
                    UiUtils.showToast(context, "Please chose a reason for cancellation");
                } else {
                    // The dialog closes first; the outcome is reported by CancelRequestTask's own
                    // progress dialog and alerts.
                    alert.dismiss();
                    submitCancellation();
                }
            }
        });
    }

    /**
     * Used when a cancellation ends while paused; only OK leads away, setting the same refresh
     * flags as the direct path.
     */
    public void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                CompletedRequestsFragment.reloadOnResume = true;
                ActiveRequestsFragment.reloadPending = true;
                onBackPressed();
            }
        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // With no activity below this one, plain back would close the task, so LandingPage is
        // started and this activity is finished.
        if (this.isTaskRoot()) {
            Intent intent = new Intent(this, LandingPage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.startActivity(intent);
            this.finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reached only for the three views registered in onCreate.
     */
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.req_detail_reload:
                loadDetails();
                break;
            case R.id.req_detail_cancel:
                showCancelDialog();
                break;
            case R.id.req_detail_receipt_img:
                i = new Intent(RequestDetail.this, ZoomableImageView.class);
                i.putExtra("URL", invoiceUrl);
                // The shared element transition needs API 21 or later; "TranImage" is the
                // transition name it uses.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    startActivity(i, ActivityOptions.makeSceneTransitionAnimation(RequestDetail.this, findViewById(R.id.req_detail_receipt_img), "TranImage").toBundle());
                else
                    startActivity(i);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.toolbar_activity_name)).setText("Request Details");

        // Must be set before loadDetails, because the task uses context in onPreExecute and
        // doInBackground.
        context = this;

        // A missing extra gives null, which is passed to the API as the ride id.
        rideId = getIntent().getStringExtra("RIDE_ID");

        findViewById(R.id.req_detail_cancel).setOnClickListener(this);
        findViewById(R.id.req_detail_reload).setOnClickListener(this);
        findViewById(R.id.req_detail_receipt_img).setOnClickListener(this);

        // The first load; later loads come from the reload button or onResume.
        loadDetails();
    }

    @Override
    protected void onPause() {
        // Set before the cancel so the cancelled task's onPostExecute sees the pause and defers to
        // onResume.
        isPaused = true;
        if (loadTask != null) {
            // Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone.
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING)
                loadTask.cancelCall();

        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        if (reloadOnResume) {
            // Cleared before loading so one dropped result triggers only one reload.
            reloadOnResume = false;
            loadDetails();
        }
    }
}
