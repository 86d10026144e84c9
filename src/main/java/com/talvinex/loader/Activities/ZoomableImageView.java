/*
 * Opens an image from the intent's URL extra full screen in a PhotoView, showing a placeholder
 * until Glide has loaded it, decoded at the display's size and zoomable up to four times.
 */
package com.talvinex.loader.Activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loaderuser.R;
import com.talvinex.loader.Utils.PhotoView;

public class ZoomableImageView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PhotoView image= new PhotoView(ZoomableImageView.this);
        // setTransitionName exists only from API 21, so older devices skip the shared-element
        // name.
        if(Build.VERSION.SDK_INT>=21)
            image.setTransitionName("TranImage");
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_placeholder));
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        // These hold pixel counts despite the names, and override takes them as they are.
        int widthDp = displaymetrics.widthPixels;
        int heightDp = displaymetrics.heightPixels;
        Glide.with(ZoomableImageView.this)
                .load(getIntent().getStringExtra("URL"))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .override(widthDp, heightDp)
                .into(image);
        image.setMaxZoom(4f);
        setContentView(image);

    }
}
