/*
 * Backs a grid of conference members in which each list entry is either an add-button placeholder
 * (jid "add_btn") or a participant whose call status and error code choose the avatar border,
 * status text and speak icon. Member operations such as editing a number or removing a participant
 * run in the inner AsyncTask. It calls the conference manager from the core service off the UI
 * thread, shows a progress dialog first and reacts to an integer result afterwards. The target of
 * an operation (mMemberPos, mMemberId, mOldNumber, mNewNumber, mCallMemberPhoneNum) travels to the
 * task through adapter fields, so those must be set before the task is started.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.conference.ConfControlFragment;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 会议成员的adapter
 */
public class ConfMemberGridAdapter extends BaseAdapter {
    private String TAG = ConfMemberGridAdapter.class.getSimpleName();
    /**
     * Held by reference from the constructor, not copied, so removeDelBtn edits the caller's list
     * and the caller's changes show up after notifyDataSetChanged.
     */
    private List<ConfMemberInfo> mListMember;
    private ConfControlFragment mContext;
    private ICoreService mCoreService;
    private IConferenceManager mConfManager;

    /**
     * Result codes passed from doInBackground to onPostExecute, with 0 meaning nothing to report;
     * they are a separate numbering from the command numbers 7 to 12, so result 7 means edit
     * success while command 7 means disable speak.
     */
    private static final int CONF_DISABLE_SPEAK_ERROR = 1;
    private static final int CONF_ENABLE_SPEAK_ERROR = 2;
    private static final int CONF_CALL_ERROR = 3;
    private static final int CONF_HANGUP_ERROR = 4;
    private static final int CONF_EDIT_ERROR = 5;
    private static final int CONF_DEL_ERROR = 6;
    private static final int CONF_EDIT_SUCCESS = 7;
    private static final int CONF_DEL_SUCCESS = 8;
    private static final int CONF_OPERATION_SUCC = 0;

    public static final int PARTICIPANT_MODE = 1;//普通与会者模式
    public static final int HOST_MODE = 2;//举办者模式

    /**
     * One field per adapter: created in onPreExecute and dismissed in onPostExecute, so a second
     * task started before the first finishes replaces the reference.
     */
    private DoingDialog mDialog;

    /**
     * Number used by commands 9 and 12 and by removeMember after a successful delete.
     */
    private String mCallMemberPhoneNum;
    private Resources mRes;
    /**
     * Members whose jid equals this keep whatever speak icon the recycled row already had.
     */
    private String mChairmanJid;
    private String mOldNumber;
    private String mNewNumber;
    /**
     * Both default to -1; mMemberId is sent with commands 7, 8 and 10, while mMemberPos indexes
     * mListMember in commands 9, 11 and 12 and must hold a valid position before those run.
     */
    private int mMemberId = -1;
    private int mMemberPos = -1;
    /**
     * Escaped and sent along with the disable-speak command.
     */
    private String mName = "";
    private boolean isConfMute = false;

    public ConfMemberGridAdapter(ConfControlFragment context, List<ConfMemberInfo> listStr, ICoreService coreService
            , int confMode, String chairMan) {
        mContext = context;
        mListMember = listStr;
        mCoreService = coreService;
        // Application resources are used for most strings and colors, though some branches in
        // getView read the fragment's resources instead.
        mRes = context.getActivity().getApplication().getResources();
        mChairmanJid = chairMan;
    }

    public void setConfMute(boolean isConfMute) {
        this.isConfMute = isConfMute;
    }

    @Override
    public int getCount() {
        // The count includes placeholder entries such as the add button.
        return mListMember.size();
    }

    @Override
    public Object getItem(int position) {
        return mListMember.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from ConfMemberInfo.hashCode, so members that hash equally share an id.
        return mListMember.get(position).hashCode();
    }

    /**
     * Removes every entry whose jid is "del_btn", for example [a, del, del] becomes [a] with i=2
     * then i=1 removed; it does not notify the grid, so the caller must call notifyDataSetChanged.
     */
    public void removeDelBtn() {
        // 倒序遍历，删除时不影响尚未检查的元素
        for (int i = mListMember.size() - 1; i >= 0; i--) {
            // Every entry needs a non-null jid here, otherwise the equals call throws.
            if (mListMember.get(i).getJid().equals("del_btn")) {
                mListMember.remove(i);
            }
        }
    }

    /**
     * Both numbers are stored even when one is empty, but command 11 is started only when both are
     * non-empty.
     */
    public void editMemberNewNumber(String oldNum, String newNum) {
        mOldNumber = oldNum;
        mNewNumber = newNum;

        if (!TextUtils.isEmpty(mNewNumber) && !TextUtils.isEmpty(mOldNumber)) {
            new ConfAsyncTask().execute(11);//编辑某个成员的号码
        }
    }

    /**
     * Starts command 12 with no checks, relying on mCallMemberPhoneNum and mMemberPos already
     * pointing at the member to remove.
     */
    public void delParticipator() {
        new ConfAsyncTask().execute(12);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConfMemberInfo member = mListMember.get(position);
        ViewHolder holder;
        // Standard holder pattern: inflate and look up child views only when no recycled row is
        // supplied, then reuse them through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means layout parameters on the item layout's root are
            // not applied by the inflater.
            convertView = mContext.getActivity().getLayoutInflater().inflate(R.layout.conf_member_item, null);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.conf_ctrl_avatar_image);
            holder.name = (TextView) convertView.findViewById(R.id.conf_ctrl_name_text);
            holder.phoneNum = (TextView) convertView.findViewById(R.id.conf_ctrl_phone_text);
            holder.confCtrlStatus = (TextView) convertView.findViewById(R.id.conf_ctrl_status);
            holder.memberErrorCode = (TextView) convertView.findViewById(R.id.member_error_code);
            holder.speakImg = (ImageView) convertView.findViewById(R.id.speak_allow_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The add-button row hides the texts and speak icon and swaps the avatar background for a
        // pressed/normal selector.
        if (mListMember.get(position).getJid().equals("add_btn")) {//属于添加联系人按钮
            holder.avatar.setImageDrawable(null);

            // The pressed state is added first because a StateListDrawable uses the first matching
            // entry, and the empty state set matches every state.
            StateListDrawable stateListAdd = new StateListDrawable();
            stateListAdd.addState(new int[]{android.R.attr.state_pressed}, mContext.getResources().getDrawable(R.drawable.icon_newmet_add_p));
            stateListAdd.addState(new int[]{}, mContext.getResources().getDrawable(R.drawable.icon_newmet_add_n));

            // setBackground exists from API 16, hence SDK_INT > 15; older devices fall back to the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > 15) {
                holder.avatar.setBackground(stateListAdd);
            } else {
                holder.avatar.setBackgroundDrawable(stateListAdd);
            }
            holder.name.setVisibility(View.INVISIBLE);
            holder.phoneNum.setVisibility(View.INVISIBLE);

            holder.speakImg.setVisibility(View.INVISIBLE);
            holder.avatar.setSelectorVisiability(false);
            holder.avatar.setCharacterview(false);
            holder.avatar.setBorderWidth(0);
            holder.confCtrlStatus.setVisibility(View.GONE);
            holder.memberErrorCode.setVisibility(View.GONE);
        } else {//属于联系人
            // A recycled row may have shown the add button, so the member branch resets the
            // background, border and title before applying member state.
            holder.avatar.setBackgroundResource(R.drawable.transparent_drawable);
            holder.avatar.setBorderWidth(5);
            holder.avatar.setCharacterview(false);
            holder.avatar.setBackgroundColor(member.getJid());
            holder.avatar.setTitleText("");

            // Role 0 shows the mute icon and any other role the speak icon; the chairman's row is
            // skipped.
            if (!member.getJid().equals(mChairmanJid)) {
                if (member.getRole() == 0) {//非举办者禁音
                    holder.speakImg.setBackgroundResource(R.drawable.icon_met_mute);
                } else {
                    holder.speakImg.setBackgroundResource(R.drawable.icon_met_speak);
                }
            }

            //判断当前的与会者的状态。连接超时，没接听，通话中，已经开会
            switch (member.getPhone().getStatus()) {
                // Status -1 and 6 show the green waiting label, 2 green calling, 0 and 1 red
                // missed, and 3 (in the meeting) hides the status label and shows the speak icon
                // with a black border; any other value leaves the row as it was recycled.
                case -1:
                case 6:
                    holder.avatar.setSelectorVisiability(true);
                    holder.speakImg.setVisibility(View.GONE);
                    holder.avatar.setBorderColor(mRes.getColor(R.color.conf_calling_green));
                    holder.confCtrlStatus.setVisibility(View.VISIBLE);
                    holder.confCtrlStatus.setText(mRes.getString(R.string.conf_wait));
                    break;
                case 2:
                    holder.avatar.setSelectorVisiability(true);
                    holder.speakImg.setVisibility(View.GONE);
                    holder.avatar.setBorderColor(mRes.getColor(R.color.conf_calling_green));
                    holder.confCtrlStatus.setVisibility(View.VISIBLE);
                    holder.confCtrlStatus.setText(mRes.getString(R.string.conf_calling));
                    break;
                case 0:
                case 1:
                    holder.avatar.setSelectorVisiability(true);
                    holder.speakImg.setVisibility(View.GONE);
                    holder.avatar.setBorderColor(mContext.getResources().getColor(R.color.conf_miss_red));
                    holder.confCtrlStatus.setVisibility(View.VISIBLE);
                    holder.confCtrlStatus.setText(mContext.getResources().getString(R.string.conf_miss));
                    break;
                case 3:
                    holder.avatar.setSelectorVisiability(false);
                    holder.avatar.setCharacterview(true);
                    holder.speakImg.setVisibility(View.VISIBLE);
                    holder.avatar.setBorderColor(mRes.getColor(R.color.black));
                    holder.confCtrlStatus.setVisibility(View.GONE);
                    break;
            }
            //呼叫不成功的状态进行状态的细分
            if (member.getPhone().getStatus() == 0) {//连接失败
                holder.memberErrorCode.setVisibility(View.GONE);
                switch (member.getErrorCode()) {
                    case 0://没人接听
                        holder.memberErrorCode.setText(mRes.getString(R.string.member_error_timeout));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.member_error_timeout));
                        break;
                    case 1://不在线
                        holder.memberErrorCode.setText(mRes.getString(R.string.member_error_offline));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.member_error_offline));
                        break;
                    case 2://忙
                        holder.memberErrorCode.setText(mRes.getString(R.string.member_error_busy));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.member_error_busy));
                        break;
                    case 3://不存在
                        holder.memberErrorCode.setText(mRes.getString(R.string.member_error_notexist));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.member_error_notexist));
                        break;
                    case 4://重复呼叫
                        holder.memberErrorCode.setText(mRes.getString(R.string.member_error_repeat));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.member_error_repeat));
                        break;
                    case 5://线路忙
                        holder.memberErrorCode.setText(mRes.getString(R.string.member_error_linebusty));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.member_error_linebusty));
                        break;
                    case 6://other
                        holder.memberErrorCode.setText(mRes.getString(R.string.member_error_other));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.member_error_other));
                        break;
                    default:
                        holder.memberErrorCode.setVisibility(View.GONE);
                        break;
                }
            } else if (member.getPhone().getStatus() == 1) {//连接后退出的
                holder.memberErrorCode.setVisibility(View.GONE);
                switch (member.getErrorCode()) {
                    case 0://挂断
                        holder.memberErrorCode.setText(mRes.getString(R.string.member_error_hanpup));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.member_error_hanpup));
                        break;
                    case 1://无声音
                        holder.memberErrorCode.setText(mRes.getString(R.string.member_error_novoice));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.member_error_novoice));
                        break;
                    case 2:
                    case 3://音频编码不兼容  格式无法识别
                        holder.memberErrorCode.setText(mRes.getString(R.string.member_error_audio));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.member_error_audio));
                        break;
                    case 4://对方已挂断
                        holder.memberErrorCode.setText(mRes.getString(R.string.conf_hanged));
                        holder.confCtrlStatus.setText(mRes.getString(R.string.conf_hanged));
                        break;
                    default:
                        holder.memberErrorCode.setVisibility(View.GONE);
                        break;
                }
            } else {
                holder.memberErrorCode.setVisibility(View.GONE);//也就是其他的状态
            }

            // Labels the member as a platform call when the phone number equals its sip account,
            // taken from the member itself or, when that is empty, looked up by jid; otherwise it
            // is labeled as a phone-network call. getPhoneNum must not be null here.
            if (!TextUtils.isEmpty(member.getSip()) && member.getPhone().getPhoneNum().equals(member.getSip())) {
                holder.phoneNum.setVisibility(View.VISIBLE);
                holder.phoneNum.setText(mContext.getResources().getString(R.string.qixin_conf));
            } else if (TextUtils.isEmpty(member.getSip()) &&
                    member.getPhone().getPhoneNum().equals(VcardHelper.getHelperInstance(mContext.getActivity())
                            .getSipAccountByJid(member.getJid()))) {
                holder.phoneNum.setVisibility(View.VISIBLE);
                holder.phoneNum.setText(mContext.getResources().getString(R.string.qixin_conf));
            } else {
                holder.phoneNum.setVisibility(View.VISIBLE);
                holder.phoneNum.setText(mContext.getResources().getString(R.string.gsm_conf));
            }

            holder.name.setVisibility(View.VISIBLE);
            // When the name is empty or equals the stranger string, the number is shown as the
            // name and the phone label is hidden, since it would repeat the same information.
            if (TextUtils.isEmpty(member.getName())
                    || member.getName().equals(mContext.getResources().getString(R.string.stranger))) {//名字存储就是电话号码
                holder.name.setText(member.getPhone().getPhoneNum());
                holder.phoneNum.setVisibility(View.INVISIBLE);
            } else {
                holder.name.setText(member.getName());
            }
            // The default avatar is built after the name is set, so it uses the same text the row
            // displays.
            String avatarUrl = VcardHelper.getHelperInstance(mContext.getActivity()).getAvatarUrlByJid(member.getJid());
            Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext.getActivity()
                    , member.getJid(), holder.name.getText().toString());

            // Glide shows the default drawable and replaces it with the image at avatarUrl when
            // that loads.
            GlideImageLoader.loadAvaterImage(mContext.getActivity(), holder.avatar, defAvaterDrawable, avatarUrl);
        }
        return convertView;
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    private static class ViewHolder {

        public CircleImageView avatar;
        public TextView name;
        public TextView phoneNum;
        public TextView confCtrlStatus;
        public TextView memberErrorCode;
        public ImageView speakImg;
    }

    /**
     * Takes the command number as params[0]; the inner class reads adapter fields when the
     * background work runs, not when execute is called.
     */
    class ConfAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            // A RemoteException is only printed and the result keeps its value at that point, so a
            // failure before any assignment returns CONF_OPERATION_SUCC, and onPostExecute then
            // only dismisses the dialog.
            int result = CONF_OPERATION_SUCC;
            try {
                int cmd = params[0];
                // Stored in the field so onPostExecute can read the manager's result message.
                mConfManager = mCoreService.getConferenceManager();
                Log.d(TAG, "Conference cmd is " + cmd);
                // An unknown command matches no case and returns CONF_OPERATION_SUCC.
                switch (cmd) {
                    case 7:
                        //禁言
                        String dis_memName = Utils.encodeEscapeString(mName);
                        if (!mConfManager.disableSpeak(mMemberId, dis_memName)) {
                            result = CONF_DISABLE_SPEAK_ERROR;
                        }
                        break;
                    case 8:
                        //解除禁言
                        if (!mConfManager.enableSpeak(mMemberId)) {
                            result = CONF_ENABLE_SPEAK_ERROR;
                        }
                        break;
                    case 9:
                        // Adding uses the sip, name and mail of the entry at mMemberPos but the
                        // number in mCallMemberPhoneNum, normalized by replaceSpecialNum; names
                        // and mail are escaped before sending.
                        Participator participantAdd = new Participator(mListMember.get(mMemberPos).getSip()
                                , PhoneUtils.replaceSpecialNum(mCallMemberPhoneNum)
                                , Utils.encodeEscapeString(mListMember.get(mMemberPos).getName())
                                , Utils.encodeEscapeString(mListMember.get(mMemberPos).getMail()), "");
                        //新增与会者
                        if (!mConfManager.addCallMember(participantAdd)) {
                            result = CONF_CALL_ERROR;
                        }
                        break;
                    case 10:
                        //某个与会者挂断
                        if (!mConfManager.confMemberHangUp(mMemberId)) {
                            result = CONF_HANGUP_ERROR;
                        }
                        break;
                    case 11:
                        //编辑
                        Participator participatorEdit = new Participator(mListMember.get(mMemberPos).getSip()
                                , PhoneUtils.replaceSpecialNum(mOldNumber),
                                Utils.encodeEscapeString(mListMember.get(mMemberPos).getName())
                                , Utils.encodeEscapeString(mListMember.get(mMemberPos).getMail())
                                , PhoneUtils.replaceSpecialNum(mNewNumber));
                        if (!mConfManager.editMemberCallNumber(participatorEdit)) {
                            result = CONF_EDIT_ERROR;
                        } else {
                            result = CONF_EDIT_SUCCESS;
                        }
                        break;
                    case 12:
                        //删除
                        Log.d(TAG, "mCallMemberPhoneNum is  " + mCallMemberPhoneNum);
                        PhoneUtils.replaceSipCodeFromWorkPager(mContext.getActivity(), mCallMemberPhoneNum);
                        Participator participantDel = new Participator(mListMember.get(mMemberPos).getSip()
                                , PhoneUtils.replaceSpecialNum(mCallMemberPhoneNum), Utils.encodeEscapeString(mListMember.get(mMemberPos).getName())
                                , Utils.encodeEscapeString(mListMember.get(mMemberPos).getMail()), "");
                        List<Participator> listDel = new ArrayList<Participator>();
                        listDel.add(participantDel);
                        // The conference serial number is sent as a string together with a
                        // one-element list holding the participant.
                        if (!mConfManager.delMemberNumber(String.valueOf(mConfManager.getConfSN()), listDel)) {
                            Log.d(TAG, "CONF_DEL_NUMBER mCallMemberPhoneNum is0  " + mCallMemberPhoneNum);
                            result = CONF_DEL_ERROR;
                        } else {
                            Log.d(TAG, "CONF_DEL_NUMBER mCallMemberPhoneNum is1  " + mCallMemberPhoneNum);
                            // After a successful remote delete, the member is also removed by jid
                            // from the contact manager's pick list.
                            mCoreService.getContactManager().getPickList().removePickedContact(mListMember.get(mMemberPos).getJid());//删除数据库中的联系人
                            Log.d(TAG, "CONF_DEL_NUMBER mCallMemberPhoneNum is2  " + mCallMemberPhoneNum);
                            result = CONF_DEL_SUCCESS;
                        }
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mDialog != null) {
                // dismissAllowingStateLoss does not throw if the activity has already saved its
                // state.
                mDialog.dismissAllowingStateLoss();
            }
            try {
                // The message is fetched for every result but used only in the error cases.
                String tip = mConfManager.getResultMessage();
                switch (result) {
                    case CONF_CALL_ERROR:
                    case CONF_DISABLE_SPEAK_ERROR:
                    case CONF_ENABLE_SPEAK_ERROR:
                    case CONF_HANGUP_ERROR:
                    case CONF_DEL_ERROR:
                    case CONF_EDIT_ERROR:
                        // The cast requires the hosting activity to be a ConfOperationActivity.
                        ConfOperationActivity activity = (ConfOperationActivity) mContext.getActivity();
                        activity.mDelMember = "";//操作失败，不精确定位到那个与会者
                        Toast.makeText(mContext.getActivity(), tip, Toast.LENGTH_SHORT).show();
                        // Redraws the grid from the current list after a failed operation.
                        notifyDataSetChanged();
                        break;
                    // Delete success clears the activity's target, removes the member by number in
                    // the manager and has the fragment refresh its member list; edit success and 0
                    // fall through with nothing beyond the dismissed dialog.
                    case CONF_DEL_SUCCESS:
                        ((ConfOperationActivity) mContext.getActivity()).mDelMember = "";//清空定位数据
                        mCoreService.getConferenceManager().removeMember(mCallMemberPhoneNum);
                        mContext.refreshConfCtrlMembers(true);//同步更新View
                        break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new DoingDialog();
            mDialog.setTitle(mRes.getString(R.string.conf_ctrl_doing_title));
            mDialog.setTip(mRes.getString(R.string.sending_request));
            mDialog.show(mContext.getActivity().getSupportFragmentManager(), "confCtrlDoingDialog");
        }
    }

}
