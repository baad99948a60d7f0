/*
 * Renders the member grid of the conference confirm screen. Two cells with the jids "add_btn" and
 * "del_btn" are drawn as pressable add and remove icons; every other cell is a member showing an
 * avatar, a name or phone fallback, and a label saying whether the member joins by SIP or GSM.
 * setDelBtnVisiable turns on a per-member delete button, except at position 0, that calls the
 * fragment's deleteMembers with the cell's position. The member list belongs to the caller and is
 * read afresh on each call.
 */
package com.renlelia.qixin.ui.adapter;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.conference.ConfConfirmFragment;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.List;

public class ConfirmConfInfoGridAdapter extends BaseAdapter {

    private String TAG = ConfirmConfInfoGridAdapter.class.getSimpleName();

    public class ViewHolder {
        public CircleImageView avatar;
        public TextView name;
        public TextView phoneNum;
        public TextView confCtrlStatus;
        public ImageView memberDelBtn;
    }

    private ConfConfirmFragment mContext;
    public final static int CONF_CALLING = 1;
    /**
     * Evaluates to 2, one past CONF_CALLING.
     */
    public final static int CONF_MISS = CONF_CALLING + 1;
    private List<ConfMemberInfo> mListMember;
    private ICoreService mCoreService;

    private boolean isDelBtnVisiable = false;

    public ConfirmConfInfoGridAdapter(ConfConfirmFragment context, List<ConfMemberInfo> listMember, ICoreService coreService) {
        mContext = context;
        mListMember = listMember;
        mCoreService = coreService;
    }

    @Override
    public int getCount() {
        return mListMember.size();
    }

    @Override
    public Object getItem(int pos) {
        return mListMember.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids come from the member's hashCode, so equal members share an id.
        return mListMember.get(pos).hashCode();
    }

    public void setDelBtnVisiable(boolean isVisible) {
        isDelBtnVisiable = isVisible;
    }

    public boolean getDelBtnVisiable() {
        return isDelBtnVisiable;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View convertViewTemp = convertView;
        ViewHolder holder = null;

        final ConfMemberInfo item = mListMember.get(pos);

        if (null == convertViewTemp) {
            holder = new ViewHolder();
            convertViewTemp = mContext.getActivity().getLayoutInflater().inflate(R.layout.conf_member_item, null);
            holder.avatar = (CircleImageView) convertViewTemp.findViewById(R.id.conf_ctrl_avatar_image);
            holder.name = (TextView) convertViewTemp.findViewById(R.id.conf_ctrl_name_text);
            holder.phoneNum = (TextView) convertViewTemp.findViewById(R.id.conf_ctrl_phone_text);
            holder.confCtrlStatus = (TextView) convertViewTemp.findViewById(R.id.conf_ctrl_status);
            holder.memberDelBtn = (ImageView) convertViewTemp.findViewById(R.id.member_del_btn);
            convertViewTemp.setTag(holder);
        } else {
            holder = (ViewHolder) convertViewTemp.getTag();
        }

        // Border and text colours are reset on every bind because recycled cells may carry another
        // cell's state.
        holder.avatar.setBorderColor(mContext.getResources().getColor(R.color.white_transparent_all));
        holder.avatar.setBorderWidth(0);
        holder.name.setTextColor(mContext.getResources().getColor(R.color.black));
        holder.phoneNum.setTextColor(mContext.getResources().getColor(R.color.black));

        if (mListMember.get(pos).getJid().equals("add_btn")) {
            StateListDrawable addSld = new StateListDrawable();
            addSld.addState(new int[]{android.R.attr.state_pressed}, mContext.getResources().getDrawable(R.drawable.member_add02_p));
            addSld.addState(new int[]{}, mContext.getResources().getDrawable(R.drawable.member_add02_n));
            holder.avatar.setImageDrawable(null);
            // setBackground exists from API 16; older releases need the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > 15) {
                holder.avatar.setBackground(addSld);
            } else {
                holder.avatar.setBackgroundDrawable(addSld);
            }
            // INVISIBLE rather than GONE keeps the text space, so the icon cell stays the same
            // size as a member cell.
            holder.name.setVisibility(View.INVISIBLE);
            holder.phoneNum.setVisibility(View.INVISIBLE);
            holder.avatar.setCharacterview(false);
            holder.avatar.setBorderWidth(0);
            holder.confCtrlStatus.setVisibility(View.GONE);
            holder.memberDelBtn.setVisibility(View.GONE);
        } else if (mListMember.get(pos).getJid().equals("del_btn")) {
            holder.avatar.setImageDrawable(null);
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_pressed}, mContext.getResources().getDrawable(R.drawable.member_del02_p));
            sld.addState(new int[]{}, mContext.getResources().getDrawable(R.drawable.member_del02_n));
            if (Build.VERSION.SDK_INT > 15) {
                holder.avatar.setBackground(sld);
            } else {
                holder.avatar.setBackgroundDrawable(sld);
            }
            holder.name.setVisibility(View.INVISIBLE);
            holder.phoneNum.setVisibility(View.INVISIBLE);
            holder.avatar.setCharacterview(false);
            holder.avatar.setBorderWidth(0);
            holder.confCtrlStatus.setVisibility(View.GONE);
            holder.memberDelBtn.setVisibility(View.GONE);
        } else {
            // Replaces the state-list background a recycled add or delete cell may have left
            // behind.
            holder.avatar.setBackgroundResource(R.drawable.transparent_drawable);
            holder.avatar.setBorderWidth(0);
            if (pos == 0 || !isDelBtnVisiable) {
                holder.memberDelBtn.setVisibility(View.GONE);
            } else {
                holder.memberDelBtn.setVisibility(View.VISIBLE);
            }
            // Re-set on every bind so a recycled cell deletes its current position, not the one it
            // was first built for.
            holder.memberDelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.deleteMembers(pos);
                }
            });

            String avatarUrl = VcardHelper.getHelperInstance(mContext.getActivity()).getAvatarUrlByJid(item.getJid());
            Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext.getActivity(), item.getJid(),
                    TextUtils.isEmpty(item.getName()) ? item.getPhone().getPhoneNum() : item.getName());
            GlideImageLoader.loadAvaterImage(mContext.getActivity(), holder.avatar, defAvaterDrawable, avatarUrl);

            // The member is labelled a SIP participant when the phone equals the item's SIP
            // address, or, if the item has none, the SIP account found for the jid in the vcard
            // store; anything else is labelled GSM.
            if (!TextUtils.isEmpty(item.getSip()) && item.getPhone().getPhoneNum().equals(item.getSip())) {
                holder.phoneNum.setVisibility(View.VISIBLE);
                holder.phoneNum.setText(mContext.getResources().getString(R.string.qixin_conf));
            } else if (TextUtils.isEmpty(item.getSip()) && item.getPhone().getPhoneNum().equals(VcardHelper.getHelperInstance(mContext.getActivity()).getSipAccountByJid(item.getJid()))) {
                holder.phoneNum.setVisibility(View.VISIBLE);
                holder.phoneNum.setText(mContext.getResources().getString(R.string.qixin_conf));
            } else {
                holder.phoneNum.setVisibility(View.VISIBLE);
                holder.phoneNum.setText(mContext.getResources().getString(R.string.gsm_conf));
            }
            holder.name.setVisibility(View.VISIBLE);
            // An empty name or the "stranger" string shows the phone number as the name and hides
            // the label line.
            if (!TextUtils.isEmpty(item.getName()) && !item.getName().equals(mContext.getResources().getString(R.string.stranger))) {
                holder.name.setText(item.getName());
            } else {
                holder.name.setText(item.getPhone().getPhoneNum());
                holder.phoneNum.setVisibility(View.INVISIBLE);
            }
        }

        return convertViewTemp;
    }
}
