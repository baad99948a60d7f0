/*
 * Gives a RecyclerView an item-click callback. addTo keeps at most one helper per RecyclerView in
 * a static map. The helper puts one shared click listener on every child as it is attached. That
 * listener resolves the child's holder and passes its position and item id to whichever listener
 * was set last.
 */
package com.renlelia.qixin.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Item clicks for a RecyclerView: each attached child gets a click listener that reports its
 * adapter position and item id.
 */
public class ItemClickSupport {

    /**
     * Weak keys let a discarded RecyclerView drop out of the map, and the WeakReference value
     * means the map itself does not hold the helper. The helper stays reachable through the attach
     * listener it registered on the view.
     */
    private static final Map<RecyclerView, WeakReference<ItemClickSupport>> sSupports = new WeakHashMap<RecyclerView, WeakReference<ItemClickSupport>>();

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                int position = holder.getAdapterPosition();
                // Clicks are dropped when the holder's adapter position cannot be worked out, for
                // instance while its item is being removed.
                if (position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(mRecyclerView, v, position, holder.getItemId());
                }
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Setting the listener on every attach also covers recycled views, which are
                // attached again. It replaces any click listener the adapter put on the item's
                // root view.
                view.setOnClickListener(mOnClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Returns the support already attached to the view, or attaches a new one.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        WeakReference<ItemClickSupport> ref = sSupports.get(view);
        // A second addTo for the same view returns the existing helper, so no second attach
        // listener is added.
        ItemClickSupport support = ref != null ? ref.get() : null;
        if (support == null) {
            support = new ItemClickSupport(view);
            sSupports.put(view, new WeakReference<ItemClickSupport>(support));
        }
        return support;
    }

    /**
     * Returns this for chaining. Passing null stops reporting, because onClick checks for it.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, View view, int position, long id);
    }
}
