/*
 * Adds nothing to PinnedHeaderListView but its own type; all three constructors pass straight to
 * the parent, so pinning works exactly as it does there.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The search screen's result list. It pins a section header as PinnedHeaderListView does when
 * given a header view and a PinnedHeaderAdapter; with neither it is a plain list.
 */
public class PinnedHeaderListView2 extends PinnedHeaderListView {

    public PinnedHeaderListView2(Context context) {
        super(context);
    }

    public PinnedHeaderListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
