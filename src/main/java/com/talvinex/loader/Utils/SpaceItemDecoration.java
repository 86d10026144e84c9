/*
 * Gives every item the same spacing on all four sides, so neighbouring items end up twice the
 * spacing apart. The Context constructor takes a dimension resource id and converts it to pixels.
 */
package com.talvinex.loader.Utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    public SpaceItemDecoration(int spacing) {
        this.spacing=spacing;
    }

    public SpaceItemDecoration(Context context,int spacing) {
        this(context.getResources().getDimensionPixelSize(spacing));
    }

    @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.set(spacing,spacing,spacing,spacing);
    }
}
