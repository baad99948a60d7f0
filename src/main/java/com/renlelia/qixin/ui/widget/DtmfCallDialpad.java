/*
 * Builds a 4×3 grid of buttons in code and sends every click through one handler, which reads the
 * key's codes from the button's tag.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The in-call keypad that sends DTMF: twelve keys, 1-9, *, 0, #, in four rows. A press reports the
 * key's KeyEvent code and its dial tone (the digit, 10 for star, 11 for pound, as Dialpad uses).
 */
public class DtmfCallDialpad extends LinearLayout implements View.OnClickListener {

    public interface OnDialKeyListener {
        void onTrigger(int keyCode, int dialTone);
    }

    private static final String[] LABELS = {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"
    };
    /**
     * Entry i matches LABELS[i]: first the KeyEvent code, then the tone. The two arrays must stay
     * in the same order.
     */
    private static final int[][] KEYS = {
            {KeyEvent.KEYCODE_1, 1}, {KeyEvent.KEYCODE_2, 2}, {KeyEvent.KEYCODE_3, 3},
            {KeyEvent.KEYCODE_4, 4}, {KeyEvent.KEYCODE_5, 5}, {KeyEvent.KEYCODE_6, 6},
            {KeyEvent.KEYCODE_7, 7}, {KeyEvent.KEYCODE_8, 8}, {KeyEvent.KEYCODE_9, 9},
            {KeyEvent.KEYCODE_STAR, 10}, {KeyEvent.KEYCODE_0, 0}, {KeyEvent.KEYCODE_POUND, 11}
    };

    private OnDialKeyListener mListener;

    public DtmfCallDialpad(Context context) {
        this(context, null);
    }

    public DtmfCallDialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < LABELS.length; i++) {
            // Every third key starts a new row. i is 0 first, so row is set before any key is
            // added.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                // Zero height with weight 1 shares the height equally among the four rows, as zero
                // width does for the three keys in a row.
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
            Button key = new Button(context);
            key.setText(LABELS[i]);
            key.setTag(KEYS[i]);
            key.setOnClickListener(this);
            row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // For the star key the tag is {KEYCODE_STAR, 10}. With no listener set, presses are
        // dropped.
        int[] key = (int[]) v.getTag();
        if (mListener != null && key != null) {
            mListener.onTrigger(key[0], key[1]);
        }
    }
}
