/*
 * Shows the friend list in a RecyclerView: each row shows a name and an avatar view, hides the
 * new-message icon and is tagged with its jid. onCreateViewHolder inflates the contact row, and
 * the holder looks up its views once. onBindViewHolder fills a row from a cursor row and registers
 * the adapter itself as the row's click listener, so click handling can read the jid back from the
 * row's tag.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.CircleImageView;

public class FriendRecylerAdapter extends RecyclerViewCursorAdapter<FriendRecylerAdapter.ViewHolder> {

    private static final String TAG = FriendRecylerAdapter.class.getSimpleName();
    private Context mContext;
    private ICoreService mCoreService;

    /**
     * This constructor leaves mCoreService null.
     */
    public FriendRecylerAdapter(Context context, final Cursor cursor) {
        // Passes the given cursor straight to the superclass, so rows can show at once.
        super(context, cursor);
        mContext = context;
    }

    /**
     * Starts with a null cursor; rows appear once a cursor is given to the superclass.
     */
    public FriendRecylerAdapter(Context context, ICoreService coreService) {
        super(context, null);
        mContext = context;
        mCoreService = coreService;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        String name  = cursor.getString(cursor.getColumnIndex("name"));
        // Same fallback as the list adapter: an empty name shows workCell instead.
        if(TextUtils.isEmpty(name)){
            name = cursor.getString(cursor.getColumnIndex("workCell"));
        }
        String jid = cursor.getString(cursor.getColumnIndex("jid"));

        viewHolder.name.setText(name);
        viewHolder.msg_icon.setVisibility(View.GONE);
        viewHolder.aview.setBackgroundColor(jid);
        viewHolder.aview.setCharacterview(true);
        viewHolder.aview.setTitleText(name);
        cursor.getString(cursor.getColumnIndex("avatarid"));
        // One listener serves every row, so this jid tag is what tells a click which friend was
        // tapped.
        viewHolder.itemView.setTag(jid);
        viewHolder.itemView.setOnClickListener(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null root drops the row layout's own width and height params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, null);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Looks up the row's views once at creation; recycled holders keep reusing them across binds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public CircleImageView aview;
        public ImageView msg_icon;

        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            aview = (CircleImageView) view.findViewById(R.id.avatarView);
            msg_icon = (ImageView) view.findViewById(R.id.new_msg_icon);
        }
    }


}
