package com.renlelia.qixin.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.SMSCodeBroadcast;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCaller.OnRPCJsonRequestListener;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号注册 / 忘记密码时联网请求短信验证码
 */
public class SMSVerifyCodeActivity extends JeActivity {
	/**
	 * Log tag shared by the activity and all of its inner listener classes.
	 */
	private final String TAG = SMSVerifyCodeActivity.class.getSimpleName();

	/**
	 * Step values are ordered: onKeyDown treats any mRegisterStep above STEP_INPUT_PHONE as a step
	 * backStep can undo, so a new step needs a number above 1 and a matching case in backStep.
	 */
	private final int STEP_INPUT_PHONE = 1;				//输入手机号
	private final int STEP_INPUT_AUTHCODE = 2;			//输入验证码
	private final int STEP_INPUT_PASSWORD = 3;			//输入密码及昵称，完成注册
	private final int STEP_RESET_PASSWORD = 4;			//重置密码，完成找回密码
	private final int STEP_PHONE_REGISTERED = 5;		//手机号已注册
	private int mEventType = -1;						//请求验证码的事件(0:注册 1:忘记密码)
	/**
	 * Written only on the main thread: from click handlers, from backStep, and from runnables the
	 * listeners post through mHandler.
	 */
	private int mRegisterStep = STEP_INPUT_PHONE;		//注册步骤，默认第一步：输入手机号

	/**
	 * mPhoneNum is captured when a code is first requested and reused by every later request,
	 * including register and reset. mAuthCode is captured at verification and sent again with the
	 * final register or reset call, so both must stay set until the flow ends.
	 */
	private String mNickName, mPhoneNum, mAuthCode, mPassword;	//用户输入的用户昵称，手机号，验证码，密码
	/**
	 * Simple class name from the "Class" extra; it may be null, and every comparison guards it
	 * with TextUtils.isEmpty. It is compared against LoginActivity and SinglePicWizardActivity to
	 * decide whether to just finish or to start that screen anew.
	 */
	private String mParentActivity = "";	//启动本界面的 Activity 的类名

	/**
	 * At most one countdown is kept: delayShowButton cancels any earlier one, and backStep,
	 * onDestroy and the phone-registered path cancel it so its ticks stop touching the resend
	 * button.
	 */
	private Timer timer;//倒计时

	/* 初始化控件 */
	private TextView  mUnreceivedText; 			//收不到验证码？ 该功能仅限特定版本
	/**
	 * Shared error line: almost every failure shows layout_tips, hides mTipsText and puts its
	 * message here, while success paths hide it again.
	 */
	private TextView mWarningText;
	private Button btnGetAuthCode, btnVerifyAuthCode, btnRetryGetAuthCode, btnRegister, btnResetPasswd;
	private Button btnErrReInputPhone, btnErrResetPasswd, btnErrBacktoLogin;
	private EditText mPhoneNumText, mAuthCodeText, mPasswordEdit, mConfirmPasswordEdit, mUserNameEdit,
		mResetPasswdEdit, mResetConfirmEdit;
	/**
	 * Its checked state enables or disables btnGetAuthCode; in reset mode it is hidden.
	 */
	private CheckBox mAgreeCheckBox;	// 注册协议勾选框
	private TextView mAgreementText, mBacktoLogin, mTipsText;

	/**
	 * Each step is its own view group. Moving between steps sets one GONE and the next VISIBLE, so
	 * a new step must hide and show the right pair both in the forward listeners and in backStep.
	 */
	private View layout_reg_step1, layout_reg_step2,
	layout_reg_step3, layout_phone_registered;
	private View layout_reset_passwd;
	private View layout_tips;
	/**
	 * Main-looper handler built in onCreate; RPC callbacks and the countdown TimerTask go through
	 * it to touch views.
	 */
	private Handler mHandler;

	private View mHeadView;
	private TextView mHeadTitleText; 			//标题(注册或忘记密码)

	/**
	 * Non-null only between registerSMSReceiver and unRegisterSMSReceiver, which uses null as its
	 * "nothing registered" test.
	 */
	private SMSCodeBroadcast mSMSReceiver;		//自动填写验证码的广播接受者

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		mEventType = getIntent().getIntExtra("todo", 0);
		mParentActivity = getIntent().getStringExtra("Class");
		// Created before any request is sent, because the listeners post through it.
		mHandler = new Handler(Looper.getMainLooper());

		// The signature is fetched once per launch. On success the listener only writes it to
		// preferences and needs no views; its offline failure path posts to views that initViews
		// assigns next.
		getSmsSignature();
		initViews();
		// Listeners attach to the views initViews looked up, so this order must stay.
		setListeners();
		initActionBar();
	}

	private void getSmsSignature(){
		// Server address: the outside IP preference wins, and the inside IP is the fallback when
		// it is empty. The same lookup is repeated before every request in this class.
		String ip = SharePrefUtils.getEimOutIp(this);
		if (TextUtils.isEmpty(ip)) {
			ip = SharePrefUtils.getEimInIp(this);
		}
		OnRPCJsonRequestListener listener = new RPCGetGeneralCfgRequesterListener("sms.signature");
		
		// Configuration lookups and code requests go to plain HTTP on port 9090, while verify,
		// register and reset requests use HTTPS on port 9091.
		JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format("http://%s:9090/plugins/eimplugin/jsonrpc", ip), ip);
		aRPCCaller.setOnRPCJsonRequestListener(listener);
		// The result arrives in RPCGetGeneralCfgRequesterListener, which saves the signature to
		// preferences only when it is non-empty.
		aRPCCaller.getGeneralCfg("sms.signature");
	}

	@Override
	protected void initActionBar() {
		mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
		mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
		// Any other mEventType leaves the title text as inflated.
		switch (mEventType) {
		case 0:
			mHeadTitleText.setText(R.string.title_register);
			break;
		case 1:
			mHeadTitleText.setText(R.string.title_forget_passwd);
			break;
		}

		// The header back tab and the hardware back key share backStep, so both undo one step.
		mHeadView.findViewById(R.id.tab_back).setOnClickListener(new OnClickListener() {//监听 返回按钮
			@Override
			public void onClick(View v) {
				backStep();
			}
		});
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(mHeadView);
		getSupportActionBar().setDisplayShowTitleEnabled(false);// 不显示标题
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);// 不显示返回箭头
	}

	@Override
	protected void initOnService() {
	}

	@Override
	protected void initViews() {
		mWarningText = (TextView) getViewById(R.id.warning_text);

		/* 以下控件作为第一步的一部分 */
		// 请输入你的手机号
		layout_reg_step1 = getViewById(R.id.layout_reg_step1);
		mBacktoLogin = (TextView) getViewById(R.id.back_to_login);
		// The whole string is underlined; the click itself is handled in setListeners.
		SpannableString content = new SpannableString(getResources().getString(R.string.str_click_to_login));
		content.setSpan(new UnderlineSpan(), 0, content.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mBacktoLogin.setText(content);

		mAgreementText = (TextView) getViewById(R.id.agreement);
		content = new SpannableString(getResources().getString(R.string.str_agreement));
		// URLSpan and white colour cover the whole agreement string. Tapping the text also fires
		// the listener from setListeners, which asks the server for the license URL.
		content.setSpan(new URLSpan("http://www.vendor.example/tos.html"), 0, content.length(),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setSpan(new ForegroundColorSpan(Color.WHITE),0, content.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mAgreementText.setText(content);

		mPhoneNumText = (EditText) getViewById(R.id.input_phone_num);
		mAgreeCheckBox = (CheckBox) getViewById(R.id.agree);

		btnGetAuthCode = (Button) getViewById(R.id.get_authcode);

		// In reset mode no agreement is asked for, so the checkbox and its text are hidden.
		if(mEventType == 1){
			mAgreeCheckBox.setVisibility(View.GONE);
			mAgreementText.setVisibility(View.GONE);
		}

		// 手机号已经注册，请重新输入；或者直接重置密码；或者直接返回登陆
		layout_phone_registered = getViewById(R.id.layout_phone_registered);
		btnErrReInputPhone = (Button) getViewById(R.id.btn_reinput);
		btnErrResetPasswd = (Button) getViewById(R.id.btn_forget_passwd);
		btnErrBacktoLogin = (Button) getViewById(R.id.btn_back_login);

		/* 以下控件组成第二步 */
		// 已发送至，请输入验证码
		layout_reg_step2 = getViewById(R.id.layout_reg_step2);
		layout_tips = getViewById(R.id.layout_tips);
		mTipsText = (TextView) getViewById(R.id.text_content);
		mUnreceivedText = (TextView) getViewById(R.id.unreceived);
		SpannableString unreceived = new SpannableString(getResources().getString(R.string.str_unreceived));
		unreceived.setSpan(new URLSpan("http://www.vendor.example/service.html"), 0, unreceived.length(),  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		unreceived.setSpan(new ForegroundColorSpan(Color.WHITE),0, unreceived.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mUnreceivedText.setText(unreceived);
		// The help link shows only when JeApplication.IS_DYQX_VERSION is true; otherwise it is
		// GONE and takes no space.
		if(JeApplication.IS_DYQX_VERSION){
			mUnreceivedText.setVisibility(View.VISIBLE);
		}else {
			mUnreceivedText.setVisibility(View.GONE);
		}

		mAuthCodeText = (EditText) getViewById(R.id.input_auth_code);
		// 重新获取验证码
		btnRetryGetAuthCode = (Button) getViewById(R.id.retry_get_authcode);
		// 验证
		btnVerifyAuthCode = (Button) getViewById(R.id.verify_authcode);

		/* 以下控件组成第三步 */
		// 请设置昵称和密码
		layout_reg_step3 = getViewById(R.id.layout_reg_step3);
		// 输入昵称
		mUserNameEdit = (EditText) getViewById(R.id.input_name);
		// 输入密码
		mPasswordEdit = (EditText) getViewById(R.id.input_passwd);
		// 确认密码
		mConfirmPasswordEdit = (EditText) getViewById(R.id.confirm_password);
		// The tips area is shown at start only if the nickname field already has focus; the
		// field's click listener shows it later.
		if(mUserNameEdit.isFocused()){
			layout_tips.setVisibility(View.VISIBLE);
		}
		// 注册并登陆
		btnRegister = (Button) getViewById(R.id.reg_and_login);

		/* 以下控件组成重置密码输入与确认 */
		layout_reset_passwd = getViewById(R.id.layout_reset_password);
		// 输入密码
		mResetPasswdEdit = (EditText) getViewById(R.id.reset_input_passwd);
		// 确认密码
		mResetConfirmEdit = (EditText) getViewById(R.id.reset_confirm_password);
		// 重置并登陆
		btnResetPasswd = (Button) getViewById(R.id.reset_and_login);
	}

	@Override
	protected void setListeners() {
		mAgreeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking disables the get-code button, so in register mode no code can be
				// requested without agreement.
				if(isChecked){
					// 同意协议
					btnGetAuthCode.setEnabled(true);
					Log.d(TAG, "I Agree");
				}else {
					btnGetAuthCode.setEnabled(false);
					Log.d(TAG, "I don't agree");
				}
			}
		});

		/** *******【开始】输入手机号 获得短信验证码********** */
		btnGetAuthCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 友盟统计：获取验证码
				MobclickAgent.onEvent(SMSVerifyCodeActivity.this,"get_verify_code");
				// Validation runs in order: empty text first, then PhoneUtils.isMobileNumber. Only
				// a number passing both is saved and looked up.
				mPhoneNum = mPhoneNumText.getText().toString();
				if (TextUtils.isEmpty(mPhoneNum)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_editphoneempty));
				} else if (!PhoneUtils.isMobileNumber(mPhoneNum)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_phonenum_fmterror));
				} else {
				    //输入的手机合法性监测完成之后，保存用户名与昵称，均初始设置为手机号。
				    SharePrefUtils.saveUserToPreference(SMSVerifyCodeActivity.this, mPhoneNum);
				    SharePrefUtils.saveShowNameToPreference(SMSVerifyCodeActivity.this, mPhoneNum);
					String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
					if (TextUtils.isEmpty(ip)) {
						ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
					}

					JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format("http://%s:9090/plugins/eimplugin/jsonrpc", ip), ip);
					// The "text" channel asks for an SMS code. The lookup listener passes the
					// channel on to the code request, so nothing is requested until the lookup
					// answers.
					RPCSearchUserNameListener listener = new RPCSearchUserNameListener("text");
					aRPCCaller.setOnRPCJsonRequestListener(listener);
					aRPCCaller.SearchUserName(mPhoneNum);

					//防止用户快速点击，在此将按钮置为false
					btnGetAuthCode.setClickable(false);
				}
			}
		});

		// The license URL is requested on each tap rather than stored; the listener opens
		// WebViewActivity with whatever URL it gets.
		mAgreementText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "See Agreement");
				String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
				if (TextUtils.isEmpty(ip)) {
					ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
				}
				OnRPCJsonRequestListener listener = new RPCGetGeneralCfgRequesterListener("web.serviceLicense.url");
				JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format("http://%s:9090/plugins/eimplugin/jsonrpc", ip), ip);
				aRPCCaller.setOnRPCJsonRequestListener(listener);
				aRPCCaller.getGeneralCfg("web.serviceLicense.url");
			}
		});

		mBacktoLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When launched from LoginActivity, finishing returns to it. From anywhere else, a
				// LoginActivity is started before finishing.
				if (!TextUtils.isEmpty(mParentActivity) && mParentActivity.equals(LoginActivity.class.getSimpleName())) {
    				finish();
    			} else {
    				Intent intent = new Intent(SMSVerifyCodeActivity.this,
    						LoginActivity.class);
    				startActivity(intent);
    				finish();				
    			}
			}
		});

		/* 以下是错误恢复的三个界面 */
		// 输入新手机号
		btnErrReInputPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps mEventType as it is, so the next lookup still runs in register mode.
				mRegisterStep = STEP_INPUT_PHONE;
				layout_phone_registered.setVisibility(View.GONE);
				layout_reg_step1.setVisibility(View.VISIBLE);
				layout_tips.setVisibility(View.INVISIBLE);
				mPhoneNumText.requestFocus();
			}
		});

		// 重置密码
		btnErrResetPasswd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mRegisterStep = STEP_INPUT_PHONE;
				layout_phone_registered.setVisibility(View.GONE);
				layout_reg_step1.setVisibility(View.VISIBLE);
				layout_tips.setVisibility(View.INVISIBLE);
				// Switching to mode 1 makes the next lookup request a "modifyPwd" code for this
				// already registered number; the agreement views are hidden to match.
				mEventType = 1;
				mAgreeCheckBox.setVisibility(View.GONE);
				mAgreementText.setVisibility(View.GONE);
				mHeadTitleText.setText(R.string.title_forget_passwd);
				mPhoneNumText.requestFocus();
			}
		});

		// 直接返回登陆
		btnErrBacktoLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(mParentActivity) && mParentActivity.equals(LoginActivity.class.getSimpleName())) {
    				finish();
    			} else {
    				Intent intent = new Intent(SMSVerifyCodeActivity.this,
    						LoginActivity.class);
    				startActivity(intent);
    				finish();				
    			}
			}
		});
		// 键盘上回车键
		mPhoneNumText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int keycode,
					KeyEvent keyevent) {
				// Same validation and lookup as btnGetAuthCode, but the button's clickability is
				// left alone. Returning false leaves the event unconsumed, so the editor's default
				// handling still runs.
				mPhoneNum = mPhoneNumText.getText().toString();
				if (TextUtils.isEmpty(mPhoneNum)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_editphoneempty));
				} else if (!PhoneUtils.isMobileNumber(mPhoneNum)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_phonenum_fmterror));
				} else {
					//输入的手机合法性监测完成之后，保存用户名与昵称，均初始设置为手机号。
					SharePrefUtils.saveUserToPreference(SMSVerifyCodeActivity.this, mPhoneNum);
					SharePrefUtils.saveShowNameToPreference(SMSVerifyCodeActivity.this, mPhoneNum);

					String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
					if (TextUtils.isEmpty(ip)) {
						ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
					}

					JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format("http://%s:9090/plugins/eimplugin/jsonrpc", ip), ip);
					RPCSearchUserNameListener listener = new RPCSearchUserNameListener("text");
					aRPCCaller.setOnRPCJsonRequestListener(listener);
					aRPCCaller.SearchUserName(mPhoneNum);
				}
				return false;
			}
		});
		/** *******【结束】输入手机号 获得短信验证码********** */

		/** *******【开始】输入短信验证码********** */
		/* 以下监听作为第二步的一部分 */
		btnVerifyAuthCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Validation runs in order: empty, then Utils.isNumeric. For example, a code
				// containing a letter is rejected locally before any request.
				mAuthCode = mAuthCodeText.getText().toString();
				// 友盟统计：点击验证
				MobclickAgent.onEvent(SMSVerifyCodeActivity.this,"do_verify");
				if (TextUtils.isEmpty(mAuthCode)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_verificationempty));
				} else if(!Utils.isNumeric(mAuthCode)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_invalidverifycode));
				}else {
					Log.d(TAG, "click on next step 2/3");
					OnRPCJsonRequestListener listener = new RPCVerifyAuthCodeRequesterListener();
					String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
					if (TextUtils.isEmpty(ip)) {
						ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
					}
					// Sends the mPhoneNum captured in step one with the typed code;
					// RPCVerifyAuthCodeRequesterListener moves to the password step on success.
					JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format("https://%s:9091/plugins/eimplugin/jsonrpc", ip), ip);
					aRPCCaller.setOnRPCJsonRequestListener(listener);
					aRPCCaller.requestVerifyCode(mPhoneNum, mAuthCode);
				}
			}
		});
		// 键盘上回车键
		mAuthCodeText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int keycode, KeyEvent keyevent) {
				// Only emptiness is checked here before the same verification request is sent.
				mAuthCode = mAuthCodeText.getText().toString();
				if (TextUtils.isEmpty(mAuthCode)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_verificationempty));
				} else {
					Log.d(TAG, "click on next step 2/3");
					OnRPCJsonRequestListener listener = new RPCVerifyAuthCodeRequesterListener();
					String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
					if (TextUtils.isEmpty(ip)) {
						ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
					}
					JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format("https://%s:9091/plugins/eimplugin/jsonrpc", ip), ip);
					aRPCCaller.setOnRPCJsonRequestListener(listener);
					aRPCCaller.requestVerifyCode(mPhoneNum, mAuthCode);
				}
				return false;
			}
		});
		btnRetryGetAuthCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Retry require AuthCode");
				// The button is disabled at once. It is re-enabled when the countdown finishes, or
				// by backStep when returning from a later step.
				mWarningText.setVisibility(View.GONE);
				btnRetryGetAuthCode.setEnabled(false);

				String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
				if (TextUtils.isEmpty(ip)) {
					ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
				}
				JSONRPCCaller aRPCCaller = new JSONRPCCaller(
						String.format("http://%s:9090/plugins/eimplugin/jsonrpc", ip), ip);
				// 重新获取验证码，通过语音提供验证码
				RPCSearchUserNameListener listener = new RPCSearchUserNameListener("voice");
				aRPCCaller.setOnRPCJsonRequestListener(listener);
				aRPCCaller.SearchUserName(mPhoneNum);
				//超时未收到短信的倒计时逻辑
				delayShowButton();
			}
		});

		mUnreceivedText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Unreceived authcode");
				// 获取客服页面地址
				String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
				if (TextUtils.isEmpty(ip)) {
					ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
				}
				// Asks the server for the customer service URL; the listener opens it in
				// WebViewActivity.
				OnRPCJsonRequestListener listener = new RPCGetGeneralCfgRequesterListener("web.customerService.url");
				JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format("http://%s:9090/plugins/eimplugin/jsonrpc", ip), ip);
				aRPCCaller.setOnRPCJsonRequestListener(listener);
				aRPCCaller.getGeneralCfg("web.customerService.url");
			}
		});
		/** *******【结束】输入短信验证码********** */

		/** *******【开始】输入密码，重置密码，完成********** */
		/* 以下监听作为第三步的一部分 */
		btnRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caller and listener are built before validation, but the request is sent only
				// when every check passes.
				OnRPCJsonRequestListener listener = new RPCUserRegisterRequesterListener();
				String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
				if (TextUtils.isEmpty(ip)) {
					ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
				}
				Log.d(TAG, "click on register btn 3/3");

				JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format("https://%s:9091/plugins/eimplugin/jsonrpc",ip), ip);
				aRPCCaller.setOnRPCJsonRequestListener(listener);
				// Checks run in order and stop at the first failure: nickname empty; nickname
				// rejected by Utils.isUsernameEligibility with limit 32 (its non-empty result is
				// shown as a toast); password empty; length outside 6 to 15; equal to the phone
				// number; containing a space; confirmation mismatch. For example, "abc12" (5
				// chars) fails on length and "abc123" passes it.
				mNickName = mUserNameEdit.getText().toString();// 昵称
				mPassword = mPasswordEdit.getText().toString();
				String confirmPasswd = mConfirmPasswordEdit.getText().toString();
				if (TextUtils.isEmpty(mNickName)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_editregistnameempty));
				} else {
					//验证昵称的合法性
					String errorInfo = Utils.isUsernameEligibility(SMSVerifyCodeActivity.this, mNickName, 32);
					if(!TextUtils.isEmpty(errorInfo)){
						Toast.makeText(SMSVerifyCodeActivity.this,errorInfo,Toast.LENGTH_SHORT).show();
					}else {
						if (TextUtils.isEmpty(mPassword)) {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(getResources().getString(R.string.password_not_empty));
						} else if (mPassword.length() < 6 || mPassword.length() > 15) {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(getResources().getString(R.string.new_password_lenth_limit));
						} else if (mPassword.equals(mPhoneNum)) {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(getResources().getString(R.string.str_registkeyequelphone));
						} else if (mPassword.contains(" ")) {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(getResources().getString(R.string.str_registkeylimit));
						} else {
							if (!mPassword.equals(confirmPasswd)) {
								layout_tips.setVisibility(View.VISIBLE);
								mTipsText.setVisibility(View.GONE);
								mWarningText.setVisibility(View.VISIBLE);
								mWarningText.setText(getResources().getString(R.string.two_password_not_match));
							} else {
								// Registers with the phone from step one, the code verified in
								// step two, and the typed nickname and password; the keyboard is
								// hidden once the request is sent.
								aRPCCaller.requestUserRegister(mPhoneNum,mAuthCode, mNickName, mPassword);
								hideKeyBord();
							}
						}
					}
				}
			}
		});

		mUserNameEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Shows the tips area, which holds the registration hint set when this step was
				// entered.
				layout_tips.setVisibility(View.VISIBLE);
			}
		});
		// 键盘上回车键
		mConfirmPasswordEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int keycode,
					KeyEvent keyEvent) {
				// Same checks and request as btnRegister, without hiding the keyboard; it returns
				// false so the editor keeps its default action.
				OnRPCJsonRequestListener listener = new RPCUserRegisterRequesterListener();
				String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
				if (TextUtils.isEmpty(ip)) {
					ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
				}
				Log.d(TAG, "click on register btn 3/3");

				JSONRPCCaller aRPCCaller = new JSONRPCCaller(
						String.format("https://%s:9091/plugins/eimplugin/jsonrpc", ip), ip);
				aRPCCaller.setOnRPCJsonRequestListener(listener);
				mNickName = mUserNameEdit.getText().toString();// 昵称
				mPassword = mPasswordEdit.getText().toString();
				String confirmPasswd = mConfirmPasswordEdit.getText().toString();
				if (TextUtils.isEmpty(mNickName)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_editregistnameempty));
				} else {
					//验证昵称的合法性
					String errorInfo = Utils.isUsernameEligibility(SMSVerifyCodeActivity.this, mNickName, 32);
					if(!TextUtils.isEmpty(errorInfo)){
						Toast.makeText(SMSVerifyCodeActivity.this,errorInfo,Toast.LENGTH_SHORT).show();
					}else {
						if (TextUtils.isEmpty(mPassword)) {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(getResources().getString(R.string.password_not_empty));
						} else if (mPassword.length() < 6 || mPassword.length() > 15) {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(getResources().getString(R.string.new_password_lenth_limit));
						} else if (mPassword.equals(mPhoneNum)) {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(getResources().getString(R.string.str_registkeyequelphone));
						} else if (mPassword.contains(" ")) {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(getResources().getString(R.string.str_registkeylimit));
						} else {
							if (!mPassword.equals(confirmPasswd)) {
								layout_tips.setVisibility(View.VISIBLE);
								mTipsText.setVisibility(View.GONE);
								mWarningText.setVisibility(View.VISIBLE);
								mWarningText.setText(getResources().getString(R.string.two_password_not_match));
							} else {
								aRPCCaller.requestUserRegister(mPhoneNum,
										mAuthCode, mNickName, mPassword);
							}
						}
					}
				}
				return false;
			}
		});
		/* 以下监听作为重置密码的一部分 */
		btnResetPasswd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 忘记密码页面点击登陆  友盟统计
				MobclickAgent.onEvent(SMSVerifyCodeActivity.this,"haveAccount_Login");
				// There is no separate empty check: an empty password has length 0 and fails the
				// 6-to-15 length test first. Then come equal-to-phone, contains-space and
				// confirmation-mismatch checks.
				mPassword = mResetPasswdEdit.getText().toString();
				String confirmPasswd = mResetConfirmEdit.getText().toString();
				if (mPassword.length() < 6 || mPassword.length() > 15) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.new_password_lenth_limit));
				} else if (mPassword.equals(mPhoneNum)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_registkeyequelphone));
				} else if (mPassword.contains(" ")) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.str_registkeylimit));
				} else {
					if (!mPassword.equals(confirmPasswd)) {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.two_password_not_match));
					} else {
						// Reset is sent over HTTPS port 9091 with the phone, the code verified
						// earlier and the new password; RPCModifyPwdListener continues to login.
						String url = "https://%s:9091/plugins/eimplugin/jsonrpc";
						String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
						if (TextUtils.isEmpty(ip)) {
							ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
						}
						Log.d(TAG, "phoneNum : [" + mPhoneNum + "]");
						OnRPCJsonRequestListener listener = new RPCModifyPwdListener();
						JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format(
								url, ip), ip);
						aRPCCaller.setOnRPCJsonRequestListener(listener);
						aRPCCaller.requestModifyPwd(mPhoneNum, mAuthCode,
								mPassword);

					}
				}
			}
		});
		// 键盘上回车键
		mResetConfirmEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				// Only the length rule and the confirmation match are checked before the reset
				// request.
				mPassword = mResetPasswdEdit.getText().toString();
				String confirmPasswd = mResetConfirmEdit.getText().toString();
				if (mPassword.length() < 6 || mPassword.length() > 15) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.new_password_lenth_limit));
				} else if (!mPassword.equals(confirmPasswd)) {
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.two_password_not_match));
				} else {
					String url = "https://%s:9091/plugins/eimplugin/jsonrpc";
					String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
					if (TextUtils.isEmpty(ip)) {
						ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
					}
					Log.d(TAG, "phoneNum : [" + mPhoneNum + "]");
					OnRPCJsonRequestListener listener = new RPCModifyPwdListener();
					JSONRPCCaller aRPCCaller = new JSONRPCCaller(
							String.format(url, ip), ip);
					aRPCCaller.setOnRPCJsonRequestListener(listener);
					aRPCCaller.requestModifyPwd(mPhoneNum, mAuthCode,
							mPassword);
				}
				return false;
			}
		});
		/** *******【结束】输入密码，重置密码，完成********** */
	}

	/**
	 * Undoes one step based on mRegisterStep; it is called from the header back tab and from
	 * onKeyDown when past the first step.
	 */
	private void backStep(){
		switch (mRegisterStep) {
		case STEP_INPUT_PHONE:
		    // On the first step there is nothing to undo, so the screen closes, first restarting
		    // SinglePicWizardActivity when that screen launched this one.
		    if (!TextUtils.isEmpty(mParentActivity) && mParentActivity.equals(SinglePicWizardActivity.class.getSimpleName())) {
		        // 从 SinglePicWizardActivity 进来的，返回该界面
                Intent intent = new Intent(SMSVerifyCodeActivity.this, SinglePicWizardActivity.class);
                startActivity(intent);
                finish();               
            } else {
                finish();               
            }
			break;
		case STEP_INPUT_AUTHCODE:
			// Stops the resend countdown so it no longer updates a button on a hidden layout.
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}

			mRegisterStep = STEP_INPUT_PHONE;
			switch (mEventType) {
			case 0:
				mHeadTitleText.setText(R.string.title_register);
				break;
			case 1:
				mHeadTitleText.setText(R.string.title_forget_passwd);
				break;
			}
			layout_reg_step2.setVisibility(View.GONE);
			layout_tips.setVisibility(View.INVISIBLE);
			layout_reg_step1.setVisibility(View.VISIBLE);
			mPhoneNumText.requestFocus();
			// Clearing both the field and mAuthCode keeps an old code from being sent with a
			// different number.
			mAuthCodeText.setText("");
			mAuthCode = "";
			break;
		case STEP_INPUT_PASSWORD:

			if (timer != null) {
				timer.cancel();
				timer.purge();
			}

			// The countdown was cancelled mid-way, so the resend button is restored to its plain
			// text and enabled by hand.
			btnRetryGetAuthCode.setText(getResources().getString(
					R.string.str_resent));
			btnRetryGetAuthCode.setEnabled(true);
			mRegisterStep = STEP_INPUT_AUTHCODE;
			mHeadTitleText.setText(R.string.title_input_authcode);
			layout_reg_step3.setVisibility(View.GONE);
			layout_reg_step2.setVisibility(View.VISIBLE);
			mAuthCodeText.requestFocus();
			mWarningText.setVisibility(View.GONE);
			mTipsText.setVisibility(View.VISIBLE);
			// The tip is rebuilt with the "sent to" text and mPhoneNum, the same in both return
			// paths.
			mTipsText.setText(String.format(getResources().getString(
					R.string.str_authcode_sent_to), mPhoneNum));
			break;
		case STEP_RESET_PASSWORD:

			if (timer != null) {
				timer.cancel();
				timer.purge();
			}

			btnRetryGetAuthCode.setText(getResources().getString(
					R.string.str_resent));
			btnRetryGetAuthCode.setEnabled(true);
			mRegisterStep = STEP_INPUT_AUTHCODE;
			mHeadTitleText.setText(R.string.title_input_authcode);
			layout_reset_passwd.setVisibility(View.GONE);
			layout_reg_step2.setVisibility(View.VISIBLE);
			mAuthCodeText.requestFocus();
			mWarningText.setVisibility(View.GONE);
			mTipsText.setVisibility(View.VISIBLE);
			mTipsText.setText(String.format(getResources().getString(
					R.string.str_authcode_sent_to), mPhoneNum));
			break;
		case STEP_PHONE_REGISTERED:
			// No timer is cancelled here, because the lookup that led to this screen already
			// cancelled it.
			mRegisterStep = STEP_INPUT_PHONE;
			layout_phone_registered.setVisibility(View.GONE);
			layout_reg_step1.setVisibility(View.VISIBLE);
			layout_tips.setVisibility(View.INVISIBLE);
			mPhoneNumText.requestFocus();
			break;
		}
	}
	/**
	 * 获取服务器通用配置项（用户协议地址、客服地址、短信签名）
	 */
	public class RPCGetGeneralCfgRequesterListener implements
	OnRPCJsonRequestListener {

	    /**
	     * The property this request was made for. It picks the action taken on success or failure,
	     * while the response itself may carry several properties.
	     */
	    private String mPropName; // 配置项的名字

	    public RPCGetGeneralCfgRequesterListener (String propName){
	        mPropName = propName;
	    }
	    @Override
	    public void onRequestSuccess(String jsonString) {

	        // All three start empty and stay empty when the response lacks them or fails to parse,
	        // so the branches below still run, with "".
	        String url1 = "";    // 第一个配置项的 URL, 如 用户服务协议 web.serviceLicense.url
	        String url2 = "";    // 第二个配置项的 URL, 如 客户服务协议 web.customerService.url
	        String sms_signature = "";	// 短信验证码签名 sms.signature
	        JSONArray propers;
	        try {
	            JSONObject jResult = new JSONObject(jsonString);
	            // Expected shape: {"properties":[{"name":..., "value":...}, ...]}. A missing key
	            // throws JSONException, caught below, with the values left as found so far.
	            propers = jResult.getJSONArray("properties");

	            // Every entry is scanned and known names are picked out whatever mPropName is. For
	            // example, {"name":"web.serviceLicense.url","value":"u"} sets url1 to "u".
	            for (int i = 0; i < propers.length(); i++) {
	                JSONObject jo = propers.getJSONObject(i);
	                String propname = jo.getString("name");

	                if ("web.serviceLicense.url".equals(propname)) {
	                    url1 = jo.getString("value");
	                } else if ("web.customerService.url"
	                        .equals(propname)) {
	                    url2 = jo.getString("value");
	                }else if("sms.signature".equals(propname)){
	                	sms_signature = jo.getString("value");
	                	JeLog.d(TAG, "SMS Signature is : " + sms_signature);
	                }

	            }

	        } catch (JSONException e1) {
	            e1.printStackTrace();
	        }

	        // Acts on the property this listener was created for. The two URLs open
	        // WebViewActivity with action 1 and the matching title; the signature is stored only
	        // when non-empty, so an empty answer keeps any earlier value.
	        if (mPropName.equals("web.serviceLicense.url")){
	            Intent intent = new Intent(SMSVerifyCodeActivity.this,
	                    WebViewActivity.class);
	            intent.putExtra("url", url1);
	            intent.putExtra("title", getResources().getString(
	                    R.string.title_agreement));
	            intent.putExtra("action", 1);
	            startActivity(intent);
	        }else if (mPropName.equals("web.customerService.url")){
	            Intent intent = new Intent(SMSVerifyCodeActivity.this,
	                    WebViewActivity.class);
	            intent.putExtra("url", url2);
	            intent.putExtra("title", getResources().getString(
	                    R.string.title_service));
	            intent.putExtra("action", 1);
	            startActivity(intent);
	        }else if (mPropName.equals("sms.signature")){
	        	if(!TextUtils.isEmpty(sms_signature)){
	        		SharePrefUtils.saveSmsSignature(SMSVerifyCodeActivity.this, sms_signature);
	        	}
	        	
	        }

	    }

	    @Override
	    public void onRequestFailed(JeJSONRPCException ex) {
	        // Offline failures show the network warning and the network settings dialog for any
	        // property. Otherwise the two URL requests still open WebViewActivity with an empty
	        // url, and a failed signature request does nothing.
	        int errorCode = ex.getErrorCode();
	        Log.e(TAG, "getUrl failed, errorCode is : " + errorCode);
	        if (!ConnectivityUtil.isConnected(SMSVerifyCodeActivity.this)) {
                Log.d(TAG, "network is not connected");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        layout_tips.setVisibility(View.VISIBLE);
                        mTipsText.setVisibility(View.GONE);
                        mWarningText.setVisibility(View.VISIBLE);
                        mWarningText.setText(getResources().getString(R.string.network_unavailable));
                        DialogUtils.showNetworkCfgDialog(SMSVerifyCodeActivity.this);
                    }
                });
            }else if (mPropName.equals("web.serviceLicense.url")){
	            Intent intent = new Intent(SMSVerifyCodeActivity.this,
	                    WebViewActivity.class);
	            intent.putExtra("url", "");
	            intent.putExtra("title", getResources().getString(
	                    R.string.title_agreement));
	            intent.putExtra("showTitle", "");
	            intent.putExtra("action", 2);
	            startActivity(intent);

	    }else if (mPropName.equals("web.customerService.url")){
        Intent intent = new Intent(SMSVerifyCodeActivity.this,
                WebViewActivity.class);
        intent.putExtra("url", "");
        intent.putExtra("title", getResources().getString(
                R.string.title_service));
        intent.putExtra("showTitle", "");
        intent.putExtra("action", 1);
        startActivity(intent);

}
}
}

	private void hideKeyBord() {
		// HIDE_NOT_ALWAYS hides a keyboard the user opened implicitly but leaves one that was
		// forced open.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the countdown so its thread stops posting updates once the screen is gone; the
		// SMS receiver is released for the same reason.
		if (timer != null) {
			timer.cancel();
			timer.purge();
 		}
		unRegisterSMSReceiver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Beyond the first step, back undoes one step and returns without calling super, so the
	    // default back handling does not run. On the first step the screen is finished (restarting
	    // SinglePicWizardActivity if it was the launcher), and super still runs.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if (mRegisterStep > STEP_INPUT_PHONE) {
	            backStep();
	            return false;
	        } else {
	          if (!TextUtils.isEmpty(mParentActivity) && mParentActivity.equals(SinglePicWizardActivity.class.getSimpleName())) {
	              Intent intent = new Intent(SMSVerifyCodeActivity.this, SinglePicWizardActivity.class);
	              startActivity(intent);
	              finish();
	          }else{
	              finish();
	          }
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}

	private void delayShowButton() {
		// Any running countdown is cancelled first so two tasks never tick the same button.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		timer = new Timer();

		// Ticks start at once and repeat every 1000 ms while i counts down from 60. Each tick
		// before the last posts str_plantime with i, followed by the resend text. The tick where i
		// is 1 restores the plain text, enables the button and stops the timer. Trace: the first
		// tick has i = 60, the 59th has i = 2, and the 60th, about 59 s in, has i = 1 and ends the
		// countdown.
		timer.schedule(new TimerTask() {
			int i = 60;

			@Override
			public void run() {
				if (i == 1) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							String info = getResources().getString(R.string.str_resent);
							btnRetryGetAuthCode.setText(info);
							btnRetryGetAuthCode.setEnabled(true);
						}
					});

					// The field is cleared from the timer thread, so a later delayShowButton or
					// backStep sees no active countdown.
					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String orignText = getResources().getString(R.string.str_resent);
							btnRetryGetAuthCode.setText(String.format(getResources().getString(R.string.str_plantime), i)+ orignText);
						}
					});
				}
				i--;
			}
		}, 0, 1000);
	}
	public class RPCUserRegisterRequesterListener implements
	OnRPCJsonRequestListener {

		@Override
		public void onRequestSuccess(String jsonString) {
			// 注册成功
			String userId = "";
			try {
				JSONObject o = new JSONObject(jsonString);
				// A reply without "userId" is logged and treated like an empty id, which shows the
				// registration-failed warning.
				userId = o.getString("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!TextUtils.isEmpty(userId)) {

				JeLog.d(TAG, "return userId:" + userId);
				//注册成功之后，保存用户名和昵称
				String mName = mUserNameEdit.getText().toString();// 昵称
				SharePrefUtils
				.saveUserToPreference(SMSVerifyCodeActivity.this, mName);
				SharePrefUtils.saveShowNameToPreference(
						SMSVerifyCodeActivity.this, mName);

				SharePrefUtils.saveLoginFailTimes(SMSVerifyCodeActivity.this,
						0);
				// LoginActivity is started with "AutoLoginByPhone" so it can sign in with the
				// phone number and the password just chosen; the username extra is the phone
				// number, not the nickname.
				finish();
				Intent intent = new Intent(SMSVerifyCodeActivity.this,
						LoginActivity.class);
				//使之前的 LoginActivity 能够自动填写用户名、密码，并登陆
				intent.putExtra("AutoLoginByPhone", true);
				intent.putExtra("username", mPhoneNum);
				intent.putExtra("password", mPasswordEdit.getText().toString());
				startActivity(intent);
			} else {
				JeLog.e(TAG,
						"Request isRegistered success, but return value is not correct.");
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.str_registfailed));
					}
				});
			}
		}

		@Override
		public void onRequestFailed(JeJSONRPCException ex) {

			int errorCode = ex.getErrorCode();
			JeLog.d(TAG, "User Register failed, errorCode: " + errorCode);
			// Offline gives the network warning and settings dialog; any other failure shows the
			// generic registration-failed text whatever the error code.
			if (!ConnectivityUtil.isConnected(SMSVerifyCodeActivity.this)) {
				Log.d(TAG, "network is not connected");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.network_unavailable));
						DialogUtils.showNetworkCfgDialog(SMSVerifyCodeActivity.this);
					}
				});
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(
								R.string.str_registfailed));
					}
				});
			}
		}
	}
	/**
	 * 校验验证码
	 */
	public class RPCVerifyAuthCodeRequesterListener implements
	OnRPCJsonRequestListener {

		@Override
		public void onRequestSuccess(String jsonString) {
			// The response body is not read, so any success counts as a valid code.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
				    // The code is verified, so the SMS auto-fill receiver is no longer needed.
				    unRegisterSMSReceiver();
					// Register mode goes to the nickname and password layout, and reset mode goes
					// to the new-password layout; any other value leaves the screen unchanged.
					switch (mEventType) {
					case 0:
						mRegisterStep = STEP_INPUT_PASSWORD;
						layout_reg_step2.setVisibility(View.GONE);
						layout_reg_step3.setVisibility(View.VISIBLE);
						mUserNameEdit.requestFocus();
						mHeadTitleText.setText(getResources().getString(
								R.string.title_set_passwd));
						mWarningText.setVisibility(View.GONE);
						mTipsText.setVisibility(View.VISIBLE);
						mTipsText.setText(getResources().getString(
								R.string.str_register_tips));
						break;
					case 1:
						mRegisterStep = STEP_RESET_PASSWORD;
						layout_reg_step2.setVisibility(View.GONE);
						layout_reset_passwd.setVisibility(View.VISIBLE);
						mResetPasswdEdit.requestFocus();
						mHeadTitleText.setText(getResources().getString(
								R.string.title_reset_passwd));
						mWarningText.setVisibility(View.GONE);
						//可以让提示文字为不可见，但位置不出现变化，还是会占用适当的空间，因此使用INVISIBLE而并没有使用 gone
						mTipsText.setVisibility(View.INVISIBLE);
						break;
					}
				}
			});

		}

		@Override
		public void onRequestFailed(JeJSONRPCException ex) {
			int errorCode = ex.getErrorCode();
			JeLog.d(TAG, "errorCode: " + errorCode);
			final StringBuilder errBuild = new StringBuilder();
			if (!ConnectivityUtil.isConnected(SMSVerifyCodeActivity.this)) {
				Log.d(TAG, "network is not connected");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.network_unavailable));
						DialogUtils.showNetworkCfgDialog(SMSVerifyCodeActivity.this);
					}
				});
			} else {
				// 612 shows the invalid-code text; 615 and any other code show the generic
				// verification-failed text.
				switch (errorCode) {
				case 612:
					errBuild.append(getResources().getString(
							R.string.str_invalidverifycode));
					break;
				case 615:
					errBuild.append(getResources().getString(
							R.string.str_verifyfailed));
					break;
				default:
					errBuild.append(getResources().getString(
							R.string.str_verifyfailed));
					break;
				}

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(errBuild.toString());
					}
				});
			}
		}
	}

	public class RPCSearchUserNameListener implements
	OnRPCJsonRequestListener {

		/**
		 * "text" from the get-code actions or "voice" from the retry button; it is handed on to
		 * the code request and to its listener.
		 */
		private String mSendChannel;
		public RPCSearchUserNameListener(String str){
			mSendChannel = str;
		}

		@Override
		public void onRequestSuccess(String jsonString) {
			// The get-code button is made clickable again before the response is parsed, so a bad
			// reply cannot leave it blocked.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					//若请求到了服务器，则使“获取验证码”按钮可点击
					btnGetAuthCode.setClickable(true);
				}
			});
			String username;
			try {
				JSONObject jResult = new JSONObject(jsonString);
				// A reply without "username" throws and is only logged, leaving the screen as it
				// was.
				username = jResult.getString("username");

				String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
				if (TextUtils.isEmpty(ip)) {
					ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
				}

				JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format(
						"http://%s:9090/plugins/eimplugin/jsonrpc", ip), ip);

				OnRPCJsonRequestListener listener = new RPCApplyAuthCodeRequesterListener(mSendChannel);
				aRPCCaller.setOnRPCJsonRequestListener(listener);
				// Reset mode with a username found requests a "modifyPwd" code. Register mode with
				// no username, or with one whose "status" is "inactive", requests a "userRegister"
				// code. Each of these returns; every other case falls through to the display
				// below. For example, register mode with {"username":"x","status":"active"} ends
				// on the phone-registered screen.
				if (mEventType == 1) {
					if (!TextUtils.isEmpty(username)) {
						// 说明 该用户之前已注册，可以接着重置密码

						Log.d(TAG, "to reset password and phone is registered");
						aRPCCaller.requestAuthCode(mPhoneNum, "modifyPwd", mSendChannel);
						return;
					}
				} else if (mEventType == 0) {
					if (TextUtils.isEmpty(username)) {
						// 当前用户服务器上没有找到，可以接着注册
						aRPCCaller.requestAuthCode(mPhoneNum, "userRegister", mSendChannel);
						return;
					} else {
						// getString throws if "status" is missing; that lands in the catch and
						// nothing is shown.
						String status = jResult.getString("status");
						if (!TextUtils.isEmpty(status)
								&& status.equals("inactive")) {
							aRPCCaller.requestAuthCode(mPhoneNum, "userRegister", mSendChannel);
							return;
						}
					}
				}

				// No code will be requested, so any countdown still running from a retry is
				// stopped.
				if (timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Register mode shows the phone-registered screen with its three choices.
						// Otherwise the not-found warning is shown, because in reset mode the
						// number has no account.
						if (mEventType == 0) {
							// 该手机号已经注册过了
							mRegisterStep = STEP_PHONE_REGISTERED;
							layout_reg_step1.setVisibility(View.GONE);
							layout_phone_registered.setVisibility(View.VISIBLE);
							layout_tips.setVisibility(View.VISIBLE);
							mWarningText.setVisibility(View.GONE);
							mTipsText.setText(String.format(
									getResources().getString(
											R.string.str_phone_isregistered),
											mPhoneNum));
							mTipsText.setTextColor(getResources().getColor(
									R.color.white));
							hideKeyBord();
						} else {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(getResources().getString(
									R.string.item_not_found));
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
				JeLog.e(TAG,
						"Request isRegistered success, but return value is not correct.");
			}

		}

		@Override
		public void onRequestFailed(JeJSONRPCException ex) {

			int errorCode = ex.getErrorCode();
			Log.e(TAG, "RPCSearchUserNameListener :: errorCode: " + errorCode);

			// In register mode a failed lookup is not shown as an error. The "userRegister" code
			// is requested straight away, with no connectivity check, and its listener reports any
			// failure.
			if (mEventType == 0) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						btnGetAuthCode.setClickable(true);
					}
				});
				String ip = SharePrefUtils.getEimOutIp(SMSVerifyCodeActivity.this);
				if (TextUtils.isEmpty(ip)) {
					ip = SharePrefUtils.getEimInIp(SMSVerifyCodeActivity.this);
				}

				JSONRPCCaller aRPCCaller = new JSONRPCCaller(String.format(
						"http://%s:9090/plugins/eimplugin/jsonrpc", ip), ip);
				OnRPCJsonRequestListener listener = new RPCApplyAuthCodeRequesterListener(mSendChannel);
				aRPCCaller.setOnRPCJsonRequestListener(listener);
				aRPCCaller.requestAuthCode(mPhoneNum, "userRegister", mSendChannel);
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						btnGetAuthCode.setClickable(true);
					}
				});
				// In reset mode, offline gives the network warning. Otherwise 612 means the number
				// is not registered and is shown with mPhoneNum, and any other code gives the
				// generic get-code failure.
				if (!ConnectivityUtil.isConnected(SMSVerifyCodeActivity.this)) {
					Log.d(TAG, "network is not connected");
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(getResources().getString(R.string.network_unavailable));
							DialogUtils.showNetworkCfgDialog(SMSVerifyCodeActivity.this);
						}
					});
				} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						// 重置密码
						if (mEventType == 1) {
							switch (errorCode) {
							case 612:
								mWarningText.setText(String
										.format(getResources().getString(
												R.string.str_phone_unregistered), mPhoneNum));
								break;
							default:
								mWarningText.setText(getResources().getString(
										R.string.str_getveriffailed));
								break;
							}
						} else {
							mWarningText.setText(getResources().getString(
									R.string.str_getveriffailed));
						}
					} });

				}
			}
		}
	}

	/**
	 * 申请验证码
	 */
	public class RPCApplyAuthCodeRequesterListener implements OnRPCJsonRequestListener {
		/**
		 * "text" or "voice"; it selects the tip shown once the code is sent.
		 */
		private String sendChannel;

		public RPCApplyAuthCodeRequesterListener(String mSendChannel){
			sendChannel = mSendChannel;
		}
		@Override
		public void onRequestSuccess(String jsonString) {
			JeLog.d(TAG, "apply auth code success");
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					//申请验证码时注册短信广播接收器
					registerSMSReceiver();
					mRegisterStep = STEP_INPUT_AUTHCODE;
					mHeadTitleText.setText(R.string.title_input_authcode);
					layout_reg_step1.setVisibility(View.GONE);
					layout_reg_step2.setVisibility(View.VISIBLE);
					mAuthCodeText.requestFocus();
					layout_tips.setVisibility(View.VISIBLE);
					mWarningText.setVisibility(View.GONE);
					mTipsText.setVisibility(View.VISIBLE);
					//请求收手机短信，则显示 已发送至。。。
					if (sendChannel.equals("text")) {
						mTipsText.setText(String.format(getResources()
								.getString(R.string.str_authcode_sent_to), mPhoneNum));
					} else if (sendChannel.equals("voice")) {
						//请求语音播报验证码，显示对应的提示信息
						mTipsText.setText(getResources().getString(
								R.string.str_authcode_sent_by_voice));
					}
					//进入界面后，立即启动倒计时逻辑
					delayShowButton();
				}
			});
		}

		@Override
		public void onRequestFailed(JeJSONRPCException ex) {
			int errorCode = ex.getErrorCode();
			JeLog.e(TAG, "apply auth code failed, errorCode: " + errorCode);
			if (!ConnectivityUtil.isConnected(SMSVerifyCodeActivity.this)) {
				JeLog.d(TAG, "network is not connected");
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.network_unavailable));
						DialogUtils.showNetworkCfgDialog(SMSVerifyCodeActivity.this);
					}
				});
			} else {
				int tipId;
				// 602 maps to the "requested too often" text and every other code gets the generic
				// failure text; the id is copied into a final local so the runnable can read it.
				switch (errorCode) {
				case 602:
					tipId = R.string.str_getverify_too_often;
					break;
				default:
					tipId = R.string.str_getveriffailed;
				}
				final int i = tipId;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(
								i));
					}
				});

			}
		}
	}

	public class RPCModifyPwdListener implements
	OnRPCJsonRequestListener {

		@Override
		public void onRequestSuccess(String jsonString) {
			// 重置密码成功
			Log.d(TAG,
					"Modify password success, " + "username: " + mPhoneNum);
			//重置密码成功后 记录 登录的次数为 0
			SharePrefUtils.saveLoginFailTimes(SMSVerifyCodeActivity.this, 0);
			finish();
			Intent intent = new Intent(SMSVerifyCodeActivity.this,
					LoginActivity.class);
			//重置密码之后，使之前的 LoginActivity 能够自动填写 username 和 password，点击登陆
			intent.putExtra("AutoLoginByPhone", true);
			intent.putExtra("username", mPhoneNum);
			intent.putExtra("password", mPassword);
			startActivity(intent);
		}

		@Override
		public void onRequestFailed(JeJSONRPCException ex) {
			Log.d(TAG, "Modify password failed");
			if (!ConnectivityUtil.isConnected(SMSVerifyCodeActivity.this)) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.network_unavailable));
						DialogUtils.showNetworkCfgDialog(SMSVerifyCodeActivity.this);
					}
				});
			} else {
				int errorCode = ex.getErrorCode();
				final StringBuilder errBuild = new StringBuilder();
				// The message starts with the numeric code; 601 and 612 add " : " and a known
				// text. For example, 612 gives "612 : " plus the invalid-code text, and any other
				// code shows only its digits.
				errBuild.append(errorCode);
				Log.d(TAG, "error code : [" + errorCode + "]");
				switch (errorCode) {
				case 601:// 用户不存在
					errBuild.append(" : ").append(
							getResources().getString(R.string.item_not_found));
					break;
				case 612:// 验证码错误
					errBuild.append(" : ").append(
							getResources().getString(
									R.string.str_invalidverifycode));
					break;
				default:
					break;
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(errBuild.toString());
					}
				});
			}
		}
	}

	/**
	 * 注册短信验证码自动填写的广播
	 */
	private void registerSMSReceiver(){
	    Log.d(TAG, "to register SMSReceiver");
	    // Listens for incoming SMS broadcasts with filter priority 1000. SMSCodeBroadcast gets the
	    // activity and a callback, and calls autoFill with the code it delivers.
	    IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	    intentFilter.setPriority(1000);
	    mSMSReceiver = new SMSCodeBroadcast(SMSVerifyCodeActivity.this, new SMSCodeBroadcast.AfterReceive() {

	        @Override
	        public void autoFill(String code) {
	            // 填入验证码
	            JeLog.d(TAG, "authcode received");
	            // The receiver is released as soon as one code arrives, so later messages cannot
	            // overwrite the field. The field is then filled, and verification still waits for
	            // the verify button or Enter.
	            unRegisterSMSReceiver();
	            mAuthCodeText.setText(code);
	        }
	    });
	    registerReceiver(mSMSReceiver, intentFilter);

	}

	private void unRegisterSMSReceiver(){
	    // Null means nothing is held, so the several callers (verify success, auto-fill,
	    // onDestroy) can call this in any order.
	    if(mSMSReceiver != null){
	        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	        intentFilter.setPriority(1000);
	        registerReceiver(mSMSReceiver, intentFilter);
	        unregisterReceiver(mSMSReceiver);
	        mSMSReceiver.unregisterObserver();
	        // Clearing the field makes later calls do nothing until registerSMSReceiver runs
	        // again.
	        mSMSReceiver = null;
	    }
	}
}
