/*
 * Shows the user's finished jobs from ApiService.getJobHistory as a paged list. RefreshTask
 * rebuilds it from page 1, and LoadMoreTask appends the next page after a downward scroll reaches
 * the end. Both tasks share the page and canLoadMore fields, which the scroll listener advances
 * and failures roll back. Each task adds a loading row in onPreExecute and removes it in
 * onPostExecute, or when onPause cancels its call. getInstance keeps one fragment object, so the
 * paging state outlives each view.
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
import com.talvinex.loader.Utils.NetworkChecker;
import com.talvinex.loader.Utils.SpaceItemDecoration;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.adapters.OrderHistoryAdapter;
import com.talvinex.loader.adapters.OrderItem;
import com.talvinex.loader.api.ApiService;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Fragment Displaying Pending Job Ride Requests:

public class CompletedRequestsFragment extends Fragment implements View.OnClickListener, OrderHistoryAdapter.OnOrderClickListener {

    /**
     * Holds the single object getInstance returns. Nothing here resets it, so page and canLoadMore
     * carry over from one view to the next.
     */
    public static CompletedRequestsFragment instance = null;

    /**
     * When set, the next onResume() clears the flag and reloads from page 1.
     */
    public static boolean reloadOnResume = false;

    /**
     * Set from getActivity() in onCreateView and used by every network check, toast and preference
     * read.
     */
    private Context context;
    private RecyclerView recyclerView;
    private OrderHistoryAdapter adapter;
    private Button reloadButton;
    private TextView statusText;

    /**
     * The page to request next. RefreshTask resets it to 1, and each scroll-triggered load raises
     * it by one before the request.
     */
    private int page = 1;
    /**
     * Keeps page loads from overlapping. The scroll listener clears it, and RefreshTask's start, a
     * successful append or a rolled-back failure set it again.
     */
    private boolean canLoadMore = true;

    /**
     * While true, finished tasks drop their results, so no views are touched between onPause() and onResume().
     */
    private boolean isPaused = false;

    /**
     * Written on each downward scroll and used only for the end-of-list test.
     */
    private int visibleItemCount, totalItemCount, firstVisibleItem;

    public static CompletedRequestsFragment getInstance() {
        if (instance == null) {
            instance = new CompletedRequestsFragment();
        }

        return instance;
    }

    /**
     * Builds the list for each new view with a fresh adapter, so rows from an earlier view are not
     * carried over.
     */
    private void setupViews(View view) {
        reloadButton = (Button)view.findViewById(R.id.pending_req_frag_reload);
        reloadButton.setOnClickListener(this);
        statusText = (TextView)view.findViewById(R.id.pending_req_frag_status_msg);
        recyclerView = (RecyclerView) view.findViewById(R.id.pending_req_frag_recycleview);
        // Declares that adapter changes do not alter the RecyclerView's own size, so adding rows
        // does not relayout its parent.
        recyclerView.setHasFixedSize(true);
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(context, R.dimen.order_history_listview_item_spacing);
        recyclerView.addItemDecoration(itemDecoration);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrderHistoryAdapter(context, this);
        recyclerView.setAdapter(adapter);

        // Loads the next page when scrolling down reaches the end of the list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling can trigger a load.
                if (dy > 0) {
                    // For example, first visible 8, visible 5 and total 13 gives 13 >= 13, so page
                    // goes from 1 to 2 and LoadMoreTask asks for "2".
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();
                    // Fires once the last visible row reaches the end of the list. Because
                    // canLoadMore is cleared at once, further scroll events cannot start a second
                    // task until this one re-enables it.
                    if (canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                        page += 1;
                        canLoadMore = false;
                        loadNextPage();
                    }
                }
            }
        });
    }

    /**
     * Called right after page was raised. Offline, the raise is undone and paging reopened, so the
     * next end-of-list scroll tries the same page again.
     */
    private void loadNextPage() {
        if (new NetworkChecker(context).isNetworkAvailable()) {
            // A new task is made each time, because an AsyncTask can execute only once.
            loadMoreTask = null;
            loadMoreTask = new LoadMoreTask();
            loadMoreTask.execute();
        } else {
            page -= 1;
            canLoadMore = true;
            UiUtils.showToast(context, getString(R.string.error_network));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is the same one the active-jobs list inflates, so its view ids carry the
        // pending_req_frag prefix.
        View view = inflater.inflate(R.layout.fragment_pending_requests, container, false);
        // context must be set before setupViews and refreshRequests, which both use it.
        context = getActivity();
        setupViews(view);
        refreshRequests();
        return view;
    }

    @Override
    public void onOrderClick(String rideId) {
        Intent intent = new Intent(getActivity(), RequestDetail.class);
        // The "RIDE_ID" extra carries the clicked order's rideId to RequestDetail.
        intent.putExtra("RIDE_ID", rideId);
        startActivity(intent);
    }

    /**
     * Kept so onPause can cancel a running request. Each load replaces the previous task object.
     */
    private RefreshTask refreshTask;
    private LoadMoreTask loadMoreTask;

    /**
     * Public entry for a full reload. Offline, it only shows a toast and leaves the rows and page
     * as they were.
     */
    public void refreshRequests() {
        if (new NetworkChecker(context).isNetworkAvailable()) {
            refreshTask = null;
            refreshTask = new RefreshTask();
            refreshTask.execute();
        } else {
            UiUtils.showToast(context, getString(R.string.error_network));
        }
    }

    /**
     * Reloads from page 1. The list is replaced by a single loading row, and on failure the list
     * is hidden and the reload button is shown.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String> {

        /**
         * Assigned on the background thread and read by cancelRequest on the UI thread.
         */
        private Call call = null;

        /**
         * Cancel Refresh Requests Task.
         * */
        private void cancelRequest() {
            // call stays null until doInBackground has started, so cancelling earlier leaves the
            // placeholder in place.
            if (call != null) {
                call.cancel();
                adapter.removeProgressItem();
                adapter.notifyNewestInserted();
                // The reload button is shown because onPreExecute has already emptied the list.
                reloadButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns null unless the call completes without IOException and rawResponse passes
            // c(). A null result puts onPostExecute on its error path.
            String jsonResponse = null;
            // Sends the stored user id and the page as text, here "1".
            call = ApiService.getJobHistory(new UserPreferences(context).getUserId(), String.valueOf(page));
            try {
                Response rawResponse = call.execute();
                if (rawResponse.isSuccessful()) {
                    // string() reads the whole body and closes it.
                    jsonResponse = rawResponse.body().string();
                } else {
                    // Closes the body that is not read.
                    rawResponse.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return jsonResponse;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // While paused, the result is dropped and the views are left alone, so removing the
            // loading row is up to cancelRequest.
            if (!isPaused) {

                // The placeholder added in onPreExecute is removed before parsing, so new rows are
                // appended after the real orders.
                adapter.removeProgressItem();
                adapter.notifyNewestInserted();

                // Null stands for any failed request: a non-success status, an IOException, or a
                // call cancelled while not paused.
                if (response == null) {
                    recyclerView.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                    statusText.setText(getString(R.string.error_nullval));
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    try {
                        // A reply that is not an object with a boolean status throws into the
                        // catch below.
                        JSONObject jsonObj = new JSONObject(response);
                        boolean status = jsonObj.getBoolean("status");
                        // A false status shows the server's "message" instead of the list.
                        if (status) {
                            // Each item must carry all five keys. An empty apidata leaves an empty
                            // visible list with no status text.
                            JSONArray jobJsonArr = jsonObj.getJSONArray("apidata");
                            for (int i = 0; i < jobJsonArr.length(); i++) {
                                OrderItem item = new OrderItem();
                                item.rideId = jobJsonArr.getJSONObject(i).getString("loder_ride_plan_id");
                                item.contactName = jobJsonArr.getJSONObject(i).getString("contact_person_name");
                                item.pickUpTime = jobJsonArr.getJSONObject(i).getString("pick_up_time");
                                item.pickUpDate = jobJsonArr.getJSONObject(i).getString("pick_up_date");
                                item.price = jobJsonArr.getJSONObject(i).getString("calculated_price");
                                adapter.addOrder(item);
                            }
                            adapter.refreshItems();
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            reloadButton.setVisibility(View.VISIBLE);
                            // A false status with no message key throws here and shows the
                            // unknown-error text instead.
                            statusText.setText(jsonObj.getString("message"));
                            statusText.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // Rows parsed before the error stay in the adapter, but the list is
                        // hidden.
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
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets paging and clears the adapter before adding the loading row, so a reload
            // never mixes in rows from an earlier page.
            page = 1;
            canLoadMore = true;
            adapter.clearOrders();
            // A whole-list notify, because every row was just removed.
            adapter.notifyDataSetChanged();
            // The null must be added before addProgressItem, which takes the last index as the
            // placeholder.
            adapter.addOrder(null);
            adapter.addProgressItem();
            reloadButton.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            statusText.setText("");
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends the page currently in page below the existing rows. Errors show a message but keep
     * the list visible.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, String> {

        private Call call = null;

        private void cancelRequest() {
            // Only the loading row is removed. The reload button stays hidden because earlier
            // pages remain visible.
            if (call != null) {
                call.cancel();
                adapter.removeProgressItem();
                adapter.notifyNewestInserted();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String jsonResponse = null;
            // The scroll listener has already raised page, for example to 2 for the first append
            // after a refresh.
            call = ApiService.getJobHistory(new UserPreferences(context).getUserId(), String.valueOf(page));
            try {
                Response rawResponse = call.execute();
                if (rawResponse.isSuccessful()) {
                    jsonResponse = rawResponse.body().string();
                } else {
                    rawResponse.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return jsonResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Paused results go to the else branch at the end, which only rolls page back.
            if (!isPaused) {
                adapter.removeProgressItem();
                adapter.notifyNewestInserted();
                // On a null response or a JSON error, canLoadMore is set back to true, so
                // scrolling again retries the same page number.
                if (response == null) {
                    // Shown as an alert, because the list stays visible with its earlier rows.
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                    page -= 1;
                    canLoadMore = true;
                } else {
                    try {
                        JSONObject jsonObj = new JSONObject(response);

                        boolean status = jsonObj.getBoolean("status");
                        if (status) {
                            JSONArray jobJsonArr = jsonObj.getJSONArray("apidata");
                            for (int i = 0; i < jobJsonArr.length(); i++) {
                                OrderItem item = new OrderItem();
                                item.rideId = jobJsonArr.getJSONObject(i).getString("loder_ride_plan_id");
                                item.contactName = jobJsonArr.getJSONObject(i).getString("contact_person_name");
                                item.pickUpTime = jobJsonArr.getJSONObject(i).getString("pick_up_time");
                                item.pickUpDate = jobJsonArr.getJSONObject(i).getString("pick_up_date");
                                item.price = jobJsonArr.getJSONObject(i).getString("calculated_price");
                                adapter.addOrder(item);
                            }
                            adapter.refreshItems();
                            // Reopened only after the rows are added, so the next end-of-list
                            // scroll asks for the following page, for example 3 after page 2.
                            canLoadMore = true;
                        } else {
                            // A false status leaves canLoadMore false. No further pages are
                            // requested until RefreshTask resets it.
                            UiUtils.showToast(context, jsonObj.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        page -= 1;
                        canLoadMore = true;
                    }
                }
            } else {
                // A result dropped while paused is asked for again on the next scroll.
                page -= 1;
                canLoadMore = true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a loading row at the bottom while the page is fetched.
            adapter.addOrder(null);
            // onPostExecute removes it unless the fragment is paused, and cancelRequest removes it
            // on a cancel.
            adapter.addProgressItem();
        }
    }

    // Marks the fragment as paused and cancels running requests.
    @Override
    public void onPause() {
        super.onPause();
        // Set before cancelling, so the null results of cancelled calls are dropped instead of
        // being shown as errors.
        isPaused = true;
        // Only running tasks are cancelled. A finished task's placeholder has already been removed
        // in onPostExecute.
        if (refreshTask != null && refreshTask.getStatus() == AsyncTask.Status.RUNNING) {
            refreshTask.cancelRequest();
        }

        if (loadMoreTask != null && loadMoreTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadMoreTask.cancelRequest();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the reload button registers this listener, so any other id does nothing.
        switch (v.getId()) {
            case R.id.pending_req_frag_reload:
                refreshRequests();
                break;
        }
    }

    // Reloads the requests if a reload was requested while away.
    @Override
    public void onResume() {
        super.onResume();
        // isPaused is cleared before refreshRequests, so the reload's result is not dropped.
        isPaused = false;
        if (reloadOnResume) {
            reloadOnResume = false;
            refreshRequests();
        }
    }
}
