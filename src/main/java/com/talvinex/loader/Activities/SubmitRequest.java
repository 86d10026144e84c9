/*
 * Shows a summary of a pickup request, with the route on a map, the distance, fare, addresses,
 * receiver and pickup time, and then posts the request to the server. Control runs as a chain:
 * onCreate asks for the map, onMapReady reads the intent extras, a distance request computes the
 * fare and fills the views, and a directions request draws the route and closes the loading
 * dialog. The request values live in activity fields that these stages read and write. The
 * progress dialog held in UiUtils is opened in one stage and closed in a later one. The submit
 * button posts the fields from a background task and finishes with RESULT_OK on success.
 */
package com.talvinex.loader.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Response;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.loaderuser.R;
import com.talvinex.loader.Utils.DirectionsParser;
import com.talvinex.loader.Utils.NetworkChecker;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.api.ApiService;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the submit and reload buttons and as the map callback whose
 * onMapReady starts the loading chain.
 */
public class SubmitRequest extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback {

  /**
   * pickNow comes from the PICK_NOW extra and makes the pickup time one hour from now. paused
   * follows onPause and onResume so SubmitTask can choose a dialog over a toast when the activity
   * is not in front.
   */
  private boolean pickNow = false, paused = false;

  /**
   * Set from the coordinate extras, or 0 when an extra is missing, and passed to both the distance
   * and the directions requests.
   */
  private double sourceLat = 0, sourceLng = 0, destLat = 0, destLng = 0;

  /**
   * taxPercent is fixed at 14, used by computeFare and shown in the summary. distanceKm first
   * holds the metres from the response, then the rounded kilometres.
   */
  private int taxPercent = 14, distanceKm = 0;

  private GoogleMap googleMap;

  private Context context;
  private DistanceTask distanceTask;
  private SubmitTask submitTask;

  /**
   * Most of these come from intent extras. fare and distance are set after the distance response.
   * When pickNow is set, setPickupToNow overwrites the four pickup fields.
   */
  private String categoryId, sourceAddress, sourceSubcity, sourceState, sourcePin,
      destAddress, destSubcity, destState, destPin, pickupDate, pickupTime, pickupDateDisplay, pickupTimeDisplay, paymentMode, paymentModeDisplay,
      rideType, baseRate, ratePerKm, fare, distance, receiverName, receiverPhone, remark, receiptUrl;

  private RouteTask routeTask;

  /**
   * A new task is built on every call because an AsyncTask instance can run only once. This runs
   * on the first load and again from the reload button.
   */
  private void loadDistance() {
    distanceTask = null;
    distanceTask = new DistanceTask();
    distanceTask.execute();
  }

  // Base rate plus per-km rate, with tax added and rounded up.
  private String computeFare(int distance) {
    // The per-km product is int arithmetic, widened to double only in the sum, so both rate
    // strings must parse as whole numbers. Example: base 50, rate 10, 3 km gives 80, tax 11.2,
    // total 91.2, returned as "92".
    double value1 = Integer.parseInt(baseRate) + Integer.parseInt(ratePerKm) * distance;
    double tax = taxPercent * value1 / 100;
    value1 = value1 + tax;
    return String.valueOf((int) Math.ceil(value1));
  }

  /**
   * The progress dialog opened here stays up until RouteTask finishes or DistanceTask fails.
   * getMapAsync later calls onMapReady, which continues the chain.
   */
  private void initMap() {
    if (googleMap == null) {
      UiUtils.showProgress(context, "Loading...", false);
      MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.submit_map);
      fragment.getView().setClickable(false);
      fragment.getMapAsync(this);
    }
  }

  /**
   * The drawable is looked up by name at run time and scaled without filtering to the given pixel
   * size. Callers convert dp to pixels first.
   */
  private Bitmap loadScaledBitmap(String imgName, int width, int height) {
    Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(imgName, "drawable", getPackageName()));
    return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
  }

  /**
   * Called only from populateViews, so the route is requested only after a distance response
   * succeeds.
   */
  private void loadRoute() {
    routeTask = null;
    routeTask = new RouteTask();
    routeTask.execute();
  }

  /**
   * Runs from DistanceTask.onPostExecute on the UI thread, once fare and distance are set. It
   * fills every summary text and then starts the route request.
   */
  private void populateViews() {
    // A pin of "000000" is left out of the shown address.
    if (sourcePin.equalsIgnoreCase("000000")) {
      ((TextView) findViewById(R.id.submit_pickup_add)).setText(sourceAddress + ", " + sourceSubcity + ", " + sourceState);
    } else {
      ((TextView) findViewById(R.id.submit_pickup_add)).setText(sourceAddress + ", " + sourceSubcity + ", " + sourceState + " - " + sourcePin);
    }

    if (destPin.equalsIgnoreCase("000000")) {
      ((TextView) findViewById(R.id.submit_dlvry_add)).setText(destAddress + ", " + destSubcity + ", " + destState);
    } else {
      ((TextView) findViewById(R.id.submit_dlvry_add)).setText(destAddress + ", " + destSubcity + ", " + destState + " - " + destPin);
    }

    ((TextView) findViewById(R.id.submit_vehicle_type)).setText(rideType);
    ((TextView) findViewById(R.id.submit_payment_mode)).setText(paymentModeDisplay);
    ((TextView) findViewById(R.id.submit_distance)).setText(distance);
    ((TextView) findViewById(R.id.submit_baserate)).setText(baseRate + ".00 INR");
    ((TextView) findViewById(R.id.submit_rate_km)).setText(ratePerKm + ".00 INR");
    ((TextView) findViewById(R.id.submit_tax)).setText(taxPercent + "%");
    ((TextView) findViewById(R.id.submit_amount)).setText(fare + ".00 INR");
    ((TextView) findViewById(R.id.submit_receiver_name)).setText(receiverName);
    ((TextView) findViewById(R.id.submit_receiver_phone)).setText(receiverPhone);

    // With pickNow, the pickup time is recomputed each time the summary is filled, including after
    // a reload.
    if (pickNow) {
      setPickupToNow();
      ((TextView) findViewById(R.id.submit_pickup_time)).setText(pickupTimeDisplay + " (Appx)");
      ((TextView) findViewById(R.id.submit_pickup_date)).setText(pickupDateDisplay);
    } else {
      ((TextView) findViewById(R.id.submit_pickup_time)).setText(pickupTimeDisplay + " (Appx)");
      ((TextView) findViewById(R.id.submit_pickup_date)).setText(pickupDateDisplay);
    }

    // A remark of "NA" leaves the remark view with its layout text.
    if (!remark.equalsIgnoreCase("NA")) {
      ((TextView) findViewById(R.id.submit_remark)).setText(remark);
    }

    loadRoute();
  }

  // Sets the pickup date and time to one hour from now.
  private void setPickupToNow() {
    Calendar calendar = Calendar.getInstance();
    // The hour is advanced on the calendar itself, so 23:30 becomes 00:30 on the next day.
    calendar.add(Calendar.HOUR_OF_DAY, 1);
    // The date is formatted with this pattern and parsed back, and the parsed date is then
    // formatted into the two layouts below.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    String formattedDate = simpleDateFormat.format(calendar.getTime());
    Date date;
    try {
      date = simpleDateFormat.parse(formattedDate);
      String date1 = (String) DateFormat.format("dd", date);
      String month = (String) DateFormat.format("MM", date);
      String year = (String) DateFormat.format("yyyy", date);

      // The display form is day-month-year and the server form is year-month-day, both with
      // numeric months.
      pickupDateDisplay = date1 + "-" + month + "-" + year;
      pickupDate = year + "-" + month + "-" + date1;

      int hour24Time = (calendar.get(Calendar.HOUR_OF_DAY));
      int hour12Time = (calendar.get(Calendar.HOUR));
      // dayState is read from the advanced time.
      int dayState = (calendar.get(Calendar.AM_PM));
      int min = (calendar.get(Calendar.MINUTE));

      String hrStr = "", minStr = "";

      if (hour24Time < 10) {
        hrStr = "0" + hour24Time;
      } else {
        hrStr = "" + hour24Time;
      }

      if (min < 10) {
        minStr = "0" + min;
      } else {
        minStr = "" + min;
      }

      // The server time is 24-hour, zero-padded, with seconds fixed at 00. For example, 14:05
      // becomes "14:05:00".
      pickupTime = hrStr + ":" + minStr + ":" + "00";
      // Calendar.HOUR gives 0 for twelve o'clock.
      if (hour12Time == 0) {
        hour12Time = 12;
      }

      // The display hour is padded to two digits. 14:05 shows as "02:05 PM" and 00:30 shows as
      // "12:30 AM".
      if (hour12Time < 10) {
        if (dayState == Calendar.AM) {
          pickupTimeDisplay = "0" + hour12Time + ":" + minStr + " AM";
        } else {
          pickupTimeDisplay = "0" + hour12Time + ":" + minStr + " PM";
        }
      } else {
        if (dayState == Calendar.AM) {
          pickupTimeDisplay = hour12Time + ":" + minStr + " AM";
        } else {
          pickupTimeDisplay = hour12Time + ":" + minStr + " PM";
        }
      }
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * This runs only after the map is ready. The button listeners are attached here, so neither
   * button responds before then. A missing string extra comes back null and a missing double comes
   * back 0.
   */
  private void readIntentExtras() {
    sourceAddress = getIntent().getStringExtra("SRC_ADD");
    sourceSubcity = getIntent().getStringExtra("SRC_SUBCITY");
    sourceState = getIntent().getStringExtra("SRC_STATE");
    sourcePin = getIntent().getStringExtra("SRC_PIN");
    destAddress = getIntent().getStringExtra("DEST_ADD");
    destSubcity = getIntent().getStringExtra("DEST_SUBCITY");
    destState = getIntent().getStringExtra("DEST_STATE");
    destPin = getIntent().getStringExtra("DEST_PIN");
    sourceLat = getIntent().getDoubleExtra("SRC_LAT", 0);
    sourceLng = getIntent().getDoubleExtra("SRC_LNG", 0);
    destLat = getIntent().getDoubleExtra("DEST_LAT", 0);
    destLng = getIntent().getDoubleExtra("DEST_LNG", 0);
    categoryId = getIntent().getStringExtra("CATID");
    baseRate = getIntent().getStringExtra("BASE_RATE");
    ratePerKm = getIntent().getStringExtra("RATE_KM");
    rideType = getIntent().getStringExtra("RIDE_TYPE");
    receiverName = getIntent().getStringExtra("RECEIVER_NAME");
    receiverPhone = getIntent().getStringExtra("RECEIVER_PHONE");
    remark = getIntent().getStringExtra("REMARK");
    pickupTime = getIntent().getStringExtra("PICKUP_TIME");
    pickupDate = getIntent().getStringExtra("PICKUP_DATE");
    paymentMode = getIntent().getStringExtra("PAYMENT_MODE");
    pickupTimeDisplay = getIntent().getStringExtra("PICKUP_TIME_USER");
    pickupDateDisplay = getIntent().getStringExtra("PICKUP_DATE_USER");
    paymentModeDisplay = getIntent().getStringExtra("PAYMENT_MODE_USER");
    pickNow = getIntent().getBooleanExtra("PICK_NOW", false);
    receiptUrl = getIntent().getStringExtra("RECEIPT_URL");
    findViewById(R.id.submit_submitRequest).setOnClickListener(this);
    findViewById(R.id.submit_reload).setOnClickListener(this);

    // Starts the distance request, which leads on to the fare, the summary and the route.
    loadDistance();
  }

  /**
   * A fresh task is built on every press, for the same one-shot reason as loadDistance.
   */
  private void submitRequest() {
    submitTask = null;
    submitTask = new SubmitTask();
    submitTask.execute();
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // The map is stored before the extras are read because RouteTask later draws on it.
    this.googleMap = googleMap;
    readIntentExtras();
  }

  /**
   * The dialog cannot be cancelled, so the activity stays open until OK is pressed. OK then
   * returns RESULT_OK and finishes, the same result as the direct success path.
   */
  public void showMessageDialog(String message) {
    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    });
    android.app.AlertDialog alert11 = builder.create();
    alert11.show();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.submit_submitRequest:
        // Without a network, only a toast is shown and no task is created.
        NetworkChecker networkChecker = new NetworkChecker(context);
        if (networkChecker.isNetworkAvailable()) {
          submitRequest();
        } else {
          UiUtils.showToast(context, getString(R.string.error_network));
        }
        break;

      case R.id.submit_reload:
        // This progress dialog is dismissed when the route task finishes, since the reload chain
        // ends there, or when the distance request fails.
        UiUtils.showProgress(context, "Loading...", false);
        loadDistance();
        break;

    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_submit_request);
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

    ((TextView) findViewById(R.id.toolbar_activity_name)).setText("Request Summary");

    // context must be set before initMap, whose showProgress call uses it.
    context = this;

    initMap();
  }

  @Override
  protected void onPause() {
    // SubmitTask reads this flag in onPostExecute to choose between the dialog and an immediate
    // finish.
    paused = true;
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    paused = false;
  }

  /**
   * Fetches the distance for the stored coordinates and returns the raw response body, or null on
   * failure.
   */
  private class DistanceTask extends AsyncTask<Void, Void, String> {

    private Call call = null;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // The summary is shown and the reload button hidden up front. onPostExecute swaps them back
      // on any failure.
      findViewById(R.id.submit_reload).setVisibility(View.GONE);
      findViewById(R.id.submit_scrollView).setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(Void... voids) {
      String strJson = null;
      call = ApiService.getDistanceMatrix(sourceLat, sourceLng, destLat, destLng);
      try {
        Response response = call.execute();
        if (response.isSuccessful()) {
          strJson = response.body().string();
        } else {
          // A non-success response has its body closed unread and leaves the result null.
          response.body().close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      return strJson;
    }

    @Override
    protected void onPostExecute(String json) {
      super.onPostExecute(json);

      // A null result covers both an IOException and a response whose body was closed unread.
      // Either one shows the reload button instead of the summary. Each failure closes the
      // "Loading..." dialog here, since the route task that would close it never runs.
      if (json == null) {
        if (UiUtils.progressDialog != null)
          UiUtils.progressDialog.dismiss();
        findViewById(R.id.submit_scrollView).setVisibility(View.GONE);
        findViewById(R.id.submit_reload).setVisibility(View.VISIBLE);
        UiUtils.showAlert(context, SubmitRequest.this.getString(R.string.error_nullval));
      } else {
        try {
          JSONObject jsonObject = new JSONObject(json);
          String apiStatus = jsonObject.getString("status");
          if (apiStatus.equalsIgnoreCase("OK")) {
            // Reads rows[0].elements[0].distance.value. A missing key or an empty array throws
            // JSONException, which takes the catch below.
            distanceKm = jsonObject.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance").getInt("value");
            // A zero distance is treated as 1 metre, which rounds up to 1 km. For example, 2350 m
            // becomes 2.35 and then 3 km.
            if (distanceKm == 0) {
              distanceKm = 1;
            }
            // The distance comes in metres; round up to whole kilometres.
            double distInt = (double) (distanceKm / 1000.0);
            distanceKm = (int) Math.ceil(distInt);
            // The fare uses the rounded kilometres, so 2.35 km is charged as 3 km.
            fare = computeFare(distanceKm);

            distance = String.valueOf(distanceKm);

            populateViews();

            findViewById(R.id.submit_reload).setVisibility(View.GONE);
            findViewById(R.id.submit_scrollView).setVisibility(View.VISIBLE);
          } else {
            if (UiUtils.progressDialog != null)
              UiUtils.progressDialog.dismiss();
            findViewById(R.id.submit_scrollView).setVisibility(View.GONE);
            findViewById(R.id.submit_reload).setVisibility(View.VISIBLE);
            UiUtils.showAlert(context, "Unknown error, please contact our support centre and explain this problem.");
          }
        } catch (JSONException e) {
          if (UiUtils.progressDialog != null)
            UiUtils.progressDialog.dismiss();
          findViewById(R.id.submit_scrollView).setVisibility(View.GONE);
          findViewById(R.id.submit_reload).setVisibility(View.VISIBLE);
          UiUtils.showAlert(context, getString(R.string.error_unknown));
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Posts every request field along with the stored user id and reports the outcome.
   */
  private class SubmitTask extends AsyncTask<Void, Void, String> {

    private Call call = null;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      UiUtils.showProgress(context, "Submitting Request...", false);
    }

    @Override
    protected String doInBackground(Void... voids) {
      String strJson = null;
      // With pickNow, the time is recomputed just before posting, so it is one hour after the
      // submit press, not after the summary was filled.
      if (pickNow) {
        setPickupToNow();
      }
      String customerId = new UserPreferences(context).getUserId();
      call = ApiService.postPickup(customerId, categoryId, receiverName, receiverPhone, sourceAddress, sourceSubcity, sourceState,
          sourcePin, Double.toString(sourceLat), Double.toString(sourceLng), destAddress, destSubcity, destState, destPin,
          Double.toString(destLat), Double.toString(destLng), pickupTime, pickupDate, paymentMode, rideType, distance, fare, remark, receiptUrl);
      try {
        Response response = call.execute();
        if (response.isSuccessful()) {
          strJson = response.body().string();
        } else {
          response.body().close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      return strJson;
    }

    @Override
    protected void onPostExecute(String json) {
      super.onPostExecute(json);

      // The "Submitting Request..." dialog is closed first, whatever the outcome.
      if (UiUtils.progressDialog != null)
        UiUtils.progressDialog.dismiss();

      if (json == null) {
        UiUtils.showAlert(context, SubmitRequest.this.getString(R.string.error_nullval));
      } else {
        try {
          JSONObject jsonObject = new JSONObject(json);
          // Here status is a boolean, unlike the "OK" string in the distance response. A
          // non-boolean value throws JSONException, which gives the unknown-error alert.
          boolean apiStatus = jsonObject.getBoolean("status");

          if (apiStatus) {
            // While paused, a dialog holds the result until the user confirms. Otherwise a toast
            // is shown and the activity finishes at once.
            if (paused) {
              showMessageDialog("Your request has been submitted");
            } else {
              UiUtils.showToast(context, "Your request has been submitted");
              Intent intent = new Intent();
              setResult(Activity.RESULT_OK, intent);
              finish();
            }
          } else {
            // On failure the server's message is shown and the activity stays open, so the user
            // can submit again.
            UiUtils.showAlert(context, jsonObject.getString("message"));
          }
        } catch (JSONException e) {
          UiUtils.showAlert(context, SubmitRequest.this.getString(R.string.error_unknown));
          e.printStackTrace();
        }
      }

    }
  }

  /**
   * Fetches directions between the two points, parses them into a polyline, and draws the route,
   * both markers and the camera view.
   */
  private class RouteTask extends AsyncTask<String, Integer, PolylineOptions> {

    private Call call = null;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected PolylineOptions doInBackground(String... jsonData) {

      // The route stays null on a non-success response, an IOException or a JSONException.
      PolylineOptions route = null;
      call = ApiService.getDirections(sourceLat, sourceLng, destLat, destLng);
      try {
        Response response = call.execute();
        if (response.isSuccessful()) {
          String json = response.body().string();
          DirectionsParser directionsParser = new DirectionsParser();
          route = directionsParser.parse(json);
        } else {
          response.body().close();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      return route;
    }

    @Override
    protected void onPostExecute(PolylineOptions route) {
      super.onPostExecute(route);

      // The dialog is closed whether or not a route came back. This ends the loading started by
      // initMap or by reload.
      if (UiUtils.progressDialog != null)
        UiUtils.progressDialog.dismiss();

      // With no route, nothing is drawn on the map and the receipt image is not shown.
      if (route != null) {
        googleMap.addPolyline(route);

        LatLngBounds.Builder boundary = new LatLngBounds.Builder();
        boundary.include(new LatLng(sourceLat, sourceLng));
        boundary.include(new LatLng(destLat, destLng));
        LatLngBounds googleBounds = boundary.build();

        Location sourceLocation = new Location("Source");
        sourceLocation.setLatitude(sourceLat);
        sourceLocation.setLongitude(sourceLng);

        Location destLocation = new Location("Destination");
        destLocation.setLatitude(destLat);
        destLocation.setLongitude(destLng);

        // The bearing from source to destination, in degrees, rotates the source marker so it
        // points along the trip.
        float bearing = sourceLocation.bearingTo(destLocation);

        // Both icons are 12 by 16 dp. The source marker is anchored at its centre so it rotates
        // about that point, and flat markers lie on the map surface.
        googleMap.addMarker(new MarkerOptions().position(new LatLng(sourceLat, sourceLng)).icon(BitmapDescriptorFactory.fromBitmap(loadScaledBitmap("icon_map_from_new", UiUtils.dpToPx(12, context), UiUtils.dpToPx(16, context)))).
            anchor(0.5f, 0.5f).rotation(bearing).flat(true));
        googleMap.addMarker(new MarkerOptions().position(new LatLng(destLat, destLng)).icon(BitmapDescriptorFactory.fromBitmap(loadScaledBitmap("icon_map_to_new", UiUtils.dpToPx(12, context), UiUtils.dpToPx(16, context)))).flat(true));

        // The camera fits both points with 40 dp of padding, so the markers are kept off the
        // edges.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(googleBounds, UiUtils.dpToPx(40, context));
        googleMap.moveCamera(update);

        // The receipt image loads only for a non-empty URL, and only after a route has been drawn.
        if (receiptUrl.length() > 0) {
          findViewById(R.id.submit_receipt_holder).setVisibility(View.VISIBLE);
          Glide.with(context).load(receiptUrl).into(((ImageView) findViewById(R.id.submit_receipt_img)));
        }
      }
    }
  }

}
