/*
 * Plain class, not a Binder; onItemClick ignores its view and position.
 */
package com.renlelia.qixin.ui.listener;

import android.view.View;

/**
 * class RecyclerItemClickListener
 * 
 */
public class RecyclerItemClickListener {

    public void onItemClick(View view, int position) {
    }
}
