/*
 * Runs the login handshake screen. onCreate shows a full-screen, non-cancellable progress dialog
 * and starts server-address lookups. It then either logs in at once with the user id passed in, or
 * first resolves the entered account to a user id over RPC. login stores the credentials and binds
 * the core service; once bound, a LoginTask runs against the service, shows its progress codes as
 * toasts, and routes the result to the main screen, a password change, the forgot-password flow or
 * back to a login screen. Failed attempts are counted in preferences across launches.
 */
package com.renlelia.qixin.ui.account;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JSONRPCCallerAux;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.LoginAsyncTask;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.ModifyPasswordActivity;
import com.renlelia.qixin.ui.RecommendFriendActivity;
import com.renlelia.qixin.ui.ServerSettingActivity;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLoginConnectActivity extends JeActivity {

    private final String TAG = AccountLoginConnectActivity.class.getSimpleName();
    private ICoreService mCoreService;
    /**
     * Assigned only in onServiceConnected, so it stays null until the core service is bound.
     */
    private AsyncTask<ICoreService, Integer, Integer> mLoginTask;
    private ContextMenuDialog mDialog;
    private ProgressDialog mProgressDialog;
    /**
     * When true, gotoMain opens RecommendFriendActivity with the account instead of MainActivity.
     */
    private boolean isNeed = false;

    /**
     * Explicit component intent used for both bindService and startService. The static block sets
     * its target once, when the class loads.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    private final ServiceConnection mServConn = new MyServiceConnection();

    /**
     * True only after bindService returned true. onDestroy and the wrong-input branch check it
     * before unbinding, because unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    private boolean mBinded = false;
    /**
     * getStringExtra returns null for a missing extra, so these empty defaults are replaced by
     * null in onCreate when the caller omits them. Later checks use TextUtils.isEmpty, which
     * accepts null.
     */
    private String mAccount = "";
    private String mPassword = "";
    private String mAvatarPath = "";
    private boolean mAutoLogin = false;
    /**
     * Set when the service connects; onPostExecute reads it to store the XMPP user after a
     * successful login.
     */
    public IXmppConnection mXmppConnection;


    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        mAccount = getIntent().getStringExtra("account");
        mPassword = getIntent().getStringExtra("password");
        mAvatarPath = getIntent().getStringExtra("avatarPath");
        isNeed = getIntent().getBooleanExtra("isNeed", false);
        mAutoLogin = getIntent().getBooleanExtra("AutoLoginByUserId", false);
        // The message view exists only after buildFullScreenDialog has shown the dialog and set
        // its layout, so findViewById must come after this call.
        mProgressDialog = buildFullScreenDialog();
        TextView tv = ((TextView) mProgressDialog.findViewById(R.id.message));
        tv.setText(getResources().getString(R.string.connecting));
        // The address lookups run alongside the login path below; their replies are handled
        // independently by RPCGetServerAddrListener.
        getServerAddress();
        // With AutoLoginByUserId the account is already the user id, so the lookup is skipped.
        // Otherwise requireUserName resolves it first and calls login only for a "normal" account.
        if (mAutoLogin) {
            login(mAccount, mPassword);
        } else {
            requireUserName();
        }
    }

    /**
     * The content view is set after show() because ProgressDialog builds its own layout when it is
     * first shown, which would replace a layout set earlier. The window is then sized to the
     * display's pixel width and height, for example 1080 by 1920, so it covers the whole screen.
     */
    ProgressDialog buildFullScreenDialog() {
        final ProgressDialog dialog = new ProgressDialog(this, R.style.commonDialog);
        dialog.setCancelable(false);
        dialog.show();
        dialog.setContentView(R.layout.login_progress);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;
        dialog.getWindow().setAttributes(params);
        return dialog;
    }

    /**
     * Clears the responded flag, loads the stored address, then queries the external and internal
     * IPs, skipping either one that is empty. Both requests share one listener type whose flag
     * check lets only the first successful reply be saved.
     */
    private void getServerAddress() {
        JeApplication.mServerAddr.mIsReponsed = false;
        JeApplication.mServerAddr.load(this);

        String outIp = SharePrefUtils.getEimOutIp(this);
        if (!TextUtils.isEmpty(outIp)) {
            JSONRPCCallerAux.getRPCCaller(this, outIp, new RPCGetServerAddrListener())
                    .getServerAddrConfig(outIp);
        }
        String inIp = SharePrefUtils.getEimInIp(this);
        if (!TextUtils.isEmpty(inIp)) {
            JSONRPCCallerAux.getRPCCaller(this, inIp, new RPCGetServerAddrListener())
                    .getServerAddrConfig(inIp);
        }
    }

    /**
     * The reply goes to RPCUserNameRequesterListener, which carries mAccount as the phone number
     * and mPassword into the later login call.
     */
    private void requireUserName() {
        RPCUserNameRequesterListener requesterListener = new RPCUserNameRequesterListener(mAccount, mPassword);
        JSONRPCCallerAux.getRPCCaller(getApplicationContext(), requesterListener).
                requestEIMAccount(mAccount);
    }

    /**
     * Persists the credentials and clears the wizard flag. BIND_AUTO_CREATE creates the service if
     * it is not running; the login itself starts only in onServiceConnected.
     */
    private void login(String username, String password) {
        SharePrefUtils.saveUserToPreference(getApplicationContext(), username);
        SharePrefUtils.savePswdToPreference(getApplicationContext(), password);
        if (SharePrefUtils.getWizardFlag(getApplicationContext())) {
            SharePrefUtils.saveWizardFlagPreferece(getApplicationContext(), false);
        }
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Single-item menu: position 0 opens ServerSettingActivity. This activity is not finished, so
     * it remains behind the settings screen.
     */
    private void showServerCfgDialog() {
        String[] items = new String[1];
        items[0] = getResources().getString(R.string.setting_servers);
        String dialogTitle = getResources().getString(R.string.server_connect_fail);
        mDialog = new ContextMenuDialog(this, dialogTitle, items, 1);
        mDialog.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {

            @Override
            public void clickItem(int pos, int itemId) {
                switch (pos) {
                    case 0:
                        Intent intent = new Intent(AccountLoginConnectActivity.this, ServerSettingActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
        mDialog.show();
    }

    /**
     * Clears the logout and stay-at-login flags, passes the avatar path only when non-empty, and
     * finishes so Back does not return to this screen.
     */
    void gotoMain() {
        SharePrefUtils.saveLogoutFlagPreferece(this, false);
        SharePrefUtils.saveStayAtLoginPage(this, false);
        if (isNeed) {
            Intent intent = new Intent(this, RecommendFriendActivity.class);
            if (!TextUtils.isEmpty(mAvatarPath)) {
                intent.putExtra("avatarPath", mAvatarPath);
            }
            intent.putExtra("account", mAccount);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            if (!TextUtils.isEmpty(mAvatarPath)) {
                intent.putExtra("avatarPath", mAvatarPath);
            }
            startActivity(intent);
        }
        finish();
    }

    /**
     * Chooses the phone-input screen for the DYQX build on a fresh install, and the direct-login
     * screen otherwise. The reason text is passed along as an extra and this screen is finished.
     */
    private void goBacktoLogin(String reason) {
        Intent intent;
        if (JeApplication.IS_DYQX_VERSION && SharePrefUtils.IsNewInstalled(this)) {
            intent = new Intent(this, AccountInputPhoneActivity.class);
        } else {
            intent = new Intent(this, AccountDirectLoginActivity.class);
        }
        intent.putExtra("reason", reason);
        startActivity(intent);
        finish();
    }

    /**
     * Unbinds only when bound. The progress dialog is dismissed so its window is not leaked after
     * the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initActionBar() {

    }

    @Override
    protected void initOnService() {

    }

    @Override
    protected void setListeners() {

    }

    private final class MyServiceConnection implements ServiceConnection {
        public MyServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy. If getXmppConnection throws, the exception is
            // only printed and mXmppConnection keeps its previous value.
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                mXmppConnection = mCoreService.getXmppConnection();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // A new task is created for each connection and receives the service as its single
            // parameter.
            mLoginTask = new LoginTask(AccountLoginConnectActivity.this);
            mLoginTask.execute(mCoreService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * LoginAsyncTask performs the login. These overrides add the avatar upload and turn its
     * progress and result codes into screen changes.
     */
    protected class LoginTask extends LoginAsyncTask {
        public LoginTask(Context context) {
            super(context);
        }

        @Override
        @SuppressLint("InlinedApi")
        protected void onPreExecute() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
            }
        }

        @Override
        protected Integer doInBackground(ICoreService... params) {
            // Runs on the background thread, so the remote calls here do not block the UI. The
            // avatar is uploaded only for result 3 with a non-empty path, and the own vcard is
            // then fetched again. A RemoteException is only printed; the result is still returned,
            // so navigation goes on without the avatar.
            Integer result = super.doInBackground(params);
            // 3: login succeeded
            if (result == 3 && !TextUtils.isEmpty(mAvatarPath)) {
                try {
                    IVcardManager mVcardManager = mCoreService.getVcardManager();
                    String upLoadPath = mVcardManager.upLoadAvatar(mAvatarPath);
                    JeLog.d(TAG, "upLoadAvatar called with: upLoadPath = [" + upLoadPath + "]");
                    mCoreService.getVcardManager().getVcards(new JeMap(mCoreService.getXmppConnection().getBareXmppUser(), "0"), true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Codes are handled only while the progress dialog is showing. Code 12 rewrites the
            // dialog message instead of showing a toast, and any code not listed is ignored.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                SharePrefUtils.getLoginFailTimes(getApplicationContext());
                switch (values[0]) {
                    case 4:
                        Toast toast = Toast.makeText(getApplicationContext(),
                                R.string.connect_error, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // The server-settings menu is skipped in the cloud build, and also when
                        // the activity is finishing, where showing a dialog would fail.
                        if (!JeApplication.CLOUD_VERSION && !AccountLoginConnectActivity.this.isFinishing()) {
                            showServerCfgDialog();
                        }
                        break;
                    case 5:
                        Toast toast2 = Toast.makeText(getApplicationContext(),
                                R.string.phone_or_password_incorrect, Toast.LENGTH_SHORT);
                        toast2.setGravity(Gravity.CENTER, 0, 0);
                        toast2.show();
                        break;
                    case 6:
                        Toast toast3 = Toast.makeText(getApplicationContext(),
                                R.string.sdcard_unmouted, Toast.LENGTH_SHORT);
                        toast3.setGravity(Gravity.CENTER, 0, 0);
                        toast3.show();
                        break;
                    case 7:
                        Toast toast4 = Toast.makeText(getApplicationContext(),
                                R.string.get_contacts_fail, Toast.LENGTH_SHORT);
                        toast4.setGravity(Gravity.CENTER, 0, 0);
                        toast4.show();
                        break;
                    case 8:
                        Toast toast5 = Toast.makeText(getApplicationContext(),
                                R.string.get_ntxinfo_fail, Toast.LENGTH_SHORT);
                        toast5.setGravity(Gravity.CENTER, 0, 0);
                        toast5.show();
                        break;
                    case 12:
                        ((TextView) mProgressDialog.findViewById(R.id.message)).setText
                                (getResources().getString(R.string.login_success));
                        break;
                    // Without a break this case falls into default, which only breaks, so the
                    // result is the same.
                    case 13:
                        Toast toast6 = Toast.makeText(getApplicationContext(),
                                R.string.login_error, Toast.LENGTH_SHORT);
                        toast6.setGravity(Gravity.CENTER, 0, 0);
                        toast6.show();
                    default:
                        break;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Any result other than 1, 2 or 3 leaves the screen as it is, with the progress dialog
            // still showing.
            super.onPostExecute(result);
            // 3: success, 1: wrong input, 2: old password must be changed
            if (result == 3) {
                //synchronize userId to xmpp userId
                try {
                    SharePrefUtils.saveXMPPUserToPreference(getApplicationContext(), mXmppConnection.getXmppUser());
                    SharePrefUtils.saveLoginFailTimes(getApplicationContext(), 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Starting the service, not just binding it, keeps it running after onDestroy
                // unbinds.
                startService(CORE_SERVICE_INTENT);
                gotoMain();
            } else if (result == 1) {
                // The bound service is released at once on wrong input, before leaving this
                // screen.
                if (mBinded) {
                    unbindService(mServConn);
                    mBinded = false;
                }
                int loginErrorTimes = SharePrefUtils.getLoginFailTimes(AccountLoginConnectActivity.this);
                SharePrefUtils.saveLoginFailTimes(AccountLoginConnectActivity.this, ++loginErrorTimes);
                // The counter is reset only on success. Example: four earlier failures are stored,
                // ++ makes 5, 5 is saved, and 5 >= 5 opens the forgot-password flow with type 2;
                // with three stored failures the count becomes 4 and the user goes back to login.
                if (loginErrorTimes >= 5) {
                    Intent intent = new Intent(AccountLoginConnectActivity.this, AccountInputPhoneActivity.class);
                    intent.putExtra("account", mAccount);
                    intent.putExtra("type", 2);
                    intent.putExtra("title", getResources().getString(R.string.title_forget_passwd));
                    startActivity(intent);
                    finish();
                } else {
                    goBacktoLogin(getResources().getString(R.string.phone_or_password_incorrect));
                }
            } else if (result == 2) {
                // Old password must be changed: the service is started so it survives the unbind,
                // then the modify-password screen replaces this one.
                startService(CORE_SERVICE_INTENT);
                Intent intent = new Intent(
                        AccountLoginConnectActivity.this,
                        ModifyPasswordActivity.class);
                intent.putExtra("title", getResources().getString(R.string.modify_password));
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Shared by both address requests through mIsReponsed on the application-wide address object.
     * The first success saves the JSON and reloads the address; failures are logged only while no
     * reply has succeeded.
     */
    private class RPCGetServerAddrListener implements JSONRPCCaller.OnRPCJsonRequestListener {
        @Override
        public void onRequestSuccess(String jsonString) {
            if (!JeApplication.mServerAddr.mIsReponsed) {
                JeApplication.mServerAddr.mIsReponsed = true;
                SharePrefUtils.saveServerAddr(AccountLoginConnectActivity.this, jsonString);
                JeApplication.mServerAddr.load(AccountLoginConnectActivity.this);
                JeLog.i(TAG, "ServerAddr: " + JeApplication.mServerAddr.toString());
            }
        }

        @Override
        public void onRequestFailed(JeJSONRPCException e) {
            if (!JeApplication.mServerAddr.mIsReponsed) {
                JeLog.e(TAG, e.getMessage());
            }
        }
    }

    private class RPCUserNameRequesterListener implements JSONRPCCaller.OnRPCJsonRequestListener {
        private String mPhoneNumber;
        private String mPassword;

        public RPCUserNameRequesterListener(String phoneNumber, String password) {
            this.mPhoneNumber = phoneNumber;
            this.mPassword = password;
        }

        /**
         * Maps the account status to an action: "normal" continues the login with the resolved
         * user id; "dimission", "inactive" and "lock" each return to login with their own message;
         * any other status returns with a general error.
         */
        @Override
        public void onRequestSuccess(String jsonString) {
            try {
                JSONObject jResult = new JSONObject(jsonString);
                // getString throws JSONException when a key is absent. That exception is caught
                // below, logged and treated as a general login error.
                final String userId = jResult.getString("username");
                String status = jResult.getString("status");
                Log.d(TAG, "username:[" + userId + "], status:[" + status + "]");
                // An empty username or status is treated as a general login error instead of
                // attempting a login.
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(status)) {
                    //error
                    goBacktoLogin(getResources().getString(R.string.login_error));
                } else {
                    if (status.equals("normal")) {
                        // The entered phone number is stored as the display name, while the
                        // resolved user id becomes the login name.
                        SharePrefUtils.saveShowNameToPreference(AccountLoginConnectActivity.this, mPhoneNumber);
                        login(userId, mPassword);
                    } else if (status.equals("dimission")) {
                        goBacktoLogin(getResources().getString(R.string.acc_dimission));
                    } else if (status.equals("inactive")) {
                        goBacktoLogin(getResources().getString(R.string.acc_inactive));
                    } else if (status.equals("lock")) {
                        goBacktoLogin(getResources().getString(R.string.acc_locked));
                    } else {
                        goBacktoLogin(getResources().getString(R.string.login_error));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                JeLog.e(TAG, "Request RPCSearchUserNameListener success, but return value is not correct.");
                goBacktoLogin(getResources().getString(R.string.login_error));
            }
        }

        @Override
        public void onRequestFailed(JeJSONRPCException e) {
            // Without connectivity, only the network settings dialog is shown and no failure is
            // counted. Each branch posts to the main looper, so the UI work and activity starts
            // run on the main thread whatever thread calls this method.
            if (!ConnectivityUtil.isConnected(AccountLoginConnectActivity.this)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.showNetworkCfgDialog(AccountLoginConnectActivity.this);
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the same counting and threshold as the wrong-input result in
                        // onPostExecute, so a failed lookup with a live network counts toward the
                        // five attempts.
                        int loginErrorTimes = SharePrefUtils.getLoginFailTimes(AccountLoginConnectActivity.this);
                        SharePrefUtils.saveLoginFailTimes(AccountLoginConnectActivity.this, ++loginErrorTimes);
                        if (loginErrorTimes >= 5) {
                            Intent intent = new Intent(AccountLoginConnectActivity.this, AccountInputPhoneActivity.class);
                            intent.putExtra("account", mAccount);
                            intent.putExtra("type", 2);
                            intent.putExtra("title", getResources().getString(R.string.title_forget_passwd));
                            startActivity(intent);
                            finish();
                        } else {
                            goBacktoLogin(getResources().getString(R.string.phone_or_password_incorrect));
                        }
                    }
                });
            }
        }
    }
}
