/*
 * The three constructors only forward to SwitchCompat, and the three-argument one passes defStyle
 * as the default style attribute. All drawing, dragging and checked state come from appcompat.
 */
package com.renlelia.qixin.ui.widget.switchbutton;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * The on/off switch of the settings screens: appcompat's sliding switch (tap or drag the thumb),
 * a CompoundButton, so screens use setChecked and OnCheckedChangeListener as with a check box.
 */
public class SwitchButton extends SwitchCompat {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
