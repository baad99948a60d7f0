/*
 * Binds each row of a call-log cursor to a list item, where a data_type of 0 marks a one-to-one
 * call and any other value marks a conference entry. For each row, onBindViewHolder sets the name,
 * a friendly start time, the avatar and the call-direction icon, and attaches three listeners: the
 * info button, a row click and a long press. The info button places a call or reopens the
 * conference, a row click opens call details or the conference, and a long press offers deletion.
 * getConfMembers rebuilds the core service's pick list and conference member list from stored
 * conference data, moves the chairman to the front, then opens ConfOperationActivity.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.ConverseLogHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.CallDetailsActivity;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

public class CallLogsRecylerAdapter extends RecyclerViewCursorAdapter<CallLogsRecylerAdapter.ViewHolder>{

    private static final String TAG = CallLogsRecylerAdapter.class.getSimpleName();
    /**
     * One static formatter shared by every instance; it renders epoch milliseconds in the pattern
     * passed to DateUtils.getFriendlyFormatTimeByDate, with an English locale so the digits stay
     * fixed.
     */
    private static DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private Context mContext ;
    /**
     * Stays null when the first constructor gets a context that is not a MainActivity, and every
     * listener below dereferences it.
     */
    private ICoreService mCoreService;
    /**
     * When true, tapping the info button for a contact with no stored nickname opens the call menu
     * instead of dialing directly.
     */
    private boolean isNTXUser = false;
    /**
     * Entries for the long-press dialog; position 0 (the only entry) is the delete case handled in
     * clickItem.
     */
    private int[] itemDelete = new int[]{
            R.string.delete_call_log,
    };

    /**
     * Takes an initial cursor; the core service is fetched only for a MainActivity context, and
     * isNTXUser stays false.
     */
    public CallLogsRecylerAdapter(Context context, Cursor c) {
        super(context,c);
        this.mContext = context;
        if (context instanceof MainActivity) {
            this.mCoreService = ((MainActivity)context).getCoreService();
        }
    }

    /**
     * @param context
     * @param isNTXUser 是否为NTX用户
     */
    public CallLogsRecylerAdapter(Context context,boolean isNTXUser) {
        // Starts with no cursor; the unconditional cast means a context that is not a MainActivity
        // throws ClassCastException here.
        super(context,null);
        this.mContext = context;
        this.mCoreService = ((MainActivity)mContext).getCoreService();
        this.isNTXUser = isNTXUser;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder,Cursor cursor) {
        final String callJid = cursor.getString(cursor.getColumnIndex("call_user"));
        final String groupId = cursor.getString(cursor.getColumnIndex("call_id"));
        final int callType = cursor.getInt(cursor.getColumnIndex("call_type"));
        int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
        final String callDate = cursor.getString(cursor.getColumnIndex("starttime"));
        final String callName = cursor.getString(cursor.getColumnIndex("caller_name"));
        final String callNum = cursor.getString(cursor.getColumnIndex("call_num"));
        // Prefers caller_name and falls back to the call_name column when caller_name is null or
        // empty.
        final String nameForCall = TextUtils.isEmpty(callName) ? cursor.getString(cursor.getColumnIndex("call_name")) : callName;

        // Conference rows always show call_name with the detail icon; direct calls show
        // nameForCall with the call icon.
        if(dataType != 0){
            viewHolder.name.setText(cursor.getString(cursor.getColumnIndex("call_name")));
            viewHolder.buttonInfo.setImageResource(R.drawable.icon_detail_n);
        } else {
            viewHolder.name.setText(nameForCall);
            viewHolder.buttonInfo.setImageResource(R.drawable.icon_nacard_call_n);
        }

        try{
            // starttime is parsed as a millisecond string and formatted, then the friendly form's
            // literal "yesterday" is swapped for the localized string.
            String friendlyTime = DateUtils.getFriendlyFormatTimeByDate(dateFormater.format(new Date(Long.valueOf(callDate))));
            viewHolder.data.setText(friendlyTime.replace("yesterday", mContext.getString(R.string.yesterday_text)));
        }catch (NumberFormatException nfe){
            nfe.printStackTrace();

            // A null or non-numeric starttime makes Long.valueOf throw NumberFormatException, so
            // the current time is shown instead, without the "yesterday" replacement.
            String friendlyTime = DateUtils.getFriendlyFormatTimeByDate(dateFormater.format(new Date(new Date().getTime())));
            viewHolder.data.setText(friendlyTime);
        }
        viewHolder.callCount.setVisibility(View.GONE);
        // Only data_type 1 gets the fixed conference drawable; any other value, including other
        // non-zero types, loads an avatar URL looked up by jid, with a default drawable built from
        // the jid and name.
        if(dataType == 1) {
            Drawable defAvaterDrawable = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultConfDrawable(mContext);
            viewHolder.avatar.setImageDrawable(defAvaterDrawable);
        }else{
            Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext,callJid,nameForCall);
            GlideImageLoader.loadAvaterImage(mContext,viewHolder.avatar,defAvaterDrawable, VcardHelper.getHelperInstance(mContext).getAvatarUrlByJid(callJid));
        }

        // A final copy so that the anonymous listeners below can capture it.
        final int dataType2 = dataType;
        viewHolder.buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(v.getContext(), "history_cardbtn");
                try {
                    // A tap does nothing while the SIP manager reports an active call; a
                    // RemoteException is only logged, and the tap then proceeds.
                    if(mCoreService.getSipPhoneManager().isCalling()){
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                if (dataType2 != 0) {
                    getConfMembers(groupId);
                    return ;
                }

                // NTX users tapping a contact whose bare jid has no stored nickname go to the call
                // menu with the number, bare jid and display name.
                if(TextUtils.isEmpty(VcardHelper.getHelperInstance(mContext).getNickNameByJid(StringUtils.parseBareAddress(callJid)))
                        && isNTXUser){
                    CallMenuUtils.showCallMenu(mContext,mCoreService,callNum,StringUtils.parseBareAddress(callJid),nameForCall);
                    return;
                }

                // Having a nickname is the test for a Qixin user; for NTX users reaching this line
                // it is always true, because the empty case returned above.
                boolean isQinxinUser = !TextUtils.isEmpty(VcardHelper.getHelperInstance(mContext).getNickNameByJid(StringUtils.parseBareAddress(callJid)));

                if(isQinxinUser) {
                    //如果是奇信用户, 判断是否允许使用VOIP呼叫
                    if(!PhoneUtils.isAllowUseSoftphone(mContext)) {
                        // VoIP is not allowed, so a warning dialog offers the vcard's work cell
                        // number, or callNum when no work cell is stored.
                        String gsmNum = VcardHelper.getHelperInstance(mContext).getWorkCellByJid(callJid);
                        DialogUtils.showWarningDialog(mContext, mContext.getResources().getString(R.string.change_gsm_call), TextUtils.isEmpty(gsmNum) ? callNum : gsmNum);
                    }else{
                        // Starts an outgoing VoIP call with the dialed number, a forced call
                        // prefix, the bare jid as participant and the display name.
                        Intent intent = new Intent(mContext, InCallActivity.class);
                        intent.setAction("make_call_action");
                        intent.putExtra("makecall", callNum);
                        intent.putExtra("always_add_callprefix", true);
                        intent.putExtra("participant", StringUtils.parseBareAddress(callJid));
                        intent.putExtra("name", nameForCall);
                        mContext.startActivity(intent);
                    }
                }else{
                    // Contacts without a nickname, for non-NTX users, are dialed through
                    // PhoneUtils.callPhone.
                    PhoneUtils.callPhone(mContext,callNum);
                }
            }
        });
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            // The dialog is built once per bind, not once per press; each long press re-sets its
            // item listener before showing it.
            ContextMenuDialog dialog = new ContextMenuDialog(mContext,mContext.getResources().getString(R.string.choice_type),itemDelete,1);
            @Override
            public boolean onLongClick(View view) {
                dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
                    @Override
                    public void clickItem(int which, int itemId) {
                        switch (which) {
                            case 0://删除
                                // Direct-call entries are deleted through the SIP manager, keyed
                                // by the starttime string, and a RemoteException leaves the entry
                                // in place; conference entries are deleted by call_id.
                                if (dataType2 == 0) {
                                    try {
                                        mCoreService.getSipPhoneManager().deleteCallLog(callDate);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ConverseLogHelper.getHelperInstance(mContext).delConfLog(groupId);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialog.show();
                return true;
            }
        });

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In this branch a RemoteException skips starting CallDetailsActivity, because the
                // launch sits inside the same try block.
                if (dataType2 == 0) {
                    try {
                        if(mCoreService.getSipPhoneManager().isCalling()){
                            return;
                        }
                        Intent intent = new Intent(mContext,CallDetailsActivity.class);
                        intent.putExtra("callName",nameForCall);
                        intent.putExtra("callNum",callNum);
                        intent.putExtra("callJid",callJid);
                        intent.putExtra("groupId",groupId);
                        intent.putExtra("callType",callType);
                        mContext.startActivity(intent);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unlike the direct-call branch, a RemoteException here is logged and the
                    // conference screen still opens.
                    try {
                        if(mCoreService.getSipPhoneManager().isCalling()){
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    getConfMembers(groupId);
                }
            }
        });

        // A recycled ViewHolder keeps its old paint, icon and colors, so they are reset first;
        // otherwise a red missed-call name would carry over to a reused row.
        TextPaint tp = viewHolder.name.getPaint();
        tp.setFakeBoldText(false);
        viewHolder.typeIcon.setImageDrawable(null);
        viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
        viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
        if(dataType == 0 ) {
            // callType 3 shows the incoming icon, 1 the outgoing icon, and 4 the missed icon with
            // red name and count; any other value leaves the icon blank.
            switch (callType) {
                case 3:
                    viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallIncoming(viewHolder.typeIcon.getContext()));
                    viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    tp.setFakeBoldText(false);
                    break;
                case 1:
                    viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallOutgoing(viewHolder.typeIcon.getContext()));
                    viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    tp.setFakeBoldText(false);
                    break;
                case 4:
                    viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallMissed(viewHolder.typeIcon.getContext()));
                    viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_red));
                    viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_red));
                    tp.setFakeBoldText(false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null root means layout_* attributes on the root of call_log_list_item
        // are not applied.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_log_list_item, null);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Overwrites shared state on the core service (the pick list and the conference member list)
     * before launching the conference screen, so it depends on mCoreService being set.
     */
    public void getConfMembers(final String confId){
        Conference conference  = ConferenceHelper.getHelperInstance(mContext).getConference(mContext,confId);
        ConfMemberInfo host = null;
        try {
            // Clears both lists so that members of a previously opened conference do not stay; a
            // RemoteException is logged and the rebuild continues.
            mCoreService.getContactManager().getPickList().clearPickList();
            mCoreService.getConferenceManager().clearMembersList();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }

        // Maps each member jid to that member's stored phone numbers for this conference serial.
        Map<String,List<String>> map = ConferenceHelper.getHelperInstance(mContext).getConferenceMembersAndPhone(mContext,conference.getConfSerial());
        Set<String> keySet = map.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String db_jid = it.next();
            try {
                // A member with a stored vcard is added once, using its work cell, and is skipped
                // if its jid is already in the list; the chairman is remembered for reordering.
                if(VcardHelper.getHelperInstance(mContext).isVcardExit(db_jid)){
                    Vcard tempVcard = mCoreService.getVcardManager().getVcardFromDB(db_jid);
                    ConfMemberInfo confMember = new ConfMemberInfo(tempVcard,tempVcard.getWorkCell());
                    if(!mCoreService.getConferenceManager().containJid(tempVcard.getJid())){
                        if(db_jid.equals(conference.getChairMan())){
                            host = confMember;
                        }
                        mCoreService.getConferenceManager().getMembersList().add(confMember);
                    }
                }else{
                    // A member without a vcard yields one entry per phone number, with no
                    // duplicate check, named from the conference records or the localized stranger
                    // label.
                    for(String phone : map.get(db_jid)){
                        Vcard tempVcard = new Vcard(phone);
                        String name = ConferenceHelper.getHelperInstance(mContext).getConfMemberName(mContext, conference.getConfSerial(), phone);
                        name = TextUtils.isEmpty(name) ? mContext.getString(R.string.stranger) : name;
                        tempVcard.setNickName(name);
                        tempVcard.setWorkCell(new PhoneNum(phone,true,1));
                        mCoreService.getConferenceManager().getMembersList().add(new ConfMemberInfo(tempVcard,tempVcard.getWorkCell()));
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        try{
            // Moves the chairman to index 0 by removing then re-inserting, e.g. [A, host, B]
            // becomes [host, A, B]; the host can only be set by a member that has a vcard.
            if(host!=null){
                mCoreService.getConferenceManager().getMembersList().remove(host);
                mCoreService.getConferenceManager().getMembersList().add(0, host);
            }
        }catch (RemoteException e){
            e.printStackTrace();
        }

        //跳转到会议控制界面
        final Intent intent = new Intent(mContext,ConfOperationActivity.class);
        // view_flag 0, together with the serial, the id and the conference object itself, is what
        // ConfOperationActivity receives.
        intent.putExtra("view_flag",0);
        intent.putExtra("conf_serial",conference.getConfSerial());
        intent.putExtra("conf_id",conference.getConfId());
        intent.putExtra("conference", conference);
        mContext.startActivity(intent);
    }

    /**
     * Caches the item views; data shows the friendly date, and callCount is hidden on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public ImageView typeIcon;
        public ImageButton buttonInfo;
        public TextView name;
        public TextView data;
        public TextView callCount;

        public ViewHolder(View view){
            super(view);
            this.avatar = (CircleImageView)view.findViewById(R.id.contact_img);
            this.typeIcon = (ImageView)view.findViewById(R.id.call_type_icons);
            this.buttonInfo = (ImageButton)view.findViewById(R.id.button_info);
            this.name = (TextView)view.findViewById(R.id.name);
            this.data = (TextView)view.findViewById(R.id.call_count_and_date);
            this.callCount = (TextView)view.findViewById(R.id.call_count);
        }
    }
}
