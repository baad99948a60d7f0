/*
 * Drives the conference screen through three frames (history, confirmation before start, and
 * in-call control), each filled by its own fragment, and all working over one shared member list.
 * onCreate reads the view mode and serial extras and binds the core service. Only when that bind
 * completes does MyServiceConnection call initOnService to fetch the remote managers, build the
 * fragments and show the frame the mode selects. Service listeners and the AsyncTasks run off the
 * main thread and often report through numbered messages to mHandler, which shows toasts,
 * refreshes lists and finishes the activity on the main thread. The member list also carries
 * placeholder entries whose jids are add_btn and del_btn; member loops skip them and the sort
 * methods keep them at the end.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Participator;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.conference.ConfConfirmFragment;
import com.renlelia.qixin.ui.conference.ConfControlFragment;
import com.renlelia.qixin.ui.conference.ConfHistoryFragment;
import com.renlelia.qixin.ui.dialog.ConfirmDialogClickListener;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.ui.dialog.DoneDialog;
import com.renlelia.qixin.ui.dialog.WarningDialog;
import com.renlelia.qixin.ui.listener.ConferenceCallListener;
import com.renlelia.qixin.ui.listener.ConferenceListener;
import com.renlelia.qixin.ui.listener.ConferenceOverListener;
import com.renlelia.qixin.ui.listener.ConnectionListener;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.widget.SubMenuPopupWindow;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DensityUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.StringUtils;

/**
 *         电话会议界面：会议历史、确认参会人与会议中控制
 */
@SuppressLint("NewApi")
public class ConfOperationActivity extends JeActivity implements ConfirmDialogClickListener, View.OnClickListener {

    private static final String TAG = ConfOperationActivity.class.getSimpleName();
    private IXmppConnection mXmppConnection;
    /**
     * Each listener is held in a field rather than created at registration time, so onDestroy can
     * hand the very same instance to the remove call that matches the add call in initOnService.
     */
    private ConnectionListener mConnectionListener = new MyConnectionListener();
    private ConferenceListener mConferenceListener = new MyConferenceListener();
    private ConferenceOverListener mConferenceOverListener = new MyConferenceOverListener();
    private ConferenceCallListener mConferenceCallListener = new MyConferenceCallListener();
    // 音频管理
    private AudioManager mAudioManager;
    // 耳机插拔广播
    private BroadcastReceiver mHeadSetPlugReceiver;
    // 联系人、会议与电话服务
    private IContactManager mContactManager;
    private IConferenceManager mConferenceManager;
    private ISipPhoneManager mSipPhoneManager;
    private CallProximityManager mProximityManager;
    private ICoreService mCoreService;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    // 通用资源
    private Resources mRes;
    // 会议属性
    private ConferenceProperty mProperty;
    public static final String IS_FROM_HISTORY = "is_from_history";
    // 查询会议成员
    private GetConfMembersTask mConfMembersTask = new GetConfMembersTask();
    // 接收的会议信息
    private Conference mConference = null;
    /**
     * Values carried by the FLAG_VIEW_MODE extra. onServiceConnected adds a fragment only for
     * HISTORY, CONFIRM and INCALL; any other value, including the -1 default in onCreate, leaves
     * the frames as the layout defines them. CallBackTask switches the mode to REJOIN at run time.
     */
    public static final int CONF_VIEW_STATUS_HISTORY = 0;
    public static final int CONF_VIEW_STATUS_IN = 1;
    public static final int CONF_VIEW_STATUS_JOIN = 2;
    public static final int CONF_VIEW_STATUS_CONFIRM = 3;
    public static final int CONF_VIEW_STATUS_INCALL = 4;
    public static final int CONF_VIEW_STATUS_REJOIN = 5;
    public static final String PICK_FROM_WHERE = "pick_from_where";
    /**
     * Stays -1 until onCreate reads the extra, and is compared against the CONF_VIEW_STATUS
     * constants by the service callbacks, endConfSucc and the key handling.
     */
    private int mViewMode = -1;
    /**
     * Call id passed to answerCall and hangupCall. It comes from the cid extra in the in-call or
     * list path of initOnService, and is overwritten by onConferenceCall before message 301 is
     * posted, so the handler answers the newest call.
     */
    private int mCid;
    // 会议主持人的名片
    private Vcard mChairmanVcard;
    /**
     * Both task fields are kept only so onDestroy can cancel whichever one is still running;
     * beginConf and finishConf create a fresh instance each time because an AsyncTask can be
     * executed once.
     */
    private AsyncTask<Integer, Integer, Boolean> mBeginConfAsyncTask;
    private AsyncTask<Integer, Integer, Boolean> mFinishConfAsyncTask;
    private Dialog mProgressDialog;
    private final ServiceConnection mServiceConnection = new MyServiceConnection();
    /**
     * True only while a bindService call has succeeded and not yet been undone, so onDestroy
     * unbinds only a live binding and onResume knows when to retry.
     */
    private boolean mBinded = false;
    private RelativeLayout mConfActionBar;
    private FrameLayout mConfConfirmFrame;
    private FrameLayout mConfHistoryFrame;
    private FrameLayout mConfControlFrame;
    private TextView mConfHeadTitleText;
    private ConfConfirmFragment mConfConfirmFragment;
    private ConfHistoryFragment mConfHistoryFragment;
    private ConfControlFragment mConfControlFragment;
    private DoingDialog mDoingDialog;
    private DoneDialog mDoneDialog;
    /**
     * 会议结束时需要使用到的属性
     */
    private boolean mFinishFlag = false;
    /**
     * Non-null while the conference notification may still need cancelling. hangUpSucc, message
     * 302 and onDestroy each cancel the notification and then null this field, so whichever runs
     * first does the cancel and the later ones skip it.
     */
    private ResidentInfo mResidentInfo = new ResidentInfo();
    /**
     * Read from the intent only in history mode. When true, initOnService takes the same setup
     * path as a live call and may load the members from the server instead of the local list.
     */
    private boolean isFromConfList = false;
    /**
     * One explicit-component intent for the core service in this app's package, shared by the bind
     * in onCreate and the retry in onResume so both bind to the same component.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    // 绑定核心服务的Intent
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    /*************************** 会议活动的生命历程 *********************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the core service is not running, the activity hands off to WelcomeActivity and
        // returns before setContentView, so no view, receiver or binding is set up for this
        // instance.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "[Conference Log] onCreate ");
        if (!JeApplication.isCoreServiceRunning(this)) {
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
            return;
        }
        setContentView(R.layout.activity_conf_operation);
        mRes = getResources();
        // The -1 default matches no view-mode branch in onServiceConnected, so an intent without
        // this extra shows no fragment.
        mViewMode = getIntent().getIntExtra(FLAG_VIEW_MODE, -1);
        mConfSN = getIntent().getStringExtra("conf_serial");
        mConfId = getIntent().getStringExtra("conf_id");
        JeLog.d(TAG, "[Conference Log] onCreate mViewMode " + mViewMode + " mConfSN " + mConfSN
                + " mConfId " + mConfId);
        // Binding is asynchronous: every view, fragment and listener setup waits for
        // onServiceConnected. BIND_ADJUST_WITH_ACTIVITY lets the service's priority follow this
        // activity's visibility.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_ADJUST_WITH_ACTIVITY);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The receiver is registered for headset plug broadcasts here and unregistered as the last
        // step of onDestroy.
        mHeadSetPlugReceiver = new HeadSetPlugListenner();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(mHeadSetPlugReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 设置Application当前的Activity
        JeApplication.mNeed2Activity = 2;
        // Retries only when the onCreate bind returned false; a successful retry leads to
        // onServiceConnected and the whole setup runs from there.
        if (!mBinded) {
            JeLog.d(TAG, "onResume, will reset Listener");
            mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection,
                    BIND_ADJUST_WITH_ACTIVITY);
        }
        JeLog.d(TAG, "onResume, will set SpeakerphoneOn " + mIsSpeakerOn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts the XMPP keepalive back to the normal interval, undoing the in-conference interval
        // set by initOnService or by message 201.
        JeLog.d(TAG, "onDestory");
        // 恢复正常心跳间隔
        SmackConfiguration.setKeepAliveInterval(Constant.keepAliveIntervalNormal);
        // 清除Application当前的Activity
        JeApplication.mNeed2Activity = 0;
        // 清除当前通话
        try {
            if (mSipPhoneManager != null) {
                mSipPhoneManager.setCurrentCall();
            }
        } catch (RemoteException e3) {
            e3.printStackTrace();
        }
        // 取消查询会议成员的异步任务
        if (mConfMembersTask != null) {
            mConfMembersTask.cancel(true);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // 清除会议进行中的通知
        if (mResidentInfo != null) {
            mResidentInfo.setGeneralInfo();
            // Uses the same notification id as the cancels in hangUpSucc and in message 302, so
            // whichever path runs first removes the in-call notification.
            NotificationUtils.cancelNotificationForCall(21467,
                    ConfOperationActivity.this);
            mResidentInfo = null;
        }
        try {
            // Resets the service-side conference state: the begin flag, an empty serial, and
            // version -1. With version -1, the next conference's first status notification passes
            // the version >= check in onConfMemberStatusNty whatever its version, for example 0.
            if (mCoreService != null && mCoreService.getSipPhoneManager() != null) {
                mCoreService.getSipPhoneManager().setBeginConf(false);
            }
            if (mConferenceManager != null) {
                mConferenceManager.setConfSN("");
                mConferenceManager.setVersion(-1);
            }
        } catch (RemoteException e2) {
            e2.printStackTrace();
        }
        // 1.结束会议的变量重置
        // 2.非结束会议变量重置
        if (mFinishFlag) {
            mFinishFlag = false;
            return;
        }
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
        if (mProximityManager != null) {
            mProximityManager.stopTracking();
        }
        if (mBeginConfAsyncTask != null && !mBeginConfAsyncTask.isCancelled()) {
            mBeginConfAsyncTask.cancel(true);
        }
        if (mFinishConfAsyncTask != null && !mFinishConfAsyncTask.isCancelled()) {
            mFinishConfAsyncTask.cancel(true);
        }
        try {
            // 移除服务上的监听
            if (mConferenceManager != null) {
                mConferenceManager.clearModifyNameList();
                mConferenceManager.removeConferenceListener(mConferenceListener);
                mConferenceManager.removeConferenceOverListener(mConferenceOverListener);
            }
            // clearCheck runs before the manager fields are nulled a few lines down, because it
            // does nothing unless mContactManager, mConferenceManager and mConfMembersList are all
            // non-null.
            clearCheck();
            if (mXmppConnection != null) {
                mXmppConnection.removeConnectionListener(mConnectionListener);
            }
            if (mSipPhoneManager != null) {
                mSipPhoneManager.removeConferenceCallListener(mConferenceCallListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Nulling the managers makes later null-checked calls, such as the one in
        // queryMemeberStatus, return early instead of reaching the service.
        mConfMembersList = null;
        mConferenceManager = null;
        mContactManager = null;
        if (mBinded) {
            unbindService(mServiceConnection);
            mBinded = false;
        }
        // Catching IllegalArgumentException covers a receiver that is not registered at this
        // point.
        try {
            unregisterReceiver(mHeadSetPlugReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Proximity tracking stops whenever the screen is paused.
        if (mProximityManager != null) {
            mProximityManager.stopTracking();
        }
    }

    public boolean mIsSpeakerOn = true;

    /**
     * 设置是否打开免提
     * 
     * @param isSpeakerOn
     */
    public void setSpeakerState(boolean isSpeakerOn) {
        // Only stores the flag; onResume logs it.
        mIsSpeakerOn = isSpeakerOn;
    }

    /*************************************** 初始化视图 **************************************************/
    @Override
    protected void initViews() {
        // Looks up the frames, then makes sure the list holds one add_btn and one del_btn
        // placeholder, appending each at the end when missing.
        mConfActionBar = (RelativeLayout) getViewById(R.id.conf_actionbar);
        mConfConfirmFrame = (FrameLayout) getViewById(R.id.conf_confirm_frame);
        mConfHistoryFrame = (FrameLayout) getViewById(R.id.conf_history_frame);
        mConfControlFrame = (FrameLayout) getViewById(R.id.conf_control_frame);
        // The flag is set true and the loop breaks on a match, and is reset to false for every
        // non-matching entry, so after a full pass it tells whether add_btn was found. On an empty
        // list the body never runs and the flag keeps the value from an earlier scan.
        for (ConfMemberInfo confInfo : mConfMembersList) {
            if (confInfo.getJid().equals("add_btn")) {
                isContainAddBtn = true;
                break;
            }
            isContainAddBtn = false;
        }
        if (!isContainAddBtn) {
            ConfMemberInfo c = new ConfMemberInfo();
            c.setJid("add_btn");
            mConfMembersList.add(c);
        }
        for (ConfMemberInfo confInfo : mConfMembersList) {
            if (confInfo.getJid().equals("del_btn")) {
                isContainDelBtn = true;
                break;
            }
            isContainDelBtn = false;
        }
        if (!isContainDelBtn) {
            ConfMemberInfo c = new ConfMemberInfo();
            c.setJid("del_btn");
            mConfMembersList.add(c);
        }
        // The title is the nickname of entry 0 plus the default title suffix. onServiceConnected
        // runs sortMembersList first, so entry 0 is the chairman when found. get(0) cannot fail
        // because the placeholders were just ensured.
        mConfHeadTitleText = (TextView) getViewById(R.id.titleText);
        mConfHeadTitleText.setText(VcardHelper.getHelperInstance(this)
                .getNickNameByJid(mConfMembersList.get(0).getJid())
                + getResources().getString(R.string.conf_default_title_name));

        // Both header buttons route to onClick; the more button is made visible here, and history
        // mode hides it again after this call.
        getViewById(R.id.tab_back).setOnClickListener(this);
        getViewById(R.id.tab_more).setOnClickListener(this);
        getViewById(R.id.tab_more).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initActionBar() {
        // The toolbar becomes the support action bar, and the custom conf_actionbar view is
        // stretched to match it.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        enforceCustomViewMatchActionbar(findViewById(R.id.conf_actionbar));
    }

    @Override
    protected void setListeners() {

    }

    /*************************************** 会议View接口：获取会议数据 **************************************************/

    /**
     * 获取会议服务
     * 
     * @return
     */
    public IConferenceManager getConferenceManager() {
        return mConferenceManager;
    }

    /**
     * 获取电话服务
     * 
     * @return
     */
    public ISipPhoneManager getSipPhoneManager() {
        return mSipPhoneManager;
    }

    /**
     * 获取通信连接服务
     * 
     * @return
     */
    public IXmppConnection getXmppConnection() {
        return mXmppConnection;
    }

    /**
     * 获取距离感应管理对象
     * 
     * @return
     */
    public CallProximityManager getProximityManager() {
        return mProximityManager;
    }

    /**
     * 获取音频管理对象
     * 
     * @return
     */
    public AudioManager getAudiomanager() {
        return mAudioManager;
    }

    /**
     * 获取会议成员列表
     * 
     * @return
     */
    public List<ConfMemberInfo> getConfMembersList() {
        return mConfMembersList;
    }

    public int getCid() {
        return mCid;
    }

    public int getMemberId() {
        return mMemberId;
    }

    /**
     * 获取会议属性
     * 
     * @return
     */
    public ConferenceProperty getProperty() {
        return mProperty;
    }

    // Action Bar
    // -----------------------------------------------------------------------------------------

    public void hideActionBar() {
        if (mConfActionBar != null) {
            mConfActionBar.setVisibility(View.GONE);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    /******************************* 回调方法接口块 ****************************************/
    public void restartConf() {
        // Switches to the confirmation frame and attaches the confirm fragment, then qualifies
        // member jids before re-running initViews and refreshing the fragment.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction confirmTransaction = fm.beginTransaction();
        mConfConfirmFrame.setVisibility(View.VISIBLE);
        mConfHistoryFrame.setVisibility(View.GONE);
        mConfControlFrame.setVisibility(View.GONE);
        confirmTransaction.add(R.id.conf_confirm_frame, mConfConfirmFragment);
        confirmTransaction.commit();
        try {
            // Each jid not already containing the XMPP service name gets "@" plus that name
            // appended, so a jid "1001" becomes "1001@" followed by the service name, while an
            // already qualified jid is left unchanged.
            String xmppServiceName = mCoreService.getXmppConnection().getServiceName();
            for (ConfMemberInfo info : mConfMembersList) {
                if (!info.getJid().contains(xmppServiceName))
                    info.setJid(info.getJid() + "@" + xmppServiceName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // initViews runs again to ensure the placeholders and reset the title after the jids have
        // changed.
        initViews();
        // 刷新对应的成员
        mConfConfirmFragment.refreshConfirmConfInfoMembers();
    }

    public void backToMain() {
        // Opens MainActivity with in_call set but does not finish, so this conference screen stays
        // in the back stack while the call goes on.
        JeApplication.mNeed2Activity = 0;
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("in_call", true);
        startActivity(i);
        if (mProximityManager != null) {
            mProximityManager.stopTracking();
        }
    }

    public void hangUpSucc() {
        // Clears the current call on the phone manager, tells the user they left, cancels the
        // notification, turns the speaker off, empties the serial and finishes with a fade
        // transition.
        try {
            mSipPhoneManager.setCurrentCall();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Toast.makeText(this, getResources().getString(R.string.conf_exit), Toast.LENGTH_SHORT)
                .show();
        if (mResidentInfo != null) {
            mResidentInfo.setGeneralInfo();
            NotificationUtils.cancelNotificationForCall(21467,
                    ConfOperationActivity.this);
            mResidentInfo = null;
        }
        mAudioManager.setSpeakerphoneOn(false);
        mConfSN = "";
        JeApplication.mNeed2Activity = 0;
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /*************************************** 进场初始化服务和接听电话 ****************************************************/
    @Override
    protected void initOnService() {
        // Runs only from onServiceConnected after the core service reports it has started, so
        // mCoreService is usable throughout. It fills the manager fields, decides the chairman,
        // registers the listeners, loads the members and creates the three fragments.
        JeLog.d(TAG, "Conf initOnService started");
        try {
            mConference = getIntent().getParcelableExtra("conference");
            mContactManager = mCoreService.getContactManager();
            mConferenceManager = mCoreService.getConferenceManager();
            mSipPhoneManager = mCoreService.getSipPhoneManager();
            mXmppConnection = mCoreService.getXmppConnection();
            mProximityManager = new CallProximityManager(this);

            // The list flag is read only in history mode; in every other mode it stays false.
            if (mViewMode == CONF_VIEW_STATUS_HISTORY) {
                isFromConfList = getIntent().getBooleanExtra("isFromConfList", false);
            }
            // In-call mode and opening from the conference list both take this path. It needs the
            // conference extra, because mConference is dereferenced right away.
            if (mViewMode == CONF_VIEW_STATUS_INCALL || isFromConfList) {
                // 进入电话会议时修改心跳间隔
                SmackConfiguration.setKeepAliveInterval(Constant.keepAliveIntervalInConf);
                if (mResidentInfo != null) {
                    mResidentInfo.setConferenceInfo();
                    // 通知栏的显示
                    if (mConference.getType() != 5) {
                        // The notification is skipped when the conference type is 5; the same type
                        // also selects the appointment-cancelled text in message 306.
                        NotificationUtils.sendCallNotification(ConfOperationActivity.this,
                                mResidentInfo, null, "");
                    }
                }

                // A chairman string that already contains the XMPP service name is kept as a jid.
                // Any other string is treated as a SIP account and mapped to a jid through
                // VcardHelper, so a value such as "8001" is looked up while one ending in the
                // service domain is used as is.
                mChairMan = mConference.getChairMan().contains(
                        mCoreService.getXmppConnection().getServiceName()) ? mConference
                        .getChairMan() : VcardHelper.getHelperInstance(this).getJidBySipAccount(
                        this, mConference.getChairMan());
                JeLog.d(TAG, "------chariman: " + mConference.getChairMan() + "      " + mChairMan);
                mConfSN = mConference.getConfSerial();
                mConfId = mConference.getConfId();
                mCid = getIntent().getIntExtra("cid", -1);
            } else {
                // For a new conference the local user is chairman. parseBareAddress drops the
                // resource part, turning "user@domain/res" into "user@domain".
                mChairMan = StringUtils.parseBareAddress(mXmppConnection.getXmppUser());// 本人作为主持人的JID
            }
            // The chairman's vcard drives sorting, the title in BeginConfAsyncTask and the
            // chairman member-id match; several of those users check it for null.
            mChairmanVcard = VcardHelper.getHelperInstance(this).getVcardById(mChairMan);// 会议主持人的名片信息
            JeLog.d(TAG, "[Conference Log] Conf initOnService started mChairMan " + mChairMan);

            // Listeners are registered only after the manager fields are set, because their
            // callbacks read those fields.
            mXmppConnection.addConnectionListener(mConnectionListener);
            mSipPhoneManager.addConferenceCallListener(mConferenceCallListener);// 添加电话会议的来电监听
            mConferenceManager.addConferenceListener(mConferenceListener);
            mConferenceManager.addConferenceOverListener(mConferenceOverListener);

            // Only list entries of type 0 or 5 fetch members from the server, through the single
            // GetConfMembersTask instance. That task is asynchronous, so the fragments below
            // receive the current list object, and its onPostExecute later hands them the fetched
            // list. Every other case shares the service's own members list.
            if (mConference != null && isFromConfList
                    && (mConference.getType() == 0 || mConference.getType() == 5)) {
                mConfMembersTask.execute();
            } else {
                mConfMembersList = mConferenceManager.getMembersList();// 会议服务中的成员列表
            }
            // All three fragments are built here over the same list reference, chairman and
            // conference; later list replacements must be pushed to them through
            // setmConfMembersList.
            mConfConfirmFragment = ConfConfirmFragment.getInstance(mCoreService, mConfMembersList,
                    mChairMan, mChairmanVcard);
            mConfControlFragment = ConfControlFragment.getInstance(mCoreService, mConfMembersList,
                    mChairMan, mViewMode, mConference);
            mConfHistoryFragment = ConfHistoryFragment.getInstance(mCoreService, mConfMembersList,
                    mConference, mChairMan, isFromConfList);

            JeLog.d(TAG, "conf added Call Listener already! mChairmanVcard is null ? "
                    + (mChairmanVcard == null) + " mChairMan " + mChairMan + " mConfId " + mConfId);
            JeLog.d(TAG, "initOnService finish! " + mConfMembersList.size());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void startVcard(String jid, String phonenum) {
        // 名片：本地号码、我的名片、企信名片
        Intent intent = null;
        // A jid without "@" opens the personal vcard screen for a local number. The user's own
        // bare jid opens MyNameCardActivity, and any other jid opens the office vcard.
        if (!jid.contains("@")) {
            intent = new Intent(this, PersonalVcardActivity.class);
        } else {
            try {
                if (StringUtils.parseBareAddress(jid).equals(
                        StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))) {
                    intent = new Intent(this, MyNameCardActivity.class);
                } else {
                    intent = new Intent(this, OfficeVcardActivity.class);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        intent.putExtra("jid", StringUtils.parseBareAddress(jid));
        intent.putExtra("phonenum", phonenum);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // flag starts true, so during a conference every key is reported as handled, including
        // keys other than volume and Back.
        boolean flag = true;
        // During a conference, volume keys change the voice-call stream and show the system volume
        // UI. Back opens MainActivity without finishing, so the call screen survives.
        if (mIsInConference) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                JeApplication.mNeed2Activity = 0;
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("in_call", true);
                startActivity(i);
                if (mProximityManager != null) {
                    mProximityManager.stopTracking();
                }
            }
        } else {
            // Outside a conference, Back opens MainActivity and also finishes this screen; other
            // keys get the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                JeApplication.mNeed2Activity = 0;
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra("in_call", true);
                startActivity(i);
                finish();
                if (mProximityManager != null) {
                    mProximityManager.stopTracking();
                }
            } else {
                flag = super.onKeyDown(keyCode, event);
            }
        }
        return flag;
    }

    /*************************************** 会议状态 **************************************************/
    private int mMemberId = -1;
    /**
     * Current conference serial. It starts empty, is set from the intent or from makeConference,
     * and is emptied by endConfSucc, hangUpSucc and CallBackTask; GetConfMembersTask queries with
     * it.
     */
    private String mConfSN = "";
    public long mConfChronometer = 0;
    private String mConfId = "";
    private String mChairMan = "";
    /**
     * Number of a member removed through the pick screen during a conference. A later status-5
     * notification for that number does not remove the entry in onConfMemberStatusNty.
     */
    public String mDelMember = "";
    public boolean mIsMute = false;
    public boolean mIsLound = false;
    public static final String FLAG_VIEW_MODE = "view_flag";
    // 会议成员列表
    private List<ConfMemberInfo> mConfMembersList = new CopyOnWriteArrayList<ConfMemberInfo>();
    /**
     * Written from background and binder threads (BeginConfAsyncTask, the listeners) as well as
     * the main thread. endConfSucc reads and clears it inside synchronized(this).
     */
    public boolean mIsInConference = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes through to super; pick screens deliver their results to this activity as a
        // new intent instead, handled in onNewIntent.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 处理选人界面等返回的结果
     * 
     * @param data
     */
    @Override
    protected void onNewIntent(final Intent data) {
        super.onNewIntent(data);
        Log.d(TAG, "onNewIntent");
        if (data == null) {
            JeLog.d(TAG, "data is null");
            return;
        }
        // Each result carries a resultCode extra (default -1) and a PICK_FROM_WHERE source
        // (default -1, which falls into the default branch).
        int resultCode = data.getIntExtra("resultCode", -1);
        switch (data.getIntExtra(PICK_FROM_WHERE, -1)) {
        // Source 2, members picked: during a conference, every real member whose phone status is
        // still -1, meaning never called, is dialled through addCallMember and the control list is
        // refreshed; before the conference only the confirm list is refreshed.
        case 2:
            if (mIsInConference) {
                try {
                    // 呼叫新加入的空闲成员
                    for (ConfMemberInfo member : mConferenceManager.getMembersList()) {
                        if (!member.getJid().equals("add_btn")
                                && !member.getJid().equals("del_btn")) {
                            // Status -1 is also what restoreConference writes when it resets
                            // members, so a member reset there is dialled again by this branch.
                            if (member.getPhone().getStatus() == -1) {
                                Participator participator = new Participator(member.getSip(),
                                        PhoneUtils.replaceSpecialNum(member.getPhone().getPhoneNum()),
                                        member.getName(), member.getMail(), "");
                                mConferenceManager.addCallMember(participator);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mConfControlFragment.refreshConfCtrlMembers(true);
            } else {
                mConfConfirmFragment.refreshConfirmConfInfoMembers();
            }
            break;
        // Source 3: with resultCode 1 or 2 before the conference, the confirm list is refreshed.
        // With resultCode 2 during a conference, the removed number is remembered in mDelMember.
        case 3:
            if (resultCode == 1) {
                if (!(mIsInConference)) {
                    mConfConfirmFragment.refreshConfirmConfInfoMembers();
                } else {
                    if (mChairmanVcard.getJid().equals(data.getStringExtra("jid"))) {
                    }
                }
            } else if (resultCode == 2) {
                if (!mIsInConference) {
                    mConfConfirmFragment.refreshConfirmConfInfoMembers();
                } else {
                    mDelMember = data.getStringExtra("cur_num");
                }
            }
            break;
        case 4:
            // 重新加入会议
            if (!mIsInConference) {
                // Source 4, rejoin: this instance is finished and a new one is started in INCALL
                // mode with the conference and cid carried by the incoming intent. Clearing
                // mIsFishConf first keeps clearCheck from clearing the service's member list
                // during teardown.
                mIsFishConf = false;
                JeApplication.mNeed2Activity = 0;
                finish();
                // 获取会议属性
                Conference conf = data.getParcelableExtra("conference");
                int cid = data.getIntExtra("cid", -1);
                Intent intent = new Intent(this, ConfOperationActivity.class);
                intent.putExtra("conference", conf);
                intent.putExtra("cid", cid);
                intent.putExtra(FLAG_VIEW_MODE, CONF_VIEW_STATUS_INCALL);
                startActivity(intent);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 断线恢复后同步会议成员状态，会议已不存在时结束会议
     */
    public void restoreConference() {
        try {
            // Queries the current conference with empty serial and account and type 0. A non-null
            // result means the conference still exists and local members are synced to it; null
            // leads to an attempt to finish it.
            ConferenceProperty property = mConferenceManager.getConfMembers("", "", 0);
            if (property != null) {
                for (ConfMemberInfo confInfo : mConfMembersList) {
                    if (confInfo.getJid().equals("add_btn")
                            || confInfo.getJid().equals("del_btn")) {
                        continue;
                    }
                    boolean isSame = false;
                    PhoneNum phone = confInfo.getPhone();
                    // Members are matched by phone number. On a match, the server's role, status
                    // and member id are copied into the local phone record, so a local entry for
                    // "1001" takes the server's values for "1001".
                    for (ConfMemberInfo realInfo : property.getListMemberInfo()) {
                        if (!confInfo.getPhone().getPhoneNum().equals(realInfo.getPhone().getPhoneNum())) {
                            continue;
                        }
                        isSame = true;
                        String number = confInfo.getPhone().getPhoneNum();
                        if (number.equals(realInfo.getPhone().getPhoneNum())) {
                            phone.setRole(realInfo.getRole());
                            phone.setStatus(realInfo.getStatus());
                            phone.setMemberId(realInfo.getMemberId());
                            break;
                        }
                    }
                    // A local member absent from the server's list is dialled again. A failed add
                    // shows the manager's result message and leaves the entry as it is.
                    if (!isSame) {
                        Participator participator = new Participator(confInfo.getSip(),
                                PhoneUtils.replaceSpecialNum(confInfo.getPhone().getPhoneNum()),
                                confInfo.getName(), confInfo.getMail(), "");
                        if (!mConferenceManager.addCallMember(participator)) {
                            Toast.makeText(this, mConferenceManager.getResultMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                mConfControlFragment.refreshConfCtrlMembers(false);
            } else if (!mConferenceManager.finishConference(mConference != null ? mConference
                    .getConfSerial() : mConferenceManager.getConfSN())) {
                // This point is reached when the conference could not be found and finishing it
                // also failed. Members are reset to role, status and member id -1 and unchecked,
                // the current call is cleared and the screen closes. A successful finish does
                // nothing further here.
                JeLog.d(TAG, "[Conference Log] finish conference fail");
                mIsInConference = false;
                for (ConfMemberInfo confInfo : mConfMembersList) {
                    if (confInfo.getJid().equals("add_btn")
                            || confInfo.getJid().equals("del_btn")) {
                        continue;
                    }
                    PhoneNum phone = confInfo.getPhone();
                    confInfo.setChecked(false);
                    phone.setRole(-1);
                    phone.setStatus(-1);
                    phone.setMemberId(-1);
                    phone.setCheck(false);
                }
                mConfControlFragment.refreshConfCtrlMembers(false);
                Toast.makeText(this, R.string.get_conference_info_failed, Toast.LENGTH_SHORT).show();
                try {
                    mSipPhoneManager.setCurrentCall();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mConfControlFragment.refreshConfCtrlMembers(false);
                JeApplication.mNeed2Activity = 0;
                finish();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询该账号是否已在会议中
     */
    private boolean queryMemeberStatus(String serialNumber, String sipAccount) {
        // Returns true only when a member with the same non-empty SIP account has status 3. A null
        // manager, a null result, an empty account or a RemoteException all give false.
        boolean isMeeting = false;
        try {
            if (mConferenceManager == null) {
                JeLog.d(TAG, "mConferenceManager is null");
                return false;
            }
            ConferenceProperty property = mConferenceManager.getConfMembers(serialNumber,
                    sipAccount, 0);
            if (property != null) {
                for (ConfMemberInfo realInfo : property.getListMemberInfo()) {
                    if (!TextUtils.isEmpty(sipAccount) && !TextUtils.isEmpty(realInfo.getSip())
                            && sipAccount.equals(realInfo.getSip())) {
                        isMeeting = realInfo.getStatus() == 3;
                        break;
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isMeeting;
    }

    private void clearCheck() {
        try {
            // The pick list is always cleared here, but the service's members list only when
            // mIsFishConf is set. The flag is reset afterwards even when the managers are null.
            if (mContactManager != null && mConferenceManager != null && mConfMembersList != null) {
                mContactManager.getPickList().clearPickList();
                if (mIsFishConf) {
                    mConferenceManager.clearMembersList();
                }
            }
            mIsFishConf = false;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始会议的异步任务
     */
    /***************************** 异步方法接口块 ****************************************/
    class BeginConfAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Runs off the main thread. It builds a new ConferenceProperty from the chairman and
            // the current member list, asks the service to make the conference, and judges success
            // only by whether a serial exists afterwards.
            boolean isSuccess = false;
            try {
                if (!TextUtils.isEmpty(mConferenceManager.getQueryConfSN())) {
                    JeLog.d(TAG, "finish conference before begin conference...");
                }
                // The pattern puts a literal 00 between the eight date digits and HHmm, so at
                // 09:05 the string ends in 000905 and is 14 characters long.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd00HHmm");
                String startTime = formatter.format(new Date());
                mProperty = new ConferenceProperty();
                mProperty.setConfTitle(mChairmanVcard.getNickName()
                        + mRes.getString(R.string.conf_default_title_name));
                mProperty.setConfType(0);
                mProperty.setCallType(0);
                // The count is the list size as it stands, so any placeholder entries still in the
                // list are counted and passed along with the members.
                mProperty.setMemberCount(mConfMembersList.size());
                mProperty.setListMemberInfo(mConfMembersList);
                mProperty.setChairMan(mChairmanVcard.getJid());

                JeLog.d(TAG, "BeginConf StartTime " + startTime);
                mProperty.setStartTime(startTime);

                // Start time in epoch milliseconds as text; it is later prefixed to the serial to
                // form the local serial.
                mProperty.setStartNowTime(String.valueOf(new Date().getTime()));
                // The phone manager is flagged before makeConference. FinishConfAsyncTask and
                // onDestroy clear the flag again.
                mCoreService.getSipPhoneManager().setBeginConf(true);
                mConferenceManager.makeConference(mProperty);
                JeLog.d(TAG, "[Conference Log] mIsInConference is " + mIsInConference
                        + " makeConference confSN: " + mConferenceManager.getConfSN() + " mConfId: "
                        + mConferenceManager.getConfId());
                if (!TextUtils.isEmpty(mConferenceManager.getConfSN())) {
                    JeLog.d(TAG, "[Conference Log] makeConference success ");
                    mConfSN = mConferenceManager.getConfSN();
                    mConfId = mConferenceManager.getConfId();
                    mProperty.setConfSerial(String.valueOf(mConfSN));
                    // Local serial is start millis followed by the serial text, so a start of T
                    // and serial 42 give the string T42.
                    mProperty.setLocalConfSerial(mProperty.getStartNowTime()
                            + String.valueOf(mConfSN));
                    mProperty.setConfId(mConferenceManager.getConfId());
                    mIsInConference = true;
                    // Message 201 applies the in-conference keepalive on the main thread; mHandler
                    // was created on the main thread, so sending from this background thread is
                    // enough.
                    Message msg = mHandler.obtainMessage();
                    msg.what = 201;
                    mHandler.sendMessage(msg);
                    isSuccess = true;
                } else {
                    JeLog.d(TAG, "[Conference Log] makeConference fail");
                    // Message 203 toasts the manager's result text; this path returns false, and a
                    // RemoteException also leaves false.
                    Message msg = mHandler.obtainMessage();
                    msg.what = 203;
                    msg.obj = mConferenceManager.getResultMessage();
                    mHandler.sendMessage(msg);
                    isSuccess = false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dismiss and the dialog add allow state loss, so they do not throw when the
            // activity state has already been saved. Any false result, whatever its cause, shows
            // the resources-not-enough text.
            if (result) {
                mDoingDialog.dismissAllowingStateLoss();
                if (mResidentInfo != null) {
                    mResidentInfo.setConferenceInfo();
                    // 通知栏的显示
                    NotificationUtils.sendCallNotification(ConfOperationActivity.this,
                            mResidentInfo, null, "");
                }
                showInConferenceView();
                mConfControlFragment.refreshConfCtrlMembers(false);
            } else {
                mDoingDialog.dismissAllowingStateLoss();
                mDoneDialog = new DoneDialog();
                mDoneDialog.setTitle(mRes.getString(R.string.begin_conf));
                mDoneDialog.setTip(mRes.getString(R.string.conf_resource_not_enough));
                FragmentManager ft1 = getSupportFragmentManager();
                FragmentTransaction ft1t = ft1.beginTransaction();
                ft1t.add(mDoneDialog, null);
                ft1t.commitAllowingStateLoss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created and attached before doInBackground starts;
            // onPostExecute dismisses it on either outcome.
            mDoingDialog = new DoingDialog();
            mDoingDialog.setTitle(mRes.getString(R.string.begin_conf));
            mDoingDialog.setTip(mRes.getString(R.string.sending_request));
            FragmentManager ft = getSupportFragmentManager();
            FragmentTransaction ft1 = ft.beginTransaction();
            ft1.add(mDoingDialog, null);
            ft1.commitAllowingStateLoss();
        }
    }

    /**
     * 显示会议中控制界面
     */
    public void showInConferenceView() {
        // Only the add_btn placeholder is ensured here; del_btn is not checked. The control frame
        // is then shown with the control fragment attached under a tag.
        for (ConfMemberInfo confInfo : mConfMembersList) {
            if (confInfo.getJid().equals("add_btn")) {
                isContainAddBtn = true;
                break;
            }
            isContainAddBtn = false;
        }
        if (!isContainAddBtn) {
            ConfMemberInfo c = new ConfMemberInfo();
            c.setJid("add_btn");
            mConfMembersList.add(c);
        }
        // A plain commit is used, so calling this after the activity state is saved throws, unlike
        // the dialog transactions in BeginConfAsyncTask.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ctrlTransaction = fm.beginTransaction();
        mConfConfirmFrame.setVisibility(View.GONE);
        mConfHistoryFrame.setVisibility(View.GONE);
        mConfControlFrame.setVisibility(View.VISIBLE);
        ctrlTransaction.add(R.id.conf_control_frame, mConfControlFragment, "confControlFragment");
        ctrlTransaction.commit();
    }

    /*************************************** 会议结束 **************************************************/
    public void endConfSucc(String toast) {
        // Can be called from binder threads, from FinishConfAsyncTask on the main thread and from
        // the listeners, and ends the conference once per cleared flag.
        JeLog.d(TAG, "[Conference Log] endConfSucc     isInConf: " + mIsInConference + mViewMode);
        // The first caller clears mIsInConference. A later caller returns here unless the mode is
        // INCALL. The listener callers set the flag true just before calling, so their call always
        // passes this check.
        synchronized (this) {
            if (!mIsInConference && mViewMode != CONF_VIEW_STATUS_INCALL) {
                JeLog.d(TAG, "[Conference Log] conference finished already.. " + mViewMode);
                return;
            }
            mIsInConference = false;
        }
        JeLog.d(TAG, "[Conference Log] endConfSucc after synchronized mViewMode " + mViewMode);
        // Audio and serial reset happen on the calling thread; the screen change is left to
        // message 302 on the main thread, which shows the toast only when it is non-empty.
        mAudioManager.setSpeakerphoneOn(false);
        mConfSN = "";
        Message msg = mHandler.obtainMessage();
        msg.what = 302;
        msg.obj = toast;
        mHandler.sendMessage(msg);
        JeLog.d(TAG, "[Conference Log] endConfSucc finish");
    }

    /**
     * 修改成员的号码
     */
    public void reSetMembersData(String oldNumber, String newNumber) {

        // Every real member whose number equals oldNumber gets newNumber, not just the first;
        // placeholders are skipped because they carry no phone.
        for (ConfMemberInfo confInfo : mConfMembersList) {
            if (confInfo.getJid().equals("add_btn")
                    || confInfo.getJid().equals("del_btn")) {
                continue;
            }
            String number = confInfo.getPhone().getPhoneNum();
            if (number.equals(oldNumber)) {
                confInfo.getPhone().setPhoneNum(newNumber);
            }
        }
    }

    /**
     * 移除指定号码的成员
     */
    public void reSetMembersData(String curNumber) {

        // Removes every entry with that number. Removing during a for-each works for the initial
        // CopyOnWriteArrayList, whose iterator walks a snapshot; initOnService and
        // GetConfMembersTask may replace the list with lists from the service, whose type this
        // class does not choose.
        for (ConfMemberInfo confInfo : mConfMembersList) {
            if (confInfo.getJid().equals("add_btn")
                    || confInfo.getJid().equals("del_btn")) {
                continue;
            }
            String number = confInfo.getPhone().getPhoneNum();
            if (number.equals(curNumber)) {
                mConfMembersList.remove(confInfo);
            }
        }
    }

    /**
     * Scratch flags shared by every placeholder scan in initViews, showInConferenceView and
     * sortMembersList2.
     */
    private boolean isContainAddBtn = false;
    private boolean isContainDelBtn = false;

    /*********************************** 历史方面剩余方法接口块 *****************************************/
    public void refreshHistoryMembers() {
        // History refresh only reorders the shared list in place; the fragments holding the same
        // list see the new order.
        sortMembersList();
    }

    // 主持人排在首位，添加按钮排在末尾
    public void sortMembersList() {

        // Moves the chairman to index 0 and add_btn to the end, leaving del_btn where it is. For
        // example, A, add_btn, C (chairman), B becomes C, A, B, add_btn. With several matches the
        // last one found is moved.
        ConfMemberInfo add = null;
        ConfMemberInfo c = null;
        for (ConfMemberInfo confInfo : mConfMembersList) {
            if (confInfo.getJid().equals("add_btn")) {
                add = confInfo;
            } else if (mChairmanVcard != null && confInfo.getJid().equals(mChairmanVcard.getJid())) {
                c = confInfo;
            }
        }
        if (c != null) {
            mConfMembersList.remove(c);
            mConfMembersList.add(0, c);
        }
        if (add != null) {
            mConfMembersList.remove(add);
            mConfMembersList.add(add);
        }
    }

    public void refreshHistoryMembers2() {
        sortMembersList2();
    }

    // 主持人排在首位，添加与删除按钮排在末尾且不重复
    public void sortMembersList2() {

        // Like sortMembersList but also moves del_btn. add_btn is appended before del_btn, so a
        // sorted list ends with add_btn, then del_btn. For example, del_btn, A, C (chairman),
        // add_btn becomes C, A, add_btn, del_btn.
        ConfMemberInfo add = null;
        ConfMemberInfo del = null;
        ConfMemberInfo c = null;
        // As in sortMembersList, a null chairman vcard leaves the chairman where it is.
        for (ConfMemberInfo confInfo : mConfMembersList) {
            if (confInfo.getJid().equals("add_btn")) {
                add = confInfo;
            } else if (confInfo.getJid().equals("del_btn")) {
                del = confInfo;
            } else if (mChairmanVcard != null && confInfo.getJid().equals(mChairmanVcard.getJid())) {
                c = confInfo;
            }
        }
        if (c != null) {
            mConfMembersList.remove(c);
            mConfMembersList.add(0, c);
        }
        // After removing the found entry, it is appended only if the rescan finds no other
        // add_btn. With two add_btn entries, the last one is removed and not put back, and the
        // other stays at its position.
        if (add != null) {
            mConfMembersList.remove(add);
            for (ConfMemberInfo confInfo : mConfMembersList) {
                if (confInfo.getJid().equals("add_btn")) {
                    isContainAddBtn = true;
                    break;
                }
                isContainAddBtn = false;
            }
            if (!isContainAddBtn)
                mConfMembersList.add(add);
        }
        if (del != null) {
            mConfMembersList.remove(del);
            for (ConfMemberInfo confInfo : mConfMembersList) {
                if (confInfo.getJid().equals("del_btn")) {
                    isContainDelBtn = true;
                    break;
                }
                isContainDelBtn = false;
            }
            if (!isContainDelBtn)
                mConfMembersList.add(del);
        }
    }

    /***************************** 入场创建会议的方法接口块 ****************************************/
    public IXmppConnection getConnection() {
        return mXmppConnection;
    }

    public int getCurMembersCount() {
        // Counts every entry, so placeholder entries present in the list are included in the
        // number.
        return mConfMembersList.size();
    }

    public void mute(boolean isMute) {
        // Mute sets the conference receive level to 0.0 and unmute to 1.0; a RemoteException
        // leaves the level unchanged.
        try {
            if (isMute) {
                mCoreService.getSipPhoneManager().setConfAdjustRxLevel(0.0f);
            } else {
                mCoreService.getSipPhoneManager().setConfAdjustRxLevel(1.0f);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void pickMember(boolean isPickForCtrl) {
        try {
            // The service pick list is cleared and reseeded with the jid of every real member
            // before the picker opens, so it starts from the current members.
            mContactManager.getPickList().clearPickList();
            for (ConfMemberInfo i : mConfMembersList) {
                String jid = i.getJid();
                if (jid.equals("add_btn") || jid.equals("del_btn")) {
                    continue;
                }
                mContactManager.getPickList().addPickedContact(new PickContact(i.getJid(), false));
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        Intent intent = new Intent(this, PickMemberActivity.class);
        intent.putExtra("from", 2);
        intent.putExtra("isInConference", mIsInConference);
        startActivity(intent);
    }

    /**
     * When true, clearCheck also clears the service's members list during teardown; case 4 of
     * onNewIntent clears it before finishing.
     */
    public boolean mIsFishConf = false;

    public void beginConf() {
        // A new task per call, because an AsyncTask instance can be executed only once.
        mBeginConfAsyncTask = new BeginConfAsyncTask();
        mBeginConfAsyncTask.execute();
    }

    /***************************** 会议结束的方法接口块 ****************************************/
    public void finishConf() {
        mFinishConfAsyncTask = new FinishConfAsyncTask();
        mFinishConfAsyncTask.execute();
    }

    class FinishConfAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = DialogUtils.showDoingDialog(ConfOperationActivity.this,
                    getResources().getString(R.string.finish_conf),
                    getResources().getString(R.string.sending_request));
            // The progress dialog consumes the Back key by returning true, so the user cannot
            // dismiss it while the finish request runs.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean isFinish = false;
            try {
                // Finishes the conference with the manager's current serial. The begin flag is
                // cleared afterwards even when finish returns false, but not when the first call
                // throws.
                isFinish = mConferenceManager.finishConference(mConferenceManager.getConfSN());
                mCoreService.getSipPhoneManager().setBeginConf(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return isFinish;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Only a successful finish ends the screen, with an empty toast text so message 302
            // shows no toast. On failure the dialog closes and the user stays in the conference.
            if (result) {
                endConfSucc("");
            }
        }
    }

    /**
     * 从会议历史进入时查询会议成员
     */
    private class GetConfMembersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Queries members by the current serial and the conference type from the intent. A
                // null result posts 306, which toasts and finishes, and falls back to the
                // service's member list.
                mProperty = mConferenceManager.getConfMembers(mConfSN, "",
                        mConference.getType());
                if (mProperty == null) { // 查询不到会议信息
                    Message msg = mHandler.obtainMessage();
                    msg.what = 306;
                    mHandler.sendMessage(msg);
                    mConfMembersList = mConferenceManager.getMembersList();
                } else {
                    // On success the server's member list replaces the local one, and the wire
                    // number is copied into the conference object.
                    mConfMembersList = mProperty.getListMemberInfo();
                    mConference.setConfWireNumber(mProperty.getConfWireNum());
                }
                // Recording the serial as the rejoin serial lets onConfMemberStatusNty and
                // onConferenceStatusNotify accept notifications for this conference while no
                // current serial is set.
                mConferenceManager.setReJoinConfSN(mConference.getConfSerial());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // 刷新界面的List
            mConfHistoryFragment.refreshConfHistoryMembers(mConfMembersList); // 历史会议界面的会议成员
            mConfHistoryFragment.setmConfMembersList(mConfMembersList);
            mConfConfirmFragment.setmConfMembersList(mConfMembersList);
            mConfControlFragment.setmConfMembersList(mConfMembersList);
            try {
                mConferenceManager.getMembersList().addAll(mConfMembersList);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onYesClick(int doWhat) {

    }

    @Override
    public void onNoClick(int doWhat) {

    }

    /**
     * Does not call super, so no view or fragment state goes into the bundle; a recreated activity
     * starts again from onCreate and its intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tab_back:
            // The back button closes the screen without opening MainActivity, unlike the Back key.
            JeApplication.mNeed2Activity = 0;
            finish();
            break;
        case R.id.tab_more:
            // The popup offers two items that make the confirm fragment switch every member's call
            // way, to 0 or to 1.
            SubMenuPopupWindow menuWindow = new SubMenuPopupWindow(this);
            menuWindow.addSubMenuItem(null,
                    getResources().getString(R.string.conf_all_change_qixin),
                    new SubMenuPopupWindow.SubMenuClickListener() {
                        @Override
                        public void onClick() {
                            mConfConfirmFragment.changeConfWay(0);
                        }
                    });
            menuWindow.addSubMenuItem(null,
                    getResources().getString(R.string.conf_all_change_gsm),
                    new SubMenuPopupWindow.SubMenuClickListener() {
                        @Override
                        public void onClick() {
                            mConfConfirmFragment.changeConfWay(1);
                        }
                    });
            // The x offset uses the popup width read before setWidth(400): screen width minus that
            // width minus 10dp. With a 1080-pixel screen, a width w and 3x density, the offset is
            // 1080 − w − 30.
            int xoffInPixels = menuWindow.getWidth();
            DisplayMetrics metric = new DisplayMetrics();
            menuWindow.setWidth(400);
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            menuWindow.showAsDropDown(mConfActionBar, metric.widthPixels - xoffInPixels + 0
                    - DensityUtils.dip2px(this, 10.0f), 0);
            break;
        default:
            break;
        }
    }

    /**************************************** 与Handler处理相关的方法接口块 ************************************************/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // All message codes sent by the tasks and listeners land here on the main thread;
            // unknown codes are ignored.
            switch (msg.what) {
            // 203: toast with the failure text from makeConference.
            case 203:
                if (this != null && msg.obj != null)
                    Toast.makeText(ConfOperationActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
                            .show();
                break;
            // 302: common exit after a conference ends or a callback completes. It dismisses the
            // doing dialog, toasts any non-empty text, opens MainActivity with in_call, finishes
            // with a fade and cancels the notification if not already cancelled.
            case 302:
                if (mDoingDialog != null && mDoingDialog.isVisible()) {
                    mDoingDialog.dismiss();
                }
                String tip = (String) msg.obj;
                if (!TextUtils.isEmpty(tip)) {
                    Toast.makeText(ConfOperationActivity.this, tip, Toast.LENGTH_SHORT).show();
                }
                JeApplication.mNeed2Activity = 0;
                Intent i = new Intent(ConfOperationActivity.this, MainActivity.class);
                i.putExtra("in_call", true);
                startActivity(i);
                ConfOperationActivity.this.finish();
                Log.d(TAG, "confoperation is finish!");
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                if (mResidentInfo != null) {
                    mResidentInfo.setGeneralInfo();
                    NotificationUtils.cancelNotificationForCall(21467,
                            ConfOperationActivity.this);
                    mResidentInfo = null;
                }
                break;
            case 204:
                if (this != null && msg.obj != null)
                    Toast.makeText(ConfOperationActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
                            .show();
                break;
            // 200: a member status change was merged into the list; the control fragment redraws
            // it.
            case 200:
                mConfControlFragment.refreshConfCtrlMembers(false);
                break;
            // 201: conference started or joined; switches the XMPP keepalive to the in-conference
            // interval until onDestroy restores it.
            case 201:
                SmackConfiguration.setKeepAliveInterval(Constant.keepAliveIntervalInConf);
                break;
            /**
             * 断网后恢复会议
             */
            case 202:
                // 202: sent after reconnection or a connect notification with code 1 while in a
                // conference; resyncs members with the server.
                restoreConference();
                break;
            // 206: the XMPP connection closed, normally or on error; only a toast, the conference
            // state is left as it is.
            case 206:
                Toast.makeText(ConfOperationActivity.this,
                        ConfOperationActivity.this.mRes.getString(R.string.conf_eim_broken),
                        Toast.LENGTH_SHORT).show();
                break;
            // 306: no conference data was found. Type 5 shows the appointment-cancelled text,
            // other types the conference-ended text, and the screen closes.
            case 306:
                Toast.makeText(
                        ConfOperationActivity.this,
                        mConference.getType() == 5 ? getResources()
                                .getString(R.string.conf_appoint_canceled) : getResources()
                                .getString(R.string.conf_ended), Toast.LENGTH_SHORT).show();
                JeApplication.mNeed2Activity = 0;
                ConfOperationActivity.this.finish();
                break;
            /** Conference Call Menthod */
            case 301:
                // 301: an incoming conference call. mCid was set by onConferenceCall before
                // posting, and -1 means no call id, so nothing is answered.
                JeLog.d(TAG, "[Conference Log] NOTIFY_CONF_CALL mIsInConference " + mIsInConference);
                if (mCid != -1) {
                    try {
                        if (mSipPhoneManager != null) {
                            mSipPhoneManager.answerCall(mCid);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    JeLog.d(TAG, "[Conference Log] error!  cid is -1");
                }
                mConfControlFragment.refreshConfCtrlMembers(false);
                break;

            // 305: the conference call was rejected; the control fragment shows its reject state
            // if it exists.
            case 305:
                if (mConfControlFragment != null) {
                    mConfControlFragment.setRejectCallVisiable();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Checks in the background whether the given account is already in the meeting elsewhere. If
     * so, a warning is shown; if not, a callback to the user's own number is requested through
     * CallBackTask.
     */
    class QueryMemeberTask extends AsyncTask<Void, Void, Boolean> {
        String serialNumber;
        String account;

        public QueryMemeberTask(String serialNumber, String account) {
            this.serialNumber = serialNumber;
            this.account = account;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return queryMemeberStatus(serialNumber, account);
        }

        @Override
        protected void onPostExecute(Boolean isMeeting) {
            super.onPostExecute(isMeeting);
            // A destroyed fragment manager means the activity is gone, so no dialog or task is
            // started.
            if (ConfOperationActivity.this.getSupportFragmentManager().isDestroyed()) {
                JeLog.d(TAG, "ConfOperationActivity is null, return");
                return;
            }
            if (isMeeting) {
                WarningDialog dialog = new WarningDialog(ConfOperationActivity.this);
                dialog.setTitle(mRes.getString(R.string.tip));
                dialog.setTip(mRes.getString(R.string.other_place_meeting));
                dialog.show();
            } else {
                try {
                    // The user's number comes from their own entry in the member list; if absent,
                    // the GSM number from their vcard is used, and it is passed through
                    // addSipcode2WorkPager before the callback.
                    String jid = StringUtils.parseBareAddress(mCoreService.getXmppConnection()
                            .getXmppUser());
                    String number = "";
                    String name = "";
                    String email = "";
                    for (ConfMemberInfo memberInfo : mConfMembersList) {
                        if (memberInfo.getJid().equals(jid)) {
                            number = memberInfo.getPhone().getPhoneNum();
                            name = memberInfo.getName();
                            email = memberInfo.getMail();
                            break;
                        }
                    }
                    if (TextUtils.isEmpty(number)) {
                        number = VcardHelper.getHelperInstance(ConfOperationActivity.this)
                                .getGSMCallNumByJid(jid);
                    }
                    String callNum = PhoneUtils.addSipcode2WorkPager(ConfOperationActivity.this,
                            number);
                    JeLog.d(TAG, "CallBackTask jid " + jid + " callNum " + callNum + " chairMan "
                            + mConference.getChairMan());
                    Participator participator = new Participator(callNum, name, email);
                    new CallBackTask(String.valueOf(mConference.getConfSerial()), participator)
                            .execute(null, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    class CallBackTask extends AsyncTask<Void, Void, Boolean> {

        String serialNumber;
        Participator participator;

        public CallBackTask(String serialNumber, Participator participator) {
            this.serialNumber = serialNumber;
            this.participator = participator;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean callbackSuccess = false;
            try {
                // The mode switches to REJOIN on the background thread before the callback
                // request; a missing core service gives false.
                mViewMode = CONF_VIEW_STATUS_REJOIN;
                if (mCoreService == null) {
                    callbackSuccess = false;
                } else {
                    callbackSuccess = mCoreService.getConferenceManager().callBack(serialNumber,
                            participator);
                }
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            return callbackSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result is not checked: success or failure, the timer and serial are reset and
            // message 302 with empty text exits to MainActivity.
            mConfChronometer = 0;
            mConfSN = "";
            Message msg = mHandler.obtainMessage();
            msg.what = 302;
            msg.obj = "";
            mHandler.sendMessage(msg);
        }
    }

    // 耳机插拔监听
    class HeadSetPlugListenner extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state") && intent.getIntExtra("state", 2) != 0
                    && intent.getIntExtra("state", 2) == 1) {
            }
        }
    }

    // 连接状态监听
    private class MyConnectionListener extends ConnectionListener {
        @Override
        public void connectionClosed() throws RemoteException {
            // Binder callbacks do no UI work themselves; they only post a code to mHandler.
            Message msg = mHandler.obtainMessage();
            msg.what = 206;
            mHandler.sendMessage(msg);
        }

        @Override
        public void connectionClosedOnError(int errorCode) throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = 206;
            mHandler.sendMessage(msg);
        }

        @Override
        public void reconnectionSuccessful() throws RemoteException {
            // 重连成功后恢复会议
            if (mIsInConference && !TextUtils.isEmpty(mConferenceManager.getConfSN())) {
                // Only a reconnection during a conference that still has a serial triggers the
                // member resync in message 202.
                Message msg = mHandler.obtainMessage();
                msg.what = 202;
                mHandler.sendMessage(msg);
            }
        }
    }

    // 电话回调监听
    private class MyConferenceCallListener extends ConferenceCallListener {

        @Override
        public void onConferenceCall(int cid, int memberId) throws RemoteException {
            Log.d(TAG, "onConferenceCall cid " + cid);
            // mCid is written before message 301 is posted, so the handler answers this call's id.
            mCid = cid;
            Message msg = mHandler.obtainMessage();
            msg.what = 301;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onConferenceReject() throws RemoteException {
            Log.d(TAG, "onConferenceReject");
            Message msg = mHandler.obtainMessage();
            msg.what = 305;
            mHandler.sendMessage(msg);
        }
    }

    // 会议状态监听
    private class MyConferenceListener extends ConferenceListener {
        @Override
        public void onConferenceConnectNotify(int sipCode) throws RemoteException {
            JeLog.d(TAG, "[Conference Log] ConferenceConnectNotify" + sipCode);
            // A connect notification with code 1 during a conference starts the same resync as a
            // reconnection.
            if (sipCode == 1
                    && (mIsInConference)) {
                Message msg = mHandler.obtainMessage();
                msg.what = 202;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onConfMemberStatusNty(ConfMemberInfo memberInfo, final String confSerial,
                String onLine) throws RemoteException {
            JeLog.d(TAG, "[Conference Log] confSerial:" + confSerial + " onLine:" + onLine
                    + " account:" + memberInfo.getSip() + " phone:"
                    + memberInfo.getPhone().getPhoneNum() + " memberId:" + memberInfo.getMemberId()
                    + " role:" + memberInfo.getRole() + " status:" + memberInfo.getStatus()
                    + " isInConference:" + mIsInConference + " " + memberInfo.getVersion()
                    + " errorCode " + memberInfo.getErrorCode());
            // 本人挂断
            if (memberInfo.getJid().equals(
                    StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))
                    && memberInfo.getErrorCode() == 4) {
                // The user's own entry with error code 4 hangs up mCid and ends the screen.
                // mIsInConference is set true first so endConfSucc's guard lets it through. The
                // method does not return here and goes on merging the notification.
                mSipPhoneManager.hangupCall(mCid);
                mIsInConference = true;
                endConfSucc(getResources().getString(R.string.conf_exit));
            }
            // When the notification's SIP account equals the chairman's, its member id is kept as
            // mMemberId, which getMemberId exposes.
            if (memberInfo.getSip() != null
                    && mChairmanVcard != null
                    && memberInfo.getSip().equals(
                            mChairmanVcard.getSipAccount().getPhoneNum())) {
                mMemberId = memberInfo.getMemberId();
            }
            // 非会议状态不执行任何操作
            if (!mIsInConference
                    && TextUtils.isEmpty(mConferenceManager.getConfSN())
                    && TextUtils.isEmpty(mConferenceManager.getReJoinConfSN())) {
                JeLog.d(TAG, "will return ");
                return;
            }
            // Notifications are dropped when there is no conference context (not in a conference
            // and both the current and rejoin serials empty) or when the serial matches neither of
            // those two.
            if (!mConferenceManager.getConfSN().equals(confSerial)
                    && !mConferenceManager.getReJoinConfSN().equals(confSerial)) {
                // 只处理当前会议的通知
                return;
            }
            boolean isExist = false;
            // The user's own SIP account from preferences, compared below to detect the user's own
            // status changes in INCALL mode.
            String ntxUser = PrefUtils.getSipAccountFromPreference(ConfOperationActivity.this);
            String myPhoneNum = "";
            for (ConfMemberInfo confMember : mConfMembersList) {
                if (confMember.getJid().equals("add_btn")
                        || confMember.getJid().equals("del_btn")) {
                    continue;
                }
                // Reset for each real entry and set just before the break, so after the loop it is
                // true only when a match was found.
                isExist = false;
                if (confMember.getJid() != null
                        && confMember.getJid().equals(
                                mCoreService.getXmppConnection().getBareXmppUser()))
                    myPhoneNum = confMember.getPhone().getPhoneNum();
                Log.d(TAG, "step 0 members sipAccount " + memberInfo.getSip() + " phoneNum "
                        + memberInfo.getPhone().getPhoneNum() + "status is " + memberInfo.getStatus()
                        + " sip " + confMember.getSip() + " info getPhoneNum "
                        + confMember.getPhone().getPhoneNum());
                // An entry without a member id (-1) matches by phone number, any entry matches by
                // equal member id. So a local entry "1001" with id -1 takes the server id from the
                // first notification for "1001", and later notifications match by that id.
                if ((confMember.getMemberId() == -1 && confMember.getPhone().getPhoneNum()
                        .equals(memberInfo.getPhone().getPhoneNum()))
                        || confMember.getMemberId() == memberInfo.getMemberId()) { // 成员已存在
                    Log.d(TAG,
                            "step 1 members sipAccount " + memberInfo.getSip() + " phoneNum "
                                    + memberInfo.getPhone().getPhoneNum() + "status is "
                                    + memberInfo.getStatus() + " info getPhoneNum "
                                    + confMember.getPhone().getPhoneNum() + " "
                                    + confMember.getMemberId());
                    isExist = true;
                    if (!TextUtils.isEmpty(memberInfo.getJid()))
                        confMember.setJid(memberInfo.getJid());
                    JeLog.d(TAG, "memberInfo.getVersion " + memberInfo.getVersion() + " "
                            + mConferenceManager.getVersion());
                    // Status only moves forward in version: with stored version 7, a notification
                    // of version 6 leaves the status and version alone, while role, member id,
                    // number, SIP, mobile and error code are still overwritten.
                    if (memberInfo.getVersion() >= mConferenceManager.getVersion()) {
                        mConferenceManager.setVersion(memberInfo.getVersion());
                        confMember.getPhone().setStatus(memberInfo.getStatus());
                    }
                    confMember.getPhone().setRole(memberInfo.getRole());
                    confMember.getPhone().setMemberId(memberInfo.getMemberId());
                    confMember.getPhone().setPhoneNum(memberInfo.getPhone().getPhoneNum());
                    confMember.setErrorCode(memberInfo.getErrorCode());
                    confMember.setSip(memberInfo.getSip());
                    confMember.setMobile(memberInfo.getMobile());
                    confMember.setMemberId(memberInfo.getMemberId());
                    confMember.setRole(memberInfo.getRole());
                    // An empty name in the notification is replaced by a nickname matched from the
                    // phone number.
                    if (!TextUtils.isEmpty(memberInfo.getName())) {
                        confMember.setName(memberInfo.getName());
                    } else {
                        String nickName = VcardHelper.getHelperInstance(ConfOperationActivity.this)
                                .matchNicknameByNumber(memberInfo.getPhone().getPhoneNum(),
                                        ConfOperationActivity.this);
                        confMember.setName(nickName);
                    }
                    // Status 5 removes the entry unless its number is the one removed through the
                    // pick screen.
                    if (memberInfo.getStatus() == 5
                            && !memberInfo.getPhone().getPhoneNum().equals(mDelMember)) { // 状态5视为挂断，移除该成员
                        mConfMembersList.remove(confMember);
                    }
                    break;
                }
            }
            // An unknown member that is not at status 5 is appended. Its jid comes from the
            // notification, else from a phone-number lookup, else "OutPhone_" plus an id from
            // preferences. Role 2 maps to 1 and anything else to 0.
            if (!isExist && memberInfo.getStatus() != 5) {
                String jid = memberInfo.getJid();
                if (TextUtils.isEmpty(jid))
                    jid = VcardHelper.getHelperInstance(ConfOperationActivity.this)
                            .matchJidByPhoneNum(ConfOperationActivity.this,
                                    memberInfo.getPhone().getPhoneNum());
                if (TextUtils.isEmpty(jid))
                    jid = "OutPhone_" + PrefUtils.getOutlinePhoneId(ConfOperationActivity.this);
                String name = memberInfo.getName();
                if (TextUtils.isEmpty(name))
                    name = VcardHelper.getHelperInstance(ConfOperationActivity.this)
                            .matchNicknameByNumber(memberInfo.getPhone().getPhoneNum(),
                                    ConfOperationActivity.this);
                memberInfo.setJid(jid);
                memberInfo.setName(name);
                memberInfo.getPhone().setStatus(memberInfo.getStatus());
                memberInfo.getPhone().setRole(memberInfo.getRole());
                memberInfo.getPhone().setMemberId(memberInfo.getMemberId());
                memberInfo.setRole(memberInfo.getRole() == 2 ? 1 : 0);
                mConfMembersList.add(memberInfo);
            }
            // In INCALL mode, the user's own SIP account at status 0 with the same number fires
            // the saved listener and ends with the conference-ended text. At status 5 with the
            // user's listed number it only fires the saved listener, skipping the re-sort and
            // refresh.
            if (mViewMode == CONF_VIEW_STATUS_INCALL) {
                if (ntxUser.equals(memberInfo.getSip()) && memberInfo.getStatus() == 0
                        && ntxUser.equals(memberInfo.getPhone().getPhoneNum())) {
                    String.valueOf(new Date().getTime());
                    mCoreService.getConferenceManager().fireConferenceSavedListener();
                    endConfSucc(getResources().getString(R.string.conf_ended));
                    return;
                } else if (ntxUser.equals(memberInfo.getSip()) && memberInfo.getStatus() == 5
                        && myPhoneNum.equals(memberInfo.getPhone().getPhoneNum())) {
                    mCoreService.getConferenceManager().fireConferenceSavedListener();
                    return;
                }
            }
            // The list is re-sorted so the chairman stays first and the placeholders last; message
            // 200 then redraws the control fragment.
            sortMembersList2();
            Message msg = mHandler.obtainMessage();
            msg.what = 200;
            msg.obj = onLine;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onConferenceStatusNotify(String confSerial, String confId, final int status)
                throws RemoteException {
            JeLog.d(TAG, "[Conference Log] receive finish message and confSerial is " + confSerial
                    + " confId is " + confId + " " + mIsInConference + " state " + status
                    + " mViewMode " + mViewMode);
            // In INCALL mode, status 0 for the current or rejoin serial builds an ended-conference
            // record and fires the saved listener.
            if (mViewMode == CONF_VIEW_STATUS_INCALL
                    && (confSerial.equals(mConferenceManager.getConfSN()) || confSerial
                            .equals(mConferenceManager.getReJoinConfSN()))
                    && status == 0) {
                Conference conference = new Conference();
                conference.setConfSerial(mConferenceManager.getConfSN());
                conference.setStatus(3);
                // End time is the start time plus the chronometer seconds times 1000, so a start
                // of "5000" with a chronometer of 12 gives "17000".
                conference.setEndTime(String.valueOf(Long.parseLong(mConference.getStartTime())
                        + mConfChronometer * 1000));
                mCoreService.getConferenceManager().fireConferenceSavedListener();
            } else if (!mIsInConference
                    || !confSerial.equals(mConferenceManager.getConfSN())
                    || status != 0) {
                // Otherwise the branches apply when not in a conference, for another serial, or
                // for a non-zero status. With a stored conference status of 2, status 0 fires the
                // saved listener, status 3 sets speaking allowed to 1 and status 4 to 0. Status 11
                // closes the screen.
                if (mConference != null && mConference.getStatus() == 2
                        && status == 0) {
                    mCoreService.getConferenceManager().fireConferenceSavedListener();
                } else if (mConference != null
                        && mConference.getStatus() == 2
                        && status == 3) {
                    mConfControlFragment.changeSpeakAllow(1);
                } else if (mConference != null
                        && mConference.getStatus() == 2
                        && status == 4) {
                    mConfControlFragment.changeSpeakAllow(0);
                } else if (mConference != null && status == 10) {
                } else if (mConference != null && status == 11) {
                    JeApplication.mNeed2Activity = 0;
                    ConfOperationActivity.this.finish();
                }
            }
        }
    }

    private class MyConferenceOverListener extends ConferenceOverListener {
        @Override
        public void onConferenceOverNotify(ConferenceProperty property) throws RemoteException {
            // Matches the ended conference by conference id, hangs up mCid and sets
            // mIsInConference true so endConfSucc's guard always lets the exit through.
            if (mConference != null && mConference.getConfId().equals(property.getConfId())) {
                JeLog.d(TAG, "onConferenceOverNotify");
                mSipPhoneManager.hangupCall(mCid);
                mIsInConference = true;
                endConfSucc(getResources().getString(R.string.conf_exit));
            }
        }
    }

    // ################# 核心服务连接 #################
    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on the main thread once the bind completes. A null binder or a service that has
            // not started sends the user to WelcomeActivity and finishes.
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                if (mCoreService == null || !mCoreService.isStarted()) {
                    startActivity(new Intent(ConfOperationActivity.this, WelcomeActivity.class));
                    JeApplication.mNeed2Activity = 0;
                    ConfOperationActivity.this.finish();
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Order matters: initOnService fills the member list and creates the fragments that
            // the later steps use, and sortMembersList runs before initViews so the title uses the
            // chairman at index 0.
            initOnService();
            initActionBar();
            sortMembersList();
            initViews();
            // History mode shows the history fragment, hides the more button and uses the
            // conference title. CONFIRM shows the confirm fragment, and INCALL shows the control
            // view and marks the conference active.
            switch (mViewMode) {
            case CONF_VIEW_STATUS_HISTORY:
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction historyTranstraction = fm.beginTransaction();
                mConfConfirmFrame.setVisibility(View.GONE);
                mConfHistoryFrame.setVisibility(View.VISIBLE);
                mConfControlFrame.setVisibility(View.GONE);
                historyTranstraction.add(R.id.conf_history_frame, mConfHistoryFragment,
                        "confHistoryFragment");
                historyTranstraction.commit();
                getViewById(R.id.tab_more).setVisibility(View.INVISIBLE);
                mConfHeadTitleText.setText(mConference.getConfTitle());
                break;
            case CONF_VIEW_STATUS_CONFIRM:
                FragmentManager fm2 = getSupportFragmentManager();
                FragmentTransaction confirmTransaction = fm2.beginTransaction();
                mConfConfirmFrame.setVisibility(View.VISIBLE);
                mConfHistoryFrame.setVisibility(View.GONE);
                mConfControlFrame.setVisibility(View.GONE);
                confirmTransaction.add(R.id.conf_confirm_frame, mConfConfirmFragment,
                        "confConfirmFragment");
                confirmTransaction.commit();
                mConfConfirmFragment.refreshConfirmConfInfoMembers();
                break;
            case CONF_VIEW_STATUS_INCALL:
                showInConferenceView();
                mConfControlFragment.refreshConfCtrlMembers(false);
                mIsInConference = true;
                Message msg = mHandler.obtainMessage();
                msg.what = 201;
                mHandler.sendMessage(msg);
                break;
            default:
                break;
            }
            try {
                // In INCALL mode the call with mCid is answered after the control view is shown,
                // using the cid taken from the intent in initOnService.
                if (mViewMode == CONF_VIEW_STATUS_INCALL) {
                    mSipPhoneManager.answerCall(mCid);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

}
