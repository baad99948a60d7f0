/*
 * Settings screen for a one-to-one chat. onCreate sends the user to WelcomeActivity if the core
 * service is not running; otherwise it binds to that service, and MyServiceConnection calls
 * initOnService once the binder arrives. initOnService fetches the remote managers and then builds
 * the action bar, the views and the listeners, in that order. The switches and buttons change the
 * session's pin priority, the top-contact status, the stored messages and the session itself.
 * Leaving through the back key, the back icon or the delete-session menu always starts
 * ChatActivity and passes it extras: isNeedReloadMessage for a return, or delete_session for a
 * deletion.
 */
package com.renlelia.qixin.ui.chat;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.JeChatActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Member;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ITopContactManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.FileManagementActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.WelcomeActivity;
import com.renlelia.qixin.ui.adapter.MemberGridAdapter;
import com.renlelia.qixin.ui.dialog.ModifyConfirmDialog;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.ui.widget.switchbutton.SwitchButton;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

public class PersonalChatSettingActivity extends JeChatActivity {

    private static final String TAG = PersonalChatSettingActivity.class.getSimpleName();
    /**
     * Explicit component intent for the core service; the static block below sets its package and
     * class, so every instance of this screen binds to the same service.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    private TextView mMemberCount, mChatSetting;
    private RelativeLayout mFileExchangeLayout, mFetchMsgLaout;
    private View mFileExchangeBtn;
    private SwitchButton mTopContactSwitchBtn, mSetTopSwitchBtn;
    private TextView mDeleteSessionText;
    private View mDeleteMenuView;
    private Dialog mDeleteDialog;
    private Button mDelMessageBtn, mDelSessionBtn;
    private Dialog mProgressDialog;
    /**
     * Set to true once messages have been cleared or fetched here, and sent back to ChatActivity
     * as reload_message so the chat can refresh what it shows.
     */
    private boolean isNeedReloadMessage;

    // used for the member grid view
    private GridView mGridView;
    /**
     * Backing list for the member grid; initViews puts the participant in it as the only entry,
     * and the vcard branch of the item click reads it by grid position.
     */
    private List<String> mJidLists = new ArrayList<String>();
    private String mParticipant;
    private LinearLayout mMenuExitCancle, mMenuExitConfirm;
    /**
     * Chat type from the chat_type extra, defaulting to 1; any value other than 1 hides the member
     * grid and the top-contact row.
     */
    private int mType;

    /**
     * Filled with the logged-in user's bare JID on each grid click, then used to seed the pick
     * list and to look up the nickname passed as admin_name.
     */
    private String mJid = "";
    private IContactManager mContactManager;
    private ICoreService mCoreService;
    private ITopContactManager mTopContactManager;
    private IXmppConnection mXmppConnection;


    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * Tracks whether bindService succeeded, so clearObjects unbinds only when a binding exists.
     */
    private boolean mBinded = false;

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called");

        // Without a running core service none of the remote managers can be reached, so the screen
        // hands off to WelcomeActivity and closes without inflating its layout.
        if (! JeApplication.isCoreServiceRunning(this)) {
            Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            startActivity(welcomeIntent);
            finish();
        } else {

            setContentView(R.layout.activity_personal_chat_setting);

            // default status
            isNeedReloadMessage = false;

            // Read before binding, because initViews uses it to decide which rows stay visible
            // once the service connects.
            mType = this.getIntent().getIntExtra("chat_type", 1);

            // Setup continues asynchronously in MyServiceConnection.onServiceConnected, which
            // calls initOnService; no view is wired up until then.
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, 128);

        }
    }

    /**
     * Runs on the main thread from onServiceConnected, after mCoreService has been assigned. A
     * RemoteException here is only printed, so the managers can stay null while the views are
     * still built.
     */
    @Override
    protected void initOnService() {
        try {
            // get the participant passed in by the caller
            mParticipant = getIntent().getStringExtra("participant");

            mContactManager = mCoreService.getContactManager();
            mTopContactManager = mCoreService.getTopContactManager();
            mXmppConnection = mCoreService.getXmppConnection();

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The action bar goes first because setListeners attaches to mBackBtn, which only exists
        // once initActionBar has inflated the custom header.
        initActionBar();//inflate the customer actionbar and find view
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {

        // The flag is false while the switches get their initial state, so that setting a switch
        // from code does not count as a user change; it is set back to true at the end.
        isDoAsynTask = false;

        // get the delete dialog view
        mDeleteMenuView = LayoutInflater.from(this).inflate(R.layout.exit_session_menu_layout, null);
        mMenuExitCancle = (LinearLayout) mDeleteMenuView.findViewById(R.id.menu_cancel);
        mMenuExitConfirm = (LinearLayout) mDeleteMenuView.findViewById(R.id.menu_comfirm);
        mFetchMsgLaout = (RelativeLayout) getViewById(R.id.fetch_message_layout);
        mDeleteSessionText = (TextView) mDeleteMenuView.findViewById(R.id.comfirm_text);
        mDeleteSessionText.setText(getResources().getString(R.string.delete_session));

        mGridView = (GridView) getViewById(R.id.gridview);
        mDelMessageBtn = (Button) getViewById(R.id.btn_del_message);
        mDelSessionBtn = (Button) getViewById(R.id.btn_del_session);
        mFileExchangeLayout = (RelativeLayout) getViewById(R.id.file_sent_recved_layout);
        mFileExchangeBtn = getViewById(R.id.file_sent_recved_button);
        mSetTopSwitchBtn = (SwitchButton) getViewById(R.id.set_top_switch_btn);
        mTopContactSwitchBtn = (SwitchButton) getViewById(R.id.add_topcontact_switch_btn);

        // The participant extra must be present, since equals is called on it; a chat with oneself
        // hides the same rows as a non-personal chat type.
        try {
            // hide the member grid and the top contact option in the session with oneself
            if (mParticipant.equals(mCoreService.getXmppConnection().getBareXmppUser())) {
                mGridView.setVisibility(View.GONE);
                getViewById(R.id.add_topcontact).setVisibility(View.GONE);
            } else {
                // likewise for any chat type other than the personal one
                if (mType != 1) {
                    mGridView.setVisibility(View.GONE);
                    getViewById(R.id.add_topcontact).setVisibility(View.GONE);
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // setup data source, used for GV adapter
        mJidLists.add(mParticipant);


        mMemberGridAdapter = new MemberGridAdapter(this, mJidLists, mCoreService, mParticipant);

        mGridView.setAdapter(mMemberGridAdapter);

        // A stored priority above 0 means the session is pinned. For example, 3 shows the switch
        // on, and 0 or a negative value shows it off.
        int priority = SessionHelper.getHelperInstance(this).getSessionPriority(mParticipant);

        if (priority > 0) {
            mSetTopSwitchBtn.setChecked(true);
        } else {
            mSetTopSwitchBtn.setChecked(false);
        }


        // The top-contact switch reflects a locally stored flag, which updateSwitchStatus keeps in
        // step with the result of the remote add or delete.
        if (PrefUtils.getTopContactFlag(this, mParticipant)) {
            mTopContactSwitchBtn.setChecked(true);
        } else {
            mTopContactSwitchBtn.setChecked(false);
        }

        isDoAsynTask = true;
    }

    /**
     * set listeners for views
     */
    @Override
    protected void setListeners() {
        // Listeners are attached only after initViews has set both switches, so their initial
        // setChecked calls do not reach onCheckedChanged.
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
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                if (mMemberGridAdapter != null) {
                    // The clicked cell is taken from the adapter's member list, which can contain
                    // an "add_btn" placeholder besides real JIDs.
                    String jid = ((Member) mMemberGridAdapter.getMembers().get(position)).getJid();
                    try {
                        mJid = mXmppConnection.getBareXmppUser();
                        // The add cell opens PickMemberActivity with type 302, but only when the
                        // participant is a known contact or friend; otherwise it shows the
                        // not_permission toast. In either case the method returns here, so no
                        // vcard opens.
                        if (jid.equals("add_btn")) {
                            // members may only be added when the participant is a known contact or friend
                            if (ContactHelper.getHelperInstance(PersonalChatSettingActivity.this).getContact(mParticipant) != null
                                    || FriendHelper.getHelperInstance(PersonalChatSettingActivity.this).getFriend(mParticipant) != null) {
                                mContactManager.getPickList().clearPickList();
                                Intent intent = new Intent(PersonalChatSettingActivity.this,
                                        PickMemberActivity.class);
                                // In a chat with oneself, only one pick entry is added, so the
                                // same JID is not picked twice; otherwise both the participant and
                                // the user are preselected.
                                if (mParticipant.equals(mJid)) {
                                    intent.putExtra("jid", mParticipant);
                                    mContactManager.getPickList().addPickedContact(new PickContact(mParticipant, false));
                                } else {
                                    intent.putExtra("jid", mJid);
                                    mContactManager.getPickList().addPickedContact(new PickContact(mParticipant, false));
                                    mContactManager.getPickList().addPickedContact(new PickContact(mJid, false));
                                }
                                // The nickname looked up is the user's own, taken from mJid, and
                                // it is passed as admin_name.
                                String nickName = VcardHelper.getHelperInstance(PersonalChatSettingActivity.this).getNickNameByJid(mJid);
                                intent.putExtra("pick_member_type", 302);
                                intent.putExtra("admin_name", nickName);
                                PersonalChatSettingActivity.this.startActivity(intent);
                            } else {
                                Toast.makeText(PersonalChatSettingActivity.this,
                                        PersonalChatSettingActivity.this.getResources().getString(R.string.not_permission), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Also reached if the add-button check above threw, since that exception is
                    // only printed. Bare addresses are compared so the resource part is ignored:
                    // the user's own JID opens MyNameCardActivity and any other JID opens
                    // OfficeVcardActivity.
                    try {
                        if (StringUtils.parseBareAddress(mJidLists.get(position)).equals(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))) {
                            Utils.startVcard(PersonalChatSettingActivity.this, MyNameCardActivity.class, mJidLists.get(position));
                        } else {
                            Utils.startVcard(PersonalChatSettingActivity.this, OfficeVcardActivity.class, mJidLists.get(position));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

    }

    /**
     * Does nothing here, because initViews already fills the grid's data with the single
     * participant.
     */
    @Override
    protected void initMemberData() {
    }

    @Override
    protected void upDateMemberData() {
        // Only redraws the grid from the adapter's current data; it assumes the adapter has not
        // been cleared by clearObjects.
        mMemberGridAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the action bar with a custom header, takes the back icon from it as mBackBtn, and
     * shows the session-settings title while hiding the member count.
     */
    @Override
    protected void initActionBar() {

        // inflate customer action bar
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout5, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(headView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        enforceCustomViewMatchActionbar(headView);

        mBackBtn = (ImageView) headView.findViewById(R.id.tab_back);

        mMemberCount = (TextView) headView.findViewById(R.id.member_count_title);
        mChatSetting = (TextView) headView.findViewById(R.id.chat_setting_title);
        mChatSetting.setText(getResources().getString(R.string.session_setting));
        mMemberCount.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearObjects();
    }

    /**
     * Unbinds before dropping the adapter and the JID list, and resets mBinded so a second call
     * does not unbind again.
     */
    protected void clearObjects() {
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
        mMemberGridAdapter = null;
        mJidLists.clear();
        mJidLists = null;
    }

    /**
     * Back does not simply pop this screen: it starts ChatActivity with the reload flag and
     * finishes, the same as the header's back icon.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(PersonalChatSettingActivity.this, ChatActivity.class);
            intent.putExtra("reload_message", isNeedReloadMessage);
            startActivity(intent);
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tab_back: {
                Intent intent = new Intent(PersonalChatSettingActivity.this, ChatActivity.class);
                intent.putExtra("reload_message", isNeedReloadMessage);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.fetch_message_layout: {
                FecthMsgAsyncTask fecthMsgAsyncTask = new FecthMsgAsyncTask();
                // Each fetch runs on a new cached thread pool rather than the default serial
                // executor.
                fecthMsgAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                break;
            }
            // Both the row and its button open FileManagementActivity with the participant's JID
            // and its Chinese and English names, looked up through VcardHelper.
            case R.id.file_sent_recved_layout:
            case R.id.file_sent_recved_button: {
                // start file management activity
                VcardHelper vcardHelper = new VcardHelper(PersonalChatSettingActivity.this);
                Intent fileExchangeIntent = new Intent(PersonalChatSettingActivity.this, FileManagementActivity.class);
                fileExchangeIntent.putExtra("participant", mParticipant);
                fileExchangeIntent.putExtra("ch_name", vcardHelper.getNickNameByJid(mParticipant));
                fileExchangeIntent.putExtra("eng_name", vcardHelper.getEngNameByJid(mParticipant));
                startActivity(fileExchangeIntent);

                break;
            }
            case R.id.btn_del_message: {// clear chat messages of the chat
                ModifyConfirmDialog delMsgDialog = new ModifyConfirmDialog(PersonalChatSettingActivity.this);
                delMsgDialog.setTitle(getResources().getString(R.string.delete_message));
                delMsgDialog.setTip(getResources().getString(R.string.dialog_del_message));
                delMsgDialog.setType("del_message");
                delMsgDialog.setOnModifyConfirmDialogClickListener(this);
                delMsgDialog.show();
                break;
            }
            case R.id.btn_del_session: {
                // The menu dialog is built lazily on first use around the view inflated in
                // initViews, and the same instance is then reused for later shows.
                if (mDeleteDialog == null) {
                    // get the Default dialog view
                    mDeleteDialog = Utils.getMenuDialog(PersonalChatSettingActivity.this, mDeleteMenuView);
                }
                mDeleteDialog.show();
                break;
            }
            case R.id.menu_cancel: {
                // just dismiss the Dialog
                if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                    mDeleteDialog.dismiss();
                }
                break;
            }
            // Confirming closes the menu and leaves for ChatActivity with delete_session=true;
            // this screen itself removes nothing.
            case R.id.menu_comfirm: {
                if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                    mDeleteDialog.dismiss();
                }
                // delete session
                Intent intent = new Intent(PersonalChatSettingActivity.this, ChatActivity.class);
                intent.putExtra("delete_session", true);
                startActivity(intent);
                finish();
                break;
            }
        }


    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            // Repeats the file-exchange launch from onClick for a checked-change event on a view
            // with that id.
            case R.id.file_sent_recved_button: {
                // start file management activity
                VcardHelper vcardHelper = new VcardHelper(PersonalChatSettingActivity.this);
                Intent intent = new Intent(PersonalChatSettingActivity.this, FileManagementActivity.class);
                intent.putExtra("participant", mParticipant);
                intent.putExtra("ch_name", vcardHelper.getNickNameByJid(mParticipant));
                intent.putExtra("eng_name", vcardHelper.getEngNameByJid(mParticipant));
                startActivity(intent);

                break;
            }
            case R.id.set_top_switch_btn: {
                int priority;
                // Pinning sets a priority one above the current total, so with a total of 5 the
                // session gets 6; unpinning writes 0, which initViews reads as off.
                if (isChecked) {
                    priority = SessionHelper.getHelperInstance(this).getTotalPriority() + 1;

                    SessionHelper.getHelperInstance(this).updateSessionPriority(this, mParticipant, priority);


                } else {
                    SessionHelper.getHelperInstance(this).updateSessionPriority(this, mParticipant, 0);
                }

                break;
            }

            case R.id.add_topcontact_switch_btn: {
                // The top-contact task starts only from user changes; while updateSwitchStatus
                // resets the switch the flag is false, so that reset does not start a new add or
                // delete.
                if (isDoAsynTask) {
                    if (isChecked) {
                        TopContactManageAsyncTask task = new TopContactManageAsyncTask();
                        task.executeOnExecutor(Executors.newCachedThreadPool(), "add_topcontact");
                    } else {
                        TopContactManageAsyncTask task = new TopContactManageAsyncTask();
                        task.executeOnExecutor(Executors.newCachedThreadPool(), "del_topcontact");
                    }
                }
                break;
            }
        }

    }

    /**
     * Called from ModifyConfirmDialog with the type given in setType; only "del_message" does any
     * work.
     */
    @Override
    public void onConfirm(String type) {
        if (type.equals("del_message")) {
            // clears the conversation as the chat screen's clear does; the chat reloads on return
            try {
                // Text messages, non-text messages, offline transfers and the session's last
                // message are cleared in that order; a RemoteException partway through skips the
                // rest and leaves the reload flag unchanged.
                mCoreService.getChatManager().getChat(mParticipant).delMessages();
                mCoreService.getNonTextChatManager().getChat(mParticipant).delMessages();
                mCoreService.getOfflineTransferManager().getTransfer(mParticipant).delMessages();
                mCoreService.getSessionManager().clearLastMessage(mParticipant);
                isNeedReloadMessage = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (type.equals("del_session")) {


        }

    }

    /**
     * Sets the switch and the stored flag to match the task's outcome: on failure the previous
     * state comes back. For example, a failed add turns the switch off again and stores false.
     * isDoAsynTask is false during this so the reset does not start another task.
     */
    @Override
    protected void updateSwitchStatus(boolean isSuc) {
        isDoAsynTask = false;
        if (mCmdType.equals("add_topcontact")) {
            if (isSuc) {
                mTopContactSwitchBtn.setChecked(true);
                PrefUtils.setTopContactFlag(this, mParticipant, true);
            } else {
                mTopContactSwitchBtn.setChecked(false);
                PrefUtils.setTopContactFlag(this, mParticipant, false);
            }
        } else if (mCmdType.equals("del_topcontact")) {
            if (isSuc) {
                mTopContactSwitchBtn.setChecked(false);
                PrefUtils.setTopContactFlag(this, mParticipant, false);
            } else {
                mTopContactSwitchBtn.setChecked(true);
                PrefUtils.setTopContactFlag(this, mParticipant, true);
            }
        }
        isDoAsynTask = true;
    }

    /**
     * Binding callback that holds the core service proxy. It runs initOnService on each
     * connection, unless the service reports it has not started, in which case it sends the user
     * to WelcomeActivity.
     */
    private final class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder boundService) {
            mCoreService = com.renlelia.qixin.service.aidl.ICoreService.Stub
                    .asInterface((IBinder) boundService);
            try {
                // A RemoteException here is only printed, and setup still continues into
                // initOnService.
                if (!mCoreService.isStarted()) {
                    startActivity(new Intent(PersonalChatSettingActivity.this,
                            WelcomeActivity.class));
                    finish();
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            initOnService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }

    }

    /**
     * Pulls the participant's archived messages and offline file transfers from the server behind
     * a progress dialog, then reports success or failure with a toast.
     */
    class FecthMsgAsyncTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = DialogUtils.showDoingDialog(
                    PersonalChatSettingActivity.this,
                    getResources().getString(R.string.tip),
                    getResources().getString(R.string.sync_all_messages_ing));

            // The dialog consumes the back key, so the user cannot dismiss it; it stays up until
            // onPostExecute closes it.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() { // disable the BACK key to quit

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false if the service call throws, which leads to the sync_fail toast.
            boolean result = false;
            try {

                // fetch message from server
                result = mCoreService.getSessionManager().fetchArchiveMessages(1, 0, mParticipant, "");

                //get offline file transfer message
                result = mCoreService.getOfflineTransferManager().getOfflineFiles(
                        mCoreService.getSessionManager(),
                        "",
                        "",
                        2);

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The reload flag is set whatever the outcome, so returning to the chat always
            // refreshes it after a fetch attempt.
            isNeedReloadMessage = true;
            if (PersonalChatSettingActivity.this != null) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(PersonalChatSettingActivity.this, result ? R.string.sync_succ
                        : R.string.sync_fail, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Adds the participant to the top contacts or removes them on a background thread, with
     * params[0] as the command, then applies the result to the switch on the main thread.
     */
    class TopContactManageAsyncTask extends AsyncTask<String, Void, Boolean> {
        private String mTaskCmd;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            // The command stays in this task; onPostExecute copies it to mCmdType, which it and
            // updateSwitchStatus read to tell add from delete, then reset to "".
            mTaskCmd = params[0];
            try {
                if (mTaskCmd.equals("add_topcontact")) {
                    // The add and delete run against the remote top-contact manager; a command
                    // that is neither string leaves the result false.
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

            // If the activity's fragment manager is already destroyed, the result is only logged
            // and the switch and stored flag are left as they are.
            if (PersonalChatSettingActivity.this.getSupportFragmentManager().isDestroyed()) {
                JeLog.d(TAG, "getActivity called, but is null ");
            } else {
                mCmdType = mTaskCmd;
                if (result) {
                    if (mCmdType.equals("add_topcontact")) {
                        updateSwitchStatus(result);
                    } else if (mCmdType.equals("del_topcontact")) {
                        updateSwitchStatus(result);
                    }
                } else {
                    Toast.makeText(PersonalChatSettingActivity.this, R.string.do_fail, Toast.LENGTH_SHORT).show();
                    if (mCmdType.equals("add_topcontact")) {
                        updateSwitchStatus(result);
                    } else if (mCmdType.equals("del_topcontact")) {
                        updateSwitchStatus(result);
                    }
                }
                // Cleared afterwards so a later updateSwitchStatus call does not act on a stale
                // command.
                mCmdType = "";
            }
        }
    }


}
