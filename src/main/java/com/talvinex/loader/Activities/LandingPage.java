/*
 * Hosts the main screen: a navigation drawer with a user header and menu list, and a fragment
 * container whose screens are swapped through showFragment. On creation it builds the drawer,
 * fills the header from UserPreferences, and starts CategoryLoader. CategoryLoader fetches
 * categories, operating cities and states and contact details on a background thread and stores
 * them in static fields. Until that load succeeds, dataLoaded stays false and menu picks and
 * profile editing only show a toast; the Reload button restarts the load. onPause marks the
 * activity paused and cancels the in-flight call, so a late result only re-shows Reload.
 */
package com.talvinex.loader.Activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Response;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.loaderuser.R;
import com.talvinex.loader.Utils.CircleTransformation;
import com.talvinex.loader.Utils.LayoutListener;
import com.talvinex.loader.Utils.ProfileListener;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.adapters.Category;
import com.talvinex.loader.adapters.NavItem;
import com.talvinex.loader.adapters.NavigationAdapter;
import com.talvinex.loader.api.ApiService;
import com.talvinex.loader.fragments.AboutUsFragment;
import com.talvinex.loader.fragments.ActiveRequestsFragment;
import com.talvinex.loader.fragments.CompletedRequestsFragment;
import com.talvinex.loader.fragments.ContactUsFragment;
import com.talvinex.loader.fragments.EditProfileFragment;
import com.talvinex.loader.fragments.FaqFragment;
import com.talvinex.loader.fragments.HomeFragment;
import com.talvinex.loader.fragments.OrderHistoryFragment;
import com.talvinex.loader.fragments.PrivacyPolicyFragment;
import com.talvinex.loader.fragments.RateCardFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements its listener interfaces itself; onClick, onLayout, updateUserHeader and
 * onNavItemClick are the entry points those interfaces route into this activity.
 */
public class LandingPage extends AppCompatActivity implements View.OnClickListener, LayoutListener, ProfileListener, NavigationAdapter.OnNavItemClickListener {

    /**
     * Filled only by a successful CategoryLoader response. Until then contactNumber and
     * contactEmail are empty, and the two lists, categories and categoryUrl are null.
     */
    public static String contactNumber = "";
    public static String contactEmail = "";
    public static List<String> operatingCities;
    public static List<String> operatingStates;
    public static List<Category> categories;
    public static String categoryUrl;
    /**
     * Static, and assigned in setupNavigation and setupUserHeader, so they hold views of the most
     * recently created LandingPage.
     */
    public static Toolbar toolbar;
    public static TextView toolbarActivityName;
    /**
     * Null until the first showFragment call, which is why onBackPressed checks it before use.
     */
    FragmentManager fragmentManager;
    private Context context;
    /**
     * True between onPause and onResume; CategoryLoader.onPostExecute reads it to skip alerts and
     * fragment changes while the activity is not in front.
     */
    private boolean paused = false;
    private CategoryLoader categoryLoader;
    /**
     * Gates menu navigation and profile editing. It is reset to false in onPreExecute and set true
     * only after the whole response has parsed.
     */
    private boolean dataLoaded = false;

    /**
     * Closes the drawer, then shows the fragment under a tag equal to its class name, so at most
     * one back stack entry per fragment class is reached through here.
     */
    private void showFragment(Fragment widget) {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        String tag = widget.getClass().getName();
        fragmentManager = getSupportFragmentManager();
        // With flags 0, popBackStackImmediate pops every entry above the newest one tagged with
        // this class name and returns true if such an entry exists. For example, with Home then
        // FAQ on the stack, asking for Home again pops FAQ and shows the existing Home. A new
        // transaction is made only when no such entry and no attached fragment with that tag
        // exist.
        if (!fragmentManager.popBackStackImmediate(tag, 0) && fragmentManager.findFragmentByTag(tag) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Replace plus addToBackStack lets onBackPressed undo the swap later.
            transaction.replace(R.id.Home_Fragment_Container, widget, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
        }
    }

    private void setupUserHeader() {
        toolbarActivityName = (TextView) findViewById(R.id.toolbar_activity_name);
        findViewById(R.id.nav_user_edit).setOnClickListener(this);
        findViewById(R.id.Home_Reload).setOnClickListener(this);

        // Loads the stored profile image scaled to a 60dp square and cropped to a circle by
        // CircleTransformation; DiskCacheStrategy.SOURCE caches the downloaded original.
        Glide.with(context).load(new UserPreferences(context).getProfileImage())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).override(UiUtils.dpToPx(60, context), UiUtils.dpToPx(60, context))
                .transform(new BitmapTransformation[]{new CircleTransformation(context)}).into((ImageView) findViewById(R.id.nav_user_img));
        ((TextView) findViewById(R.id.nav_user_name)).setText(new UserPreferences(context).getName());
    }

    private void setupNavigation() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.nav_menu_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        // The two arrays are paired by index, so menu_items_icons needs at least as many entries
        // as menu_items_name. onNavItemClick relies on the order of menu_items_name for positions
        // 0 to 6.
        String[] navigationItems = getResources().getStringArray(R.array.menu_items_name);
        String[] navigationIcons = getResources().getStringArray(R.array.menu_items_icons);
        ArrayList<NavItem> navItemArrayList = new ArrayList<>();
        for (int i = 0; i < navigationItems.length; i++) {

            NavItem navItem = new NavItem();
            navItem.htmlText = (navigationIcons[i]);
            navItem.text = (navigationItems[i]);

            navItemArrayList.add(navItem);
        }

        NavigationAdapter mMenuAdapter = new NavigationAdapter(context);
        mMenuAdapter.setItems(navItemArrayList);
        mRecyclerView.setAdapter(mMenuAdapter);
    }

    /**
     * An AsyncTask runs only once, so each load, including a Reload press, builds a new
     * CategoryLoader. The field keeps the latest one for onPause to cancel.
     */
    private void loadCategories() {
        categoryLoader = null;
        categoryLoader = new CategoryLoader();
        categoryLoader.execute();
    }

    /**
     * Clears static flags held by the request fragments each time this activity is created.
     */
    private void resetStaticFlags() {
        CompletedRequestsFragment.reloadOnResume = false;
        ActiveRequestsFragment.reloadPending = false;
    }

    @Override
    public void updateUserHeader(String profileName, String profileImage) {
        // An empty name or image string leaves the current header value as it is.
        if (!profileName.equalsIgnoreCase("") && profileName != null) {
            ((TextView) findViewById(R.id.nav_user_name)).setText(profileName);
        }
        if (!profileImage.equalsIgnoreCase("") && profileImage != null) {
            Glide.with(context).load(profileImage).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .override(UiUtils.dpToPx(60, context), UiUtils.dpToPx(60, context))
                    .transform(new BitmapTransformation[]{new CircleTransformation(context)}).into((ImageView) findViewById(R.id.nav_user_img));
        }
    }

    @Override
    public void onNavItemClick(int position) {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        if (dataLoaded) {
            // Positions follow the order of menu_items_name; any position above 6 matches no case
            // and does nothing.
            switch (position) {
                case 0:
                    showFragment(HomeFragment.getInstance());
                    break;
                case 1:
                    showFragment(new OrderHistoryFragment());
                    break;
                case 2:
                    showFragment(RateCardFragment.getInstance());
                    break;
                case 3:
                    showFragment(FaqFragment.getInstance());
                    break;
                case 4:
                    showFragment(AboutUsFragment.getInstance());
                    break;
                case 5:
                    showFragment(ContactUsFragment.getInstance());
                    break;
                case 6:
                    showFragment(PrivacyPolicyFragment.getInstance());
                    break;
            }
        } else UiUtils.showToast(context, "Data is not loaded, please press Reload");
    }

    @Override
    public void onLayout() {
        // Always passes a new OrderHistoryFragment, but showFragment still returns to an existing
        // back stack entry for that class if there is one.
        showFragment(new OrderHistoryFragment());
    }

    @Override
    public void onBackPressed() {
        // An open drawer absorbs the press. Otherwise, with two or more back stack entries the
        // newest is popped; with one or none the activity finishes instead, so the container is
        // never left empty.
        if (((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START)) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        } else {
            // The fragment manager is only set once a fragment has been shown
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() >= 2) fragmentManager.popBackStack();
            else finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_user_edit:
                // Profile editing is blocked like menu navigation until the category data has
                // loaded.
                if (dataLoaded) {
                    showFragment(new EditProfileFragment());
                } else {
                    ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                    UiUtils.showToast(context, "Data is not loaded, please press Reload");
                }
                break;
            case R.id.Home_Reload:
                loadCategories();
                break;
        }
    }

    /**
     * context must be set before setupNavigation and setupUserHeader, since both read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);
        context = this;

        setupNavigation();
        setupUserHeader();
        loadCategories();
        resetStaticFlags();
    }

    @Override
    protected void onPause() {
        // Cancelling the OkHttp call makes call.execute throw an IOException, so doInBackground
        // returns null. The AsyncTask itself is not cancelled, so onPostExecute still runs and,
        // seeing paused, only shows Reload.
        paused = true;
        if (categoryLoader != null && categoryLoader.getStatus() == AsyncTask.Status.RUNNING) {
            categoryLoader.cancelCall();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Fetches the category payload for the stored user id and FCM token. onPreExecute and
     * onPostExecute run on the main thread around doInBackground, which makes the blocking HTTP
     * call.
     */
    private class CategoryLoader extends AsyncTask<String, Integer, String> {

        /**
         * Set in doInBackground so cancelCall, called from onPause on the main thread, can abort
         * it; it is null before the task starts.
         */
        private Call call = null;

        private void cancelCall() {
            if (call != null) {
                call.cancel();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null on an IOException or when response.isSuccessful() is false. onPostExecute treats
            // null as a failed request.
            String responseData = null;
            UserPreferences userPreferences = new UserPreferences(context);
            call = ApiService.getCategories(userPreferences.getUserId(), userPreferences.getFcmToken());
            try {
                Response response = call.execute();
                if (response.isSuccessful()) {
                    responseData = response.body().string();
                } else {
                    // Closing the body of a failed response releases its connection.
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before the request so navigation stays blocked while a reload is in flight,
            // even if an earlier load succeeded.
            dataLoaded = false;
            findViewById(R.id.Home_Reload).setVisibility(View.GONE);
            UiUtils.showProgress(context, "Loading...", false);
        }

        @Override
        protected void onPostExecute(String responseData) {
            super.onPostExecute(responseData);
            // The progress dialog is dismissed in every outcome, including when the activity is
            // paused.
            if (UiUtils.progressDialog != null) UiUtils.progressDialog.dismiss();
            if (!paused) {
                if (responseData == null) {
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                    findViewById(R.id.Home_Reload).setVisibility(View.VISIBLE);
                } else {
                    try {
                        JSONObject responseObject = new JSONObject(responseData);
                        // Any missing key below throws JSONException, which is caught at the end.
                        // Static fields assigned before the throw keep their new values while
                        // dataLoaded stays false.
                        if (responseObject.getBoolean("status")) {

                            categoryUrl = responseObject.getString("Cat_url");

                            JSONObject data = responseObject.getJSONObject("apidata");
                            JSONArray categoriesArray = data.getJSONArray("Category_Data");
                            categories = new ArrayList<>();
                            for (int i = 0; i < categoriesArray.length(); i++) {
                                Category category = new Category();
                                category.categoryId = categoriesArray.getJSONObject(i).getString("cat_id");
                                category.name = categoriesArray.getJSONObject(i).getString("cat_name");
                                category.imageName = categoriesArray.getJSONObject(i).getString("cat_image");
                                category.baseRate = categoriesArray.getJSONObject(i).getString("baserate");
                                category.baseKm = categoriesArray.getJSONObject(i).getString("basekm");
                                categories.add(category);
                            }

                            JSONArray operatingCitiesData = data.getJSONArray("Operating_cities");
                            operatingCities = new ArrayList<>();
                            for (int i = 0; i < operatingCitiesData.length(); i++) {
                                // City names, and state names below, are stored lowercased, so a
                                // city sent as "Springfield" is kept as "springfield".
                                operatingCities.add(operatingCitiesData.getJSONObject(i).getString("city_name").toLowerCase());
                            }

                            JSONArray operatingStatesData = data.getJSONArray("Operating_states");
                            operatingStates = new ArrayList<>();
                            for (int i = 0; i < operatingStatesData.length(); i++) {
                                operatingStates.add(operatingStatesData.getJSONObject(i).getString("state_name").toLowerCase());
                            }

                            contactNumber = data.getJSONObject("Contact_us").getString("Number");
                            contactEmail = data.getJSONObject("Contact_us").getString("Email");

                            // Set only after every field has parsed; the home screen is then shown
                            // through showFragment.
                            dataLoaded = true;
                            findViewById(R.id.Home_Reload).setVisibility(View.GONE);
                            showFragment(HomeFragment.getInstance());
                        } else {
                            findViewById(R.id.Home_Reload).setVisibility(View.VISIBLE);
                            UiUtils.showAlert(context, responseObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        findViewById(R.id.Home_Reload).setVisibility(View.VISIBLE);
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
            } else findViewById(R.id.Home_Reload).setVisibility(View.VISIBLE);
        }
    }
}
