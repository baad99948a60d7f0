/*
 * Lists search results for picking conference members: each row highlights the keyword in the
 * result's matched text and has a checkbox tied to the remote pick list. setSearchUpshot supplies
 * a lowercased keyword and the results, then getView binds each row against the pick list reached
 * through the core service's IContactManager. A row click toggles the checkbox while marking it
 * pressed. The checkbox listener acts only on pressed changes: it adds the contact to the pick
 * list or removes it, then tells the hosting activity, through PickMemberListener, to refresh its
 * gallery and title. setCheckBoxDisable stops new picks, and a row click then shows an
 * exceeded-max dialog instead.
 */
package com.renlelia.qixin.ui.adapter;

import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.search.SearchUpshot;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.pickmember.PickMemberListener;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

import java.util.List;
import java.util.Locale;

public class ConfMembersSearchAdapter extends BaseAdapter {
    private String TAG = ConfMembersSearchAdapter.class.getSimpleName();
    /**
     * Caches one row's views; jid is rewritten on every bind and also stored as the checkbox tag.
     */
    public class ViewHolder {
        public CircleImageView avater;
        public TextView mark;
        public TextView name;
        public TextView from;
        public CheckBox check;
        public String jid;
    }

    private LayoutInflater mInflater;
    private List<SearchUpshot> mSearchUpshots;
    /**
     * While null, getView binds nothing and hands back the recycled view as it is.
     */
    private String mKeyword = null;

    private PickMemberListener mPickMemberListener;
    private PickMemberActivity mContext;
    private IContactManager mContactManager;
    private ICoreService mCoreService;
    /**
     * When true, unpicked rows get a non-clickable checkbox, and clicking such a row shows the
     * exceeded-max dialog; rows already picked keep their own rules.
     */
    private boolean isCheckBoxDisable = false;

    /**
     * The context must implement PickMemberListener or a ClassCastException is thrown; a
     * RemoteException from getContactManager is only printed, leaving mContactManager null.
     */
    public ConfMembersSearchAdapter(PickMemberActivity context, LayoutInflater inflater, ICoreService coreService){
        if (!(context instanceof PickMemberListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement PickMemberListener");
        }

        mPickMemberListener = context;
        mContext = context;
        mInflater = inflater;
        mCoreService = coreService;
        try {
            mContactManager = mCoreService.getContactManager();
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    public void setCheckBoxDisable(boolean isDisable){
        isCheckBoxDisable = isDisable;
    }

    @Override
    public int getCount(){
        return mSearchUpshots == null ? 0 : mSearchUpshots.size();
    }

    @Override
    public Object getItem(int position){
        // Returns null when there is no list or the position is past its end, which getView treats
        // as a row to skip.
        return mSearchUpshots != null && position < mSearchUpshots.size() ? mSearchUpshots.get(position) : null;
    }

    @Override
    public long getItemId(int position){
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final SearchUpshot upshot = (SearchUpshot)getItem(position);
        if(null == upshot || null == mKeyword){
            return convertView;
        }

        View convertViewTemp = convertView;
        final ViewHolder holder;
        if(null == convertView) {
            holder = new ViewHolder();
            convertViewTemp = mInflater.inflate(R.layout.conf_members_search_list_item, null);
            holder.avater = (CircleImageView)convertViewTemp.findViewById(R.id.conf_members_search_item_head_image);
            holder.name = (TextView)convertViewTemp.findViewById(R.id.conf_members_search_item_name_text);
            holder.mark = (TextView)convertViewTemp.findViewById(R.id.conf_members_search_item_mark_text);
            holder.from = (TextView)convertViewTemp.findViewById(R.id.conf_members_search_item_query_from);
            holder.check = (CheckBox)convertViewTemp.findViewById(R.id.conf_members_search_item_check_box);
            convertViewTemp.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        holder.jid = upshot.getJid();
        holder.check.setTag(holder.jid);
        holder.name.setText(upshot.getName());
        // 获取用户头像
        try {
            // A non-null result means the jid is already in the pick list, which decides the
            // checkbox state below.
            PickContact contact = mContactManager.getPickList().getContactByJid(upshot.getJid());
            String from = "";
            // upshot type 2: local contact
            if (upshot.getUpshotType() == 2) {
                from = mContext.getResources().getString(R.string.query_from_local_contacts);
            } else {
                from = mContext.getResources().getString(R.string.query_from_contacts);
            }
            String avatarUrl = VcardHelper.getHelperInstance(mContext).getAvatarUrlByJid(holder.jid);
            Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, holder.jid, upshot.getName());
            GlideImageLoader.loadAvaterImage(mContext, holder.avater, defAvaterDrawable, avatarUrl);

            // The source label shows only when the listener reports pick type 300; otherwise it is
            // blanked so a recycled row drops its old label.
            if (TextUtils.isEmpty(from) || !mPickMemberListener.isPickMemberType(300)) {
                holder.from.setText("");
            } else {
                holder.from.setText(from);
            }

            // The keyword is lowercased, so this finds its exact characters in the result text.
            // Example: text "zhang san" and keyword "san" give index 6, shown as "zhang " plus a
            // red "san" plus the empty tail. Each piece is HTML-encoded so markup characters in
            // the text show literally.
            int index = upshot.getUpshotString().indexOf(mKeyword);
            if (index >= 0) {
                holder.mark.setText(Html.fromHtml(TextUtils.htmlEncode(upshot.getUpshotString().substring(0, index))
                        + "<font color='red'>" + TextUtils.htmlEncode(mKeyword) + "</font>"
                        + TextUtils.htmlEncode(upshot.getUpshotString().substring(index + mKeyword.length()))));
            } else {
                holder.mark.setText(upshot.getUpshotString());
            }
            final CheckBox tempChx = holder.check;
            // Picked and editable: checked and clickable; picked but not editable: checked, fixed,
            // with the checked_p drawable, and the row click is removed below.
            if (contact != null) {
                tempChx.setChecked(true);
                if (contact.isEditable()) {
                    tempChx.setClickable(true);
                    tempChx.setButtonDrawable(R.drawable.checkbox_bg);
                } else {
                    tempChx.setClickable(false);
                    tempChx.setButtonDrawable(R.drawable.checked_p);
                }
            } else {
                tempChx.setChecked(false);
                // Not picked: the checkbox can be clicked unless picking is disabled.
                tempChx.setClickable(!isCheckBoxDisable);
                tempChx.setButtonDrawable(R.drawable.checkbox_bg);
            }
            if (contact != null && !contact.isEditable()) {
                convertViewTemp.setClickable(false);
                convertViewTemp.setOnClickListener(null);
            } else {
                convertViewTemp.setClickable(true);
                convertViewTemp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A disabled adapter blocks only adding; an already checked row can still
                        // be unchecked.
                        if(ConfMembersSearchAdapter.this.isCheckBoxDisable && !tempChx.isChecked()){
                            DialogUtils.showExceededMaxDialog(ConfMembersSearchAdapter.this.mContext, ConfMembersSearchAdapter.this.mContext.getResources().getString(R.string.exceeded_max_menber));
                        }else {
                            if (tempChx.isClickable()) {
                                // Pressed is set around the toggle because the checked-change
                                // listener ignores changes made while the box isn't pressed.
                                tempChx.setPressed(true);
                                if (tempChx.isChecked()) {
                                    tempChx.setChecked(false);
                                } else {
                                    tempChx.setChecked(true);
                                }
                                tempChx.setPressed(false);
                                Utils.hideKeyBoard(ConfMembersSearchAdapter.this.mContext);
                            }
                        }
                    }
                });
            }

            // Set after the setChecked calls above, so during a rebind those calls reach the
            // previous row's listener, which does nothing because the box isn't pressed.
            tempChx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (tempChx.isPressed()) {
                        try {
                            if (isChecked) {
                                String phone = "";
                                // The phone comes from the vcard work cell for type 1 and from the
                                // local contact for type 2; any other type leaves it empty.
                                switch (upshot.getUpshotType()) {
                                    case 1:
                                        VcardHelper helper = VcardHelper.getHelperInstance(mContext);
                                        phone = helper.getWorkCellByJid(upshot.getJid());
                                        break;
                                    case 2:
                                        LocalContactHelper localHelper = LocalContactHelper.getHelperInstance(mContext);
                                        phone = localHelper.getLocalContactPhoneNumByJid(upshot.getJid());
                                        break;
                                }
                                mContactManager.getPickList().addPickedContact(new PickContact(upshot.getJid(), phone,
                                        1, true));
                                Log.e(TAG, "PickedList: " + mContactManager.getPickList().toString());
                            } else {
                                // Only an editable entry is removed, matching the rule that fixed
                                // entries can't be unchecked.
                                mContactManager.getPickList().removeEditablePickedContact(upshot.getJid());
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // The activity is updated even when the remote pick-list call failed and
                        // was only printed.
                        mPickMemberListener.updateGalleryView(upshot.getJid(), isChecked);
                        mPickMemberListener.refreshGalleryAndTitle();
                        mPickMemberListener.clearEditext();
                        Utils.hideKeyBoard(mContext);
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return convertViewTemp;
    }

    /**
     * The previous list is cleared in place, so passing the same list instance again empties it
     * before it is stored.
     */
    public void setSearchUpshot(String keyword, List<SearchUpshot> upshots){
        if(mSearchUpshots != null){
            mSearchUpshots.clear();
        }
        if(keyword != null){
            // Locale.ENGLISH keeps the lowercasing free of device-locale rules, such as Turkish
            // dotted and dotless i.
            mKeyword = keyword.toLowerCase(Locale.ENGLISH);
        }else{
            mKeyword = null;
        }
        mSearchUpshots = upshots;
        notifyDataSetChanged();
    }
}
