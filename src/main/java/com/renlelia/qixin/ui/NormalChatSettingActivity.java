/*
 * Shows the settings screen for a one-to-one chat with the address passed in the intent extra
 * "participant". If the core service is not running or reports it is not started, the user is sent
 * to WelcomeActivity; otherwise the activity binds to it and runs initOnService, initActionBar,
 * initViews and initEvents in that order, each calling the next. The screen offers a member grid,
 * a pin switch stored as a session priority, a frequent-contact switch applied through the remote
 * top-contact manager and mirrored in preferences, file exchange, history clearing, session
 * deletion and fetching archived messages. Blocking remote calls run in AsyncTasks whose results
 * are applied on the UI thread. The inherited flag isDoAsynTask is lowered while the
 * frequent-contact switch is changed from code, so those changes do not start another task.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import android.support.v7.app.ActionBar;
import com.renlelia.qixin.AbsChatActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Member;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ITopContactManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.MemberGridAdapter;
import com.renlelia.qixin.ui.dialog.ModifyConfirmDialog;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 单聊会话信息Activity
 */
public class NormalChatSettingActivity extends AbsChatActivity {

    private final static String TAG = NormalChatSettingActivity.class
            .getSimpleName();

    /**
     * Remote interface to the core service, assigned in onServiceConnected; the three managers
     * below are fetched from it in initOnService and stay null until then.
     */
    private ICoreService mCoreService;
    private ITopContactManager mTopContactManager;
    private IContactManager mContactManager;
    private IXmppConnection mXmppConnection;

    /**
     * Shown by FecthMsgAsyncTask in onPreExecute while archived messages download and dismissed in
     * its onPostExecute.
     */
    private Dialog mProgressDialog;

    /**
     * Created in initOnService; holds the session priority behind the pin switch, where a priority
     * above 0 means pinned.
     */
    private SessionHelper mSessionHelper;

    /**
     * Explicit intent naming the core service component, built once when the class loads and
     * reused for the bind in onCreate.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    // view
    private TextView mMemberCount;
    private TextView mChatSetting;

    private GridView mGridView;
    private Button mDelMessageBtn;
    private Button mDelSessionBtn;
    private ToggleButton mSetTopSwitchBtn;
    private ToggleButton mTopContactSwitchBtn;
    private RelativeLayout mFileExchangeLayout;
    private View mFileExchangeBtn;
    
    private RelativeLayout mFetchMsgLaout;
    // 删除dialog
    private Dialog mDeleteDialog;

    /**
     * Inflated once in initViews and shown inside mDeleteDialog; its cancel and confirm rows are
     * handled in onClick.
     */
    private View mDeleteMenuView;
    private LinearLayout mMenuExitCancle, mMenuExitConfirm;
    private TextView mDeleteSessionText;

    /**
     * Addresses behind the member grid; initViews adds only mParticipant, and the member-card
     * click reads this list by grid position.
     */
    private List<String> mJidLists = new ArrayList<String>();

    private String mParticipant;

    private final ServiceConnection mServConn = new MyServiceConnection();

    /**
     * True only when bindService succeeded, so clearObjects unbinds once and only a connection
     * that was actually made.
     */
    private boolean mBinded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called");
        // Without a running core service there is nothing to bind to, so the activity finishes
        // without setting a layout.
        if (!JeApplication.isCoreServiceRunning(this)) {
            // 服务没启动，则回到欢迎页
            Intent i = new Intent(NormalChatSettingActivity.this, WelcomeActivity.class);
            startActivity(i);
            finish();
        } else {
            // 如果服务启动则直接连接
            setContentView(R.layout.activity_normal_chat_setting);
            // Binding completes asynchronously, so all further setup waits for onServiceConnected;
            // the returned flag tells clearObjects whether to unbind.
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, 128);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking, paired with the onPause call below.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private final class MyServiceConnection implements ServiceConnection {
        public MyServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "MyServiceConnection called");
            // 服务已经连接
            mCoreService = ICoreService.Stub.asInterface(service);

            try {
                // A bound service that is not started cannot supply the managers, so the user
                // returns to the welcome screen; a RemoteException from this check is only logged
                // and setup continues.
                if (!mCoreService.isStarted()) {
                    // 服务绑定成功,但没启动
                    startActivity(new Intent(NormalChatSettingActivity.this, WelcomeActivity.class));
                    finish();
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Starts the setup chain; every later step assumes mCoreService is set.
            initOnService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Override
    protected void initOnService() {
        try {
            // The participant's address is read here rather than in onCreate, so it is set just
            // before the views that use it are built.
            mParticipant = getIntent().getStringExtra("participant");
            mSessionHelper = new SessionHelper(this);
            // If one of these remote calls throws, the managers after it stay null, yet
            // initActionBar still runs.
            mContactManager = mCoreService.getContactManager();
            mTopContactManager = mCoreService.getTopContactManager();
            mXmppConnection = mCoreService.getXmppConnection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Must run before initEvents, because initActionBar assigns the inherited mBackBtn that
        // initEvents registers a click listener on.
        initActionBar();
    }

    @Override
    protected void initViews() {
        // Lowered for the duration of view setup and raised again just before initEvents.
        isDoAsynTask = false;
        // Inflated without a parent because the view is only attached later, inside the dialog
        // built in onClick.
        mDeleteMenuView = LayoutInflater.from(this).inflate(
                R.layout.exit_session_menu_layout, null);

        mMenuExitCancle = (LinearLayout) mDeleteMenuView.findViewById(R.id.menu_cancel);
        mMenuExitConfirm = (LinearLayout) mDeleteMenuView.findViewById(R.id.menu_comfirm);
        mFetchMsgLaout = (RelativeLayout) findViewById(R.id.fetch_message_laout);
        mDeleteSessionText = (TextView) mDeleteMenuView.findViewById(R.id.comfirm_text);
        mDeleteSessionText.setText(getResources().getString(R.string.delete_session));

        mGridView = (GridView) findViewById(R.id.gridview);
        mDelMessageBtn = (Button) findViewById(R.id.btn_del_message);
        mDelSessionBtn = (Button) findViewById(R.id.btn_del_session);
        mFileExchangeLayout = (RelativeLayout) findViewById(R.id.file_sent_recved_layout);
        mFileExchangeBtn = (View) findViewById(R.id.file_sent_recved_button);
        mSetTopSwitchBtn = (ToggleButton) findViewById(R.id.set_top_switch_btn);
        mTopContactSwitchBtn = (ToggleButton) findViewById(R.id.add_topcontact_switch_btn);

        // 初始化MembGridAdapter
        mJidLists.add(mParticipant);
        mMemberGridAdapter = new MemberGridAdapter(this, mJidLists, mCoreService, mParticipant);
        mGridView.setAdapter(mMemberGridAdapter);

        // 初始化switch状态
        mSetTopSwitchBtn.setChecked((mSessionHelper.getSessionPriority(mParticipant) > 0));
        // Reads the flag that updateSwitchStatus stores after each add or remove.
        mTopContactSwitchBtn.setChecked(PrefUtils.getTopContactFlag(this, mParticipant));
        
        isDoAsynTask = true;
        initEvents();
    }

    @Override
    protected void initEvents() {
        // The activity handles both switches and every click through its own onCheckedChanged and
        // onClick.
        mSetTopSwitchBtn.setOnCheckedChangeListener(this);
        mTopContactSwitchBtn.setOnCheckedChangeListener(this);
        mDelMessageBtn.setOnClickListener(this);
        mDelSessionBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mMenuExitCancle.setOnClickListener(this);
        mMenuExitConfirm.setOnClickListener(this);
        mFetchMsgLaout.setOnClickListener(this);
        mFileExchangeBtn.setOnClickListener(this);
        mFileExchangeLayout.setOnClickListener(this);
        
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                // 点击了 GridView
                if (mMemberGridAdapter != null) {
                    // What was tapped is decided by the adapter's member list; a member whose
                    // address is the string "add_btn" is the add entry.
                    String jid = ((Member) mMemberGridAdapter.getMembers().get(position)).getJid();
                    try {
                        if (jid.equals("add_btn")) {
                            // 添加群成员
                            if (mContactManager.getContact(mParticipant) == null) {
                                Toast.makeText(NormalChatSettingActivity.this,
                                        getResources().getString(R.string.not_permission), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            
                            // The picker starts with the participant and the user's own bare
                            // address already chosen, e.g. "me@host/phone" becomes "me@host".
                            String[] pickJids = new String[] {
                                    mParticipant,
                                    StringUtils.parseBareAddress(mXmppConnection.getXmppUser()) };
                            // Earlier picks are cleared first so only these two addresses are
                            // preset.
                            mContactManager.clearPickInRoom();
                            mContactManager.setRoomPickVcard(pickJids);
                            String nickName = "";
                            // The user's display name is looked up with the full address; if no
                            // contact is found the name passed to the picker stays empty.
                            Contact admin = mContactManager.getContact(mXmppConnection.getXmppUser());
                            if (admin != null) {
                                nickName = admin.getName();
                            }
                            Intent pickMemberIntent = new Intent(
                                    NormalChatSettingActivity.this,
                                    PickMemberActivity.class);
                            pickMemberIntent.putExtra("pick_member_type", 302);
                            pickMemberIntent.putExtra("admin_name", nickName);
                            
                            pickMemberIntent.putExtra("jid", pickJids[1]);
                            startActivity(pickMemberIntent);
                            // Returning here keeps the add entry from also opening a member card.
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // 查看成员 
                    try {
                        // 是否自己的名片
                        if (StringUtils.parseBareAddress(mJidLists.get(position))
                                .equals(StringUtils.parseBareAddress(mXmppConnection
                                                .getXmppUser()))) {
                            Utils.startVcard(NormalChatSettingActivity.this,
                                    EditMyProfileActivity.class, mJidLists
                                            .get(position));
                        } else
                            Utils.startVcard(NormalChatSettingActivity.this,
                                    OfficeVcardActivity.class, mJidLists
                                            .get(position));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void initActionBar() {
        // Custom action bar with a back button and a title; the member count is hidden since this
        // chat has a single participant.
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout5, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(headView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mBackBtn = headView.findViewById(R.id.tab_back);
        mMemberCount = (TextView) headView.findViewById(R.id.member_count_title);
        mChatSetting = (TextView) headView.findViewById(R.id.chat_setting_title);
        mChatSetting.setText(getResources().getString(R.string.session_setting));
        mMemberCount.setVisibility(View.GONE);
        // Views are built only after mBackBtn exists, which initEvents relies on.
        initViews();
    }

    @Override
    protected void clearObjects() {
        // Unbinds only when the bind succeeded, and clears the flag so a second call does nothing.
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
        // mJidLists is null after this, so nothing may read it once clearObjects has run.
        mMemberGridAdapter = null;

        mJidLists.clear();
        mJidLists = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tab_back: // 返回
            finish();
            break;
        case R.id.fetch_message_laout:
            // The arguments are not read.
            new FecthMsgAsyncTask().execute(new String[] {null,null,null});
            break;
        // The row and its button both open the file exchange screen with the participant's address
        // and the names VcardHelper finds for it.
        case R.id.file_sent_recved_layout:
        case R.id.file_sent_recved_button:
        {
            VcardHelper vcardHelper = new VcardHelper(this);

            Intent intent = new Intent(this, FileExchangeActivity.class);
            intent.putExtra("participant", mParticipant);
            intent.putExtra("ch_name", vcardHelper.getNickNameByJid(mParticipant));
            intent.putExtra("eng_name", vcardHelper.getEngNameByJid(mParticipant));
            startActivity(intent);
        }
            break;
        case R.id.btn_del_message: // 清空聊天记录
            // The type "del_message" is handed back to onConfirm by the dialog's listener when the
            // user confirms.
            final ModifyConfirmDialog delMsgDialog = new ModifyConfirmDialog(
                    this);
            delMsgDialog.setTitle(getResources().getString(
                    R.string.delete_message));
            delMsgDialog.setTip(getResources().getString(
                    R.string.dialog_del_message));
            delMsgDialog.setType("del_message");
            delMsgDialog.setOnModifyConfirmDialogClickListener(this);
            delMsgDialog.show();
            break;
        
        case R.id.btn_del_session:
            // Built on the first tap and reused afterwards, always around the same
            // mDeleteMenuView.
            if (mDeleteDialog == null) {
                mDeleteDialog = Utils.getMenuDialog(this, mDeleteMenuView);
            }
            mDeleteDialog.show();
            break;
        case R.id.menu_cancel:
            if (mDeleteDialog != null && mDeleteDialog.isShowing())
                mDeleteDialog.dismiss();

            break;
        // Confirming closes the menu, opens ChatActivity with "delete_session" set to true and
        // finishes this screen.
        case R.id.menu_comfirm:
            if (mDeleteDialog != null && mDeleteDialog.isShowing())
                mDeleteDialog.dismiss();
            Intent intent = new Intent(NormalChatSettingActivity.this, ChatActivity.class);
            intent.putExtra("delete_session", true);
            startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.add_topcontact_switch_btn:
            // Only user taps start a task: updateSwitchStatus lowers isDoAsynTask while it sets
            // this switch from code, so its own setChecked is ignored here.
            if (isDoAsynTask) {
                if (isChecked) {
                    TopContactManageAsyncTask task = new TopContactManageAsyncTask();
                    task.execute(new String[] { "add_topcontact" });
                } else { // 删除常用联系人
                    TopContactManageAsyncTask task = new TopContactManageAsyncTask();
                    task.execute(new String[] { "del_topcontact" });
                }
            }
            break;
        case R.id.set_top_switch_btn:
            if (isChecked) {
                // Pinning stores one more than getTotalPriority returns, e.g. a total of 3 stores
                // priority 4; unpinning stores 0, which initViews reads as not pinned.
                int priority = mSessionHelper.getTotalPriority() + 1;
                mSessionHelper.updateSessionPriority(this, mParticipant, priority);
            } else {
                mSessionHelper.updateSessionPriority(this, mParticipant, 0);
            }
            break;
        // Opens the same file exchange screen as the click handler, with the same extras.
        case R.id.file_sent_recved_button:
            VcardHelper vcardHelper = new VcardHelper(this);

            Intent intent = new Intent(this, FileExchangeActivity.class);
            intent.putExtra("participant", mParticipant);
            intent.putExtra("ch_name", vcardHelper.getNickNameByJid(mParticipant));
            intent.putExtra("eng_name", vcardHelper.getEngNameByJid(mParticipant));
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onConfirm(String type) {
        if (type.equals("del_message")) { // 删除聊天记录
        } else if (type.equals("del_session")) { // 删除会话
        }
    }
    @Override
    protected void initMemberData() {
    }
    @Override
    protected void upDateMemberData() {
        // Redraws the grid from the adapter's current data without rebuilding it.
        mMemberGridAdapter.notifyDataSetChanged();
    }
    
    /***************************************** 异步Task *****************************************/
    
    class TopContactManageAsyncTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Command of this task instance, "add_topcontact" or "del_topcontact".
         */
        private String mTaskCmd;
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Boolean doInBackground(String... params) {
            // The command is kept in this task and copied to the shared mCmdType field on the UI
            // thread in onPostExecute, where onPostExecute and updateSwitchStatus read it.
            mTaskCmd = params[0];
            // Stays false when the command matches neither value or the remote call throws, which
            // onPostExecute treats as a failure.
            boolean result = false;
            try {
                if (mTaskCmd.equals("add_topcontact")) {
                    result = mTopContactManager.addTopContacts(mParticipant);
                } else if (mTaskCmd.equals("del_topcontact")) {
                    result = mTopContactManager.deleteTopContacts(mParticipant);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A destroyed fragment manager means the activity is gone, so no switch or preference
            // is touched.
            if (NormalChatSettingActivity.this.getSupportFragmentManager().isDestroyed()) {
                JeLog.d(TAG, "getActivity called, but is null ");
                return;
            }
            mCmdType = mTaskCmd;
            // Both outcomes end in updateSwitchStatus, which sets the switch from the result; a
            // failure also shows a toast.
            if (result == true) {
                if (mCmdType.equals("add_topcontact")) {
                    updateSwitchStatus(result);
                } else if (mCmdType.equals("del_topcontact")) {
                    updateSwitchStatus(result);
                }
            } else {
                Toast.makeText(NormalChatSettingActivity.this, R.string.do_fail, Toast.LENGTH_SHORT).show();
                if (mCmdType.equals("add_topcontact")) {
                    updateSwitchStatus(result);
                } else if (mCmdType.equals("del_topcontact")) {
                    updateSwitchStatus(result);
                }
            }
            // Cleared so a later updateSwitchStatus call without a finished task matches neither
            // command and changes nothing.
            mCmdType = "";
        }
    }
    @Override
    protected void updateSwitchStatus(boolean isSuc) {
        // Keeps onCheckedChanged from starting a new task when the setChecked calls below fire it.
        isDoAsynTask = false;
        // Success leaves the switch and stored flag matching the command; failure reverts both,
        // e.g. a failed add ends unchecked with the flag false, and a failed remove ends checked
        // with it true.
        if (mCmdType.equals("add_topcontact")) {
            if (isSuc) {
                mTopContactSwitchBtn.setChecked(true);
                PrefUtils.setTopContactFlag(NormalChatSettingActivity.this, mParticipant, true);
            } else {
                mTopContactSwitchBtn.setChecked(false);
                PrefUtils.setTopContactFlag(NormalChatSettingActivity.this, mParticipant, false);
            }
        } else if (mCmdType.equals("del_topcontact")) {
            if (isSuc) {
                mTopContactSwitchBtn.setChecked(false);
                PrefUtils.setTopContactFlag(NormalChatSettingActivity.this, mParticipant, false);
            } else {
                mTopContactSwitchBtn.setChecked(true);
                PrefUtils.setTopContactFlag(NormalChatSettingActivity.this, mParticipant, true);
            }
        }
        
        // Raised again so the next user tap on the switch starts a task.
        isDoAsynTask = true;
    }
    
    /**
     * Downloads archived messages for the participant behind a progress dialog, then reports
     * success or failure in a toast.
     */
    class FecthMsgAsyncTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = DialogUtils.showDoingDialog(
                    NormalChatSettingActivity.this,
                    getResources().getString(R.string.tip), getResources()
                            .getString(R.string.downloading_messages));
            // Back is consumed while the download runs so the dialog cannot be dismissed that way;
            // other keys pass through.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                        KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }
        
        @Override
        protected Boolean doInBackground(String... arg0) {
            // Stays false if the remote call throws, so the user sees the failure toast.
            boolean fetchResult = false;
            try {
                // Asks the core service's session manager to fetch archived messages for this
                // participant; its boolean answer becomes the task result.
                fetchResult = mCoreService.getSessionManager().
                            fetchArchiveMessages(1, 0, mParticipant, "");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
            return fetchResult;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (NormalChatSettingActivity.this != null) {
                // Dismissed only if still showing, before the result toast appears.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(
                        NormalChatSettingActivity.this,
                        result.booleanValue() ? R.string.do_succ
                                : R.string.do_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
