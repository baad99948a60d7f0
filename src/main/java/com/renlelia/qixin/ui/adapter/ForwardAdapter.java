/*
 * Shows one row per forward target from a cursor, each with a display name and an avatar, inside
 * the forward member screen. The adapter starts with no cursor, so rows appear only once a cursor
 * is supplied through the usual CursorAdapter change or swap calls. newView builds each row and
 * caches its child views in a holder set as the row's tag, and bindView refills that holder from
 * the current cursor row.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

public class ForwardAdapter extends CursorAdapter {

    private ICoreService mCoreService;

    /**
     * The context must be a ForwardMemberActivity: the superclass stores it in mContext, and the
     * cast fails for any other context. The core service is fetched once here.
     */
    public ForwardAdapter(Context context) {
        super(context, null, 0);
        mCoreService = ((ForwardMemberActivity) mContext).getCoreService();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public void onDestroy() {
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Reuses the session list row layout but hides its message preview and timestamp, so a row
        // here shows only a title and an avatar.
        View view = LayoutInflater.from(context).inflate(R.layout.message_session_item, null);
        ViewHolder holder = new ViewHolder();
        holder.titleView = (TextView) view.findViewById(R.id.session_title);
        holder.avatarView = (CircleImageView) view.findViewById(R.id.session_participant_avatar);
        holder.timestampView = (TextView) view.findViewById(R.id.session_timestamp);
        holder.messageLayout = (RelativeLayout) view.findViewById(R.id.message_layout);
        holder.messageLayout.setVisibility(View.GONE);
        holder.timestampView.setVisibility(View.GONE);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        String jid = cursor.getString(cursor.getColumnIndex("participant"));
        String avatarId = cursor.getString(cursor.getColumnIndex("avatar_url"));
        String nickname = cursor.getString(cursor.getColumnIndex("name"));
        // The display name falls back in order: the name column, then participant_name, then the
        // localized unknown-name string. For example, a row with an empty name and a set
        // participant_name shows participant_name.
        if(TextUtils.isEmpty(nickname)){
            nickname = cursor.getString(cursor.getColumnIndex("participant_name"));
        }
        if(TextUtils.isEmpty(nickname)){
            nickname = context.getResources().getString(R.string.unknown_name);
        }
        holder.titleView.setText(nickname);
        // The drawable is built from the jid and the resolved name, and is passed to the loader
        // together with avatar_url for the avatar view.
        Drawable drawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, jid, nickname);
        GlideImageLoader.loadAvaterImage(mContext, holder.avatarView, drawable, avatarId);
    }

    /**
     * Caches the row's child views so bindView avoids repeated findViewById lookups; newView
     * stores it as the row's tag.
     */
    private static class ViewHolder {
        CircleImageView avatarView;
        TextView titleView;
        TextView timestampView;
        RelativeLayout messageLayout;

    }

}
