/*
 * Drives the in-conference screen inside ConfOperationActivity: a timer, a grid of member tiles,
 * and hang-up, mute and speaker buttons. Members can also be switched between an app (SIP) call
 * and a phone call, muted, hung up or removed. Lifecycle order matters: onActivityCreated fetches
 * the service managers from the host activity, then binds views, then wires the in-conference
 * listeners. Most actions go through the remote IConferenceManager and ISipPhoneManager
 * interfaces, and their RemoteExceptions are printed rather than propagated. State is shared with
 * the activity through its public flags and the member list; hang-ups finish through a FINISHCONF
 * message to handleMessage.
 */
package com.renlelia.qixin.ui.conference;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.CallProximityManager;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.adapter.ConfMemberGridAdapter;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.MyGridView;
import com.renlelia.qixin.ui.widget.SubMenuPopupWindow;
import com.renlelia.qixin.utils.DensityUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Receives its own WeakHandler messages through handleMessage, so conference teardown runs as a
 * separate message after the click that started it has returned.
 */
public class ConfControlFragment extends JeFragment implements WeakHandler.IHandler {

    public static final String TAG = ConfControlFragment.class.getSimpleName();

    /**
     * Bundle key under which getInstance stores the core service binder for API 18 and above.
     */
    private static final String CORE_SERVICE = "core_service";

    private ConfOperationActivity mContext;
    private Resources mRes;
    private JeRecyclerBottomSheetDialog mCallDialog;
    /**
     * Single item list reused by both bottom-sheet menus; every menu build clears and refills it,
     * and click listeners index into it by the clicked position.
     */
    private List<JeRecyclerBottomSheetDialog.BaseMenuItem> mMenuList = new ArrayList<JeRecyclerBottomSheetDialog.BaseMenuItem>();
    private IConferenceManager mConferenceManager;
    protected ICoreService mCoreService;
    private IXmppConnection mXmppConnection;
    /**
     * Conference supplied by getInstance; only read for the dial-in tip when mViewMode is 4,
     * otherwise the activity's ConferenceProperty is used.
     */
    private Conference mConference;
    private ConferenceProperty mProperty;
    private ISipPhoneManager mSipPhoneManager;
    private LinearLayout mBackToMainLayout;
    private Chronometer mChronometer;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private KeyguardManager mKeyguardManager;
    private ImageView mConfHandUpBtn;
    private ImageView mConfMuteBtn;
    private ImageView mConfLoudBtn;
    private MyGridView mConfCtrlGridView;
    private ConfMemberGridAdapter mConfMemberGridAdapter;
    /**
     * Backing list of the member grid; grid positions map straight to indexes here, including a
     * possible "add_btn" pseudo-member that stands for the add tile.
     */
    private List<ConfMemberInfo> mConfMembersList;
    /**
     * Bare JID of the conference chairman, compared with mBaseUser to set isChairMan and to single
     * out the chairman's tile.
     */
    private String mChairMan = "";
    private JeRecyclerBottomSheetDialog.BaseMenuItem mConfNameItem;
    private JeRecyclerBottomSheetDialog.BaseMenuItem mChangeConfWayItem;
    private JeRecyclerBottomSheetDialog.BaseMenuItem mGSMConfWayItem;
    private JeRecyclerBottomSheetDialog.BaseMenuItem mDeleteMemberItem;
    /**
     * Grid index saved when a member menu is opened, because the menu's own click callback
     * receives a menu position under the same parameter name.
     */
    private int clickPosition;
    /**
     * Bare JID of the logged-in user, used to find this user's own entry in the member list.
     */
    private String mBaseUser = "";
    /**
     * Set once in initViews; it gates the control menu, the add tile, the confirm-before-finish
     * dialog and which tiles open a menu.
     */
    private boolean isChairMan = false;
    private LinearLayout mConfCtrlMenu;

    /**
     * Kept as a field so its own button listeners can dismiss it.
     */
    private Dialog finishConfDialog = null;
    private Dialog tipsDialog = null;

    private CallProximityManager mProximityManager;
    private AudioManager mAudioManager;
    private TextView mConfTip;
    private RelativeLayout mConfTipsLayout;
    private ImageView mConfTips1, mConfTips2, mRejectCallTips;

    /**
     * Message code that triggers teardown in handleMessage; the senders below use the literal 304,
     * which equals this value.
     */
    private final static int FINISHCONF = 304;
    /**
     * View mode passed in by getInstance; it is forwarded to the grid adapter, and the value 4
     * switches the tip text to use mConference.
     */
    private int mViewMode;

    /**
     * Delivers messages posted by the hang-up paths back to handleMessage on this fragment.
     */
    private WeakHandler mHandler = new WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Teardown for FINISHCONF: restore the keyguard first, redraw the grid without re-sorting,
        // then let the activity finish its hang-up handling.
        switch (msg.what) {
            case FINISHCONF:
                reenableKeyguard();
                refreshConfCtrlMembers(false);
                mContext.hangUpSucc();
                break;
        }
    }

    /**
     * Replaces the list reference only; an adapter that already exists keeps the list it was built
     * with until onResume builds a new one.
     */
    public void setmConfMembersList(List<ConfMemberInfo> mConfMembersList) {
        this.mConfMembersList = mConfMembersList;
    }

    /**
     * Only stores the service below API 18; on newer platforms the argument is ignored and
     * onActivityCreated reads the service from the arguments binder instead.
     */
    public void setCoreService(ICoreService mCoreService) {
        if (Build.VERSION.SDK_INT < 18) {
            this.mCoreService = mCoreService;
        }
    }

    /**
     * Builds the fragment with its data set straight on fields. Only the core service goes through
     * the arguments Bundle, and only on API 18 or newer, because Bundle.putBinder exists from that
     * level on.
     */
    public static ConfControlFragment getInstance(ICoreService coreService, List<ConfMemberInfo> confMembersList, String chairMan, int viewMode, Conference confControlFragmentConference) {
        ConfControlFragment confControlFragment = new ConfControlFragment();
        confControlFragment.mConfMembersList = confMembersList;
        confControlFragment.mChairMan = chairMan;
        confControlFragment.mViewMode = viewMode;
        confControlFragment.mConference = confControlFragmentConference;

        Bundle args = new Bundle();
        // For example, on API 21 the binder is put into the Bundle and converted back in
        // onActivityCreated; on API 16 setCoreService stores the interface directly.
        if (Build.VERSION.SDK_INT >= 18) {
            args.putBinder(CORE_SERVICE, coreService.asBinder());
        } else {
            confControlFragment.setCoreService(coreService);
        }
        confControlFragment.setArguments(args);
        return confControlFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStatem) {
        View view = inflater.inflate(R.layout.conf_ctrl_layout, null);
        return view;
    }

    /**
     * Resolves the host activity and resources, then runs three steps in a fixed order:
     * initOnService, initViews, buildInConferenceView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = (ConfOperationActivity) getActivity();
        mRes = mContext.getResources();

        // The check mirrors getInstance, so the binder is only unpacked where it was packed.
        if (getArguments() != null && Build.VERSION.SDK_INT >= 18) {
            mCoreService = ICoreService.Stub.asInterface(getArguments().getBinder(CORE_SERVICE));
        }

        // initOnService must run first, because buildInConferenceView uses the audio and proximity
        // managers it fetches. initViews must come before buildInConferenceView, which uses the
        // grid adapter that initViews creates.
        initOnService();
        initViews();
        buildInConferenceView();
    }

    /**
     * Re-reads the member list from the activity on each resume and makes sure the "add_btn" tile
     * exists only for the chairman, then rebuilds the grid adapter and resumes proximity tracking.
     */
    @Override
    public void onResume() {
        super.onResume();
        mConfMembersList = mContext.getConfMembersList();
        // A non-chairman must not see the add tile, so every entry whose JID is "add_btn" is
        // collected and removed. Collecting first avoids changing the list while iterating over
        // it.
        if (!isChairMan) {
            List<ConfMemberInfo> delList = new ArrayList<ConfMemberInfo>();
            for (ConfMemberInfo confMemberInfo : mConfMembersList) {
                if (confMemberInfo.getJid().equals("add_btn")) {
                    delList.add(confMemberInfo);
                }
            }
            if (delList != null && !delList.isEmpty()) {
                mConfMembersList.removeAll(delList);
            }
        } else {
            // For the chairman, a fresh "add_btn" entry is appended only when the scan below finds
            // no existing "add_btn" JID, so repeated resumes keep just one add tile.
            ConfMemberInfo addBtn = new ConfMemberInfo();
            addBtn.setJid("add_btn");
            boolean isContainAddBtn = false;
            if (addBtn != null) {
                mConfMembersList.remove(addBtn);
                for (ConfMemberInfo info : mConfMembersList) {
                    if (info.getJid().equals("add_btn")) {
                        isContainAddBtn = true;
                        break;
                    } else {
                        isContainAddBtn = false;
                    }
                }
                // The scan breaks on the first match, so isContainAddBtn is true exactly when some
                // entry has the "add_btn" JID.
                if (!isContainAddBtn) {
                    mConfMembersList.add(addBtn);
                }
            }
        }

        // A new adapter is built over the list just adjusted above, with its delete buttons
        // removed, and attached to the grid.
        if (mConfCtrlGridView != null) {
            mConfMemberGridAdapter = new ConfMemberGridAdapter(this, mConfMembersList, mCoreService, mViewMode, mChairMan);
            mConfMemberGridAdapter.removeDelBtn();
            mConfCtrlGridView.setAdapter(mConfMemberGridAdapter);
        }

        // Proximity tracking is started here on every resume and also in buildInConferenceView.
        if (mProximityManager != null) {
            mProximityManager.startTracking();
        }
    }

    /**
     * Paints the host activity's status bar black.
     */
    @Override
    protected void onUserVisible() {
        super.onUserVisible();

        ((ConfOperationActivity) getActivity()).setStatusBarColor(getActivity().getResources().getColor(R.color.black));
    }

    /**
     * Starts the timer, creates the grid adapter, binds the tip views and works out the chairman
     * role. It also builds an automatic call-way menu for this user and sets up the tips overlay,
     * the tick counter and the chairman's control popup.
     */
    @Override
    protected void initViews() {
        mChronometer = (Chronometer) getViewById(getView(), R.id.conf_ctrl_chronometer);
        // The chronometer is restarted from zero each time the views are initialised.
        setChronometerStart();

        // Created here and not in buildInConferenceView, because the own-member menu below may
        // call notifyDataSetChanged on it.
        mConfMemberGridAdapter = new ConfMemberGridAdapter(this, mConfMembersList, mCoreService, mViewMode, mChairMan);

        mBackToMainLayout = (LinearLayout) getViewById(getView(), R.id.back_to_main);
        mConfCtrlMenu = (LinearLayout) getViewById(getView(), R.id.conf_ctrl_menu);
        mConfTip = (TextView) getViewById(getView(), R.id.conf_ctr_tips);
        mConfTipsLayout = (RelativeLayout) getViewById(getView(), R.id.confcontroltips_layout);
        mConfTips1 = (ImageView) getViewById(getView(), R.id.confcontrol_tips);
        mConfTips2 = (ImageView) getViewById(getView(), R.id.confcontrol_tips2);
        mRejectCallTips = (ImageView) getViewById(getView(), R.id.reject_call_tips);


        try {
            // Smack's parseBareAddress drops the resource part of the JID, for example
            // "user@host/res" becomes "user@host", so it can be compared with the bare JIDs in the
            // member list.
            mBaseUser = StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
            // isChairMan is decided here, so it is still false during any earlier use of the
            // field.
            isChairMan = mBaseUser.equals(mChairMan);
            mConfCtrlMenu.setVisibility(isChairMan ? View.VISIBLE : View.GONE);

            // Looks for this user's own entry; for each entry with matching JID and a phone status
            // other than 3, -1 or 2, a call-way bottom sheet is built and shown at once.
            for (ConfMemberInfo info : mConfMembersList) {
                if (info.getJid().equals(mBaseUser)) {
                    if (info.getPhone().getStatus() != 3 && info.getPhone().getStatus() != -1
                            && info.getPhone().getStatus() != 2) {
                        // Marks the activity as in a conference; the menu actions below only write
                        // the new number back locally while this flag is still true.
                        mContext.mIsInConference = true;
                        mMenuList.clear();

                        // The dialog is created once and reused, so later menu builds only swap
                        // its adapter.
                        if (mCallDialog == null) {
                            mConfMemberGridAdapter.notifyDataSetChanged();
                            mCallDialog = new JeRecyclerBottomSheetDialog(mContext);
                        }

                        mConfNameItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.select_the_confway, R.color.sub_title_color, true);
                        mChangeConfWayItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.qixin_incall, R.color.signature_color);
                        mGSMConfWayItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.gsm_incall, R.color.signature_color);
                        mDeleteMemberItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel,
                                R.color.tips_red);

                        // Fixed layout of this menu: 0 title, 1 separator, 2 app call, 3
                        // separator, 4 phone call, 5 wide separator, 6 cancel. The switch below
                        // relies on these indexes.
                        mMenuList.add(mConfNameItem);
                        mMenuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
                        mMenuList.add(mChangeConfWayItem);
                        mMenuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
                        mMenuList.add(mGSMConfWayItem);
                        mMenuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
                        mMenuList.add(mDeleteMemberItem);

                        // Handles a tap on the own-member menu by index. Index 0 is a no-op, 2
                        // switches to an app call, 4 to a phone call and 6 just closes. Any other
                        // index, including the separators at 1, 3 and 5, throws
                        // IllegalArgumentException.
                        JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener clickListener = new JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                switch (position) {
                                    case 0:
                                        break;
                                    case 2:
                                        //首先要取消对话框
                                        if (mCallDialog.isShowing()) {
                                            mCallDialog.dismiss();
                                        }
                                        // The label is checked again as well as the index, so the
                                        // action only runs when slot 2 really holds the app-call
                                        // item.
                                        if (((JeRecyclerBottomSheetDialog.TextMenuItem) mMenuList.get(position)).getTextResId() == R.string.qixin_incall) {
                                            // Uses the member's SIP account, or, when it is empty,
                                            // the account that the vCard helper finds for the JID.
                                            String sipAccount = info.getSip();
                                            if (TextUtils.isEmpty(sipAccount)) {
                                                sipAccount = VcardHelper
                                                        .getHelperInstance(mContext)
                                                        .getSipAccountByJid(info.getJid());
                                            }

                                            // Participator gets the current SIP and phone number
                                            // plus the new target number as its last argument; the
                                            // conference manager uses it to redial the member.
                                            Participator participator = new Participator(info
                                                    .getSip(), info.getPhone().getPhoneNum(),
                                                    info.getName(), info.getMail(), sipAccount);

                                            try {
                                                // Flags the SIP manager that this user is rejoining
                                                // before the redial request is made.
                                                mSipPhoneManager.setReJionConf(true);
                                                // The local phone number only changes after the
                                                // remote call reports success and the conference is
                                                // still active; otherwise the tile keeps its old
                                                // number.
                                                if (mConferenceManager.editMemberCallNumber(participator)) {
                                                    //判断会议是否已经结束
                                                    if (mContext.mIsInConference) {
                                                        info.getPhone().setPhoneNum(sipAccount);
                                                    }
                                                }
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                    // Phone-call switch: the target number is the member's mobile
                                    // if set, otherwise the current phone number.
                                    case 4:
                                        if (mCallDialog.isShowing()) {
                                            mCallDialog.dismiss();
                                        }

                                        if (((JeRecyclerBottomSheetDialog.TextMenuItem) mMenuList.get(position)).getTextResId() == R.string.gsm_incall) {
                                            String phoneNum = "";
                                            if (TextUtils.isEmpty(info.getMobile())) {
                                                phoneNum = info.getPhone().getPhoneNum();
                                            } else {
                                                phoneNum = info.getMobile();
                                            }

                                            // Last fallback: the work cell number stored in the
                                            // vCard for this JID.
                                            if (TextUtils.isEmpty(phoneNum)) {
                                                phoneNum = VcardHelper.getHelperInstance(mContext).getWorkCellByJid(info.getJid());
                                            }

                                            // Same request shape as the app-call case, with the
                                            // phone number as the new target.
                                            Participator participator = new Participator(info.getSip(), info.getPhone().getPhoneNum(), info.getName(), info.getMail(), phoneNum);
                                            try {
                                                if (mConferenceManager.editMemberCallNumber(participator)) {
                                                    if (mContext.mIsInConference) {
                                                        info.getPhone().setPhoneNum(phoneNum);
                                                    }
                                                }
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                    // The cancel item only closes the sheet.
                                    case 6:
                                        if (mCallDialog.isShowing()) {
                                            mCallDialog.dismiss();
                                        }
                                        break;
                                    default:
                                        throw new IllegalArgumentException("no such type");
                                }
                            }
                        };

                        // The adapter renders mMenuList and reports taps back by list index to
                        // clickListener.
                        JeRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new JeRecyclerBottomSheetDialog.BottomSheetAdapter<>(mContext, mMenuList, clickListener);
                        mCallDialog.setAdapter(adapter);
                        mCallDialog.show();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // When the chairman's own dial number (the first list entry) is a mobile number and no
        // call-way sheet was opened above, a one-button notice is shown instead.
        if (isChairMan) {
            //弹出提示对话框
            if (PhoneUtils.isMobileNumber(mConfMembersList.get(0).getPhone()
                    .getPhoneNum())) {
                // A non-null mCallDialog here means the own-member sheet was already shown, so the
                // notice is skipped to avoid stacking two dialogs.
                if (mCallDialog == null) {
                    tipsDialog = DialogUtils.showCommonDialog(getActivity(), mRes.getString(R.string.conf_call_tips), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (tipsDialog != null && tipsDialog.isShowing()) {
                                tipsDialog.dismiss();
                            }
                        }
                    });
                }
            }
        }

        // The first-use overlay is shown only while the saved flag is set and only to the
        // chairman.
        if (SharePrefUtils.getConfControlFlag(mContext)) {
            if (isChairMan) {
                mConfTipsLayout.setVisibility(View.VISIBLE);
                mConfTips1.setVisibility(View.VISIBLE);
            }
        }

        // Each tap clears the saved flag and steps the overlay forward: first tip to second tip,
        // then second tip to hidden. The flag is cleared on the first tap, so the overlay does not
        // come back on later screens.
        mConfTipsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharePrefUtils.saveConfControlFlagPreferece(mContext, false);
                if (mConfTips1.getVisibility() == View.VISIBLE) {
                    mConfTips1.setVisibility(View.GONE);
                    mConfTips2.setVisibility(View.VISIBLE);
                } else if (mConfTips2.getVisibility() == View.VISIBLE) {
                    mConfTips2.setVisibility(View.GONE);
                    mConfTipsLayout.setVisibility(View.GONE);
                }
            }
        });

        // Every tick adds one to the activity's conference duration counter; setChronometerStop
        // removes this listener, which stops the counting.
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                mContext.mConfChronometer++;
            }
        });

        // Builds the chairman's popup on each tap, with three actions: mute everyone, let everyone
        // speak, or finish the conference.
        mConfCtrlMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SubMenuPopupWindow menuWindow = new SubMenuPopupWindow(mContext);
                // advancedConfCtrl is passed 0 for mute-all and 1 for allow-all.
                menuWindow.addSubMenuItem(null, getResources().getString(R.string.conf_all_mute), new SubMenuPopupWindow.SubMenuClickListener() {
                    @Override
                    public void onClick() {
                        try {
                            mConferenceManager.advancedConfCtrl(0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                menuWindow.addSubMenuItem(null, getResources().getString(R.string.conf_all_speak), new SubMenuPopupWindow.SubMenuClickListener() {
                    @Override
                    public void onClick() {
                        try {
                            mConferenceManager.advancedConfCtrl(1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Finish-conference: marks the activity as finishing, clears the SIP manager's
                // conference-begun flag, then ends the conference, hangs up this member and the
                // SIP call, and posts FINISHCONF.
                menuWindow.addSubMenuItem(null, getResources().getString(R.string.finish_conf), new SubMenuPopupWindow.SubMenuClickListener() {
                    @Override
                    public void onClick() {
                        // The flag is set before any remote call, so it stays set even when those
                        // calls throw.
                        mContext.mIsFishConf = true;
                        try {
                            mSipPhoneManager.setBeginConf(false);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // A RemoteException at any step skips the remaining steps, and FINISHCONF
                        // is not posted.
                        try {
                            mContext.finishConf();
                            mConferenceManager.confMemberHangUp(mContext.getMemberId());
                            mSipPhoneManager.hangupCall(mContext.getCid());
                            Message msg = mHandler.obtainMessage();
                            msg.what = 304;
                            mHandler.sendMessage(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The popup's width is read before setWidth(400), so the horizontal offset uses
                // its original width, not 400.
                int xoffInPixels = menuWindow.getWidth();

                menuWindow.setWidth(400);
                // 显示窗口
                DisplayMetrics metric = new DisplayMetrics();
                mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);

                // The x offset pushes the popup toward the right edge. For example, on a 1080 px
                // wide screen with an original popup width of 300 px and 20 dp equal to 60 px, the
                // offset is 1080 - 300 - 60 = 720 px; it sits 10 px below the anchor.
                menuWindow.showAsDropDown(mConfCtrlMenu, metric.widthPixels - xoffInPixels + 0 - DensityUtils.dip2px(mContext, 20), 10);
            }
        });

    }


    /**
     * 打开会议面板
     */
    private void buildInConferenceView() {
        // Turns on the in-conference panel: back-to-main link, keyguard disabled, proximity
        // tracking, dial-in tip, earpiece audio and the listeners for the buttons and grid.
        JeLog.d(TAG, "show conferencing ");
        mBackToMainLayout.setVisibility(View.VISIBLE);
        mBackToMainLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mRejectCallTips.setVisibility(View.GONE);
                mContext.backToMain();
            }
        });

        mContext.hideActionBar();
        // Disables keyguard
        mKeyguardManager = (KeyguardManager) mContext.getSystemService(mContext.KEYGUARD_SERVICE);
        // The lock handle is kept in a field so reenableKeyguard can undo it on teardown or when
        // the view is destroyed.
        mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
        if (mKeyguardLock != null) {
            mKeyguardLock.disableKeyguard();
        }
        // Delete buttons are removed from the grid tiles while the conference is running.
        mConfMemberGridAdapter.removeDelBtn();
        // Depends on initOnService having already fetched the proximity manager from the activity.
        mProximityManager.startTracking();
        // In view mode 4 the dial-in wire number and conference id come from the supplied
        // Conference; in any other mode, or when it is null, they come from the activity's
        // ConferenceProperty.
        if (mViewMode == 4 && mConference != null) {
            mConfTip.setText(String.format(getResources().getString(R.string.other_conf_way), mConference.getConfWireNumber(), mConference.getConfId()));
        } else {
            mConfTip.setText(String.format(getResources().getString(R.string.other_conf_way), mContext.getProperty().getConfWireNum(), mContext.getProperty().getConfId()));
        }

        // The call starts on the earpiece; the loudspeaker button below switches the route through
        // the SIP manager.
        mAudioManager.setSpeakerphoneOn(false);

        mConfHandUpBtn = (ImageView) getViewById(getView(), R.id.conf_handup_btn);
        mConfLoudBtn = (ImageView) getViewById(getView(), R.id.conf_loud_btn);
        mConfMuteBtn = (ImageView) getViewById(getView(), R.id.conf_mute_btn);
        mConfCtrlGridView = (MyGridView) getViewById(getView(), R.id.conf_ctrl_gridview);
        // The grid uses the adapter from initViews; onResume later replaces it with a fresh one.
        mConfCtrlGridView.setAdapter(mConfMemberGridAdapter);

        // Hang-up button: records an analytics event, marks the activity as finishing, and clears
        // the SIP manager's conference-begun flag. The chairman is then asked whether to end the
        // whole conference, while other members leave at once.
        mConfHandUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(mContext, "FinishConfBtn");
                mContext.mIsFishConf = true;
                try {
                    mSipPhoneManager.setBeginConf(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Falls back to this user's memberId from the list when the activity has none
                // (-1); stays -1 if the user's JID is not in the list.
                int memberId = -1;
                for (ConfMemberInfo info : mConfMembersList) {
                    if (info.getJid().equals(mBaseUser)) {
                        memberId = info.getMemberId();
                        break;
                    }
                }
                // Both dialog listeners hang up this member's leg and the SIP call, then post
                // FINISHCONF; only the second one also calls mContext.finishConf to end the
                // conference itself.
                if (mChairMan != null && isChairMan) {
                    final int finalMemberId = memberId;
                    // The member id is copied into a final local so the anonymous listeners can
                    // capture it.
                    finishConfDialog = DialogUtils.showCommonDialog(mContext, null, mContext.getResources().getString(R.string.conf_finish_tips),
                            mContext.getResources().getString(R.string.no), mContext.getResources().getString(R.string.yes),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (finishConfDialog != null && finishConfDialog.isShowing()) {
                                        finishConfDialog.dismiss();
                                    }
                                    try {
                                        // The activity's member id wins unless it is -1, for
                                        // example an activity id of 7 is used as is, while -1
                                        // falls back to the id found in the list.
                                        mConferenceManager.confMemberHangUp(mContext.getMemberId() == -1
                                                ? finalMemberId : mContext.getMemberId());
                                        mSipPhoneManager.hangupCall(mContext.getCid());
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    // The message is posted even after a RemoteException, so the
                                    // screen is torn down whatever happened on the service side.
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 304;
                                    mHandler.sendMessage(msg);
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Ends the conference before hanging up, unlike the first
                                    // listener.
                                    mContext.finishConf();
                                    try {
                                        mConferenceManager.confMemberHangUp(mContext.getMemberId() == -1 ? finalMemberId : mContext.getMemberId());
                                        mSipPhoneManager.hangupCall(mContext.getCid());
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 304;
                                    mHandler.sendMessage(msg);
                                }
                            });
                    finishConfDialog.show();
                } else {
                    // The guard only matters if a chairman dialog from an earlier tap is still on
                    // screen.
                    if (finishConfDialog != null && finishConfDialog.isShowing()) {
                        finishConfDialog.dismiss();
                    }
                    try {
                        mConferenceManager.confMemberHangUp(mContext.getMemberId() == -1 ? memberId : mContext.getMemberId());
                        mSipPhoneManager.hangupCall(mContext.getCid());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    Message msg = mHandler.obtainMessage();
                    msg.what = 304;
                    mHandler.sendMessage(msg);
                }
            }
        });

        // Toggles the activity's mute flag and sets the icon and the actual mute state to match.
        mConfMuteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mContext.mIsMute = !mContext.mIsMute;
                if (!mContext.mIsMute) {
                    mConfMuteBtn.setBackgroundResource(R.drawable.icon_callvoice_n);
                    mContext.mute(false);
                } else {
                    mConfMuteBtn.setBackgroundResource(R.drawable.icon_callvoice_s);
                    mContext.mute(true);
                }
            }
        });
        // Toggles the activity's speaker flag, sends it to the SIP manager and updates the icon;
        // the icon is updated even if the remote call throws.
        mConfLoudBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.mIsLound = !mContext.mIsLound;
                try {
                    mSipPhoneManager.setSpeakerMode(mContext.mIsLound);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (!mContext.mIsLound) {
                    mConfLoudBtn.setBackgroundResource(R.drawable.icon_callloudspeaker_n);
                } else {
                    mConfLoudBtn.setBackgroundResource(R.drawable.icon_callloudspeaker_s);
                }
            }
        });

        // Grid taps: the add tile opens the member picker. Other tiles open a member menu only
        // when the status is not 2 or -1 and the extra checks below pass.
        mConfCtrlGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rules for opening a menu: the chairman's tile also needs status not 3 and error
                // code 0, 1, 2, 3, 4 or 6. The chairman may open any such tile, while other users
                // may only open their own tile under those same stricter rules.
                if (mConfMembersList.get(position).getJid().equals("add_btn")) {
                    mContext.pickMember(true);
                } else if (mConfMembersList.get(position).getPhone().getStatus() != 2
                        && mConfMembersList.get(position).getPhone().getStatus() != -1
                        && (!mConfMembersList.get(position).getJid().equals(mChairMan)
                        || (mConfMembersList.get(position).getPhone().getStatus() != 3
                        && mConfMembersList.get(position).getPhone().getStatus() != -1
                        && mConfMembersList.get(position).getPhone().getStatus() != 2
                        && (mConfMembersList.get(position).getErrorCode() == 0 || mConfMembersList.get(position)
                        .getErrorCode() == 1 || mConfMembersList.get(position).getErrorCode() == 2 ||
                        mConfMembersList.get(position).getErrorCode() == 4 || mConfMembersList.get(position)
                        .getErrorCode() == 6 || mConfMembersList.get(position).getErrorCode() == 3)))
                        && (isChairMan
                        || (mConfMembersList.get(position).getJid().equals(mBaseUser)
                        && mConfMembersList.get(position).getPhone().getStatus() != 3
                        && mConfMembersList.get(position).getPhone().getStatus() != -1
                        && mConfMembersList.get(position).getPhone().getStatus() != 2
                        && (mConfMembersList.get(position).getErrorCode() == 0 || mConfMembersList.get(position)
                        .getErrorCode() == 1 || mConfMembersList.get(position).getErrorCode() == 2 ||
                        mConfMembersList.get(position).getErrorCode() == 4 || mConfMembersList.get(position)
                        .getErrorCode() == 6 || mConfMembersList.get(position).getErrorCode() == 3)))) {
                    //首先我们要去清空当前列表的菜单项的数据
                    mMenuList.clear();

                    try {
                        // Without a live XMPP connection the menu is not shown and a network error
                        // toast appears. If the connection check itself throws, the exception is
                        // printed and the menu is still built.
                        if (!mCoreService.getXmppConnection().isConnected()) {
                            Toast.makeText(mContext, getResources().getString(R.string.network_wrong), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Title row: the member's name, or the phone number when the name is empty.
                    mConfNameItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(!TextUtils.isEmpty(mConfMembersList.get(position).getName()) ?
                            mConfMembersList.get(position).getName() :
                            mConfMembersList.get(position).getPhone().getPhoneNum(), R.color.sub_title_color, true);
                    // Shared with the own-member sheet in initViews; created once and reused.
                    if (mCallDialog == null) {
                        mConfMemberGridAdapter.notifyDataSetChanged();
                        mCallDialog = new JeRecyclerBottomSheetDialog(mContext);
                    }

                    // Stored because the sheet callback below receives its own position argument,
                    // which hides this grid position.
                    clickPosition = position;
                    // For a member in status 3, the chairman gets speak/mute, hang-up and remove.
                    // Role 0 offers "speak" and any other role offers "mute", which matches the
                    // role values set by the actions below.
                    if (mConfMembersList.get(position).getPhone().getStatus() == 3 && isChairMan) {
                        int mChangeConfWayItemResId = mConfMembersList.get(position).getRole() == 0 ? R.string.conf_speak : R.string.conf_mute;
                        mChangeConfWayItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(mChangeConfWayItemResId, R.color.signature_color);
                        mGSMConfWayItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.call_btn_hangup, R.color.signature_color);
                        mDeleteMemberItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.remove_conf_member,
                                R.color.tips_red);
                    } else {
                        // A member with a mobile number and no SIP account gets only a plain call
                        // item and no app-call item.
                        if (PhoneUtils.isMobileNumber(mConfMembersList.get(position).getPhone().getPhoneNum()) && TextUtils.isEmpty(mConfMembersList.get(position).getSip())) {
                            mChangeConfWayItem = null;
                            mGSMConfWayItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.menu_call, R.color.signature_color);
                            mDeleteMemberItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.remove_conf_member,
                                    R.color.tips_red);
                        } else {
                            mChangeConfWayItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.qixin_incall, R.color.signature_color);
                            mGSMConfWayItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.gsm_incall, R.color.signature_color);
                            mDeleteMemberItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.remove_conf_member,
                                    R.color.tips_red);
                        }
                    }

                    // When another entry shares this JID but has a different number, that number
                    // decides which item to drop. A known SIP account drops the app-call item; any
                    // other number drops the phone-call item. Only the first such entry counts.
                    for (ConfMemberInfo info : mConfMembersList) {
                        //如果用户列表中存在JID相等但是，同时电话号码不相等
                        if (info.getJid().equals(mConfMembersList.get(position).getJid())) {
                            if (!info.getPhone().getPhoneNum().equals(mConfMembersList.get(position).getPhone().getPhoneNum())) {
                                if (VcardHelper.getHelperInstance(mContext).isSipAccountExist(info.getPhone().getPhoneNum())) {
                                    JeLog.d(TAG, "showInConferenceView menu ###1");
                                    mChangeConfWayItem = null;
                                } else {
                                    JeLog.d(TAG, "showInConferenceView menu ###2");
                                    mGSMConfWayItem = null;
                                }
                                break;
                            }
                        }
                    }

                    // A non-chairman whose own first-entry number is a mobile number loses the
                    // app-call item, gets a plain call item where a phone item remains, and sees
                    // "cancel" instead of "remove".
                    if (!isChairMan && PhoneUtils.isMobileNumber(mConfMembersList.get(0).getPhone().getPhoneNum())) {
                        JeLog.d(TAG, "showInConferenceView menu ###3");
                        mChangeConfWayItem = null;
                        if (mGSMConfWayItem != null) {
                            mGSMConfWayItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.menu_call, R.color.signature_color);
                        }

                        mDeleteMemberItem = JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel,
                                R.color.tips_red);
                    }

                    // Item positions now depend on which items are null, for example with no
                    // app-call item the list is title, separator, call, wide separator, delete. So
                    // the callback matches items by reference, not by index.
                    mMenuList.add(mConfNameItem);
                    mMenuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
                    // A separator goes between the two call items only when both exist.
                    if (mChangeConfWayItem != null) {
                        mMenuList.add(mChangeConfWayItem);
                        if (mGSMConfWayItem != null) {
                            mMenuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
                            mMenuList.add(mGSMConfWayItem);
                        }
                    } else {
                        if (mGSMConfWayItem != null) {
                            mMenuList.add(mGSMConfWayItem);
                        }
                    }

                    mMenuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
                    mMenuList.add(mDeleteMemberItem);

                    // Closes the sheet, then acts on the tapped item by comparing it with the
                    // current item fields and checking its label, on the member saved in
                    // clickPosition.
                    JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener clickListener = new JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            if (mCallDialog.isShowing()) {
                                mCallDialog.dismiss();
                            }

                            // Every item that can be tapped here is a text item; the title row has
                            // no matching branch and does nothing.
                            JeRecyclerBottomSheetDialog.BaseMenuItem menuItem = mMenuList.get(position);
                            int strId = ((JeRecyclerBottomSheetDialog.TextMenuItem) menuItem).getTextResId();
                            // Mute and speak only change the member's local role after the remote
                            // call returns true: disableSpeak sets role 0 and enableSpeak sets
                            // role 1.
                            if (menuItem == mChangeConfWayItem) {
                                if (strId == R.string.conf_mute) {
                                    Log.i(TAG, "------mute");
                                    try {
                                        // disableSpeak takes the member's name as well as the id;
                                        // enableSpeak takes the id alone.
                                        if (mConferenceManager.disableSpeak(mConfMembersList.get(clickPosition).getMemberId(),
                                                mConfMembersList.get(clickPosition).getName())) {
                                            mConfMembersList.get(clickPosition).setRole(0);
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else if (strId == R.string.conf_speak) {
                                    Log.i(TAG, "------speak");
                                    try {
                                        if (mConferenceManager.enableSpeak(mConfMembersList.get(clickPosition).getMemberId())) {
                                            mConfMembersList.get(clickPosition).setRole(1);
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else if (strId == R.string.qixin_incall) {
                                    Log.i(TAG, "------call");
                                    // Same app-call switch as in initViews, but it also works for
                                    // other members.
                                    final ConfMemberInfo info = mConfMembersList.get(clickPosition);
                                    String sipAccount = info.getSip();
                                    if (TextUtils.isEmpty(sipAccount)) {
                                        sipAccount = VcardHelper.getHelperInstance(mContext).getSipAccountByJid(info.getJid());
                                    }

                                    Participator participator = new Participator(info.getSip(), info.getPhone().getPhoneNum(), info.getName(), info.getMail(), sipAccount);
                                    try {
                                        // The rejoin flag is set only when the member being
                                        // switched is this user.
                                        if (info.getJid().equals(mBaseUser)) {
                                            mSipPhoneManager.setReJionConf(true);
                                        }
                                        // Local number updated only on success and while the
                                        // conference is still active.
                                        if (mConferenceManager.editMemberCallNumber(participator)) {
                                            //判断会议是否已经结束
                                            if (mContext.mIsInConference) {
                                                info.getPhone().setPhoneNum(sipAccount);
                                            }
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (menuItem == mGSMConfWayItem) {
                                // In the chairman's status-3 menu this slot is hang-up; otherwise
                                // it is a phone or plain call.
                                if (strId == R.string.call_btn_hangup) {
                                    Log.i(TAG, "------hangup");
                                    try {
                                        mConferenceManager.confMemberHangUp(mConfMembersList.get(clickPosition).getMemberId());
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                } else if (strId == R.string.gsm_incall || strId == R.string.menu_call) {
                                    Log.i(TAG, "------gsm");
                                    // Number chosen in order: mobile, then current phone number,
                                    // then the vCard work cell for the JID.
                                    final ConfMemberInfo info = mConfMembersList.get(clickPosition);

                                    String phoneNum = "";
                                    if (TextUtils.isEmpty(info.getMobile())) {
                                        phoneNum = info.getPhone().getPhoneNum();
                                    } else {
                                        phoneNum = info.getMobile();
                                    }

                                    // Only reached when both the mobile and the current phone
                                    // number are empty.
                                    if (TextUtils.isEmpty(phoneNum)) {
                                        phoneNum = VcardHelper.getHelperInstance(mContext).getWorkCellByJid(info.getJid());
                                    }

                                    Participator participator = new Participator(info.getSip(), info.getPhone().getPhoneNum(), info.getName(), info.getMail(), phoneNum);

                                    try {
                                        if (mConferenceManager.editMemberCallNumber(participator)) {
                                            if (mContext.mIsInConference) {
                                                info.getPhone().setPhoneNum(phoneNum);
                                            }
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The grid is redrawn only after a phone-slot action; the other
                                // branches leave it until the next refresh.
                                mConfMemberGridAdapter.notifyDataSetChanged();

                            } else if (menuItem == mDeleteMemberItem) {
                                // The delete slot may hold "cancel" for non-chairmen, in which
                                // case closing the sheet was the whole action.
                                if (strId == R.string.remove_conf_member) {
                                    Participator participatorDel = new Participator(mConfMembersList.get(clickPosition).getSip(),
                                            PhoneUtils.replaceSpecialNum(mConfMembersList.get(clickPosition).getPhone().getPhoneNum()),
                                            Utils.encodeEscapeString(mConfMembersList.get(clickPosition).getName()),
                                            Utils.encodeEscapeString(mConfMembersList.get(clickPosition).getMail()), "");
                                    List<Participator> list = new ArrayList<Participator>();
                                    list.add(participatorDel);
                                    try {
                                        // Removes one participator, with its number cleaned by
                                        // PhoneUtils and its name and mail escaped, from the
                                        // conference identified by its serial number passed as a
                                        // string.
                                        mConferenceManager.delMemberNumber(String.valueOf(mConferenceManager.getConfSN()), list);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    };

                    JeRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new JeRecyclerBottomSheetDialog.BottomSheetAdapter<JeRecyclerBottomSheetDialog.BaseMenuItem>(mContext, mMenuList, clickListener);
                    mCallDialog.setAdapter(adapter);
                    mCallDialog.show();
                }
            }

        });
    }

    /**
     * 显示拒绝来电提示
     */
    public void setRejectCallVisiable()
    {
        // Shows the rejected-call notice; tapping the back-to-main link hides it again.
        mRejectCallTips.setVisibility(View.VISIBLE);
    }

    /**
     * Setting the base to elapsedRealtime makes the display restart from zero; without a
     * chronometer nothing happens.
     */
    public void setChronometerStart() {
        if (mChronometer != null) {
            mChronometer.setVisibility(View.VISIBLE);
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();
        }
    }

    /**
     * Removing the tick listener first stops the activity's duration counter from growing while
     * the timer is hidden.
     */
    public void setChronometerStop() {
        if (mChronometer != null) {
            mChronometer.setOnChronometerTickListener(null);
            mChronometer.stop();
            mChronometer.setVisibility(View.GONE);
        }
    }

    /**
     * Sorting is done by the activity, and the adapter is then told to redraw; with no adapter yet
     * only the sort runs.
     */
    public void refreshConfCtrlMembers(boolean isSort) {
        if (isSort) {
            mContext.sortMembersList();
        }
        if (mConfMemberGridAdapter != null) {
            mConfMemberGridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A speakType of 1 puts the adapter into conference-mute display, and any other value clears
     * it, for example 0 means not muted.
     */
    public void changeSpeakAllow(int speakType) {
        mConfMemberGridAdapter.setConfMute(speakType == 1);
        mConfMemberGridAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the managers from the host activity; it must run after mContext is set in
     * onActivityCreated.
     */
    @Override
    protected void initOnService() {
        super.initOnService();
        mConferenceManager = mContext.getConferenceManager();
        mSipPhoneManager = mContext.getSipPhoneManager();
        mXmppConnection = mContext.getXmppConnection();
        mAudioManager = mContext.getAudiomanager();
        mProximityManager = mContext.getProximityManager();
    }

    /**
     * Restores the keyguard before the view goes away, so the lock taken in buildInConferenceView
     * is not left disabled.
     */
    @Override
    public void onDestroyView() {
        reenableKeyguard();
        super.onDestroyView();
    }

    /**
     * Clearing the field after re-enabling means a second call, for example FINISHCONF followed by
     * onDestroyView, does nothing.
     */
    private void reenableKeyguard() {
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
    }

}
