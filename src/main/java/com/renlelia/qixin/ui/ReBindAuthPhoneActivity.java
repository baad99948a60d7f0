/*
 * Guides the user through replacing the phone number an account is verified with, using three
 * screens: the current number, entry of a new number, and entry of a code. The activity binds to a
 * core service, and the action bar and views are only built once that service connects. Each step
 * starts an asynchronous JSON-RPC call whose listener posts UI changes to the main-thread handler:
 * first an account lookup for the new number, then a code request, then code verification, and
 * finally a background task that asks the vcard manager to rebind. mCurrentStep records the
 * visible screen so the back button can unwind one step at a time.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.SMSCodeBroadcast;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each screen is a ViewStub inflated the first time it is needed and later shown or hidden by
 * visibility, so only one step layout is visible at a time.
 */
public class ReBindAuthPhoneActivity extends JeActivity {
	protected final static String TAG = ReBindAuthPhoneActivity.class
			.getSimpleName();
	/**
	 * A null value means the matching ViewStub has not been inflated yet; the build methods test
	 * this because a ViewStub can be inflated only once.
	 */
	private View mLayoutBindPhone = null;
	private View mLayoutInputPhone = null;
	private View mLayoutInputAuthCode = null;

	/**
	 * Holds both the tip text and the warning text; every message path shows one of them and hides
	 * the other.
	 */
	private View layout_tips = null;

	private TextView mTipsText; // 头部显示作用, 除警告信息外都使用此处
	private TextView mWarningText;
	private TextView mOldAuthPhoneText;

	private Button mChangePhoneBtn;

	private EditText mAuthPhoneEdit; // 输入认证手机号的地方
	private Button mNextStepBtn;

	private Handler mHandler;
	
	private EditText mAuthCodeEdit;
	private Button mRetryGetAuthCodeBtn;
	private Button mVerifyAuthcodeBtn;
	
	/**
	 * Drives the retry-button countdown; wherever it is stopped it is cancelled, purged and set to
	 * null together, so a non-null value means a countdown is running.
	 */
	private Timer timer;
	/**
	 * Kept on the activity rather than in the task so onPostExecute can dismiss the progress
	 * dialog that onPreExecute opened.
	 */
	Dialog mSumbitVcardDialog;
	
	/**
	 * Values held in mCurrentStep; the back button maps 3 to 2, 2 to 1, and 1 to finish().
	 */
	public static final int STEP_REBIND_INIT = 1;
	public static final int STEP_INPUT_PHONENUM = 2;
	public static final int STEP_INPUT_AUTHCODE = 3;
	/**
	 * Explicit component intent, built once in the static block below and reused by every
	 * bindService call.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	private final ServiceConnection mServConn = new MyServiceConnection();
	/**
	 * Records whether bindService succeeded, so unbindService is only called while bound, from
	 * onDestroy and from the lookup's -1 error path.
	 */
	private boolean mBinded = false;
	/**
	 * Set in initOnService after the service connects; it stays null if getVcardManager throws.
	 */
	private IVcardManager mVcardManager;
	

	private ICoreService mCoreService;
	/**
	 * Replaced in onCreate by the launching intent's "oldAuthPhone" extra, which can be null if
	 * the extra is absent.
	 */
	private String mOldPhoneNum = "";
	/**
	 * Captured when the next-step button is pressed and reused by the code request, the
	 * verification and the final rebind.
	 */
	private String mNewPhoneNum = "";
	private String mAuthCode = "";
	private int mCurrentStep = STEP_REBIND_INIT;
	/**
	 * Non-null only while an SMS receiver is registered.
	 */
	private SMSCodeBroadcast mSMSReceiver;
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rebind_authphone);
		
		mOldPhoneNum = getIntent().getStringExtra("oldAuthPhone");
		// Bound to the main looper so RPC callbacks and timer ticks, which may run on other
		// threads, can post view changes here.
		mHandler = new Handler(Looper.getMainLooper());
		// The views are not built here; onServiceConnected builds them once the binding delivers
		// the service.
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_ADJUST_WITH_ACTIVITY);
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if(mBinded){
	        unbindService(mServConn);
	        mBinded = false;
	    }
	    // Stops the countdown so its task does not keep posting to a destroyed activity.
	    unRegisterSMSReceiver();
	    if (timer != null) {
	        timer.cancel();
	        timer.purge();
	        timer = null;
	    }
	    hideKeyBord();
	}

	@Override
	protected void initActionBar() {
		View headView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout4, null);
		TextView titleView = (TextView) headView.findViewById(R.id.titleText);
		titleView.setText(getResources().getString(R.string.bind_phonenum));
		headView.findViewById(R.id.tab_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears any tip or warning before moving back one step.
						layout_tips.setVisibility(View.INVISIBLE);
						switch(mCurrentStep){
						case STEP_REBIND_INIT:
							finish();
							break;
						case STEP_INPUT_PHONENUM:
							mLayoutInputPhone.setVisibility(View.GONE);
							mLayoutBindPhone.setVisibility(View.VISIBLE);
							mCurrentStep = STEP_REBIND_INIT;
							hideKeyBord();
							break;
						case STEP_INPUT_AUTHCODE:
							mLayoutInputAuthCode.setVisibility(View.GONE);
							mLayoutInputPhone.setVisibility(View.VISIBLE);
							mCurrentStep = STEP_INPUT_PHONENUM;
							// Re-enables the button that was made unclickable when the lookup was
							// sent.
							mNextStepBtn.setClickable(true);
							// Leaving the code screen stops the countdown; a new code request on
							// return starts a fresh one.
							if (timer != null) {
								timer.cancel();
								timer.purge();
								timer = null;
							}
							break;
						}

					}
				});
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(headView);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		enforceCustomViewMatchActionbar(headView);
	}

	@Override
	protected void initViews() {
		layout_tips = getViewById(R.id.layout_tips);
		mTipsText = (TextView) getViewById(R.id.text_content);
		mWarningText = (TextView) getViewById(R.id.warning_text);
		
		// onServiceConnected calls initViews, so a reconnect can run it again; the second run only
		// re-shows the inflated layout.
		if(mLayoutBindPhone == null){
			ViewStub stub = (ViewStub) getViewById(R.id.rebind_phone_layout);
			mLayoutBindPhone = stub.inflate();
			
			mOldAuthPhoneText = (TextView)mLayoutBindPhone.findViewById(R.id.phonenum_text);
			mOldAuthPhoneText.setText(mOldPhoneNum);
			
			mChangePhoneBtn = (Button)mLayoutBindPhone.findViewById(R.id.change_phonenum);
			mChangePhoneBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The step is set before building the view so the back button can return to
					// the first screen.
					mCurrentStep = STEP_INPUT_PHONENUM;
					mLayoutBindPhone.setVisibility(View.GONE);
					buildInputPhoneView();
				}
			});
		}else{
			mLayoutBindPhone.setVisibility(View.VISIBLE);
		}
	}
	private void buildInputPhoneView(){
		if(mLayoutInputPhone == null){	
			ViewStub stub = (ViewStub) getViewById(R.id.input_phonenum_layout);
			mLayoutInputPhone = stub.inflate();
			mAuthPhoneEdit = (EditText)mLayoutInputPhone.findViewById(R.id.input_phone_num);
			mAuthPhoneEdit.requestFocus();
			mNextStepBtn = (Button)mLayoutInputPhone.findViewById(R.id.get_authcode);
			mNextStepBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Checks run in order (empty, not a mobile format, same as the old number),
					// and only a number that passes all three starts the lookup.
					mNewPhoneNum = mAuthPhoneEdit.getText().toString();
					if(TextUtils.isEmpty(mNewPhoneNum)){
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.str_editphoneempty));
					}else if(!PhoneUtils.isMobileNumber(mNewPhoneNum)){
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.str_phonenum_fmterror));
					}
					else if(mNewPhoneNum.equals(mOldPhoneNum)){
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.phone_is_same));
					}else{
						// RPCUserNameRequesterListener handles the result and decides whether a
						// code is requested.
						JSONRPCCaller aRPCCaller = JSONRPCCallerAux.getRPCCaller(ReBindAuthPhoneActivity.this, new RPCUserNameRequesterListener());
						aRPCCaller.requestEIMAccount(mNewPhoneNum);
						// Blocks repeat lookups; the failure paths and the back button make it
						// clickable again.
						mNextStepBtn.setClickable(false);
					}
				}
			});
		}else{
			mLayoutInputPhone.setVisibility(View.VISIBLE);
			// Revisiting the screen clears the number typed before.
			mAuthPhoneEdit.setText("");
		}
	}
	
	private void buildInputAuthCodeView(){
		if(mLayoutInputAuthCode == null){	
			ViewStub stub = (ViewStub) getViewById(R.id.input_authcode_layout);
			mLayoutInputAuthCode = stub.inflate();
			mAuthCodeEdit = (EditText)mLayoutInputAuthCode.findViewById(R.id.input_auth_code);
			mAuthCodeEdit.requestFocus();
			mRetryGetAuthCodeBtn = (Button)mLayoutInputAuthCode.findViewById(R.id.retry_get_authcode);
			mRetryGetAuthCodeBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The retry button asks for the code by voice; the first request after the
					// lookup uses "text".
					applyAuthCode("voice");
				}
			});
			mVerifyAuthcodeBtn = (Button)mLayoutInputAuthCode.findViewById(R.id.verify_authcode);
			mVerifyAuthcodeBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The code must be non-empty and numeric before it is sent for verification
					// together with the new number.
					mAuthCode = mAuthCodeEdit.getText().toString();
					MobclickAgent.onEvent(ReBindAuthPhoneActivity.this, "do_verify");
					if(TextUtils.isEmpty(mAuthCode)){
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.str_verificationempty));
					}else if(!Utils.isNumeric(mAuthCode)){
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.str_invalidverifycode));
					}
					else{
						      // If this succeeds, RPCVerifyAuthCodeRequesterListener starts the
						      // rebind task.
						      JSONRPCCallerAux.getRPCCaller(ReBindAuthPhoneActivity.this, new RPCVerifyAuthCodeRequesterListener()).requestVerifyCodeByAuthKey(mNewPhoneNum, mAuthCode);
							}
						}
					});
		}else{
			mLayoutInputAuthCode.setVisibility(View.VISIBLE);
			mAuthCodeEdit.setText("");
		}
	}

	@Override
	protected void setListeners() {
	}

	/**
	 * Restarts a 60-second countdown on the retry button. The task runs at once and then every
	 * 1000 ms on the timer thread, so all view changes are posted to mHandler. Trace: the first
	 * tick sees 60 and then decrements; at about 59 seconds secondsLeft is 1, so the original
	 * label comes back, the button is enabled and the timer is stopped.
	 */
	private void delayShowButton() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			int secondsLeft = 60;

			@Override
			public void run() {
				// The final tick both restores the button and stops the timer from inside its own
				// task.
				if (secondsLeft == 1) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String origText = getResources().getString(R.string.str_resent);
							mRetryGetAuthCodeBtn.setText(origText);
							mRetryGetAuthCodeBtn.setEnabled(true);
						}
					});
					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}
				} else {
					mHandler.post(new Runnable() {
					    
						@Override
						public void run() {
						    
							String origText = getResources().getString(R.string.str_resent);
							mRetryGetAuthCodeBtn.setText(String.format(
									getResources().getString(R.string.str_plantime),secondsLeft)+ origText);
						}

					});
				}
				// Decrements after each tick, so the count moves 60, 59, …, 1 over 60 ticks.
				secondsLeft--;
			}
		}, 0, 1000);
	}
	/**
	 * Requests a code for mNewPhoneNum with the fixed "bindMobile" and "byPhone" arguments; the
	 * channel is also handed to the listener so the success tip matches how the code was sent.
	 */
	private void applyAuthCode(String channel){
		JSONRPCCaller aRPCCaller = JSONRPCCallerAux.getRPCCaller(ReBindAuthPhoneActivity.this, new RPCApplyAuthCodeRequesterListener(channel));
		aRPCCaller.requestAuthCodeByAuthKey(mNewPhoneNum, "bindMobile", "byPhone", channel);	
	}
	/**
	 * Returns false when there is no connection and posts a network warning, a network settings
	 * dialog and re-enables the next-step button; the failure listeners only show their own errors
	 * when this returns true.
	 */
	private boolean netWorkConnected() {
		boolean connected = true;
		if (!ConnectivityUtil.isConnected(this)) {
			Log.d(TAG, "network is not connected");
			new Handler(Looper.getMainLooper()).post(new Runnable(){
				@Override
				public void run() {
					mNextStepBtn.setClickable(true);
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(R.string.network_unavailable));
					DialogUtils.showNetworkCfgDialog(ReBindAuthPhoneActivity.this);
				}
			});
			
			connected = false;
		}
		return connected;
	}
	 /**
	  * Hides the soft keyboard using the window's token; onDestroy and the back step from number
	  * entry call it.
	  */
	 private void hideKeyBord() {
	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	 }
	
	/**
	 * Performs the final rebind through the vcard manager binder off the main thread; the dialog
	 * handling runs on the UI thread before and after.
	 */
	class AsyncRebindAuthPhoneTask extends AsyncTask<String, Integer, Boolean> {
        private Dialog mDialog = null; 
        private String mNewAuthPhone;
        public AsyncRebindAuthPhoneTask(String phone){
            mNewAuthPhone = phone;
        }
        
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mSumbitVcardDialog = DialogUtils.showDoingDialog(ReBindAuthPhoneActivity.this,
					getResources().getString(R.string.bind_phonenum),
					getResources().getString(R.string.submitting));

		}

		@Override
		protected Boolean doInBackground(String... paras) {
	        
			// Stays false if the remote call throws, and that case then shows the save_fail
			// dialog.
			boolean ok = false;
			try {
				ok = mVcardManager.rebindAuthPhone(mNewPhoneNum, mAuthCode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mSumbitVcardDialog != null && mSumbitVcardDialog.isShowing()) {
				mSumbitVcardDialog.dismiss();
			}

			// On success the dialog's button clears the stored username and password, saves the
			// new number as the show name, sets the logout flag, and opens MainActivity with
			// "fallback_to_login" before finishing.
			if (result) {
		        mDialog = DialogUtils.showCommonDialog(ReBindAuthPhoneActivity.this,
		                ReBindAuthPhoneActivity.this.getResources().getString(R.string.bind_phonenum_succ),
		               new View.OnClickListener() {
			                   @Override
			                   public void onClick(View paramView) {
			                       mDialog.dismiss();
			                       SharePrefUtils.clearUsernamePreferece(ReBindAuthPhoneActivity.this);
			                       SharePrefUtils.clearPasswordPreferece(ReBindAuthPhoneActivity.this);
			                       //更新认证手机选项
			                       SharePrefUtils.saveShowNameToPreference(ReBindAuthPhoneActivity.this, mNewAuthPhone);
			                       SharePrefUtils.saveLogoutFlagPreferece(ReBindAuthPhoneActivity.this, true);
			                       Intent login = new Intent(ReBindAuthPhoneActivity.this, MainActivity.class);
			                       login.putExtra("fallback_to_login",true);
			                       ReBindAuthPhoneActivity.this.startActivity(login);
			                       ReBindAuthPhoneActivity.this.finish();
			                   }
			            });
			} else {
				DialogUtils.showCommonDialog(
						ReBindAuthPhoneActivity.this,
						getResources().getString(R.string.save_fail), null);
			}
		}

	}
	
	/**
	 * Connection order matters: initOnService fetches the vcard manager first, then the action bar
	 * and views are built, so no screen is shown before the binding completes.
	 */
	private final class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			initOnService();
			initActionBar();
	        initViews();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}
	
	
	@Override
	public void initOnService() {
		try {
			mVcardManager = mCoreService.getVcardManager();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the verification reply for the entered code.
	 */
	private class RPCVerifyAuthCodeRequesterListener implements JSONRPCCaller.OnRPCJsonRequestListener{
		@Override
		public void onRequestSuccess(String jsonString) {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					// The code has been accepted, so SMS auto-fill is no longer needed before the
					// rebind starts.
					unRegisterSMSReceiver();
					new AsyncRebindAuthPhoneTask(mNewPhoneNum).execute(null, null, null);
				}});
		}

		@Override
		public void onRequestFailed(JeJSONRPCException e) {
			// Error mapping: 612 shows the invalid-code message, while 615 and any other code show
			// verify-failed. Nothing is posted when offline, because netWorkConnected already
			// shows its own warning.
			int errorCode = e.getErrorCode();
			JeLog.d(TAG, "errorCode: " + errorCode);
			final StringBuilder errBuild = new StringBuilder();
			if(netWorkConnected()){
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
				mHandler.post(new Runnable(){
					@Override
					public void run() {
							layout_tips.setVisibility(View.VISIBLE);
							mTipsText.setVisibility(View.GONE);
							mWarningText.setVisibility(View.VISIBLE);
							mWarningText.setText(errBuild.toString());
						
					}});
			}
		}
	}
	
	/**
	 * Handles the reply to a code request and remembers which channel ("text" or "voice") was
	 * asked for.
	 */
	private class RPCApplyAuthCodeRequesterListener implements JSONRPCCaller.OnRPCJsonRequestListener{
		 private String sendChannel;
		 public RPCApplyAuthCodeRequesterListener(String channel){
		     sendChannel = channel;
		 }
		@Override
		public void onRequestSuccess(String jsonString) {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					// Starts listening for the incoming SMS so the code can be filled in
					// automatically.
					registerSMSReceiver();
					
					mCurrentStep = STEP_INPUT_AUTHCODE;
					mLayoutInputPhone.setVisibility(View.GONE);
					buildInputAuthCodeView();
					layout_tips.setVisibility(View.VISIBLE);
					mWarningText.setVisibility(View.GONE);
					mTipsText.setVisibility(View.VISIBLE);
					// "text" shows the number the code was sent to and "voice" shows the voice
					// message; any other channel leaves the tip text unchanged.
					if(sendChannel.equals("text")){
					    mTipsText.setText(String.format(getResources().getString(R.string.str_authcode_sent_to),
		                       mNewPhoneNum));

					}else if(sendChannel.equals("voice")){
					    mTipsText.setText(getResources().getString(R.string.str_authcode_sent_by_voice));
					}
					
					// Starts the countdown on the retry button.
					delayShowButton();
				}});
			
		}

		@Override
		public void onRequestFailed(JeJSONRPCException e) {
			int errorCode = e.getErrorCode();
			JeLog.e(TAG, "apply auth code failed, errorCode: "
					+ errorCode);
			// 602 shows the too-often message and every other code shows the generic failure; the
			// chosen id is copied into a final local so the posted runnable can read it.
			if(netWorkConnected()){
			int messageResId = 0;
			switch (errorCode) {
			case 602:
				messageResId = R.string.str_getverify_too_often;
				break;
			default:
				messageResId = R.string.str_getveriffailed;
				break;
			}
			final int resId = messageResId;
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					mNextStepBtn.setClickable(true);
					layout_tips.setVisibility(View.VISIBLE);
					mTipsText.setVisibility(View.GONE);
					mWarningText.setVisibility(View.VISIBLE);
					mWarningText.setText(getResources().getString(resId));
				}});
			}
		}
	}
	/**
	 * Reads the account lookup for the new number and either requests a code or reports that the
	 * number is already in use.
	 */
	private class RPCUserNameRequesterListener implements JSONRPCCaller.OnRPCJsonRequestListener {
		@Override
		public void onRequestSuccess(String jsonString) {
			// {"username":"123","status":"active"}
			String username = null;
			String status = null;
			// If parsing fails, username or status, or both, stay null and are treated below as no
			// active account.
			try {
				JSONObject jResult = new JSONObject(jsonString);
				username = jResult.getString("username");
				status = jResult.getString("status");
				
			} catch (JSONException e) {
				e.printStackTrace();

			}
			Log.d(TAG, "username:[" + username + "], status:[" + status + "]");
			// Example: {"username":"123","status":"active"} reaches the else branch and shows
			// phone_is_binded, while a missing field or "inactive" requests a text code. The
			// isEmpty checks run first, so status.equals is never reached with a null status.
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(status) ||  status.equals("inactive")){
			    applyAuthCode("text");	
			}else{
				// the phone is already bound to an active account, tip the user
				if(timer != null){
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
				mHandler.post(new Runnable(){
					@Override
					public void run() {
					    mNextStepBtn.setClickable(true);
						layout_tips.setVisibility(View.VISIBLE);
						mTipsText.setVisibility(View.GONE);
						mWarningText.setVisibility(View.VISIBLE);
						mWarningText.setText(getResources().getString(R.string.phone_is_binded));
					}});
			}

		}

		@Override
		public void onRequestFailed(JeJSONRPCException e) {
		    JeLog.d(TAG, "JeJSONRPCException " + Log.getStackTraceString(e));
		    if(netWorkConnected()){
		    int errorCode = e.getErrorCode();
		    JeLog.d(TAG, "JeJSONRPCException errorCode " + errorCode);
		    // Error -1 shows server_connect_fail, unbinds the service, and offers the server
		    // settings dialog only when CLOUD_VERSION is false and the activity is not finishing.
		    // Any other error code still requests a text code.
		    switch (errorCode) {
            case -1:
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        mNextStepBtn.setClickable(true);
                        if(mBinded){
                            unbindService(mServConn);
                            mBinded = false;
                        }
                        mWarningText.setVisibility(View.VISIBLE);
                        mWarningText.setText(getResources().getString(R.string.server_connect_fail));
                        if(!JeApplication.CLOUD_VERSION && !isFinishing()){
                            DialogUtils.showServerCfgDialog(ReBindAuthPhoneActivity.this);
                        }
                    }});
                break;
            default:
                applyAuthCode("text");
                break;
            }
	       }
		}

	}
	 /**
	  * Drops any earlier receiver first, so at most one is registered, then listens for
	  * SMS_RECEIVED at priority 1000. The first code delivered removes the receiver and fills the
	  * code field.
	  */
	 private void registerSMSReceiver(){
	        String filterAction = "android.provider.Telephony.SMS_RECEIVED";
	        unRegisterSMSReceiver();
	        Log.d(TAG, "to register SMSReceiver");
	        IntentFilter localIntentFilter = new IntentFilter(filterAction);
	        localIntentFilter.setPriority(1000);
	        mSMSReceiver = new SMSCodeBroadcast(this, new SMSCodeBroadcast.AfterReceive(){
	            @Override
	            public void autoFill(String smsCode) {
	                JeLog.d(TAG, "authcode received");
	                unRegisterSMSReceiver();
	                mAuthCodeEdit.setText(smsCode);
	            }});
	        registerReceiver(mSMSReceiver, localIntentFilter);
	    }
	       
	       /**
	        * Does nothing when no receiver is held; otherwise it unregisters the receiver,
	        * detaches its observer and clears the field, so repeated calls from onDestroy and the
	        * callbacks do no harm.
	        */
	       private void unRegisterSMSReceiver(){
	           if(mSMSReceiver != null){
	               IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
	               filter.setPriority(1000);
	               registerReceiver(mSMSReceiver, filter);
	               
	               unregisterReceiver(mSMSReceiver);
	               mSMSReceiver.unregisterObserver();
	               mSMSReceiver = null;
	           }
	       }
}
