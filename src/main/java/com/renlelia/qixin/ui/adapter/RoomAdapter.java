/*
 * Binds cursor rows of chat rooms to list items, showing each row's "subject" and "description"
 * columns as text and loading its "avatar_url" column into a round avatar with a fixed default
 * room image. The cursor comes from the base class, which passes each row to onBindViewHolder;
 * onCreateViewHolder builds the item views they fill.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

public class RoomAdapter extends RecyclerViewCursorAdapter<RoomAdapter.ViewHolder> {
    private static final String TAG = RoomAdapter.class.getSimpleName();
    private ICoreService mCoreService;
    private Context mContext;

    /**
     * Looks up the subject, description and avatar views once per inflated item, so binding does
     * not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name, description;
        public CircleImageView avatar;

        public ViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.room_subject);
            description = (TextView) v.findViewById(R.id.room_desc);
            avatar = (CircleImageView) v.findViewById(R.id.room_avatar);
        }
    }

    public RoomAdapter(Context context,Cursor cursor) {
        super(context, cursor);
        this.mContext = context;
    }

    /**
     * Starts with a null cursor, so the list is empty until the base class is handed one.
     */
    public RoomAdapter(Context context, ICoreService coreService) {
        super(context, null);
        this.mContext = context;
        this.mCoreService = coreService;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor data) {

        data.getString(data.getColumnIndex("jid"));
        String roomName = data.getString(data.getColumnIndex("subject"));
        String avatarUrl = data.getString(data.getColumnIndex("avatar_url"));
        String descrip = data.getString(data.getColumnIndex("description"));

        viewHolder.name.setText(roomName);
        // The tag is the Cursor object itself, not a copy of this row's values.
        viewHolder.itemView.setTag(data);
        viewHolder.description.setText(descrip);
        // Passed to the image loader as the default room image for this avatar.
        Drawable defAvaterDrawable = mContext.getResources().getDrawable(R.drawable.default_room_img);
        GlideImageLoader.loadAvaterImage(mContext,viewHolder.avatar,defAvaterDrawable,avatarUrl);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // attachToRoot is false because the RecyclerView attaches the item itself; the parent only
        // supplies layout parameters.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.room_list_item, viewGroup, false);
        return new ViewHolder(v);
    }
}
