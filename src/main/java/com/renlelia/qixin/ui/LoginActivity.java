/*
 * Runs the login screen. It checks the entered phone number and password, and asks for a
 * case-insensitive captcha once five failures are stored. It then asks a JSON-RPC endpoint to turn
 * the number into an account name and status. Only a "normal" status saves the credentials and
 * binds the core service; the connected callback runs LoginTask, whose progress codes update the
 * warning text and the stored failure counter. Result 3 records the XMPP user, resets the counter,
 * starts the service and opens MainActivity. The pieces share mProgressDialog, mBinded,
 * mRequestListener and the failure counter, and every failure path dismisses the dialog and
 * unbinds on the main looper.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.dialog.WarningDialog;
import com.renlelia.qixin.utils.AuthCode;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * 登陆界面
 */
public class LoginActivity extends JeActivity  {

    private final String TAG = LoginActivity.class.getSimpleName();
	
	/**
	 * Used both when no server address is stored and from the server-setting link;
	 * onActivityResult takes no action for this request.
	 */
	private static final int REQUEST_SERVERSETTING = 0;
	/**
	 * When the register screen returns, onActivityResult refills the name and password fields from
	 * preferences, whatever the result code.
	 */
	private static final int REQUEST_REGISTER = 1;
	
	/**
	 * Set in onServiceConnected and handed to LoginTask.execute as its only parameter.
	 */
	private ICoreService mCoreService;

	private EditText mUserEditText;
	private EditText mPwdEditText;
	private TextView mWarningText;
	private TextView mServerSettingText;
	private TextView mResetPassword;
	private TextView mStartRegister;
	
	private Button mBtnOk;
	private View mAuthCodeLayout;
	private ImageView mImageAuthCode;
	private EditText mAuthCodeEdit;
	
	private Resources mRes;
	/**
	 * Fetched from the core service right after binding and read in onPostExecute to store the
	 * XMPP user; it keeps its previous value if the remote call throws.
	 */
	public IXmppConnection mXmppConnection;
	private ContextMenuDialog mDialog;
    /**
     * Replaced on every attempt; failure paths dismiss it through a main-looper post, while the
     * success path leaves it up and finishes the activity.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * Explicit component intent, used by bindService to start the login and by startService after
     * success, so the service keeps running once this activity unbinds.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }
    
    private final ServiceConnection mServConn = new MyServiceConnection();

	/**
	 * onKeyDown checks this so that keys are swallowed while the login task is running.
	 */
	private AsyncTask<ICoreService, Integer, Integer> mLoginTask;
	/**
	 * Holds the return value of bindService; every unbindService call is guarded by it and resets
	 * it, so a binding is released at most once.
	 */
	private boolean mBinded = false;			//service的bind状态
	/**
	 * A new listener is made per attempt, which resets its retry counter; it must be assigned
	 * before getUserNameByWorkExtension, which attaches whatever this field holds.
	 */
	private RPCUserNameRequesterListener mRequestListener;	
	
	/**
	 * A new caller is created for every request, including the single retry after a failure.
	 */
	private JSONRPCCaller mUsernameRPCCaller;
	
	/**
	 * Becomes true after the first pre-draw pass has drawn the captcha and installed the image
	 * click listener; from then on a click on the image draws a new captcha.
	 */
	private boolean mImageHasMeasured = false;
	
	/**
	 * 进入时,如果用户之前连续5次输错密码,则需要输入验证码
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Work goes on after the settings screen is launched, so the layout and listeners are
		// ready when the user comes back.
		super.onCreate(savedInstanceState);
		
		//如果当前没有服务器地址，则跳转到服务器地址设置Activity
        if (SharePrefUtils.getEimOutIp(this).equals("")
        		&& SharePrefUtils.getEimInIp(this).equals("")) {
            Intent intent = new Intent(this, ServerSettingActivity.class);
            startActivityForResult(intent, REQUEST_SERVERSETTING);
        } 
        
		// Must come before initViews, which looks up every view in this layout.
		setContentView(R.layout.activity_login);
		mRes = getResources();
		
		// initViews fills the saved name before setListeners adds the TextWatcher, so restoring
		// the fields here does not trigger the watcher's password reset.
		initViews();
		initActionBar();
		setListeners();

		/*如果密码在别处被修改过*/
		if (SharePrefUtils.getPasswordBeenModifyFlag(this)) {
			// The password-modified and conflict flags are cleared as soon as they are read, so
			// their dialogs appear once; the account-deleted flag is cleared only when its dialog
			// button is pressed, so that dialog returns on each visit until acknowledged.
			SharePrefUtils.savePasswordBeenModifyFlag(this, false);
			// Posting delays the dialog until onCreate has returned and the window can host it.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					WarningDialog dialog = new WarningDialog(LoginActivity.this);
					dialog.setTitle(mRes.getString(R.string.tip));
					dialog.setTip(mRes.getString(R.string.password_modified_in_other_place));
					dialog.show();
				}
			});
		} else if (SharePrefUtils.getConflictFlag(this)){/*判断是否用户冲突*/
			SharePrefUtils.saveConflictFlagPreferece(this, false);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						WarningDialog dialog = new WarningDialog(LoginActivity.this);
						dialog.setTitle(mRes.getString(R.string.login_conflict));
						dialog.setTip(mRes.getString(R.string.login_conflict_tip));
						dialog.show();
					}
				}
			});
		} else if(SharePrefUtils.getAccDeletedFlag(this)){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						final WarningDialog dialog = new WarningDialog(LoginActivity.this);
						dialog.setTitle(mRes.getString(R.string.acc_deleted));
						dialog.setTip(mRes.getString(R.string.acc_deleted_tip));
						dialog.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SharePrefUtils.saveAccDeletedPreferece(LoginActivity.this, false);
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				}
			});			
		} else {
            // Auto-login checks run only when none of the three flags above is set; the phone
            // variant fills both fields and simulates a button press, so it takes the same
            // validation, captcha and RPC lookup as a manual login.
            if (getIntent().getBooleanExtra("AutoLoginByPhone", false)) {
            	final String username = getIntent().getStringExtra("username");
            	final String password = getIntent().getStringExtra("password");
            	  
            	Log.d(TAG, "[AutoLogin] username: " + username + ", password: " + Utils.logPrintText(password));
            	mUserEditText.setText(username);
                mPwdEditText.setText(password);
                mBtnOk.performClick();
            } else if (getIntent().getBooleanExtra("AutoLoginByUserId", false)) {
            	final String username = getIntent().getStringExtra("username");
            	final String password = getIntent().getStringExtra("password");
            	// In this variant the username is already the account name, so the RPC lookup is
            	// skipped and the status extra alone decides; statuses other than "normal" and
            	// "dimission" do nothing.
            	final String status = getIntent().getStringExtra("status");
            	
            	if (status.equals("normal")) {
	            	// The direct login path builds no dialog itself, so it is created here before
	            	// binding.
	            	mProgressDialog = buildFullScreenDialog();
	                ((TextView) mProgressDialog.findViewById(R.id.message)).setText(mRes.getString(R.string.connecting));
	            	login(username, password);
            	} else if (status.equals("dimission")) {
            		// Shows the same dimission message as the RPC lookup path, and clears any
            		// dialog or binding first.
            		new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							if (mBinded) {
								unbindService(mServConn);
								mBinded = false;
							}
							
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(mRes.getString(R.string.acc_dimission));
							
	                    }
                    });
            	}
            }
		}
		
		//进入后,重置是否注销标记
		SharePrefUtils.saveLogoutFlagPreferece(this, false);
		//标记当前在登录界面
	    SharePrefUtils.saveStayAtLoginPage(this, true);
	    
	    JeLog.d(TAG, "onCreate");

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The server-setting request ignores its result, and the register request refills the
		// fields whatever the result code.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_SERVERSETTING:
			switch (resultCode) {
			case RESULT_OK:
				break;
			case RESULT_FIRST_USER:
				break;
			}
			break;
		case REQUEST_REGISTER:
			// Setting the name fires the TextWatcher, which may blank the password, so the
			// password is written after it to end with the stored value.
			mUserEditText.setText(SharePrefUtils.getShowName(this));
            mPwdEditText.setText(SharePrefUtils.getPassword(this));
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
	}
    
    @Override
	public void onDestroy() {
		// Releases the binding if a login left one; after success the service was also started
		// with startService, so unbinding here does not stop it.
		super.onDestroy();
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
		
		// While a login task is running, every key, Back included, is consumed and ignored.
		if (mLoginTask != null && mLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
			return retValue;
		}
		
		// Back opens the home screen instead of finishing, so this activity stays in its task.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}
	
	//收到新的Intent时,结束当前实例并带上自动登录参数重新启动
	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is handled by finishing this instance and starting a fresh one, so
		// onCreate runs again; only the phone auto-login extras are copied, and other extras are
		// dropped.
		super.onNewIntent(intent);
		if (intent != null) {
			Intent i = new Intent(this, LoginActivity.class);
			if (intent.getBooleanExtra("AutoLoginByPhone", false)) {
				i.putExtra("AutoLoginByPhone", true);
	        	i.putExtra("username", intent.getStringExtra("username"));
	            i.putExtra("password", intent.getStringExtra("password"));
			}
			finish();
			startActivity(i);
		}
	}

	@Override
	protected void initViews() {
		// Every field here is read by setListeners and showAuthCodeLayout, so this must run first.
		mWarningText = (TextView) getViewById(R.id.warning_text);
		mUserEditText = (EditText) getViewById(R.id.user_edit);
		mPwdEditText = (EditText) getViewById(R.id.password_edit);
		mServerSettingText = (TextView)getViewById(R.id.server_setting_text);
		mStartRegister = (TextView) getViewById(R.id.register_text);
		SpannableString mSpanStr = new SpannableString(getResources().getString(R.string.str_click_to_register));
        // The underline covers the whole string, from index 0 to its length.
        mSpanStr.setSpan(new UnderlineSpan(), 0, mSpanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mStartRegister.setText(mSpanStr);
		// The register link appears only when IS_DYQX_VERSION is set.
		mStartRegister.setVisibility(JeApplication.IS_DYQX_VERSION ? View.VISIBLE : View.GONE);
		mResetPassword = (TextView) getViewById(R.id.reset_password_text);
		SpannableString mSpanStr1 = new SpannableString(getResources().getString(R.string.forget_password) + "?");
        mSpanStr1.setSpan(new UnderlineSpan(), 0, mSpanStr1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mResetPassword.setText(mSpanStr1);
		
		mBtnOk = (Button) getViewById(R.id.btn_ok);
		
		mAuthCodeLayout = (View) getViewById(R.id.layout_authcode);
		mAuthCodeEdit = (EditText) getViewById(R.id.edit_authcode);
		mImageAuthCode = (ImageView) getViewById(R.id.image_authcode);
		
		// Called after the captcha views are found, because it touches mAuthCodeLayout and
		// mImageAuthCode.
		showAuthCodeLayout();
		
		// Cloud builds hide the server-setting link, and showServerCfgDialog is skipped there too.
		if (JeApplication.CLOUD_VERSION) {
			mServerSettingText.setVisibility(View.GONE);
		} else {
			mServerSettingText.setVisibility(View.VISIBLE);
		}
		
	    // Read once here; later saves of the show name during a login do not update this copy.
	    persistName = SharePrefUtils.getShowName(this);
		if (!TextUtils.isEmpty(SharePrefUtils.getShowName(this))){
            mUserEditText.setText(SharePrefUtils.getShowName(this));
            mPwdEditText.setText(SharePrefUtils.getPassword(this));
		}
	}
	
	/**
	 * The TextWatcher compares the username field against this stored display name.
	 */
	private String persistName;

	@Override
	protected void setListeners() {
		// Any edit of the name clears the password, unless the text exactly matches the stored
		// name, in which case the stored password comes back; adding a digit clears it and
		// deleting that digit restores it.
		mUserEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(persistName) && s.toString().equals(persistName)) {
		            mPwdEditText.setText(SharePrefUtils.getPassword(LoginActivity.this));
				} else {
					mPwdEditText.setText("");
		        }
			}
		});
		
		// Checks run in order: empty name, phone-number format, empty password, then the captcha
		// once five or more failures are stored; only the first failing check shows its message.
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MobclickAgent.onEvent(LoginActivity.this, "Login");
				
				mWarningText.setVisibility(View.INVISIBLE);
				String userName = mUserEditText.getText().toString();
				String password = mPwdEditText.getText().toString();
				
				if (userName.equals("")) {
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(mRes.getString(R.string.str_editphoneempty));
				} else if (!PhoneUtils.isMobileNumber(userName)) {
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(mRes.getString(R.string.str_phonenum_fmterror));
				} else if (password.equals("")) {
				    mWarningText.setVisibility(View.VISIBLE);
				    mWarningText.setText(mRes.getString(R.string.password) + mRes.getString(R.string.cannot_be_empty));
				} else {
					/*登录输错次数>=5时,需要输入验证码*/
					if (SharePrefUtils.getLoginFailTimes(getApplicationContext()) >= 5) {
						String authCode = mAuthCodeEdit.getText().toString();
						// The stored code is compared without regard to case; on a mismatch,
						// clicking the image draws a fresh captcha and the input is cleared, so
						// the old code cannot be retried.
						if (!AuthCode.getInstance().getCode().equalsIgnoreCase(authCode)) {/*忽略大小写*/
							/*验证码错误*/
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(mRes.getString(R.string.str_verifyfailed));
							/*刷新验证码*/
							mImageAuthCode.performClick();
			            	mAuthCodeEdit.setText("");
							
			            	return;
						}
					}

					// Connectivity is checked before the full-screen dialog is built, so the
					// offline branch leaves no dialog to dismiss.
					if (ConnectivityUtil.isConnected(LoginActivity.this)) {
						mProgressDialog = buildFullScreenDialog();
						((TextView) mProgressDialog.findViewById(R.id.message))
								.setText(mRes.getString(R.string.connecting));
						// Assigned before the request, because getUserNameByWorkExtension attaches
						// this field to the new caller.
						mRequestListener = new RPCUserNameRequesterListener(userName, password);
						// The first lookup always goes to the outer address; onRequestFailed picks
						// the address for the retry.
						String ip = SharePrefUtils.getEimOutIp(LoginActivity.this);
						getUserNameByWorkExtension(ip, userName);
					} else {
						DialogUtils.showNetworkCfgDialog(LoginActivity.this);
					}
				}
			}
        });
		
		/**
		 * 服务器地址设置按钮点击
		 */
		mServerSettingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(LoginActivity.this, "ServerSettingText");
                Intent intent = new Intent(LoginActivity.this,
                        ServerSettingActivity.class);
                startActivityForResult(intent, REQUEST_SERVERSETTING);
            }
        });
		
		mResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MobclickAgent.onEvent(LoginActivity.this, "ResetPassword");
                Intent intent = new Intent(LoginActivity.this, SMSVerifyCodeActivity.class);
                intent.putExtra("todo", 1);/*1:密码重置 0:用户注册*/
                intent.putExtra("Class", LoginActivity.class.getSimpleName());
                startActivity(intent);
            }
        });
		
		mStartRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                MobclickAgent.onEvent(LoginActivity.this, "StartRegister");
                Intent intent = new Intent(LoginActivity.this, SMSVerifyCodeActivity.class);
                intent.putExtra("todo", 0);/*1:密码重置 0:用户注册*/
                intent.putExtra("Class", LoginActivity.class.getSimpleName());
				startActivityForResult(intent, REQUEST_REGISTER);
			}
		});
		
		// Repeats the button logic without the phone-format check or the analytics event, and
		// hides each warning after a delay; returning false lets the editor's default action still
		// run.
		mPwdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int keycode,KeyEvent keyevent) {
				String userName = mUserEditText.getText().toString();
				String password = mPwdEditText.getText().toString();
				if (userName.equals("")) {
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(mRes.getString(R.string.str_editphoneempty));
		            
		            /*延时隐藏提示*/
		            new Thread(runnable).start();
		            
				} else if (password.equals("")) {
				    mWarningText.setVisibility(View.VISIBLE);
				    mWarningText.setText(mRes.getString(R.string.password) + mRes.getString(R.string.cannot_be_empty));
				    
                    new Thread(runnable).start();
				} else {
					/*登录输错次数>=5时,需要输入验证码*/
					if (SharePrefUtils.getLoginFailTimes(getApplicationContext()) >= 5) {
						String authCode = mAuthCodeEdit.getText().toString();
						if (!AuthCode.getInstance().getCode().equalsIgnoreCase(authCode)) {/*忽略大小写*/
							/*验证码错误*/
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(mRes.getString(R.string.str_verifyfailed));
							
                            new Thread(runnable).start();
                            
							/*刷新验证码*/
							mImageAuthCode.performClick();
			            	mAuthCodeEdit.setText("");
							
			            	return false;
						}
					}

					if (ConnectivityUtil.isConnected(LoginActivity.this)) {
						mProgressDialog = buildFullScreenDialog();
						((TextView) mProgressDialog.findViewById(R.id.message))
								.setText(mRes.getString(R.string.connecting));
						mRequestListener = new RPCUserNameRequesterListener(userName, password);
						String ip = SharePrefUtils.getEimOutIp(LoginActivity.this);
						getUserNameByWorkExtension(ip, userName);
					} else {
						DialogUtils.showNetworkCfgDialog(LoginActivity.this);
					}
				}
				return false;
			}
		});
		
		/*验证码*/
		mAuthCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int keycode,KeyEvent keyevent) {
				String userName = mUserEditText.getText().toString();
				String password = mPwdEditText.getText().toString();
				if (userName.equals("")) {
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(mRes.getString(R.string.str_editphoneempty));
		            
		            /*延时隐藏提示*/
		            new Thread(runnable).start();
		            
				} else if (password.equals("")) {
				    mWarningText.setVisibility(View.VISIBLE);
				    mWarningText.setText(mRes.getString(R.string.password) + mRes.getString(R.string.cannot_be_empty));
				    
                    new Thread(runnable).start();
				} else {
					/*登录输错次数>=5时,需要输入验证码*/
					if (SharePrefUtils.getLoginFailTimes(getApplicationContext()) >= 5) {
						String authCode = mAuthCodeEdit.getText().toString();
						if (!AuthCode.getInstance().getCode().equalsIgnoreCase(authCode)) {/*忽略大小写*/
							/*验证码错误*/
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(mRes.getString(R.string.str_verifyfailed));
							
                            new Thread(runnable).start();
                            
							/*刷新验证码*/
							mImageAuthCode.performClick();
			            	mAuthCodeEdit.setText("");
							
			            	return false;
						}
					}

					if (ConnectivityUtil.isConnected(LoginActivity.this)) {
						mProgressDialog = buildFullScreenDialog();
						((TextView) mProgressDialog.findViewById(R.id.message))
								.setText(mRes.getString(R.string.connecting));
						mRequestListener = new RPCUserNameRequesterListener(userName, password);
						String ip = SharePrefUtils.getEimOutIp(LoginActivity.this);
						getUserNameByWorkExtension(ip, userName);
					} else {
						DialogUtils.showNetworkCfgDialog(LoginActivity.this);
					}
				}
				return false;
			}
		});
	}

	/**
	 * Each warning starts a new thread that sleeps 1500 ms and then sends what=1; the handler
	 * clears the warning on the thread that created it.
	 */
	Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(1500);
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

	@Override
	protected void initActionBar() {
		((TextView) getViewById(R.id.titleText)).setText(R.string.direct_login);
		// The back tab is hidden because this screen has no previous page to return to.
		getViewById(R.id.tab_back).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initOnService() {
	}

	/*登录输错次数>=5时,需要输入验证码*/
	public void showAuthCodeLayout() {
		// Below five stored failures this does nothing, and it never hides the layout; only a
		// successful onPostExecute hides it again.
		if (SharePrefUtils.getLoginFailTimes(this) >= 5) {
			mAuthCodeLayout.setVisibility(View.VISIBLE);
			mPwdEditText.setBackgroundResource(R.drawable.text_bg_rt_80);
			
			//首次调用时控件可能尚未测量(宽高为0),因此在OnPreDrawListener中生成验证码图片
			ViewTreeObserver vto = mImageAuthCode.getViewTreeObserver(); 
			// On calls after the first measure, such as after another failure, the click draws a
			// new captcha at once.
			if (mImageHasMeasured) {
				mImageAuthCode.performClick();
			}

			// A new listener is added on every call, but only the first pre-draw does any work
			// because of the flag; returning true lets the frame draw.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
				@Override
				public boolean onPreDraw() {
					if (!mImageHasMeasured) {
						mImageHasMeasured = true;
						
						// Uses the measured size, so the bitmap matches the laid-out image view
						// instead of a zero size.
						mImageAuthCode.setImageBitmap(AuthCode.getInstance().createBitmap(mImageAuthCode.getMeasuredWidth(), mImageAuthCode.getMeasuredHeight()));

						mImageAuthCode.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                	mImageAuthCode.setImageBitmap(AuthCode.getInstance().createBitmap(mImageAuthCode.getMeasuredWidth(), mImageAuthCode.getMeasuredHeight()));
			                }
			            });
					}
					return true; 
				} 
			});
		}
	}
	
	/**
     * 登陆
     */
	private void login(String userName, String password) {
		// The resolved account name and password are saved before binding; the keyboard is hidden,
		// then doLogin starts the bind, which leads to LoginTask.
		SharePrefUtils.saveUserToPreference(getApplicationContext(), userName);
		SharePrefUtils.savePswdToPreference(getApplicationContext(), password);
		/*收起键盘*/
		Utils.hideKeyBoard(this);
		doLogin();
	}
	
	
	private void getUserNameByWorkExtension(String ip, String exten) {
		// Builds the endpoint from the given ip; the answer arrives on mRequestListener, whose
		// screen updates are posted to the main looper.
		String url = "http://%s:9090/plugins/eimplugin/jsonrpc";
		mUsernameRPCCaller = new JSONRPCCaller(String.format(url, ip), ip);
		mUsernameRPCCaller.setOnRPCJsonRequestListener(mRequestListener);
		mUsernameRPCCaller.requestEIMAccount(exten);
	}

    /**
     * 判断登录标志位,发起服务绑定
     */
    void doLogin() {
    	//判断是否是第一次使用，如果是则将登录标志位写入为false
        if (SharePrefUtils.getWizardFlag(this)) {/*首次在当前界面登陆，无需再显示向导*/
            // Clears the wizard flag on the first login made from this screen.
            SharePrefUtils.saveWizardFlagPreferece(getApplicationContext(), false);
        }

        //发起绑定服务的请求，准备登陆
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_AUTO_CREATE);
    }
    
    /**
     * 跳转到MainActivity
     */
    void gotoMain() {
    	// Clears the at-login-page mark; share_content is forwarded only when not empty, and
    	// finish keeps Back from the main screen from returning here.
    	SharePrefUtils.saveStayAtLoginPage(this, false);/*当前不在登录界面了*/
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        if (!TextUtils.isEmpty(getIntent().getStringExtra("share_content"))) {
        	intent.putExtra("share_content", getIntent().getStringExtra("share_content"));
        }
        startActivity(intent);
        finish();
    }

	/**
	 * The login goes on only once the bind completes: the binder is wrapped, the XMPP connection
	 * is fetched, and LoginTask runs against the service; disconnection is ignored.
	 */
	private final class MyServiceConnection implements ServiceConnection {
		
		public MyServiceConnection() {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 获取IPC服务
			mCoreService = ICoreService.Stub.asInterface(service);
			
			try {
				// On a RemoteException mXmppConnection keeps its old value, and the task still
				// starts.
				mXmppConnection = mCoreService.getXmppConnection();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			//启动一个异步线程登陆认证
			mLoginTask = new LoginTask(LoginActivity.this);
			mLoginTask.execute(mCoreService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}
	
	private void showServerCfgDialog() {
        String[] items = new String[] {mRes.getString(R.string.setting_servers)};
        String title = mRes.getString(R.string.server_connect_fail); 
        // A one-item menu whose only entry opens the server settings through plain startActivity,
        // so no result comes back here.
        mDialog = new ContextMenuDialog(this, title, items, 1);
        mDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
            @Override
            public void clickItem(int position, int resId) {
                switch(position) {
                case 0:
                    Intent intent = new Intent(LoginActivity.this, ServerSettingActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
                }
            }
        });
        mDialog.show();
    }
	
	protected class LoginTask extends LoginAsyncTask {

		public LoginTask(Context context) {
			super(context);
		}
		
		@SuppressLint("InlinedApi")
		@Override
		protected void onPreExecute() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress codes are handled only while the dialog is showing; cnt is read before the
			// switch, so codes 5 and 13 each add one, and going from 4 to 5 makes
			// showAuthCodeLayout display the captcha at once.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				int cnt = SharePrefUtils.getLoginFailTimes(LoginActivity.this);
				switch (values[0]) {
				case 4:
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(mRes.getString(R.string.connect_error));
					// A connection error offers the server-setting dialog only on non-cloud builds
					// and while the activity is not finishing.
					if(!JeApplication.CLOUD_VERSION) {
					    if (!LoginActivity.this.isFinishing()) {
					        showServerCfgDialog();
					    }
	                }
					break;
				case 5:
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(mRes.getString(R.string.phone_or_password_incorrect));
					/*登录输错次数>=5时,需要输入验证码*/
					SharePrefUtils.saveLoginFailTimes(LoginActivity.this, cnt + 1);/*登录输错次数+1*/
					showAuthCodeLayout();
					break;
			    case 6:
			    	mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(mRes.getString(R.string.sdcard_unmouted));
			        break;
			    case 7:
                    mWarningText.setVisibility(View.VISIBLE);
                    mWarningText.setText(mRes.getString(R.string.get_contacts_fail));
                    break;
			    case 8:
                    mWarningText.setVisibility(View.VISIBLE);
                    mWarningText.setText(mRes.getString(R.string.get_ntxinfo_fail));
                    break;
				// Code 12 only changes the dialog text; the screen switch waits for onPostExecute.
				case 12:
					((TextView) mProgressDialog.findViewById(R.id.message))
							.setText(mRes.getString(R.string.login_success));
					break;
				case 13:
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(mRes.getString(R.string.login_error));
					/*登录输错次数>=5时,需要输入验证码*/
					SharePrefUtils.saveLoginFailTimes(LoginActivity.this, cnt + 1);/*登录输错次数+1*/
					showAuthCodeLayout();
					break;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			//成功，跳转到主界面
			if (result == 3) {
			    try {
                    SharePrefUtils.saveXMPPUserToPreference(getApplicationContext(),
                            mXmppConnection.getXmppUser());
                    SharePrefUtils.saveLoginFailTimes(getApplicationContext(), 0);/*登录成功后,次数归0*/

                    /*登录成功后才隐藏验证码界面*/
                    mAuthCodeLayout.setVisibility(View.GONE);
                    mPwdEditText.setBackgroundResource(R.drawable.text_bg_bottom_rc_80);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                
				// Started as well as bound, so the service survives the unbind in onDestroy after
				// gotoMain finishes this activity.
				startService(CORE_SERVICE_INTENT);
				gotoMain();
			} else if(result == 1) {//失败且已绑定服务，进行解绑
				if (mProgressDialog != null && mProgressDialog.isShowing() && !LoginActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				if (mBinded) {
					unbindService(mServConn);
					mBinded = false;
				}
			} else if (result == 2){
				if (mProgressDialog != null && mProgressDialog.isShowing() && !LoginActivity.this.isFinishing()) {
					mProgressDialog.dismiss();
				}
				final Intent intent = new Intent(LoginActivity.this,ModifyPasswordActivity.class);
				intent.putExtra("modify_type", 2);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Built with the no-argument constructor while the activity is created, so messages are
	 * handled on that thread's looper.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                mWarningText.setVisibility(View.INVISIBLE);
            }
        }
    };
    
	
	ProgressDialog buildFullScreenDialog() {
		// The dialog cannot be cancelled, so it stays up until code dismisses it; the
		// login_progress content is set after show, and it is resized to the full display in
		// pixels.
		ProgressDialog dialog = new ProgressDialog(this, R.style.commonDialog);
		dialog.setCancelable(false);
		dialog.show();
		// Callers then look up R.id.message in this layout to set its text.
		dialog.setContentView(R.layout.login_progress);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams attributes = dialog.getWindow()
				.getAttributes();
		attributes.width = dm.widthPixels;
		attributes.height = dm.heightPixels;
		dialog.getWindow().setAttributes(attributes);
		return dialog;
	}
	
	 /**
     * 获取工作号响应处理类
     */
    public class RPCUserNameRequesterListener implements JSONRPCCaller.OnRPCJsonRequestListener {
		/**
		 * One instance per attempt; times and firstCode carry the first failure into the single
		 * retry.
		 */
		private String mExtensionNumber;
        private String mPassword;
        private int times = 0;
        private int firstCode = -1;

        public RPCUserNameRequesterListener(String extensionNumber, String password) {
        	mExtensionNumber = extensionNumber;
            mPassword = password;
        }

        /**
         * RPC调用成功,解析返回的用户名和账号状态
         */
        @Override
        public void onRequestSuccess(String jsonString) {
        	// The trimmed reply is split on commas into key:value tokens, so
        	// "username:abc,status:normal" gives username "abc" and status "normal"; a later
        	// repeated key overwrites an earlier one.
        	String s = Utils.trimJSONString(jsonString);
        	
        	String username = null;
        	String status = null;
			if (!TextUtils.isEmpty(s)) {
	        	String[] split = s.split(",");
		
				for (String string : split) {
					
					if (string.startsWith("username:")) {
						username = string.substring("username:".length());
					}
					
					if (string.startsWith("status:")) {
						status = string.substring("status:".length());
					}
				}
				
				Log.d(TAG, "username:[" + username + "], status:[" + status + "]");
				
				//获取用户名成功
	            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(status)) {
	            	// Only "normal" goes on: the typed number is saved as the show name, login
	            	// uses the resolved account name, and the return skips the dismiss below.
	            	if (status.equals("normal")) {
	            		//保存展示用户名
			            SharePrefUtils.saveShowNameToPreference(LoginActivity.this, mExtensionNumber);	
			            login(username, mPassword);
			            return;
			            
	            	} else if (status.equals("dimission")) {
	            		new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (mProgressDialog != null && mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
								if (mBinded) {
									unbindService(mServConn);
									mBinded = false;
								}
								
								mWarningText.setVisibility(View.VISIBLE);
								mWarningText.setText(mRes.getString(R.string.acc_dimission));
								
		                    }
	                    });
	            		
	            	} else if (status.equals("inactive")) {
	            		new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (mProgressDialog != null && mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
								if (mBinded) {
									unbindService(mServConn);
									mBinded = false;
								}

								mWarningText.setVisibility(View.VISIBLE);
								mWarningText.setText(mRes.getString(R.string.acc_inactive));

							}
						});
						
	            	} else if (status.equals("lock")) {
	            		new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (mProgressDialog != null && mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
								if (mBinded) {
									unbindService(mServConn);
									mBinded = false;
								}

								mWarningText.setVisibility(View.VISIBLE);
								mWarningText.setText(mRes.getString(R.string.acc_locked));

			                    }
			                });
	            	} else {
	            		new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (mProgressDialog != null && mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
								if (mBinded) {
									unbindService(mServConn);
									mBinded = false;
								}

								mWarningText.setVisibility(View.VISIBLE);
								mWarningText.setText(mRes.getString(R.string.acc_dimission));

			            	}
			            });
	            	}
	            }
			}
			
			// Reached for an empty reply, a missing username or status, and every status other
			// than "normal"; the extra dismiss does nothing when the dialog is already gone.
			JeLog.i(TAG, "Request UserName success, but return value is not correct.");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			});
        }

		@Override
		public void onRequestFailed(JeJSONRPCException e) {
			// The retry uses the outer address, or the inner one when no outer address is stored.
			String ip = SharePrefUtils.getEimOutIp(LoginActivity.this);
			if (TextUtils.isEmpty(ip)) {
				ip = SharePrefUtils.getEimInIp(LoginActivity.this);
			}
			JeLog.d(TAG, "JeJSONRPCException " + Log.getStackTraceString(e));
			
			// With no network, the attempt stops here without a retry and without changing the
			// failure count.
			if (!ConnectivityUtil.isConnected(LoginActivity.this)) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						if (mBinded) {
							unbindService(mServConn);
							mBinded = false;
						}
						
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(mRes.getString(R.string.network_unavailable));
						
						DialogUtils.showNetworkCfgDialog(LoginActivity.this);
					}
				});
			} else {
				int errorCode = e.getErrorCode();
				JeLog.d(TAG, "JeJSONRPCException errorCode " + errorCode);
							
		        //第一次失败后再请求一次
		        if (times == 0) {
		        	firstCode = -1;
		        	if (errorCode == -32602) {
		        		firstCode = errorCode;
		        	}
		        	
					JeLog.i(TAG, "Second try to get username from inner ip");
					times ++; 
					getUserNameByWorkExtension(ip, mExtensionNumber);		
		        } else {
		        	// The outcome is -1 only when the second code is -1 and the first was not
		        	// -32602: -1 then -1 shows a server connection failure, while -32602 then -1,
		        	// or any other mix, gives -2.
		        	final int result = ((errorCode == -1) && (firstCode == -1)) ? -1 : -2;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							if (mBinded) {
								unbindService(mServConn);
								mBinded = false;
							}
							if (result == -1) {
								mWarningText.setVisibility(View.VISIBLE);
							    mWarningText.setText(mRes.getString(R.string.server_connect_fail));
								if(!JeApplication.CLOUD_VERSION) {
					                if (!LoginActivity.this.isFinishing()) {
					                    showServerCfgDialog();
					                }
					            }
				            } else {
                                /*登录输错次数>=5时,需要输入验证码*/
                                int cnt = SharePrefUtils.getLoginFailTimes(LoginActivity.this);
                                // Result -2 counts as a wrong phone number or password, so the
                                // failure counter goes up and the captcha may appear, the same as
                                // progress code 5.
                                SharePrefUtils.saveLoginFailTimes(LoginActivity.this, cnt + 1);/*登录输错次数+1*/
                                showAuthCodeLayout();

								mWarningText.setVisibility(View.VISIBLE);
								mWarningText.setText(mRes.getString(R.string.phone_or_password_incorrect));
				            }
						}
					});
		         }
			}

		}
    }
}
