/*
 * Shows an incoming conference call or meeting invitation over the lock screen and lets the user
 * answer or hang up. onCreate checks that the core service is running, reads the call id,
 * conference and SIP account from the intent, wakes the screen and binds to the core service. Only
 * once the service connects does onServiceConnected fetch the conference manager, register the SIP
 * phone and conference listeners, fill the title and attach the answer handler, in that order.
 * Call events from the phone listener post message codes to mHandler, and each code closes the
 * screen. Conference notifications merge member status into the conference manager's shared member
 * list, and answering refreshes that list before opening ConfOperationActivity.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.SipPhoneCall;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.ui.listener.ConferenceListener;
import com.renlelia.qixin.ui.listener.SipPhoneListener;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.Executors;

/**
 * 有会议呼出，或见面会邀请
 */
public class ConfCallActivity extends JeActivity implements View.OnClickListener, WeakHandler.IHandler {

    private String TAG = ConfCallActivity.class.getSimpleName();

    /**
     * Shared by every instance; the static block below points it at the core service component,
     * and onCreate binds with it.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    /**
     * Message codes posted to mHandler by MySipPhoneListener; updateCallStatusText closes the
     * screen for each of them.
     */
    private static final int ANSWER_CALL_FAIL = 1;
    //对方拒绝
    private static final int REJECT_CALL = 2;
    //呼叫方结束
    private static final int REQUEST_TERMINATE_CALL = 3;
    //呼叫失败
    private static final int FAIL_UNKNOWN_REASON = 4;

    private static final int CALL_REQUSET_TIMEOUT = 5;

    private ICoreService mCoreService;

    private ISipPhoneManager mPhoneManager;

    private IConferenceManager mConferenceManager;

    private MySipPhoneListener mSipPhoneListener;

    private String sipAccount = "";

    /**
     * Stays -1 when the intent has no "cid" extra; the value is used for the call lookup and the
     * reject, and it is forwarded to ConfOperationActivity.
     */
    private int mCid = -1;

    private SipPhoneCall mSipPhoneCall;

    /*
     * Confrence info and imp
     */
    private TextView mConfNameText;
    private TextView mConfTip;
    private ImageButton mHangupBtn;

    private Conference mConference;

    private MyConferenceListener mConferenceListener = new MyConferenceListener();

    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * Holds the result of bindService, so onDestroy unbinds only when the bind succeeded.
     */
    private boolean mBinded = false;

    private PowerManager.WakeLock mWakeLock;
    private KeyguardManager.KeyguardLock mKeyguardLock;

    private KeyguardManager mKeyguardManager;
    private PowerManager mPowerManager;
    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute.
     */
    private Dialog mProgressDialog;

    private WeakHandler mHandler = new WeakHandler(this);

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }


    @Override
    public void handleMessage(Message msg) {
        // Listener callbacks only post a code here instead of touching the UI, so all closing
        // toasts and the finish go through this one path.
        updateCallStatusText(msg.what);
    }

    private void updateCallStatusText(int what) {
        JeLog.d(TAG, "updateCallStatusText, what:" + what);
        switch (what) {
            case ANSWER_CALL_FAIL:
            case REJECT_CALL:
            case REQUEST_TERMINATE_CALL:
            case FAIL_UNKNOWN_REASON:
            case CALL_REQUSET_TIMEOUT:
                // Only ANSWER_CALL_FAIL, REQUEST_TERMINATE_CALL and FAIL_UNKNOWN_REASON show a
                // toast. REJECT_CALL and CALL_REQUSET_TIMEOUT close silently, and codes outside
                // the case list do nothing.
                if (what == ANSWER_CALL_FAIL) {
                    Toast.makeText(ConfCallActivity.this, R.string.answer_failed, Toast.LENGTH_LONG).show();
                } else if (what == REJECT_CALL) {
                } else if (what == REQUEST_TERMINATE_CALL) {
                    Toast.makeText(this, R.string.conf_ended, Toast.LENGTH_LONG).show();
                } else if (what == FAIL_UNKNOWN_REASON) {
                    Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                }
                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the service is not running, no layout is set and no bind is made, so onDestroy
        // later sees mBinded false and null managers and skips that cleanup.
        boolean isRunning = JeApplication.isCoreServiceRunning(this);
        if (isRunning == false) {
            Intent i = new Intent(this, WelcomeActivity.class);
            this.startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_conf_call);
            //请求静音显示，设置Volume成STREAM_VOICE_CALL，利于调节通话音量
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            // mConference is dereferenced right after this, so the launching intent must carry a
            // "conference" extra.
            mCid = getIntent().getIntExtra("cid", -1);
            mConference = getIntent().getParcelableExtra("conference");
            sipAccount = getIntent().getStringExtra("sipAccount");
            JeLog.d(TAG, "[Conference Log] mCid:" + mCid + " mConfSerial " +
                    mConference.getConfSerial() + " chairMan " + mConference.getChairMan());
            mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is acquired, and
            // ON_AFTER_RELEASE keeps it lit briefly after release. The lock is held until
            // onDestroy.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.jiehe.jiayu."
                    + "IncomingCallActivity");

            if (mWakeLock != null) {
                mWakeLock.acquire();
            }

            //点亮屏幕并且覆盖锁屏界面
            mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // The keyguard stays disabled until onDestroy re-enables it.
            mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
            if (mKeyguardLock != null) {
                mKeyguardLock.disableKeyguard();
            }
            mConfNameText = getViewById(R.id.conf_name);
            mConfTip = getViewById(R.id.conf_tips);
            mHangupBtn = getViewById(R.id.hangup_call_btn);

            // The format string receives the wire number first and the conference id second.
            mConfTip.setText(String.format(getResources().getString(R.string.other_conf_way),
                    mConference.getConfWireNumber(),
                    mConference.getConfId()));
            mHangupBtn.setOnClickListener(this);
            // Views and listeners are not wired here; MyServiceConnection does that once the
            // binder arrives, because initOnService needs mCoreService.
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        JeLog.d(TAG, "onCreate");
    }

    @Override
    protected void initActionBar() {

    }

    @Override
    protected void initViews() {
        // Runs from onServiceConnected and relies on mConfNameText having been looked up in
        // onCreate.
        mConfNameText.setText(mConference.getConfTitle());
        JeLog.d(TAG, "initView");
    }

    @Override
    protected void setListeners() {
        // Answering runs a member refresh before switching screens; the call itself is not
        // answered in this class.
        getViewById(R.id.answer_call_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(ConfCallActivity.this, "answer_call");
                //进入会议界面
                RefreshMemeberStatusTask task = new RefreshMemeberStatusTask();
                // The refresh makes several service calls, so it runs off the UI thread while the
                // progress dialog is shown.
                task.executeOnExecutor(Executors.newCachedThreadPool());
            }
        });
    }

    @Override
    protected void initOnService() {

        try {
            // Needs mCoreService from onServiceConnected. The two listeners registered here are
            // removed again in onDestroy.
            mPhoneManager = mCoreService.getSipPhoneManager();
            mSipPhoneListener = new MySipPhoneListener();
            mPhoneManager.addPhoneListener(mSipPhoneListener);
            mCoreService.getConferenceManager().addConferenceListener(mConferenceListener);
            try {
                // When the service knows no call for mCid, the screen closes at once. An exception
                // from the lookup is only logged, and the screen stays.
                mSipPhoneCall = mPhoneManager.getPhoneCall(mCid);
                if (mSipPhoneCall == null) {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close the screen; it sends the user to the home launcher while the call
        // keeps ringing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                if (mPhoneManager != null) {
                    mPhoneManager.stopRingAndVibrate();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Returns true for every key, so no key reaches the default handling.
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Show over the lock screen
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.flags |= (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Checking isHeld avoids releasing a wake lock that was never acquired or was already
        // released.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
        try {
            if (mPhoneManager != null) {
                mPhoneManager.removePhoneListener(mSipPhoneListener);
            }

            // getConferenceManager is called twice here, once for the null check and once for the
            // removal.
            if (mCoreService != null && mCoreService.getConferenceManager() != null) {
                mCoreService.getConferenceManager().removeConferenceListener(mConferenceListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Clearing the flag keeps a second pass from unbinding twice.
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hangup_call_btn:
                try {
                    // A null manager and a false result from rejectCall both show the failure
                    // toast. 486 is passed as the rejection code.
                    if (mPhoneManager != null && mPhoneManager.rejectCall(mCid, 486)) {
                        Toast.makeText(ConfCallActivity.this, getResources().getString(R.string.hang_up_sucess), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ConfCallActivity.this, getResources().getString(R.string.hang_up_fail), Toast.LENGTH_SHORT).show();
                    }
                    if (mConferenceManager != null) {
                        // Resetting the version to -1 lets any later notification with a version
                        // of -1 or above pass the check in onConfMemberStatusNty.
                        mConferenceManager.setVersion(-1);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // The screen closes whether or not the reject succeeded or threw.
                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
            default:
                break;
        }
    }

    private final class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Also invoked when the service reconnects; the init steps below then run again and
            // add the listeners a second time.
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                // If the service exists but has not started, the user is sent to WelcomeActivity
                // and none of the init steps run.
                if (mCoreService.isStarted() == false) {
                    startActivity(new Intent(ConfCallActivity.this, WelcomeActivity.class));
                    finish();
                    JeLog.e(TAG, "service is not started yet, but staty in " + TAG);
                    return;
                }
                mConferenceManager = mCoreService.getConferenceManager();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Order matters: initOnService needs mCoreService and mConferenceManager set above,
            // and the answer handler is attached only after the listeners exist.
            initOnService();
            initViews();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }


    //获取会议成员状态
    public void refreshMemeberStatus() {
        try {
            //获取会议成员
            ConferenceProperty property = mConferenceManager.getConfMembers("0", sipAccount, 0);
            if (property != null) {
                // Each local member is matched to the first fetched member with the same phone
                // number, and members without a phone on either side are skipped. Example: a local
                // entry with status 1 that matches a fetched entry with status 3 gets status 3 on
                // both the member and its phone, plus the fetched error code and version.
                for (ConfMemberInfo info : mConferenceManager.getMembersList()) {
                    for (ConfMemberInfo realInfo : property.getListMemberInfo()) {
                        //用手机号码来判断
                        if (info.getPhone() != null && realInfo.getPhone() != null
                                && info.getPhone().getPhoneNum().equals(realInfo.getPhone().getPhoneNum())) {
                            info.setStatus(realInfo.getStatus());
                            info.getPhone().setStatus(realInfo.getStatus());
                            info.setErrorCode(realInfo.getErrorCode());
                            info.setVersion(realInfo.getVersion());
                            break;
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    class RefreshMemeberStatusTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = DialogUtils.showDoingDialog(ConfCallActivity.this,
                    ConfCallActivity.this.getResources().getString(R.string.tip),
                    ConfCallActivity.this.getResources().getString(R.string.connecting_conf));

            // Swallowing back keeps the dialog up until the refresh finishes; other keys get the
            // default handling.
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
        protected Boolean doInBackground(Void... params) {
            // Always reports true, even when the refresh failed with a RemoteException.
            refreshMemeberStatus();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // ConfOperationActivity gets the same conference and call id, and this screen closes
            // so it does not stay behind it.
            Intent intent = new Intent(ConfCallActivity.this, ConfOperationActivity.class);
            intent.putExtra("conference", mConference);
            intent.putExtra("cid", mCid);
            intent.putExtra("view_flag", 4);
            intent.putExtra("pick_from_where", 4);
            startActivity(intent);
            finish();
        }
    }


    private class MySipPhoneListener extends SipPhoneListener {

        @Override
        public void onCallerRequestTerminated(int callId, int callRole) throws RemoteException {
            JeLog.d(TAG, "onCallerRequestTerminated callId:" + callId);
            Message msg = mHandler.obtainMessage();
            msg.what = REQUEST_TERMINATE_CALL;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCallerRequestTimeout(int callId) throws RemoteException {
            JeLog.d(TAG, "onCallerRequestTimeout");
            Message msg = mHandler.obtainMessage();
            msg.what = CALL_REQUSET_TIMEOUT;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCalleeRejected(int callId) throws RemoteException {
            JeLog.d(TAG, "onCalleeRejected callId:" + callId);
            Message msg = mHandler.obtainMessage();
            msg.what = REJECT_CALL;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCallEnd(int callId) throws RemoteException {
            // Only logs, so the screen stays open after the call ends through this path.
            JeLog.d(TAG, "onCallEnd");
        }

        @Override
        public void onCallDisconnElse(int callId) throws RemoteException {
            JeLog.d(TAG, "onCallDisconnElse");
            Message msg = mHandler.obtainMessage();
            msg.what = FAIL_UNKNOWN_REASON;
            mHandler.sendMessage(msg);

        }

        @Override
        public void onAnswerFail(int callId) throws RemoteException {
            JeLog.d(TAG, "onAnswerFail");

            Message msg = mHandler.obtainMessage();
            msg.what = ANSWER_CALL_FAIL;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onHangupFail(int callId) throws RemoteException {
            JeLog.d(TAG, "onHangupFail");

            // Unlike the other callbacks, this one finishes the screen directly instead of posting
            // to mHandler.
            finish();
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
    }

    private class MyConferenceListener extends ConferenceListener {

        @Override
        public void onConfMemberStatusNty(ConfMemberInfo memberInfo, String confSerial, String onLine) throws RemoteException {
            // Notifications for any other conference serial are ignored.
            if (mConference.getConfSerial().equals(confSerial)) {
                boolean isSame = false;
                for (ConfMemberInfo info : mCoreService.getConferenceManager().getMembersList()) {
                    isSame = false;
                    if (info.getMemberId() == memberInfo.getMemberId()) {
                        isSame = true;
                        JeLog.d(TAG, "memberInfo.getVersion " + memberInfo.getVersion() + " " + mConferenceManager.getVersion());
                        // Status is applied only when the notification is at least as new as the
                        // manager's version. Example: with manager version 3, a version 2 notice
                        // keeps the old status, while a version 4 notice raises the version to 4
                        // and applies its status. Role, ids, number, error code and name are
                        // copied either way.
                        if (memberInfo.getVersion() >= mConferenceManager.getVersion()) {
                            mConferenceManager.setVersion(memberInfo.getVersion());
                            info.getPhone().setStatus(memberInfo.getStatus());
                        }
                        info.getPhone().setRole(memberInfo.getRole());
                        info.getPhone().setMemberId(memberInfo.getMemberId());
                        info.getPhone().setPhoneNum(memberInfo.getPhone().getPhoneNum());

                        info.setErrorCode(memberInfo.getErrorCode());
                        info.setMemberId(memberInfo.getMemberId());
                        // A blank name in the notification falls back to the nickname found by
                        // phone number.
                        if (!TextUtils.isEmpty(memberInfo.getName())) {
                            info.setName(memberInfo.getName());
                        } else {
                            String name = VcardHelper.getHelperInstance(ConfCallActivity.this)
                                    .matchNicknameByNumber(memberInfo.getPhone().getPhoneNum(), ConfCallActivity.this);
                            info.setName(name);
                        }
                        // status 5: member left the conference
                        if (memberInfo.getStatus() == 5) {
                            mCoreService.getConferenceManager().getMembersList().remove(info);
                        }
                        break;
                    }
                }

                // No member with this id exists yet, so the notification object itself is
                // completed and added to the shared list.
                if (isSame == false) {
                    String jid = memberInfo.getJid();
                    // The JID is found in three steps: the notification's own JID, then a lookup
                    // by phone number, then a generated "OutPhone_" id taken from preferences.
                    if (TextUtils.isEmpty(jid)) {
                        //如果是电话号码， 则通过电话号码补全JID
                        jid = VcardHelper.getHelperInstance(ConfCallActivity.this).matchJidByPhoneNum(ConfCallActivity.this, memberInfo.getPhone().getPhoneNum());
                    }

                    if (TextUtils.isEmpty(jid)) {
                        //显示的是电话号码
                        jid = "OutPhone_" + PrefUtils.getOutlinePhoneId(ConfCallActivity.this);
                    }

                    String name = memberInfo.getName();
                    if (TextUtils.isEmpty(name)) {
                        name = VcardHelper.getHelperInstance(ConfCallActivity.this).matchNicknameByNumber(memberInfo.getPhone().getPhoneNum(), ConfCallActivity.this);
                    }

                    memberInfo.setJid(jid);
                    memberInfo.setName(name);

                    memberInfo.getPhone().setStatus(memberInfo.getStatus());
                    memberInfo.getPhone().setRole(memberInfo.getRole());
                    memberInfo.getPhone().setMemberId(memberInfo.getMemberId());
                    // The phone keeps the original role, but the member's role is rewritten: 2
                    // becomes 1, and any other value becomes 0.
                    memberInfo.setRole(memberInfo.getRole() == 2 ? 1 : 0);
                    mCoreService.getConferenceManager().getMembersList().add(memberInfo);
                }
            }
        }

        @Override
        public void onConferenceStatusNotify(String confSerial, String confId, int state) throws RemoteException {

        }
    }
}
