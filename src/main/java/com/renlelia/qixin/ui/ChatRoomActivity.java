/*
 * Lists the group chat rooms visible to the signed-in user and opens a chat when one is tapped.
 * onCreate only binds to the core service. Once the binder arrives, the connection callback
 * fetches the XMPP connection, builds the action bar, creates the RecyclerView with its
 * RoomAdapter and starts a CursorLoader over the chat room table, whose cursors are fed into the
 * adapter. The plus button seeds the contact manager's room pick list with the current user and
 * opens PickMemberActivity.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.RecyclerViewCursorAdapter;
import com.renlelia.qixin.ui.adapter.RoomAdapter;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.utils.DensityUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomActivity extends JeActivity implements View.OnClickListener{

    private static final String TAG = ChatRoomActivity.class.getSimpleName();
    private static final int ROOM_LOADER_ID = 53652;
    private ICoreService mCoreService;
    private IXmppConnection mXmppConnection;
    private final ServiceConnection mServiceConnection = new CoreServiceConnection();
    /**
     * Explicit intent naming the CoreService component, built once in the static block below and
     * shared by every instance.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a connection that was
     * actually made.
     */
    private boolean mBinded = false;
    private RecyclerView mRoomListView;
    private LinearLayoutManager mLayoutManager;
    private RoomAdapter mRoomAdapter;

    private View mHeadView;
    private TextView mHeadTitleText;
    private RelativeLayout mAddLayout;

    /**
     * Besides the room columns, two correlated subqueries add avatar_id, taken from the avatars
     * table, and existRoom. existRoom is the room's jid when the room also appears in topContacts,
     * and NULL otherwise.
     */
    private static final String[] PROJECTION = new String[] { "_id",
            "jid",
            "subject",
            "description",
            "(select avatars.avatarid from avatars where avatars.jid=chatRooms.jid) as avatar_id",
            "(select topContacts.jid from topContacts where topContacts.jid=chatRooms.jid) as existRoom"
    };

    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom);
        // No view is built here. All UI wiring waits for onServiceConnected, because the adapter
        // and the loader both need mCoreService.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(ROOM_LOADER_ID);
        if (mBinded) {
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("RoomFragment"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the analytics page span opened in onResume under the same page name.
        MobclickAgent.onPageEnd("RoomFragment");
    }

    class CoreServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy; every later call through it can throw
            // RemoteException.
            mCoreService = ICoreService.Stub.asInterface(service);
            // Order matters here. initOnService sets mXmppConnection, which onClick uses.
            // setListeners must follow initViews because it attaches to the mRoomAdapter created
            // there.
            initOnService();
            initActionBar();
            initViews();
            setListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                Utils.hideKeyBoard(ChatRoomActivity.this);
                ChatRoomActivity.this.finish();
                break;

            case R.id.tab_right_btn:
                try {
                    // Full address of the signed-in user. parseBareAddress strips the resource, so
                    // user@host/phone becomes user@host.
                    String admin = mXmppConnection.getXmppUser();
                    String[] user = new String[1];
                    user[0] = StringUtils.parseBareAddress(admin);
                    // The pick list is cleared first so that only the current user is preselected
                    // when PickMemberActivity opens.
                    mCoreService.getContactManager().clearPickInRoom();
                    mCoreService.getContactManager().setRoomPickVcard(user);
                    String nickName = VcardHelper.getHelperInstance(this).getNickNameByJid(user[0]);
                    Intent intent = new Intent(ChatRoomActivity.this, PickMemberActivity.class);
                    intent.putExtra("pick_member_type", 301);
                    intent.putExtra("admin_name", nickName);
                    startActivity(intent);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    protected void initViews() {
        mRoomListView = (RecyclerView) this.getViewById(R.id.room_list_view);
        mLayoutManager = new LinearLayoutManager(this);
        mRoomListView.setLayoutManager(mLayoutManager);
        // Tells RecyclerView that adapter changes do not alter its own size, so each cursor swap
        // skips a full relayout.
        mRoomListView.setHasFixedSize(true);
        mRoomAdapter = new RoomAdapter(this, mCoreService);
        mRoomListView.setAdapter(mRoomAdapter);
        // Loading starts only after the adapter exists, because the loader callbacks write into
        // mRoomAdapter.
        getSupportLoaderManager().initLoader(ROOM_LOADER_ID, null, mRoomLoaderCallback);
    }

    @Override
    protected void setListeners() {
        mRoomAdapter.setOnItemClickListener(new RecyclerViewCursorAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View itemView, Object itemData) {
                // The adapter's item data is cast to String and passed to Utils.startChat as the
                // chat target.
                Utils.startChat(ChatRoomActivity.this, ChatActivity.class, (String) itemData);
            }
        });
    }

    @Override
    protected void initActionBar() {
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
        actionBar.setCustomView(mHeadView);
        actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        enforceCustomViewMatchActionbar(mHeadView);
        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setTextSize(20);
        mHeadTitleText.setText(this.getResources().getString(R.string.top_contact_chatroom));

        mAddLayout = (RelativeLayout) mHeadView.findViewById(R.id.tab_right_btn);
        mAddLayout.setVisibility(View.VISIBLE);
        mAddLayout.setBackgroundResource(R.drawable.tlb_plus);
        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) mAddLayout.getLayoutParams();
        // The plus button is forced to a 25dp square, converted to pixels for the screen's
        // density.
        int iHeight = DensityUtils.dip2px(ChatRoomActivity.this, 25);
        para.width = iHeight;
        para.height = iHeight;
        mAddLayout.setLayoutParams(para);
        mAddLayout.setOnClickListener(this);
        mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    @Override
    protected void initOnService() {
        try {
            // If the remote call fails, mXmppConnection stays null and only the stack trace is
            // printed.
            this.mXmppConnection = mCoreService.getXmppConnection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public ICoreService getCoreService() {
        return mCoreService;
    }

    private AdapterView.OnItemClickListener mRoomItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            if (null == cursor || cursor.isClosed()) {
                return;
            }
            int index = cursor.getColumnIndex("jid");
            String participant = cursor.getString(index);
            Utils.startChat(ChatRoomActivity.this, ChatActivity.class, participant);
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> mRoomLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // On reset the adapter gets null, so it stops using a cursor the loader is about to
            // close.
            mRoomAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Each fresh cursor replaces the adapter's current one, so the list follows changes to
            // the chat room table.
            mRoomAdapter.changeCursor(data);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String order = "pinyin ASC";
            // A room is kept when its admin is the current user or its existRoom differs from ''.
            // In SQL a NULL existRoom makes that comparison unknown, so a room absent from
            // topContacts shows only to its admin. For example, a room in topContacts with another
            // admin is listed, but one outside topContacts with another admin is not.
            String where = "(admin =? or (existRoom!=?))";
            String[] selectionArgs = null;
            try {
                // The bare address fills the admin placeholder and "" fills the existRoom one. If
                // the remote call fails, the stack trace is printed and selectionArgs stays null.
                selectionArgs = new String[]{mCoreService.getXmppConnection().getBareXmppUser(), ""};
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            CursorLoader loader = new CursorLoader(ChatRoomActivity.this,
                    UserDataMeta.ChatRoomTable.CONTENT_URI,
                    PROJECTION, where, selectionArgs, order);
            return loader;
        }
    };

}
