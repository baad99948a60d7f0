/*
 * RecyclerView adapter for the popup menu. Each entry in the data is a pair: index 0 is a string
 * resource and index 1 is a drawable resource. Binding fills the icon and text, and a click
 * forwards the item's current adapter position to the listener set with setOnItemClickListener.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.listener.RecyclerItemClickListener;

/**
 * Items of the toolbar "+" popup: each row of the data is {string id, drawable id}. A tap reports
 * the item's position to the listener.
 */
public class RecyclerPopupAdapter extends RecyclerView.Adapter<RecyclerPopupAdapter.ViewHolder> {

    /**
     * Looks up the icon and text views once per inflated row, so binding does not search for them
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.popup_item_icon);
            text = (TextView) itemView.findViewById(R.id.popup_item_text);
        }
    }

    /**
     * Each inner array must hold at least two entries, both resource ids; index 0 is used as text
     * and index 1 as an image.
     */
    private final int[][] mData;
    private final Activity mActivity;
    /**
     * May be null, in which case clicks do nothing.
     */
    private RecyclerItemClickListener mOnItemClickListener;

    public RecyclerPopupAdapter(int[][] data, Activity activity) {
        mData = data;
        mActivity = activity;
    }

    public void setOnItemClickListener(RecyclerItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.popup_recycler_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The int overload of setText treats the value as a string resource id.
        holder.text.setText(mData[position][0]);
        holder.icon.setImageResource(mData[position][1]);
        // The position is read when the click happens, not when the row is bound. This stays
        // correct after items move; a row that is being removed can report
        // RecyclerView.NO_POSITION, which is -1.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Null data gives an empty list instead of a NullPointerException.
        return mData == null ? 0 : mData.length;
    }
}
