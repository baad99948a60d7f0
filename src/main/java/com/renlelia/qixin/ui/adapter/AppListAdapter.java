/*
 * Feeds an expandable list in which each group row is an organization, read from the group
 * cursor's tid and org columns, and each child row is one of that organization's applications or a
 * single summary entry for its public accounts. CursorTreeAdapter calls getChildrenCursor with the
 * group cursor positioned on a group, and the cursor it returns drives newChildView and
 * bindChildView. Each view gets a holder in its tag when it is created, and the bind methods reuse
 * that holder when views are recycled; the child holder also keeps the row's url and appId.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;

public class AppListAdapter extends CursorTreeAdapter {
    @SuppressWarnings("unused")
    private static final String TAG = AppListAdapter.class.getSimpleName();

    private Context mContext;
    private ICoreService mCoreService;
    private final static String[] PROJECTION = {
            "_id",
            "agentid",
            "name",
            "url",
            "icon",
            "is_new",
            "is_notify",
            "msg_count",
            "(select avatars.avatarid from avatars where avatars.jid=apps.agentid) as avatarid"
    };

    /**
     * The given cursor supplies the groups, and each of its rows must carry the tid and org
     * columns read by getChildrenCursor and bindGroupView.
     */
    public AppListAdapter(Cursor cursor, Context context, ICoreService coreService) {
        super(cursor, context);
        mContext = context;
        mCoreService = coreService;
    }

    /**
     * 子view的cursor.
     *
     * @param groupCursor 父view
     * */
    @SuppressWarnings("deprecation")
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // A null or empty tid is treated as "0", so the query still binds a value.
        String tid = groupCursor.getString(groupCursor.getColumnIndex("tid"));
        if (TextUtils.isEmpty(tid)) {
            tid = "0";
        }

        SQLiteDatabase db = UserDataProvider.getHelperInstance(mContext).getReadableDatabase();

        // 应用列表与该租户下的公共号汇总行（sort 为 -1）合并
        String sql = "SELECT apps._id AS _id, agentid, apps.name AS name, apps.url AS url, apps.icon AS icon, is_new, is_notify, msg_count, sort, avatarid"
                + " FROM apps LEFT JOIN avatars ON agentid = jid"
                + " WHERE tid = ? AND client_type & ? != 0"
                + " UNION SELECT _id, ?, '', '', '', is_new, 0, '', -1, ''"
                + " FROM (SELECT min(_id) AS _id, count(jid) AS is_new FROM publicAccounts"
                + " WHERE ',' || tenement_id || ',' LIKE ?) WHERE is_new > 0"
                + " ORDER BY sort";

        // Binds tid, the client_type bit mask 1 (an app is listed only if bit 0 is set), tid as
        // the summary row's agentid, and a pattern that finds tid as one item of tenement_id,
        // a comma-separated list such as "5,7" or "5,".
        Cursor cursor = db.rawQuery(sql, new String[] {tid, String.valueOf(1), tid, "%," + tid + ",%"});
        // The second SELECT aggregates without GROUP BY, so it yields exactly one row whose is_new
        // counts the public accounts listing tid, and the outer WHERE drops that row when the
        // count is 0. For tid 5 and tenement_id values "5,7", "7" and "15,5", the pattern "%,5,%"
        // matches ",5,7," and ",15,5,", giving is_new 2, and the row sorts as -1 ahead of app rows
        // with larger sort values.
        return cursor;
    }

    /**
     * 创建父view.
     *
     * @return 返回父view实例.
     * */
    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied;
        // the holder caches the name view for bindGroupView.
        CompanyViewHolder holder = new CompanyViewHolder();
        View companyView = LayoutInflater.from(mContext).inflate(R.layout.app_company_item, null);
        holder.name = (TextView) companyView.findViewById(R.id.companyText);
        companyView.setTag(holder);
        return companyView;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        CompanyViewHolder holder = (CompanyViewHolder) view.getTag();
        String name = cursor.getString(cursor.getColumnIndex("org"));
        holder.name.setText(name);
    }

    /**
     * Caches the four views an app row updates; url and appId are left for bindChildView to fill
     * on every bind.
     */
    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        AppViewHolder holder = new AppViewHolder();
        View appView = LayoutInflater.from(mContext).inflate(R.layout.app_item_layout, null);
        holder.icon = (RoundedImageView)appView.findViewById(R.id.app_icon);
        holder.msgCount = (TextView) appView.findViewById(R.id.msg_cnt);
        holder.name = (TextView) appView.findViewById(R.id.app_name);
        holder.isNew = (ImageView) appView.findViewById(R.id.new_msg);
        appView.setTag(holder);
        return appView;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        // A sort of -1 marks the public-account summary row built in getChildrenCursor.
        int sort = cursor.getInt(cursor.getColumnIndex("sort"));

        if (sort == -1) {
            //公共号
            AppViewHolder holder = (AppViewHolder) view.getTag();
            // For the summary row, agentid holds the tid bound into the query, so appId is the
            // organization id rather than an app id.
            final String appId = cursor.getString(cursor.getColumnIndex("agentid"));

            holder.name.setText(R.string.top_contact_public);
            holder.msgCount.setVisibility(View.GONE);
            holder.isNew.setVisibility(View.GONE);
            holder.icon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPubAccBmp(mContext));
            // Views are recycled between summary rows and app rows, so this branch sets the same
            // holder fields and visibilities as the app branch, with url set to the fixed value
            // "broadcast" in place of a real address.
            holder.url = "broadcast";
            holder.appId = appId;
            return;
        }
        final AppViewHolder holder = (AppViewHolder) view.getTag();
        final String appId = cursor.getString(cursor.getColumnIndex("agentid"));
        final String avatarId = cursor.getString(cursor.getColumnIndex("avatarid"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String msgCount = cursor.getString(cursor.getColumnIndex("msg_count"));
        final String url = cursor.getString(cursor.getColumnIndex("url"));
        String iconPath = cursor.getString(cursor.getColumnIndex("icon"));
        final int notify = cursor.getInt(cursor.getColumnIndex("is_notify"));
        final int isNew = cursor.getInt(cursor.getColumnIndex("is_new"));

        holder.name.setText(name);
        // An is_notify of 0 hides the badge; otherwise the badge is shown with msg_count, or with
        // no text when the count is empty or "0".
        if (0 == notify) {
            holder.msgCount.setVisibility(View.GONE);
        } else {
            holder.msgCount.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(msgCount) || msgCount.equals("0")) {
                holder.msgCount.setText(""); // No notification
            } else {
                holder.msgCount.setText(msgCount);
            }
        }

        holder.isNew.setVisibility(0 == isNew ? View.GONE : View.VISIBLE);
        holder.url = url;
        holder.appId = appId;

        // The image comes from the icon column's path, with icon_default_app handed to the loader
        // as the default, and not from avatarid.
        Drawable defAvaterDrawable = context.getResources().getDrawable(R.drawable.icon_default_app);
        GlideImageLoader.loadAvaterImage(mContext,holder.icon,defAvaterDrawable,iconPath);

    }

    private class CompanyViewHolder {
        public TextView name;
    }

    /**
     * Public, and it keeps url and appId next to the views, so code holding a child view can read
     * the row's target from its tag.
     */
    public class AppViewHolder {
        public RoundedImageView icon;
        public TextView msgCount;
        public TextView name;
        public ImageView isNew;
        public String url;
        public String appId;
    }

}
