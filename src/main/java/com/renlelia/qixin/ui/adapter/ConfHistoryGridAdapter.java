/*
 * A BaseAdapter that renders the conference member grid in ConfOperationActivity from a member
 * list supplied by the caller, which setDateSource can swap out. getView reuses each item view
 * through a ViewHolder stored in its tag. Entries whose jid is "add_btn" or "del_btn" draw blank,
 * while the others show a name (or the phone number) and an avatar. changeConfCallStatus only
 * records a status and a position in fields that getView does not read.
 */
package com.renlelia.qixin.ui.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.List;

public class ConfHistoryGridAdapter extends BaseAdapter {
    private String TAG = ConfHistoryGridAdapter.class.getSimpleName();
    public static final int CONF_CALLING = 1;
    public static final int CONF_MISS = 2;

    private ConfOperationActivity mContext;

    /**
     * The list is held by reference, not copied, so any change the caller makes to it shows up on
     * the next getView.
     */
    private List<ConfMemberInfo> mListMember;
    private ICoreService mCoreService;

    private static Vcard mCurVcard;

    private boolean isJoinConf;
    private int stuts;
    private int clickposition;

    public ConfHistoryGridAdapter(ConfOperationActivity context, List<ConfMemberInfo> listMembers,ICoreService coreService) {
        mContext = context;
        mListMember = listMembers;
        mCoreService = coreService;
    }

    public int getCount() {
        return mListMember.size();
    }

    public Object getItem(int pos) {
        return mListMember.get(pos);
    }

    public long getItemId(int pos) {
        // The id comes from the member's hashCode, so its uniqueness depends on how ConfMemberInfo
        // defines hashCode.
        return mListMember.get(pos).hashCode();
    }

    public void changeConfCallStatus(int status,int position){
        stuts = status;
        clickposition = position;
    }


    public View getView(int pos, View itemView, ViewGroup parent) {
        ViewHolder holder = null;
        ConfMemberInfo rosterItem = mListMember.get(pos);

        // Builds a view and its holder only when there is no view to recycle; otherwise it reuses
        // the holder from the tag.
        if (itemView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = mContext.getLayoutInflater();
            itemView = inflater.inflate(
                    R.layout.conf_history_item, null);

            holder.avatar = (CircleImageView) itemView.findViewById(R.id.conf_ctrl_avatar_image);
            holder.name = (TextView) itemView.findViewById(R.id.conf_ctrl_name_text);
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }
        // Placeholder entries get a transparent background, no image and an empty name.
        if(rosterItem.getJid().equals("add_btn") || rosterItem.getJid().equals("del_btn")){
            holder.avatar.setBackgroundResource(R.drawable.transparent_drawable);
            holder.avatar.setImageDrawable(null);
            holder.name.setText("");
        }else{
            // Shows the phone number when the name is empty or equals the stranger label that
            // getConfMembers gives unnamed numbers.
            if(TextUtils.isEmpty(rosterItem.getName()) || rosterItem.getName().equals(mContext.getResources().getString(R.string.stranger))){
                holder.name.setText(rosterItem.getPhone().getPhoneNum());
            }else{
                holder.name.setText(rosterItem.getName());
            }

            // Members with a stored vcard load their avatar URL; otherwise the jid is looked up
            // from the phone number for the default drawable, and the shown name is passed in
            // place of a URL.
            if(!TextUtils.isEmpty(rosterItem.getJid()) && VcardHelper.getHelperInstance(mContext).isVcardExit(rosterItem.getJid())){
                Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext,rosterItem.getJid(),holder.name.getText().toString());
                String avatarUrl = VcardHelper.getHelperInstance(mContext).getAvatarUrlByJid(rosterItem.getJid());
                GlideImageLoader.loadAvaterImage(mContext,holder.avatar,defAvaterDrawable,avatarUrl);
            }else{
                String jid = VcardHelper.getHelperInstance(mContext).getJidFromSipAccountOrWorkCell(rosterItem.getPhone().getPhoneNum());
                Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext,jid,holder.name.getText().toString());
                GlideImageLoader.loadAvaterImage(mContext,holder.avatar,defAvaterDrawable,holder.name.getText().toString());
            }
        }
        return itemView;
    }

    /**
     * Replaces the list reference only; nothing in this method refreshes the grid.
     */
    public void setDateSource(List<ConfMemberInfo> listMember) {
        mListMember = listMember;
    }


    public class ViewHolder {
        public CircleImageView avatar;
        public TextView name;

    }
}
