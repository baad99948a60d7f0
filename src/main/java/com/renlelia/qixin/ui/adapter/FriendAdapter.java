/*
 * Binds friend rows from a cursor into the contact row layout, showing a name and an avatar, with
 * the new-message icon always hidden. The cursor is null until one is swapped in. newView builds a
 * row and tags it with a holder, and bindView refills that holder from each cursor row.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

public class FriendAdapter extends CursorAdapter {

    private static final String TAG = FriendAdapter.class.getSimpleName();
    private Context mContext;
    protected ICoreService mCoreService;

    /**
     * Starts with no cursor and flags 0, so no content observer is registered. Data appears only
     * after the cursor is changed or swapped.
     */
    public FriendAdapter(Context context, ICoreService coreService) {
        super(context, null, 0);
        mContext = context;
        mCoreService = coreService;
    }

    public class ViewHolder {
        public TextView name;
        public CircleImageView aview;
        public ImageView msg_icon;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String name  = cursor.getString(cursor.getColumnIndex("name"));
        // An empty or null name falls back to workCell, so a contact with no name set is listed by
        // that column.
        if(TextUtils.isEmpty(name)){
            name = cursor.getString(cursor.getColumnIndex("workCell"));
        }
        String jid = cursor.getString(cursor.getColumnIndex("jid"));
        holder.name.setText(name);
        holder.msg_icon.setVisibility(View.GONE);
        // The avatar view is set up from the jid and the display name before the image load below
        // fills the same view.
        holder.aview.setBackgroundColor(jid);
        holder.aview.setCharacterview(true);
        holder.aview.setTitleText(name);
        String avatarId = cursor.getString(cursor.getColumnIndex("avatar_url"));
        // The default drawable and avatar_url are both handed to the image loader for this row's
        // avatar view.
        Drawable drawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, false, jid, name);
        GlideImageLoader.loadAvaterImage(mContext, holder.aview, drawable, avatarId);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup arg2) {
        // Inflated with a null root, so the layout's own root width and height params are not
        // applied by a parent.
        View view = LayoutInflater.from(mContext).inflate(R.layout.contact_item, null);
        ViewHolder pvh = new ViewHolder();
        pvh.name = (TextView) view.findViewById(R.id.name);
        pvh.aview = (CircleImageView) view.findViewById(R.id.avatarView);
        pvh.msg_icon = (ImageView) view.findViewById(R.id.new_msg_icon);
        view.setTag(pvh);
        return view;
    }

}
