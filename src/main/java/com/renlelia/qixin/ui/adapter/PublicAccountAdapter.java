/*
 * Binds public account rows from a cursor into RecyclerView items through
 * RecyclerViewCursorAdapter. The constructor fetches the signed-in user's bare XMPP address once,
 * and onBindViewHolder uses it to show an admin flag on accounts whose admins column contains that
 * address. Each bind fills the name and description and hides an empty description. It then sets a
 * default bitmap, starts loading the small icon URL, and finally tags the item view with the
 * cursor.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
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

public class PublicAccountAdapter extends RecyclerViewCursorAdapter<PublicAccountAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView name,description;
        public CircleImageView aview;
        public ImageView adminFlag;


        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            description = (TextView) itemView.findViewById(R.id.description);
            aview = (CircleImageView) itemView.findViewById(R.id.avatar_view);
            adminFlag = (ImageView) itemView.findViewById(R.id.admin_flag);
        }
    }

    private static final String TAG = PublicAccountAdapter.class.getSimpleName();

    private Context mContext;

    private ICoreService mCoreService;

	/**
	 * Stays empty if the remote call fails; contains with an empty string is true for any text, so
	 * every account then shows the admin flag.
	 */
	private String mJid = "";

    public PublicAccountAdapter(Context context,ICoreService coreService) {
        // Passes a null cursor, so nothing is bound until the base class receives one.
        super(context, null);
        mContext =context;
        mCoreService =coreService;

        try {
            mJid = mCoreService.getXmppConnection().getBareXmppUser();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder,Cursor cursor) {
        //公共号加载
        String name = cursor.getString(cursor.getColumnIndex("name"));
        viewHolder.name.setText(name);
        String jid = cursor.getString(cursor.getColumnIndex("jid"));
        String position = cursor.getString(cursor.getColumnIndex("description"));
        String IconUrl = cursor.getString(cursor.getColumnIndex("icon_small_url"));
        // Null and empty descriptions hide the view; VISIBLE is set explicitly otherwise because
        // holders are recycled.
        if (TextUtils.isEmpty(position))
            viewHolder.description.setVisibility(View.GONE);
        else {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setText(position);
        }
        // This jid tag is replaced by the cursor at the end of the method, so the view ends up
        // tagged with the cursor.
        viewHolder.itemView.setTag(jid);
        cursor.getString(cursor.getColumnIndex("avatarid"));
        // The default bitmap shows until the URL load replaces it; head_notice is the fallback
        // drawable handed to that load.
        viewHolder.aview.setCharacterview(false);
        viewHolder.aview.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultDYQX(mContext));
        Drawable defAvaterDrawable = mContext.getResources().getDrawable(R.drawable.head_notice);
        GlideImageLoader.loadAvaterImage(mContext, viewHolder.aview, defAvaterDrawable, IconUrl);

        String admins = cursor.getString(cursor.getColumnIndex("admins"));
        // Substring test on the raw admins text, so an address contained within a longer entry
        // also matches.
        if (admins.contains(mJid)) {
            viewHolder.adminFlag.setVisibility(View.VISIBLE);
        } else {
            viewHolder.adminFlag.setVisibility(View.GONE);
        }
        // The cursor object itself becomes the item's tag, not a copy of this row's values.
        viewHolder.itemView.setTag(cursor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the parent's layout params apply and
        // the RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pub_account_list_item,parent,false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }
}
