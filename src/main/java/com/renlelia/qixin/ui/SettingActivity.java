/*
 * Implements the settings screen. It binds to the core service in onCreate and builds nothing
 * until the binder arrives. The connection callback then fetches the remote managers, sets up the
 * action bar, looks up the views and attaches the listeners, in that order. Switches write
 * straight to preferences, and rows open other screens or start one of two background tasks: an
 * organization-structure update (download, parse, sync) or a version check. Both tasks share one
 * progress dialog field that swallows the back key. Exit and logout go through a lazily built
 * bottom sheet that sets a flag and hands control to MainActivity.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ContactVsGroupHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.CallTimeLimit;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Tenement;
import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.IVersionManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.dialog.ServerSettingDialog;
import com.renlelia.qixin.ui.widget.JeRecyclerBottomSheetDialog;
import com.renlelia.qixin.ui.widget.switchbutton.SwitchButton;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 应用设置页面
 */
public class SettingActivity extends JeActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ServerSettingDialog.CallBack {
    /**
     * Log tag taken from the simple class name.
     */
    private static final String TAG = SettingActivity.class.getSimpleName();
    /**
     * Explicit intent naming the core service component. The static block below fills it once, and
     * onCreate reuses it for bindService.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();


    private RelativeLayout mSerSettingLayout;
    private RelativeLayout mAvailableMinuteLayout;
    private RelativeLayout mChetoutVersionSettingLayout;
    private RelativeLayout mDiagnosticsLayout;
    private RelativeLayout mDiagnosticsLayout2;
    private TextView mSerText;
    private TextView mAvailMin;
    private IConferenceManager mConferenceManager;
    private RelativeLayout mNewFeatureLayout;
    private ImageView mHasNewVersionView;
    private ImageView mHasNewOrgView;
    private TextView mCurrVersionText;
    private TextView mNewVersionText;
    private JeRecyclerBottomSheetDialog mExitDialog;
    private LinearLayout mMenuCancle;
    private LinearLayout mMenuExitConfirm;
    private LinearLayout mMenuLogoutConfirm;

    private ImageButton mShareButton;

    /**
     * Bare JID of the logged-in user, set in initOnService. Sharing uses it to look up the
     * nickname, and the org update uses it to count group memberships. It stays null if the remote
     * call fails.
     */
    private String mJid = null;

    /**
     * Dialog shared by CheckOrgVersionTask and CheckVersionTask. Each task's onPreExecute may
     * overwrite it, and each onPostExecute dismisses whatever it holds if it is showing.
     */
    private Dialog mProgressDialog;
    /**
     * Type codes for CheckVersionTask. Type 0 shows the progress dialog and the result alerts;
     * type 1 shows neither.
     */
    private int PASSIVE_UPDATE = 0;
    private int AUTO_UPDATE = 1;

    /**
     * Holds the running org-update task, or null. The click handler starts a new task only when
     * this is null or cancelled, and onPostExecute resets it to null.
     */
    private CheckOrgVersionTask mUpdateOrgTask = null;

    static {
        // for binding the core service
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
    }

    // invoke the functions in the CoreService with this interface object
    // which has been passed from the CoreService through the callback mechanism
    private ICoreService mCoreService;
    /**
     * The remote managers below come from the core service in initOnService, and any call on them
     * may throw RemoteException.
     */
    private INewOrgManager mNewOrgManager;
    private IVersionManager mVersionManager;
    private IXmppConnection mXmppConnection;

    /**
     * Its onServiceConnected drives the whole screen setup, so views exist only after binding
     * completes.
     */
    private final ServiceConnection mServiceConnection = new MyServiceConnection();

    /**
     * Created only when the layout is set. PreferenceListener posts view updates through it and
     * does nothing while it is null.
     */
    private Handler mHandler;
    /**
     * True only when bindService succeeded, so onDestroy unbinds just once and never unbinds a
     * connection that was not bound.
     */
    private boolean mBinded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the core service is not running, the user is sent to WelcomeActivity and this
        // screen finishes without setting its layout.
        if (!JeApplication.isCoreServiceRunning(this)) {
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_setting);
            mHandler = new Handler(Looper.getMainLooper());
        }
        // Binding is attempted in both branches. BIND_ADJUST_WITH_ACTIVITY ties the service's
        // importance to this activity's visibility. View setup happens later, in the connection
        // callback.
        mBinded = bindService(CORE_SERVICE_INTENT,
                mServiceConnection, BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void initOnService() {
        try {
            // Order matters: mJid needs mXmppConnection, which is fetched just before it. A
            // RemoteException skips the remaining assignments, leaving those fields null on the
            // first connection.
            mVersionManager = mCoreService.getVersionManager();
            mNewOrgManager = mCoreService.getNewOrgManager();
            mConferenceManager = mCoreService.getConferenceManager();
            mXmppConnection = mCoreService.getXmppConnection();
            // parseBareAddress drops the resource part, so "user@host/res" becomes "user@host".
            mJid = StringUtils.parseBareAddress(mXmppConnection.getXmppUser());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews() {
        // Runs from onServiceConnected after initOnService and initActionBar, so mCoreService is
        // already set here.
        mNewVersionText = (TextView) getViewById(R.id.new_version);
        mCurrVersionText = (TextView) getViewById(R.id.curr_version);
        mSerText = (TextView) getViewById(R.id.ser_text);
        mAvailMin = (TextView) getViewById(R.id.minute);
        mNewFeatureLayout = (RelativeLayout) getViewById(R.id.new_feature_layout);
        mHasNewVersionView = (ImageView) getViewById(R.id.version_upgrade_tip_img);
        mHasNewOrgView = (ImageView) getViewById(R.id.org_upgrade_tip_img);
        mSerSettingLayout = (RelativeLayout) getViewById(R.id.server_setting);
        mAvailableMinuteLayout = (RelativeLayout) getViewById(R.id.available_minute_setting);
        mChetoutVersionSettingLayout = (RelativeLayout) getViewById(R.id.chetout_version_setting);
        mDiagnosticsLayout = (RelativeLayout) getViewById(R.id.diagnostics_setting);
        mDiagnosticsLayout2 = (RelativeLayout) getViewById(R.id.diagnostics_setting2);
        mShareButton = (ImageButton) getViewById(R.id.share_button);
        // The organization red dot is shown when local tenement data marks any organization as
        // having a newer version.
        if (TenementHelper.getHelperInstance(this).hasAnyNewerOrg()) {
            mHasNewOrgView.setVisibility(View.VISIBLE);
        } else {
            mHasNewOrgView.setVisibility(View.GONE);
        }

        // The available-minutes row is hidden whenever JeApplication.IS_DYQX_VERSION is false.
        if (!JeApplication.IS_DYQX_VERSION) {
            mAvailableMinuteLayout.setVisibility(View.GONE);
        }

        // The stored version string is substituted into the new_version format string, for example
        // "2.1" fills its placeholder. Without a stored new version, the text and the red dot are
        // both hidden.
        if (SharePrefUtils.hasNewVersion(this)) {
            String newVerStr = SharePrefUtils.getNewVersion(this);
            String version = getResources().getString(R.string.new_version);
            newVerStr = String.format(version, newVerStr);
            mNewVersionText.setText(newVerStr);
            mHasNewVersionView.setVisibility(View.VISIBLE);
        } else {
            mNewVersionText.setText(getResources().getString(R.string.is_new_version));
            mNewVersionText.setVisibility(View.GONE);
            mHasNewVersionView.setVisibility(View.GONE);
        }

        // Non-cloud builds show the server row, preferring the stored internal IP and falling back
        // to the external one when the internal IP is empty. Cloud builds hide the server row and
        // swap the first diagnostics row for the second; both rows open DiagnosticsActivity.
        if (!JeApplication.CLOUD_VERSION) {
            mSerSettingLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(SharePrefUtils.getEimInIp(this))) {
                mSerText.setText(SharePrefUtils.getEimInIp(this));
            } else {
                mSerText.setText(SharePrefUtils.getEimOutIp(this));
            }
        } else {
            mSerSettingLayout.setVisibility(View.GONE);
            mDiagnosticsLayout.setVisibility(View.GONE);
            mDiagnosticsLayout2.setVisibility(View.VISIBLE);
        }
        try {
            StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // An enabled voice gateway hides the minutes row whatever the build flag says. Otherwise,
        // DYQX builds fetch the remaining minutes on a separate thread, because the remote call
        // blocks, and the result comes back through availMinHandler.
        if (PrefUtils.getIsVoiceGatawayEnabledFromPreferece(this)) {
            mAvailableMinuteLayout.setVisibility(View.GONE);
        } else if (JeApplication.IS_DYQX_VERSION) {
            new GetAvailMinThread().start();
        }

        // The displayed version comes from the package info with a "V" prefix, so versionName
        // "3.0" is shown as "V3.0" inside the current_version format.
        PackageManager pm = this.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionStr = getResources().getString(R.string.current_version);
        versionStr = String.format(versionStr, "V" + pi.versionName);
        mCurrVersionText.setText(versionStr);
        // initSwitchBtnStatus sets each switch's checked state before attaching the listeners, so
        // the initial setChecked calls do not trigger onCheckedChanged and write back to
        // preferences.
        initSwitchBtnStatus();
    }

    @Override
    protected void setListeners() {
        // The server row is clickable only outside cloud builds, matching its visibility. Both
        // diagnostics rows get listeners, though only one is visible.
        if (!JeApplication.CLOUD_VERSION) {
            mSerSettingLayout.setOnClickListener(this);
        }
        mDiagnosticsLayout.setOnClickListener(this);
        mDiagnosticsLayout2.setOnClickListener(this);
        mChetoutVersionSettingLayout.setOnClickListener(this);
        mNewFeatureLayout.setOnClickListener(this);
        getViewById(R.id.orgupdate_setting).setOnClickListener(this);
        getViewById(R.id.btn_exit).setOnClickListener(this);
        getViewById(R.id.share_layout).setOnClickListener(this);
        getViewById(R.id.new_feature_button).setOnClickListener(this);
        getViewById(R.id.feedback_button).setOnClickListener(this);
        getViewById(R.id.feedback_layout).setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        getViewById(R.id.promotion_platform).setOnClickListener(this);
        getViewById(R.id.promotion_button).setOnClickListener(this);
    }

    @Override
    protected void initActionBar() {
        // 使用自定义的ActionBar布局
        ActionBar actionBar = getSupportActionBar();
        // Inflated with no parent and installed as the custom action bar view with
        // DISPLAY_SHOW_CUSTOM.
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout2, null);
        actionBar.setCustomView(headView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        enforceCustomViewMatchActionbar(headView);
        // The back control is routed through onClick, whose tab_back case finishes the activity.
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
        ((TextView) headView.findViewById(R.id.titleText)).setText(R.string.sub_system_setting);
    }

    /**
     * 设置铃声、震动、在状态栏显示信息和键盘音开关的状态
     */
    void initSwitchBtnStatus() {
        ((SwitchButton) getViewById(R.id.voice_switch_btn)).setChecked(PrefUtils.getRing(this));
        ((SwitchButton) getViewById(R.id.vibrator_switch_btn)).setChecked(PrefUtils.getViberate(this));
        ((SwitchButton) getViewById(R.id.notify_show_msg_switch_btn)).setChecked(PrefUtils.getShowMsgContent(this));
        ((SwitchButton) getViewById(R.id.keyboard_sound_switch_btn)).setChecked(PrefUtils.getSoftphoneKeyboardSound(this));

        ((SwitchButton) getViewById(R.id.voice_switch_btn)).setOnCheckedChangeListener(this);
        ((SwitchButton) getViewById(R.id.vibrator_switch_btn)).setOnCheckedChangeListener(this);
        ((SwitchButton) getViewById(R.id.notify_show_msg_switch_btn)).setOnCheckedChangeListener(this);
        ((SwitchButton) getViewById(R.id.keyboard_sound_switch_btn)).setOnCheckedChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode:" + requestCode + ",resultCode:" + resultCode);
        // Only request code 100 is handled: RESULT_OK runs fallbackToLogin, and any other code or
        // result is ignored.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    fallbackToLogin();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each row and its icon button share a case, so tapping either one behaves the same.
        switch (v.getId()) {
            case R.id.promotion_platform:
            case R.id.promotion_button: {
                Intent intent = new Intent(this, CooperationPlatformActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tab_back:
                finish();
                break;
            case R.id.share_layout:
            case R.id.share_button:
                Intent promotionIntent = new Intent(this, RecommendActivity.class);
                // The nickname is looked up by mJid and passed to RecommendActivity as the "name"
                // extra.
                String name = VcardHelper.getHelperInstance(this).getNickNameByJid(mJid);
                promotionIntent.putExtra("name", name);
                startActivity(promotionIntent);
                break;
            case R.id.new_feature_layout:
            case R.id.new_feature_button:
                // The guide address comes from the general config key. When that key is empty, a
                // built-in default is used instead.
                String url = SharePrefUtils.getGeneralConfig(this, "client.guice.url");
                Intent newFeatureIntent = new Intent(this, WebViewActivity.class);
                if (TextUtils.isEmpty(url)) {
                    url = "http://www.product.example/m/guide.html ";
                }
                newFeatureIntent.putExtra("url", url);
                startActivity(newFeatureIntent);
                break;
            case R.id.orgupdate_setting:
                // Repeated taps while an update runs are ignored, because the field stays non-null
                // until onPostExecute clears it. Each start uses a new cached thread pool.
                if (mUpdateOrgTask == null || mUpdateOrgTask.isCancelled()) {
                    mUpdateOrgTask = new CheckOrgVersionTask();
                    mUpdateOrgTask.executeOnExecutor(Executors.newCachedThreadPool(), new Void[]{});
                }
                break;
            case R.id.chetout_version_setting:
                // From this row the check is always passive, so it shows the progress dialog and a
                // result alert. There is no guard here against several concurrent checks.
                new CheckVersionTask(PASSIVE_UPDATE).executeOnExecutor(Executors.newCachedThreadPool(), new Void[]{});
                break;
            case R.id.server_setting:
                // The dialog is shown as a fragment tagged "ServerSettingDialog", with false as
                // its flag and the accent colour.
                ServerSettingDialog serverSettingDialog = ServerSettingDialog.create(false, getResources().getColor(R.color.colorAccent));
                serverSettingDialog.show(getSupportFragmentManager(), "ServerSettingDialog");
                break;
            case R.id.diagnostics_setting:
                Intent i = new Intent(this, DiagnosticsActivity.class);
                startActivity(i);
                break;
            case R.id.diagnostics_setting2:
                Intent i2 = new Intent(this, DiagnosticsActivity.class);
                startActivity(i2);
                break;
            case R.id.btn_exit:
                // The bottom sheet is built on the first tap and reused afterwards.
                if (mExitDialog == null) {
                    initSheetDialog();
                }
                mExitDialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * The click listener switches on adapter positions: 0 is exit, 2 is logout and 4 is cancel,
     * while the separators sit at 1 and 3. Adding or reordering items means updating that switch.
     */
    private void initSheetDialog() {
        List<JeRecyclerBottomSheetDialog.BaseMenuItem> menuList = new ArrayList<>();
        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createRemarkableTextMenuItem(R.string.exit_app, R.color.signature_color,
                R.string.exit_app_info, R.drawable.icon_shutdown_n));
        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createSeparateMenuItem());
        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createRemarkableTextMenuItem(R.string.logout, R.color.signature_color,
                R.string.logout_app, R.drawable.icon_contactaction_n));
        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createWideSeparateMenuItem());
        menuList.add(JeRecyclerBottomSheetDialog.MenuFactory.createTextMenuItem(R.string.cancel, R.color.tips_red));

        JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener clickListener = new JeRecyclerBottomSheetDialog.BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Every handled position first dismisses the sheet if it is showing, so it does
                // not stay over the next screen.
                switch (position) {
                    case 0: {
                        if (mExitDialog != null && mExitDialog.isShowing()) {
                            mExitDialog.dismiss();
                        }
                        fallbackToExit();
                    }
                    break;

                    case 2: {
                        if (mExitDialog != null && mExitDialog.isShowing()) {
                            mExitDialog.dismiss();
                        }
                        fallbackToLogin();
                    }
                    break;
                    case 4: {
                        if (mExitDialog != null && mExitDialog.isShowing()) {
                            mExitDialog.dismiss();
                        }
                    }
                    break;
                    default:
                        // Any position other than 0, 2 or 4 throws.
                        throw new IllegalArgumentException("no such type");
                }
            }
        };
        // The dialog is created after the listener exists, and the adapter binds the menu list and
        // the listener together.
        mExitDialog = new JeRecyclerBottomSheetDialog(this);
        JeRecyclerBottomSheetDialog.BottomSheetAdapter adapter = new JeRecyclerBottomSheetDialog.BottomSheetAdapter<>(this, menuList, clickListener);
        mExitDialog.setAdapter(adapter);
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
        // Each switch writes its own preference as soon as it changes, and unknown ids are
        // ignored.
        switch (arg0.getId()) {
            case R.id.voice_switch_btn:
                PrefUtils.setRing(this, isChecked);
                break;
            case R.id.vibrator_switch_btn:
                PrefUtils.setViberate(this, isChecked);
                break;
            case R.id.notify_show_msg_switch_btn:
                PrefUtils.setShowMsgContent(this, isChecked);
                break;
            case R.id.keyboard_sound_switch_btn:
                PrefUtils.setSoftphoneKeyboardSound(this, isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding only when bound, then clearing the flag, keeps a repeated call from unbinding
        // twice.
        if (mBinded) {
            unbindService(mServiceConnection);
            mBinded = false;
        }
        JeLog.d(TAG, "onDestory");
    }

    /**
     * Built during activity construction on the main thread, so handleMessage can touch views.
     * Only messages with arg1 == 1 are handled; they carry a CallTimeLimit or null.
     */
    private Handler availMinHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case 1:
                    CallTimeLimit callTimeLimit = (CallTimeLimit) msg.obj;
                    // A null result or disabled local calling shows acquire_error. Otherwise the
                    // minute count is followed by the minute string, so 120 shows as "120" plus
                    // that text.
                    if (callTimeLimit != null && callTimeLimit.isLocalCallEnable()) {
                        mAvailMin.setText(callTimeLimit.getLocalCallMin() + SettingActivity.this.getResources().getString(R.string.minute));
                    } else {
                        mAvailMin.setText(SettingActivity.this.getResources().getString(R.string.acquire_error));
                    }
                    break;
            }
        }
    };

    private class GetAvailMinThread extends Thread {
        @Override
        public void run() {
            try {
                // This blocking remote call runs off the UI thread. On RemoteException no message
                // is sent, so the label keeps its layout text.
                CallTimeLimit callTimeLimit = mConferenceManager.checkAvailMinute();
                Message msg = availMinHandler.obtainMessage();
                msg.arg1 = 1;
                msg.obj = callTimeLimit;
                availMinHandler.sendMessage(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void fallbackToExit() {
        // Saves the exit flag, opens MainActivity with the "fallback_to_exit" extra and finishes
        // this screen.
        SharePrefUtils.saveExitFlagPreferece(SettingActivity.this, true);
        Intent intent = new Intent(SettingActivity.this, MainActivity.class);
        intent.putExtra("fallback_to_exit", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void fallbackToLogin() {
        // Clears the saved password and sets the logout flag before opening MainActivity with the
        // "fallback_to_login" extra, then finishes this screen.
        SharePrefUtils.clearPasswordPreferece(this);
        SharePrefUtils.saveLogoutFlagPreferece(SettingActivity.this, true);
        Intent intent = new Intent(SettingActivity.this, MainActivity.class);
        intent.putExtra("fallback_to_login", true);
        startActivity(intent);
        finish();
    }

    /**
     * 更新组织架构
     */
    private class CheckOrgVersionTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * These stage codes serve both as progress values (2 to 4 are published) and as task
         * results (0 and 5 to 8 are returned).
         */
        private static final int UPDATE_ORG_START = 0;
        private static final int UPDATE_ORG_CHECKING = 1;
        private static final int UPDATE_ORG_DOWNLOADING = 2;
        private static final int UPDATE_ORG_PARSEING = 3;
        private static final int UPDATE_ORG_SYNC = 4;
        private static final int UPDATE_ORG_FINISHED = 5;
        private static final int UPDATE_ORG_FAILED = 6;
        private static final int UPDATE_ORG_NO_RESPONE = 7;
        private static final int UPDATE_USER_NOT_IN_ORG = 8;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The key listener returns true for the back key, consuming it so the dialog stays up
            // while the task runs. Other keys pass through.
            mProgressDialog = DialogUtils.showDoingDialog(SettingActivity.this,
                    getResources().getString(R.string.checking_update),
                    getResources().getString(R.string.sending_request));
            mProgressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return KeyEvent.KEYCODE_BACK == keyCode;
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // The result starts at UPDATE_ORG_START. It is returned unchanged when XMPP is
            // disconnected, and then onPostExecute only dismisses the dialog, with no toast.
            int result = UPDATE_ORG_START;

            try {
                if (mXmppConnection.isConnected()) {
                    // Tenement data is loaded from the database before counting. A membership
                    // count of zero or less for mJid means the user belongs to no organization, so
                    // the task stops.
                    mXmppConnection.getTenement(Tenement.TYPE_LOAD_DB);
                    int count = ContactVsGroupHelper.getHelperInstance(SettingActivity.this).getCountByJid(mJid);
                    if (count <= 0) {
                        return UPDATE_USER_NOT_IN_ORG;
                    }
                    // The server answers with a download address, the literal
                    // "no_available_version", or an empty value. An empty value gives NO_RESPONE.
                    // The literal marks every tenement as current and finishes.
                    String downloadUrl = mNewOrgManager.requireOrgDownLoadUrl(null, 2);
                    if (!TextUtils.isEmpty(downloadUrl)) {
                        if (downloadUrl.equals("no_available_version")) {
                            TenementHelper.getHelperInstance(SettingActivity.this).setAllTenementHasNoNewer();
                            return UPDATE_ORG_FINISHED;
                        } else {
                            // Each step publishes its stage before running, so the dialog text
                            // changes ahead of the blocking call. An empty local file name or a
                            // failed parse ends in FAILED.
                            this.publishProgress(UPDATE_ORG_DOWNLOADING);
                            String fullLocalFileName = mNewOrgManager.downloadOrgFile(downloadUrl);
                            if (!TextUtils.isEmpty(fullLocalFileName)) {
                                this.publishProgress(UPDATE_ORG_PARSEING);
                                if (mNewOrgManager.parseJsonFile(fullLocalFileName)) {
                                    this.publishProgress(UPDATE_ORG_SYNC);
                                    mNewOrgManager.DataBaseSync();
                                    // After the sync, all tenements are marked as having no newer
                                    // version, which is the state the red dot reads.
                                    TenementHelper.getHelperInstance(SettingActivity.this).setAllTenementHasNoNewer();
                                    return UPDATE_ORG_FINISHED;
                                } else {
                                    return UPDATE_ORG_FAILED;
                                }
                            } else {
                                return UPDATE_ORG_FAILED;
                            }
                        }
                    } else {
                        return UPDATE_ORG_NO_RESPONE;
                    }
                }
            } catch (RemoteException e) {
                // A RemoteException at any step, including one after progress was published, turns
                // into FAILED.
                e.printStackTrace();
                result = UPDATE_ORG_FAILED;
            }
            return result;
        }

        /**
         * 更新进度提示文字
         */
        protected void onProgressUpdate(Integer... values) {
            TextView tipTextView;
            // Text changes only while the dialog is showing, and only the tip view inside it is
            // updated. Terminal codes do nothing here because onPostExecute handles them.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                switch (values[0]) {
                    case UPDATE_ORG_START:
                        break;

                    case UPDATE_ORG_CHECKING:
                        tipTextView = (TextView) mProgressDialog.findViewById(R.id.tip);
                        tipTextView.setText(R.string.sending_request);
                        break;

                    case UPDATE_ORG_DOWNLOADING:
                        tipTextView = (TextView) mProgressDialog.findViewById(R.id.tip);
                        tipTextView.setText(R.string.org_update_downloading);
                        break;

                    case UPDATE_ORG_PARSEING:
                        tipTextView = (TextView) mProgressDialog.findViewById(R.id.tip);
                        tipTextView.setText(R.string.org_update_parseing);
                        break;

                    case UPDATE_ORG_SYNC:
                        tipTextView = (TextView) mProgressDialog.findViewById(R.id.tip);
                        tipTextView.setText(R.string.org_update_syncing);
                        break;

                    case UPDATE_ORG_FINISHED: {
                        break;
                    }
                    case UPDATE_ORG_FAILED: {
                        break;
                    }

                    case UPDATE_USER_NOT_IN_ORG:
                        break;

                }
            }
        }

        /**
         * 显示更新结果
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any result is shown, whatever the outcome.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // FINISHED and USER_NOT_IN_ORG hide the red dot. NO_RESPONE and FAILED show it again
            // only if some organization is still marked newer, and then toast an error.
            switch (result) {
                case UPDATE_USER_NOT_IN_ORG:
                    mHasNewOrgView.setVisibility(View.GONE);
                    Toast.makeText(SettingActivity.this, R.string.str_function_limitted, Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_ORG_NO_RESPONE:
                    if (TenementHelper.getHelperInstance(SettingActivity.this).hasAnyNewerOrg()) {
                        mHasNewOrgView.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(SettingActivity.this, R.string.check_update_error, Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_ORG_FAILED:
                    if (TenementHelper.getHelperInstance(SettingActivity.this).hasAnyNewerOrg()) {
                        mHasNewOrgView.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(SettingActivity.this, R.string.check_update_error, Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_ORG_FINISHED:
                    mHasNewOrgView.setVisibility(View.GONE);
                    Toast.makeText(SettingActivity.this, R.string.update_org_success, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
            // Clearing the field lets the next tap on the org-update row start a fresh task.
            mUpdateOrgTask = null;
        }
    }

    class CheckVersionTask extends AsyncTask<Void, Void, Version> {

        /**
         * Either PASSIVE_UPDATE or AUTO_UPDATE; it controls the dialog and the alerts.
         */
        int type = 0;

        public CheckVersionTask(int type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only passive checks show the progress dialog. Auto checks leave mProgressDialog as
            // it is.
            if (type == PASSIVE_UPDATE) {
                mProgressDialog = DialogUtils.showDoingDialog(SettingActivity.this,
                        getResources().getString(R.string.checking_update),
                        getResources().getString(R.string.sending_request));
                mProgressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return KeyEvent.KEYCODE_BACK == keyCode;
                    }
                });
            }
        }

        @Override
        protected Version doInBackground(Void... params) {
            Version serverQiXinVersion = null;
            try {
                // Stays null on RemoteException, which onPostExecute reports as a check error.
                serverQiXinVersion = mVersionManager.checkVersion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return serverQiXinVersion;
        }

        @Override
        protected void onPostExecute(Version result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Auto checks show nothing. For passive checks, whether a new version exists is read
            // from the stored preference rather than from result; result supplies only the version
            // string and the alert content.
            if (type != AUTO_UPDATE) {
                if (result != null) {
                    if (SharePrefUtils.hasNewVersion(SettingActivity.this)) {
                        mNewVersionText.setText(String.format(getResources().getString(
                                R.string.new_version), result.getVersionStr()));
                        mNewVersionText.setVisibility(View.VISIBLE);
                        mHasNewVersionView.setVisibility(View.VISIBLE);
                        DialogUtils.showHasNewVerAlert(SettingActivity.this, result, null);
                    } else {
                        mNewVersionText.setVisibility(View.GONE);
                        mHasNewVersionView.setVisibility(View.GONE);
                        DialogUtils.showNoNewVerAlert(SettingActivity.this);
                    }
                } else {
                    DialogUtils.showCommonDialog(SettingActivity.this,
                            getResources().getString(R.string.check_update_error), null);
                }
            }
        }
    }

    /**
     * 与服务同步
     */
    private final class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in a proxy. The setup order matters: the managers come first
            // because initViews calls mCoreService, and the listeners come last because they need
            // the views found by initViews.
            mCoreService = ICoreService.Stub.asInterface(service);
            initOnService();
            initActionBar();
            initViews();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Reacts only to the "has_new_org" key, and only when mHandler exists. The view change is
     * posted to that main-looper handler.
     */
    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        public PreferenceListener() {

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (mHandler != null) {
                if (key.equals("has_new_org")) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Re-reads the tenement state instead of using the preference value.
                            // The null checks cover the period before initViews has run.
                            if (TenementHelper.getHelperInstance(SettingActivity.this).hasAnyNewerOrg()) {
                                if (mHasNewOrgView != null) {
                                    mHasNewOrgView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (mHasNewOrgView != null) {
                                    mHasNewOrgView.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }

        }
    }
}
