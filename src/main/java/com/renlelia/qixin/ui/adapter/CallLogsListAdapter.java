/*
 * Shows call history rows from a cursor, each row being either a single call or a conference, and
 * turns taps into calling, details or conference screens. bindView reads one cursor row into the
 * ViewHolder cached by newView. It sets the avatar, name, time and call-type icon, then attaches
 * fresh click, button and long-press listeners that capture that row's values. Every action
 * depends on the core service taken from MainActivity at construction, which reports whether a
 * call is in progress, deletes single call logs and holds the conference member list.
 * getConfMembers rebuilds that member list from the stored conference before opening the
 * conference screen.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.widget.CursorAdapter;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.ConverseLogHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.CallDetailsActivity;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

public class CallLogsListAdapter extends CursorAdapter {

    private static final String TAG = CallLogsListAdapter.class.getSimpleName();
    /**
     * Turns the row's start time, read as epoch milliseconds, into a fixed text form that is then
     * handed to DateUtils.getFriendlyFormatTimeByDate. Locale.ENGLISH keeps the digits and layout
     * the same whatever the device language; one instance is shared by every adapter.
     */
    private static DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Holder of the row most recently bound; each bindView call overwrites it, so it only
     * describes the current row while that call runs.
     */
    private ViewHolder mViewHolder = null;

    /**
     * Shared image loader singleton used to fetch contact photos onto the avatar view.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Service handle read once in the constructor and never refreshed; if it is null then,
     * bindView skips photo loading for this adapter's whole life.
     */
    private ICoreService mCoreService;

    /**
     * Starts with a null cursor and flags 0, so rows appear only after a cursor is supplied
     * through changeCursor or swapCursor, and the adapter does not requery on its own. The cast
     * requires the context to be a MainActivity; any other context throws ClassCastException here.
     */
    public CallLogsListAdapter(Context context) {
        super(context, null, 0);
        this.mCoreService = ((MainActivity) this.mContext).getCoreService();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, ViewGroup viewGroup) {
        // The item is wired up once; storing the holder as the tag lets bindView reuse the
        // looked-up child views each time the list recycles this row.
        View contentView = LayoutInflater.from(context).inflate(R.layout.call_log_list_item, null);
        ViewHolder holder = new ViewHolder();

        holder.avatar = (CircleImageView) contentView.findViewById(R.id.contact_img);
        holder.typeIcon = (ImageView) contentView.findViewById(R.id.call_type_icons);
        holder.buttonInfo = (ImageButton) contentView.findViewById(R.id.button_info);
        holder.name = (TextView) contentView.findViewById(R.id.name);
        holder.data = (TextView) contentView.findViewById(R.id.call_count_and_date);
        holder.callCount = (TextView) contentView.findViewById(R.id.call_count);

        contentView.setTag(holder);
        return contentView;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Rows are recycled, so everything below sets or resets each child view and replaces every
        // listener; otherwise state and captured values from a previous row would leak into this
        // one.
        mViewHolder = (ViewHolder) view.getTag();
        final String callJid = cursor.getString(cursor.getColumnIndex("call_user"));
        final String groupId = cursor.getString(cursor.getColumnIndex("call_id"));
        final int callType = cursor.getInt(cursor.getColumnIndex("call_type"));
        final int dataType = cursor.getInt(cursor.getColumnIndex("data_type"));
        final String callDate = cursor.getString(cursor.getColumnIndex("starttime"));
        final String callName = cursor.getString(cursor.getColumnIndex("caller_name"));
        final String callNum = cursor.getString(cursor.getColumnIndex("call_num"));
        // The caller_name column wins; when it is null or empty, call_name is used instead. For
        // example caller_name "" and call_name "Sales" gives "Sales".
        String callerName;
        if (TextUtils.isEmpty(callName)) {
            callerName = cursor.getString(cursor.getColumnIndex("call_name"));
        } else {
            callerName = callName;
        }

        // dataType 0 is a single call showing the resolved caller name and the call button icon;
        // any other value shows call_name directly with the details icon, matching the conference
        // branch of the button below.
        if (dataType == 0) {
            mViewHolder.name.setText(callerName);
            mViewHolder.buttonInfo.setImageResource(R.drawable.icon_nacard_call_n);
        } else {
            mViewHolder.name.setText(cursor.getString(cursor.getColumnIndex("call_name")));
            mViewHolder.buttonInfo.setImageResource(R.drawable.icon_detail_n);
        }

        String date = null;
        // callDate is parsed as milliseconds; a null or non-numeric value such as "abc" makes
        // Long.valueOf throw NumberFormatException, and the label then falls back to the current
        // time. The normal path swaps the word "yesterday" for the localized string, while the
        // fallback sets the label without that swap.
        try {
            date = DateUtils.getFriendlyFormatTimeByDate(dateFormater.format(new Date(Long.valueOf(callDate))));
            mViewHolder.data.setText(date.replace("yesterday", context.getString(R.string.yesterday_text)));
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
            date = DateUtils.getFriendlyFormatTimeByDate(dateFormater.format(new Date(new Date().getTime())));
            mViewHolder.data.setText(date);
        }

        mViewHolder.callCount.setVisibility(View.GONE);

        // Only dataType 1 gets the fixed conference picture. Other rows draw a letter avatar whose
        // background colour comes from the jid and whose text is the caller name, or the number
        // when the name is empty.
        if (dataType == 1) {
            mViewHolder.avatar.setCharacterview(false);
            mViewHolder.avatar.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultConf(mViewHolder.avatar.getContext()));
        } else {
            mViewHolder.avatar.setCharacterview(true);
            mViewHolder.avatar.setBackgroundColor(callJid);
            mViewHolder.avatar.setTitleText(TextUtils.isEmpty(callerName) ? callNum : callerName);
        }


        // A photo is requested only for non-conference rows and only when the service handle
        // exists; otherwise the letter avatar set above is all the row shows.
        if (mCoreService != null) {
            if (dataType != 1) {
                imageLoader.loadAndDisplayImage(mContext, mViewHolder.avatar, new AvatarBitmap(callJid, AvatarBitmap.TYPE_CONTACT), mCoreService);
            }
        }

        // Final copy of the resolved name so the listeners below can capture it.
        final String nameExtra = callerName;

        // The button dials for single rows and opens the conference screen for other rows, but
        // does nothing while a call is in progress. A RemoteException from that check is only
        // printed, and the click carries on as if no call were active.
        mViewHolder.buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                //友盟统计
                MobclickAgent.onEvent(arg0.getContext(), "history_cardbtn");

                try {
                    if (mCoreService.getSipPhoneManager().isCalling()) {
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                if (dataType == 0) {
                    // When the softphone may not be used, a warning dialog offers a cellular
                    // number instead: the stored work cell for callJid, or the logged call number
                    // when no work cell is stored.
                    if (!PhoneUtils.isAllowUseSoftphone(mContext)) {
                        VcardHelper vcardHelper = VcardHelper.getHelperInstance(mContext);
                        String gsmNum = vcardHelper.getWorkCellByJid(callJid);
                        DialogUtils.showWarningDialog(mContext, mContext.getResources().getString(R.string.change_gsm_call), TextUtils
                                .isEmpty(gsmNum) ? callNum : gsmNum);
                    } else {
                        // Otherwise InCallActivity is started to dial callNum, carrying the bare
                        // jid with the resource part stripped and the display name as extras.
                        Intent intent = new Intent(mContext, InCallActivity.class);
                        intent.setAction("make_call_action");
                        intent.putExtra("makecall", callNum);
                        intent.putExtra("always_add_callprefix", true);
                        intent.putExtra("participant", StringUtils.parseBareAddress(callJid));
                        intent.putExtra("name", nameExtra);
                        mContext.startActivity(intent);
                    }
                } else {
                    getConfMembers(groupId);
                }
            }
        });

        // A long press offers a single delete action. Single-call rows are deleted through the
        // service using the start-time string as the key; other rows have their conference log
        // deleted by groupId. Returning true consumes the press, so the row's click listener does
        // not also fire.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            //添加actionItem的id
            private static final int ID_DEL = 1;

            ActionItem delItem;

            @Override
            public boolean onLongClick(final View view) {
                    /* 设置actionItem的属性 */
                delItem = new ActionItem(ID_DEL, view.getContext().getResources().getString(R.string.delete_call_log), view.getContext()
                        .getResources().getDrawable(R.drawable.list_not_select));

                QuickAction quickAction = new QuickAction(view.getContext(), 1);
                //把动作选项添加到动作条当中
                quickAction.addActionItem(delItem);
                //设置动作条选项的监听器
                quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

                    @Override
                    public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                        if (actionId == ID_DEL) {
                            if (dataType == 0) {
                                try {
                                    mCoreService.getSipPhoneManager().deleteCallLog(callDate);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ConverseLogHelper.getHelperInstance(mContext).delConfLog(groupId);
                            }
                        }
                    }
                });
                //隐藏后恢复背景
                quickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        view.setBackgroundResource(R.drawable.listview_transparent_selector);
                    }
                });
                // The row stays highlighted while the popup is shown; the dismiss listener above
                // restores the normal selector afterwards.
                quickAction.show(view);
                view.setBackgroundResource(R.drawable.listview_selected_bg);
                return true;
            }
        });

        // For single rows the in-call check and the softphone check sit in one try, so a
        // RemoteException skips both the dialog and the details screen. For conference rows a
        // failed check is only printed and getConfMembers still runs.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataType == 0) {
                    try {
                        if (mCoreService.getSipPhoneManager().isCalling()) {
                            return;
                        }
                        if (!PhoneUtils.isAllowUseSoftphone(mContext)) {
                            VcardHelper vcardHelper = VcardHelper.getHelperInstance(mContext);
                            String gsmNum = vcardHelper.getWorkCellByJid(callJid);
                            DialogUtils.showWarningDialog(mContext, mContext.getResources().getString(R.string
                                    .change_gsm_call), TextUtils.isEmpty(gsmNum) ? callNum : gsmNum);
                        } else {
                            Intent intent = new Intent(mContext, CallDetailsActivity.class);
                            intent.putExtra("callName", nameExtra);
                            intent.putExtra("callNum", callNum);
                            intent.putExtra("callJid", callJid);
                            intent.putExtra("groupId", groupId);
                            intent.putExtra("callType", callType);
                            mContext.startActivity(intent);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (mCoreService.getSipPhoneManager().isCalling()) {
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    getConfMembers(groupId);
                }
            }
        });

        // Name style, type icon and colours go back to defaults first, so a recycled view that
        // last showed a missed call does not keep red text or an old icon; conference rows end up
        // with no type icon.
        TextPaint tp = mViewHolder.name.getPaint();
        tp.setFakeBoldText(false);
        mViewHolder.typeIcon.setImageDrawable(null);
        mViewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
        mViewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));

        // Only single-call rows get a type icon: 3 shows the incoming image, 1 outgoing, and 4
        // missed with red name and count text. Any other value keeps the defaults just set.
        if (dataType == 0) {
            switch (callType) {
                case 3:
                    mViewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallIncoming(mViewHolder.typeIcon.getContext()));
                    mViewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    mViewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    tp.setFakeBoldText(false);
                    break;
                case 1:
                    mViewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallOutgoing(mViewHolder.typeIcon.getContext()));
                    mViewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    mViewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_title_color));
                    tp.setFakeBoldText(false);
                    break;
                case 4:
                    mViewHolder.typeIcon.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getCallMissed(mViewHolder.typeIcon.getContext()));
                    mViewHolder.name.setTextColor(mContext.getResources().getColor(R.color.main_red));
                    mViewHolder.callCount.setTextColor(mContext.getResources().getColor(R.color.main_red));
                    tp.setFakeBoldText(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Child views looked up once in newView and reused by every later bindView of the same row
     * view.
     */
    private static class ViewHolder {
        public CircleImageView avatar;//头像
        public ImageView typeIcon;//通话类型
        public ImageButton buttonInfo;//呼叫或详情按钮
        public TextView name;//联系人或会议
        public TextView callCount;//通话数量
        public TextView data;//通话时间
    }

    /**
     * Rebuilds the conference manager's member list from the stored conference, then opens
     * ConfOperationActivity. The service's picked-conference and member lists are cleared first so
     * members of an earlier conference are not mixed in. If clearing throws, the error is only
     * printed and the rebuild still appends to whatever the list already holds.
     */
    public void getConfMembers(String confId) {
        ConferenceHelper helper = ConferenceHelper.getHelperInstance(mContext);
        Conference confInfo = helper.getConference(mContext, confId);
        // Entry for the chairman when one is found among contact members; it is moved to the front
        // of the list at the end.
        com.renlelia.qixin.service.ConfMemberInfo host = null;

        try {
            mCoreService.getContactManager().clearPickConference();
            mCoreService.getConferenceManager().clearMembersList();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Maps each stored member key of this conference to that member's phone numbers.
        Map<String, List<String>> confMembers = ConferenceHelper.getHelperInstance(mContext).getConferenceMembersAndPhone(mContext, confInfo
                .getConfSerial());

        // Numbers under OutPhone_ keys are collected here and turned into members only after every
        // contact key is handled, so they land at the end of the list.
        List<String> outPhoneList = new ArrayList<>();

        // Example: for {"a@host": ["100","200"], "OutPhone_1": ["300"]}, where contact a@host
        // lists only 100, the loop adds 100 as that contact's entry and 200 as a temporary
        // contact. 300 is added last from outPhoneList.
        Set<String> confJids = confMembers.keySet();
        Iterator<String> iterator = confJids.iterator();
        for (; iterator.hasNext(); ) {
            // Set when some contact's jid equals this key; if none does, every phone of the key
            // becomes its own temporary entry after the scan.
            boolean dbJidIsExisted = false;
            String db_jid = iterator.next();
            // Keys containing OutPhone_ skip the contact scan entirely; their numbers go to
            // outPhoneList.
            if (db_jid.contains("OutPhone_")) {
                List<String> phones = confMembers.get(db_jid);
                for (String phone : phones) {
                    outPhoneList.add(phone);
                }
            } else {
                try {
                    // Every contact is scanned; for the one whose jid equals the key, each of the
                    // member's stored phones is checked in turn.
                    Iterator<Vcard> it = mCoreService.getContactManager().getVcards().iterator();
                    for (; it.hasNext(); ) {
                        Vcard v = it.next();
                        if (v.getJid().equals(db_jid)) {
                            dbJidIsExisted = true;
                            List<String> memberPhones = confMembers.get(db_jid);
                            for (String p : memberPhones) {
                                // A phone counts as the contact's own when it is in the contact's
                                // number list, or when the contact is the logged-in user, whose
                                // numbers are accepted whatever they are.
                                if (v.getPhoneNumList().contains(p) || v.getJid().equals(StringUtils.parseBareAddress(mCoreService
                                        .getXmppConnection().getXmppUser()))) {
                                    Iterator<PhoneNum> iter = v.getPhoneList().iterator();
                                    while (iter.hasNext()) {
                                        PhoneNum cpn = iter.next();
                                        // The first matching PhoneNum is marked checked and
                                        // becomes one member entry, and the break ends the scan.
                                        // If no phone on the contact equals p, nothing is added
                                        // for that number, but the contact is still marked as in
                                        // the conference.
                                        if (cpn.getPhoneNum().equals(p)) {
                                            cpn.setCheck(true);
                                            // If the manager already holds this jid, the same
                                            // number is also checked on the stored member, whose
                                            // phone list is reused with the flag false. Otherwise
                                            // the flag is true and no list is passed.
                                            if (mCoreService.getConferenceManager().containJid(v.getJid())) {
                                                Iterator<PhoneNum> iterator1 = mCoreService.getConferenceManager().getSpecificMemberByJid(v
                                                        .getJid()).getPhoneList().iterator();
                                                while (iterator1.hasNext()) {
                                                    PhoneNum confPhone = iterator1.next();
                                                    if (confPhone.getPhoneNum().equals(cpn.getPhoneNum())) {
                                                        confPhone.setCheck(true);
                                                    }
                                                }
                                                // The chairman test compares the contact's jid with
                                                // the conference record; a match is added to the
                                                // list and also remembered in host.
                                                if (v.getJid().equals(confInfo.getChairMan())) {
                                                    host = new com.renlelia.qixin.service.ConfMemberInfo(v, cpn.getPhoneNum(), false, mCoreService
                                                            .getConferenceManager().getSpecificMemberByJid(v.getJid()).getPhoneList());
                                                    mCoreService.getConferenceManager().getMembersList().add(host);
                                                } else {
                                                    mCoreService.getConferenceManager().getMembersList().add(new com.renlelia.qixin.service
                                                            .ConfMemberInfo(v, cpn.getPhoneNum(), false, mCoreService
                                                            .getConferenceManager().getSpecificMemberByJid(v.getJid()).getPhoneList()));
                                                }
                                            } else {
                                                if (v.getJid().equals(confInfo.getChairMan())) {
                                                    host = new com.renlelia.qixin.service.ConfMemberInfo(v, cpn.getPhoneNum(), true, null);
                                                    mCoreService.getConferenceManager().getMembersList().add(host);
                                                } else {
                                                    mCoreService.getConferenceManager().getMembersList().add(new com.renlelia.qixin.service
                                                            .ConfMemberInfo(v, cpn.getPhoneNum(), true, null));
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    v.setCheckInConference(true);
                                } else {
                                    // A number missing from the contact becomes a temporary
                                    // contact built from the number, named with the conference's
                                    // stored member name, or an empty name when none is stored.
                                    Vcard tempVcard = new Vcard(p);
                                    String name = ConferenceHelper.getHelperInstance(mContext).getConfMemberName(mContext, confInfo
                                            .getConfSerial(), p);
                                    name = TextUtils.isEmpty(name) ? "" : name;
                                    tempVcard.setNickName(name);
                                    tempVcard.setWorkCell(new PhoneNum(p, true, 1));
                                    tempVcard.setCheckInConference(true);

                                    if (mCoreService.getConferenceManager().containJid(tempVcard.getJid())) {
                                        // db_jid equals the contact's jid here, so this is the
                                        // same chairman test as above.
                                        if (db_jid.equals(confInfo.getChairMan())) {
                                            host = new com.renlelia.qixin.service.ConfMemberInfo(tempVcard, tempVcard.getWorkCell()
                                                    .getPhoneNum(), false, mCoreService.getConferenceManager().getSpecificMemberByJid
                                                    (tempVcard
                                                            .getJid()).getPhoneList());
                                            mCoreService.getConferenceManager().getMembersList().add(host);
                                        } else {
                                            mCoreService.getConferenceManager().getMembersList().add(new com.renlelia.qixin.service
                                                    .ConfMemberInfo(tempVcard, tempVcard.getWorkCell().getPhoneNum(),
                                                    false, mCoreService.getConferenceManager()
                                                    .getSpecificMemberByJid(tempVcard.getJid()).getPhoneList()));
                                        }
                                    } else {
                                        if (db_jid.equals(confInfo.getChairMan())) {
                                            host = new com.renlelia.qixin.service.ConfMemberInfo(tempVcard, tempVcard.getWorkCell()
                                                    .getPhoneNum(), true, null);
                                            mCoreService.getConferenceManager().getMembersList().add(host);
                                        } else {
                                            mCoreService.getConferenceManager().getMembersList().add(new com.renlelia.qixin.service
                                                    .ConfMemberInfo(tempVcard, tempVcard.getWorkCell().getPhoneNum(), true, null));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // No contact had this jid, so each phone becomes a temporary contact entry.
                    // These entries are never chosen as host, so a chairman with no matching
                    // contact stays wherever the loop placed them.
                    if (!dbJidIsExisted) {
                        List<String> memberPhones = confMembers.get(db_jid);
                        for (String s : memberPhones) {
                            Vcard tempVcard = new Vcard(s);

                            String name = ConferenceHelper.getHelperInstance(mContext).getConfMemberName(mContext, confInfo.getConfSerial(), s);
                            name = TextUtils.isEmpty(name) ? "" : name;
                            tempVcard.setNickName(name);
                            tempVcard.setWorkCell(new PhoneNum(s, true, 1));
                            tempVcard.setCheckInConference(true);
                            if (mCoreService.getConferenceManager().containJid(tempVcard.getJid())) {
                                mCoreService.getConferenceManager().getMembersList().add(new com.renlelia.qixin.service.ConfMemberInfo
                                        (tempVcard, tempVcard.getWorkCell().getPhoneNum(), false, mCoreService.getConferenceManager()
                                                .getSpecificMemberByJid(tempVcard.getJid()).getPhoneList()));
                            } else {
                                mCoreService.getConferenceManager().getMembersList().add(new com.renlelia.qixin.service.ConfMemberInfo
                                        (tempVcard, tempVcard.getWorkCell().getPhoneNum(), true, null));
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // Outside numbers go through the contact manager, which returns the temporary contact; the
        // containJid check then picks between the same two constructor forms used above.
        for (String phoneNum : outPhoneList) {
            try {
                Vcard tempVcard = mCoreService.getContactManager().addTempPhoneNum(phoneNum);
                String name = ConferenceHelper.getHelperInstance(mContext).getConfMemberName(mContext, confInfo.getConfSerial(), phoneNum);
                name = TextUtils.isEmpty(name) ? "" : name;
                tempVcard.setNickName(name);
                if (mCoreService.getConferenceManager().containJid(tempVcard.getJid())) {
                    mCoreService.getConferenceManager().getMembersList().add(new com.renlelia.qixin.service.ConfMemberInfo(tempVcard,
                            phoneNum, false, mCoreService.getConferenceManager().getSpecificMemberByJid(tempVcard.getJid())
                            .getPhoneList()));
                } else {
                    mCoreService.getConferenceManager().getMembersList().add(new com.renlelia.qixin.service.ConfMemberInfo(tempVcard,
                            phoneNum, true, null));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }


        // Moves the chairman to index 0: remove drops its first occurrence, then it is reinserted
        // at the front. For example, members [A, H, B] with host H become [H, A, B].
        if (host != null) {
            try {
                mCoreService.getConferenceManager().getMembersList().remove(host);
                mCoreService.getConferenceManager().getMembersList().add(0, host);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The conference record is passed with its serial and id. The member list is not put in
        // the intent; it stays in the conference manager.
        Intent intent = new Intent(mContext, ConfOperationActivity.class);
        intent.putExtra("view_flag", 0);
        intent.putExtra("conf_serial", confInfo.getConfSerial());
        intent.putExtra("conf_id", confInfo.getConfId());
        intent.putExtra("conference", confInfo);
        mContext.startActivity(intent);
    }
}
