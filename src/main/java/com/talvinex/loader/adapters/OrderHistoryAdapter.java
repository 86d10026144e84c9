/*
 * Backs a paged order history list in which the orders list holds real OrderItem rows plus null
 * entries that stand for loading spinner rows. getItemViewType maps each entry to one of two view
 * types, and onCreateViewHolder inflates the matching layout. Several methods split list changes
 * from RecyclerView notification and must be paired in order: addOrder(null) then
 * addProgressItem() shows a spinner at the end, and removeProgressItem() then
 * notifyNewestInserted() takes it away. Tapping an order card sends that row's rideId to the
 * OnOrderClickListener.
 */
package com.talvinex.loader.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loaderuser.R;
import com.talvinex.loader.Utils.CustomTextView;
import com.talvinex.loader.Utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

// Order History RecycleView Adapter:

public class OrderHistoryAdapter extends RecyclerView.Adapter {

    public interface OnOrderClickListener {

        void onOrderClick(String rideId);

    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar)itemView.findViewById(R.id.custom_progressBar);
        }
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView name;
        public TextView time;
        public TextView date;
        public CustomTextView amount;
        public CardView card;

        public OrderViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.custom_order_history_name);
            time = (TextView)itemView.findViewById(R.id.custom_order_history_time);
            date = (TextView)itemView.findViewById(R.id.custom_order_history_date);
            amount = (CustomTextView)itemView.findViewById(R.id.custom_order_history_amount);
            card = (CardView) itemView.findViewById(R.id.custom_order_history_item_holder);
            card.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so the rideId matches whatever row the holder
            // currently shows.
            listener.onOrderClick(orders.get(getAdapterPosition()).rideId);
        }
    }

    /**
     * Returned by getItemViewType for non-null entries; the progress type below is returned for
     * null ones.
     */
    private final int viewTypeItem = 1;
    private final int viewTypeProgress = 0;

    private Context context;
    private OnOrderClickListener listener;

    /**
     * May contain one trailing null that stands for the loading row; getItemCount() counts it.
     */
    public List<OrderItem> orders;

    public OrderHistoryAdapter(Context mContext, OnOrderClickListener listener) {
        this.context = mContext;
        orders = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OrderViewHolder) {
            ((OrderViewHolder)holder).name.setText(orders.get(position).contactName);
            ((OrderViewHolder)holder).time.setText(UiUtils.formatTime(orders.get(position).pickUpTime));
            ((OrderViewHolder)holder).date.setText(UiUtils.formatDate(orders.get(position).pickUpDate));
            ((OrderViewHolder)holder).amount.setText(context.getString(R.string.icon_rupee) + "\n" + orders.get(position).price + ".00");
        } else {
            ((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Accepts null, which getItemViewType(int) treats as a progress row.
     */
    public void addOrder(OrderItem order) {
        orders.add(order);
    }

    @Override
    public int getItemViewType(int position) {
        // For entries [order, order, null], positions 0 and 1 give viewTypeItem and position 2
        // gives viewTypeProgress.
        return orders.get(position) != null ? viewTypeItem : viewTypeProgress;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == viewTypeItem) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_order_history_item_layout, parent, false);
            viewHolder = new OrderViewHolder(itemView);
        } else {
            View proView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_progress_bar, parent, false);
            viewHolder = new ProgressViewHolder(proView);
        }
        return viewHolder;
    }

    public void addProgressItem() {
        // Notifies the last index, so it must follow addOrder(null): with 10 orders the null makes
        // the size 11 and index 10 is reported as inserted.
        notifyItemInserted(orders.size()-1);
    }

    public void removeProgressItem() {
        // Removes the last entry without notifying the RecyclerView, and throws
        // IndexOutOfBoundsException on an empty list.
        orders.remove(orders.size()-1);
    }

    public void notifyNewestInserted() {
        // After removeProgressItem() the size already equals the index the removed row held, so 11
        // entries shrink to 10 and index 10 is reported as removed.
        notifyItemRemoved(orders.size());
    }

    public void refreshItems() {
        // Rebinds every row; pairs with clearOrders() or bulk addOrder calls that notify nothing
        // themselves.
        notifyDataSetChanged();
    }

    /**
     * Only empties the list; the caller is responsible for calling notifyDataSetChanged() afterwards.
     */
    public void clearOrders() {
        orders.clear();
    }

}
