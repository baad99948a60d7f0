/*
 * Runs the screen where a user enters a verification code for an account. On creation it reads the
 * account and mode from the launching Intent, asks the server for a code over JSON-RPC and starts
 * a countdown. When the countdown ends, links let the user ask again by text or by a second
 * channel. The submitted code is checked on the server; on success the user moves to the next
 * account screen. The send mode and channel fields, the shared Timer and the SMS receiver are
 * state kept between these callbacks, and all view changes from the timer thread or RPC callbacks
 * go through mHandler to the main thread.
 */
package com.renlelia.qixin.ui.account;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.SMSCodeBroadcast;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCaller.OnRPCJsonRequestListener;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInputAuthCodeActivity extends JeActivity implements View.OnClickListener {

    private final String TAG = AccountInputAuthCodeActivity.class.getSimpleName();

    /**
     * Bound to the main looper, so the Timer thread and the RPC listeners can post view updates
     * that must run on the UI thread.
     */
    private Handler mHandler;

    private View mHeadView;

    private TextView mHeadTitleText;

    private TextView mHeadCancelText;

    /**
     * Drives the countdown shown before the resend links appear; delayShowButton replaces it and
     * onDestroy cancels it.
     */
    private Timer timer;

    private TextView mTipsText;

    private EditText mAuthCodeEdit;

    private Button mSubmitBtn;

    private TextView mTimerCount;

    private TextView mResendTextCodeText;

    private TextView mResendVoiceCodeText;

    /**
     * Non-null only while listening for an incoming SMS after a text code was sent;
     * unRegisterSMSReceiver treats null as "not listening".
     */
    private SMSCodeBroadcast mSMSReceiver;

    private String mAccount = "";

    private String mNickName = "";

    /**
     * Filled from the input box when the user submits, then passed on to the next screen after a
     * successful verification.
     */
    private String mAuthCode = "";

    private String mTitleTxt = "";

    /**
     * Only the value "userRegister" sends a verified user to the profile screen; any other value
     * leads to the set-password screen.
     */
    private String mAuthCodeType = "general"; // 注册（userRegister）、忘记密码(general)

    /**
     * Overwritten by the resend links, so later requests and tip texts follow the user's last
     * choice rather than the Intent value.
     */
    private String mSendMode = "byPhone"; //byPhone 、byEmail

    /**
     * Starts as "text", so the first request made in onCreate always asks for a text code.
     */
    private String mSendChannel = "text";//text voice

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_input_authcode);
        // Missing extras come back as null; initViews calls mSendMode.equals, so the "send_mode"
        // extra must be present.
        mAccount = getIntent().getStringExtra("account");
        mNickName = getIntent().getStringExtra("nickName");
        mTitleTxt = getIntent().getStringExtra("title");
        mAuthCodeType = getIntent().getStringExtra("type");
        mSendMode = getIntent().getStringExtra("send_mode");
        // Created before the first request and the countdown start, because both post their
        // results to it.
        mHandler = new Handler(Looper.getMainLooper());

        initActionBar();
        initViews();
        setListeners();
        // The first code request and the countdown start together, so the resend links stay hidden
        // while the first code is on its way.
        requireAuthCodeByAuthKey(mSendChannel, mSendMode);
        delayShowButton();
    }

    @Override
    protected void initActionBar() {
        // Custom action bar: the title comes from the Intent, the cancel text is shown and wired
        // to onClick, and the register text is hidden.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout1, null);
        mHeadTitleText = (TextView) (mHeadView.findViewById(R.id.titleText));
        mHeadTitleText.setText(mTitleTxt);
        mHeadCancelText = (TextView) (mHeadView.findViewById(R.id.cancel_text));
        mHeadCancelText.setVisibility(View.VISIBLE);
        mHeadCancelText.setOnClickListener(this);
        mHeadView.findViewById(R.id.register_text).setVisibility(View.GONE);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(mHeadView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected void initViews() {
        mTipsText = getViewById(R.id.authcode_tips);
        mResendTextCodeText = getViewById(R.id.resent_text_authcode);
        // Hidden until the countdown finishes; the timer task makes it visible.
        mResendTextCodeText.setVisibility(View.GONE);
        // Phone accounts get the "+86 " prefix before the masked number; other accounts show only
        // the masked value.
        if (mSendMode.equals("byPhone")) {
            String sendTo = "+86 "+ hideAccount(mAccount);
            mTipsText.setText(String.format(getResources().getString(R.string.str_authcode_sent_to), sendTo));
        } else {
            mTipsText.setText(String.format(getResources().getString(R.string.str_authcode_sent_to), hideAccount(mAccount)));
        }
        mAuthCodeEdit = getViewById(R.id.input_auth_code);
        mSubmitBtn = getViewById(R.id.submit_btn);
        mTimerCount = getViewById(R.id.timer);
        mTimerCount.setVisibility(View.VISIBLE);
        mResendVoiceCodeText = getViewById(R.id.resent_voice_authcode);
        // The flag chooses the second resend option: a voice call or an email, matching the branch
        // in onClick.
        if (JeApplication.IS_DYQX_VERSION) {
            mResendVoiceCodeText.setText(R.string.str_resent_voice_code);
        } else {
            mResendVoiceCodeText.setText(R.string.str_resent_email_code);
        }
        mResendVoiceCodeText.setVisibility(View.GONE);
    }

    @Override
    protected void setListeners() {
        mSubmitBtn.setOnClickListener(this);
        mResendTextCodeText.setOnClickListener(this);
        mResendVoiceCodeText.setOnClickListener(this);
    }

    @Override
    protected void initOnService() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_text:
                // Cancel goes back to the phone input screen only for the flagged build on a new
                // install, otherwise to direct login; finish removes this screen from the back
                // stack.
                if (JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(AccountInputAuthCodeActivity.this)) {
                    startActivity(new Intent(AccountInputAuthCodeActivity.this,
                            AccountInputPhoneActivity.class));
                } else {
                    startActivity(new Intent(AccountInputAuthCodeActivity.this,
                            AccountDirectLoginActivity.class));
                }
                finish();
                break;
            case R.id.submit_btn:
                // The code is checked locally first: empty input and non-numeric input each show a
                // centred toast and return before any server call.
                mAuthCode = mAuthCodeEdit.getText().toString();
                // Records an analytics event for every submit attempt, even those rejected
                // locally.
                MobclickAgent.onEvent(AccountInputAuthCodeActivity.this, "do_verify");
                if (TextUtils.isEmpty(mAuthCode)) {
                    Toast toast = Toast.makeText(AccountInputAuthCodeActivity.this, getResources().getString(R.string.str_verificationempty),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                if (!Utils.isNumeric(mAuthCode)) {
                    Toast toast = Toast.makeText(AccountInputAuthCodeActivity.this, getResources().getString(R.string.str_verifyfailed),
                            Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // A new caller is made per request, each bound to its own listener so replies
                // reach the right handler.
                JSONRPCCaller aRPCCaller = JSONRPCCallerAux
                        .getRPCCaller(getApplicationContext(),
                                new RPCVerifyAuthCodeRequesterListener());
                aRPCCaller.requestVerifyCodeByAuthKey(mAccount, mAuthCode);
                break;
            case R.id.resent_text_authcode:
                // Resending by text always forces phone mode and the text channel, hides both
                // links and restarts the countdown.
                mSendMode = "byPhone";
                mSendChannel = "text";
                requireAuthCodeByAuthKey(mSendChannel, mSendMode);
                mResendTextCodeText.setVisibility(View.GONE);
                mResendVoiceCodeText.setVisibility(View.GONE);
                mTimerCount.setVisibility(View.VISIBLE);
                delayShowButton();
                break;
            case R.id.resent_voice_authcode:
                // In the flagged build the second link asks for a voice code to the phone;
                // otherwise it asks for a text code by email.
                if (JeApplication.IS_DYQX_VERSION) {
                    mSendMode = "byPhone";
                    mSendChannel = "voice";
                    requireAuthCodeByAuthKey(mSendChannel, mSendMode);
                } else {
                    mSendMode = "byEmail";
                    mSendChannel = "text";
                    requireAuthCodeByAuthKey(mSendChannel, mSendMode);
                }
                mResendTextCodeText.setVisibility(View.GONE);
                mResendVoiceCodeText.setVisibility(View.GONE);
                mTimerCount.setVisibility(View.VISIBLE);
                delayShowButton();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the cancel text and returns true so the default back handling does not
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(AccountInputAuthCodeActivity.this)) {
                startActivity(new Intent(AccountInputAuthCodeActivity.this,
                        AccountInputPhoneActivity.class));
            } else {
                startActivity(new Intent(AccountInputAuthCodeActivity.this,
                        AccountDirectLoginActivity.class));
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer post updates to views of a destroyed
        // activity, then stops SMS listening.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        unRegisterSMSReceiver();
    }

    // 将手机号隐藏
    private String hideAccount(String account) {
        // Keeps the first and last three characters and replaces the middle with stars, so
        // "abcdefghijk" (11 characters) becomes "abc*****ijk"; null, empty or shorter-than-6 input
        // is returned unchanged.
        if (!TextUtils.isEmpty(account) && account.length() >= 6) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(account.substring(0, 3));
            // Writes length minus 6 stars, so the masked string keeps the original length; a
            // 6-character input gets no stars.
            for (int i = 0; i < account.length() - 6; i++) {
                sBuilder.append("*");
            }
            sBuilder.append(account.substring(account.length() - 3, account.length()));
            account = sBuilder.toString();
        }
        return account;
    }
/*
 * 请求验证码
 *
 * @param sendChannel 发送渠道 text/voice
 * @param sendMode byPhone 或 byEmail
 */
    private void requireAuthCodeByAuthKey(String sendChannel, String sendMode) {
        // The listener is given the channel this request used.
        RPCApplyAuthCodeRequesterListener requestListener = new RPCApplyAuthCodeRequesterListener(sendChannel);
        JSONRPCCaller aRPCCaller = JSONRPCCallerAux.getRPCCaller(
                getApplicationContext(), requestListener);
        // Sends the account, the code type from the Intent and the chosen mode and channel in one
        // request.
        aRPCCaller.requestAuthCodeByAuthKey(mAccount, mAuthCodeType, sendMode, sendChannel);
    }

    private void delayShowButton() {
        // Any running countdown is cancelled first, so repeated resend clicks never leave two
        // timers updating the same views.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // Counter kept in the task itself; with no initial delay and a 1000 ms period it shows
            // 60 at once and falls by one each second.
            int i = 60;

            @Override
            public void run() {
                // When the counter reaches 1, the countdown text gives way to the resend links and
                // a "not received" tip, and the timer stops itself.
                if (i == 1) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mTimerCount.setVisibility(View.GONE);
                            mResendTextCodeText.setVisibility(View.VISIBLE);
                            mResendVoiceCodeText.setVisibility(View.VISIBLE);
                            if (JeApplication.IS_DYQX_VERSION) {
                                mResendVoiceCodeText.setText(R.string.str_resent_voice_code);
                                mTipsText.setText(R.string.str_not_receive_code);
                            } else {
                                mResendVoiceCodeText.setText(R.string.str_resent_email_code);
                                mTipsText.setText(R.string.str_not_receive_code_email);
                            }
                        }
                    });
                    // Null check because onDestroy or a new delayShowButton may already have
                    // cancelled and cleared the timer.
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Every tick before the last shows the remaining count in the
                            // countdown text.
                            mTimerCount.setText(String.format(getResources().getString(R.string.str_remaintime), i));
                        }
                    });
                }
                i--;
            }
        }, 0, 1000);
    }

    /**
     * Handles the server's answer to a submitted code.
     */
    private class RPCVerifyAuthCodeRequesterListener implements
            OnRPCJsonRequestListener {
        @Override
        public void onRequestSuccess(String jsonString) {
            // Posted to the main thread because it starts an activity and finishes this one.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // SMS listening stops before leaving so the receiver is not left registered.
                    unRegisterSMSReceiver();
                    Intent intent;
                    if (mAuthCodeType.equals("userRegister")) {
                        intent = new Intent(AccountInputAuthCodeActivity.this,
                                AccountPersonInfoActivity.class);
                        intent.putExtra("nickName", mNickName);
                    } else {
                        intent = new Intent(AccountInputAuthCodeActivity.this,
                                AccountSetPasswordActivity.class);
                        intent.putExtra("title", getResources().getString(R.string.title_forget_passwd));
                        intent.putExtra("type", mAuthCodeType);
                    }
                    // Both routes carry the account and the verified code so the next screen can
                    // use them in its own request.
                    intent.putExtra("account", mAccount);
                    intent.putExtra("authCode", mAuthCode);
                    startActivity(intent);
                    finish();
                }
            });
        }

        @Override
        public void onRequestFailed(JeJSONRPCException e) {
            int errorCode = e.getErrorCode();
            JeLog.d(TAG, "errorCode: " + errorCode);
            final StringBuilder errBuild = new StringBuilder();

            // Connectivity is checked first: with no network the settings dialog is shown whatever
            // the error code was.
            if (!ConnectivityUtil
                    .isConnected(AccountInputAuthCodeActivity.this)) {
                Log.d(TAG, "network is not connected");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showNetworkCfgDialog(AccountInputAuthCodeActivity.this);
                    }
                });
            } else {
                // Code 612 shows the invalid-code message; 615 and every other code show the
                // general failure message.
                switch (errorCode) {
                    case 612:
                        errBuild.append(getResources().getString(R.string.str_invalidverifycode));
                        break;
                    case 615:
                        errBuild.append(getResources().getString(R.string.str_verifyfailed));
                        break;
                    default:
                        errBuild.append(getResources().getString(R.string.str_verifyfailed));
                        break;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(AccountInputAuthCodeActivity.this, errBuild.toString(),
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        }
    }

    /**
     * Handles the server's answer to a request for a new code.
     */
    private class RPCApplyAuthCodeRequesterListener implements OnRPCJsonRequestListener {
        private String sendChannel = "text";

        public RPCApplyAuthCodeRequesterListener(String sendChannel) {
            this.sendChannel = sendChannel;
        }

        @Override
        public void onRequestSuccess(String jsonString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // If the reply has no "sendTo" key, getString throws, the exception is only
                // printed and no tip text is updated.
                final String sendTo = jsonObject.getString("sendTo");
                JeLog.d(TAG, "apply auth code success " + sendTo);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAuthCodeEdit.requestFocus();
                        // Tip text follows the current mode and channel: a text code to a phone
                        // also starts SMS listening for autofill, a voice code shows the voice
                        // message, and email shows the masked address.
                        if (mSendMode.equals("byPhone")) {
                            if (mSendChannel.equals("text")) {
                                mTipsText.setText(String.format(getResources().getString(R.string.str_authcode_sent_to), "+86 " + hideAccount(sendTo)));
                                registerSMSReceiver();
                            } else {
                                mTipsText.setText(R.string.str_authcode_sent_by_voice);
                            }
                        } else {
                            mTipsText.setText(String.format(getResources().getString(R.string.str_authcode_sent_to), hideAccount(sendTo)));
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRequestFailed(JeJSONRPCException e) {
            int errorCode = e.getErrorCode();
            JeLog.e(TAG, "apply auth code failed, errorCode: " + errorCode);
            // As with verification, no network leads to the settings dialog instead of any
            // error-specific message.
            if (!ConnectivityUtil.isConnected(AccountInputAuthCodeActivity.this)) {
                JeLog.d(TAG, "network is not connected");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showNetworkCfgDialog(AccountInputAuthCodeActivity.this);
                    }
                });
            } else {
                switch (errorCode) {
                    case 602:   //过于频繁获取验证码，请稍后再试
                        // The tips line turns to the warning colour and the countdown is hidden,
                        // but the timer keeps running, so the resend links still appear when it
                        // ends.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mTipsText.setText(getResources().getString(
                                        R.string.str_getverify_too_often));
                                mTipsText.setTextColor(getResources().getColor(
                                        R.color.warn_tips_color));
                                mTimerCount.setVisibility(View.GONE);
                            }
                        });
                        break;
                    default:
                        // Any other failure shows a centred toast saying the code could not be
                        // obtained.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(AccountInputAuthCodeActivity.this, getResources()
                                        .getString(R.string.str_getveriffailed), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * Listens for incoming SMS so a received code can be filled in without typing.
     */
    private void registerSMSReceiver() {
        Log.d(TAG,"to register SMSReceiver");
        IntentFilter filter = new IntentFilter(
                "android.provider.Telephony.SMS_RECEIVED");
        // 1000 is the highest priority an app filter may request, so this receiver is asked early
        // among receivers of the same broadcast.
        filter.setPriority(1000);
        mSMSReceiver = new SMSCodeBroadcast(
                AccountInputAuthCodeActivity.this,
                new SMSCodeBroadcast.AfterReceive() {

                    @Override
                    public void autoFill(String code) {
                        JeLog.d(TAG, "authcode received");
                        unRegisterSMSReceiver();
                        mAuthCodeEdit.setText(code);
                        mAuthCodeEdit.setSelection(code.length());
                    }
                });
        registerReceiver(mSMSReceiver, filter);
    }

    private void unRegisterSMSReceiver() {
        // The null check makes repeated calls harmless; autofill, successful verification and
        // onDestroy may each call this.
        if (mSMSReceiver != null) {
            IntentFilter filter = new IntentFilter(
                    "android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(1000);
            registerReceiver(mSMSReceiver, filter);
            unregisterReceiver(mSMSReceiver);
            // Also calls the receiver's own unregisterObserver, then clears the field so a later
            // registration starts fresh.
            mSMSReceiver.unregisterObserver();
            mSMSReceiver = null;
        }
    }
}
