/*
 * The constructor fixes a vertical, non-reversed layout. Returning true from isAutoMeasureEnabled
 * lets RecyclerView measure the children itself when its spec is not exact, so a wrap_content list
 * reports the height of all items.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager that measures all its items when the RecyclerView wraps its
 * content, so the list can sit inside a scrolling parent at full height.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
