/*
 * Backs the navigation menu's RecyclerView with its own list of NavItem rows, filled by setItems,
 * which also redraws the list. Each row shows an icon parsed from HTML and a plain label. A tap on
 * a row reports its position to the Context given at construction, which must implement
 * OnNavItemClickListener.
 */
package com.talvinex.loader.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loaderuser.R;
import com.talvinex.loader.Utils.CustomTextView;

import java.util.ArrayList;
import java.util.List;

// Custom Navigation View Menu Adapter:

public class NavigationAdapter extends RecyclerView.Adapter {

    public interface OnNavItemClickListener {

        void onNavItemClick(int pos);

    }

    public static class NavViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout holder;
        public CustomTextView icon;
        public TextView label;

        public NavViewHolder(View itemView) {
            super(itemView);
            holder = (LinearLayout)itemView.findViewById(R.id.nav_menu_item_holder);
            icon = (CustomTextView)itemView.findViewById(R.id.nav_menu_item_icon);
            label = (TextView)itemView.findViewById(R.id.nav_menu_item_name);
        }
    }

    private OnNavItemClickListener listener;
    private List<NavItem> items;

    public NavigationAdapter(Context c) {
        // The Context is cast once here, so one that does not implement OnNavItemClickListener
        // fails with ClassCastException at construction.
        listener = (OnNavItemClickListener) c;
        // Starts empty, so getItemCount() returns 0 until setItems is called.
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public NavViewHolder createNavViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_navigation_view_item, parent, false);
        return new NavViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNavItem((NavViewHolder)holder, position);
    }

    public void bindNavItem(NavViewHolder holder, final int position) {
        // Parsing htmlText with Html.fromHtml lets character entities in it render as glyphs in
        // the CustomTextView.
        holder.icon.setText(Html.fromHtml(items.get(position).htmlText));
        holder.label.setText(items.get(position).text);
        // A fresh listener is attached on every bind and captures the position at that moment;
        // rebinding the holder for another row replaces it.
        holder.holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNavItemClick(position);
            }
        });
    }

    public void setItems(List<NavItem> displayItems) {
        // Clearing then adding all copies the given elements into the adapter's own list, so later
        // changes to the caller's list do not reach the adapter until setItems is called again.
        items.clear();
        items.addAll(displayItems);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNavViewHolder(parent, viewType);
    }
}
