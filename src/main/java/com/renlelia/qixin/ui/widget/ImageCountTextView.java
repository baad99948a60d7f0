/*
 * Styles a TextView once, in its constructor, as a centred white label on a rounded translucent
 * background; nothing changes afterwards.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The "3/12" counter laid over the image browser: white text on a translucent rounded badge so it
 * stays readable over any picture.
 */
public class ImageCountTextView extends TextView {

    public ImageCountTextView(Context context) {
        this(context, null);
    }

    public ImageCountTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCountTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Corner radius and padding are given in dp and scaled by the display density: at density
        // 2 the radius is 24 px and the padding is 20 px at the sides and 6 px at top and bottom.
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(0x80000000);
        badge.setCornerRadius(12 * density);
        setBackgroundDrawable(badge);
        setTextColor(0xFFFFFFFF);
        setGravity(Gravity.CENTER);
        int padH = (int) (10 * density);
        int padV = (int) (3 * density);
        setPadding(padH, padV, padH, padV);
    }
}
