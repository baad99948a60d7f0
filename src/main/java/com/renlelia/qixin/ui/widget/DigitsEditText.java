/*
 * Keeps the soft keyboard away from this field in three ways: focus no longer shows it, and every
 * focus change and every touch hide it again if it has appeared anyway.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The number field above a dial pad. Digits come from the pad (fed in through onKeyDown), so the
 * field never brings up the soft keyboard, while it still keeps a cursor and selection.
 */
public class DigitsEditText extends EditText {

    public DigitsEditText(Context context) {
        this(context, null);
    }

    public DigitsEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public DigitsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setShowSoftInputOnFocus(false);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        hideSoftInput();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so the tap still moves the cursor or selection before the keyboard is
        // hidden.
        boolean handled = super.onTouchEvent(event);
        hideSoftInput();
        return handled;
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only hides the keyboard when the input method is serving this view, so another field's
        // keyboard is left alone.
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }
}
