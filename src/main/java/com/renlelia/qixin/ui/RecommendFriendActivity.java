/*
 * Lists the device's local contacts with check boxes so the user can pick numbers to send to the
 * friend manager, then moves on to MainActivity, passing along any non-empty avatarPath extra.
 * onCreate only binds the core service. Once it connects and reports started, initOnService
 * fetches the friend and contact managers, registers an invite listener, and builds the action
 * bar, which in turn builds the views. Ticked rows collect numbers in userMobiles, which the
 * add-all button hands to AddFriendsTask. The invite listener writes server matches into the local
 * contact store and sends their user ids through the same task, and onDestroy removes the listener
 * and unbinds.
 */
package com.renlelia.qixin.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.LocalContact;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IFriendManager;
import com.renlelia.qixin.ui.listener.InvitePeopleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description:推荐好友
 */
public class RecommendFriendActivity extends JeActivity implements
        View.OnClickListener {

    private static final String TAG = RecommendFriendActivity.class.getSimpleName();

    private ListView mFriendListView;
    private LinearLayout mAddAllfriend;
    private TextView mAddFriendText;
    private RelativeLayout mNotLocalContact;
    /**
     * Replaced in initViews by the helper's list, and the adapter keeps that same list reference.
     */
    private List<LocalContact> mLocalContacts = new ArrayList<LocalContact>();
    private FriendListAdapter mFriendListAdapter;

    private IFriendManager mFriendManager;
    private IContactManager mContactManager;

    private String mPhoneNum = "";

    private ArrayList<String> userIdList = new ArrayList<String>();
    private ArrayList<ContactPerson> personList = new ArrayList<ContactPerson>();

    private List<LocalContact> localContactList = new ArrayList<LocalContact>();
    /**
     * Numbers of the rows the user has ticked: added on tick and removed on untick. remove(Object)
     * drops only the first equal string, so if two contacts share a number and both are ticked,
     * unticking one still leaves one copy.
     */
    private List<String> userMobiles = new ArrayList<String>();

    /**
     * The component is set explicitly, so bindService targets exactly this service class inside
     * the app's own package.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    /**
     * Holds bindService's result, so onDestroy calls unbindService only after a bind that
     * succeeded.
     */
    private boolean mBinded = false;
    private final ServiceConnection mServConn = new MyServiceConnection();
    private MyInvitePeopleListener mInvitePeopleListener;
    /**
     * Static, so it is shared by every instance of this activity and is reassigned on each new
     * connection.
     */
    private static ICoreService mCoreService;
    private String mAvatarPath = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_friend);

        mAvatarPath = getIntent().getStringExtra("avatarPath");

        // BIND_ADJUST_WITH_ACTIVITY ties the service's priority to this activity's visibility. No
        // views are built here; everything waits for onServiceConnected.
        mBinded = bindService(CORE_SERVICE_INTENT, mServConn,
                Context.BIND_ADJUST_WITH_ACTIVITY);

    }

    /**
     * onServiceDisconnected does nothing, so mCoreService and the managers keep the references
     * they already held.
     */
    private final class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {
            mCoreService = ICoreService.Stub.asInterface(localBinder);
            try {
                // If the service is not started, the user goes to WelcomeActivity and the return
                // skips initOnService, so this screen's views are never built. A RemoteException
                // from the check falls through to initOnService.
                if (!mCoreService.isStarted()) {
                    startActivity(new Intent(RecommendFriendActivity.this,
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
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    @Override
    protected void initViews() {
        mFriendListView = (ListView) getViewById(R.id.friend_list);
        mAddAllfriend = (LinearLayout) getViewById(R.id.addAll_layout);
        mAddFriendText = (TextView) getViewById(R.id.add_friend_text);
        mNotLocalContact = (RelativeLayout) getViewById(R.id.not_localcontact_layout);

        // An empty contact list shows the "no local contacts" layout in place of the list.
        mLocalContacts = LocalContactHelper.getHelperInstance(this).getContacts();
        if (mLocalContacts.size() == 0) {
            mNotLocalContact.setVisibility(View.VISIBLE);
            mFriendListView.setVisibility(View.GONE);
            mAddAllfriend.setEnabled(false);
            mAddFriendText.setTextColor(getResources().getColor(R.color.tipsGray));
        } else {
            mNotLocalContact.setVisibility(View.GONE);
            mFriendListView.setVisibility(View.VISIBLE);
            mAddAllfriend.setEnabled(true);
            mAddFriendText.setTextColor(getResources().getColor(R.color.main_red));
        }

        mFriendListAdapter = new FriendListAdapter(this, mLocalContacts);
        mFriendListView.setAdapter(mFriendListAdapter);
        mAddAllfriend.setOnClickListener(this);

        // These lines override the enabled state and colour set in the branch above, so the
        // add-all button always starts disabled and gray until the first box is ticked.
        mAddAllfriend.setEnabled(false);
        mAddFriendText.setTextColor(getResources().getColor(R.color.gray));
    }

    @Override
    protected void setListeners() {

    }

    /*
     * 覆写按键功能
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 跳过进入home界面
        Intent intentToMain = new Intent(RecommendFriendActivity.this,
                MainActivity.class);
        // Any key code, not only back, reaches this path. The activity opens MainActivity,
        // finishes, and still passes the event to super.
        if (!TextUtils.isEmpty(mAvatarPath)) {
            intentToMain.putExtra("avatarPath", mAvatarPath);
        }
        startActivity(intentToMain);
        finish();

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        View actionBarView = LayoutInflater.from(this).inflate(
                R.layout.actionbar_layout_recommend_friend, null);
        actionBar.setCustomView(actionBarView);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setDisplayShowCustomEnabled(true);
        // The back arrow is hidden and skip is shown instead; a tap on skip is routed to onClick.
        actionBarView.findViewById(R.id.tab_back).setVisibility(View.INVISIBLE);
        ((TextView) actionBarView.findViewById(R.id.titleText))
                .setText(R.string.recommend_friend);
        actionBarView.findViewById(R.id.skip).setVisibility(View.VISIBLE);
        actionBarView.findViewById(R.id.skip).setOnClickListener(this);
        // The views are built from here, so they exist only after the service connection has
        // reached initOnService.
        initViews();
    }

    @Override
    protected void initOnService() {
        try {
            // If either call throws, the later assignments are skipped, but initActionBar below
            // still runs. The listener is registered only when a contact manager was returned.
            mFriendManager = mCoreService.getFriendManager();
            mContactManager = mCoreService.getContactManager();

            mInvitePeopleListener = new MyInvitePeopleListener();
            if (mContactManager != null) {
                mContactManager.addInvitePeopleListener(mInvitePeopleListener);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        initActionBar();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip:
                Intent intentToMain = new Intent(RecommendFriendActivity.this, MainActivity.class);
                if (!TextUtils.isEmpty(mAvatarPath)) {
                    intentToMain.putExtra("avatarPath", mAvatarPath);
                }
                startActivity(intentToMain);
                finish();
                break;
            case R.id.addAll_layout:
                // Sends the ticked phone numbers, then opens MainActivity and finishes at once.
                // The AsyncTask keeps running on its background thread after the activity
                // finishes.
                new AddFriendsTask().execute(userMobiles);
                Intent intent = new Intent(RecommendFriendActivity.this, MainActivity.class);
                if (!TextUtils.isEmpty(mAvatarPath)) {
                    intent.putExtra("avatarPath", mAvatarPath);
                }
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }


    public class FriendListAdapter extends BaseAdapter {
        private Activity mContext;
        /**
         * One flag per contact at the same index, all false to start, so the list must stay the
         * same size as the contact list.
         */
        private List<Boolean> mChecked;
        private List<LocalContact> mLocalContacts;

        private ICoreService mCoreService;

        public FriendListAdapter(Activity context,
                                 List<LocalContact> localContacts) {
            mContext = context;

            mLocalContacts = localContacts;

            mChecked = new ArrayList<Boolean>();
            for (int i = 0; i < localContacts.size(); i++) {
                mChecked.add(false);
            }
        }

        @Override
        public int getCount() {
            return mLocalContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return mLocalContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            LayoutInflater mInflater = mContext.getLayoutInflater();

            // A new row is inflated only when there is no view to recycle; a recycled row reuses
            // its ViewHolder from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = mInflater.inflate(
                        R.layout.recommend_friend_list_item, null);

                viewHolder.name = (TextView) convertView
                        .findViewById(R.id.localcontact_name);
                viewHolder.num = (TextView) convertView
                        .findViewById(R.id.localcontact_num);
                viewHolder.friendCheckBox = (CheckBox) convertView
                        .findViewById(R.id.friend_checkBox);

                // This listener is attached once per inflated view, so it reads the row's current
                // position from the tag instead of capturing it.
                viewHolder.friendCheckBox
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox cb = (CheckBox) v;
                                // the row's current position is kept in the tag, since views are recycled
                                mChecked.set((Integer) cb.getTag(), cb.isChecked());
                            }
                        });

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final LocalContact contact = mLocalContacts
                    .get(position);
            viewHolder.name.setText(contact.getName());
            viewHolder.num.setText(contact.getPhoneNum());
            // setChecked runs while the listener from the row's previous binding is still
            // attached. That listener skips the list update because the box is not pressed, but it
            // still re-applies the add-all button state from userMobiles.
            viewHolder.friendCheckBox.setTag(position);
            viewHolder.friendCheckBox.setChecked(mChecked.get(position));

            final CheckBox check = viewHolder.friendCheckBox;

            // A fresh listener on each bind captures this row's contact, so a tick adds or removes
            // that contact's number.
            viewHolder.friendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // only user presses change the selection
                    if (check.isPressed()) {
                        if (isChecked) {
                            userMobiles.add(contact.getPhoneNum());
                        } else {
                            userMobiles.remove(contact.getPhoneNum());
                        }
                    }
                    // The button state follows the list size on every change. For example, ticking
                    // one row gives size 1, which enables the button in red; unticking it gives 0,
                    // which disables it in gray.
                    if (userMobiles.size() == 0) {
                        mAddAllfriend.setEnabled(false);
                        mAddFriendText.setTextColor(getResources().getColor(R.color.gray));
                    } else {
                        mAddFriendText.setTextColor(getResources().getColor(R.color.main_red));
                        mAddAllfriend.setEnabled(true);
                    }
                }
            });
            return convertView;
        }

        public class ViewHolder {
            public TextView name;
            public TextView num;
            public CheckBox friendCheckBox;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mContactManager != null) {
                // The listener is removed through the binder before unbinding, while the contact
                // manager can still be reached.
                mContactManager.removeInvitePeopleListener(mInvitePeopleListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The flag is cleared after unbinding, so a repeated call does not unbind a second time.
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }
    }

    private class MyInvitePeopleListener extends InvitePeopleListener {

        @Override
        public void onGetUsersWithAuthKey(List<ContactPerson> personList)
                throws RemoteException {
            // A null or empty batch is ignored, and no task is started.
            if (personList != null && !personList.isEmpty()) {
                userIdList = new ArrayList<String>();
                for (ContactPerson person : personList) {
                    if (!TextUtils.isEmpty(person.getUserId())) {
                        // The JID is built as the user id, "@", and the XMPP connection's service
                        // name; for example, user id "u1" on service "s" gives "u1@s". The
                        // relationship for that phone number is set to 1.
                        LocalContactHelper.getHelperInstance(RecommendFriendActivity.this).updateJidWithPhoneNum(person.getAuthPhone(), person.getUserId() + "@" + mCoreService.getXmppConnection().getServiceName());
                        LocalContactHelper.getHelperInstance(RecommendFriendActivity.this).updateRelationShipWithPhoneNum(person.getAuthPhone(),1);
                        userIdList.add(person.getUserId());
                    }
                    // The registered flag is written for every person in the batch, including
                    // those without a user id.
                    LocalContactHelper.getHelperInstance(RecommendFriendActivity.this).updateRegistered(person.getAuthPhone(), person.getIsRegistered() == true ? 1 : 0);
                    // Only non-empty user ids are added, and each callback starts a new list, so a
                    // batch carries only the ids from its own callback.
                }

                new AddFriendsTask().execute(userIdList);
            }

        }
    }

    /**
     * Runs addNotQiXinUser off the main thread with one list, which may hold phone numbers or user
     * ids. Only params[0] is read, and the result is always null.
     */
    class AddFriendsTask extends AsyncTask<List<String>, Integer, String> {

        @Override
        protected String doInBackground(List<String>... params) {
            if (params != null) {
                try {
                    mFriendManager.addNotQiXinUser(params[0]);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
