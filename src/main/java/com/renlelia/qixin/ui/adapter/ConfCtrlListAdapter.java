/*
 * Backs a conference member list in which each row shows a member's name, number, department and
 * status avatar, along with controls to mute, use the speaker, hang up or recall. A row click
 * first stores the target member in shared fields (mMemberId, mMemberPos, mName,
 * mCallMemberPhoneNum). It then starts a ConfAsyncTask with an integer command, and the task reads
 * those fields on a background thread and calls the conference manager. The task turns each
 * boolean reply into a result code, which onPostExecute shows as a toast or a list refresh.
 * editMemberNewNumber and delParticipator rely on mMemberPos and mCallMemberPhoneNum from an
 * earlier row click that opened PickConfPhoneActivity, so they must run after such a click.
 * Speaker and mute state live in adapter-wide flags that all rows share.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.PickConfPhoneActivity;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.ui.widget.AvatarView;
import com.renlelia.qixin.ui.widget.ConfHostCtrlButton;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 会议控制成员列表Adapter
 */
public class ConfCtrlListAdapter extends BaseAdapter {
    private String TAG = "ConfCtrlListAdapter";

    /** Participator Mode */
    public static final int PARTICIPANT_MODE = 1;
    /** Host Mode */
    public static final int HOST_MODE = 2;

    /** 会议操作结果 */
    private static final int CONF_OPERATION_SUCC = 0;
    /**
     * Error codes that doInBackground returns when the matching conference manager call returns
     * false; onPostExecute handles all six the same way, with a toast of the manager's message and
     * a rebind.
     */
    private static final int CONF_DISABLE_SPEAK_ERROR = 1;
    private static final int CONF_ENABLE_SPEAK_ERROR = 2;
    private static final int CONF_CALL_ERROR = 3;
    private static final int CONF_HANGUP_ERROR = 4;
    private static final int CONF_EDIT_ERROR = 5;
    private static final int CONF_DEL_ERROR = 6;
    /**
     * Success codes for edit and delete: edit success is handled like plain success, while delete
     * success removes the member and refreshes the list.
     */
    private static final int CONF_EDIT_SUCCESS = 7;
    private static final int CONF_DEL_SUCCESS = 8;

    /**
     * Activity used to inflate rows, start activities, show the progress dialog and receive mute,
     * speaker and member-reset callbacks.
     */
    private ConfOperationActivity mContext;
    private List<ConfMemberInfo> mListMember;
    /**
     * Set just before commands 7, 8 and 10 are started and read by the background task, so the
     * task acts on the member clicked most recently.
     */
    private int mMemberId = -1; // 用于获取当前正在操作的成员id
    /**
     * Index into mListMember read by commands 9, 11 and 12; it must be a valid position when those
     * commands run.
     */
    private int mMemberPos = -1; // 用于获取当前正在操作的成员位置
    private int mShowPos = 0;
    /**
     * Number of the member last clicked; command 9 dials it, and command 12 deletes it and then
     * looks it up in the vcard.
     */
    private String mCallMemberPhoneNum; // 用于呼叫成员
    private String mName = ""; // 用于获取当前正在操作的成员名称
    private ICoreService mCoreService;

    private String mOldNumber;
    private String mNewNumber;
    private DoingDialog mDialog;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * Recomputed at the start of each getView from that row's jid and then read by setViewStatus
     * for the same row, so its value only holds during one bind.
     */
    private int mChairManMode = 0;
    /**
     * Last value requested through turnOnSpeaker; it is reapplied to the speaker button of the row
     * at position 0 on every bind.
     */
    private boolean mSpeakerBtnStatus = true;

    /**
     * Value 4 selects the layout where host controls are hidden and only the chairman row shows
     * the local speaker and mute buttons.
     */
    private int mViewMode = 0;
    /**
     * Toggled by the host speaker button and starts on, so the first tap turns it off.
     */
    private boolean mSpeaker = true;
    /**
     * Toggled by the host row's mute button when the member is not in status 1; it also picks the
     * mute icon for role 2 in the calling state.
     */
    private boolean mMuted = false;
    /**
     * Local toggles for the mute and speaker buttons shown only in view mode 4; both start off.
     */
    private boolean mIsMute = false;
    private boolean mIsLound = false;
    private VcardHelper mVcardHelper;
    private List<Participator> mDelParticipators;
    private IConferenceManager mConfManager;
    /**
     * User-name part of a jid; a row whose jid has the same name part is treated as the host row.
     */
    private String mChairmanJid;

    private Resources mRes;
    
    private AudioManager mAudioManager;

    /**
     * In view mode 4 the chairman is taken from the chairman argument, and in any other mode from
     * the logged-in XMPP user. If a RemoteException occurs, the error is only printed, so
     * mConfManager or mChairmanJid can stay null while mViewMode is still set.
     */
    public ConfCtrlListAdapter(ConfOperationActivity context, List<ConfMemberInfo> list, ICoreService service, int viewMode, String chairman) {
        this.mContext = context;
        this.mListMember = list;
        mCoreService = service;
        mRes = context.getApplication().getResources();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mVcardHelper = new VcardHelper(mContext);
        try {
            mConfManager = mCoreService.getConferenceManager();
            if (viewMode != 4) {
                mChairmanJid = StringUtils.parseName(mCoreService.getXmppConnection().getXmppUser());
            } else {
                mChairmanJid = StringUtils.parseName(chairman);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mViewMode = viewMode;
    }

    @Override
    public int getCount() {
        // The list is held by reference, so changes made by the caller show up only after
        // notifyDataSetChanged.
        return mListMember.size();
    }

    @Override
    public Object getItem(int position) {
        return mListMember.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the member's hashCode, so two members with equal hashes share an id.
        return mListMember.get(position).hashCode();
    }

    /**
     * Stores both numbers, but starts command 11 only when neither is empty; otherwise nothing is
     * sent. Command 11 builds its participant from mMemberPos, so a row click must have set it
     * first.
     */
    public void editMemberNewNumber(String oldNumber, String newNumber) {
        mOldNumber = oldNumber;
        mNewNumber = newNumber;
        if (!TextUtils.isEmpty(mNewNumber) && !TextUtils.isEmpty(mOldNumber)) {
            ConfAsyncTask task = new ConfAsyncTask();
            task.execute(11);
        }
    }

    /**
     * Starts command 12 with no checks, using mMemberPos and mCallMemberPhoneNum left by the last
     * row click that opened the phone picker.
     */
    public void delParticipator() {
        ConfAsyncTask task = new ConfAsyncTask();
        task.execute(12);
    }

    @Override
    public View getView(final int position, View convertView,
            ViewGroup viewGroup) {
        ViewHolder holder;
        final ConfMemberInfo info = mListMember.get(position);

        Log.d(TAG,
                "info is null?" + (info == null) + " jid "
                        + (info == null ? "null" : info.getJid()) + " pos "
                        + position + " mChairmanJid " + mChairmanJid);
        // Compares only the name part of each jid, so the same user with a different resource or
        // domain still counts as the host row.
        if (StringUtils.parseName(info.getJid()).equals(mChairmanJid)) {
            mChairManMode = HOST_MODE;
        } else {
            mChairManMode = PARTICIPANT_MODE;
        }

        JeLog.d(TAG, "mChairManMode?" + mChairManMode);
        // convertView为null的时候初始化convertView。
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mContext.getLayoutInflater().inflate(
                    R.layout.conf_ctrl_item_layout, null);
            holder.avatar = (AvatarView) convertView
                    .findViewById(R.id.conf_ctrl_avatar_image);
            holder.name = (TextView) convertView
                    .findViewById(R.id.conf_ctrl_name_text);
            holder.phoneNum = (TextView) convertView
                    .findViewById(R.id.conf_ctrl_phone_text);
            holder.loundBtn = (ImageButton) convertView
                    .findViewById(R.id.conf_member_ctrl_loud_btn);
            holder.muteBtn = (ImageButton) convertView
                    .findViewById(R.id.conf_member_ctrl_mute_btn);
            holder.memberCtrlLayout = (LinearLayout) convertView
                    .findViewById(R.id.conf_member_ctrl_btn_layout);
            holder.hostBtn = (ConfHostCtrlButton) convertView
                    .findViewById(R.id.conf_ctrl_host_calling_btn_layout);
            holder.wholeView = (RelativeLayout) convertView
                    .findViewById(R.id.conf_ctrl_layout);
            holder.department = (TextView) convertView
                    .findViewById(R.id.conf_ctrl_department_text);
            convertView.setTag(holder);
        } else {
            // A recycled view keeps its old holder, so every listener and state below is
            // reassigned on each bind to point at the current member.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the member's card using the number currently stored on the member.
                mContext.startVcard(info.getJid(), info.getPhone().getPhoneNum());
            }
        });
       
      // Final copy of the holder so the anonymous listeners below can reach this row's buttons.
      final ViewHolder holder1 = holder;

        // View mode 4 hides the host button, and only the chairman row gets the local controls.
        // The speaker icon is reset to off only while mIsLound is false; when it is true the icon
        // is left as it is.
        if (mViewMode == 4) {
            holder.hostBtn.setVisibility(View.GONE);
            if (StringUtils.parseName(info.getJid()).equals(mChairmanJid)) {
                holder.memberCtrlLayout.setVisibility(View.VISIBLE);
                if (mIsLound == false){
                    holder.loundBtn.setImageResource(R.drawable.conference_speakerphone_off);
                }
            } else {
                holder.memberCtrlLayout.setVisibility(View.GONE);
            }
        } else {
            // In every other mode the host control button is shown and the local controls are
            // hidden.
            holder.hostBtn.setVisibility(View.VISIBLE);
            holder.memberCtrlLayout.setVisibility(View.GONE);
        }

        // The host row shows the speaker button and gets its own background selector; every other
        // row hides the speaker button.
        if (mChairManMode == HOST_MODE) {
            holder.hostBtn.showSpeakerBtn();
            holder.wholeView
                    .setBackgroundResource(R.drawable.listview_whitetransparent20_selector);
        } else {
            holder.hostBtn.hideSpeakerBtn();
            holder.wholeView
                    .setBackgroundResource(R.drawable.listview_whitetransparent_selector);

        }

        // Only the row at position 0 gets the stored speaker status; other rows keep whatever
        // status their button already has.
        if (position == 0) {
            holder.hostBtn.setSpeakerBtnStatus(mSpeakerBtnStatus);
        }

        holder.wholeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only for status 1 (the state logged as LEAVE). It stores the position and
                // the number with the sip code added, then opens the phone picker for this member.
                if (info.getPhone().getStatus() == 1) {
                    mMemberPos = position;
                    mCallMemberPhoneNum = PhoneUtils.addSipcode2WorkPager(mContext, info.getPhone().getPhoneNum());
                    Intent intent = new Intent(mContext, PickConfPhoneActivity.class);
                    intent.putExtra("jid", info.getJid());
                    intent.putExtra("isInConference", true);
                    intent.putExtra("cur_phone_num", info.getPhone().getPhoneNum());
                    mContext.startActivity(intent);
                }
            }
        });
        holder.loundBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the adapter-wide flag and sets the speakerphone directly, bypassing
                // turnOnSpeaker, so mSpeakerBtnStatus is not changed here.
                mIsLound = !mIsLound;
                if (mIsLound == false){
                    holder1.loundBtn.setImageResource(R.drawable.conference_speakerphone_off);
                    mAudioManager.setSpeakerphoneOn(false);
                } else {
                    holder1.loundBtn.setImageResource(R.drawable.conference_speakerphone_on);
                    mAudioManager.setSpeakerphoneOn(true);
                }
            }
        });
        
        
      
      holder.muteBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // The mute toggle is handled by the activity's mute method, not by this adapter's
              // mute method.
              mIsMute = !mIsMute;
              if (mIsMute == false){
                  holder1.muteBtn.setImageResource(R.drawable.conference_muted_off);
                mContext.mute(false);

              } else {
                  holder1.muteBtn.setImageResource(R.drawable.conference_muted_on);
                  mContext.mute(true);
              }
          }
      });

        // Department is looked up from the vcard helper on every bind.
        String tmpDepartment = mVcardHelper
                .getOrgUnitByJid(info.getJid());

        holder.name.setText(info.getName());
        holder.phoneNum.setText(PhoneUtils.replaceSipCodeFromWorkPager(mContext, info.getPhone().getPhoneNum()));
        holder.department.setText(tmpDepartment);

        // 成员状态 -> 头像状态
        int tempStatus = -1;
        // Maps member status to an avatar status value: 1 gives 16, 2 gives 32, 3 gives 48, and
        // any other status keeps -1.
        switch (info.getPhone().getStatus()) {
        case 1:
            tempStatus = 16;
            break;
        case 2:
            tempStatus = 32;
            break;
        case 3:
            tempStatus = 48;
            break;
        }

        Log.d(TAG, "ConfMemberInfo jid " + info.getJid() + " status "
                + tempStatus + " callnum " + info.getPhone().getPhoneNum());

        try {
            int tempRole = -1;
            // Role 0 is mapped to 64 and any other role is passed through unchanged; for example,
            // role 1 stays 1.
            if (info.getPhone().getRole() == 0) {
                tempRole = 64;
            } else {
                tempRole = info.getPhone().getRole();
            }

            // When disconnected, the avatar gets status only, and the image load below gets -1 for
            // the status.
            if (mCoreService.getXmppConnection().isConnected()) {
                holder.avatar.setDefaultAvatar(tempStatus, tempRole);
            } else {
                holder.avatar.setDefaultAvatar(tempStatus);
            }

            // When disconnected, the loader gets -1 instead of the mapped status, so no status is
            // applied to the loaded image.
            if (mCoreService.getXmppConnection().isConnected()) {
                mImageLoader.loadAndDisplayImage(mContext, holder.avatar, new AvatarBitmap(info.getJid()), tempStatus, mCoreService);
            } else {
                mImageLoader.loadAndDisplayImage(mContext, holder.avatar, new AvatarBitmap(info.getJid()), -1, mCoreService);
            }
            // Members in the manager's modify-name list have their default avatar set again, with
            // role, after the image load has been started.
            if (mConfManager.getModifyNameList().contains(info)) {
                holder.avatar.setDefaultAvatar(tempStatus, tempRole);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        // Runs on every bind, before setViewStatus tags the buttons with this member's phone
        // object.
        info.setPhoneNum(PhoneUtils.addSipcode2WorkPager(mContext, info.getPhone().getPhoneNum()));
        setViewStatus(holder, info, position);
        return convertView;
    }

    private void setViewStatus(final ViewHolder holder,
            final ConfMemberInfo info, final int pos) {
        // Each host button carries the member's PhoneNum as its tag, so the click handlers read
        // status and role when tapped, not when bound.
        holder.hostBtn.getMuteBtn().setTag(info.getPhone());
        holder.hostBtn.getSpeakerBtn().setTag(info.getPhone());
        holder.hostBtn.getHangupBtn().setTag(info.getPhone());

        // In participant rows only the mute button gets a listener here. For status 3 (CALLING) it
        // changes speaking rights by role: role 1 sends command 7 to disable speaking and role 0
        // sends command 8 to enable it. For status 1 it opens the phone picker; any other status
        // does nothing.
        if (mChairManMode == PARTICIPANT_MODE) {
            holder.hostBtn.getMuteBtn().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            PhoneNum num = (PhoneNum) arg0.getTag();
                            if (num.getStatus() == 3) {
                                mMemberId = num.getMemberId();
                                mName = info.getName();
                                // The icon changes before the server replies; if the call fails,
                                // onPostExecute rebinds the list, and the role switch near the end
                                // of setViewStatus sets the icon again from the member's role.
                                if (num.getRole() == 1) {
                                    ((ImageButton) holder.hostBtn
                                            .getMuteBtn())
                                            .setImageResource(R.drawable.conference_muted_on);
                                    // MUTE
                                    ConfAsyncTask task = new ConfAsyncTask();
                                    task.execute(7);
                                } else if (num.getRole() == 0) {
                                    ((ImageButton) holder.hostBtn
                                            .getMuteBtn())
                                            .setImageResource(R.drawable.conference_muted_off);
                                    ConfAsyncTask task = new ConfAsyncTask();
                                    task.execute(8);
                                }
                            } else if (num.getStatus() == 1) {
                                mCallMemberPhoneNum = num.getPhoneNum();
                                mMemberPos = pos;
                                Intent intent = new Intent(
                                        mContext, PickConfPhoneActivity.class);
                                intent.putExtra("jid", info.getJid());
                                intent.putExtra("isInConference", true);
                                intent.putExtra("cur_phone_num", num.getPhoneNum());
                                mContext.startActivity(intent);
                            }
                        }
                    });
        } else {
            // The host speaker button flips the adapter-wide mSpeaker, updates the icon, tells the
            // activity, then applies the value through turnOnSpeaker, which still forces the
            // speakerphone off in view mode 4.
            holder.hostBtn.getSpeakerBtn().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            MobclickAgent.onEvent(v.getContext(), "confLoudBtn");
                            mSpeaker = !mSpeaker;
                            if (mSpeaker) {
                                ((ImageButton) holder.hostBtn
                                        .getSpeakerBtn())
                                        .setImageResource(R.drawable.conference_speakerphone_on);
                            } else {
                                ((ImageButton) holder.hostBtn
                                        .getSpeakerBtn())
                                        .setImageResource(R.drawable.conference_speakerphone_off);
                            }
                            mContext.setSpeakerState(mSpeaker);
                            turnOnSpeaker(mSpeaker);
                        }
                    });

            holder.hostBtn.getMuteBtn().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            MobclickAgent.onEvent(arg0.getContext(),
                                    "confMuteBtn");
                            PhoneNum num = (PhoneNum) arg0.getTag();
                            // For status 1 the host mute button opens the phone picker to rejoin.
                            // In any other status it only changes local receive volume through
                            // mute() and sends no conference command.
                            if (num.getStatus() == 1) {
                                mCallMemberPhoneNum = num.getPhoneNum();
                                mMemberPos = pos;
                                Intent intent = new Intent(
                                        mContext, PickConfPhoneActivity.class);
                                intent.putExtra("jid", info.getJid());
                                intent.putExtra("isInConference", true);
                                intent.putExtra("cur_phone_num", num.getPhoneNum());
                                mContext.startActivity(intent);
                            } else {
                                mMuted = !mMuted;
                                if (mMuted) {
                                    ((ImageButton) holder.hostBtn
                                            .getMuteBtn())
                                            .setImageResource(R.drawable.conference_muted_on);
                                } else {
                                    ((ImageButton) holder.hostBtn
                                            .getMuteBtn())
                                            .setImageResource(R.drawable.conference_muted_off);
                                }
                                mute(mMuted);
                            }
                        }
                    });
        }
        holder.hostBtn.getHangupBtn()
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        PhoneNum num = (PhoneNum) arg0.getTag();
                        // Status 3 or 2 sends command 10 to hang up this member by id. Status 1
                        // stores the position and tagged number and sends command 9 to call the
                        // member back; any other status does nothing.
                        if (num.getStatus() == 3
                                || num.getStatus() == 2) {
                            MobclickAgent.onEvent(arg0.getContext(),
                                    "confHangupBtn");
                            mMemberId = num.getMemberId();
                            mName = info.getName();
                            ConfAsyncTask task = new ConfAsyncTask();
                            task.execute(10);
                        } else if (num.getStatus() == 1) {
                            MobclickAgent.onEvent(arg0.getContext(),
                                    "confRecallBtn");
                            mMemberPos = pos;
                            mCallMemberPhoneNum = num.getPhoneNum();
                            ConfAsyncTask task = new ConfAsyncTask();
                            task.execute(9);
                        }
                    }
                });

        // Picks the control layout from member status, with the same labels as the logs: 1 leave,
        // 2 ring, 3 calling, and anything else default.
        switch (info.getPhone().getStatus()) {
        case 1:
            JeLog.d(TAG, "dkl STATE: LEAVE phoneNum:" + info.getPhone().getPhoneNum());
            holder.hostBtn.showLeaveView(mChairManMode);
            break;
        case 2:
            JeLog.d(TAG, "dkl STATE: RING phoneNum:" + info.getPhone().getPhoneNum());
            holder.hostBtn.showRingView();
            break;
        case 3:
            JeLog.d(TAG, "dkl STATE: CALLING phoneNum:" + info.getPhone().getPhoneNum());
            holder.hostBtn.showCallingView(mChairManMode);
            // In the calling state the mute icon follows the role: role 1 shows unmuted, role 0
            // shows muted, and role 2 follows the local mMuted flag. Any other role leaves the
            // icon unchanged.
            if (info.getPhone().getRole() == 1) {
                ((ImageButton) holder.hostBtn.getMuteBtn())
                        .setImageResource(R.drawable.conference_muted_off);
            } else if (info.getPhone().getRole() == 0) {
                ((ImageButton) holder.hostBtn.getMuteBtn())
                        .setImageResource(R.drawable.conference_muted_on);
            } else if (info.getPhone().getRole() == 2) {
                if (mMuted) {
                    ((ImageButton) holder.hostBtn.getMuteBtn())
                            .setImageResource(R.drawable.conference_muted_on);
                } else {
                    ((ImageButton) holder.hostBtn.getMuteBtn())
                            .setImageResource(R.drawable.conference_muted_off);
                }
            }
            break;
        default:
            JeLog.d(TAG, "dkl STATE: DEFAULT phoneNum:" + info.getPhone().getPhoneNum());
            holder.hostBtn.showDefaultView();
            break;
        }
    }

    /**
     * Mutes by setting the conference receive level to 0.0 and unmutes by setting it back to 1.0
     * through the SIP phone manager. A RemoteException is only printed, so the button icon can
     * disagree with the real audio level.
     */
    public void mute(boolean ismuted) {
        try {
            if (ismuted == false) {
                // disable mute
                mCoreService.getSipPhoneManager().setConfAdjustRxLevel((float)1.0);
            } else {
                // enable mute
                mCoreService.getSipPhoneManager().setConfAdjustRxLevel((float)0.0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * View mode 4 always turns the speakerphone off, while other modes apply the requested value.
     * The requested value is stored either way; for example, mode 4 with true turns the speaker
     * off but stores true, so row 0 still shows it as on.
     */
    public void turnOnSpeaker(boolean misturnon) {
        Log.d(TAG, "is turn on speaker ? " + misturnon + " mViewMode " + mViewMode);

        boolean isOn;
        if (mViewMode != 4) {
            isOn = misturnon;
        } else {
            isOn = false;
        }

        mAudioManager.setSpeakerphoneOn(isOn);
        mSpeakerBtnStatus = misturnon;

    }

    /** AsyncTask */
    class ConfAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Commands: 7 disable speaking, 8 enable speaking, 9 call a member, 10 hang up, 11 change
         * a member's number, 12 delete a member's number. An unknown command returns
         * CONF_OPERATION_SUCC. A RemoteException keeps whatever result was set before it, which is
         * success unless a failure code was already assigned.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            int resultFlag = CONF_OPERATION_SUCC;

            try {
                int flag = params[0];
                Log.d(TAG, "Conference cmd is " + flag);

                switch (flag) {
                case 7:
                    if (!mConfManager.disableSpeak(mMemberId,
                            Utils.encodeEscapeString(mName))) {
                        resultFlag = CONF_DISABLE_SPEAK_ERROR;
                    }
                    break;
                case 8:
                    if (!mConfManager.enableSpeak(mMemberId)) {
                        resultFlag = CONF_ENABLE_SPEAK_ERROR;
                    }

                    break;
                case 9:
                    // The participant is built from the member at mMemberPos, with the dial number
                    // cleaned of special characters and prefixed, name and mail escaped, and an
                    // empty last field.
                    Participator p1 = new Participator(
                            mListMember.get(mMemberPos).getSip(),
                            PhoneUtils.insertPrefix(PhoneUtils.replaceSpecialNum(mCallMemberPhoneNum), mContext, true),
                            Utils.encodeEscapeString(mListMember.get(mMemberPos).getName()),
                            Utils.encodeEscapeString(mListMember.get(mMemberPos).getMail()), 
                            "");
                    if (!mConfManager.addCallMember(p1)) {
                        resultFlag = CONF_CALL_ERROR;
                    }
                    break;
                case 10:
                    if (!mConfManager.confMemberHangUp(mMemberId)) {
                        resultFlag = CONF_HANGUP_ERROR;
                    }
                    break;
                case 11:
                    // The old number goes in the number slot and the new number in the last slot,
                    // both cleaned and prefixed in the same way.
                    Participator oldP = new Participator(
                            mListMember.get(mMemberPos).getSip(),
                            PhoneUtils.insertPrefix(PhoneUtils.replaceSpecialNum(mOldNumber), mContext, true),
                            Utils.encodeEscapeString(mListMember.get(mMemberPos).getName()),
                            Utils.encodeEscapeString(mListMember.get(mMemberPos).getMail()),
                            PhoneUtils.insertPrefix(PhoneUtils.replaceSpecialNum(mNewNumber), mContext, true));

                    if (!mConfManager.editMemberCallNumber(oldP)) {
                        resultFlag = CONF_EDIT_ERROR;
                    } else {
                        resultFlag = CONF_EDIT_SUCCESS;
                    }
                    break;
                case 12:
                    Log.d(TAG, "mCallMemberPhoneNum is  " + mCallMemberPhoneNum);
                    // The number without the sip code, used as a second key when the stored coded
                    // number is not found in the vcard.
                    String delNum = PhoneUtils.replaceSipCodeFromWorkPager(mContext, mCallMemberPhoneNum);

                    Participator delP = new Participator(mListMember.get(mMemberPos).getSip(),
                            PhoneUtils.insertPrefix(PhoneUtils.replaceSpecialNum(mCallMemberPhoneNum), mContext, true),
                            Utils.encodeEscapeString(mListMember.get(mMemberPos).getName()),
                            Utils.encodeEscapeString(mListMember.get(mMemberPos).getMail()), "");

                    List<Participator> delParticipator = new ArrayList<Participator>();
                    delParticipator.add(delP);
                    // The deletion is addressed by the conference serial number, turned into a
                    // string, with a one-item list.
                    if (!mConfManager.delMemberNumber(mConfManager.getConfSN() + "", delParticipator)) {
                        resultFlag = CONF_DEL_ERROR;
                    } else {
                      // 从会议界面删除成功，设置成员的presence check状态
                      try {
                        // After deletion the matching vcard number is unchecked, and if the card
                        // has no checked numbers left it is no longer marked as in the conference.
                        // If a RemoteException occurs here, the result stays CONF_OPERATION_SUCC,
                        // so the member is not removed from the list.
                        Vcard vcard = mCoreService.getContactManager().getPickVcard(
                                mListMember.get(mMemberPos).getJid());
                        if (vcard != null) {
                          if (vcard.getPhone(mCallMemberPhoneNum) != null) {
                            vcard.getPhone(mCallMemberPhoneNum).setCheck(false);
                          } else if (vcard.getPhone(delNum) != null) {
                            vcard.getPhone(delNum).setCheck(false);
                          }
                        }
                        
                        if (vcard != null && vcard.getCheckedPhoneList().size() == 0) {
                          if (vcard != null) {
                            vcard.setCheckInConference(false);
                          }
                        }
                        resultFlag = CONF_DEL_SUCCESS;
                      } catch (RemoteException e) {
                        e.printStackTrace();
                      }
                    }
                    break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return resultFlag;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread. It dismisses the dialog held in mDialog and fetches the
            // manager's result message before the switch, even when the message is not shown.
            super.onPostExecute(result);

            if (mDialog != null) {
                mDialog.dismissAllowingStateLoss();
            }

            try {
                String mesg = mConfManager.getResultMessage();

                switch (result) {
                case CONF_OPERATION_SUCC:
                    break;
                case CONF_DISABLE_SPEAK_ERROR:
                case CONF_ENABLE_SPEAK_ERROR:
                case CONF_CALL_ERROR:
                case CONF_HANGUP_ERROR:
                case CONF_EDIT_ERROR:
                case CONF_DEL_ERROR:
                    // The toast shows the manager's message; the rebind that follows redraws
                    // buttons whose icons were changed before the server replied.
                    Toast.makeText(mContext, mesg, Toast.LENGTH_SHORT).show();
                    notifyDataSetChanged();
                    break;
                case CONF_EDIT_SUCCESS:
                    break;
                case CONF_DEL_SUCCESS:
                  // Removes the member from the manager by the coded number, then lets the
                  // activity reset its member data for the same number before redrawing.
                  mCoreService.getConferenceManager().removeMember(
                      mCallMemberPhoneNum);
                  mContext.reSetMembersData(mCallMemberPhoneNum);
                  notifyDataSetChanged();
                  break;
                }

            } catch (RemoteException e1) {
                e1.printStackTrace();
            }

        }

        /**
         * Each task creates a new dialog and stores it in the shared mDialog field, so
         * onPostExecute dismisses whichever dialog the field holds at that moment.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new DoingDialog();
            mDialog.setTitle(mRes
                    .getString(R.string.conf_ctrl_doing_title));
            mDialog.setTip(mRes.getString(R.string.sending_request));
            mDialog.show(mContext.getSupportFragmentManager(),
                    "confCtrlDoingDialog");
        }

    }

    /** static class - ViewHolder */
    private static class ViewHolder {
        /**
         * Child views looked up once when a row is inflated and reused when the row is recycled.
         */
        public AvatarView avatar;
        public TextView name;
        public TextView department;
        public TextView phoneNum;
        public ImageButton loundBtn;
        public ImageButton muteBtn;
        private LinearLayout memberCtrlLayout;
        public RelativeLayout wholeView;
        public ConfHostCtrlButton hostBtn;
    }
}
