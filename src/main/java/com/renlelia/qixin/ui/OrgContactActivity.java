/*
 * Shows the contacts of one organization (tenement) whose id, name and super-admin id come from
 * the launching intent. onCreate only reads those extras and binds the core service. The action
 * bar, views, listeners, handler and the three fragments (department drawer, contact list, search)
 * are built in CoreServiceConnection once the service is connected, so every service field and
 * view is null before then. Organization-change callbacks from the service post message 250 to a
 * WeakHandler, which refreshes the department fragment. The header menu offers role-dependent
 * member actions and a manual update that runs CheckOrgVersionTask: check, download, parse, then
 * sync into the local database.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.DepartmentHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.Tenement;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.account.AccountVerifyPasswordActivity;
import com.renlelia.qixin.ui.fragment.DepartFragment;
import com.renlelia.qixin.ui.fragment.OrgContactfragment;
import com.renlelia.qixin.ui.fragment.SearchFragment;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.widget.JeSearchViewLayout;
import com.renlelia.qixin.ui.widget.SubMenuPopupWindow;
import com.renlelia.qixin.utils.DensityUtils;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.ViewUtils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * Acts as the hub for its fragments and the search bar: each listener interface it implements is a
 * callback those components use to ask the activity to switch panels, close the drawer or start a
 * version check.
 */
public class OrgContactActivity extends JeActivity implements
        View.OnClickListener,  WeakHandler.IHandler, DepartFragment.DepartmentListener,
        OrgContactfragment.OrgContactListener, SearchFragment.SearchListener,
        JeSearchViewLayout.JeSearchViewListener {
    public static final String TAG = OrgContactActivity.class.getSimpleName();
    /**
     * Passed to CheckOrgVersionTask: FOREGROUND shows a progress dialog and result toasts and asks
     * the server with request type 2, while BACKGROUND runs silently with request type 1.
     */
    public static final int ORG_UPDATE_BACKGROUND = 0;
    public static final int ORG_UPDATE_FOREGROUND = 1;
    
    /**
     * Request codes for the password-verification screen; onActivityResult finishes this activity
     * when either returns RESULT_OK.
     */
    public static final int REQUEST_DESTROY_TEAM = 1;
    public static final int REQUEST_EXIT_TEAM = 2;


    private View mHeadView;
    private TextView mHeadTitleText;
    private SlidingPaneLayout mSlidingPaneLayout;
    private FrameLayout mDepartFrameLayout;
    private FrameLayout mSearchFrameLayout;
    private FrameLayout mOrgContactFrameLayout;
    private JeSearchViewLayout mSearchLayout;
    private DepartFragment mDepartFragment;
    private OrgContactfragment mOrgContactfragment;
    private SearchFragment mSearchFragment;
    private WeakHandler mHandler;
    private MyNewOrgListener mNewOrgListener;
    private View mMenuView;

    
    /**
     * Filled from intent extras in onCreate, which replace these empty defaults with whatever
     * getStringExtra returns; mJid is set only after the service connects, and the menu compares
     * it with mSupperAdmin to choose its items.
     */
    private String mSupperAdmin = "";
    private String mTenementId = "";
    private String mTenementName = "";
    /**
     * Top department id of the tenement, looked up from the local database on service connect and
     * handed to the department and contact fragments.
     */
    private String mGid = "";
    private String mJid = "";
    /**
     * Holds only foreground update tasks, so a second manual update is refused while one is
     * pending; onPostExecute of a foreground task resets it to null.
     */
    private CheckOrgVersionTask mUpdateOrgTask = null;
    private Dialog mProgressDialog;
    /**
     * Kept in a field so the dialog's own button listener can reach and dismiss it.
     */
    private Dialog IKnowDialog;
    
    //service
    private static final Intent CORE_SERVICE_INTENT;
    /**
     * All four are null until onServiceConnected assigns them from the binder.
     */
    private ICoreService mCoreService;
    private IVcardManager mVcardManager;
    private INewOrgManager mNewOrgManager;
    private IXmppConnection mXmppConnection;
    
    static
    {
        // Explicit component intent, so the bind targets exactly the named service class in this
        // package.
        CORE_SERVICE_INTENT = new Intent();
        CORE_SERVICE_INTENT.setComponent(new ComponentName(
                        "com.renlelia.qixin",
                        "com.renlelia.qixin.CoreService"));
    }
    
    private final ServiceConnection mServiceConnection = new CoreServiceConnection();
    /**
     * Records bindService's return value so onDestroy unbinds only when the bind actually
     * succeeded.
     */
    private boolean mBinded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here but its views are not looked up until initViews runs from the
        // service connection.
        setContentView(R.layout.activity_contact_org);
        mTenementId = getIntent().getStringExtra("tenement_id");
        mSupperAdmin = getIntent().getStringExtra("tenement_superadmin");
        mTenementName = getIntent().getStringExtra("tenement_name");
        // BIND_AUTO_CREATE creates the service if it is not running; the rest of the screen setup
        // continues in CoreServiceConnection.onServiceConnected.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_AUTO_CREATE);

    }   
    @Override
    public void handleMessage(Message msg) {
        // 250 is what MyNewOrgListener posts; 5 leads to the same refresh. Both reach orgUpdate on
        // the handler's thread instead of the listener's calling thread.
        switch (msg.what) {
        case 5: 
            orgUpdate();
            break;
        case 250:// 组织变化，由监听器发出
            orgUpdate();
            break;
        default:
            break;
        }
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Inflated without a parent because the action bar adopts it as its custom view on the
        // next line.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
        actionBar.setCustomView(mHeadView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        enforceCustomViewMatchActionbar(mHeadView);

        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setTextSize(20);
        // The title is the tenement name taken from the intent extra.
        mHeadTitleText.setText(mTenementName);
        // The right-hand button is made visible here; onClick builds the popup menu for it.
        mMenuView = ViewUtils.findViewById(mHeadView, R.id.tab_right_btn);
        mMenuView.setVisibility(View.VISIBLE);
    }
    

    @Override
    protected void setListeners() {
        // Uses mNewOrgManager, mSearchLayout, mHeadView and mMenuView, so it must run after the
        // service is connected and after initActionBar and initViews. The three view listeners
        // after the registration call are set only if that call does not throw.
        try {
            // 注册监听
            mNewOrgListener = new MyNewOrgListener();
            mNewOrgManager.addNewOrgListener(mNewOrgListener);
            mSearchLayout.setSearchViewListener(this);
			mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
			mMenuView.setOnClickListener(this);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Left empty; the service-dependent setup is done in CoreServiceConnection instead.
     */
    @Override
    protected void initOnService() {
    }

    /**
     * None of its callbacks touch views directly: organization removal, a user leaving, and
     * general updates each post message 250 so that handleMessage refreshes on the handler's
     * thread. Gaining or losing admin rights on this tenement closes the screen.
     */
    private class MyNewOrgListener extends NewOrgListener {
        @Override
        public void onReceiveOrgRemove(String jid, String tid,
                String actualName, String adminJid, String adminName) throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = 250;
            msg.sendToTarget();
        }

        @Override
        public void onUserExitTenement(String tid, String jid) throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = 250;
            msg.sendToTarget();
        }

        @Override
        public void onAsAdmin(String tid) throws RemoteException {
            // An empty or null tid never matches, so events for other tenements are ignored.
            if (!TextUtils.isEmpty(tid) && tid.equals(mTenementId)) {
                finish();
            }
        }

        @Override
        public void onLoseAdmin(String tid) throws RemoteException {
            if (!TextUtils.isEmpty(tid) && tid.equals(mTenementId)) {
                finish();
            }
        }

        @Override
        public void onOrgUpdated() throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = 250;
            msg.sendToTarget();
        }
    }

    /**
     * Only the department fragment is refreshed; the contact list is not touched here.
     */
    public void orgUpdate() {
        if (mDepartFragment != null && mDepartFragment.isAdded()) { // a late event after the screen closed
            mDepartFragment.orgUpdate();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled verification, leaves the screen open.
        switch (requestCode) {
        case REQUEST_DESTROY_TEAM:// 销毁讨论组确认原先密码框
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
            break;
        case REQUEST_EXIT_TEAM:// 退出讨论组时确认原始密码框
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
            break;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed only when the manager exists, i.e. when the service had
        // connected before the screen was destroyed.
        if (mBinded) {
            unbindService(mServiceConnection);
        }
        try {
        	if (mNewOrgManager != null) {
        		mNewOrgManager.removeNewOrgListener(mNewOrgListener);
        	}
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews() {
        mSlidingPaneLayout = (SlidingPaneLayout) getViewById(R.id.slidingpanel_layout);
        mDepartFrameLayout = (FrameLayout) getViewById(R.id.department_fragment);
        mSearchFrameLayout = (FrameLayout) getViewById(R.id.search_fragment);
        mOrgContactFrameLayout = (FrameLayout) getViewById(R.id.orgcontact_fragment);
        mSearchLayout = (JeSearchViewLayout) getViewById(R.id.search_layout);
        //设置抽屉宽度
        ViewGroup.LayoutParams layoutParams = mDepartFrameLayout.getLayoutParams();
        int actualWith = DensityUtils.getScreenW(this) - DensityUtils.dip2px(this, 70);
        layoutParams.width = actualWith;
        mDepartFrameLayout.setLayoutParams(layoutParams);
        //阴暗渐变度为0
        mSlidingPaneLayout.setSliderFadeColor(0);
    }

    @Override
    public void onChangeDepartment() {
        // Closes the drawer after a department is picked so the contact list comes back into view.
        if (mSlidingPaneLayout != null) {
            mSlidingPaneLayout.closePane();
        }
    }

    @Override
    public void onCheckOrgVersion() {
        // Background checks requested by a fragment are not stored in mUpdateOrgTask, so they
        // neither block nor are blocked by a manual foreground update.
        new CheckOrgVersionTask(ORG_UPDATE_BACKGROUND).executeOnExecutor(Executors
                .newCachedThreadPool());
    }

    @Override
    public void onFinishSearch() {
        // Search frame and sliding pane are shown one at a time: ending the search hides the first
        // and restores the second.
        Utils.hideKeyBoard(this);
        mSearchFrameLayout.setVisibility(View.GONE);
        mSlidingPaneLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShowSearchView() {
        mSearchFrameLayout.setVisibility(View.VISIBLE);
        mSlidingPaneLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBeforeTextChanged() {
        // Null until the service connects and the fragments are created, so early text events are
        // dropped.
        if (mSearchFragment != null) {
            mSearchFragment.beforeSearch();
        }
    }

    @Override
    public void onAfterTextChanged(String input) {
        if (mSearchFragment != null) {
            mSearchFragment.startSearch(input);
        }
    }

    @Override
    public void onClearInput() {
        mSearchFrameLayout.setVisibility(View.GONE);
        mSlidingPaneLayout.setVisibility(View.VISIBLE);
        Utils.hideKeyBoard(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back: {
                Utils.hideKeyBoard(this);
                finish();
                break;
            }
            case R.id.tab_right_btn: {
                // A new popup is built on every click, so its items always reflect the current
                // role.
                final SubMenuPopupWindow popWindow = new SubMenuPopupWindow(OrgContactActivity.this);
                // Role-specific items are added only when IS_DYQX_VERSION is set; otherwise the
                // menu holds just the update item.
                if (JeApplication.IS_DYQX_VERSION) {
                    // The super admin gets "add member" and "destroy team"; any other user gets
                    // "exit team".
                    if (mSupperAdmin.equals(mJid)) {
                        popWindow.addSubMenuItem(getResources().getDrawable(R.drawable.icon_all_addfriend),
                                getResources().getString(R.string.sub_add_member),
                                new SubMenuPopupWindow.SubMenuClickListener() {
                                    @Override
                                    public void onClick() {
                                        MobclickAgent.onEvent(OrgContactActivity.this,
                                                "add_member");
                                        try {
                                            // Clears the shared pick list, then seeds it with
                                            // every jid already in this tenement before opening
                                            // the picker. If a remote call fails, the picker is
                                            // still launched with whatever list state results.
                                            mCoreService.getContactManager().getPickList()
                                                    .clearPickList();
                                            List<String> jids = PositionHelper
                                                    .getHelperInstance(OrgContactActivity.this)
                                                    .getJidsByTids(mTenementId);
                                            for (String jid : jids) {
                                                mCoreService.getContactManager().getPickList()
                                                        .addPickedContact(
                                                                new PickContact(jid, false));
                                            }
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        Intent intent = new Intent(OrgContactActivity.this,
                                                PickMemberActivity.class);
                                        intent.putExtra("pick_member_type", 304);
                                        intent.putExtra("tid", mTenementId);
                                        startActivity(intent);
                                    }
                                });
                        popWindow.addSubMenuItem(getResources().getDrawable(R.drawable.icon_all_creatteam_n),
                                getResources().getString(R.string.sub_destroy_team),
                                new SubMenuPopupWindow.SubMenuClickListener() {
                                    @Override
                                    public void onClick() {
                                        MobclickAgent.onEvent(OrgContactActivity.this,
                                                "destroy team");
                                        // Counts the tenement's contacts: more than one shows an
                                        // error dialog and destroys nothing; one or zero goes to
                                        // password verification, whose RESULT_OK finishes this
                                        // screen via REQUEST_DESTROY_TEAM.
                                        int tenementNum = ContactHelper.getHelperInstance(
                                                OrgContactActivity.this)
                                                .getContactCountByTid(mTenementId);
                                        if (tenementNum > 1) {
                                            // 不能解散
                                            IKnowDialog = DialogUtils
                                                    .showDeleteTenementErrorDialog(
                                                            OrgContactActivity.this,
                                                            new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    if (IKnowDialog != null
                                                                            && IKnowDialog
                                                                                    .isShowing()) {
                                                                        IKnowDialog.dismiss();
                                                                    }
                                                                }
                                                            });
                                        } else {
                                            Intent intent = new Intent(OrgContactActivity.this,
                                                    AccountVerifyPasswordActivity.class);
                                            intent.putExtra("tenementId", mTenementId);
                                            intent.putExtra("type", 5);
                                            startActivityForResult(intent, REQUEST_DESTROY_TEAM);
                                        }
                                    }
                                });

                    } else {
                        popWindow.addSubMenuItem(getResources().getDrawable(R.drawable.icon_all_creatteam_n),
                                getResources().getString(R.string.sub_exit_team),
                                new SubMenuPopupWindow.SubMenuClickListener() {
                                    @Override
                                    public void onClick() {
                                        MobclickAgent.onEvent(OrgContactActivity.this,
                                                "exit team");
                                        // Leaving needs no member check and goes straight to
                                        // password verification under REQUEST_EXIT_TEAM.
                                        Intent intent = new Intent(OrgContactActivity.this,
                                                AccountVerifyPasswordActivity.class);
                                        intent.putExtra("tenementId", mTenementId);
                                        intent.putExtra("type", 6);
                                        startActivityForResult(intent, REQUEST_EXIT_TEAM);
                                    }
                                });
                    }
                }

                popWindow.addSubMenuItem(getResources().getDrawable(R.drawable.icon_contact_update),
                        getResources().getString(R.string.orgupdate_setting),
                        new SubMenuPopupWindow.SubMenuClickListener() {
                            @Override
                            public void onClick() {
                                MobclickAgent.onEvent(OrgContactActivity.this, "update org");
                                // Starts a foreground update only when none is pending; the field
                                // is null again after a foreground task's onPostExecute.
                                if (mUpdateOrgTask == null || mUpdateOrgTask.isCancelled()) {
                                    mUpdateOrgTask = new CheckOrgVersionTask(ORG_UPDATE_FOREGROUND);
                                    mUpdateOrgTask.executeOnExecutor(Executors
                                            .newCachedThreadPool());
                                }
                            }
                        });
                // The x offset is the screen width minus the popup width, so the popup's right
                // edge lines up with the screen's, e.g. 1080 − 400 = 680px.
                int xoffInPixels = popWindow.getWidth();
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                popWindow.showAsDropDown(mHeadView, metric.widthPixels - xoffInPixels, 0);
                break;
            }
        }
    }

    /**
     * Runs the version check off the main thread and returns one of the UPDATE_ORG_* codes.
     * doInBackground publishes DOWNLOADING, PARSEING and SYNC as it moves through the chain, and
     * onProgressUpdate and onPostExecute act on them only for foreground tasks.
     */
    private class CheckOrgVersionTask extends AsyncTask<Void, Integer, Integer> {
        private static final int UPDATE_ORG_START = 0;
        private static final int UPDATE_ORG_CHECKING = 1;
        private static final int UPDATE_ORG_DOWNLOADING = 2;
        private static final int UPDATE_ORG_PARSEING = 3;
        private static final int UPDATE_ORG_SYNC = 4;
        private static final int UPDATE_ORG_FINISHED = 5;
        private static final int UPDATE_ORG_FAILED = 6;
        private static final int UPDATE_ORG_NO_RESPONE = 7;
        private int mType = UPDATE_ORG_START;

        /**
         * type is one of the activity's ORG_UPDATE_* values, not one of the UPDATE_ORG_* codes
         * below.
         */
        public CheckOrgVersionTask(int type) {
            this.mType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The key listener returns true for BACK, so the back key is consumed and cannot
            // dismiss the dialog while the update runs.
            if (mType == ORG_UPDATE_FOREGROUND) {
                mProgressDialog = DialogUtils.showDoingDialog(OrgContactActivity.this,
                        getResources().getString(R.string.checking_update),
                        getResources().getString(R.string.sending_request));
                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                });
            }
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            int result = UPDATE_ORG_START;
            // 1: 后台更新, 2: 前台更新
            int type = 1;
            // Foreground tasks send request type 2 to requireOrgDownLoadUrl; background tasks send
            // 1.
            if (mType == ORG_UPDATE_FOREGROUND) {
                type = 2;
            }
            try {
				// When offline, result stays UPDATE_ORG_START, which onPostExecute has no case
				// for, so a foreground task just dismisses its dialog without a toast.
				if (mXmppConnection.isConnected()) {// 不在线时不进行更新
				    //向xmpp服务器请求当前组织信息
				    mXmppConnection.getTenement(Tenement.TYPE_LOAD_DB);
				    //向服务器请求组织文件下载地址
				    String downloadUrl = mNewOrgManager.requireOrgDownLoadUrl(mTenementId, type);
				    if (!TextUtils.isEmpty(downloadUrl)) {
				        if (downloadUrl.equals("no_available_version")) {// 没有最新的可用的组织
				            TenementHelper.getHelperInstance(OrgContactActivity.this)
				                    .setTenementHasNewer(mTenementId, false);
				            mNewOrgManager.notifyOrgUpdated(mTenementId);
				            result = UPDATE_ORG_FINISHED;
				        } else {// 有新版本，开始下载
				            publishProgress(UPDATE_ORG_DOWNLOADING);
				            String fullLocalFileName = mNewOrgManager.downloadOrgFile(downloadUrl);
				            if (!TextUtils.isEmpty(fullLocalFileName)) {
				                // 已下载文件成功
				                publishProgress(UPDATE_ORG_PARSEING);
				                // 解析文件
				                if (mNewOrgManager.parseJsonFile(fullLocalFileName)) {
				                    // 存储到本地
				                    publishProgress(UPDATE_ORG_SYNC);
				                    // Only after a successful sync is the has-newer flag cleared
				                    // and the changed vCards for this tenement requested.
				                    mNewOrgManager.DataBaseSync();

				                    TenementHelper.getHelperInstance(OrgContactActivity.this)
				                            .setTenementHasNewer(mTenementId, false);
				                    mVcardManager.getChangedVCards("tenement", mTenementId,
				                            "version");
				                    result = UPDATE_ORG_FINISHED;
				                } else {// 解析失败
				                    result = UPDATE_ORG_FAILED;
				                }
				            } else {// 下载失败
				                result = UPDATE_ORG_FAILED;
				            }
				        }
				    } else {
				        result = UPDATE_ORG_NO_RESPONE;
				    }

				}
			} catch (RemoteException e) {
				// Any remote failure anywhere in the chain maps to FAILED.
				result = UPDATE_ORG_FAILED;
				e.printStackTrace();
			}
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only a foreground task with a visible dialog changes the tip text; background
            // progress is ignored.
            if (mType == ORG_UPDATE_FOREGROUND && mProgressDialog != null
                    && mProgressDialog.isShowing()) {
                switch (values[0]) {
                case UPDATE_ORG_CHECKING:
                    ((TextView) mProgressDialog.findViewById(R.id.tip))
                            .setText(R.string.sending_request);
                    break;
                case UPDATE_ORG_DOWNLOADING:
                    ((TextView) mProgressDialog.findViewById(R.id.tip))
                            .setText(R.string.org_update_downloading);
                    break;
                case UPDATE_ORG_PARSEING:
                    ((TextView) mProgressDialog.findViewById(R.id.tip))
                            .setText(R.string.org_update_parseing);
                    break;
                case UPDATE_ORG_SYNC:
                    ((TextView) mProgressDialog.findViewById(R.id.tip))
                            .setText(R.string.org_update_syncing);
                    break;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A background task produces no UI at all. A foreground one dismisses its dialog,
            // shows one toast per code (NO_RESPONE and FAILED share the same message), and
            // releases mUpdateOrgTask.
            if (mType == ORG_UPDATE_FOREGROUND) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                switch (result) {
                case UPDATE_ORG_NO_RESPONE:
                    Toast.makeText(OrgContactActivity.this,
                            R.string.check_update_error, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case UPDATE_ORG_FINISHED:
                    Toast.makeText(OrgContactActivity.this,
                            R.string.update_org_success, Toast.LENGTH_SHORT)
                            .show();
                    if (mOrgContactfragment != null) {
                        // After a successful manual update the contact fragment's stored
                        // department id is cleared.
                        mOrgContactfragment.clearDepartmentId();
                    }
                    break;
                case UPDATE_ORG_FAILED:
                    Toast.makeText(OrgContactActivity.this,
                            R.string.check_update_error, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                mUpdateOrgTask = null;
            }
        }
    }
    
    /**
     * Performs all screen setup once the binder arrives; the order of the steps below matters
     * because each one depends on the previous.
     */
    class CoreServiceConnection implements ServiceConnection {
        
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // Read from the local database before any remote call, so mGid is set even if the
            // service calls below throw.
            mGid = DepartmentHelper.getHelperInstance(OrgContactActivity.this).getTopDepartmentIdByTid(mTenementId);
            try {
                mCoreService = ICoreService.Stub.asInterface(service);
                mNewOrgManager = mCoreService.getNewOrgManager();
                mVcardManager = mCoreService.getVcardManager();
                mXmppConnection = mCoreService.getXmppConnection();
                // Bare XMPP user of this session, compared with mSupperAdmin when the menu is
                // built.
                mJid = mXmppConnection.getBareXmppUser();
            } catch (RemoteException rex) {
                rex.printStackTrace();
            }

            // These must run before setListeners, which uses mHeadView, mMenuView and
            // mSearchLayout set here.
            initActionBar();
            initViews();
            setListeners();

            // Created after setListeners, so the listener callbacks rely on it existing by the
            // time they post.
            mHandler = new WeakHandler(OrgContactActivity.this);

            mDepartFragment = DepartFragment.newInstance(mCoreService,mTenementId,mGid);
            mOrgContactfragment = OrgContactfragment.newInstance(mCoreService,mTenementId,mGid);
            mSearchFragment = SearchFragment.newInstance(mCoreService, mTenementId);

            // commitAllowingStateLoss is used because the connection can arrive after the activity
            // has saved its state, where a plain commit would throw IllegalStateException.
            getSupportFragmentManager().beginTransaction().add(R.id.department_fragment,
                    mDepartFragment, "departfragment").commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().add(R.id.orgcontact_fragment,
                    mOrgContactfragment, "orgContactfragment").commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().add(R.id.search_fragment,
                    mSearchFragment, "searchFragment").commitAllowingStateLoss();
        }

        /**
         * Left empty: a disconnect clears none of the service references and does not reset
         * mBinded.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    }

}
