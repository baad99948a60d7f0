/*
 * Drives the full-screen UI for one SIP voice call, either placed or answered, depending on the
 * launching intent's action. onCreate takes wake locks, disables the keyguard and fills the views
 * from intent extras and local contact data. onResume binds the core service, and once it
 * connects, initOnService registers listeners and then places or answers the call. SIP callbacks
 * store the call id in mCid and post a state code to mHandler, so updateCallStatusText applies
 * each call-state change on the main thread. Any hang-up code stops the timer, writes the duration
 * to the call log and, after 200 ms, opens the main screen and finishes. onDestroy releases the
 * locks, the listeners and the binding.
 */
package com.renlelia.qixin.ui;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pjsip.NativeSipPhone;
import com.renlelia.qixin.providers.CallLogHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.ui.fragment.DtmfDialogFragment;
import com.renlelia.qixin.ui.listener.MsgRemoveUserListener;
import com.renlelia.qixin.ui.listener.SipPhoneListener;
import com.renlelia.qixin.ui.listener.UserInfoListener;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.DialerCallBar;
import com.renlelia.qixin.ui.widget.DigitsEditText;
import com.renlelia.qixin.ui.widget.DtmfCallDialpad;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.DialingFeedback;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides being the call screen, the activity is its own listener for call-bar actions, DTMF and
 * dial-pad keys, button clicks and the proximity sensor.
 */
public class InCallActivity extends JeActivity implements DialerCallBar.OnDialActionListener,
        DtmfDialogFragment.OnDtmfListener, DtmfCallDialpad.OnDialKeyListener, View.OnClickListener,
        SensorEventListener {
    /**
     * Message codes for mHandler. DIALING, RINGING and IN_CONV update the screen in place; every
     * code from 3 to 11 is handled as a hang-up that ends the activity.
     */
    private static final int DIALING = 0;
    private static final int RINGING = 1;
    private static final int IN_CONV = 2;
    private static final int HANGUP_REQUEST_TERMINATED = 3;
    private static final int HANGUP_REQUEST_TIMEOUT = 4;
    private static final int HANGUP_CALLEE_UNAVAILABLE = 5;
    private static final int HANGUP_CALLEE_REJECT = 6;
    private static final int HANGUP_NORMAL = 7;
    private static final int HANGUP_UNKNOWN_REASON = 9;
    private static final int HANGUP_ACTION_FAIL = 10;
    private static final int HANGUP_ACTION_SUCC = 11;
    private String TAG = InCallActivity.class.getSimpleName();

    /**
     * Filled only after the service binding connects, so each method that uses them must run after
     * initOnService.
     */
    private ICoreService mCoreService;
    private IContactManager mContactManager;
    private ISipPhoneManager mPhoneManager;
    private MySipPhoneListener mSipPhoneListener;

    private DigitsEditText mNumEditText;
    private TextView mCallNumText;
    private TextView mCallNameText;
    private TextView mCallStatusQos;
    private TextView mCallStatusQosText;
    private TextView mCallingText;
    private RelativeLayout mCallStatusQosLayout;
    private TextView mDepartment;
    private TextView mPosition;

    private DtmfCallDialpad mDtmfDialPad;
    private DialerCallBar mDialerCallBar;
    private LinearLayout mBackToMainLayout;

    private LinearLayout mMuteLayout;
    private LinearLayout mLoudLayout;
    private LinearLayout mCallByGSM;
    private Chronometer mChronometer;
    private ImageButton mDialpadBtn;
    private LinearLayout mOpenDialpad;
    private LinearLayout mCallBtnLayout;
    private LinearLayout mDialPadLayout;

    private CircleImageView mAvatarView;
    private String mAvatarId;
    private String mCallNameStr;
    private String mCallUserJid;
    private String mDisplayNumStr = ""; //没有网关前缀
    private String mAddPrefixNumStr = ""; //有网关前缀
    private String mNeedPrefixNumStr = "";
    /**
     * Stays 0 until IN_CONV is handled; the duration written on hang-up is 0 while it is still 0.
     */
    private long mStartTime;
    private long mEndTime;
    /**
     * Set when hangupCall is called; onHangupFail reads it so that only a failure the user did not
     * start gives a vibration, and vibrate clears it.
     */
    private boolean isHangupCall;
    private DialingFeedback mDialFeedback;

    /**
     * Set in onCallConnected from the callback's log id, or from the answer intent's "calllog_id"
     * extra; updateCallDuration is keyed by this value.
     */
    private String mCallLogId;

    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;

    private Animation mEnterAnimation;
    private Animation mExitAnimation;

    /**
     * Explicit component intent used by onResume to bind the core service by package and class
     * name.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }
    /**
     * mLock and mProximityLock are taken in onCreate; mScreenOnLock is only pulsed in onDestroy to
     * wake the screen when the call screen goes away.
     */
    private PowerManager.WakeLock mScreenOnLock = null;
    private PowerManager.WakeLock mLock = null;
    private PowerManager.WakeLock mProximityLock = null;
    private PowerManager mPowerManager = null;
    /**
     * Updated by onSensorChanged; true while something is near the proximity sensor. onPause keeps
     * the proximity lock while this is true.
     */
    private boolean isProximity = false;

    private SensorManager mSensorManager;

    private Sensor mProximitySensor;
    private ResidentInfo mResidentInfo = new ResidentInfo();
    private Bitmap mAvatarBitmap;
    private AudioManager mAudioManager = null;
    private MyUserInfoListener mUserInfoListener = new MyUserInfoListener();
    private MyMsgRemoveUserListener mMsgRemoveUserListener = new MyMsgRemoveUserListener();
    private String mAvatarPath;

    // id of the current SIP call. This id is only valid when mPhoneManager is
    // not null.
    private int mCid = -1;

    private final ServiceConnection mServConn = new MyServiceConnection();

    /**
     * Guards against binding twice across repeated onResume calls, and tells onDestroy whether
     * unbindService is needed.
     */
    private boolean mBinded = false;

    /**
     * Holds the split of a dialed "number-extension" string that initData builds and
     * onCallConnected uses for delayed DTMF.
     */
    private AutoCallWorkPagerCell mAutoCallWorkPager = new AutoCallWorkPagerCell();

    /**
     * Created on the main thread, so it runs messages from the binder-thread SIP callbacks on the
     * UI thread. The message's what is the only data it uses.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateCallStatusText(msg.what);
        }
    };

    /**
     * Maps a call-state code to UI changes. It shows a reason toast for the four failure codes
     * before the switch, so a code such as HANGUP_CALLEE_REJECT both shows a toast and goes
     * through the shared hang-up branch.
     */
    private void updateCallStatusText(final int what) {
        JeLog.d(TAG, "updateCallStatusText" + ", what:" + what);
        // onDestroy sets mResidentInfo to null, so a late message would otherwise dereference null
        // here.
        if (mResidentInfo == null) {
            JeLog.d(TAG, "mResidentInfo is null");
            mResidentInfo = new ResidentInfo();
        }
        if (what == HANGUP_REQUEST_TERMINATED) {
            Toast.makeText(this, R.string.dial_cancel, android.widget.Toast.LENGTH_LONG).show();
        } else if (what == HANGUP_REQUEST_TIMEOUT) {
            Toast.makeText(this, R.string.dial_timeout, android.widget.Toast.LENGTH_LONG).show();
        } else if (what == HANGUP_CALLEE_UNAVAILABLE) {
            Toast.makeText(this, R.string.call_cannot_reached, android.widget.Toast.LENGTH_LONG).show();
        } else if (what == HANGUP_CALLEE_REJECT) {
            Toast.makeText(this, R.string.call_refused, android.widget.Toast.LENGTH_LONG).show();
        }

        // DIALING and RINGING only show the status row in white; IN_CONV switches the text to dark
        // gray and starts timing.
        switch (what) {
        case DIALING:
            mCallStatusQosLayout.setVisibility(View.VISIBLE);
            // 正在拨号界面限定字体颜色
            mCallStatusQos.setTextColor(Color.WHITE);
            mCallStatusQosText.setTextColor(Color.WHITE);
            mCallNumText.setTextColor(Color.WHITE);
            mDepartment.setTextColor(Color.WHITE);
            mPosition.setTextColor(Color.WHITE);
            break;

        case RINGING:
            mCallStatusQosLayout.setVisibility(View.VISIBLE);
            // 正在响铃界面限定字体颜色
            mCallStatusQos.setTextColor(Color.WHITE);
            mCallStatusQosText.setTextColor(Color.WHITE);
            mCallNumText.setTextColor(Color.WHITE);
            mDepartment.setTextColor(Color.WHITE);
            mPosition.setTextColor(Color.WHITE);
            break;
        // On connect, the ongoing-call notification is sent with the downloaded avatar or a
        // default bitmap, and the mute, speaker, keypad and GSM buttons become visible.
        case IN_CONV:
            // 更新通知
            mResidentInfo.setOnPhoneInfo();
            NotificationUtils.sendCallNotification(InCallActivity.this,
                    mResidentInfo,
                    mAvatarBitmap == null ? DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPersonal(InCallActivity.this) :
                            mAvatarBitmap,
                    mCallNameStr);
            // 实时更新通话状态
            mChronometer.setVisibility(View.VISIBLE);
            mCallStatusQosLayout.setVisibility(View.VISIBLE);
            mBackToMainLayout.setVisibility(View.VISIBLE);
            // Wall-clock start used for the call-log duration, apart from the chronometer, which
            // uses elapsedRealtime.
            mStartTime = new Date().getTime();
            mCallingText.setVisibility(View.INVISIBLE);
            mChronometer.setVisibility(View.VISIBLE);

            mCallStatusQos.setTextColor(Color.DKGRAY);
            mCallStatusQosText.setTextColor(Color.DKGRAY);
            mCallNumText.setTextColor(Color.DKGRAY);
            mDepartment.setTextColor(Color.DKGRAY);
            mPosition.setTextColor(Color.DKGRAY);

            // Resets the displayed timer to 00:00 at the moment of connection.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer
                    .setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer chronometer) {
                            // Each chronometer tick, about once a second, posts a poll of the
                            // native call-quality value for mCid.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 1, 2 and 3 pick the good, general and bad quality strings; 0
                                    // and any other value show the default string.
                                    int quality = NativeSipPhone
                                            .JNI_GetVoipNetQuality(mCid);
                                    switch (quality) {
                                    case 1:
                                        mCallStatusQos.setText(getResources()
                                                .getString(R.string.qos_good));
                                        break;
                                    case 2:
                                        mCallStatusQos
                                                .setText(getResources()
                                                        .getString(
                                                                R.string.qos_general));
                                        break;
                                    case 3:
                                        mCallStatusQos.setText(getResources()
                                                .getString(R.string.qos_bad));
                                        break;
                                    case 0:
                                        mCallStatusQos.setText(getResources()
                                                .getString(R.string.qos_default));
                                        break;
                                    default:
                                        mCallStatusQos.setText(getResources()
                                                .getString(R.string.qos_default));
                                        break;
                                    }
                                }
                            });
                        }
                    });
            mChronometer.start();
            mMuteLayout.setVisibility(View.VISIBLE);
            mLoudLayout.setVisibility(View.VISIBLE);
            mOpenDialpad.setVisibility(View.VISIBLE);
            mCallByGSM.setVisibility(View.VISIBLE);
            break;
        // Every hang-up reason shares this teardown. It clears the call notification, stops the
        // ticking, writes the duration, stops the ring and then leaves the screen.
        case HANGUP_REQUEST_TERMINATED:
        case HANGUP_REQUEST_TIMEOUT:
        case HANGUP_CALLEE_UNAVAILABLE:
        case HANGUP_CALLEE_REJECT:
        case HANGUP_NORMAL:
        case HANGUP_UNKNOWN_REASON:
        case HANGUP_ACTION_FAIL:
        case HANGUP_ACTION_SUCC:
            // 更新通知
            mResidentInfo.setGeneralInfo();
            NotificationUtils.cancelNotificationForCall(21467, this);
            mCallStatusQosLayout.setVisibility(View.INVISIBLE);
            mChronometer.setOnChronometerTickListener(null);
            mEndTime = new Date().getTime();
            mChronometer.stop();
            mChronometer.setVisibility(View.GONE);
            // Duration is stored in milliseconds as a string. For example, a start at 1000 and an
            // end at 61000 stores "60000", and a call that never connected stores "0".
            CallLogHelper.getHelperInstance(InCallActivity.this)
                    .updateCallDuration(mCallLogId,
                            String.valueOf(mStartTime == 0 ? 0 : mEndTime - mStartTime));

            // Stops any ringing or vibration still running for the call; mPhoneManager is null if
            // the service never connected.
            try {
                if (mPhoneManager != null) {
                    mPhoneManager.stopRingAndVibrate();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The 200 ms delay lets the toast and UI updates above run before MainActivity is
            // started with "in_call" and this activity finishes.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 挂断之后，通话状态为空，所以跳往主页面
                    JeApplication.mNeed2Activity = 0;
                    Intent i = new Intent(InCallActivity.this,
                            MainActivity.class);
                    i.putExtra("in_call", true);
                    startActivity(i);
                    finish();
                }
            }, 200L);
            JeLog.d(TAG, "hangup, finish activity");
            break;
        }
    }

    /**
     * If the core service process is not running, this sends the user to the welcome screen
     * without building the views. Otherwise the view fields must be filled by initViews before
     * initData writes to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JeLog.d(TAG, "onCreate 1");
        if (!JeApplication.isCoreServiceRunning(this)) {
            // 停留在欢迎页面
            JeApplication.mNeed2Activity = 0;
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_incall);

            mDialerCallBar = (DialerCallBar) getViewById(R.id.dialer_call_bar);
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            
            // Each call starts on the earpiece; the speaker button is dimmed to match.
            Log.d(TAG, "audio first setSpeakerphoneOn:" + false);
            mAudioManager.setSpeakerphoneOn(false);
            mDialerCallBar.lightSpeakerBtn(false);

            mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The proximity lock turns the screen off while the phone is held to the ear. The
            // partial lock keeps the CPU awake for the whole time the activity lives.
            mProximityLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "com.renlelia.qixin.ui.InCallActivityPro");

            mLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "com.renlelia.qixin.ui.InCallActivityNopro");

         // screen on
            mScreenOnLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "com.renlelia.qixin.ui.InCallActivityScr");

            // Both locks are reference counted, so each acquire here is paired with one release in
            // onPause or onDestroy.
            mLock.setReferenceCounted(true);
            mLock.acquire();

            mProximityLock.setReferenceCounted(true);
            mProximityLock.acquire();

            // The sensor is only registered in onResume, so isProximity reflects readings from the
            // time the activity was last resumed.
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            
            // Disabling the keyguard lets the call screen show over a locked device; onDestroy
            // re-enables it.
            mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
            if (mKeyguardLock != null) {
                mKeyguardLock.disableKeyguard();
            }
            // Order matters: initData writes into views that initViews looks up.
            initViews();
            setListeners();
            initData();
        }
        JeLog.d(TAG, "onCreate 2");
    }

    /**
     * Runs once the service binding reports the service as started. It registers the SIP,
     * user-status and removed-user listeners before it acts, so no callback for the new call is
     * missed.
     */
    @Override
    protected void initOnService() {
        JeLog.d(TAG, "will initOnService");
        try {
            // The SIP listener is created here and not earlier, because removePhoneListener in
            // onDestroy only runs when mPhoneManager is set.
            mPhoneManager = mCoreService.getSipPhoneManager();
            mContactManager = mCoreService.getContactManager();
            mSipPhoneListener = new MySipPhoneListener();
            mPhoneManager.addPhoneListener(mSipPhoneListener);
            mContactManager.addUserStatusChanged(mUserInfoListener);
            mContactManager.addMsgRemoveUserListener(mMsgRemoveUserListener);
            // For an incoming call, mCid holds the id passed in the "mcid" extra. If answering
            // fails, the activity finishes after 200 ms without going through the hang-up branch.
            if (getIntent().getAction() != null && getIntent().getAction().equals("answer_call_action")) {
                // 如果已尽呼通了再显示"正在呼叫"会有问题,所以在程序上快速执行,用户看不到这个界面
                mCallingText.setText(getResources().getString(R.string.call_connecting));
                if(!mPhoneManager.answerCall(mCid)){
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JeApplication.mNeed2Activity = 0;
                            finish();
                        }
                    }, 200L);
                }
            } else if (getIntent().getAction() != null && getIntent().getAction().equals("make_call_action")) {
                // For an outgoing call, the dialed string is the prefixed number, while
                // mDisplayNumStr is passed for display. On failure a warning dialog shows the
                // contact's work cell, or the display number if none is found.
                if(!mPhoneManager.makeCall(mAddPrefixNumStr.trim(), mCallNameStr, mAvatarId, mCallUserJid, mDisplayNumStr)){
                    // 拨号失败弹出警告对话框
                    JeApplication.mNeed2Activity = 0;
                    String phoneNum = VcardHelper.getHelperInstance(InCallActivity.this).getJidByWorkCell(InCallActivity.this, mCallUserJid);
                    String string = getResources().getString(R.string.call_not_connected);
                    if (TextUtils.isEmpty(phoneNum)) {
                        phoneNum = mDisplayNumStr;
                    }
                    DialogUtils.showWarningDialog(InCallActivity.this, string, phoneNum);
                }
            } else {
                // An intent with no recognised action places no call and just shows the same
                // warning dialog.
                JeApplication.mNeed2Activity = 0;
                String phoneNum = VcardHelper.getHelperInstance(InCallActivity.this).getJidByWorkCell(InCallActivity.this, mCallUserJid);
                String string = getResources().getString(R.string.call_not_connected);
                if (TextUtils.isEmpty(phoneNum)) {
                    phoneNum = mDisplayNumStr;
                }
                DialogUtils.showWarningDialog(InCallActivity.this, string, phoneNum);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        JeLog.d(TAG, "finished initOnService");
    }

    /**
     * Also sets up dial-key sound feedback and the keypad fade animations. For an answered call it
     * sets the status line to the calling text in a transparent color before initOnService changes
     * it.
     */
    @Override
    protected void initViews() {
        mEnterAnimation = AnimationUtils.loadAnimation(InCallActivity.this, R.anim.enter_alpha);
        mExitAnimation = AnimationUtils.loadAnimation(InCallActivity.this, R.anim.exit_alpha);
        // The feedback object is created once and reused if initViews runs again.
        if(mDialFeedback == null){
            mDialFeedback  = new DialingFeedback(this, false);
        }
        mDialFeedback.resume();
        mChronometer = (Chronometer) getViewById(R.id.call_time_text);
        mCallNumText = (TextView) getViewById(R.id.callee_num);
        mCallNameText = (TextView) getViewById(R.id.callee_name);
        mCallingText = (TextView) getViewById(R.id.calling);
        mAvatarView = (CircleImageView) getViewById(R.id.callee_avatar);
        mCallStatusQos = (TextView) getViewById(R.id.call_status_qos);
        mCallStatusQosText = (TextView) getViewById(R.id.call_status_qos_text);
        mCallStatusQosLayout = (RelativeLayout) getViewById(R.id.call_status_qos_layout);
        mDepartment = (TextView) getViewById(R.id.department);
        mPosition = (TextView) getViewById(R.id.position);
        mDialPadLayout = (LinearLayout) getViewById(R.id.dialPad_layout);
        mBackToMainLayout = (LinearLayout) getViewById(R.id.back_to_main);
        mDtmfDialPad = (DtmfCallDialpad) getViewById(R.id.dialPad);
        mNumEditText = (DigitsEditText) getViewById(R.id.num_input2);
        mMuteLayout = (LinearLayout) getViewById(R.id.mute_layout);
        mLoudLayout = (LinearLayout) getViewById(R.id.loud_layout);
        mDialpadBtn = (ImageButton) getViewById(R.id.dialpad_btn);
        mOpenDialpad = (LinearLayout) getViewById(R.id.show_dialpad);
        mCallBtnLayout = (LinearLayout) getViewById(R.id.call_btn_layout);
        mCallByGSM = (LinearLayout) getViewById(R.id.call_by_gsm);
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("answer_call_action")) {
            mCallingText.setText(getResources().getString(R.string.calling));
            mCallingText.setTextColor(getResources().getColor(R.color.white_transparent_all));
        }
        JeLog.d(TAG, "initView");
    }

    /**
     * Wires the dial pad, the call bar and the four clickable layouts to this activity, which
     * dispatches them by view id.
     */
    @Override
    protected void setListeners() {
        mDtmfDialPad.setOnDialKeyListener(this);
        mDtmfDialPad.setOnDialKeyListener(this);
        mDialerCallBar.setOnDialActionListener(this);
        mDialpadBtn.setOnClickListener(this);
        mOpenDialpad.setOnClickListener(this);
        mBackToMainLayout.setOnClickListener(this);
        mOpenDialpad.setOnClickListener(this);
        mCallByGSM.setOnClickListener(this);
    }

    @Override
    protected void initActionBar() {
    }

    /**
     * Fills the number, name, contact and call-log fields from the intent, then resolves the
     * display name, department, title and avatar from the local contact data.
     */
    private void initData() {
        try {
            // 获取参数
            if (getIntent().getAction() != null && getIntent().getAction().equals("answer_call_action")) {
                // For an incoming call, the number shown and the number kept as dialed are the
                // same extra.
                mDisplayNumStr = getIntent().getStringExtra("answercall");
                mCallNameStr = getIntent().getStringExtra("name");
                mCallUserJid = getIntent().getStringExtra("participant");
                mCallLogId = getIntent().getStringExtra("calllog_id");
                mCid = getIntent().getIntExtra("mcid", -1);
                mAddPrefixNumStr = mDisplayNumStr;
            }
            // For an outgoing call, a number containing "-" is split so that only the part before
            // the last dash is dialed and shown. The last part is sent as DTMF after connect.
            if (getIntent().getAction() != null && getIntent().getAction().equals("make_call_action")) {
                // 呼出专用(带前缀)
                mDisplayNumStr = getIntent().getStringExtra("makecall");
                if (mAutoCallWorkPager.isWorkPagerCell(mDisplayNumStr)) {
                    mDisplayNumStr = mAutoCallWorkPager.workPager;
                    mNeedPrefixNumStr = mAutoCallWorkPager.workPager;
                } else {
                    JeLog.d(TAG, "DisplayNum: " + mDisplayNumStr);
                    // Without a dash, special characters are normalised by PhoneUtils before the
                    // number is used as the dial string.
                    mNeedPrefixNumStr = PhoneUtils.replaceSpecialNum(mDisplayNumStr);
                }
                JeLog.d(TAG, "NeedPrefixNum: " + mNeedPrefixNumStr);
                // Unless "always_not_callprefix" is set, the dial string is mNeedPrefixNumStr, and
                // the jid and name come from the "participant" and "name" extras.
                if (!getIntent().getBooleanExtra("always_not_callprefix", false)) { // always_not_callprefix 未设置
                    if (getIntent().getBooleanExtra("always_add_callprefix", false)) { // always_add_callprefix true
                        String userJid = getIntent().getStringExtra("participant");
                        mCallUserJid = userJid;
                        mCallNameStr = getIntent().getStringExtra("name");
                        mAddPrefixNumStr = mNeedPrefixNumStr;
                    } else {
                        String userJid = getIntent().getStringExtra("participant");
                        mCallUserJid = userJid;
                        mCallNameStr = getIntent().getStringExtra("name");
                       
                        mAddPrefixNumStr = mNeedPrefixNumStr;
                    }
                } else { // always_not_callprefix 已设置
                    // With "always_not_callprefix" set, the shown number and the dialed string
                    // come from separate extras, and the work-pager split above is overwritten.
                    mDisplayNumStr = getIntent().getStringExtra("displayNum");
                    mCallUserJid = getIntent().getStringExtra("participant");
                    mCallNameStr = getIntent().getStringExtra("name");
                    mAddPrefixNumStr = getIntent().getStringExtra("makecall");
                }
            }
            JeLog.d(TAG, "AddPrefixNum: " + mAddPrefixNumStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When no jid came with the intent, the contact is looked up by the displayed number.
        // Department and title are shown only when the contact card has an org name or a title.
        if (TextUtils.isEmpty(mCallUserJid)) {
            mCallUserJid = VcardHelper.getHelperInstance(this)
                    .matchJidByPhoneNum(InCallActivity.this, mDisplayNumStr);
        }
        if (!TextUtils.isEmpty(mCallUserJid)) {
            Vcard vcard = VcardHelper.getHelperInstance(InCallActivity.this)
                    .getVcardById(mCallUserJid);
            if (vcard != null && !(TextUtils.isEmpty(vcard.getOrgName()) && TextUtils.isEmpty(vcard.getTitle()))) {
                mDepartment.setText(vcard.getOrgUnit());
                mPosition.setText(vcard.getTitle());
            }
        }

        // 设置显示姓名jid
        if (TextUtils.isEmpty(mCallNameStr)) {
            // A jid that is all digits leaves the name empty; a missing jid falls back to a
            // nickname matched by number.
            if (!TextUtils.isEmpty(mCallUserJid) && !TextUtils.isDigitsOnly(mCallUserJid)) {
                mCallNameStr = VcardHelper.getHelperInstance(InCallActivity.this).getNickNameByJid(mCallUserJid);
            } else if (!TextUtils.isEmpty(mCallUserJid) && TextUtils.isDigitsOnly(mCallUserJid)){
            } else {
                mCallNameStr = VcardHelper.getHelperInstance(InCallActivity.this)
                        .matchNicknameByNumber(mDisplayNumStr, InCallActivity.this);
            }
        }
        // SIP-code stripping gives the number to show. When there is still no name, that number
        // becomes the name, unless the jid contains it, in which case the name is left blank.
        String displayNum = PhoneUtils.replaceSipCodeFromWorkPager(InCallActivity.this, mDisplayNumStr);
        if (TextUtils.isEmpty(mCallNameStr)) {
            if (!TextUtils.isEmpty(mCallUserJid) && mCallUserJid.contains(displayNum)) {
                mCallNameStr = "";
            } else {
                mCallNameStr = displayNum;
            }
        }
        // The number line is left blank when the number belongs to a known SIP account.
        if (VcardHelper.getHelperInstance(InCallActivity.this) .isSipAccountExist(displayNum)) {
            mCallNumText.setText("");
        } else {
            mCallNumText.setText(displayNum);
        }
        mCallNameText.setText(mCallNameStr);
        // Glide shows the default avatar, built from the jid and name, until the image at the URL
        // loads, or in its place if none loads.
        String avatarUrl = VcardHelper.getHelperInstance(this).getAvatarUrlByJid(mCallUserJid);
        Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(this, mCallUserJid, mCallNameStr);
        GlideImageLoader.loadAvaterImage(this, mAvatarView, defAvaterDrawable, avatarUrl);
    }

    /**
     * Every key is consumed because this always returns true. Back leaves the screen without
     * finishing; volume keys change the voice-call stream; the headset button hangs up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // With a call still active, Back opens the main screen with "in_call" so that it
                // can return here; with no call, it goes to the home screen.
                if (mCoreService != null && mCoreService.getSipPhoneManager().getCurrentCall() != null) {
                    JeApplication.mNeed2Activity = 0;
                    Intent i = new Intent(InCallActivity.this, MainActivity.class);
                    i.putExtra("in_call", true);
                    startActivity(i);
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else if(keyCode == KeyEvent.KEYCODE_HEADSETHOOK){
            JeLog.d(TAG, "audio KEYCODE_HEADSETHOOK");
            hangupCall();
        }
        return true;
    }

    /**
     * Marks this screen as the one to reopen, binds the service if it is not yet bound, and syncs
     * the speaker button with the actual audio route.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        JeApplication.mNeed2Activity = 1;
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        if (!mBinded) {
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        if (mDialerCallBar != null && mAudioManager != null) {
            boolean isSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
            mDialerCallBar.lightSpeakerBtn(isSpeakerphoneOn);
        }
        // onPause may have released the proximity lock, so it is taken again here, once, only if
        // not held.
        if(mProximityLock != null && !mProximityLock.isHeld()){
            mProximityLock.acquire();
            Log.d(TAG, "acquire Wakelock with proximity &  PARTIAL_WAKE_LOCK is " + mLock.isHeld());
        }
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        JeLog.d(TAG, "onResume");
    }

    /**
     * The proximity lock is kept during a pause caused by the face covering the sensor, so the
     * screen stays off while the phone is at the ear.
     */
    @Override
    public void onPause() {
        super.onPause();
        JeLog.d(TAG, "onPause");
        mSensorManager.unregisterListener(this);
        if (!isProximity) {
            if(mProximityLock != null && mProximityLock.isHeld()){
                mProximityLock.release();
                Log.d(TAG, "release Wakelock with proximity &  PARTIAL_WAKE_LOCK is " + mLock.isHeld());
            }
        } 
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Releases the partial and proximity locks, pulses the screen-on lock, clears the call
     * notification, re-enables the keyguard, removes every listener and unbinds.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (mLock != null) {
            if (mLock.isHeld()) {
                mLock.release();
            }
        }
        if (mProximityLock != null) {
            if (mProximityLock.isHeld()) {
                mProximityLock.release();
            }
        }
        // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it
        // on for a short while after the immediate release.
        Log.d(TAG, "acquire powerLock again...and release it soon");
        if (mScreenOnLock != null) {
            // screen on
            mScreenOnLock.acquire();
            mScreenOnLock.release();
        }

        // Setting mResidentInfo to null after its notification is cleared makes a later
        // updateCallStatusText create a fresh one.
        JeApplication.mNeed2Activity = 0;
        if (mResidentInfo != null) {
            mResidentInfo.setGeneralInfo();
            NotificationUtils.cancelNotificationForCall(21467, this);
            mResidentInfo = null;
        }
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
        }
        try {
            if (mPhoneManager != null)
                mPhoneManager.removePhoneListener(mSipPhoneListener);
            mSipPhoneListener = null;
            if (mContactManager != null) {
                mContactManager.removeUserStatusChanged(mUserInfoListener);
                mContactManager.removeMsgRemoveUserListener(mMsgRemoveUserListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }

    /**
     * KeyEvent.getNumber turns the key code into its digit, so KEYCODE_5 is sent as "5". Nothing
     * is sent without a service or with a call id of -1.
     */
    @Override
    public void OnDtmf(int callId, int keyCode, int dialTone) {
        if (mPhoneManager != null && callId != -1) {
            try {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                char nbr = event.getNumber();
                mPhoneManager.sendDtmf(callId, String.valueOf(nbr));
                if(PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(this)){
                    mDialFeedback.giveFeedback(dialTone);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called for each on-screen dial-pad key. It gives the tone feedback when the settings allow
     * it, then echoes the key and sends it.
     */
    @Override
    public void onTrigger(int keyCode, int dialTone) {
        Log.d(TAG, "keyboard pressed with sound: " + PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(this));
        // 501: silent dial tone
        if(dialTone != 501 && PrefUtils.isSoftphoneKeyboardSoundConditionToSystemConf(this)){
            mDialFeedback.giveFeedback(dialTone);
        }
        dialkeyPressed(keyCode);
    }

    /**
     * Types the key into the visible digits field and sends the same digit as DTMF on the current
     * call, when there is one.
     */
    private void dialkeyPressed(int keyCode) {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mNumEditText.onKeyDown(keyCode, event);
        if (mPhoneManager != null && mCid != -1) {
            try {
                mPhoneManager.sendDtmf(mCid, String.valueOf(event.getNumber()));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Muting sets the level passed to setConfAdjustRxLevel to 0.0; unmuting sets it back to 1.0.
     */
    @Override
    public void mute(boolean isMuteMode) {
        try {
            mPhoneManager.setConfAdjustRxLevel((isMuteMode ? 0.0F : 1.0F));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hangFree(boolean isSpeakerMode) {
        try {
            mPhoneManager.setSpeakerMode(isSpeakerMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts HANGUP_ACTION_SUCC whatever hangupCall returns, so the screen always goes through
     * teardown and closes. A RemoteException posts nothing.
     */
    void hangupCall() {
        isHangupCall = true;
        JeLog.d(TAG, "UI hangupCall");
        try {
            if (mPhoneManager.hangupCall(mCid)) {
                Message msg = mHandler.obtainMessage();
                msg.what = HANGUP_ACTION_SUCC;
                mHandler.sendMessage(msg);
            } else {
                JeLog.d(TAG, "UI hangupCall fail, but activity is finish");
                Message msg = mHandler.obtainMessage();
                msg.what = HANGUP_ACTION_SUCC;
                mHandler.sendMessage(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is attached after the animation has started, and onAnimationStart is what makes
     * the pad visible, so onClick also sets it visible directly.
     */
    void showDialpad() {
        mDialPadLayout.startAnimation(mEnterAnimation);
        mEnterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mDialPadLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * Clears the typed digits, then hides the pad only when the fade-out ends.
     */
    void closeDialpad() {
        mNumEditText.setText("");
        mDialPadLayout.startAnimation(mExitAnimation);
        mExitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDialPadLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * show_dialpad toggles between the caller view and the keypad view. call_by_gsm dials the
     * contact's work cell through the phone app, then ends the SIP call. dialpad_btn hangs up.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_to_main:
            JeApplication.mNeed2Activity = 0;
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("in_call", true);
            startActivity(i);
            break;
        case R.id.show_dialpad:
            MobclickAgent.onEvent(this, "mDialpadBtn");
            // Keypad visible: close it and restore the name, call buttons, timer and GSM button.
            // Otherwise do the opposite and show the selected keyboard icon.
            if (mDialPadLayout.getVisibility() == View.VISIBLE) {
                closeDialpad();
                mCallNameText.setVisibility(View.VISIBLE);
                mNumEditText.setVisibility(View.GONE);
                mCallBtnLayout.setVisibility(View.VISIBLE);
                mChronometer.setVisibility(View.VISIBLE);
                mNumEditText.setVisibility(View.GONE);
                mCallByGSM.setVisibility(View.VISIBLE);
                mOpenDialpad.setBackgroundResource(R.drawable.btn_keyboard_n);
            } else {
                showDialpad();
                mDialPadLayout.setVisibility(View.VISIBLE);
                mCallNameText.setVisibility(View.GONE);
                mNumEditText.setVisibility(View.VISIBLE);
                mCallBtnLayout.setVisibility(View.GONE);
                mChronometer.setVisibility(View.GONE);
                mNumEditText.setVisibility(View.VISIBLE);
                mCallByGSM.setVisibility(View.GONE);
                mOpenDialpad.setBackgroundResource(R.drawable.btn_keyboard_s);
            }
            break;
        case R.id.call_by_gsm:
            String mCallByGsmNum = VcardHelper.getHelperInstance(InCallActivity.this).getWorkCellByJid(mCallUserJid);
            PhoneUtils.callPhone(this, mCallByGsmNum);
            hangupCall();
            break;
        case R.id.dialpad_btn:
            MobclickAgent.onEvent(this, "hangup_call");
            JeLog.d(TAG, "click button hangupCall");
            hangupCall();
            break;
        default:
            break;
        }
    }

    /**
     * A 100 ms buzz; it also resets isHangupCall.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(
                Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100L);
        isHangupCall = false;
    }

    private final class MyServiceConnection implements ServiceConnection {
        public MyServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A service that is bound but not started sends the user to the welcome screen and
            // finishes. If isStarted throws, initOnService still runs.
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                if (mCoreService.isStarted() == false) {
                    startActivity(new Intent(InCallActivity.this, WelcomeActivity.class));
                    JeApplication.mNeed2Activity = 0;
                    finish();
                    JeLog.e(TAG, "service is not started yet, but staty in " + TAG);
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            initOnService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Hangs up the call when the service reports that the user was removed.
     */
    private class MyMsgRemoveUserListener extends MsgRemoveUserListener {

        @Override
        public void onRemoveUserMsg(String tenementId, String tenementName, String adminName) throws RemoteException {
            JeLog.d(TAG, "user was removed ");
            hangupCall();
        }
    }

    /**
     * Any user-status change ends the call, whatever the old and new status are.
     */
    private class MyUserInfoListener extends UserInfoListener {

        @Override
        public void onUserStatusChanged(String oldStatus, String newStatus) throws RemoteException {
            JeLog.d(TAG, "user status changed hangupCall" + " newStatus " + newStatus);
            hangupCall();
        }
    }

    /**
     * Runs on binder threads, so each callback only stores the call id and posts a code to
     * mHandler. onIncomingCall and onAnswerFail post nothing.
     */
    private class MySipPhoneListener extends SipPhoneListener {
        @Override
        public void onIncomingCall(int callId) throws RemoteException {
            mCid = callId;
            JeLog.d(TAG, "onIncomingCall, mCid: " + mCid);

        }

        @Override
        public void onCallOut(int callId) throws RemoteException {
            mCid = callId;
            JeLog.d(TAG, "onCallOut, mCid: " + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = DIALING;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCalleeRinging(int callId) throws RemoteException {
            mCid = callId;
            JeLog.d(TAG, "onCalleeRinging mCid:" + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = RINGING;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCallerRequestTerminated(int callId, int callRole) throws RemoteException {
            mCid = callId;
            JeLog.d(TAG, "onCallerRequestTerminated mCid:" + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_REQUEST_TERMINATED;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCallerRequestTimeout(int callId) throws RemoteException {
            mCid = callId;
            JeLog.d(TAG, "onCallerRequestTimeout mCid:" + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_REQUEST_TIMEOUT;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCalleeTemporarilyUnavailable(int callId) throws RemoteException {
            mCid = callId;
            JeLog.d(TAG, "onCalleeTemporarilyUnavailable mCid:" + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_CALLEE_UNAVAILABLE;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCalleeRejected(int callId) throws RemoteException {
            mCid = callId;
            JeLog.d(TAG, "onCalleeRejected mCid:" + mCid);
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_CALLEE_REJECT;
            mHandler.sendMessage(msg);
        }

        /**
         * Records the id and call-log id, schedules the extension DTMF if needed, adjusts the
         * Wi-Fi sleep policy, and then moves the screen into conversation.
         */
        @Override
        @TargetApi(17)
        public void onCallConnected(final int callId, long callLogId) throws RemoteException {
            mCid = callId;
            mCallLogId = String.valueOf(callLogId);
            JeLog.d(TAG, "onCallConnected mCid:" + mCid + " mCallLogId:" + mCallLogId);
            // For a "number-extension" dial, the extension digits are sent as one DTMF string 13
            // seconds after connect, on a Timer thread.
            if (mAutoCallWorkPager.isCallDtmf) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            mPhoneManager.sendDtmf(callId, String
                                    .valueOf(mAutoCallWorkPager.cell));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }, 13000L);
            }
            ContentResolver resolver = getContentResolver();
            // Below API 17, the Wi-Fi sleep policy is written as never-sleep. From API 17 on, it
            // is only read, defaulting to never if unset, and logged when different.
            if (Build.VERSION.SDK_INT < 17) {
                // Gingerbread, ICS, JB up to 17 (excluded)
                int defaultValue = Settings.System.getInt(resolver,
                        Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
                Settings.System.putInt(resolver, Settings.System.WIFI_SLEEP_POLICY,
                        Settings.System.WIFI_SLEEP_POLICY_NEVER);
                if (PrefUtils.getWifiProcotolModeFromPreferece(InCallActivity.this) == 0) {
                    if (Settings.System.WIFI_SLEEP_POLICY_NEVER != defaultValue) {
                        Settings.System.putInt(resolver, Settings.System.WIFI_SLEEP_POLICY,
                                Settings.System.WIFI_SLEEP_POLICY_NEVER);
                    }
                }
            } else {
                int defaultValue = Settings.Global.getInt(resolver,
                        Settings.Global.WIFI_SLEEP_POLICY,
                        Settings.Global.WIFI_SLEEP_POLICY_NEVER);
                if (Settings.Global.WIFI_SLEEP_POLICY_NEVER != defaultValue) {
                    JeLog.d(TAG, "WIFI_SLEEP_POLICY is not WIFI_SLEEP_POLICY_NEVER : "
                            + defaultValue);
                }
            }
            Message msg = mHandler.obtainMessage();
            msg.what = IN_CONV;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCallEnd(int callId) throws RemoteException {
            JeLog.d(TAG, "onCallEnd");
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_NORMAL;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCallDisconnElse(int callId) throws RemoteException {
            JeLog.d(TAG, "onCallDisconnElse");
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_UNKNOWN_REASON;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onAnswerFail(int callId) throws RemoteException {
            JeLog.d(TAG, "onAnswerFail");

        }

        /**
         * A hang-up failure still closes the screen through HANGUP_ACTION_FAIL. The vibration only
         * marks failures that did not follow a user hang-up.
         */
        @Override
        public void onHangupFail(int callId) throws RemoteException {
            JeLog.d(TAG, "onHangupFail");
            if (!isHangupCall) {
                vibrate();
            }
            Message msg = mHandler.obtainMessage();
            msg.what = HANGUP_ACTION_FAIL;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        
    }

    /**
     * A reading below the sensor's maximum range counts as near. For example, 0 with a maximum of
     * 5 gives true, and 5 gives false.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        isProximity = event.values[0] < event.sensor.getMaximumRange()?true:false;
        Log.d(TAG, "Proximity:" + isProximity);
    }
    
    /**
     * Splits a dialed string such as "1234-5678-90" into a dial part and a DTMF extension, and
     * records whether a DTMF send is due after connect.
     */
    class AutoCallWorkPagerCell {

        public boolean isCallDtmf;
        public String callPhone;
        public String workPager = "";
        public String cell = "";
        public int type;

        /**
         * Returns false and clears isCallDtmf when there is no dash. For "1234-5678-90", cell
         * becomes "90" and "12345678" is appended to workPager, with empty pieces skipped.
         */
        public boolean isWorkPagerCell(String callPhone) {
            boolean result = true;
            if (callPhone.contains("-")) {
                this.callPhone = callPhone;
                // String.split drops trailing empty pieces, so "123-" yields only "123", which
                // becomes cell, while workPager gains nothing.
                String[] temp = callPhone.split("-");
                cell = temp[temp.length - 1];
                for (int i = 0; i < temp.length - 1; i++) {
                    if (temp[i] != null && !temp[i].equals("")) {
                        workPager += temp[i];
                    }
                }
                isCallDtmf = true;
            } else {
                isCallDtmf = false;
                result = false;
            }
            return result;
        }
    }

}
