/*
 * Reuses the organization contact adapter for the forward screen, replacing its row layout and
 * binding so that tapping a contact asks the host ForwardMemberActivity to confirm forwarding to
 * it. newView inflates the org contact row, vertically centres the name and tags the row with a
 * holder. bindView reads name, workCell, jid and avatar_url from the cursor row and installs a
 * fresh click listener each time, so a recycled row always forwards to the contact it currently
 * shows.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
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

public class ForwardOrgAdapter extends OrgContactAdapter {

    private Context mContext;
    /**
     * Holds only the holder of the most recently bound row; every bindView call overwrites it.
     */
    private ViewHolder mHolder;
    private ICoreService mCoreService;

    public ForwardOrgAdapter(Context context, ICoreService coreService) {
        super(context, coreService);
        mContext = context;
        mCoreService = coreService;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        mHolder = (ViewHolder) view.getTag();
        // The name column wins when non-empty; otherwise workCell is shown. For example, a row
        // with an empty name and a workCell value displays that value.
        String nickname  = cursor.getString(cursor.getColumnIndex("name"));
        String name = cursor.getString(cursor.getColumnIndex("workCell"));
        if(!TextUtils.isEmpty(nickname)){
            name = nickname;
        }
        final String jid = cursor.getString(cursor.getColumnIndex("jid"));
        String avatarid = cursor.getString(cursor.getColumnIndex("avatar_url"));

        mHolder.name.setText(name);
        // The default avatar gets the raw name column, not the resolved display name, so an empty
        // name reaches the factory as is.
        Drawable drawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, jid, nickname);
        GlideImageLoader.loadAvaterImage(mContext, mHolder.aview, drawable, avatarid);
        // Copied into a final local so the anonymous listener can capture the resolved display
        // name.
        final String showName = name;
        // The listener looks up the activity from the row's own context at click time, so the row
        // must live inside a ForwardMemberActivity.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ForwardMemberActivity) view.getContext()).buildForwardConfirmDialog(jid, showName);
            }
        });
    }

    @Override
    public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.org_contact_list_item, null);
        ViewHolder pvh = new ViewHolder();
        pvh.name = (TextView) view.findViewById(R.id.name);
        // The cast requires the name view's parent to be a RelativeLayout. CENTER_VERTICAL is
        // added to the name's existing layout rules rather than replacing them.
        RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) pvh.name.getLayoutParams();
        mLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        pvh.name.setLayoutParams(mLayoutParams);

        pvh.title = (TextView) view.findViewById(R.id.title);
        pvh.aview = (CircleImageView) view.findViewById(R.id.avatar_view);
        view.setTag(pvh);
        return view;
    }

    public class ViewHolder {
        public TextView name;
        public int imageId;
        public CircleImageView aview;
        public View view;
        public TextView title;
    }

}
