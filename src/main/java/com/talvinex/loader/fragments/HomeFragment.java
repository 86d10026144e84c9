/*
 * Builds the booking screen: the user picks a pickup point and a drop point through GetLocation,
 * picks a vehicle category from a horizontal list, then opens RequestForm. Location results come
 * back through onActivityResult and are stored in fields, where a latitude of 0 means no point has
 * been chosen yet. Each time a location or category is set, revealNextButton checks which of the
 * three inputs are still missing and either prompts for one or shows the next button once.
 * openRequestForm repeats that check, sends every stored value to RequestForm, and tells the host
 * activity through LayoutListener when the form returns RESULT_OK.
 */
package com.talvinex.loader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.loaderuser.R;
import com.talvinex.loader.Activities.GetLocation;
import com.talvinex.loader.Activities.LandingPage;
import com.talvinex.loader.Activities.RequestForm;
import com.talvinex.loader.Utils.LayoutListener;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.adapters.CategoryAdapter;

public class HomeFragment extends Fragment implements View.OnClickListener, CategoryAdapter.OnCategoryClickListener
{
    //variables
    public static HomeFragment instance = null;
    /**
     * Latitudes serve as the "chosen" flags: srcLat and destLat are compared with 0 both before
     * showing the next button and before opening the form.
     */
    private double srcLat = 0, srcLng = 0, destLat = 0, destLng = 0;

    /**
     * The six location fields are filled from the GetLocation result and cleared when the matching
     * holder is tapped; the last four come from the chosen category entry in
     * LandingPage.categories.
     */
    private String pickupAddress, destAddress, srcSubcity, srcState, srcPin, destSubcity, destState, destPin,
            categoryId, rideType, baseRate, ratePerKm;
    /**
     * infoShown records whether the category info line is currently visible; nextShown makes sure
     * the next button's show animation plays only once per view.
     */
    private boolean infoShown = false, nextShown = false;
    private View rootView;
    private TextView infoText, nextButton;
    private Handler handler;
    private Animation showAnim, hideAnim;
    private Context context;

    /**
     * Request codes passed to startActivityForResult, which onActivityResult uses to tell pickup,
     * drop and form results apart.
     */
    private final int REQUEST_PICKUP = 1, REQUEST_DROP = 2, REQUEST_FORM = 3;


    public static HomeFragment getInstance()
    {
        // Created on the first call and reused on later calls, so the form state held in fields
        // belongs to one shared object.
        if (instance == null)
            instance = new HomeFragment();
        return instance;
    }


    private void bindViews()
    {
        rootView.findViewById(R.id.home_frag_pickup_holder).setOnClickListener(this);
        rootView.findViewById(R.id.home_frag_dropat_holder).setOnClickListener(this);
        infoText = (TextView) rootView.findViewById(R.id.home_category_info);
        nextButton = (TextView)rootView.findViewById(R.id.home_next);
        nextButton.setOnClickListener(this);
        // The category list is built after the click listeners are set, so rootView and context
        // must already be assigned, which onCreateView does first.
        setupCategories();
    }

    private void setupCategories()
    {
        RecyclerView categoryView = (RecyclerView) rootView.findViewById(R.id.home_category_view);
        categoryView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The adapter receives this fragment as its click listener, so a tap on an item reaches
        // onCategoryClick with that item's position in LandingPage.categories.
        CategoryAdapter adapter = new CategoryAdapter(context, LandingPage.categories, LandingPage.categoryUrl, this);
        categoryView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        context = getActivity();
        handler = new Handler();
        showAnim = AnimationUtils.loadAnimation(context, R.anim.infoview_bringup);
        hideAnim = AnimationUtils.loadAnimation(context, R.anim.infoview_bringdown);
        // Every selection is cleared each time the view is inflated, so a newly built screen
        // always starts with no locations, no category and a hidden next button, even though the
        // instance is reused.
        pickupAddress = null;
        srcState = null;
        srcSubcity = null;
        srcPin = null;
        destAddress = null;
        destState = null;
        destSubcity = null;
        destPin = null;
        categoryId = null;
        rideType = null;
        baseRate = null;
        ratePerKm = null;
        srcLat = 0.0;
        srcLng = 0.0;
        destLat = 0.0;
        destLng = 0.0;
        nextShown = false;
        bindViews();
        return rootView;
    }

    @Override
    public void onCategoryClick(int pos)
    {
        // The rate per km is read from the category's baseKm field.
        categoryId = LandingPage.categories.get(pos).categoryId;
        rideType = LandingPage.categories.get(pos).name;
        baseRate = LandingPage.categories.get(pos).baseRate;
        ratePerKm = LandingPage.categories.get(pos).baseKm;
        // When the info line is already showing, any pending show is dropped, then hide and show
        // are posted in that order. The handler runs them one after the other, so the line
        // animates out and back in with the new text.
        if (infoShown)
        {
            infoShown = false;
            showAnim.cancel();
            handler.removeCallbacks(showInfoTask);
            handler.post(hideInfoTask);
            infoText.setText("Baserate - " + getString(R.string.icon_rupee) + LandingPage.categories.get(pos).baseRate + "       Rate/Km - " + getString(R.string.icon_rupee) + LandingPage.categories.get(pos).baseKm);
            handler.post(showInfoTask);
        }
        else
        {
            infoShown = true;
            infoText.setText("Baserate - " + getString(R.string.icon_rupee) + LandingPage.categories.get(pos).baseRate + "       Rate/Km - " + getString(R.string.icon_rupee) + LandingPage.categories.get(pos).baseKm);
            handler.post(showInfoTask);
        }
        // Choosing a category can complete the inputs, so the next button may appear from here as
        // well as from a location result.
        revealNextButton();
    }

    private void revealNextButton()
    {
        // A prompt appears only when exactly one input is missing. For example, with srcLat 12.9,
        // destLat 0 and a category chosen, the second branch shows "Select destination location";
        // when two or more are missing nothing is shown.
        if (srcLat == 0 && destLat != 0 && categoryId != null)
            UiUtils.showToast(context, "Select source location");
        else if (srcLat != 0 && destLat == 0 && categoryId != null)
            UiUtils.showToast(context, "Select destination location");
        else if (srcLat != 0 && destLat != 0 && categoryId == null)
            UiUtils.showToast(context, "Select a category");
        else if (srcLat != 0 && destLat != 0 && categoryId != null && !nextShown)
        {
            // Set before the animation starts, so later calls with all inputs present do not
            // replay the animation.
            nextShown = true;
            nextButton.startAnimation(showAnim);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_PICKUP:
                if (resultCode == Activity.RESULT_OK)
                {
                    // getDoubleExtra returns 0 when the extra is absent, which leaves srcLat at
                    // the "not chosen" value.
                    srcLat = data.getDoubleExtra("LAT", 0);
                    srcLng = data.getDoubleExtra("LONG", 0);
                    pickupAddress = data.getStringExtra("ADD");
                    srcSubcity = data.getStringExtra("SUBCITY");
                    srcState = data.getStringExtra("STATE");
                    srcPin = data.getStringExtra("PIN");
                    ((TextView) rootView.findViewById(R.id.home_get_pick_loc_add)).setText(Html.fromHtml(UiUtils.htmlColorText("Enter Pickup Location", "#DE000000") + "<br>" + UiUtils.htmlColorText(pickupAddress, "#2680a7")));
                    // Only a RESULT_OK answer reaches this point; a cancelled picker leaves the
                    // values cleared by onClick.
                    revealNextButton();
                }
                break;
            case REQUEST_DROP:
                if (resultCode == Activity.RESULT_OK)
                {
                    destLat = data.getDoubleExtra("LAT", 0);
                    destLng = data.getDoubleExtra("LONG", 0);
                    destAddress = data.getStringExtra("ADD");
                    destSubcity = data.getStringExtra("SUBCITY");
                    destState = data.getStringExtra("STATE");
                    destPin = data.getStringExtra("PIN");
                    ((TextView) rootView.findViewById(R.id.home_get_drop_loc_add)).setText(Html.fromHtml(UiUtils.htmlColorText("Enter Drop Location", "#DE000000") + "<br>" + UiUtils.htmlColorText(destAddress, "#2680a7")));
                    revealNextButton();
                }
                break;
            // When the request form succeeds, the host activity is cast to LayoutListener and
            // notified, so the activity hosting this fragment must implement that interface.
            case REQUEST_FORM:
                if(resultCode == Activity.RESULT_OK)
                {
                    ((LayoutListener)context).onLayout();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.home_frag_pickup_holder:
                // The old pickup selection is wiped before GetLocation opens, so if the user backs
                // out the screen reports the pickup as missing instead of keeping a stale point.
                pickupAddress = null;
                srcState = null;
                srcSubcity = null;
                srcPin = null;
                srcLat = 0;
                srcLng = 0;
                startActivityForResult(new Intent(getActivity(), GetLocation.class), REQUEST_PICKUP);
                ((TextView) rootView.findViewById(R.id.home_get_pick_loc_add)).setText(Html.fromHtml(UiUtils.htmlColorText("Enter Pickup Location", "#DE000000")));
                break;
            case R.id.home_frag_dropat_holder:
                destAddress = null;
                destState = null;
                destSubcity = null;
                destPin = null;
                destLat = 0;
                destLng = 0;
                startActivityForResult(new Intent(getActivity(), GetLocation.class), REQUEST_DROP);
                ((TextView) rootView.findViewById(R.id.home_get_drop_loc_add)).setText(Html.fromHtml(UiUtils.htmlColorText("Enter Drop Location", "#DE000000")));
                break;
            // The next button can still be tapped after a location has been cleared, so
            // openRequestForm checks the inputs again rather than relying on the button being
            // visible.
            case R.id.home_next:
                openRequestForm();
                break;
        }
    }

    private void openRequestForm()
    {
        // Same check as revealNextButton, without the nextShown condition, so the form opens every
        // time all three inputs are present.
        if (srcLat == 0 && destLat != 0 && categoryId != null)
            UiUtils.showToast(context, "Select source location");
        else if (srcLat != 0 && destLat == 0 && categoryId != null)
            UiUtils.showToast(context, "Select destination location");
        else if (srcLat != 0 && destLat != 0 && categoryId == null)
            UiUtils.showToast(context, "Select a category");
        else if (srcLat != 0 && destLat != 0 && categoryId != null)
        {
            Intent requestIntent = new Intent(getActivity(), RequestForm.class);
            requestIntent.putExtra("SRC_SUBCITY", srcSubcity);
            requestIntent.putExtra("SRC_STATE", srcState);
            requestIntent.putExtra("SRC_PIN", srcPin);
            requestIntent.putExtra("DEST_SUBCITY", destSubcity);
            requestIntent.putExtra("DEST_STATE", destState);
            requestIntent.putExtra("DEST_PIN", destPin);
            requestIntent.putExtra("CATID", categoryId);
            requestIntent.putExtra("RIDE_TYPE", rideType);
            requestIntent.putExtra("BASE_RATE", baseRate);
            requestIntent.putExtra("RATE_KM", ratePerKm);
            // Coordinates are sent as doubles, while the rate values stay as the strings taken
            // from the category entry.
            requestIntent.putExtra("SRC_LAT", srcLat);
            requestIntent.putExtra("SRC_LNG", srcLng);
            requestIntent.putExtra("DEST_LAT", destLat);
            requestIntent.putExtra("DEST_LNG", destLng);
            // Started for a result so that RESULT_OK from the form reaches the REQUEST_FORM branch
            // of onActivityResult.
            startActivityForResult(requestIntent, REQUEST_FORM);
        }
    }

    // Sets the toolbar title for this screen
    @Override
    public void onResume()
    {
        super.onResume();
        // Writes to LandingPage's static toolbar label, which must already be bound when this
        // fragment resumes.
        LandingPage.toolbarActivityName.setText("Haulway");
    }

    /**
     * Makes the info line visible before its bring-up animation starts, so the animation is drawn.
     */
    Runnable showInfoTask = new Runnable()
    {
        @Override
        public void run()
        {
            infoText.setVisibility(View.VISIBLE);
            infoText.startAnimation(showAnim);
        }
    };

    Runnable hideInfoTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The view is set to GONE right after the bring-down animation starts.
            infoText.startAnimation(hideAnim);
            infoText.setVisibility(View.GONE);
        }
    };
}
