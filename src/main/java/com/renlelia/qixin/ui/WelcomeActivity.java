/*
 * Runs the launch screen. On creation it fires three independent RPC requests: general config, the
 * server address from the saved outer and inner URLs, and a version check. Only the version-check
 * listener moves the flow on, by calling prepareLogin after success, failure or the user
 * dismissing the update dialog. prepareLogin then routes to SSO login, the wizard, the login page,
 * or binds the core service. The binding callback stores the service and XMPP stubs in fields that
 * WelcomeAsyncTask and asyncLoadWhenSucc later reuse, then runs the task, which connects and logs
 * in and on success opens MainActivity.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Tenement;
import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.account.AccountDirectLoginActivity;
import com.renlelia.qixin.ui.account.AccountInputPhoneActivity;
import com.renlelia.qixin.ui.account.AccountLoginConnectActivity;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.VersionUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
	private final static String TAG = WelcomeActivity.class.getSimpleName();
	/**
	 * Explicit component intent used both by bindService in prepareLogin and by startService after
	 * a successful login; starting the service as well means it is not tied to this activity's
	 * binding.
	 */
	private final static Intent CORE_SERVICE_INTENT = new Intent();
	
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName(
				"com.renlelia.qixin",
		                "com.renlelia.qixin.CoreService"));
	}
	
	private final ServiceConnection mServConn = new MyServiceConnection();
	private ICoreService mCoreService;
	private IXmppConnection mXmppConnection;
	private WelcomeAsyncTask mWelcomeTask;
	private Dialog mVersionUpdateDialog;
	/**
	 * True only when bindService in prepareLogin reported success; onDestroy unbinds only then,
	 * because unbinding a connection that was never bound throws.
	 */
	private boolean mBinded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When an existing task is brought to the front, this new instance finishes at once, so
		// the running task shows instead of the welcome flow starting again.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
		        != 0) {
			JeLog.d(TAG, "FLAG_ACTIVITY_BROUGHT_TO_FRONT");
			finish();
		} else {
			// The window feature has to be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
			        WindowManager.LayoutParams.FLAG_FULLSCREEN,
			        WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.activity_welcome);
			// The three requests are not chained, so general config and server addresses may still
			// be in flight when login starts from the version-check listener.
			JSONRPCCaller caller = JSONRPCCallerAux.getRPCCaller(this, new RPCGetGeneralCfgListener());
			caller.getGeneralCfg("");
			getServerAddress();
			checkVersionForUpdate();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
	}
	
	void getServerAddress(){
		// Resetting the flag lets the first of the two address responses below be accepted and the
		// later one ignored; load refreshes the shared address object before either response
		// arrives.
		JeApplication.mServerAddr.mIsReponsed = false;
		JeApplication.mServerAddr.load(this);
		// Outer and inner URLs are each queried only if stored; with both empty no request is sent
		// and the loaded address stays in effect.
		String outUrl = SharePrefUtils.getEimOutIp(this);
		if(!TextUtils.isEmpty(outUrl)) {
			JSONRPCCaller caller = JSONRPCCallerAux.getRPCCaller(this, outUrl, new RPCGetServerAddrListener());
			caller.getServerAddrConfig(outUrl);
		}
		String inUrl = SharePrefUtils.getEimInIp(this);
		if(!TextUtils.isEmpty(inUrl)) {
			JSONRPCCaller caller = JSONRPCCallerAux.getRPCCaller(this, inUrl, new RPCGetServerAddrListener());
			caller.getServerAddrConfig(inUrl);
		}
	}
	
	//检查版本更新
	void checkVersionForUpdate() {
		JSONRPCCaller caller = JSONRPCCallerAux.getRPCCaller(this,
				new RPCCheckVersionRequesterListener());
		caller.checkVersionForUpdate(VersionUtils.getAppVersionName(this));
		JeLog.d(TAG, "check Version for update");
	}
	
	/**
	 * The ticket is exchanged for credentials by the server; RPCSSOLoginRequesterListener then
	 * opens the connecting login screen with them.
	 */
	void ssoLogin(String ticket) {
		JSONRPCCaller caller = JSONRPCCallerAux.getRPCCaller(this,
				new RPCSSOLoginRequesterListener());
		caller.ssoLogin(ticket, "qxAndroid");
		Log.d(TAG,"ssoLogin");
	}
	
	//准备登录
	void prepareLogin() {
		// Checks run in a fixed order: SSO ticket, then first-run wizard, then the logout or
		// stay-at-login flags, and only otherwise automatic login through the core service.
		String ticket = getIntent().getStringExtra("sso");
		if (!TextUtils.isEmpty(ticket)) {
			Log.d(TAG, "sso ticket received");
			getIntent().removeExtra("sso");//如果不清理的话一直都是单点登录了.......
			ssoLogin(ticket);
		} else if (SharePrefUtils.getWizardFlag(this)) {
			// The wizard flag is cleared before the wizard opens, so it shows once and later
			// launches fall through to the next branch.
			SharePrefUtils.saveWizardFlagPreferece(
					getApplicationContext(), false);
			PrefUtils.saveFirstFetchMsgPreferece(this, true);
			delayWizard();
		} else {
			if (SharePrefUtils.getLogoutFlag(this)
					|| SharePrefUtils.getStayAtLoginPage(this)) {
				delayLogin();
			} else {
	            SharePrefUtils.saveExitFlagPreferece(this, false);
	            // Login work does not start here but in MyServiceConnection.onServiceConnected
	            // once the service is bound.
	            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Service.BIND_AUTO_CREATE);
			}
		}
	}
	
	void delayWizard() {
		// Both delay methods start the next screen 50 ms later on a one-shot Timer thread.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				if (JeApplication.IS_DYQX_VERSION) {
					startActivityAndFinish(WizardActivity.class);
				} else {
					startActivityAndFinish(SinglePicWizardActivity.class);
				}

			}
		}, 50);
	}
	
	void delayLogin() {
		Timer t = new Timer();
		t.schedule(new TimerTask() {

			@Override
			public void run() {
				goBackLogin();
			}
		}, 50);
	}

	/**
	 * Finishing right after starting keeps this screen off the back stack, so Back from the next
	 * screen does not return here.
	 */
	void startActivityAndFinish(Class<?> name) {
		Intent intent = new Intent(this, name);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Only the IS_DYQX_VERSION build on a fresh install goes to phone entry; every other case goes
	 * to direct login.
	 */
	void goBackLogin(){
        if (JeApplication.IS_DYQX_VERSION
                && SharePrefUtils.IsNewInstalled(this)) {
            startActivityAndFinish(AccountInputPhoneActivity.class);
        } else {
            startActivityAndFinish(AccountDirectLoginActivity.class);
        }
	}
	
	@Override
	public void onBackPressed() {
		JeLog.d(TAG, "onBackPressed in Welcome");
		finish();
	}
	
	/**
	 * Runs on the shared executor after a successful login, using the stubs set by
	 * onServiceConnected and doInBackground; a RemoteException skips the remaining steps and is
	 * only printed.
	 */
	private void asyncLoadWhenSucc() {
		Runnable r = new Runnable() {
			public void run() {
				try {
					long t1 = System.currentTimeMillis();
	
					mXmppConnection
							.fireLoginedListeners(12);
	
					// 同步获取好友的time信息
					mXmppConnection.getTimeExtension();
					mCoreService.getTopContactManager().loadTopContacts();
	
					JeLog.d(TAG, "asyncLoadWhenSucc spend time : "
					        + (System.currentTimeMillis() - t1));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		ShareExecutorService.execute(r);
	}
	//单点登录结果回调
	public class RPCSSOLoginRequesterListener implements
	        JSONRPCCaller.OnRPCJsonRequestListener {

		@Override
		public void onRequestSuccess(String jsonString) {
			JSONObject jResult;
			String userId, userPwd, autoLogin;
			try {
				// A missing key among username, password, status or tenementId throws
				// JSONException, which is only printed, so no login screen is opened.
				jResult = new JSONObject(jsonString);
				userId = jResult.getString("username");
				userPwd = jResult.getString("password");
				autoLogin = jResult.getString("status");
				String tenantId = jResult.getString("tenementId");
				Intent intent = new Intent(WelcomeActivity.this,
				        AccountLoginConnectActivity.class);
				intent.putExtra("AutoLoginByUserId", true);
				intent.putExtra("account", userId);
				intent.putExtra("password", userPwd);
				intent.putExtra("status", autoLogin);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRequestFailed(JeJSONRPCException e) {
			int errorCode = e.getErrorCode();
			StringBuilder errBuild = new StringBuilder();
			JeLog.e(TAG, "ssoLogin failed, errorCode is : " + errorCode
			        + ", message: " + e.getMessage());

			// Without connectivity the toast and network-settings dialog are posted to the main
			// thread and the method returns, so no redirect to the login page follows.
			if (!ConnectivityUtil.isConnected(WelcomeActivity.this)) {
				// 网络不可用时提示用户设置网络
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(WelcomeActivity.this,
						        R.string.network_unavailable, Toast.LENGTH_SHORT)
						        .show();
						DialogUtils.showNetworkCfgDialog(WelcomeActivity.this);
					}
				});
				return;
			}

			/*
			 * Alert the user and provide hints.
			 */
			switch (errorCode) {
				case 612:
					errBuild.append(getResources().getString(
					        R.string.item_not_found));
					break;
				default:
					errBuild.append(getResources().getString(
					        R.string.login_error));
					break;
			}

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(WelcomeActivity.this, errBuild.toString(),
					        Toast.LENGTH_LONG).show();
				}
			});

			// After the toast is posted, the login page opens 1 ms later from a Timer thread.
			Timer t = new Timer();
			t.schedule(new TimerTask() {

				@Override
				public void run() {
					goBackLogin();
				}
			}, 1);
		}

	}
	
	public class RPCCheckVersionRequesterListener implements
	        JSONRPCCaller.OnRPCJsonRequestListener {
		/**
		 * Kept in fields so the dialog's click listener, which runs later, can read the update
		 * type and version of this response.
		 */
		private String mVersionCode;
		private String mDownloadUrl;
		private String mUpdateType;

		@Override
		public void onRequestSuccess(String jsonString) {
			JeLog.d(TAG, "get JSON respone for CheckVersion");
			try {
				JSONObject jResult = new JSONObject(jsonString);
				mVersionCode = jResult.getString("version");
				mDownloadUrl = jResult.getString("downloadURL"); // 客户端最新版本下载地址
				mUpdateType = jResult.getString("extControl"); // default or
				                                               // force
				JSONArray jItems = jResult.getJSONArray("versionLog");
				List<String> logItems = new ArrayList<String>();
				for (int i = 0; i < jItems.length(); i++) {
					if (!TextUtils.isEmpty(jItems.getString(i)))
						logItems.add(jItems.getString(i));
				}

				// Without a version or download URL there is nothing to offer, so login continues
				// directly.
				if (TextUtils.isEmpty(mVersionCode)
						|| TextUtils.isEmpty(mDownloadUrl)) {
					JeLog.v(TAG,
							"Check Version Url is null! Maybe Eim Server has no apk file.");
					prepareLogin();
					return;
				}
				// An empty type counts as default, so only an explicit "force" makes the update
				// mandatory.
				if (TextUtils.isEmpty(mUpdateType)) {
					mUpdateType = "default";
				}

				Log.d(TAG, "version: " + mVersionCode);
				Log.d(TAG, "download url: " + mDownloadUrl);
				Log.d(TAG, "type: " + mUpdateType);
				for (int i = 0; i < logItems.size(); i++) {
					String log = logItems.get(i);
					Log.d(TAG, log);
				}

				// A newer version is recorded in preferences whether or not the dialog is shown.
				if (VersionUtils.needUpgrade(WelcomeActivity.this, mVersionCode)) {
					SharePrefUtils.setHasNewVersion(WelcomeActivity.this, true);
					SharePrefUtils.setNewVersion(WelcomeActivity.this,
							mVersionCode);

					String delayedVersion = SharePrefUtils
							.getDelayedVersion(WelcomeActivity.this);
					// Example: the user earlier postponed version X and the server still reports X
					// with type default, so no dialog and login continues; if the type is force,
					// or the server reports a different version, the dialog appears again.
					if (!TextUtils.isEmpty(delayedVersion)
							&& delayedVersion.equals(mVersionCode)
							&& !mUpdateType.equals("force")) {
						prepareLogin();
					} else {
						final Version ver = new Version(mVersionCode,
								mDownloadUrl, mUpdateType, logItems);

						// The dialog is built through runOnUiThread so it works whichever thread
						// delivers the response.
						WelcomeActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mVersionUpdateDialog = DialogUtils
										.showHasNewVerAlert(
												WelcomeActivity.this, ver,
												new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														// For force the click closes this screen without
														// logging in; otherwise the version is saved as
														// postponed, which suppresses the dialog for that
														// version on later launches, and login continues.
														if (mUpdateType
																.equals("force")) {
															mVersionUpdateDialog
																	.dismiss();
															finish();
														} else {
															SharePrefUtils
																	.setDelayedVersion(
																			WelcomeActivity.this,
																			mVersionCode);
															mVersionUpdateDialog
																	.dismiss();
															prepareLogin();
														}
													}
												});
							}
						});
					}
				} else {
					// No upgrade needed, so the stored new-version state is cleared before login.
					SharePrefUtils.setHasNewVersion(WelcomeActivity.this,
							false);
					SharePrefUtils.setNewVersion(WelcomeActivity.this, "");
					prepareLogin();
				}

			} catch (JSONException e) {
				// A parse error also falls back to login, after closing any update dialog that is
				// showing.
				e.printStackTrace();
				// 如果因为连接异常导致弹框，则关闭
				if (null != mVersionUpdateDialog
						&& mVersionUpdateDialog.isShowing())
					mVersionUpdateDialog.dismiss();
				prepareLogin();
			}
		}

		@Override
		public void onRequestFailed(JeJSONRPCException e) {
			JeLog.e(TAG, "RPCCheckVersionRequesterListener.onRequestFailed");
			e.printStackTrace();
			// A failed version check still leads to login, so an unreachable server never holds
			// the launch on this screen.
			prepareLogin();
		}
	}

	/**
	 * Connects and logs in on a background thread and hands one of the state codes to
	 * onPostExecute; the -1 returned after a RemoteException matches none of its branches.
	 */
	public class WelcomeAsyncTask extends AsyncTask<IXmppConnection, Integer, Integer> {

		public static final int STATE_LOGIN_SUCCESS = 0;
		public static final int STATE_CONNECT_FAILED = 1;
		public static final int STATE_AUTH_FAILURE = 2;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task sends the user to the login page.
			goBackLogin();
		}

		@Override
		protected Integer doInBackground(IXmppConnection... params) {
			// Stored in the shared field so asyncLoadWhenSucc later works on the same connection.
			mXmppConnection = params[0];
			try {
				mXmppConnection.setUser(SharePrefUtils.getXMPPUser(getApplicationContext()));
				// The connect call gets 2000 ms, the two-second timeout named in the log line.
				if (!mXmppConnection.connect(2000)) {
					JeLog.d(TAG, "Login process, mXmppConnection.connect 2s timeout");
					return STATE_CONNECT_FAILED;
				}
				// login() returns 1 on success
				if (1 != mXmppConnection.login()) {
					JeLog.d(TAG, "Login process, mXmppConnection.login fail");
					// The connection is cleaned up after failed authentication, before the failure
					// code is returned.
					mXmppConnection.cleanupConnection();
					return STATE_AUTH_FAILURE;
				}

				// Load tenement
				mXmppConnection.getTenement(Tenement.TYPE_NOT_LOAD_DB);
				// Tenements are marked as having no newer data only when updateOrganization does
				// not return -1.
				if (-1 != mCoreService.getNewOrgManager().updateOrganization(null, 1)) {
					TenementHelper tenementHelper = TenementHelper.getHelperInstance(WelcomeActivity.this);
					tenementHelper.setAllTenementHasNoNewer();
				}

				// Further loading is handed to the executor so the success result reaches
				// onPostExecute without waiting for it.
				asyncLoadWhenSucc();

				return STATE_LOGIN_SUCCESS;
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == STATE_CONNECT_FAILED) {
				goBackLogin();
			} else if (result == STATE_LOGIN_SUCCESS) {
				// The service is started as well as bound, so it keeps running after onDestroy
				// unbinds this activity.
				startService(WelcomeActivity.CORE_SERVICE_INTENT);
				startActivityAndFinish(MainActivity.class);
			} else if(result == STATE_AUTH_FAILURE){
                Toast.makeText(WelcomeActivity.this, R.string.login_error,
                                Toast.LENGTH_SHORT).show();
				goBackLogin();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
				case STATE_CONNECT_FAILED:
					break;
			}
		}
	}
	
	/**
	 * Called when prepareLogin's bind completes; it fetches the service and XMPP stubs and starts
	 * WelcomeAsyncTask with the connection.
	 */
	private final class MyServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className,
		        IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				mXmppConnection = mCoreService.getXmppConnection();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			mWelcomeTask = new WelcomeAsyncTask();
			mWelcomeTask.execute(mXmppConnection);
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	}
	
	/**
	 * Each property with a non-empty name and value is saved to preferences; entries with either
	 * empty are skipped, and a malformed entry throws and stops the loop, keeping pairs saved
	 * before it.
	 */
	private class RPCGetGeneralCfgListener implements JSONRPCCaller.OnRPCJsonRequestListener{
		private String mPropName;
		@Override
		public void onRequestSuccess(String jsonString) {
			try {
				JSONObject jsonSummary = new JSONObject(jsonString);
				JSONArray propers = jsonSummary.getJSONArray("properties");
				for(int i = 0; i < propers.length(); i++){
					JSONObject jsonObject = propers.getJSONObject(i);
					String name = jsonObject.getString("name");//获取 GeneralCfg 列表
					String value = jsonObject.getString("value");
					if(TextUtils.isEmpty(name)||TextUtils.isEmpty(value)){
						//Do nothing
					}
					else{
						SharePrefUtils.saveGeneralConfig(WelcomeActivity.this, name, value);//保存
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onRequestFailed(JeJSONRPCException e) {
			int errorCode = e.getErrorCode();
			JeLog.e(TAG, "getUrl failed, errorCode is : " + errorCode);
		}		
	}
	
	private class RPCGetServerAddrListener implements JSONRPCCaller.OnRPCJsonRequestListener{

		@Override
		public void onRequestSuccess(String jsonString) {
			// Only the first successful response is saved when both outer and inner URLs were
			// queried; getServerAddress resets the flag for the next launch.
			if(!JeApplication.mServerAddr.mIsReponsed){
				JeApplication.mServerAddr.mIsReponsed = true;
				SharePrefUtils.saveServerAddr(WelcomeActivity.this, jsonString);
				JeApplication.mServerAddr.load(WelcomeActivity.this);
				JeLog.i(TAG, "ServerAddr: "+JeApplication.mServerAddr.toString() );
			}
		}

		@Override
		public void onRequestFailed(JeJSONRPCException e) {
			// A failure is only logged, and the address loaded earlier stays in use.
			JeLog.d(TAG, "RPCGetServerAddr fail");
			if(JeApplication.mServerAddr.mIsReponsed){
			}
		}
		
	}
}
