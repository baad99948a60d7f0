/*
 * makeText builds an instance, replaces its view with a TextView styled in code, and sets the
 * duration; the resource-id overload loads the text and delegates. setText writes into that
 * TextView, so it relies on the view set by makeText.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The app's toast: a platform toast whose view is a rounded dark box with white text, so every
 * screen shows the same look.
 */
public class Toast extends android.widget.Toast {

    public Toast(Context context) {
        super(context);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        TextView view = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 16dp sideways and 10dp vertically; at density 3 that is 48 px and 30 px.
        int padH = (int) (16 * density);
        int padV = (int) (10 * density);
        view.setPadding(padH, padV, padH, padV);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        // An alpha of 0xCC leaves the box partly see-through.
        background.setColor(0xCC333333);
        background.setCornerRadius(6 * density);
        view.setBackgroundDrawable(background);
        view.setText(text);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    /**
     * Writes straight into the TextView set in makeText instead of using the platform text
     * handling.
     */
    @Override
    public void setText(CharSequence s) {
        ((TextView) getView()).setText(s);
    }
}
