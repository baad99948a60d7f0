/*
 * Lets the user find and add business contacts, and shows and answers one incoming friend request
 * or organization invitation. The activity binds to the core service; only after the connection is
 * up does initOnService register listeners with the contact, friend and organization managers and
 * then build the action bar, views and click handlers, in that order. Manager callbacks are turned
 * into Message codes posted to mHandler, and handleMessage updates the UI or starts AsyncTasks
 * that call the managers again. The listeners, handler and click handlers share the fields
 * userIdList, personList, isLocalContact and mInvitedDialog.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.ValidateMessageHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.LocalContact;
import com.renlelia.qixin.service.SearchContact;
import com.renlelia.qixin.service.TenementInfo;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IFriendManager;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.listener.AddFriendListener;
import com.renlelia.qixin.ui.listener.InvitePeopleListener;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;
import com.renlelia.qixin.utils.WeakHandler.IHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that is both the click listener for its own buttons and the IHandler target of
 * mHandler, so view clicks and service callbacks end up in onClick and handleMessage.
 */
public class InviteFriendActivityQyy extends JeActivity implements OnClickListener, IHandler {
    private static final String TAG = InviteFriendActivityQyy.class.getSimpleName();

    private View headView;
    private EditText addNumText;
    private Button addBusinessBtn;
    private Button contactBtn;
    private RelativeLayout inviteBusinessLayout;
    private ViewStub noBusinessStub;
    private LinearLayout dividerLayout;
    private TextView noFoundNumText;
    private Button recommendBtn;
    private Button resetBtn;
    /**
     * Work cell number looked up from mJid in onCreate; initViews uses it to load local vcards.
     */
    private String mobileNumber = "";
    private ViewStub validateBusinessStub;
    private RelativeLayout friendMessageLayout;
    private RelativeLayout orgMessageLayout;
    private CircleImageView avatarView;
    private CircleImageView orgAvatarView;
    private TextView nameText;
    private LinearLayout companyLayout;
    private TextView companyText;
    private TextView numberText;
    private TextView addFriendText;
    private TextView tenementNameText;
    private TextView creationDateText;
    private TextView adminNameText;
    private TextView addOrgText;
    private Button acceptBtn;
    private Button refuseBtn;
    private TextView refusedText;
    private TextView orgRefuseText;
    private String name;
    private String tenementName;
    private String creationDate;
    private String admin;
    private String addOrgTips;
    private String tenementId;
    /**
     * Chooses the branch in onGetUsersWithAuthKey: when true, returned users update the local
     * contact table instead of being added as friends; initViews and the contact button set it to
     * true.
     */
    private boolean isLocalContact = false;

    private String mJid;
    private ListView mLocalContactListView;
    private SearchListAdapter mSearchListAdapter;
    /**
     * Set to true when an ADDFRIEND message is handled and to false when FRIENDNOTFOUND is
     * handled.
     */
    private boolean isQiXinUser = false;
    /**
     * Overwritten for each contact in onGetUsersWithAuthKey, so it keeps the registered flag of
     * the last contact processed.
     */
    private boolean isRegistered = false;
    private List<Vcard> mSearchList = new ArrayList<Vcard>();

    private List<Vcard> mLocalVcard = new ArrayList<Vcard>();
    /**
     * The FRIENDNOTFOUND branch reads its first entry for the dialog text and passes the whole
     * list to AddFriendsTask, so it must hold at least one number by then.
     */
    private List<String> mUserMobiles = new ArrayList<String>();
    private TextView noSearch;
    /**
     * Matches a string made only of 1 to 20 digits.
     */
    private String reg = "(^\\d{1,20}$)";

    /**
     * Message codes for mHandler: listener callbacks and click handlers post them, and
     * handleMessage runs the matching branch.
     */
    public static final int ADDFRIEND = 1;
    public static final int GETUSER = 2;
    public static final int GETUESRS = 3;
    public static final int FRIENDNOTFOUND = 4;
    public static final int ADDFRIENDSUCCESS = 5;
    public static final int REFUSEFRIENDSUCCESS = 6;
    public static final int ACCEPTFRIENDSUCCESS = 7;
    public static final int REFUSEORGINVITESUCCESS = 8;
    public static final int ORGCANCEL = 9;
    // 数据更新
    public static final int NOTIFYDATASETCHANGE = 10;
    public static final int QUERYBASEINFO = 11;
    private Dialog mInvitedDialog;
    /**
     * Intent extra that picks the status shown in initViews: 2, 3, 4, 6 and 7 have their own
     * display, and any other value leaves the accept and refuse buttons as they are.
     */
    private int mValidateState = 0;
    /**
     * Intent extra where 1 means an organization invitation and any other value means a friend
     * request; it selects the layout and whether accept and refuse go to the organization or
     * friend manager.
     */
    private int mValidateType = 0;
    private String applyNum;
    private String userCount;
    /**
     * Intent extra holding the requester's jid for friend requests; for organization invitations
     * initViews uses it as the tenement id.
     */
    private String participant;
    private String adminJid;
    private ArrayList<String> userIdList = new ArrayList<String>();
    private ArrayList<ContactPerson> personList = new ArrayList<ContactPerson>();
    private ArrayList<SearchContact> searchList = new ArrayList<SearchContact>();
    private List<LocalContact> localContactList = new ArrayList<LocalContact>();
    /**
     * Holds the activity through WeakHandler and delivers each posted message to handleMessage.
     */
    private WeakHandler mHandler = new WeakHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Replaces userIdList with the list carried in the bundle, then sends it to the friend
        // manager in the background; the result comes back through MyAddFriendListener.
        if (msg.what == ADDFRIEND) {
            userIdList = msg.getData().getStringArrayList("userIdList");
            isQiXinUser = true;
            AddFriendsTask task = new AddFriendsTask();
            task.execute(userIdList);
        }
        // Starts a background lookup of which phone numbers belong to users; the answer arrives
        // later in onGetUsersWithAuthKey.
        if (msg.what == GETUSER) {
            personList = msg.getData().getParcelableArrayList("personList");
            GetUserWithAuthKeyTask getUserWithKeyTask = new GetUserWithAuthKeyTask();
            getUserWithKeyTask.execute(personList);
        }
        // Shows a dialog naming the first mobile number whose button closes the screen, and still
        // submits mUserMobiles as a friend request.
        if (msg.what == FRIENDNOTFOUND) {
            isQiXinUser = false;
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            };
            DialogUtils.showInvitedDialog(InviteFriendActivityQyy.this, String.format(
                            getResources().getString(R.string.send_recommend_fail), mUserMobiles.get(0)),
                    onClickListener, addNumText);
            AddFriendsTask addFriendTask = new AddFriendsTask();
            addFriendTask.execute(mUserMobiles);
        }
        // No dialog is shown when the activity is finishing, because a dialog cannot attach to a
        // window that is being torn down; the dialog is kept in mInvitedDialog so an accept result
        // can reuse it.
        if (msg.what == ADDFRIENDSUCCESS) {
            if (!isFinishing()) {
                OnClickListener onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                };
                Bundle bundle = msg.getData();
                mInvitedDialog = DialogUtils.showInvitedDialog(InviteFriendActivityQyy.this, String.format(
                                getResources().getString(R.string.add_business_success2), bundle.getString("name")),
                        onClickListener, addNumText);
            }
        }
        // A refused friend request hides both answer buttons and shows the refused label.
        if (msg.what == REFUSEFRIENDSUCCESS) {
            refusedText.setVisibility(View.VISIBLE);
            acceptBtn.setVisibility(View.GONE);
            refuseBtn.setVisibility(View.GONE);
        }
        // msg.obj carries the accepted participant's jid, and the confirm button opens a chat with
        // that jid and closes this screen.
        if (msg.what == ACCEPTFRIENDSUCCESS) {
            final String jid = (String) msg.obj;
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(InviteFriendActivityQyy.this, ChatActivity.class);
                    intent.setData(Contact.makeXmppUri(jid));
                    startActivity(intent);
                    finish();
                }
            };
            // When an invitation dialog is already open, its title is cleared and its tip and yes
            // button are changed in place instead of stacking a second dialog.
            if (null != mInvitedDialog) {
                ((TextView) mInvitedDialog.findViewById(R.id.title)).setText(null);
                ((TextView) mInvitedDialog.findViewById(R.id.tip)).setText(getResources().getString(
                        R.string.friend_add_suc));
                ((Button) mInvitedDialog.findViewById(R.id.btn_yes)).setOnClickListener(onClickListener);
            } else {
                // With no dialog open, a new success dialog is created and kept so later messages
                // can find it.
                mInvitedDialog = DialogUtils.showInvitedDialog2(InviteFriendActivityQyy.this, getResources()
                        .getString(R.string.friend_add_suc), onClickListener);
            }

        }
        // A refused organization invitation hides the answer buttons and shows the organization
        // refused label with its layout text.
        if (msg.what == REFUSEORGINVITESUCCESS) {
            orgRefuseText.setVisibility(View.VISIBLE);
            acceptBtn.setVisibility(View.GONE);
            refuseBtn.setVisibility(View.GONE);
        }
        // The organization was cancelled, so the refused label is reused with the cancelled text
        // and no answer is possible.
        if (msg.what == ORGCANCEL) {
            orgRefuseText.setVisibility(View.VISIBLE);
            orgRefuseText.setText((getResources().getString(R.string.org_canceled)));
            acceptBtn.setVisibility(View.GONE);
            refuseBtn.setVisibility(View.GONE);

        }
        // 数据更新
        if (msg.what == NOTIFYDATASETCHANGE) {
        }
        // The list view gets a new adapter for each search result; an empty result hides the
        // divider and shows the no-result text, and for example three results show the divider and
        // hide that text.
        if (msg.what == QUERYBASEINFO) {
            searchList = msg.getData().getParcelableArrayList("searchList");
            dividerLayout.setVisibility(searchList.size() == 0 ? View.GONE : View.VISIBLE);
            noSearch.setVisibility(searchList.size() == 0 ? View.VISIBLE : View.GONE);
            mSearchListAdapter = new SearchListAdapter(this, searchList, mCoreService);
            mLocalContactListView.setAdapter(mSearchListAdapter);
        }
    }

    private MyInvitePeopleListener mInvitePeopleListener;
    private MyAddFriendListener mAddFriendListener;
    private MyNewOrgListener mNewOrgListener;

    /**
     * Receives contact manager callbacks, registered in initOnService and removed in onDestroy.
     */
    private class MyInvitePeopleListener extends InvitePeopleListener {

        @Override
        public void onInviteUsers(List<ContactPerson> contactPersonList) throws RemoteException {
        }

        @Override
        public void onGetUsersWithAuthKey(List<ContactPerson> contactPersonList) throws RemoteException {
            // For a non-local lookup, the first contact without a user id stops the loop with
            // FRIENDNOTFOUND, and a contact who is already a friend opens their vcard and stops;
            // for example with A having id u1 and B having no id, u1 is collected and then B ends
            // the loop, so ADDFRIEND is never posted.
            if (!isLocalContact) {
                userIdList.clear();
                if (contactPersonList != null && !contactPersonList.isEmpty()) {
                    for (ContactPerson contactPerson : contactPersonList) {
                        Log.d(TAG, contactPerson.toString());
                        if (TextUtils.isEmpty(contactPerson.getUserId())) {
                            Message message = mHandler.obtainMessage();
                            message.what = FRIENDNOTFOUND;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isUserNotFound", true);
                            message.setData(bundle);
                            mHandler.sendMessage(message);
                            return;
                        } else {
                            // The friend check uses a full jid, built as the user id, an at sign
                            // and the XMPP service name from the core service.
                            String jid =
                                    contactPerson.getUserId() + "@"
                                            + mCoreService.getXmppConnection().getServiceName();
                            if (FriendHelper.getHelperInstance(InviteFriendActivityQyy.this).isFriendExist(jid)) {
                                Utils.startVcard(InviteFriendActivityQyy.this, OfficeVcardActivity.class, jid);
                                return;
                            }
                            userIdList.add(contactPerson.getUserId());
                            isRegistered = contactPerson.getIsRegistered();
                        }
                    }
                    // Reached only when every contact had a user id and none was already a friend;
                    // the collected ids go to handleMessage for adding.
                    Message message = mHandler.obtainMessage();
                    message.what = ADDFRIEND;
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("userIdList", userIdList);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                } else {
                    // A null or empty result counts as not found.
                    Message message = mHandler.obtainMessage();
                    message.what = FRIENDNOTFOUND;
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isUserNotFound", true);
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                }
            } else {
                // For a local lookup, contacts with a user id get their jid and relationship value
                // 1 stored against their auth phone, and every returned contact, with or without
                // id, gets the registered flag stored as 1 or 0.
                if (contactPersonList != null && !contactPersonList.isEmpty()) {
                    for (ContactPerson contactPerson : contactPersonList) {
                        if (!TextUtils.isEmpty(contactPerson.getUserId())) {
                            LocalContactHelper.getHelperInstance(InviteFriendActivityQyy.this).updateJidWithPhoneNum(
                                    contactPerson.getAuthPhone(),
                                    contactPerson.getUserId() + "@"
                                            + mCoreService.getXmppConnection().getServiceName());
                            LocalContactHelper.getHelperInstance(InviteFriendActivityQyy.this)
                                    .updateRelationShipWithPhoneNum(contactPerson.getAuthPhone(), 1);
                        }
                        LocalContactHelper.getHelperInstance(InviteFriendActivityQyy.this).updateRegistered(
                                contactPerson.getAuthPhone(), contactPerson.getIsRegistered() ? 1 : 0);
                    }
                    // Posts NOTIFYDATASETCHANGE, whose branch in handleMessage is empty.
                    Message message = mHandler.obtainMessage();
                    message.what = NOTIFYDATASETCHANGE;
                    mHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onQueryUserBaseInfo(List<SearchContact> searchContactList, int totalResultCount)
                throws RemoteException {
            // The bundle cast requires the delivered list to be an ArrayList of Parcelable
            // entries; the results are shown through the QUERYBASEINFO branch.
            super.onQueryUserBaseInfo(searchContactList, totalResultCount);
            Message message = mHandler.obtainMessage();
            message.what = QUERYBASEINFO;
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("searchList", (ArrayList<? extends Parcelable>) searchContactList);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }

    }

    /**
     * Receives friend manager callbacks for add, accept and refuse results.
     */
    private class MyAddFriendListener extends AddFriendListener {

        @Override
        public void onAddFriendSuccess(List<String> userIds) throws RemoteException {
            // The dialog name is the nickname found for the first returned id, so the list must
            // not be empty.
            Message message = mHandler.obtainMessage();
            message.what = ADDFRIENDSUCCESS;
            Bundle bundle = new Bundle();
            bundle.putString("name", VcardHelper.getHelperInstance(InviteFriendActivityQyy.this)
                    .getNickNameByJid(userIds.get(0)));
            message.setData(bundle);
            mHandler.sendMessage(message);
        }

        @Override
        public void onAcceptFriendSuccess(String participant) throws RemoteException {
            // When the accepted participant is the jid found for applyNum's work cell, the success
            // dialog is shown through the handler; when it is this screen's requester, a chat
            // opens directly and the screen closes; any other participant is ignored.
            if (VcardHelper.getHelperInstance(InviteFriendActivityQyy.this)
                    .getJidByWorkCell(InviteFriendActivityQyy.this, applyNum).equals(participant)) {
                Log.d(TAG, "showInvitedDialog2");
                Message message = mHandler.obtainMessage();
                message.what = ACCEPTFRIENDSUCCESS;
                message.obj = participant;
                mHandler.sendMessage(message);
            } else if (participant.equals(InviteFriendActivityQyy.this.participant)) {
                String name =
                        VcardHelper.getHelperInstance(InviteFriendActivityQyy.this).getNickNameByJid(
                                InviteFriendActivityQyy.this.participant);
                Utils.startChat(InviteFriendActivityQyy.this, ChatActivity.class,
                        InviteFriendActivityQyy.this.participant, name, 1);
                finish();
            }
        }

        @Override
        public void onRefuseFriendSuccess() throws RemoteException {
            Message message = mHandler.obtainMessage();
            message.what = REFUSEFRIENDSUCCESS;
            mHandler.sendMessage(message);
        }

    }

    /**
     * Receives organization manager callbacks: cancellations and refusals go through the handler,
     * and an accepted invitation leaves this screen.
     */
    private class MyNewOrgListener extends NewOrgListener {

        @Override
        public void onReceiveOrgCancel(String userId, String tenementId) throws RemoteException {
            Message message = mHandler.obtainMessage();
            message.what = ORGCANCEL;
            mHandler.sendMessage(message);
        }

        @Override
        public void onAcceptOrgInviteSuccess(String adminJid, String tid, String userId) throws RemoteException {
            // Opens MainActivity with the need_to_contact flag set and closes this screen.
            Intent accept = new Intent(InviteFriendActivityQyy.this, MainActivity.class);
            accept.putExtra("need_to_contact", true);
            startActivity(accept);
            finish();
        }

        @Override
        public void onRefuseOrgInviteSuccess(String adminJid, String tid, String userId) throws RemoteException {
            Message message = mHandler.obtainMessage();
            message.what = REFUSEORGINVITESUCCESS;
            mHandler.sendMessage(message);
        }

    }

    /**
     * Before asking for users, compares the saved system contact version with the current one and
     * saves the current value; when they differ, system contacts are copied into the database and
     * the local contact manager reloads them.
     */
    class GetUserWithAuthKeyTask extends AsyncTask<List<ContactPerson>, String, String> {
        @Override
        protected String doInBackground(List<ContactPerson>... params) {
            try {
                String oldVer = PrefUtils.getSysContactVersion(InviteFriendActivityQyy.this);
                String newVer =
                        LocalContactHelper.getHelperInstance(InviteFriendActivityQyy.this)
                                .getSystemContactVersion();
                PrefUtils.saveSysContactVersion(InviteFriendActivityQyy.this, newVer);
                // 如果「系统通讯录」版本号与上次保存的不相同，则重新保存并加载本地联系人
                if (!oldVer.equals(newVer)) {
                    LocalContactHelper.getHelperInstance(InviteFriendActivityQyy.this).saveContactsToDB();
                    mCoreService.getLocalContactManager().loadFromDB();
                }

                // The answer does not come back as the task result; it comes through
                // onGetUsersWithAuthKey on the invite people listener.
                mContactManager.getUsersWithAuthKey(params[0]);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Sends the typed text to the contact manager together with the fixed arguments 0 and 100;
     * matches come back through onQueryUserBaseInfo.
     */
    class SearchContactTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                mContactManager.queryUserBaseInfo(params[0], 0, 100);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    /**
     * Only the first list passed to execute is sent; the outcome is reported to
     * MyAddFriendListener, and a RemoteException is only logged.
     */
    class AddFriendsTask extends AsyncTask<List<String>, Integer, String> {

        @Override
        protected String doInBackground(List<String>... params) {
            try {
                if (params != null) {
                    mFriendManager.addFriends(params[0]);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * True only when bindService succeeded, so onDestroy unbinds only a connection that was made.
     */
    private boolean mBinded = false;
    /**
     * Static, so it is shared by all instances of this activity; it is set in onServiceConnected
     * and passed to each SearchListAdapter.
     */
    private static ICoreService mCoreService;
    /**
     * Explicit component intent for the core service, set up once in the static block below.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }
    private final ServiceConnection mServConn = new MyServiceConnection();

    private final class MyServiceConnection implements ServiceConnection {

        public MyServiceConnection() {
        }

        /**
         * When the service is not started yet, the user is sent to WelcomeActivity and this screen
         * closes without initOnService, so no listeners, views or click handlers are set up.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder obj) {
            mCoreService = ICoreService.Stub.asInterface(obj);
            try {
                if (!mCoreService.isStarted()) {
                    startActivity(new Intent(InviteFriendActivityQyy.this, WelcomeActivity.class));
                    InviteFriendActivityQyy.this.finish();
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

    private INewOrgManager mNewOrgManager;
    private IFriendManager mFriendManager;
    private IContactManager mContactManager;

    // 删除未读信息
    void deleteUnread(String jid) {
        // A null or empty jid does nothing; otherwise the validate unread marks for this jid are
        // removed from the message tables and the session.
        if (!TextUtils.isEmpty(jid)) {
            ValidateMessageHelper.getHelperInstance(this).deleteUnRead(jid);
            BaseMessageHelper.getHelperInstance(this).deleteUnread(jid, 0, "Validate");
            // The shared verification unread mark is removed only when no validate unread is left;
            // for example a count of 0 clears it and a count of 2 keeps it.
            boolean isExist = ValidateMessageHelper.getHelperInstance(this).getUnRead() < 1;
            if (isExist) {
                UnreadHelper.getHelperInstance(InviteFriendActivityQyy.this).deleteUnRead("verfication_message", 0);
            }
            SessionHelper.getHelperInstance(InviteFriendActivityQyy.this).deleteUnRead(jid);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_qyyfriend);
        mJid = getIntent().getStringExtra("jid");
        participant = getIntent().getStringExtra("participant");
        mValidateState = getIntent().getIntExtra("validateState", 0);
        mValidateType = getIntent().getIntExtra("validateType", 0);
        adminJid = getIntent().getStringExtra("adminJid");
        mobileNumber = VcardHelper.getHelperInstance(this).getWorkCellByJid(mJid);
        // BIND_ADJUST_WITH_ACTIVITY ties the service's importance to this activity's visibility.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    protected void initViews() {
        inviteBusinessLayout = (RelativeLayout) getViewById(R.id.invite_business_layout);
        addNumText = (EditText) getViewById(R.id.add_number_text);
        addBusinessBtn = (Button) getViewById(R.id.add_btn);
        contactBtn = (Button) getViewById(R.id.contact_btn);
        noBusinessStub = (ViewStub) getViewById(R.id.no_business_stub);
        // Both stubs are inflated right away so that their child views can be found by id below.
        noBusinessStub.inflate();
        dividerLayout = (LinearLayout) getViewById(R.id.divider_layout);
        noFoundNumText = (TextView) getViewById(R.id.no_foundnum_text);
        recommendBtn = (Button) getViewById(R.id.recommend_btn);
        resetBtn = (Button) getViewById(R.id.reset_btn);

        validateBusinessStub = (ViewStub) getViewById(R.id.validate_business_stub);
        validateBusinessStub.inflate();
        friendMessageLayout = (RelativeLayout) getViewById(R.id.friend_message_layout);
        orgMessageLayout = (RelativeLayout) getViewById(R.id.org_message_layout);

        avatarView = (CircleImageView) getViewById(R.id.avatar_img);
        orgAvatarView = (CircleImageView) getViewById(R.id.org_avatar_img);
        nameText = (TextView) getViewById(R.id.inviter_name_text);
        companyLayout = (LinearLayout) getViewById(R.id.company_layout);
        numberText = (TextView) getViewById(R.id.number_text);
        refusedText = (TextView) getViewById(R.id.refused_text);
        addFriendText = (TextView) getViewById(R.id.addfriend_text);
        tenementNameText = (TextView) getViewById(R.id.tenement_name_text);
        creationDateText = (TextView) getViewById(R.id.creation_date_text);
        adminNameText = (TextView) getViewById(R.id.admin_name_text);
        addOrgText = (TextView) getViewById(R.id.add_org_text);
        orgRefuseText = (TextView) getViewById(R.id.org_refused_text);
        acceptBtn = (Button) getViewById(R.id.accept_btn);
        refuseBtn = (Button) getViewById(R.id.refuse_btn);
        noSearch = (TextView) getViewById(R.id.no_search);

        // Every local contact's parsed phone number is checked against the server; since
        // isLocalContact is true, the answer updates the local contact table.
        isLocalContact = true;
        localContactList = LocalContactHelper.getHelperInstance(this).getLocalContactFromDB();
        for (LocalContact contact : localContactList) {
            personList.add(new ContactPerson(null, Utils.parsePhoneNum(contact
                    .getPhoneNum())));
        }
        Message message = mHandler.obtainMessage();
        message.what = GETUSER;
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("personList", personList);
        message.setData(bundle);
        mHandler.sendMessage(message);

        mLocalContactListView = (ListView) getViewById(R.id.localcontatct_list);
        this.mLocalVcard = LocalContactHelper.getHelperInstance(InviteFriendActivityQyy.this)
                .getLocalContactVcard(mobileNumber);

        // In validate mode the search layout is hidden and the stub is shown with either the
        // organization or the friend panel.
        if (getIntent().getBooleanExtra("isValidate", false)) {
            inviteBusinessLayout.setVisibility(View.GONE);
            validateBusinessStub.setVisibility(View.VISIBLE);
            if (mValidateType == 1) {
                friendMessageLayout.setVisibility(View.GONE);
                orgMessageLayout.setVisibility(View.VISIBLE);
                // For an organization invitation the participant extra is the tenement id used for
                // every tenement lookup.
                tenementId = participant;
                tenementName =
                        TenementHelper.getHelperInstance(this).getTenementNameByTid(tenementId);
                creationDate =
                        TenementHelper.getHelperInstance(this).getCreationDateByTid(tenementId);
                userCount =
                        TenementHelper.getHelperInstance(this).getUserCountByTid(tenementId) + "";
                admin =
                        ValidateMessageHelper.getHelperInstance(this).getNameByJid(participant);
                addOrgTips =
                        String.format(getResources().getString(R.string.add_org_tips), tenementName);
                Log.d(TAG, "tenementId " + tenementId);

                acceptBtn.setVisibility(View.GONE);
                refuseBtn.setVisibility(View.GONE);
                tenementNameText.setText(tenementName);
                // An empty creation date shows the unknown text; otherwise only the first ten
                // bytes of its default encoding are kept, so the value must be at least ten bytes
                // long.
                creationDateText.setText(TextUtils.isEmpty(creationDate) ? getResources()
                        .getString(R.string.unknown) : new String(creationDate.getBytes(), 0, 10));
                adminNameText.setText(admin);
                addOrgText.setText(addOrgTips);

                ((TextView) headView.findViewById(R.id.titleText)).setText(admin);
                // Organization invitations always show the default tenement icon.
                orgAvatarView.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory
                        .getDefaultTenementIcon(orgAvatarView.getContext()));
            } else {
                friendMessageLayout.setVisibility(View.VISIBLE);
                orgMessageLayout.setVisibility(View.GONE);
                name =
                        VcardHelper.getHelperInstance(this).getNickNameByJid(participant);
                ((TextView) headView.findViewById(R.id.titleText)).setText(name);

                // The default avatar, built from the participant and name, is shown until Glide
                // loads the image from the vcard avatar URL.
                Drawable defaultAvaterDrawable =
                        DefaultResourceFactorys.getDefaultAvaterDrawable(InviteFriendActivityQyy.this, participant,
                                name);
                GlideImageLoader.loadAvaterImage(this, avatarView, defaultAvaterDrawable,
                        VcardHelper.getHelperInstance(this).getAvatarUrlByJid(participant));

                nameText.setText(name);
                // One centered TextView with the company name is added to companyLayout for each
                // position found for the participant.
                List<TenementInfo> positionList = new ArrayList<TenementInfo>();
                positionList =
                        PositionHelper.getHelperInstance(this).getPositionByJid(participant);
                for (TenementInfo position : positionList) {
                    companyText = new TextView(this);
                    companyText.setTextSize(19);
                    companyText.setTextColor(getResources().getColor(R.color.main_title_color));
                    companyText.setText(position.getCompanyName());
                    companyText.setGravity(Gravity.CENTER_HORIZONTAL);
                    companyLayout.addView(companyText);
                }
                numberText.setText(VcardHelper.getHelperInstance(this).getWorkCellByJid(participant));
                ((TextView) headView.findViewById(R.id.titleText)).setText(name);
            }
            // Sets the status text from the request state: 2 shows the accepted text, 3 the
            // refused text, 6 the deleted message text, 7 the refused text for friends and the
            // cancelled text for organizations, and 4 the refused-friend display.
            switch (mValidateState) {
                case 2:
                    acceptBtn.setVisibility(View.GONE);
                    refuseBtn.setVisibility(View.GONE);
                    refusedText.setVisibility(View.VISIBLE);
                    orgRefuseText.setVisibility(View.VISIBLE);
                    refusedText.setText((getResources().getString(R.string.accept_apply)));
                    orgRefuseText.setText((getResources().getString(R.string.accept_apply)));
                    break;
                case 3:
                    acceptBtn.setVisibility(View.GONE);
                    refuseBtn.setVisibility(View.GONE);
                    refusedText.setVisibility(View.VISIBLE);
                    orgRefuseText.setVisibility(View.VISIBLE);
                    refusedText.setText((getResources().getString(R.string.refuse_apply)));
                    orgRefuseText.setText((getResources().getString(R.string.refuse_apply)));
                    break;
                case 6:
                    acceptBtn.setVisibility(View.GONE);
                    refuseBtn.setVisibility(View.GONE);
                    refusedText.setVisibility(View.GONE);
                    orgRefuseText.setVisibility(View.GONE);
                    String friendDel = getResources().getString(R.string.friend_msg_delete);
                    addFriendText.setText(String.format(friendDel, ""));
                    break;
                case 7:
                    acceptBtn.setVisibility(View.GONE);
                    refuseBtn.setVisibility(View.GONE);
                    refusedText.setVisibility(View.VISIBLE);
                    orgRefuseText.setVisibility(View.VISIBLE);
                    refusedText.setText((getResources().getString(R.string.refuse_apply)));
                    orgRefuseText.setText((getResources().getString(R.string.org_canceled)));
                    break;
                case 4:
                    // In state 4, a participant with no user name in the contacts is shown by work
                    // cell number and a character avatar, with an empty company list; a known
                    // participant keeps the name and gets the refused text.
                    if (TextUtils.isEmpty(ContactHelper.getHelperInstance(this)
                            .getUserNameByJid(participant))) {
                        acceptBtn.setVisibility(View.GONE);
                        refuseBtn.setVisibility(View.GONE);
                        refusedText.setVisibility(View.GONE);
                        orgRefuseText.setVisibility(View.GONE);
                        numberText.setVisibility(View.VISIBLE);
                        addFriendText.setVisibility(View.GONE);
                        nameText.setText(VcardHelper.getHelperInstance(this)
                                .getWorkCellByJid(participant));
                        companyLayout.removeAllViews();
                        numberText.setText(this.getResources().getString(R.string.friend_refused));
                        avatarView.setBackgroundColor(participant);
                        avatarView.setCharacterview(true);
                        avatarView.setTitleText(name);
                        orgAvatarView
                                .setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory
                                        .getDefaultTenementIcon(orgAvatarView.getContext()));
                        ((TextView) headView.findViewById(R.id.titleText))
                                .setText(VcardHelper.getHelperInstance(this)
                                        .getWorkCellByJid(participant));
                    } else {
                        acceptBtn.setVisibility(View.GONE);
                        refuseBtn.setVisibility(View.GONE);
                        refusedText.setVisibility(View.GONE);
                        orgRefuseText.setVisibility(View.GONE);
                        nameText.setText(name);
                        ((TextView) headView.findViewById(R.id.titleText)).setText(name);
                        addFriendText.setText(this.getResources().getString(R.string.friend_refused));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void setListeners() {

        mLocalContactListView.setOnScrollListener(new OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Utils.hideSoftInput(InviteFriendActivityQyy.this, addNumText);
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        getViewById(R.id.invite_business_layout).setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View arg0, MotionEvent arg1) {
                Utils.hideSoftInput(InviteFriendActivityQyy.this, addNumText);
                return false;
            }
        });
        addNumText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
            }

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            public void afterTextChanged(Editable text) {
            }
        });

        // All buttons share onClick, which tells them apart by view id.
        addBusinessBtn.setOnClickListener(this);
        contactBtn.setOnClickListener(this);
        recommendBtn.setOnClickListener(this);
        resetBtn.setOnClickListener(this);
        acceptBtn.setOnClickListener(this);
        refuseBtn.setOnClickListener(this);
    }

    @Override
    protected void initOnService() {
        deleteUnread(participant);
        try {
            mInvitePeopleListener = new MyInvitePeopleListener();
            mAddFriendListener = new MyAddFriendListener();
            mNewOrgListener = new MyNewOrgListener();

            mContactManager = mCoreService.getContactManager();
            mFriendManager = mCoreService.getFriendManager();
            mNewOrgManager = mCoreService.getNewOrgManager();

            if (mContactManager != null) {
                mContactManager.addInvitePeopleListener(mInvitePeopleListener);
            }
            if (mFriendManager != null) {
                mFriendManager.addAddFriendsListener(mAddFriendListener);
            }
            if (mNewOrgManager != null) {
                mNewOrgManager.addNewOrgListener(mNewOrgListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Order matters: initViews writes into headView created by initActionBar, and setListeners
        // needs the views found by initViews.
        initActionBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        headView =
                (View) LayoutInflater.from(InviteFriendActivityQyy.this).inflate(
                        R.layout.actionbar_layout2, null);
        actionBar.setCustomView(headView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        enforceCustomViewMatchActionbar(headView);
        headView.findViewById(R.id.tab_back).setOnClickListener(this);
        ((TextView) headView.findViewById(R.id.titleText)).setText(getResources().getString(
                R.string.sub_business_friend));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteUnread(participant);
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
        // 释放内存
        if (userIdList != null) {
            userIdList.clear();
            userIdList = null;
        }

        if (personList != null) {
            personList.clear();
            personList = null;
        }
        if (localContactList != null) {
            localContactList.clear();
            localContactList = null;
        }
        if (mLocalVcard != null) {
            mLocalVcard.clear();
            mLocalVcard = null;
        }

        if (mUserMobiles != null) {
            mUserMobiles.clear();
            mUserMobiles = null;
        }

        try {
            if (mContactManager != null) {
                mContactManager.removeInvitePeopleListener(mInvitePeopleListener);
            }
            if (mFriendManager != null) {
                mFriendManager.removeAddFriendsListener(mAddFriendListener);
            }
            if (mNewOrgManager != null) {
                mNewOrgManager.removeNewOrgListener(mNewOrgListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        cancelAsyncTask();

    }

    public void cancelAsyncTask() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                Utils.hideKeyBoard(this);
                finish();
                break;
            case R.id.add_btn:
                // Spaces are removed from the typed text before searching, so " 138 0013 " is sent
                // as "1380013".
                String num = addNumText.getText().toString().trim().replace(" ", "");
                new SearchContactTask().execute(num);
                break;
            case R.id.contact_btn:
                // The conference member list is cleared before the picker opens with type 304;
                // personList is not cleared first, so each tap appends all local contacts again
                // before the lookup.
                try {
                    mCoreService.getConferenceManager().clearMembersList();
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
                Intent intent = new Intent(InviteFriendActivityQyy.this, PickMemberActivity.class);
                intent.putExtra("pick_member_type", 304);
                startActivity(intent);
                isLocalContact = true;
                localContactList = LocalContactHelper.getHelperInstance(this).getLocalContactFromDB();
                for (LocalContact contact : localContactList) {
                    personList.add(new ContactPerson(null, Utils.parsePhoneNum(contact
                            .getPhoneNum())));
                }
                Message message = mHandler.obtainMessage();
                message.what = GETUSER;
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("personList", personList);
                message.setData(bundle);
                mHandler.sendMessage(message);

                break;
            case R.id.recommend_btn:
                String callerName = VcardHelper.getHelperInstance(this).getNickNameByJid(mJid);
                // Opens the SMS composer addressed to the typed number with an invitation text
                // that names the current user, or the unknown name text when no nickname is found.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                Uri uri = Uri.parse("smsto:" + addNumText.getText().toString().trim().replace(" ", ""));
                sendIntent.setData(uri);
                String body =
                        String.format(
                                "%s向您推荐免费的工作宝：支持企业通讯录、电话会议、即时通信的云模式企业通信工具。链接地址：http://www.product.example 。【工作宝】·【示例公司】",
                                callerName == null ? getResources().getString(R.string.unknown_name)
                                        : callerName);
                sendIntent.putExtra("sms_body", body);
                startActivity(sendIntent);

                break;
            // Hides the divider and the no-result stub and empties the input.
            case R.id.reset_btn:
                dividerLayout.setVisibility(View.GONE);
                addNumText.setText(null);
                noBusinessStub.setVisibility(View.GONE);
                break;
            case R.id.accept_btn:
                // A disconnected XMPP link shows a network toast and skips the request; if the
                // check itself throws, the request is still sent.
                try {
                    if (!mCoreService.getXmppConnection().isConnected()) {
                        Toast.makeText(InviteFriendActivityQyy.this, R.string.network_wrong, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                // The remote call runs on ShareExecutorService, not on the UI thread; the result
                // returns through the friend or organization listener.
                Runnable acceptRunnable = new Runnable() {
                    public void run() {
                        try {
                            if (mValidateType == 1) {
                                mNewOrgManager.acceptOrgInvite(adminJid, tenementId);
                            } else {
                                mFriendManager.acceptFriend(participant);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                ShareExecutorService.execute(acceptRunnable);

                break;
            case R.id.refuse_btn:
                try {
                    if (!mCoreService.getXmppConnection().isConnected()) {
                        Toast.makeText(InviteFriendActivityQyy.this, R.string.network_wrong, Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
                // Mirrors accept: type 1 refuses the organization invitation, any other type
                // refuses the friend request.
                Runnable refuseRunnable = new Runnable() {
                    public void run() {
                        try {
                            if (mValidateType == 1) {
                                mNewOrgManager.refuseOrgInvite(adminJid, tenementId);
                            } else {
                                mFriendManager.refuseFriend(participant);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                ShareExecutorService.execute(refuseRunnable);

                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        addFriendFromContact(intent.getStringArrayListExtra("pickList"));
    }

    /**
     * Posts ADDFRIEND so the ids are added through handleMessage, the same way the contact lookup
     * does.
     */
    public void addFriendFromContact(ArrayList<String> userIdList) {
        Message message = mHandler.obtainMessage();
        message.what = ADDFRIEND;
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("userIdList", userIdList);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    // 列表适配器
    public class SearchListAdapter extends BaseAdapter {

        /**
         * Holds the list passed in rather than a copy, so the caller's list is the one displayed.
         */
        private List<SearchContact> mSearchList;
        private Activity mContext;
        private ICoreService mCoreService;

        public SearchListAdapter(Activity context, List<SearchContact> list,
                                 ICoreService coreService) {
            mContext = context;
            mSearchList = list;
            mCoreService = coreService;
        }

        @Override
        public int getCount() {
            return mSearchList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSearchList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = mContext.getLayoutInflater();
            ViewHolder holder;

            // Recycled rows reuse their ViewHolder from the tag; new rows inflate the item layout
            // and store a holder.
            View view = convertView;
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.invite_localcontact_list_item, null);
                holder.name = (TextView) view.findViewById(R.id.localcontact_name);
                holder.description = (TextView) view.findViewById(R.id.localcontact_num);
                holder.addButton = (Button) view.findViewById(R.id.localcontact_add_btn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final SearchContact searchContact = mSearchList.get(position);

            holder.name.setText(searchContact.getName());
            holder.description.setText(searchContact.getDescription());
            // The button is enabled and green only when no friend with this user id exists;
            // otherwise it shows the already-added text and is disabled.
            if (!FriendHelper.getHelperInstance(mContext).isFriendExist(searchContact.getUserId())) {
                holder.addButton.setText(mContext.getResources().getString(
                        R.string.str_buttonadd));
                holder.addButton.setEnabled(true);
                holder.addButton.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.addButton.setBackgroundResource(R.drawable.button_bottle_green);
            } else {
                holder.addButton.setText(mContext.getResources().getString(
                        R.string.conf_pick_added_members));
                holder.addButton.setEnabled(false);
                holder.addButton.setTextColor(mContext.getResources().getColor(R.color.edit_hint_color));
                holder.addButton.setBackgroundResource(R.drawable.transparent_drawable);
            }

            holder.addButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // With no XMPP connection a toast is shown and no request is sent.
                        if (!mCoreService.getXmppConnection().isConnected()) {
                            Toast.makeText(
                                    InviteFriendActivityQyy.this,
                                    getResources().getString(R.string.network_wrong),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // Replaces the activity's userIdList with a new list holding only this
                    // contact's id and sends it as a friend request.
                    userIdList = new ArrayList<String>();
                    userIdList
                            .add(searchContact.getUserId());
                    new AddFriendsTask().execute(userIdList);

                }
            });
            return view;

        }

        /**
         * Caches one row's views so getView does not search for them again when the row is
         * recycled.
         */
        public class ViewHolder {
            public TextView name;
            public TextView description;
            public Button addButton;
        }
    }

}
