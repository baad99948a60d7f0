/*
 * EditText that shows any non-empty text set on it with smiley spans from SmileyUtils; TextView's
 * single-argument setText routes through the override here, so that path converts too.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class EmoticonsEditText extends EditText {

    /**
     * Kept for the span parser, which needs a context.
     */
    private Context mContext;

    public EmoticonsEditText(Context context) {
        super(context);
        mContext = context;
    }

    public EmoticonsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public EmoticonsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null or empty text goes straight to the superclass. Otherwise parseSmileySpans builds
        // the shown text, with 24 as its third argument, and the buffer type is kept.
        if (!TextUtils.isEmpty(text)) {
            super.setText(SmileyUtils.parseSmileySpans(mContext, text, 24), type);
        } else {
            super.setText(text, type);
        }
    }

}
