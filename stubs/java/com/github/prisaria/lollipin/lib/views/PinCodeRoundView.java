/*
 * Stand-in for the Lollipin library (PIN lock screen), which is not served: a row of dots that
 * shows how many digits of the PIN are entered.
 */
package com.github.prisaria.lollipin.lib.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PinCodeRoundView extends LinearLayout {

    private final int mDotSize;
    private Drawable mEmptyDot;
    private Drawable mFullDot;
    private int mPinLength = 4;

    public PinCodeRoundView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mDotSize = Math.round(14 * context.getResources().getDisplayMetrics().density);
        mEmptyDot = dot(false);
        mFullDot = dot(true);
        refresh(0);
    }

    private static Drawable dot(boolean full) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(full ? Color.DKGRAY : Color.TRANSPARENT);
        d.setStroke(2, Color.DKGRAY);
        return d;
    }

    public void setPinLength(int pinLength) {
        mPinLength = pinLength;
        refresh(0);
    }

    public void setEmptyDotDrawable(Drawable drawable) {
        mEmptyDot = drawable;
    }

    public void setFullDotDrawable(Drawable drawable) {
        mFullDot = drawable;
    }

    /**
     * Shows filled dots for the first entered digits, empty ones for the rest.
     */
    public void refresh(int entered) {
        removeAllViews();
        for (int i = 0; i < mPinLength; i++) {
            ImageView dotView = new ImageView(getContext());
            dotView.setImageDrawable(i < entered ? mFullDot : mEmptyDot);
            LayoutParams lp = new LayoutParams(mDotSize, mDotSize);
            lp.setMargins(mDotSize / 2, mDotSize / 2, mDotSize / 2, mDotSize / 2);
            addView(dotView, lp);
        }
    }
}
