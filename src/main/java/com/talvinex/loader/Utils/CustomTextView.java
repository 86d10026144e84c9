/*
 * TextView that sets its typeface from the icon font in assets on every constructor path, so any
 * way of creating it shows that font.
 */
package com.talvinex.loader.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
    public CustomTextView(Context context) {
        super(context);
        applyIconFont();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyIconFont();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyIconFont();
    }

    private void applyIconFont() {
        // Skipped in the layout editor, where loading the asset is left out.
        if (!isInEditMode())
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf"));
    }
}
