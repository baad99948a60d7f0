/*
 * Shows the members of one chat room from the local user database and lets the room admin remove a
 * member or hand over admin rights. onCreate reads the room jid, admin jid and mode from the
 * intent and binds the core service. Views, listeners and the action bar are built only in the
 * connection callback, because the adapter and the loader need the service objects. A loader runs
 * a joined SQL query and hands the cursor to the adapter. showDialog confirms an action, then an
 * AsyncTask calls the service's chat room manager off the main thread and either reloads the list
 * or opens the room settings screen.
 */
package com.renlelia.qixin.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeCursorLoader;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.ChatRoomSettingActivity;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.MoreMemberRecylerAdapter;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * Handles its own clicks: back, clear text, cancel search and taps on the search list layout all
 * go through onClick.
 */
public class ChatRoomCheckAllActivity extends JeActivity implements View.OnClickListener {

    private RecyclerView mMembersListView;
    private MoreMemberRecylerAdapter mMembersAdapter;
    private RelativeLayout mActionBarLayout;
    private TextView mTitleText;
    private Button mCancleBtn;
    private TextView mEmptyText;
    private ListView mSearchListView;
    private ImageView mClearImage;
    private EditText mSearchEdit;
    private RelativeLayout mSearchLayout;
    private View mHeadView;
    /**
     * Filled from the "jid" extra; it is the query argument for the member list and the room
     * passed to deleteMember and transferAdmin.
     */
    private String mRoomJid;
    /**
     * showDialog only goes on when this value equals the bare jid of the connected user, so
     * members who are not the admin never see the confirmation.
     */
    private String mAdminJid;
    /**
     * Shared with ChatRoomManageAsyncTask: onPreExecute shows it and onPostExecute dismisses it.
     */
    private Dialog mProgressDialog;
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    private final ServiceConnection mServiceConnection = new CoreServiceConnection();
    /**
     * Keeps the result of bindService so that onDestroy unbinds only when the bind succeeded.
     */
    private boolean mBinded = false;
    /**
     * Stays null until onServiceConnected runs, so any code that uses it must run after the
     * binding completes.
     */
    private ICoreService mCoreService;
    private IXmppConnection mXmppConnection;
    private static final String JID = "jid";
    /**
     * Defaults to Constant.VIEW_MODE. DELETE_MODE and TRANSFER_MODE switch the title to the picker
     * text, and the adapter gets the value through setManageMode.
     */
    private int mMode;
    private static final String TAG = ChatRoomCheckAllActivity.class.getSimpleName();
    /**
     * Correlated subqueries pull the org unit, nickname, avatar id and sex for each member jid.
     * The limit 1 keeps the positions lookup to a single value when a jid has several positions.
     */
    private static final String[] PROJECTION = {
            "_id",
            "jid",
            "chatroom_jid",
            "member_jid",
            "member_name",
            "pinyin",
            "role",
            "(select positions.orgunit from positions where positions.jid=roomMembers.member_jid limit 1 ) as orgunit",
            "(select vcards.nickname from vcards where vcards.jid=roomMembers.member_jid) as chatroommember_name",
            "(select avatars.avatarid from avatars where avatars.jid=roomMembers.member_jid) as avatar_id",
            "(select vcards.sex from vcards where vcards.jid=roomMembers.member_jid) as sex"
    };

    /**
     * The same id must be used by initLoader, restartLoader and destroyLoader so that all three
     * refer to one loader.
     */
    private static final int RMM_LOADER_ID = 14444;

    static {
        // Names the service component explicitly. The static block sets it once, when the class
        // loads, before any instance binds.
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom_checkall);
        mMode = this.getIntent().getIntExtra("mode", Constant.VIEW_MODE);
        mRoomJid = this.getIntent().getStringExtra(JID);
        mAdminJid = this.getIntent().getStringExtra("admin_jid");
        // With BIND_AUTO_CREATE the service is created if it is not running; the screen is built
        // later, in CoreServiceConnection.onServiceConnected.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(RMM_LOADER_ID);
        if (mBinded) {
            unbindService(mServiceConnection);
        }
    }

    @Override
    protected void initViews() {
        mMembersListView = (RecyclerView) getViewById(R.id.room_more_members_list_view);
        // mCoreService is assigned before getXmppConnection is called, so it is already set here
        // even if that call threw.
        mMembersAdapter = new MoreMemberRecylerAdapter(this, mCoreService);
        mMembersAdapter.setManageMode(mMode);
        mMembersListView.setAdapter(mMembersAdapter);
        mMembersListView.setLayoutManager(new LinearLayoutManager(this));
        mMembersListView.setHasFixedSize(true);
        mMembersListView.setAdapter(mMembersAdapter);
        // onCreateLoader returns null when mXmppConnection is missing, for example when
        // getXmppConnection threw a RemoteException; the list then stays empty.
        getSupportLoaderManager().initLoader(RMM_LOADER_ID, null, mLoaderCallback);

        mActionBarLayout = (RelativeLayout) getViewById(R.id.actionbar_layout);
        mTitleText = (TextView) getViewById(R.id.titleText);
        // Picker title for delete and transfer modes, plain member title otherwise.
        mTitleText.setText(getResources().getString((mMode == Constant.DELETE_MODE || mMode == Constant.TRANSFER_MODE) ? R.string.room_pick_session_participator
                : R.string.room_members));
    }

    @Override
    protected void setListeners() {
        getViewById(R.id.tab_back).setOnClickListener(this);
    }

    /**
     * Wires the search UI. A touch on the edit box swaps the member list for the search layout,
     * and cancel switches back through hideSearchLayout.
     */
    public void buildSearchView() {

        mCancleBtn = (Button) getViewById(R.id.room_more_members_contact_cancel_btn);
        mEmptyText = (TextView) getViewById(R.id.room_more_members_search_empty);
        mClearImage = (ImageView) getViewById(R.id.room_more_members_contact_clear_img);
        mSearchEdit = (EditText) getViewById(R.id.room_more_members_search_edit);
        mSearchLayout = (RelativeLayout) getViewById(R.id.room_more_members_search_list_layout);

        mCancleBtn.setOnClickListener(this);
        mClearImage.setOnClickListener(this);
        mSearchLayout.setOnClickListener(this);

        mSearchListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });

        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The clear icon shows only while there is text; emptying the box also hides the
                // "no results" text.
                if (text.length() > 0) {
                    mClearImage.setVisibility(View.VISIBLE);
                } else {
                    mClearImage.setVisibility(View.GONE);
                    mEmptyText.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v(TAG, "beforeTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.v(TAG, "afterTextChanged");
            }
        });

        mSearchEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Reacts on ACTION_DOWN only. Returning false lets the EditText still handle the
                // touch, so it takes focus as usual.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mMembersListView.setVisibility(View.GONE);
                    mSearchLayout.setVisibility(View.VISIBLE);
                    mCancleBtn.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

    }

    @Override
    protected void initActionBar() {
        // Inflates a separate header with a null parent. mTitleText is reassigned to the header's
        // title view, so later title writes go to the header and not to the layout title set in
        // initViews.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout3, null);
        mTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space, so the title keeps its place.
        mHeadView.findViewById(R.id.tab_add_members).setVisibility(View.INVISIBLE);
        mTitleText.setText(getResources().getString((mMode == Constant.DELETE_MODE || mMode == Constant.TRANSFER_MODE) ? R.string.room_pick_session_participator
                : R.string.room_members));
    }

    @Override
    protected void initOnService() {
    }

    /**
     * Does nothing unless the search layout is showing. Setting empty text fires the TextWatcher,
     * which also hides the clear icon and the empty text.
     */
    public void hideSearchLayout() {
        if (mSearchLayout.getVisibility() == View.VISIBLE) {
            getViewById(R.id.room_more_members_contact_clear_img).setVisibility(View.GONE);
            mSearchEdit.setText("");
            mCancleBtn.setVisibility(View.GONE);
            mSearchLayout.setVisibility(View.GONE);
            mMembersListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the list from the adapter's current cursor; the jid argument is not read.
     */
    public void deleteMemberFromSearchView(String jid) {
        mMembersAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the intent carries vcard_start_chat and points at a jid other than this room, this
        // screen closes and a chat with that jid opens. The same jid leaves the screen as it is.
        if (intent != null && intent.getBooleanExtra("vcard_start_chat", false)) {
            String newJid = Contact.getJidFromUri(intent.getData());
            if (!newJid.equals(mRoomJid)) {
                finish();
                Utils.startChat(this, ChatActivity.class, newJid);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_back:
                // Logs an analytics event before closing the screen.
                MobclickAgent.onEvent(this, "tab_back_RoomMoreMember");
                finish();
                break;

            case R.id.room_more_members_contact_clear_img:
                mSearchEdit.setText("");
                mClearImage.setVisibility(View.GONE);
                break;

            case R.id.room_more_members_contact_cancel_btn:
                hideSearchLayout();
                Utils.hideKeyBoard(this);
                break;

            case R.id.room_more_members_search_list_layout:
                Utils.hideKeyBoard(this);
                break;

            default:
                break;
        }
    }

    /**
     * Returns early unless the connected user is the room admin and the target is someone else. A
     * RemoteException during these checks is printed, and the dialog is still built.
     */
    public void showDialog(Context context, final String type, final String jid) {
        try {
            if (TextUtils.isEmpty(mAdminJid) || !mAdminJid.equals(mCoreService.getXmppConnection().getBareXmppUser())) {
                return;
            }
            if (jid.equals(mCoreService.getXmppConnection().getBareXmppUser())) { // the jid is the current user
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(context).theme(Theme.LIGHT);
        materialDialogBuilder.title(R.string.tip).positiveText(R.string.ok).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                // "delete_member" and "add_member" both run the delete command with the delete
                // progress text; "transfer_admin" runs the transfer command. Other types close the
                // dialog and do nothing.
                if (type.equals("delete_member") || type.equals("add_member")) {
                    ChatRoomCheckAllActivity.ChatRoomManageAsyncTask task = new ChatRoomManageAsyncTask(getResources().getString(R.string.delete_member), jid);
                    task.execute("delete_member");
                } else if (type.equals("transfer_admin")) {
                    ChatRoomCheckAllActivity.ChatRoomManageAsyncTask task = new ChatRoomCheckAllActivity.ChatRoomManageAsyncTask(getResources().getString(R.string.modifying_right), jid);
                    task.execute("transfer_admin");
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
            }
        });
        if(type.equals("transfer_admin")) {
            // The member's nickname, wrapped in quotes, is passed as the format argument of the
            // transfer prompt.
            materialDialogBuilder.content(R.string.room_transfer_admin_tip,"\"" + VcardHelper.getHelperInstance(this).getNickNameByJid(jid) + "\"");
        } else {
            materialDialogBuilder.content(R.string.dialog_delete_member);
        }
        materialDialogBuilder.show();
    }

    /**
     * The first execute argument is the command name. The Boolean result is the service's success
     * flag, which onPostExecute uses to choose between refreshing, navigating and a failure toast.
     */
    class ChatRoomManageAsyncTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Holds the progress message text and not a command; the command arrives through execute.
         */
        String dialogType = "";
        String mJid = "";
        String mCmdType = "";

        public ChatRoomManageAsyncTask(String type, String jid) {
            dialogType = type;
            mJid = jid;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = DialogUtils.showDoingDialog(ChatRoomCheckAllActivity.this, getResources().getString(R.string.tip), dialogType);
            // Consuming the back key keeps the progress dialog on screen until onPostExecute
            // dismisses it.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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
            // Only the first argument is read; it is stored in a field so that onPostExecute can
            // branch on it.
            mCmdType = params[0];
            // Stays false for an unknown command or when the remote call throws, and both cases
            // end in the failure toast.
            boolean result = false;
            try {
                if (mCmdType.equals("delete_member")) {
                    result = mCoreService.getChatRoomManager().deleteMember(mRoomJid, mJid);//删除群聊的成员
                } else if (mCmdType.equals("transfer_admin")) {
                    result = mCoreService.getChatRoomManager().transferAdmin(mRoomJid, mJid);//转移管理员的权力给成员
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A destroyed fragment manager means the activity is gone, so dialogs and loaders are
            // not touched.
            if (ChatRoomCheckAllActivity.this.getSupportFragmentManager().isDestroyed()) {
                JeLog.d(TAG, "getActivity called, but is null ");
            } else {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (result) {
                    if (mCmdType.equals("delete_member") || mCmdType.equals("add_member")) {
                        // Restarting the loader reruns the query, so a removed member drops out of
                        // the list.
                        getSupportLoaderManager().restartLoader(RMM_LOADER_ID, null, mLoaderCallback);
                    } else if (mCmdType.equals("transfer_admin")) {
                        // After a successful transfer, opens the settings screen with a boolean
                        // extra keyed "transfer_admin" set to true, then closes this screen.
                        Intent intent = new Intent(ChatRoomCheckAllActivity.this, ChatRoomSettingActivity.class);
                        intent.putExtra(mCmdType, true);
                        ChatRoomCheckAllActivity.this.startActivity(intent);
                        ChatRoomCheckAllActivity.this.finish();
                    }
                } else {
                    Toast.makeText(ChatRoomCheckAllActivity.this, R.string.do_fail, Toast.LENGTH_SHORT).show();
                }
                // Clears the command so a stale value is not seen on a later run.
                mCmdType = "";
            }
        }
    }

    class CoreServiceConnection implements ServiceConnection {
        /**
         * The order matters: the binder is turned into the service interfaces first, because
         * initViews passes mCoreService to the adapter and starts the loader that checks
         * mXmppConnection.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                mCoreService = ICoreService.Stub.asInterface(service);
                mXmppConnection = mCoreService.getXmppConnection();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            initViews();
            setListeners();
            initActionBar();
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    }

    public LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (mXmppConnection == null) {
                return null;
            }
            // Left joins keep members that have no vcard, position or avatar. A position joins
            // only when the member is also found in contacts or friends. Rows sharing t1.jid
            // collapse into one, so a member matched by two position rows still appears once. Rows
            // sort by role descending, then by pinyin ignoring case.
            final String sql = "select t1._id, t1.member_jid, t1.role, t2.nickname, t2.sex, t3.orgunit, t4.avatarid"
                    + " from roomMembers t1"
                    + " left join vcards t2 on t1.member_jid=t2.jid"
                    + " left join positions t3 on t1.member_jid = t3.jid and ((( select jid from contacts where jid=t1.member_jid) is not null)"
                    + " or (( select jid from friends where jid=t1.member_jid) is not null))"
                    + " left join avatars t4 on t1.member_jid = t4.jid"
                    + " where t1.chatroom_jid = ?"
                    + " group by t1.jid"
                    + " order by t1.role desc, t2.pinyin collate nocase asc;";
            // String.valueOf turns a null room jid into the text "null", which matches no room, so
            // the list comes up empty.
            final String[] selectionArgs = {String.valueOf(mRoomJid)};

            Log.d(TAG, "onCreateLoader sql " + sql.toString());
            return new JeCursorLoader(ChatRoomCheckAllActivity.this) {

                @Override
                protected Cursor loadCursor() {
                    // The query runs on each load, so restartLoader always reads the current
                    // membership.
                    Cursor cursor = UserDataProvider.getHelperInstance(ChatRoomCheckAllActivity.this).getReadableDatabase().rawQuery(sql, selectionArgs);
                    return cursor;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Hands the fresh cursor to the adapter, which rebuilds the list rows.
            mMembersAdapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Clears the adapter's cursor when the loader resets, since the loader is about to
            // release that cursor.
            mMembersAdapter.changeCursor(null);
        }

    };
}
