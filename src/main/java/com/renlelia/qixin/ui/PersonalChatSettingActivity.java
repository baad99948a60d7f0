/*
 * Settings screen for a one-to-one chat with the contact passed in the "participant" intent extra.
 * onCreate either sends the user to WelcomeActivity when the core service is not running or binds
 * to it. Once the binder arrives and the service reports it has started, initOnService fetches the
 * remote managers and then builds the action bar, views and listeners in that order. Clicks and
 * switch changes go through onClick and onCheckedChanged. Pin-to-top is written straight to
 * SessionHelper, while top-contact changes and message fetching run in AsyncTasks that call the
 * remote service off the main thread. The isDoAsynTask flag and the mCmdType field tie the
 * top-contact switch, TopContactManageAsyncTask and updateSwitchStatus together, so that setting
 * the switch from code does not start another remote call.
 */
package com.renlelia.qixin.ui;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.JeChatActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.VcardHelper;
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
import com.renlelia.qixin.ui.widget.switchbutton.SwitchButton;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

public class PersonalChatSettingActivity extends JeChatActivity {
    /**
     * Held in a field so that FecthMsgAsyncTask can show the dialog in onPreExecute and dismiss
     * the same instance in onPostExecute.
     */
    private Dialog mProgressDialog;
    private static final String TAG = PersonalChatSettingActivity.class.getSimpleName();
    private GridView mGridView;
    private Button mDelMessageBtn;
    private Button mDelSessionBtn;
    private RelativeLayout mFileExchangeLayout;
    private View mFileExchangeBtn;
    private TextView mDeleteSessionText;
    private Dialog mDeleteDialog;
    private View mDeleteMenuView;
    private TextView mMemberCount;
    private TextView mChatSetting;
    private LinearLayout mMenuExitCancle, mMenuExitConfirm;
    private RelativeLayout mFetchMsgLaout;
    /**
     * Bare JID of the other party, read from the intent in initOnService. It is compared with the
     * user's own bare JID to detect a chat with oneself.
     */
    private String mParticipant;
    private IContactManager mContactManager;
    private ITopContactManager mTopContactManager;
    private ICoreService mCoreService;
    private IXmppConnection mXmppConnection;
    private SwitchButton mSetTopSwitchBtn;
    private SwitchButton mTopContactSwitchBtn;
    /**
     * Holds only the participant's JID. The grid adapter is built on it, and clearObjects empties
     * it and sets it to null.
     */
    private List<String> mJidLists = new ArrayList<String>();

    /**
     * Explicit intent that names the CoreService component by package and class. Its component is
     * set once in the static initializer below.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called");
        // Checked before any layout is set, so a screen whose service is not running never
        // inflates its views and goes straight to the welcome screen.
        if (!JeApplication.isCoreServiceRunning(this)) {
            Intent i = new Intent(this, WelcomeActivity.class);
            this.startActivity(i);
            this.finish();
        } else {
            setContentView(R.layout.activity_personal_chat_setting);

            // The flags do not include BIND_AUTO_CREATE, so binding relies on the service already
            // running, which the check above establishes. The returned flag lets clearObjects
            // unbind only after a successful bind.
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_ADJUST_WITH_ACTIVITY);
        }
    }
    private final ServiceConnection mServConn = new MyServiceConnection();
    private boolean mBinded = false;

    private final class MyServiceConnection implements ServiceConnection {

        /**
         * Runs on the main thread when the binder arrives. If the service is not started, the
         * screen redirects and finishes without building its views. If isStarted throws
         * RemoteException, setup still proceeds.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                if (!mCoreService.isStarted()) {
                    PersonalChatSettingActivity.this.startActivity(new Intent(PersonalChatSettingActivity.this,
                            WelcomeActivity.class));
                    PersonalChatSettingActivity.this.finish();
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            initOnService();
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };
    static {
        // Fills in the shared static intent once, when the class loads and before any instance
        // binds with it.
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    /**
     * Order matters here. mParticipant and the managers must be set before initViews reads them.
     * initActionBar must run before setListeners, because it assigns mBackBtn, which setListeners
     * uses.
     */
    @Override
    protected void initOnService() {
        try {
            mParticipant = getIntent().getStringExtra("participant");
            mContactManager = mCoreService.getContactManager();
            mTopContactManager = mCoreService.getTopContactManager();
            mXmppConnection = mCoreService.getXmppConnection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        initActionBar();

        initViews();

        setListeners();
    }

    @Override
    protected void initViews() {
        // Kept false while the switches are given their initial states and set back to true at the
        // end, so the top-contact branch of onCheckedChanged does nothing during setup.
        isDoAsynTask = false;

        // Inflated without a parent because it becomes the content of the delete-session menu
        // dialog, which onClick creates on first use.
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

        try {
            // When the participant is the user's own bare JID, the member grid and the top-contact
            // row are hidden.
            if (mParticipant.equals(mCoreService.getXmppConnection().getBareXmppUser())) {
                mGridView.setVisibility(View.GONE);
                RelativeLayout topcontact = (RelativeLayout) getViewById(R.id.add_topcontact);
                topcontact.setVisibility(View.GONE);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mJidLists.add(mParticipant);
        // The adapter also receives the core service and the participant. Its getMembers list is
        // what onItemClick indexes by position.
        mMemberGridAdapter = new MemberGridAdapter(this, mJidLists, mCoreService, mParticipant);
        mGridView.setAdapter(mMemberGridAdapter);
        // A stored session priority above zero means the chat is pinned. For example, priority 3
        // sets the switch on and priority 0 sets it off, matching the 0 that onCheckedChanged
        // writes when unpinning.
        mSetTopSwitchBtn.setChecked(SessionHelper.getHelperInstance(this).getSessionPriority(mParticipant) > 0 ? true : false);
        // The top-contact state comes from local preferences rather than from the server.
        // updateSwitchStatus keeps that preference in step after each remote call.
        mTopContactSwitchBtn.setChecked(PrefUtils.getTopContactFlag(this, mParticipant));
        isDoAsynTask = true;
    }

    @Override
    protected void setListeners() {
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

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mMemberGridAdapter != null) {
                    // A member whose JID is the string "add_btn" is the add tile. Any other JID
                    // opens a name card below.
                    String jid = ((Member) mMemberGridAdapter.getMembers().get(position)).getJid();
                    try {
                        if (jid.equals("add_btn")) {
                            // Adding members is refused with a toast unless the participant is
                            // known either as a contact or as a friend.
                            if (ContactHelper.getHelperInstance(PersonalChatSettingActivity.this).getContact(mParticipant) == null
                                    && FriendHelper.getHelperInstance(PersonalChatSettingActivity.this).getFriend(mParticipant) == null) {
                                Toast.makeText(PersonalChatSettingActivity.this,
                                        getResources().getString(R.string.not_permission), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent pickMemberIntent = new Intent(PersonalChatSettingActivity.this, PickMemberActivity.class);
                            // Two slots hold the preselected members. Example: participant a@x and
                            // user b@x give pickJids [a@x, b@x] and a "jid" extra of b@x. When
                            // chatting with oneself, only slot 0 is filled and slot 1 stays null.
                            // In both cases the extra equals the user's own bare JID.
                            String[] pickJids = new String[2];
                            if (mParticipant.equals(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))) {
                                pickJids[0] = mParticipant;
                                pickMemberIntent.putExtra("jid", pickJids[0]);
                            } else {
                                pickJids[0] = mParticipant;
                                pickJids[1] = StringUtils.parseBareAddress(mXmppConnection.getXmppUser());
                                pickMemberIntent.putExtra("jid", pickJids[1]);
                            }

                            // Earlier picks are cleared before this chat's members are set as
                            // preselected in the contact manager.
                            mContactManager.clearPickInRoom();
                            mContactManager.setRoomPickVcard(pickJids);
                            String nickName = VcardHelper.getHelperInstance(PersonalChatSettingActivity.this).getNickNameByJid(
                                    StringUtils.parseBareAddress(mXmppConnection.getXmppUser()));

                            pickMemberIntent.putExtra("pick_member_type", 302);
                            pickMemberIntent.putExtra("admin_name", nickName);
                            startActivity(pickMemberIntent);
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Compares bare addresses, so a resource suffix on either JID does not
                        // matter. The user's own JID opens MyNameCardActivity and any other JID
                        // opens OfficeVcardActivity.
                        if (StringUtils.parseBareAddress(mJidLists.get(position)).equals(
                                StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))) {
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

    @Override
    protected void initActionBar() {
        // Builds a custom action bar view that carries the back button and the title. The
        // member-count title is hidden because this screen shows a single participant.
        final View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout5, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(headView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        enforceCustomViewMatchActionbar(headView);

        // mBackBtn is assigned here and only gets its click listener later, in setListeners.
        mBackBtn = (RelativeLayout) headView.findViewById(R.id.tab_back);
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
     * Unbinds only when bindService succeeded and clears the flag so a second call does not unbind
     * twice. Afterwards mJidLists is null.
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

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.tab_back:
            finish();
            break;
        case R.id.fetch_message_layout:
            // Fetching runs off the main thread. Its progress dialog blocks the back key until the
            // task finishes.
            new FecthMsgAsyncTask().executeOnExecutor(Executors.newCachedThreadPool());
            break;
        // The row and its button both open file management, passing the participant plus the
        // nickname and English name looked up from the vcard store.
        case R.id.file_sent_recved_layout:
        case R.id.file_sent_recved_button:
            VcardHelper vcardHelper = new VcardHelper(PersonalChatSettingActivity.this);
            Intent fileExchange = new Intent(this, FileManagementActivity.class);
            fileExchange.putExtra("participant", mParticipant);
            fileExchange.putExtra("ch_name", vcardHelper.getNickNameByJid(mParticipant));
            fileExchange.putExtra("eng_name", vcardHelper.getEngNameByJid(mParticipant));
            startActivity(fileExchange);
            break;
        case R.id.btn_del_message:
            ModifyConfirmDialog delMsgDialog = new ModifyConfirmDialog(this);
            delMsgDialog.setTitle(getResources().getString(R.string.delete_message));
            delMsgDialog.setTip(getResources().getString(R.string.dialog_del_message));
            delMsgDialog.setType("del_message");
            delMsgDialog.setOnModifyConfirmDialogClickListener(this);
            delMsgDialog.show();
            break;
        case R.id.btn_del_session:

            // Created on first use and reused afterwards, always wrapping the same
            // mDeleteMenuView.
            if (mDeleteDialog == null) {
                mDeleteDialog = Utils.getMenuDialog(this, mDeleteMenuView);
            }
            mDeleteDialog.show();
            break;
        case R.id.menu_cancel:
            if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
            break;
        // Confirming dismisses the menu, starts ChatActivity with the delete_session flag set, and
        // finishes this screen. The session itself is not touched here.
        case R.id.menu_comfirm:
            if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
                mDeleteDialog.dismiss();
            }
            Intent intent = new Intent(this, ChatActivity.class);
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
        case R.id.set_top_switch_btn:
            if (isChecked) {
                // Pinning stores one more than getTotalPriority returns, for example 4 becomes 5.
                // Unpinning writes 0, which initViews reads as not pinned.
                int priority = SessionHelper.getHelperInstance(this).getTotalPriority() + 1;
                SessionHelper.getHelperInstance(this).updateSessionPriority(this, mParticipant, priority);
            } else {
                SessionHelper.getHelperInstance(this).updateSessionPriority(this, mParticipant, 0);
            }
            break;
        case R.id.add_topcontact_switch_btn:
            // When the flag is false, the change came from code (setup or updateSwitchStatus), so
            // no remote add or delete is started.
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
        // Opens the same file-management screen with the same extras as the matching case in
        // onClick.
        case R.id.file_sent_recved_button:
            VcardHelper vcardHelper = new VcardHelper(PersonalChatSettingActivity.this);
            Intent intent = new Intent(this, FileManagementActivity.class);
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
        if (type.equals("del_message")) {

        } else if (type.equals("del_session")) {

        }
    }

    @Override
    protected void initMemberData() {
    }

    /**
     * Redraws the member grid from the adapter's current data.
     */
    @Override
    protected void upDateMemberData() {
        mMemberGridAdapter.notifyDataSetChanged();
    }

    /**
     * The flag is cleared while the switch is set from code, so the resulting onCheckedChanged
     * call does not start another task. On success the requested state is kept; on failure it is
     * reverted. So add success gives on, add failure off, delete success off and delete failure
     * on, and the stored preference always matches the switch.
     */
    @Override
    protected void updateSwitchStatus(boolean isSuc) {
        isDoAsynTask = false;
        // mCmdType was written by TopContactManageAsyncTask.doInBackground, and the task resets it
        // to "" after this returns.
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
     * get the missing message and offline files.
     */
    class FecthMsgAsyncTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            // The dialog consumes the back key, so it cannot be dismissed until onPostExecute
            // runs.
            mProgressDialog = DialogUtils.showDoingDialog(PersonalChatSettingActivity.this, getResources().getString(R.string.tip),
                    getResources().getString(R.string.downloading_messages));
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            try {
                // Archive messages are fetched first, then offline files. The returned value is
                // the one from getOfflineFiles, because it overwrites the archive result. A
                // RemoteException leaves the last value assigned, starting from false.
                result = mCoreService.getSessionManager().fetchArchiveMessages(1, 0, mParticipant, "");

                result = mCoreService.getOfflineTransferManager().getOfflineFiles(mCoreService.getSessionManager(), "", "", true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (PersonalChatSettingActivity.this != null) {
                // Dismissed only if it is still showing, then a success or failure toast reports
                // the result.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(PersonalChatSettingActivity.this, result ? R.string.do_succ : R.string.do_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds the participant to, or removes it from, the remote top-contact list, depending on the
     * single parameter "add_topcontact" or "del_topcontact". The outcome is then fed back to the
     * switch.
     */
    class TopContactManageAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Written on the background thread and read on the main thread in onPostExecute and
            // updateSwitchStatus. Any other parameter value leaves the result false.
            mCmdType = params[0];

            boolean result = false;
            try {
                if (mCmdType.equals("add_topcontact")) {
                    result = mTopContactManager.addTopContacts(mParticipant);
                } else if (mCmdType.equals("del_topcontact")) {
                    result = mTopContactManager.deleteTopContacts(mParticipant);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A destroyed fragment manager means the activity is gone, so the views and
            // preferences are left untouched.
            if (PersonalChatSettingActivity.this.getSupportFragmentManager().isDestroyed()) {
                JeLog.d(TAG, "getActivity called, but is null ");
            } else {
                // Both outcomes go through updateSwitchStatus so the switch and the preference
                // reflect the result. Failure also shows a toast.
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
                // Cleared so that a later updateSwitchStatus without a new task matches neither
                // command and changes nothing.
                mCmdType = "";
            }
        }
    };
}
