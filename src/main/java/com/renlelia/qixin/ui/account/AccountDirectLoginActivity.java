/*
 * Collects a phone number and password, checks them locally and, when online, hands them to
 * AccountLoginConnectActivity, so the login request itself happens on another screen. onCreate
 * shows an optional reason toast, builds the toolbar, fills the fields from saved preferences,
 * shows at most one warning for flags saved earlier, and then wires the listeners. mAccount is
 * shared by every step: initViews fills it with the saved show name, onResume clears it, the login
 * button overwrites it, and the phone-field watchers compare against it. A nested RPC listener
 * sends a user-lookup result to the registration or login screen, passing mAccount and mNickName.
 */
package com.renlelia.qixin.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.ServerSettingActivity;
import com.renlelia.qixin.ui.dialog.WarningDialog;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneNumberFormatter;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDirectLoginActivity extends JeActivity {
	
	private final String TAG = AccountDirectLoginActivity.class.getSimpleName();
	
	/**
	 * Stripped phone number of the current user; the text watchers refill the saved password only
	 * while the phone field matches it.
	 */
	private String mAccount = "";
	private String mPassword = "";
	private String mNickName = "";
	/**
	 * Null when the launching intent has no "reason" extra; TextUtils.isEmpty treats null and ""
	 * alike, so no toast is shown in either case.
	 */
	private String mReason = "";
	
	private TextView mResetPasswdText;
	private TextView mServerSetText;
	private EditText mPhoneEdit;
	private EditText mPasswdEdit;
	private Button mLoginBtn;
	
	private TextView mHeadTitleText;
	private View mHeadView;
	
	private Handler mHandler;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_account_direct_login);
        
        mReason = getIntent().getStringExtra("reason");
        if (! TextUtils.isEmpty(mReason)) {
        	Toast toast = Toast.makeText(AccountDirectLoginActivity.this, mReason, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
        }
        // Bound to the main looper so the RPC failure callback can post toasts and dialogs to the
        // UI thread, whatever thread calls it.
        mHandler = new Handler(Looper.getMainLooper());
        
        initActionBar();
        initViews();
        setListeners();
    }
    
    @Override
    public void onResume() {
        super.onResume();  
        // onResume also runs right after onCreate, so the saved name that initViews stored is
        // cleared before the user can type. From then on, any edit to the phone field empties the
        // password field until the login button sets mAccount again.
        mAccount = "";
        mNickName = "";
    }
    
    @Override
    protected void initActionBar() {
    	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowCustomEnabled(true);
		View customView = getLayoutInflater().inflate(R.layout.actionbar_layout1, null);
		mHeadView = customView;
		ab.setCustomView(customView);
		enforceCustomViewMatchActionbar(customView);
		
    	mHeadTitleText = (TextView)mHeadView.findViewById(R.id.titleText);
		mHeadTitleText.setText(R.string.login);
		
		mHeadView.findViewById(R.id.cancel_text).setVisibility(View.GONE);
		// The register link exists only in this build flavour and opens the phone-input screen
		// with type 1; the reset-password link uses the same screen with type 2.
		if (JeApplication.IS_DYQX_VERSION) {
			mHeadView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
			
			mHeadView.findViewById(R.id.register_text).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AccountDirectLoginActivity.this, AccountInputPhoneActivity.class);
					intent.putExtra("account", mAccount);
					intent.putExtra("type", 1);
					intent.putExtra("title", getResources().getString(R.string.title_register));
					startActivity(intent);
				}
			});
		} else {
			mHeadView.findViewById(R.id.register_text).setVisibility(View.GONE);
		}
    }
    
    @Override
    protected void initViews() {
    	mResetPasswdText = (TextView)getViewById(R.id.reset_password_text);
    	// The link is hidden only when the setting is present and is not "true" in any case.
    	// Missing or empty gives VISIBLE, "false" gives INVISIBLE, and "yes" also gives INVISIBLE,
    	// because Boolean.valueOf accepts only "true".
    	String pwdRetrieveEnabled = SharePrefUtils.getGeneralConfig(AccountDirectLoginActivity.this, "client.retrieve.pwd.enabled");
		if (!TextUtils.isEmpty(pwdRetrieveEnabled) && !Boolean.valueOf(pwdRetrieveEnabled)) {
			// INVISIBLE rather than GONE keeps the link's space in the layout.
			mResetPasswdText.setVisibility(View.INVISIBLE);
		} else {
			mResetPasswdText.setVisibility(View.VISIBLE);
		}
		
    	mServerSetText = (TextView)getViewById(R.id.server_setting_text);
    	if (JeApplication.CLOUD_VERSION) {
    		mServerSetText.setVisibility(View.GONE);
    	} else {
    		mServerSetText.setVisibility(View.VISIBLE);
    	}
    	
    	mPhoneEdit = (EditText)getViewById(R.id.input_phone_num);
    	// The login handler removes spaces from this field's text before validating, so any
    	// spacing the formatter adds never reaches the checks.
    	mPhoneEdit.addTextChangedListener(new PhoneNumberFormatter(mPhoneEdit));
    	mPasswdEdit = (EditText)getViewById(R.id.input_password);
    	mLoginBtn = (Button)getViewById(R.id.btn_login);
    	
    	// At most one warning is shown per creation, in this priority order. The first two flags
    	// are cleared as soon as they are read; the last two are cleared only when the dialog's
    	// button is tapped, so they show again on the next creation if the dialog closes another
    	// way.
    	if (SharePrefUtils.getPasswordBeenModifyFlag(AccountDirectLoginActivity.this)) {
    		//密码已在别处修改
    		SharePrefUtils.savePasswordBeenModifyFlag(AccountDirectLoginActivity.this, false);
    		
    		// Returning here also skips the account and password prefill below.
    		if (isFinishing()) {
    			return;
    		}
    		final WarningDialog dialog = new WarningDialog(this);
    		dialog.setTitle(getResources().getString(R.string.tip));
        	dialog.setTip(getResources().getString(R.string.password_modified_in_other_place));
        	dialog.show();
    	} else if (SharePrefUtils.getConflictFlag(AccountDirectLoginActivity.this)) {
    		//登录冲突
    		SharePrefUtils.saveConflictFlagPreferece(AccountDirectLoginActivity.this, false);
    		
    		if (isFinishing()) {
    			return;
    		}
    		final WarningDialog dialog = new WarningDialog(this);
    		dialog.setTitle(getResources().getString(R.string.login_conflict));
        	dialog.setTip(getResources().getString(R.string.login_conflict_tip));
        	dialog.show();
    	} else if (SharePrefUtils.getAccDeletedFlag(AccountDirectLoginActivity.this)) {
    		//帐号已被删除
    		
    		if (isFinishing()) {
    			return;
    		}
    		final WarningDialog dialog = new WarningDialog(this);
    		dialog.setTitle(getResources().getString(R.string.acc_deleted));
        	dialog.setTip(getResources().getString(R.string.acc_deleted_tip));
            dialog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	SharePrefUtils.saveAccDeletedPreferece(AccountDirectLoginActivity.this, false);
                    dialog.dismiss();
                }
            });
        	dialog.show();
    	} else if (SharePrefUtils.getResourceLimitedFlag(AccountDirectLoginActivity.this)) {
    		//账号资源到达上限
    		
    		if (isFinishing()) {
    			return;
    		}
    		final WarningDialog dialog = new WarningDialog(this);
    		dialog.setTitle(getResources().getString(R.string.tip));
    		// Server-supplied policy text is preferred; the built-in message is the fallback when
    		// it is empty or null.
    		String tips = SharePrefUtils.getPolicyViolationText(AccountDirectLoginActivity.this);
    		if (TextUtils.isEmpty(tips)) {
    			tips = getResources().getString(R.string.acc_source_limited);
    		}
        	dialog.setTip(tips);
            dialog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	SharePrefUtils.saveResourceLimitedFlag(AccountDirectLoginActivity.this, false);
                    dialog.dismiss();
                }
            });
        	dialog.show();
    	}
    	
    	// This prefill runs before setListeners, so setting the text here fires only the formatter
    	// watcher and not the password-refill watchers.
    	mAccount = SharePrefUtils.getShowName(AccountDirectLoginActivity.this);
		if (!TextUtils.isEmpty(mAccount)) {
			mPhoneEdit.setText(mAccount);
			mPhoneEdit.setSelection(mPhoneEdit.getText().length());
			mPasswdEdit.setText(SharePrefUtils.getPassword(AccountDirectLoginActivity.this));
		}
    }
    
    @Override
    protected void initOnService() {
    }
    
    @Override
    protected void setListeners() {
    	// Example: with mAccount "13800000000", typing that number back restores the saved
    	// password, while any other text, or any text at all once mAccount is empty, sets the
    	// password field to "".
    	mPhoneEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(mAccount) && s.toString().equals(mAccount)) {
					mPasswdEdit.setText(SharePrefUtils.getPassword(AccountDirectLoginActivity.this));
				} else {
					mPasswdEdit.setText("");
				}
			}
		});
    	
    	mServerSetText.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(AccountDirectLoginActivity.this, "ServerSettingText");
				Intent intent = new Intent(AccountDirectLoginActivity.this, ServerSettingActivity.class);
				startActivity(intent);
			}
		});
    	
    	mPhoneEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(mAccount) && s.toString().equals(mAccount)) {
					mPasswdEdit.setText(SharePrefUtils.getPassword(AccountDirectLoginActivity.this));
				} else {
					mPasswdEdit.setText("");
				}
			}
		});
    	
    	// Opens the forgot-password flow with the current mAccount and finishes this screen, so
    	// going back does not return here.
    	mResetPasswdText.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountDirectLoginActivity.this, AccountInputPhoneActivity.class);
				intent.putExtra("account", mAccount);
				intent.putExtra("type", 2);
				intent.putExtra("title", getResources().getString(R.string.title_forget_passwd));
				startActivity(intent);
				finish();
			}
		});
    	
    	mLoginBtn.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(AccountDirectLoginActivity.this, "get_verify_code");
				
				// Example: "138 0000 0000" becomes "13800000000". The stripped value replaces
				// mAccount before the checks run, even when a check then fails.
				mAccount = mPhoneEdit.getText().toString().replace(" ", "");
				// Checks run in order (empty number, non-mobile number, empty password) and stop
				// at the first failure with a centred toast.
				if (TextUtils.isEmpty(mAccount)) {
					Toast toast = Toast.makeText(AccountDirectLoginActivity.this, getResources().getString(R.string.input_num_empty), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else if (!PhoneUtils.isMobileNumber(mAccount)) {
					Toast toast = Toast.makeText(AccountDirectLoginActivity.this, getResources().getString(R.string.input_num_error), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					mPassword = mPasswdEdit.getText().toString();
					if (TextUtils.isEmpty(mPassword)) {
						Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.password) +
								getResources().getString(R.string.cannot_be_empty), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						Utils.hideKeyBoard(AccountDirectLoginActivity.this);
						// The number and password reach the connect screen only as intent extras;
						// this screen then finishes. When offline, the network settings dialog
						// appears and the screen stays open with its input intact.
						if (ConnectivityUtil.isConnected(AccountDirectLoginActivity.this)) {
							Intent intent = new Intent(AccountDirectLoginActivity.this, AccountLoginConnectActivity.class);
							intent.putExtra("account", mAccount);
							intent.putExtra("password", mPassword);
							startActivity(intent);
							finish();
						} else {
							DialogUtils.showNetworkCfgDialog(AccountDirectLoginActivity.this);
						}
					}
				}
			}
		});
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * 跳转到注册页面
     */
    private void gotoRegister() {
    	// Here "type" is the string "userRegister", while the other intents in this class put an
    	// int under the same key.
    	Intent intent = new Intent(AccountDirectLoginActivity.this, AccountInputAuthCodeActivity.class);
		intent.putExtra("account", mAccount);
		intent.putExtra("nickName", mNickName);
		intent.putExtra("type", "userRegister");
		intent.putExtra("title", getResources().getString(R.string.title_register));
		startActivity(intent);
		finish();
    }
    
    /**
     * 跳转到登录页面
     */
    private void gotoLogin() {
    	// Finishes this screen after starting the login screen with the current mAccount.
    	Intent intent = new Intent(AccountDirectLoginActivity.this, AccountLoginActivity.class);
		intent.putExtra("account", mAccount);
		startActivity(intent);
		finish();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽菜单键
		return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Interprets a user lookup by name: navigation relies on gotoRegister and gotoLogin, which
	 * read mAccount and the mNickName stored here.
	 */
	private class RPCSearchUserNameListener implements JSONRPCCaller.OnRPCJsonRequestListener {
    	
    	@Override
    	public void onRequestSuccess(String jsonString) {
    		try {
				// getString throws JSONException when "username", "name" or "status" is missing,
				// and that path only logs, so no screen is opened.
				JSONObject jResult = new JSONObject(jsonString);
				String userId = jResult.getString("username");
				mNickName = jResult.getString("name");
				
				// An empty username means no such user, so registration opens with the returned
				// name.
				if (TextUtils.isEmpty(userId)) {
					//用户不存在
					gotoRegister();
				} else {
					//用户已存在
					String status = jResult.getString("status");
					// Only the exact status "inactive" leads to registration; any other non-empty
					// status leads to the login screen.
					if (!TextUtils.isEmpty(status) && status.equals("inactive")) {
						//用户未激活
						gotoRegister();
					} else {
						//用户已激活
						gotoLogin();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				JeLog.e(TAG, "Request RPCSearchUserNameListener success, but return value is not correct.");
			}
    	}
    	
    	@Override
    	public void onRequestFailed(JeJSONRPCException e) {
    		int errorCode = e.getErrorCode();
        	JeLog.e(TAG, "RPCSearchUserNameListener :: errorCode: " + errorCode);
        	// 612 is handled like an empty username, going straight to registration.
        	if (612 == errorCode) {
        		//用户不存在
        		gotoRegister();
        	} else {
        		// -1 only shows a toast, posted through mHandler. Every code except 612 also
        		// reaches the connectivity check below, so an offline -1 shows both the toast and
        		// the network dialog.
        		if (-1 == errorCode) {
        			mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	Toast.makeText(AccountDirectLoginActivity.this, R.string.namecard_wifi_unavailable, Toast.LENGTH_SHORT).show();
                        }
                    });
        		}
        		
        		// Connectivity is checked again at failure time; the dialog is posted to the main
        		// thread, like the toast.
        		if (!ConnectivityUtil.isConnected(AccountDirectLoginActivity.this)) {
        			JeLog.d(TAG, "network is not connected");
        			
        			mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.showNetworkCfgDialog(AccountDirectLoginActivity.this);
                        }
                    });
        		}
        	}
    	}
    }
}
