/*
 * Fetches the user's active jobs from ApiService through two AsyncTasks that share the fragment's
 * paging fields. RefreshTask rebuilds the adapter from page 1, and LoadMoreTask appends the page
 * the scroll listener has just advanced to. Both put a null order and a progress row at the end
 * before the request, and remove that row when the result is shown or the call is cancelled. The
 * lifecycle steers them: onCreateView builds the views and starts the first load, onPause marks
 * the fragment paused and cancels running calls, and onResume unpauses and acts on reloadPending.
 */
package com.talvinex.loader.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Response;

import com.loaderuser.R;
import com.talvinex.loader.Activities.RequestDetail;
import com.talvinex.loader.adapters.OrderHistoryAdapter;
import com.talvinex.loader.adapters.OrderItem;
import com.talvinex.loader.api.ApiService;
import com.talvinex.loader.Utils.NetworkChecker;
import com.talvinex.loader.Utils.SpaceItemDecoration;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.UserPreferences;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's active jobs ten per page. It reloads from page 1 on view creation, on the
 * reload button or when reloadPending is set, and grows by one page each time the list is scrolled
 * to its end. Results that arrive while paused is set are dropped.
 */
public class ActiveRequestsFragment extends Fragment
        implements
        View.OnClickListener,
        OrderHistoryAdapter.OnOrderClickListener {

    /**
     * getInstance always hands out this one object, so currentPage, canLoadMore and paused outlive
     * any single view of the fragment.
     */
    public static ActiveRequestsFragment instance = null;
    /**
     * Stops page loads from overlapping. It is cleared when a load-more starts and set again by
     * RefreshTask's start or by a load-more that ends in null, a parse error, no network or a
     * result dropped while paused.
     */
    private boolean canLoadMore = true;
    /**
     * Set from getActivity() in onCreateView. The network checks, toasts and preference reads all
     * use it, so it must be set before any load starts.
     */
    private Context context;
    /**
     * True from onPause until onResume. Both tasks check it when their result arrives.
     */
    private boolean paused = false;
    /**
     * The page number sent to getActiveJobs. The scroll listener raises it before a load-more, and
     * offline, null, parse-error or paused outcomes step it back.
     */
    private int currentPage = 1;
    private Button reloadButton;
    private TextView statusText;
    private RecyclerView recyclerView;
    private OrderHistoryAdapter adapter;
    /**
     * Kept so onPause can cancel whichever request is running. Each load replaces the previous
     * task object.
     */
    private RefreshTask refreshTask;
    private LoadMoreTask loadMoreTask;
    /**
     * Scratch values written on each downward scroll and used only for the end-of-list test.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Static so other screens can ask for a refresh. onResume() reads it, clears it and reloads page 1,
     * so each request causes at most one reload.
     */
    public static boolean reloadPending = false;

    /**
     * Called by the scroll listener after it has already advanced currentPage and cleared
     * canLoadMore.
     */
    private void loadNextPage(){
        // A fresh checker on each call, so connectivity is judged at the moment of the scroll.
        NetworkChecker networkChecker = new NetworkChecker(context);
        if (networkChecker.isNetworkAvailable()) {
            loadMoreTask = null;
            // A new task is made for every load because an AsyncTask instance can be executed only
            // once.
            loadMoreTask = new LoadMoreTask();
            loadMoreTask.execute();
        } else {
            // Undoes the scroll listener's increment and reopens paging. For example, a failed
            // step from 2 to 3 falls back to 2, and the next end-of-list scroll tries page 3
            // again.
            currentPage--;
            canLoadMore = true;
            UiUtils.showToast(context, getString(R.string.error_network));
        }
    }

    /**
     * The first call creates the fragment. Nothing shown here resets instance, so later calls
     * return that same object even after its view is gone.
     */
    public static ActiveRequestsFragment getInstance() {
        if (instance == null) {
            instance = new ActiveRequestsFragment();
        }
        return instance;
    }

    /**
     * Wires the reload button, the status text and the list, and installs an adapter with this
     * fragment as its click listener. It runs once per onCreateView, so each new view gets a fresh
     * adapter and scroll listener.
     */
    private void setupViews(View rootView) {
        reloadButton = (Button) rootView.findViewById(R.id.pending_req_frag_reload);
        reloadButton.setOnClickListener(this);
        statusText = (TextView) rootView.findViewById(R.id.pending_req_frag_status_msg);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.pending_req_frag_recycleview);
        // Rows are added and removed as pages and progress rows come and go, so fixed size is
        // turned off.
        recyclerView.setHasFixedSize(false);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(context, R.dimen.order_history_listview_item_spacing);
        recyclerView.addItemDecoration(itemDecoration);
        // Final so the scroll listener below can read positions from it.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrderHistoryAdapter(context, this);
        recyclerView.setAdapter(adapter);
        // Loads the next page once the list is scrolled down to its end
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {

            @Override
            public void onScrolled(RecyclerView rView, int dx, int dy){

                // Only downward scrolls can start paging. Upward scrolls and layout passes report
                // dy of zero or less.
                if (dy > 0) {

                    // All three values are sampled again on every scroll, because the adapter
                    // grows between events.
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();

                    if(canLoadMore){

                        // Example: first visible 5, visible 6 and total 11 gives 11 >= 11, so the
                        // last row is on screen.
                        if(firstVisibleItem + visibleItemCount >= totalItemCount){

                            // canLoadMore is cleared in the same step, so further scroll events
                            // cannot start a second request before this one ends.
                            currentPage++;
                            canLoadMore = false;
                            loadNextPage();

                        }

                    }

                }
            }

        });
    }

    /**
     * Starts RefreshTask when a network is available. Otherwise it only shows a toast and leaves
     * the list and the paging fields as they were.
     */
    private void loadFirstPage(){
        NetworkChecker networkChecker = new NetworkChecker(context);
        if (networkChecker.isNetworkAvailable()) {
            refreshTask = null;
            // RefreshTask resets paging itself, so callers need not touch currentPage.
            refreshTask = new RefreshTask();
            refreshTask.execute();
        } else {
            UiUtils.showToast(context, getString(R.string.error_network));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflateView, ViewGroup view, Bundle bundle){
        // Inflated without attaching, because the container adds the returned view itself.
        View rootView = inflateView.inflate(R.layout.fragment_pending_requests, view, false);
        this.context = getActivity();

        // The views must exist before loadFirstPage, because execute() runs
        // RefreshTask.onPreExecute at once on this thread, and that step touches the adapter, the
        // button and the status text.
        setupViews(rootView);
        loadFirstPage();

        return rootView;
    }

    @Override
    public void onOrderClick(String rideId) {
        Intent intent = new Intent(getActivity(), RequestDetail.class);
        // RequestDetail must read the ride id under this same "RIDE_ID" key.
        intent.putExtra("RIDE_ID", rideId);
        startActivity(intent);
    }

    @Override
    public void onPause(){
        super.onPause();

        // Set before the cancels, so a task whose call is cancelled still finishes but its
        // showResult leaves the views alone.
        paused = true;

        if(refreshTask != null){
            // PENDING and FINISHED tasks are skipped. RUNNING lasts from execute() until
            // onPostExecute has returned.
            if(refreshTask.getStatus() == AsyncTask.Status.RUNNING) {
                refreshTask.cancelCall();
            }
        }

        if(loadMoreTask != null){
            if(loadMoreTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadMoreTask.cancelCall();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the reload button registers this listener, so any other id falls through and does
        // nothing.
        int id = v.getId();

        switch (id) {

            case R.id.pending_req_frag_reload:
                loadFirstPage();
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared ahead of the reloadPending check, so the page-1 result started below is shown
        // and not discarded.
        paused = false;

        if(reloadPending){
            reloadPending = false;
            loadFirstPage();
        }
    }


    /**
     * Loads page 1 and replaces the whole list. On failure the list is hidden and the reload
     * button and a status message are shown instead.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String>
            {

        /**
         * Assigned on the background thread in doInBackground and read by cancelCall on the UI
         * thread.
         */
        private Call call = null;

        // Cancels the running request, removes the progress row and shows the reload button
        private void cancelCall() {
            // call is assigned only in doInBackground, so cancelling before the background step
            // has begun does nothing.
            if (call != null) {
                call.cancel();
                // The progress row is removed here because the paused result that follows skips
                // its own removal.
                adapter.removeProgressItem();
                adapter.notifyNewestInserted();
                // The reload button is the way back after a cancel, because onPreExecute has
                // already emptied the list.
                reloadButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // Resets paging before doInBackground reads currentPage, so this request always asks
            // for page 1.
            currentPage = 1;
            canLoadMore = true;
            // Old rows go first, so the page-1 result is not appended after stale ones.
            adapter.clearOrders();
            adapter.refreshItems();
            // removeProgressItem is called once after this, either by cancelCall or by a result
            // that is not dropped for paused.
            adapter.addOrder(null);
            // Together with addOrder(null), this puts a loading row at the end of the now empty
            // list.
            adapter.addProgressItem();
            reloadButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            statusText.setText("");
            recyclerView.setVisibility(View.VISIBLE);

        }

        /**
         * Runs off the UI thread. It reads currentPage and the stored user id but touches no
         * views.
         */
        protected String doInBackground(Void... args) {

            String responseString = null;

            // The page goes as text, here "1" because onPreExecute has just reset it.
            call = ApiService.getActiveJobs(new UserPreferences(context).getUserId(), String.valueOf(currentPage));

            try {
                Response response = call.execute();

                // Only a success response yields text. Otherwise the body is closed and null is
                // returned, which is also the result on an IOException.
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it.
                    responseString = response.body().string();
                } else {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return responseString;
        }

        /**
         * Runs on the UI thread, reached only through onPostExecute.
         */
        protected void showResult(String responseString) {
            super.onPostExecute(responseString);

            // Discarded results leave the views untouched. If the call had started, cancelCall has
            // already removed the progress row.
            if(paused == true){
                return;
            }else{

                adapter.removeProgressItem();
                adapter.notifyNewestInserted();

                // Null covers a non-success status, an IOException and a call cancelled while not
                // paused, and all of them show the same null-value message.
                if(responseString == null){

                    recyclerView.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                    statusText.setText(getString(R.string.error_nullval));
                    statusText.setVisibility(View.VISIBLE);

                }else {

                    try {
                        // The reply must be an object with a boolean status. Anything else lands
                        // in the JSONException branch.
                        JSONObject jsonObject = new JSONObject(responseString);
                        boolean responseStatus = jsonObject.getBoolean("status");
                        if (responseStatus) {
                            // An empty apidata array adds nothing and leaves an empty visible list
                            // with no status message.
                            JSONArray ordersArray = jsonObject.getJSONArray("apidata");
                            // An item missing any of the five keys throws, sending the whole
                            // response to the unknown-error branch. Items added before it stay in
                            // the adapter behind the hidden list.
                            for (int i = 0; i < ordersArray.length(); i++) {
                                OrderItem orderItem = new OrderItem();
                                orderItem.rideId = ordersArray.getJSONObject(i).getString("loder_ride_plan_id");
                                orderItem.contactName = ordersArray.getJSONObject(i).getString("contact_person_name");
                                orderItem.pickUpTime = ordersArray.getJSONObject(i).getString("pick_up_time");
                                orderItem.pickUpDate = ordersArray.getJSONObject(i).getString("pick_up_date");
                                orderItem.price = ordersArray.getJSONObject(i).getString("calculated_price");
                                adapter.addOrder(orderItem);
                            }
                            adapter.refreshItems();
                        } else {

                            // A false status shows the server's message in place of the list.
                            recyclerView.setVisibility(View.GONE);
                            reloadButton.setVisibility(View.VISIBLE);
                            // A false status with no message key throws here and shows the
                            // unknown-error text instead.
                            statusText.setText(jsonObject.getString("message"));
                            statusText.setVisibility(View.VISIBLE);

                        }
                    } catch (JSONException e) {

                        recyclerView.setVisibility(View.GONE);
                        reloadButton.setVisibility(View.VISIBLE);
                        statusText.setText(getString(R.string.error_unknown));
                        statusText.setVisibility(View.VISIBLE);
                        e.printStackTrace();

                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String responseString) {
            // All result handling lives in showResult.
            showResult(responseString);
        }
    }

    /**
     * Appends the page held in currentPage to the existing rows. Errors appear as an alert or
     * toast and leave those rows visible.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, String>
            {

        /**
         * Plays the same role as RefreshTask.call: it stays null until the background step has
         * built the request.
         */
        private Call call = null;

        // Cancels the running request and removes the progress row
        private void cancelCall() {
            // Unlike RefreshTask, this leaves the reload button hidden, because the rows already
            // loaded stay on screen.
            if (call != null) {
                call.cancel();
                adapter.removeProgressItem();
                adapter.notifyNewestInserted();
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // The loading row goes below the rows already shown, and the shown result or
            // cancelCall takes it away.
            adapter.addOrder(null);
            adapter.addProgressItem();
        }

        protected String doInBackground(Void... args) {

            String responseString = null;

            // currentPage was advanced by the scroll listener before this runs, for example to 2
            // for the first load-more after a refresh.
            call = ApiService.getActiveJobs(new UserPreferences(context).getUserId(), String.valueOf(currentPage));

            try {
                Response response = call.execute();

                // Follows the same outcome rule as RefreshTask: text only on a success status,
                // null otherwise.
                if (response.isSuccessful()) {
                    responseString = response.body().string();
                } else {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return responseString;
        }

        protected void showResult(String responseString) {
            super.onPostExecute(responseString);

            // If onPause cancelled the call, cancelCall has already removed the loading row, so
            // only the paging fields change here.
            if(paused == true){
                // The dropped page is asked for again on the next scroll.
                currentPage--;
                canLoadMore = true;
                return;
            }else{

                // Removed before any branch, so every result that is not paused clears the loading
                // row.
                adapter.removeProgressItem();
                adapter.notifyNewestInserted();

                if(responseString == null){

                    // Shown as an alert rather than as the status text, because the list stays
                    // visible.
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                    // A null response or a parse error sets canLoadMore again and steps back
                    // currentPage, so a later scroll asks for the same page again.
                    currentPage--;
                    canLoadMore = true;

                }else {


                    try {
                        // Each item needs the same five keys as in RefreshTask. A missing key
                        // jumps to the catch, and items of this page added before it remain in the
                        // list.
                        JSONObject jsonObject = new JSONObject(responseString);
                        boolean responseStatus = jsonObject.getBoolean("status");
                        if (responseStatus) {

                            JSONArray ordersArray = jsonObject.getJSONArray("apidata");
                            for (int i = 0; i < ordersArray.length(); i++) {
                                OrderItem orderItem = new OrderItem();
                                orderItem.rideId = ordersArray.getJSONObject(i).getString("loder_ride_plan_id");
                                orderItem.contactName = ordersArray.getJSONObject(i).getString("contact_person_name");
                                orderItem.pickUpTime = ordersArray.getJSONObject(i).getString("pick_up_time");
                                orderItem.pickUpDate = ordersArray.getJSONObject(i).getString("pick_up_date");
                                orderItem.price = ordersArray.getJSONObject(i).getString("calculated_price");
                                adapter.addOrder(orderItem);
                            }
                            adapter.refreshItems();
                            // Paging reopens only after the rows are in, so the next end-of-list
                            // scroll asks for the following page, for example 3 after page 2.
                            canLoadMore = true;

                        } else {

                            // A false status leaves canLoadMore cleared, so paging stops until
                            // RefreshTask runs again.
                            UiUtils.showToast(context, jsonObject.getString("message"));

                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        currentPage--;
                        canLoadMore = true;

                    }
                }

            }

        }

        @Override
        protected void onPostExecute(String response) {
            showResult(response);
        }

    }
}
