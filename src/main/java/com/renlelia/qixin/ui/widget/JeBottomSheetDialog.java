/*
 * Base dialog shown as a full-width sheet pinned to the bottom of the screen in the
 * MaterialDialogSheet style; subclasses supply the content view, and the constructor installs it.
 */
package com.renlelia.qixin.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.renlelia.qixin.R;

public abstract class JeBottomSheetDialog extends Dialog {

    public JeBottomSheetDialog(Context context) {
        super(context, R.style.MaterialDialogSheet);
        init(context);
    }

    /**
     * onCreateContentView runs from the superclass constructor, before subclass field initializers
     * and constructor bodies, so it must build its view without relying on subclass fields. The
     * window then takes the full width, wraps its height and sits at the bottom.
     */
    private void init(Context context) {
        setContentView(onCreateContentView());
        setCancelable(true);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * @return 必须返回一个View即非null
     */
    protected abstract View onCreateContentView();
}
