/*
 * Base class for RecyclerView adapters fed by a database cursor. A DataSetObserver on the current
 * cursor keeps mDataValid up to date and refreshes the view. swapCursor moves the observer from
 * the old cursor to the new one and re-reads the "_id" column index. The final onBindViewHolder
 * positions the cursor and sets this adapter as the row click listener before the subclass binds.
 * Stable ids come from "_id" when that column exists.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView adapter over a Cursor, in the manner of CursorAdapter: the cursor is moved to the
 * row before onBindViewHolder(holder, cursor) is called, row ids come from "_id", and
 * changeCursor closes the cursor it replaces. A click on a row reports the row view and its tag
 * (which subclasses set to the row's data).
 */
public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements View.OnClickListener {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View itemView, Object itemData);
    }

    protected Context mContext;
    protected Cursor mCursor;
    protected boolean mDataValid;
    protected int mRowIdColumn;
    private OnRecyclerViewItemClickListener mOnItemClickListener;

    /**
     * Registered only on the current cursor. onInvalidated makes getItemCount return 0 until the
     * cursor changes again.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    };

    public RecyclerViewCursorAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        mDataValid = cursor != null;
        // getColumnIndex returns -1 when there is no "_id" column; getItemId then falls back to
        // the position.
        mRowIdColumn = mDataValid ? cursor.getColumnIndex("_id") : -1;
        if (mDataValid) {
            cursor.registerDataSetObserver(mDataSetObserver);
        }
        // Stable ids let RecyclerView track rows by their "_id" across data changes.
        setHasStableIds(true);
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself when the data is invalid, there is no "_id" column, or the
        // cursor cannot reach that row.
        if (mDataValid && mCursor != null && mRowIdColumn >= 0 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return position;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binding can only be asked for while getItemCount is non-zero, which requires a valid
        // cursor; reaching this point otherwise is a state error.
        if (!mDataValid || mCursor == null) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // Every row shares this adapter as its click listener. Subclasses must set the row view's
        // tag in their bind method for the listener to receive the row's data.
        holder.itemView.setOnClickListener(this);
        onBindViewHolder(holder, mCursor);
    }

    /** The shared row click handler: reports the row view and its tag. */
    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, v.getTag());
        }
    }

    /** Binds the row the cursor is on. */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    /** Replaces the cursor and closes the old one. */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /** Replaces the cursor and hands back the old one, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor again returns null, so changeCursor does not close the cursor
        // that is still in use.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            // The observer is removed first so the old cursor's later changes no longer touch this
            // adapter.
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (newCursor != null) {
            newCursor.registerDataSetObserver(mDataSetObserver);
            // The "_id" index is read again because the new cursor may have different columns.
            mRowIdColumn = newCursor.getColumnIndex("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        // Called for both non-null and null cursors, so the list empties at once when the cursor
        // is set to null.
        notifyDataSetChanged();
        return oldCursor;
    }
}
