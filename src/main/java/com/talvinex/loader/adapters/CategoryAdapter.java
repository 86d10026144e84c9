/*
 * Shows categories as tiles in a RecyclerView, each tile one third of the screen width and 70dp
 * tall, with an image loaded by Glide from imageBaseUrl plus the category's imageName. Selection
 * lives in a SparseBooleanArray keyed by position rather than in the views, so recycled holders
 * get their state back on every bind. A tap marks only the tapped position as selected, passes
 * that position to the OnCategoryClickListener, then rebinds every row. The tile width is computed
 * once in the constructor and stored statically, where each new view holder reads it.
 */
package com.talvinex.loader.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loaderuser.R;
import com.talvinex.loader.Utils.UiUtils;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * Static, so it is shared by every CategoryAdapter instance, and the most recently constructed
     * adapter's value is the one new holders use.
     */
    private static int itemWidth;
    private Context context;
    /**
     * Positions never written read as false in bindCategory, so nothing shows as selected before
     * the first tap.
     */
    private SparseBooleanArray selectedItems;
    private List<Category> categories;
    private String imageBaseUrl;
    private OnCategoryClickListener listener;

    public CategoryAdapter(Context mContext, List<Category> catList,  String imageBaseUrl, OnCategoryClickListener listener) {
        this.context = mContext;
        this.categories = catList;
        this.imageBaseUrl = imageBaseUrl;
        selectedItems = new SparseBooleanArray();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Integer division drops the remainder: a 1080 px wide display gives 360, and a 1081 px
        // one also gives 360.
        itemWidth = displayMetrics.widthPixels/3;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_category_item_layout, parent, false);
        return new CategoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategory((CategoryViewHolder)holder, position);
    }

    public void bindCategory(CategoryViewHolder holder, int position) {
        // The URL is plain concatenation of imageBaseUrl and imageName; the image is resized to
        // CatImgViewSize in both dimensions, and DiskCacheStrategy.SOURCE keeps the downloaded
        // original on disk.
        Glide.with(context).load(imageBaseUrl + categories.get(position).imageName).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).override((int) context.getResources().getDimension(R.dimen.CatImgViewSize), (int) context.getResources().getDimension(R.dimen.CatImgViewSize)).into(holder.image);
        holder.name.setText(categories.get(position).name);
        // Selection is applied to the tile layout, not the image, and is set on every bind so a
        // recycled holder cannot keep a stale state.
        holder.holder.setSelected(selectedItems.get(position, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent, viewType);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public RelativeLayout holder;
        public ImageView image;
        public TextView name;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            image = (ImageView)itemView.findViewById(R.id.cat_item_img);
            name = (TextView)itemView.findViewById(R.id.cat_item_name);
            holder = (RelativeLayout)itemView.findViewById(R.id.cat_item_holder);
            // Reads the static itemWidth, so the adapter's constructor must have run before any
            // holder is created.
            holder.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, UiUtils.dpToPx(70, context)));
            holder.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Writes every index from 0 to getItemCount() - 1, so exactly one entry, the one equal to getAdapterPosition(),
            // ends up true.
            for (int i=0; i<CategoryAdapter.this.getItemCount(); i++) {
                if (i == getAdapterPosition()) {
                    selectedItems.put(i, true);
                    image.setSelected(true);
                } else {
                    selectedItems.put(i, false);
                    image.setSelected(false);
                }
            }
            // The listener is called before CategoryAdapter.this.notifyDataSetChanged().
            listener.onCategoryClick(getAdapterPosition());
            // A full rebind is needed so every visible row calls bindCategory again and picks up
            // the new selection from selectedItems.
            CategoryAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Receives the adapter position of the tapped tile, which indexes the same category list the
     * adapter was built with.
     */
    public interface OnCategoryClickListener {

        void onCategoryClick(int position);

    }

}
