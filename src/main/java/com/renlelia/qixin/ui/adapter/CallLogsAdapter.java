/*
 * A RecyclerView adapter that shows one mixed list of call-log rows and conference rows. Each
 * CallLogsInfo's call-logs type picks the layout, and binding fills the call-log widgets when the
 * entry has a call JID and the conference widgets when the hosting PhoneFragment resolves a
 * Conference for its conf id. Click handlers use the ICoreService taken from MainActivity at
 * construction to ignore taps during an active call. Otherwise they open InCallActivity,
 * CallDetailsActivity or ConfOperationActivity, show a call menu, or place an ordinary phone call.
 * The list is held by reference and setDataSource only swaps it, so a redraw still needs the usual
 * RecyclerView notify call.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.ConverseLogHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.CallLogsInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.CallDetailsActivity;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.fragment.PhoneFragment;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;
import com.umeng.socialize.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class CallLogsAdapter extends RecyclerView.Adapter<CallLogsAdapter.ViewHolder> {

    public static final String TAG = CallLogsAdapter.class.getSimpleName();
    /**
     * Held by reference, not copied; getItemCount, getItemViewType and onBindViewHolder all read
     * this same list.
     */
    private List<CallLogsInfo> mCallLogsInfos; //主数据源
    private Fragment mFragment;
    private Context mContext;
    /**
     * Static, so every adapter instance shares it; turns the epoch-millisecond call date into the
     * text form that DateUtils then makes friendly.
     */
    private static DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Formats only the hour and minute that follow the friendly day in a scheduled conference's
     * description.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm",Locale.ENGLISH);
    private ICoreService mCoreService;
    /**
     * Used only by the info button: a contact with no vcard nickname gets the call menu when this
     * is true and a plain phone call when it is false.
     */
    private boolean isNTXUser = false;

    /**
     * The fragment's activity must be a MainActivity, or the cast throws ClassCastException; the
     * core service is read once here and reused by every listener.
     */
    public CallLogsAdapter(Fragment fragment, List<CallLogsInfo> lists,boolean isNTXUser) {
        mCallLogsInfos = lists;
        mFragment = fragment;
        mContext = fragment.getActivity();
        mCoreService = ((MainActivity)mContext).getCoreService();
        this.isNTXUser = isNTXUser;
    }

    /**
     * View types come from getItemViewType: 0 is a call-log row, 1 a conference row, 2 a divider;
     * any other value leaves the view null when the ViewHolder is built.
     */
    public CallLogsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_log_list_item, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.conference_section_list_item, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.conference_divider_item,parent,false);
                break;
            default:

                break;
        }

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Menu labels for the long-press dialog; the single entry sits at index 0, which clickItem
     * handles as delete.
     */
    private int[] itemDelete = {R.string.delete_call_log};

    /**
     * The fragment must be a PhoneFragment. History binding runs first, then conference binding;
     * an entry with both a call JID and a matching conference gets both applied to the same
     * holder.
     */
    public void onBindViewHolder(final CallLogsAdapter.ViewHolder viewHolder, int position) {
        final CallLogsInfo callLogsInfo = mCallLogsInfos.get(position);
        final Conference conference = ((PhoneFragment) mFragment).getConferenceByConfId(callLogsInfo.getConfId());
        if(!TextUtils.isEmpty(callLogsInfo.getCallJid())){
            buildHistoryView(viewHolder, callLogsInfo);
        }
        if(conference != null){
            buildConfListView(viewHolder, conference);
        }
    }

    /**
     * dataType 0 marks a call with a contact, loaded by JID; any other value is treated as a
     * conference log keyed by groupId, which the clicks hand to getConfMembers.
     */
    public void buildHistoryView(final ViewHolder viewHolder, final CallLogsInfo callLogsInfo) {

        final String callJid = callLogsInfo.getCallJid();
        final String groupId = callLogsInfo.getGroupId();
        final int callType = callLogsInfo.getCallType();
        final int dataType = callLogsInfo.getDataType();
        final String callDate = callLogsInfo.getCallDate();
        final String callNum = callLogsInfo.getCallNum();
        final String callName = callLogsInfo.getCallName();
        final String displayName;
        // The caller name is the fallback only for display; for example an empty callName with
        // caller name "8001" shows "8001", but for non-zero dataType the raw callName is shown
        // even when empty.
        if(TextUtils.isEmpty(callName)){
            displayName = callLogsInfo.getCallerName();
        }else {
            displayName = callName;
        }
        if(dataType == 0){
            viewHolder.name.setText(displayName);
            viewHolder.buttonInfo.setImageResource(R.drawable.icon_nacard_call_n);
        }else {
            viewHolder.name.setText(callName);
            viewHolder.buttonInfo.setImageResource(R.drawable.icon_detail_n);
        }

        try {
            // callDate must be a decimal millisecond string; the literal "yesterday" in the
            // friendly text is replaced by the localized string. A value like "abc" throws
            // NumberFormatException and the row shows the current time instead.
            String friendlyTime = DateUtils.getFriendlyFormatTimeByDate(dateFormater.format(new Date(Long.valueOf(callDate))));
            viewHolder.data.setText(friendlyTime.replace("yesterday", mContext.getString(R.string.yesterday_text)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            String friendlyTime = DateUtils.getFriendlyFormatTimeByDate(dateFormater.format(new Date(new Date().getTime())));
            viewHolder.data.setText(friendlyTime);
        }

        // Hidden on every bind, since a recycled holder could otherwise keep the count view
        // visible.
        viewHolder.callCount.setVisibility(View.GONE);

        if(dataType == 0){

            Drawable defaultDrawable = DefaultResourceFactorys
                    .getDefaultAvaterDrawable(mContext, callJid, displayName);
            GlideImageLoader.loadAvaterImage(mContext, viewHolder.avatar, defaultDrawable, VcardHelper
                    .getHelperInstance(mContext).getAvatarUrlByJid(callJid));

        }else {

            Drawable defaultDrawable = DefaultResourceFactorys.DefaultBitmapFactory
                    .getDefaultConfDrawable(mContext);
            GlideImageLoader.loadAvaterImage(mContext, viewHolder.avatar, defaultDrawable, "");

        }

        // A RemoteException from the in-call check is only logged and the action still goes ahead;
        // only a confirmed active call blocks it.
        viewHolder.buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(mCoreService.getSipPhoneManager().isCalling()){
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Contact branch: no nickname and an NTX user shows the call menu; a nickname
                // means a known user who gets a softphone call if allowed, or else a warning
                // dialog; no nickname for a non-NTX user falls back to the system phone call.
                if(dataType == 0){//会话列表数据
                    boolean isQinxinUser = false;
                    if(TextUtils.isEmpty(VcardHelper.getHelperInstance(mContext)
                            .getNickNameByJid(StringUtils.parseBareAddress(callJid)))&&isNTXUser){
                        CallMenuUtils.showCallMenu(mContext, mCoreService, callNum,
                                StringUtils.parseBareAddress(callJid), displayName);

                    }else {
                        if(!TextUtils.isEmpty(VcardHelper.getHelperInstance(mContext)
                            .getNickNameByJid(StringUtils.parseBareAddress(callJid)))){
                            isQinxinUser = true;
                        }
                        if(isQinxinUser) {
                            // When the softphone is not allowed, the warning dialog offers the
                            // contact's work cell number, or callNum when that is empty.
                            if (!PhoneUtils.isAllowUseSoftphone(mContext)) {
                                String gsmNum = VcardHelper.getHelperInstance(mContext).getWorkCellByJid(callJid);
                                DialogUtils.showWarningDialog(mContext, mContext.getResources().
                                                getString(R.string.change_gsm_call),
                                        TextUtils.isEmpty(gsmNum) ? callNum : gsmNum);
                            } else {
                                // The action string and extra keys below are what InCallActivity
                                // reads to start an outgoing call to this participant.
                                Intent intent = new Intent(mContext, InCallActivity.class);
                                intent.setAction("make_call_action");
                                // 呼叫电话号码
                                intent.putExtra("makecall", callNum);
                                // 强制加拨号前缀做IP拨号
                                intent.putExtra("always_add_callprefix", true);
                                intent.putExtra("participant", StringUtils.parseBareAddress(callJid));
                                intent.putExtra("name", displayName);
                                mContext.startActivity(intent);
                            }
                        }else{
                            PhoneUtils.callPhone(mContext, callNum);
                        }
                    }
                }else {
                    getConfMembers(groupId);
                }
            }
        });

        // A new listener, and with it a new dialog, is built on every bind, so the delete always
        // uses the callDate, dataType and groupId of the entry currently bound to this holder.
        class MyOnLongClickListener implements View.OnLongClickListener {
            ContextMenuDialog dialog;
            public MyOnLongClickListener() {
                dialog = new ContextMenuDialog(mContext, mContext.getResources().getString(R.string.choice_type), itemDelete, 1);
            }

            @Override
            public boolean onLongClick(View v) {
                dialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
                    @Override
                    public void clickItem(int arg, int id) {
                        // Contact logs are deleted by their callDate through the SIP phone manager
                        // and conference logs by groupId in the local helper; the list held here
                        // is not changed by either.
                        switch (arg) {
                            case 0:
                                if (dataType == 0) {
                                    try {

                                        mCoreService.getSipPhoneManager().deleteCallLog(callDate);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ConverseLogHelper.getHelperInstance(mContext)
                                            .delConfLog(groupId);
                                }
                                break;
                        }
                    }
                });
                dialog.show();
                // Returning true consumes the long press, so the row's click listener does not
                // fire when the finger lifts.
                return true;
            }
        }

        viewHolder.itemView.setOnLongClickListener(new MyOnLongClickListener());

        // For contact rows the details screen opens only when the in-call check succeeds and
        // reports no call; a RemoteException opens nothing. For conference rows a RemoteException
        // is logged and the members screen still opens.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dataType == 0){//会话列表数据
                    try {
                        if(!mCoreService.getSipPhoneManager().isCalling()){
                            Intent intent = new Intent(mContext, CallDetailsActivity.class);
                            intent.putExtra("callName", displayName);
                            intent.putExtra("callNum", callNum);
                            intent.putExtra("callJid", callJid);
                            intent.putExtra("groupId", groupId);
                            intent.putExtra("callType", callType);
                            mContext.startActivity(intent);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }else {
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

        // Bold, icon and colors are reset first because holders are recycled; without this a row
        // reusing a missed-call holder would stay red.
        TextPaint tp = viewHolder.name.getPaint();
        tp.setFakeBoldText(false);
        viewHolder.typeIcon.setImageDrawable(null);
        viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
        viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
        // Only call types 1, 3 and 4 get an icon; for example type 4 shows the missed icon and
        // turns name and count red, while any other type keeps no icon and the default color.
        if(dataType == 0) {
            switch (callType) {

                case 1:
                    viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory
                            .getCallOutgoing(viewHolder.typeIcon.getContext()));
                    viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    tp.setFakeBoldText(false);
                    break;
                case 3:
                    viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory
                            .getCallIncoming(viewHolder.typeIcon.getContext()));
                    viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    tp.setFakeBoldText(false);
                    break;
                case 4:
                    viewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory
                            .getCallMissed(viewHolder.typeIcon.getContext()));
                    viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_red));
                    viewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_red));
                    tp.setFakeBoldText(false);
                    break;
            }
        }
    }

    /**
     * A start time that does not parse as a long becomes the current time. Status 0 is shown as
     * running with the description hidden, status 1 as scheduled with the start time in the
     * description; any other status changes neither view.
     */
    public void buildConfListView(final ViewHolder viewHolder, final Conference conference) {
        Date mStartTimeStamp;
        try{
            mStartTimeStamp = new Date(Long
                    .parseLong(conference.getStartTime()));
        }catch(NumberFormatException e){
            e.printStackTrace();
            mStartTimeStamp = new Date(new Date().getTime());
        }

        String friendlyTime = DateUtils.getFriendlyTimeStringByDate(mContext, mStartTimeStamp);
        viewHolder.confTitle.setText(conference.getConfTitle());

        Log.d(TAG, "confStatus: " + conference.getStatus());
        if (conference.getStatus() == 0) {
            viewHolder.confStatus.setTextColor(mContext.getResources().getColor(R.color.red));
            viewHolder.confStatus.setText(mContext.getResources().getString(R.string.conf_running));
            viewHolder.confDesc.setVisibility(View.GONE);
        } else if (conference.getStatus() == 1) {
            viewHolder.confStatus.setTextColor(mContext.getResources().getColor(R.color.green));
            viewHolder.confStatus.setText(mContext.getResources().getString(R.string.conf_appointing));
            viewHolder.confDesc.setVisibility(View.VISIBLE);
            // The friendly day and the HH:mm time are joined with a space and put into the
            // conf_appoint_desc template, so a day text "Today" and time "09:30" become "Today
            // 09:30".
            viewHolder.confDesc.setText(String.format(mContext.getResources().getString(R.string.conf_appoint_desc), friendlyTime + " " + mSimpleDateFormat.format(mStartTimeStamp)));
        }

        final ViewHolder finalHolder = viewHolder;
        // A tap anywhere on the row runs the conference button's listener; callOnClick is used on
        // API level 15 and up, performClick on older versions.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
                    finalHolder.confBtn.callOnClick();
                } else {
                    finalHolder.confBtn.performClick();
                }
            }
        });
        finalHolder.confBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JeLog.d(TAG, "-------currentConfId: " + mCoreService
                            .getConferenceManager().getConfId() + "         mconfCid:  " +
                            conference.getConfId() + "   type: " + conference.getType() + "     " +
                            "current conf is null:" +
                            (mCoreService.getSipPhoneManager().getCurrentCall() == null));


                    // During a call, only the conference whose id equals the conference manager's
                    // current id reopens its control screen, without extras; any other conference
                    // just shows a toast. With no call the screen opens with this conference's
                    // full details.
                    if (mCoreService.getSipPhoneManager().getCurrentCall() != null) {
                        if (mCoreService.getConferenceManager().getConfId()
                                .equals(conference.getConfId())) {//是当前进行中的会议

                            Intent intent = new Intent(mContext, ConfOperationActivity.class);
                            mContext.startActivity(intent);
                        } else {
                            Toast.makeText(mContext, mContext.getResources()
                                    .getString(R.string.conf_running_tips), Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Intent intent = new Intent(mContext, ConfOperationActivity.class);
                        intent.putExtra("view_flag", 0);
                        intent.putExtra("conf_serial", conference.getConfSerial());
                        intent.putExtra("conf_id", conference.getConfId());
                        intent.putExtra("conference", conference);
                        intent.putExtra("isFromConfList", true);
                        mContext.startActivity(intent);

                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return mCallLogsInfos.size();
    }

    /**
     * Each entry names its own layout type; see onCreateViewHolder for the accepted values.
     */
    @Override
    public int getItemViewType(int position) {
        return mCallLogsInfos.get(position).getCallLogsType();
    }

    /**
     * Called with a conference log's groupId as the conference id. The pick list and the members
     * list are cleared before the stored members for the conference serial are added, so members
     * from an earlier conference are not mixed in; isFromConfList false tells the screen it came
     * from the log.
     */
    public void getConfMembers(String confId) {
        Conference conference = ConferenceHelper.getHelperInstance(mContext).getConference(mContext, confId);
        try {
            mCoreService.getContactManager().getPickList().clearPickList();
            mCoreService.getConferenceManager().clearMembersList();
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        try {
            mCoreService.getConferenceManager().getMembersList().addAll(ConferenceHelper.getHelperInstance(mContext).getConfMemberInfo(mContext, conference.getConfSerial()));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(mContext, ConfOperationActivity.class);
        intent.putExtra("view_flag", 0);
        intent.putExtra("conf_serial", conference.getConfSerial());
        intent.putExtra("conf_id", conference.getConfId());
        intent.putExtra("conference", conference);
        intent.putExtra("isFromConfList", false);
        mContext.startActivity(intent);
    }

    /**
     * Only replaces the reference; the list already shown is not redrawn by this call.
     */
    public void setDataSource(List<CallLogsInfo> lists) {
        mCallLogsInfos = lists;
    }

    /**
     * One holder type serves all three layouts; findViewById returns null for any id missing from
     * the inflated layout, so each bind path touches only the views of its own layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public ImageView typeIcon;
        public ImageButton buttonInfo;
        public TextView name;
        public TextView data;
        public TextView callCount;
        public TextView confTitle;
        public TextView confStatus;
        public TextView confDesc;
        public ImageButton confBtn;

        public ViewHolder(final View view) {
            super(view);

            avatar = (CircleImageView) view.findViewById(R.id.contact_img);
            typeIcon = (ImageView) view.findViewById(R.id.call_type_icons);
            buttonInfo = (ImageButton) view.findViewById(R.id.button_info);
            name = (TextView) view.findViewById(R.id.name);
            data = (TextView) view.findViewById(R.id.call_count_and_date);
            callCount = (TextView) view.findViewById(R.id.call_count);

            confTitle = (TextView) view.findViewById(R.id.conference_title);
            confStatus = (TextView) view.findViewById(R.id.conference_status);
            confDesc = (TextView) view.findViewById(R.id.conference_desc);
            confBtn = (ImageButton) view.findViewById(R.id.conference_button);
        }

    }


}
