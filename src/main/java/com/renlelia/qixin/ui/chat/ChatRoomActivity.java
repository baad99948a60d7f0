/*
 * Lists chat rooms from the chat-room content provider in a RecyclerView and opens a room's chat
 * when tapped. onCreate only sets the layout and binds CoreService; the action bar, list, loader
 * and item click listener are built in onServiceConnected, because the adapter and the loader's
 * query both need the service. The loader keeps rooms whose admin is the signed-in user or whose
 * jid appears in topContacts, sorted by pinyin. The plus button seeds the contact pick list with
 * the user and opens PickMemberActivity.
 */
package com.renlelia.qixin.ui.chat;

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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.RoomAdapter;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.utils.ItemClickSupport;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * chat room list view
 *
 */
public class ChatRoomActivity extends JeActivity implements View.OnClickListener {
    private static final String TAG = ChatRoomActivity.class.getSimpleName();
    /**
     * obtains in CoreService
     */
    private ICoreService mCoreService;

    /**
     * ServiceConnection of CoreService
     */
    private final ServiceConnection mServiceConnection = new CoreServiceConnection();

    /**
     * Explicit component intent for CoreService, built once and shared by every instance of this
     * activity.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }
    private boolean mBinded = false;

    private View mHeadView;
    private TextView mHeadTitleText;
    private ImageView mAddLayout;

    private RecyclerView mRoomListView;
    private RoomAdapter mRoomAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * The last column is a subquery that yields the room's jid when topContacts has a row with the
     * same jid, and NULL otherwise; the loader's selection filters on it as existRoom.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "jid",
            "subject",
            "description",
            "avatar_url",
            "(select topContacts.jid from topContacts where topContacts.jid=chatRooms.jid) as existRoom"
    };

    private IXmppConnection mXmppConnection;

    private static final int ROOM_LOADER_ID = 53652;
    /**
     * Feeds each loaded cursor to RoomAdapter and clears it on reset, so the adapter stops reading
     * a cursor the loader is about to close.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mRoomLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mRoomAdapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mRoomAdapter.changeCursor(data);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String sortOrder = "pinyin ASC";
            // With arguments {bare user jid, ""}, a row passes when admin equals that jid or when
            // existRoom is non-empty; a room missing from topContacts gives NULL, and NULL != ''
            // is not true in SQLite, so only the admin test can keep such a room.
            String selection = "(admin =? or (existRoom!=?))";
            String[] selectionArgs = null;
            try {
                // Calls the bound service, so the loader must not be created before
                // onServiceConnected has set mCoreService.
                selectionArgs = new String[]{mCoreService.getXmppConnection().getBareXmppUser(), ""};
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            CursorLoader cursorLoader = new CursorLoader(ChatRoomActivity.this,
                    UserDataMeta.ChatRoomTable.CONTENT_URI,
                    PROJECTION,
                    selection,
                    selectionArgs,
                    sortOrder);
            return cursorLoader;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom);
        // mBinded keeps bindService's result so onDestroy unbinds only when the bind succeeded.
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
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                // Hides the soft keyboard before closing the screen.
                Utils.hideKeyBoard(this);
                finish();
                break;
            case R.id.tab_right_btn:
                try {
                    // The pick list is cleared so earlier selections do not carry over, then the
                    // user's own bare jid, e.g. user@host from user@host/res, is added first; its
                    // vcard nickname travels as admin_name along with pick type 301.
                    String jids[] = new String[1];
                    jids[0] = StringUtils.parseBareAddress(mXmppConnection.getXmppUser());
                    mCoreService.getContactManager().getPickList().clearPickList();
                    mCoreService.getContactManager().getPickList().addPickedContact(new PickContact(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()), false));
                    String nickName = VcardHelper.getHelperInstance(this)
                                .getNickNameByJid(jids[0]);

                    //start PickMember Module;
                    Intent intent = new Intent(this, PickMemberActivity.class);
                    intent.putExtra("pick_member_type", 301);
                    intent.putExtra("admin_name", nickName);
                    startActivity(intent);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        mRoomListView = (RecyclerView) this.getViewById(R.id.room_list_view);
        mLayoutManager = new LinearLayoutManager(this);
        mRoomListView.setLayoutManager(mLayoutManager);
        // Tells RecyclerView that content changes do not resize the list itself.
        mRoomListView.setHasFixedSize(true);
        // RoomAdapter receives mCoreService, which is set only once the service has connected.
        mRoomAdapter = new RoomAdapter(this, mCoreService);
        mRoomListView.setAdapter(mRoomAdapter);
        mRoomListView.setItemAnimator(new DefaultItemAnimator());
        // Starts or reconnects the room loader; on first start onCreateLoader runs and reads the
        // service.
        getSupportLoaderManager().initLoader(ROOM_LOADER_ID, null, mRoomLoaderCallback);
    }

    @Override
    protected void setListeners() {
        ItemClickSupport itemClick = ItemClickSupport.addTo(mRoomListView);
        itemClick.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View child, int position, long id) {
                // The child's tag is the adapter's shared Cursor, which sits on the row bound last,
                // so it is moved to the tapped row first. Any other tag makes the cast fail.
                final Cursor cursor = (Cursor)child.getTag();
                cursor.moveToPosition(position);
                String jid = cursor.getString(cursor.getColumnIndex("jid"));
                String name = cursor.getString(cursor.getColumnIndex("subject"));
                // Opens ChatActivity with the room jid and its subject as the name argument.
                Utils.startChat(ChatRoomActivity.this, ChatActivity.class, jid, name, 2);
            }
        });
    }

    @Override
    protected void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        // Custom action bar view holding a back button, a title and a right-hand button, each
        // found by id below.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
        mActionBar.setCustomView(mHeadView);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowCustomEnabled(true);
        enforceCustomViewMatchActionbar(mHeadView);

        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setTextSize(20.0F);
        mHeadTitleText.setText(getResources().getString(R.string.top_contact_chatroom));
        // The right-hand button becomes a visible plus icon whose click is handled by onClick
        // under tab_right_btn.
        mAddLayout = (ImageView) mHeadView.findViewById(R.id.tab_right_btn);
        mAddLayout.setVisibility(View.VISIBLE);
        mAddLayout.setImageResource(R.drawable.tlb_plus );
        mAddLayout.setOnClickListener(this);
        mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
    }

    /**
     * CoreService设置完毕 IM连接初始化需要
     */
    @Override
    protected void initOnService() {
        try {
            // Caches the XMPP connection used by the plus button handler; on RemoteException it
            // stays null.
            mXmppConnection = mCoreService.getXmppConnection();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until the service has connected.
     */
    public ICoreService getCoreService() {
        return mCoreService;
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    class CoreServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Order matters: mCoreService must be set before initViews and its loader use it,
            // initOnService provides the connection the plus button needs, and setListeners needs
            // the list created by initViews.
            mCoreService = ICoreService.Stub.asInterface(service);
            initOnService();
            initActionBar();
            initViews();
            setListeners();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    }
}
