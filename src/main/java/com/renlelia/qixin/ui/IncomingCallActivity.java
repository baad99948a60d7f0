/*
 * Shows the incoming-call screen: it wakes the screen, lifts the keyguard, binds to the core
 * service and lets the user answer, reject, or reject with a message. onCreate reads the call
 * details from the launching intent and then binds. When the service connects, initOnService gets
 * the phone manager and registers a listener, and only then do initViews and setListeners run.
 * Phone callbacks are posted to mHandler, which shows a toast, stops the ringing and finishes the
 * screen. Answering hands the call to InCallActivity, and rejecting leads to MainActivity, a chat
 * or an SMS composer. onDestroy undoes the wake lock, keyguard, listener and binding.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.SipPhoneCall;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.listener.SipPhoneListener;
import com.renlelia.qixin.ui.listener.VcardUpdateListener;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class IncomingCallActivity extends JeActivity implements View.OnClickListener {

    private String TAG = IncomingCallActivity.class.getSimpleName();

    /**
     * Names the core service by an explicit component and is built once in the static block;
     * onCreate uses it to bind.
     */
    private static final Intent CORE_SERVICE_INTENT;

    static {
        CORE_SERVICE_INTENT = new Intent();
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    /**
     * Stays null until initOnService runs after the service connects, so the ring-stop calls test
     * it before use.
     */
    private ISipPhoneManager mPhoneManager;

    /**
     * Used only to check whether the service still knows a call with id mCid.
     */
    private SipPhoneCall mSipPhoneCall;

    private PowerManager mPowerManager;

    private PowerManager.WakeLock mWakeLock;

    private KeyguardManager.KeyguardLock mKeyguardLock;

    private KeyguardManager mKeyguardManager;

    /**
     * Call id from the "cid" extra, -1 when the extra is absent. It is passed to getPhoneCall and
     * rejectCall, and to InCallActivity as "mcid".
     */
    private int mCid = -1;

    private ICoreService mCoreService;

    /**
     * The four codes below are posted to mHandler. updateCallStatusText handles each of them the
     * same way: optional toast, stop ringing, finish.
     */
    private final static int ANSWER_CALL_FAIL = 1;

    private final static int REJECT_CALL = 2;

    private final static int REQUEST_TERMINATE_CALL = 3;

    private final static int FAIL_UNKNOWN_REASON = 4;

    private String mCallUserJid;

    private String mInCallNumStr;

    private String mAvatarPath;

    private Bitmap mAvatarBitmap;

    private String mInCallNameStr;

    private CircleImageView mAvatarView;

    /**
     * onCreate replaces a missing extra with "", so InCallActivity always receives a non-null
     * "calllog_id".
     */
    private String mCallLogId;

    private TextView mInCallNumText;

    private TextView mInCallNameText;

    /**
     * Inflated in initViews; setListeners wires its rows, and onClick wraps it in mCallMsgDialog
     * the first time the message button is pressed.
     */
    private View mCallMsgMenuView;

    private Dialog mCallMsgDialog;

    private ImageButton mHangupBtn;

    private ImageButton mMessageBtn;

    private TextView mDepartment;

    private TextView mPosition;

    /**
     * Holds the result of bindService so onDestroy only unbinds after a successful bind. It stays
     * false when onCreate redirects to WelcomeActivity.
     */
    private boolean mBinded = false;

    private final class MyServiceConnection implements ServiceConnection {
        /**
         * If the service reports it is not started, the user is sent to WelcomeActivity and setup
         * is skipped. If isStarted throws a RemoteException, the trace is printed and setup goes
         * ahead anyway.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                if (!mCoreService.isStarted()) {
                    startActivity(new Intent(IncomingCallActivity.this, WelcomeActivity.class));
                    finish();
                    JeLog.e(TAG, "service is not started yet, but staty in " + TAG);
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The order matters: initOnService needs mCoreService, and setListeners uses the views
            // that initViews looks up.
            initOnService();
            initViews();
            setListeners();
        }

        public void onServiceDisconnected(ComponentName name) {

        }
    }

    private final ServiceConnection mServConn = new MyServiceConnection();

    private MySipPhoneListener mSipPhoneListener;

    /**
     * Each callback only posts a code to mHandler, and the callId argument is only logged.
     * onHangupFail reuses REJECT_CALL, so it also just stops the ringing and finishes.
     */
    private class MySipPhoneListener extends SipPhoneListener {
        @Override
        public void onCallerRequestTerminated(int callId, int callRole) throws RemoteException {
            JeLog.d(TAG, "onCallerRequestTerminated callId:" + callId);
            // obtainMessage takes a pooled Message with mHandler as its target; only what is set.
            Message msg = mHandler.obtainMessage();
            msg.what = REQUEST_TERMINATE_CALL;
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
            JeLog.d(TAG, "onHangupFail callId:" + callId);
            Message msg = mHandler.obtainMessage();
            msg.what = REJECT_CALL;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * All four known codes share one tail: stop ring and vibration, then finish. ANSWER_CALL_FAIL,
     * REQUEST_TERMINATE_CALL and FAIL_UNKNOWN_REASON each show a long toast first, and REJECT_CALL
     * shows none. Any other value matches no case and does nothing.
     */
    private void updateCallStatusText(int what) {
        JeLog.d(TAG, "updateCallStatusText, what:" + what);
        switch (what) {
            case ANSWER_CALL_FAIL:
            case REJECT_CALL:
            case REQUEST_TERMINATE_CALL:
            case FAIL_UNKNOWN_REASON:
                if (what == ANSWER_CALL_FAIL) {
                    Toast.makeText(IncomingCallActivity.this, R.string.answer_failed, Toast.LENGTH_LONG).show();
                } else if (what == REJECT_CALL) {
                } else if (what == REQUEST_TERMINATE_CALL) {
                    Toast.makeText(IncomingCallActivity.this, R.string.call_cancel, Toast.LENGTH_LONG).show();
                } else if (what == FAIL_UNKNOWN_REASON) {
                    Toast.makeText(IncomingCallActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                }

                try {
                    // The service may not be bound yet when a rejection arrives through the hangup
                    // path, hence the null test.
                    if (mPhoneManager != null) {
                        mPhoneManager.stopRingAndVibrate();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                ActivityUtils.finishActivity(this);
                break;
        }

    }

    /**
     * Created without a Looper argument while the activity is constructed, so it is bound to the
     * main thread. Toasts and finishing therefore run there even when callbacks arrive on another
     * thread.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateCallStatusText(msg.what);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 检测Core服务是否在运行
        if (!JeApplication.isCoreServiceRunning(this)) {
            // On this branch nothing below is set up, so the wake lock, keyguard lock and mBinded
            // stay unset, and onDestroy's guards skip them.
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_incoming_call);
            // Hardware volume requests from this window target the voice-call stream rather than
            // the ringer.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            Intent intent = getIntent();
            // The extras come from whoever starts the call screen. Name, number and jid may be
            // null here; initViews gives a null name a default.
            mCid = intent.getIntExtra("cid", -1);
            mInCallNameStr = intent.getStringExtra("name");
            mInCallNumStr = intent.getStringExtra("number");
            mCallUserJid = intent.getStringExtra("participant");
            mCallLogId = intent.getStringExtra("calllog_id");
            if (mCallLogId == null) {
                mCallLogId = "";
            }
            Log.d(TAG, "mCid:" + mCid + " mCallLogId " + mCallLogId);

            mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A bright lock that also turns the screen on when acquired and keeps it lit for a
            // moment after release. It is acquired without a timeout and held until onDestroy
            // releases it.
            mWakeLock = mPowerManager.newWakeLock(
                    (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE), "com.jiehe.jiayu.IncomingCallActivity");

            if (mWakeLock != null) {
                mWakeLock.acquire();
            }

            mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // Disabling the keyguard lets the call screen show over the lock screen; onDestroy
            // re-enables it.
            mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
            if (mKeyguardLock != null) {
                mKeyguardLock.disableKeyguard();
            }

            // Without BIND_AUTO_CREATE this binding does not create the service.
            // onServiceConnected fires only while the service is running, which the check above
            // requires.
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        JeLog.d(TAG, "onCreate");
    }

    /**
     * Fills the caller's name, number, department, title and avatar. Any exception in the try
     * block is printed, and the views after the failing step keep their layout defaults.
     */
    @Override
    protected void initViews() {
        mInCallNumText = (TextView) getViewById(R.id.callee_num);
        mInCallNameText = (TextView) getViewById(R.id.callee_name);
        mAvatarView = (CircleImageView) getViewById(R.id.callee_avatar);
        mDepartment = (TextView) getViewById(R.id.department);
        mPosition = (TextView) getViewById(R.id.position);

        mHangupBtn = (ImageButton) getViewById(R.id.hangup_call_btn);
        mMessageBtn = (ImageButton) getViewById(R.id.message_btn);
        mCallMsgMenuView = LayoutInflater.from(this).inflate(R.layout.call_message_menu_layout, null);
        try {
            // A vcard lookup needs a jid, so department and title are left unchanged when none was
            // passed.
            if (!TextUtils.isEmpty(mCallUserJid)) {
                Vcard vcard = VcardHelper.getHelperInstance(this).getVcardById(mCallUserJid);
                if (vcard != null) {
                    // Department and title are set when either the organisation name or the title
                    // is non-empty.
                    if (!TextUtils.isEmpty(vcard.getOrgName()) || !TextUtils.isEmpty(vcard.getTitle())) {
                        mDepartment.setText(vcard.getOrgUnit());
                        mPosition.setText(vcard.getTitle());
                    }
                }
            }

            if (TextUtils.isEmpty(mInCallNameStr)) {
                mInCallNameStr = getResources().getString(R.string.qixin_user);
            }

            // For a number that is a known SIP account, the number line is blanked and only the
            // name shows. onClick uses the same check to choose chat or SMS.
            if (VcardHelper.getHelperInstance(this).isSipAccountExist(mInCallNumStr)) {
                mInCallNumText.setText("");
            } else {
                mInCallNumText.setText(mInCallNumStr);
            }
            mInCallNameText.setText(mInCallNameStr);
            String avatarUrl = VcardHelper.getHelperInstance(this).getAvatarUrlByJid(mCallUserJid);
            // The default drawable is built from the jid and name, and the image loader shows it
            // when avatarUrl gives no image.
            Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(this, mCallUserJid, mInCallNameStr);
            GlideImageLoader.loadAvaterImage(this, mAvatarView, defAvaterDrawable, avatarUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JeLog.d(TAG, "initView");
    }

    /**
     * The hang-up and message buttons and all six menu rows are routed to onClick. The answer area
     * has its own listener below.
     */
    @Override
    protected void setListeners() {
        mHangupBtn.setOnClickListener(this);
        mMessageBtn.setOnClickListener(this);
        ((LinearLayout) mCallMsgMenuView.findViewById(R.id.menu_message_later)).setOnClickListener(this);
        ((LinearLayout) mCallMsgMenuView.findViewById(R.id.menu_message_night)).setOnClickListener(this);
        ((LinearLayout) mCallMsgMenuView.findViewById(R.id.menu_message_right_now)).setOnClickListener(this);
        ((LinearLayout) mCallMsgMenuView.findViewById(R.id.menu_message_what)).setOnClickListener(this);
        ((LinearLayout) mCallMsgMenuView.findViewById(R.id.menu_cancel)).setOnClickListener(this);
        ((LinearLayout) mCallMsgMenuView.findViewById(R.id.menu_message_custom)).setOnClickListener(this);
        // Answering stops the ringing and then starts InCallActivity with the "answer_call_action"
        // action. The headset-hook branch in onKeyDown builds the same extras, so both places must
        // change together.
        getViewById(R.id.answer_call_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(IncomingCallActivity.this, "answer_call");
                try {
                    if (mPhoneManager != null) {
                        mPhoneManager.stopRingAndVibrate();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(IncomingCallActivity.this, InCallActivity.class);
                intent.putExtra("answercall", mInCallNumStr);
                intent.putExtra("mcid", mCid);
                intent.putExtra("calllog_id", mCallLogId);
                intent.putExtra("name", mInCallNameStr);
                intent.putExtra("participant", mCallUserJid);
                intent.setAction("answer_call_action");
                startActivity(intent);
                // Finishing removes the ringing screen, so returning from the call screen does not
                // land back on it.
                finish();
            }
        });
    }

    @Override
    protected void initActionBar() {
    }

    /**
     * Registers the listener, then checks that the service still has a call for mCid. If it has
     * none, the screen finishes, and the listener is removed later in onDestroy.
     */
    @Override
    protected void initOnService() {
        try {
            mPhoneManager = mCoreService.getSipPhoneManager();
            mSipPhoneListener = new MySipPhoneListener();
            mPhoneManager.addPhoneListener(mSipPhoneListener);
            try {
                // Any failure in this inner lookup is only printed, which leaves the screen open.
                mSipPhoneCall = mPhoneManager.getPhoneCall(mCid);
                if (mSipPhoneCall == null) {
                    JeLog.d(TAG, "cid is null , will finish activity");
                    ActivityUtils.finishActivity(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (RemoteException e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns true for every key, so no key gets default handling. Back therefore goes to the home
     * screen instead of finishing, and the call screen stays in its task. Volume keys only silence
     * the ringing, and the headset hook answers just like the answer area.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                // the service may not be connected yet
                if (mPhoneManager != null) {
                    mPhoneManager.stopRingAndVibrate();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            JeLog.d(TAG, "audio KEYCODE_HEADSETHOOK");
            Intent intent = new Intent(IncomingCallActivity.this, InCallActivity.class);
            intent.putExtra("answercall", mInCallNumStr);
            intent.putExtra("mcid", mCid);
            intent.putExtra("calllog_id", mCallLogId);
            intent.putExtra("name", mInCallNameStr);
            intent.putExtra("participant", mCallUserJid);
            intent.setAction("answer_call_action");
            startActivity(intent);
            finish();
        }
        return true;
    }

    /**
     * Adds FLAG_SHOW_WHEN_LOCKED to the flags of the window attributes object on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
    }

    /**
     * Undoes the setup from onCreate and initOnService, with each step guarded for the redirect
     * path where it never happened. Clearing mBinded keeps a second pass from unbinding twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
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
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_btn:
                MobclickAgent.onEvent(IncomingCallActivity.this, "message_btn");
                // The dialog is created on the first press and reused afterwards; menu_cancel only
                // dismisses it.
                if (mCallMsgDialog == null) {
                    mCallMsgDialog = Utils.getMenuDialog(IncomingCallActivity.this, mCallMsgMenuView);
                }
                mCallMsgDialog.show();
                break;

            case R.id.hangup_call_btn:
                MobclickAgent.onEvent(IncomingCallActivity.this, "hangup_call_btn");
                try {
                    // The call is rejected with mCid and the code 486. On success a short toast is
                    // shown. On failure REJECT_CALL is posted, which stops the ringing and
                    // finishes through mHandler. In every case the code then goes on to
                    // MainActivity below, even if rejectCall threw.
                    boolean b = mPhoneManager.rejectCall(mCid, 486);
                    if (b) {
                        Toast.makeText(this, getResources().getString(R.string.hang_up_sucess), Toast.LENGTH_SHORT).show();
                    } else {
                        JeLog.d(TAG, "rejectCall fail, but activity finish");
                        Message msg = mHandler.obtainMessage();
                        msg.what = REJECT_CALL;
                        mHandler.sendMessage(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Resets the shared flag to 0 before opening MainActivity with in_call set to
                // true. This screen then finishes with a fade.
                JeApplication.mNeed2Activity = 0;
                Intent i = new Intent(IncomingCallActivity.this, MainActivity.class);
                i.putExtra("in_call", true);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
            case R.id.menu_cancel:
                if (mCallMsgDialog != null && mCallMsgDialog.isShowing()) {
                    mCallMsgDialog.dismiss();
                }
                break;
            // The four preset replies reject the call in the same way as the hang-up button, then
            // send a canned text. The text is the call_message_title string followed by the string
            // resource that Constant.CALL_MSG_ITEM_TYPES maps from the clicked row's view id.
            case R.id.menu_message_later:
            case R.id.menu_message_what:
            case R.id.menu_message_right_now:
            case R.id.menu_message_night: {

                if (mCallMsgDialog != null && mCallMsgDialog.isShowing()) {
                    mCallMsgDialog.dismiss();
                }

                try {
                    boolean b = mPhoneManager.rejectCall(mCid, 486);
                    if (b) {
                        Toast.makeText(this, getResources().getString(R.string.hang_up_sucess), Toast.LENGTH_SHORT).show();
                    } else {
                        JeLog.d(TAG, "rejectCall fail, but activity finish");
                        Message msg = mHandler.obtainMessage();
                        msg.what = REJECT_CALL;
                        mHandler.sendMessage(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                String message = getResources().getString(R.string.call_message_title) + getResources().getString(Constant.CALL_MSG_ITEM_TYPES.get(v.getId()));
                // A known SIP account gets the text right away as a chat message to mCallUserJid
                // through the core service. Any other number opens an SMS composer pre-filled with
                // the text, where the user still has to press send.
                if (VcardHelper.getHelperInstance(this).isSipAccountExist(mInCallNumStr)) {
                    try {
                        mCoreService.getChatManager().getChat(mCallUserJid).sendMessage(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("smsto:" + mInCallNumStr));
                    intent.putExtra("sms_body", message);
                    startActivity(intent);
                }

                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;
            }
            // A custom reply rejects the call in the same way, then opens an empty composer:
            // ChatActivity with call_message set to true for SIP accounts, or the SMS app for
            // other numbers.
            case R.id.menu_message_custom:

                if (mCallMsgDialog != null && mCallMsgDialog.isShowing()) {
                    mCallMsgDialog.dismiss();
                }

                try {
                    boolean b = mPhoneManager.rejectCall(mCid, 486);
                    if (b) {
                        Toast.makeText(this, getResources().getString(R.string.hang_up_sucess), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        JeLog.d(TAG, "rejectCall fail, but activity finish");
                        Message msg = mHandler.obtainMessage();
                        msg.what = REJECT_CALL;
                        mHandler.sendMessage(msg);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                if (VcardHelper.getHelperInstance(this).isSipAccountExist(mInCallNumStr)) {
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.setData(Contact.makeXmppUri(mCallUserJid));
                    intent.putExtra("message_content", "");
                    intent.putExtra("call_message", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("smsto:" + mInCallNumStr));
                    intent.putExtra("sms_body", "");
                    startActivity(intent);
                }
                // The dialog is already dismissed, so finishing with the fade leaves only the
                // composer screen visible.
                finish();
                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                break;

            default:
                break;
        }
    }

    /**
     * onVcardUpdate has an empty body, so an update delivered to an instance of this class changes
     * nothing on this screen.
     */
    private class MyVcardUpdateListener extends VcardUpdateListener {
        @Override
        public void onVcardUpdate(Vcard vcard) throws RemoteException {
        }
    }
}
