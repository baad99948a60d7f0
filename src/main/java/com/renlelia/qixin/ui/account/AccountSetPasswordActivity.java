/*
 * Final password step of an account flow. It reads the account, auth code, nickname, avatar path,
 * flow type and title from the launching intent, checks the typed password locally, then sends
 * either a register or a modify-password JSON-RPC request, depending on the type extra. The two
 * listener classes handle the replies: success passes the account and password on to
 * AccountLoginConnectActivity and finishes, and failure shows a toast or a network dialog posted
 * through the main-thread handler. Cancel and Back both leave for phone input or direct login,
 * depending on a version flag and a first-install preference.
 */
package com.renlelia.qixin.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCaller.OnRPCJsonRequestListener;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号注册输入用户密码界面。
 * 
 */
public class AccountSetPasswordActivity extends JeActivity {
	private final String TAG = AccountSetPasswordActivity.class.getSimpleName(); 
	private EditText mPasswdEdit;
	private Button mRegisterBtn;
	private String mAccount = "";
	private String mAuthCode = "";
	private String mNickName = "";
	private String mAvatarPath = "";
	private String mPassword = "";
	private TextView mHeadTitleText;
	private TextView mHeadCancelText;
	private View mHeadView;
	private String mTitleTxt = "";
	/**
	 * The type extra decides which request the submit button sends; only "userRegister" and
	 * "modifyPwd" send one.
	 */
	private String mAuthCodeType = "general";
	/**
	 * Bound to the main looper so the timer thread and the RPC callbacks can safely touch views by
	 * posting here.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_set_password);
		mAccount = getIntent().getStringExtra("account");
		mAuthCode = getIntent().getStringExtra("authCode");
		mNickName = getIntent().getStringExtra("nickName");
		mAvatarPath = getIntent().getStringExtra("avatarPath");
		mAuthCodeType = getIntent().getStringExtra("type");
		mTitleTxt = getIntent().getStringExtra("title");
		// Created before setListeners, because the click handler's timer and both listeners post
		// to it.
		mHandler = new Handler(Looper.getMainLooper());
		initActionBar();
		initViews();
		setListeners();
	}

	@Override
	protected void initActionBar() {
		mHeadView = (View) LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout1, null);
		mHeadTitleText = (TextView) mHeadView
				.findViewById(R.id.titleText);
		mHeadTitleText.setText(mTitleTxt);

		mHeadCancelText = (TextView) mHeadView
				.findViewById(R.id.cancel_text);
		mHeadCancelText.setVisibility(View.VISIBLE);
		mHeadCancelText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both branches finish this screen afterwards, so it does not stay on the back
				// stack behind the next one.
				if (JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(AccountSetPasswordActivity.this)) {
					startActivity(new Intent(AccountSetPasswordActivity.this,
							AccountInputPhoneActivity.class));
				} else {
					startActivity(new Intent(AccountSetPasswordActivity.this,
							AccountDirectLoginActivity.class));
				}
				finish();
			}
		});

		/* 隐藏"注册"按钮 */
		View registerTextView = mHeadView.findViewById(R.id.register_text);
		registerTextView.setVisibility(View.GONE);

		// The inflated custom view replaces the default title, so the built-in title and up arrow
		// are turned off.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(mHeadView);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	protected void initViews() {
		mPasswdEdit = (EditText) getViewById(R.id.input_auth_code);
		mRegisterBtn = (Button) getViewById(R.id.submit_btn);
	}

	@Override
	protected void setListeners() {
		mRegisterBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order and the first failure shows its toast and stops; none of
				// them sends a request. For example, "abc12" fails the 6 to 15 length rule, "abc
				// 1234" passes length but fails the space check, and a password equal to the
				// account is refused.
				mPassword = mPasswdEdit.getText().toString();
				MobclickAgent.onEvent(AccountSetPasswordActivity.this, "do_verify");
				if (TextUtils.isEmpty(mPassword)) {
					Toast toast = Toast.makeText(AccountSetPasswordActivity.this,
							R.string.password_not_empty, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if (mPassword.length() < 6 || mPassword.length() > 15) {
					Toast toast = Toast.makeText(AccountSetPasswordActivity.this,
							R.string.new_password_lenth_limit, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if (mPassword.equals(mAccount) ) {
					Toast toast = Toast.makeText(AccountSetPasswordActivity.this,
							R.string.str_registkeyequelphone, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if(mPassword.contains(" ")){
					Toast toast = Toast.makeText(AccountSetPasswordActivity.this,
							R.string.str_registkeylimit, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// Any other type value still hides the keyboard and locks the button, but
					// sends no request.
					if (mAuthCodeType.equals("userRegister")) {
						JSONRPCCaller rpcCaller = JSONRPCCallerAux.getRPCCaller(
								AccountSetPasswordActivity.this, new RPCUserRegisterRequesterListener());

						rpcCaller.requestUserRegister(mAccount, mAuthCode, mNickName, mPassword);
					} else if (mAuthCodeType.equals("modifyPwd")) {
						JSONRPCCaller rpcCaller = JSONRPCCallerAux.getRPCCaller(
								AccountSetPasswordActivity.this, new RPCModifyPwdListener());

						rpcCaller.requestModifyPwd(mAccount, mAuthCode, mPassword);
					}
					hideKeyBord();
					
					/* 3秒后需要能重新点击"完成"按钮 */
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							mHandler.post(new Runnable() {
								public void run() {
									mRegisterBtn.setEnabled(true);
								} 
							});
						}
					}, 3000);
					
					// The timer's post cannot run before this line, because the main thread is
					// still inside this click, so the button is reliably disabled first and taps
					// within the next 3 seconds are ignored.
					mRegisterBtn.setEnabled(false);
				}
			}
		});
	}

	@Override
	protected void initOnService() {
		// No service setup is needed for this screen.
		return;
	}

	/**
	 * Handles the register reply. The intent it builds also carries the avatar path and an
	 * "isNeed" flag, which the modify path omits.
	 */
	public class RPCUserRegisterRequesterListener implements
			OnRPCJsonRequestListener {
		@Override
		public void onRequestSuccess(String jsonString) {
			// Stays empty if the body is not JSON or has no "userId" key (getString throws for a
			// missing key), which routes to the failure branch.
			String userId = "";
			
			try {
				/* 获取服务端返回的UserId */
				userId = (new JSONObject(jsonString)).getString("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (!TextUtils.isEmpty(userId)) {
				JeLog.d(TAG, "return userId:" + userId);
				// The nickname becomes the stored display name, and the login failure counter is
				// reset before handing off to login.
				SharePrefUtils.saveShowNameToPreference(AccountSetPasswordActivity.this, mNickName);
				SharePrefUtils.saveLoginFailTimes(AccountSetPasswordActivity.this, 0);

				Intent intent = new Intent(AccountSetPasswordActivity.this,
						AccountLoginConnectActivity.class);
				intent.putExtra("account", mAccount);
				intent.putExtra("password", mPassword);
				intent.putExtra("avatarPath", mAvatarPath);
				intent.putExtra("isNeed", true);
				
				startActivity(intent);
				finish();
			} else {
				JeLog.e(TAG, "Request RPCUserRegisterRequesterListener success, but return value is not correct.");
				// Posted through mHandler so the toast runs on the main thread, whatever thread
				// delivers the callback.
				mHandler.post(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(AccountSetPasswordActivity.this,
								R.string.str_registfailed, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
				
				return;
			}
		}

		@Override
		public void onRequestFailed(JeJSONRPCException e) {
			// The code is only logged; every non-network failure shows the same generic
			// register-failed toast.
			final int errorCode = e.getErrorCode();
			
			JeLog.d(TAG, "User Register failed, errorCode: " + errorCode);
			
			// Connectivity is checked first, so an offline device gets the network settings dialog
			// instead of a failure toast.
			if (!ConnectivityUtil.isConnected(AccountSetPasswordActivity.this)) {
				Log.d(TAG, "network is not connected");
				
				mHandler.post(new Runnable() {
					public void run() {
						DialogUtils.showNetworkCfgDialog(AccountSetPasswordActivity.this);
					}
				});
				return;
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						Toast toast = Toast.makeText(AccountSetPasswordActivity.this,
								R.string.str_registfailed, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				});
				
				return;
			}
		}
	}

	/**
	 * Handles the modify-password reply; the success body is not inspected, so any success
	 * callback counts.
	 */
	public class RPCModifyPwdListener implements OnRPCJsonRequestListener {

		@Override
		public void onRequestSuccess(String jsonString) {
			Log.d(TAG, "Modify password success, "
					+ "username: " + mAccount);

			// The login failure counter is reset here too, then the account and the new password
			// go straight to login.
			SharePrefUtils.saveLoginFailTimes(AccountSetPasswordActivity.this, 0);

			Intent intent = new Intent(AccountSetPasswordActivity.this,
					AccountLoginConnectActivity.class);
			intent.putExtra("account", mAccount);
			intent.putExtra("password", mPassword);
			startActivity(intent);
			finish();
		}

		@Override
		public void onRequestFailed(JeJSONRPCException e) {
			if (!ConnectivityUtil.isConnected(AccountSetPasswordActivity.this)) {
				mHandler.post(new Runnable() {
					public void run() {
						DialogUtils.showNetworkCfgDialog(AccountSetPasswordActivity.this);
					}
				});
				return;
			}

			int errorCode = e.getErrorCode();
			String msg = "";
			try {
				// The exception message is parsed as JSON; if it is not JSON or lacks "message",
				// msg stays "".
				JSONObject errorObj = new JSONObject(e.getMessage());
				msg = errorObj.getString("message");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Final so the posted Runnable can read it after this method returns.
			final StringBuilder errBuilder = new StringBuilder();
			JeLog.d(TAG, "Modify password failed error code : [" + errorCode + "], msg: " + e.getMessage());

			// Maps 601 to item-not-found and 612 to invalid-verify-code, shows the server's own
			// message text for 605, and gives a generic failure text for any other code. For
			// example, code 605 whose message parsed to no text shows an empty toast.
			switch (errorCode) {
				case 601:
					errBuilder.append(getResources().getString(R.string.item_not_found));
					break;

				case 612:
					errBuilder.append(getResources().getString(R.string.str_invalidverifycode));
					break;

				case 605:
					errBuilder.append(msg);
					break;

				default:
					errBuilder.append(getResources().getString(R.string.do_fail));
					break;
			}

			// Show the error message on the UI thread.
			mHandler.post(new Runnable() {
				public void run() {
					Toast toast = Toast.makeText(AccountSetPasswordActivity.this,
						errBuilder.toString(), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back follows the same routing as the cancel text and consumes the key.
			if (JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(this)) {
				startActivity(new Intent(this, AccountInputPhoneActivity.class));
			} else {
				startActivity(new Intent(this, AccountDirectLoginActivity.class));
			}
			finish();
			ret = true;
			break;
		}
 
		// A handled Back short-circuits, so super only sees the other keys.
		return (ret || super.onKeyDown(keyCode, event));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void hideKeyBord() {
		// Hides the soft keyboard from the window's token after submit; HIDE_NOT_ALWAYS leaves a
		// keyboard shown explicitly by the user alone.
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
