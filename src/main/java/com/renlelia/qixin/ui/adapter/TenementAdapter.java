/*
 * Binds a company cursor into recycled rows. newView inflates a row and stores its views in a
 * ViewHolder tag. bindView reuses that holder to set the name, load the icon with a default image
 * through GlideImageLoader, and decide the new-version dot from mType and the has_newer column.
 * The adapter starts with no cursor, so rows appear only once the caller hands one in.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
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
import com.renlelia.qixin.utils.GlideImageLoader;

/**
 * Rows of the companies (tenements) the user belongs to: icon and name. In the contacts tab
 * (type 0) a dot marks a company whose directory has a newer version (column has_newer); in the
 * pickers (type 1) the dot is never shown. The cursor needs tid, name and icon.
 */
public class TenementAdapter extends CursorAdapter {

    public static final int TYPE_CONTACTS = 0;
    public static final int TYPE_PICKER = 1;

    private final ICoreService mCoreService;
    private final int mType;
    private final LayoutInflater mInflater;

    public TenementAdapter(Activity context, ICoreService coreService, int type) {
        // Starts with a null cursor and no flags; the owner supplies and replaces cursors itself.
        super(context, null, 0);
        mCoreService = coreService;
        mType = type;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.tenement_list_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.avatar_view);
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.newFlag = view.findViewById(R.id.new_flag);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        String icon = cursor.getString(cursor.getColumnIndex("icon"));
        // Built on every bind and passed to GlideImageLoader as the fallback image alongside the
        // icon URL.
        Drawable def = new BitmapDrawable(context.getResources(),
                DefaultResourceFactorys.DefaultBitmapFactory.getDefaultTenementIcon(context));
        GlideImageLoader.loadAvaterImage(context, holder.icon, def, icon);

        int newerIndex = cursor.getColumnIndex("has_newer");
        boolean hasNewer = false;
        // A cursor without has_newer leaves the dot hidden instead of reading column index -1.
        if (mType == TYPE_CONTACTS && newerIndex >= 0) {
            String newer = cursor.getString(newerIndex);
            // Empty, "0" and any case of "false" mean no newer version; any other value, such as
            // "1" or "true", shows the dot.
            hasNewer = !TextUtils.isEmpty(newer) && !"0".equals(newer) && !"false".equalsIgnoreCase(newer);
        }
        // Set on every bind, in both directions, because a recycled row may still show another
        // company's dot.
        holder.newFlag.setVisibility(hasNewer ? View.VISIBLE : View.GONE);
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
        View newFlag;
    }
}
