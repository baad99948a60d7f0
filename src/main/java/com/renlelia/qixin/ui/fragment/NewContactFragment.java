/*
 * Builds a contacts screen with organisation (tenement) rows, fixed entries for group chats, local
 * contacts, verification messages and a public account, and a friend list. Setup waits until the
 * fragment is first visible. It then fetches service managers from the host MainActivity, binds
 * views and adapters, and starts two loaders that feed cursors into those adapters. A listener
 * registered with the remote org manager posts message 250 to a WeakHandler, which reloads the
 * organisation list. onDestroyView destroys both loaders and unregisters that same listener
 * instance.
 */
package com.renlelia.qixin.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeCursorLoader;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.LocalContactHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.service.aidl.IChatRoomManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.ITopContactManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.OrgContactActivity;
import com.renlelia.qixin.ui.PersonalContactActivity;
import com.renlelia.qixin.ui.ValidateMessageActivity;
import com.renlelia.qixin.ui.adapter.FriendAdapter;
import com.renlelia.qixin.ui.adapter.TenementAdapter;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.ChatRoomActivity;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.ui.widget.ScrollListView;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;

/**
 * Implements WeakHandler.IHandler so that messages sent through mHandler arrive in handleMessage.
 */
public class NewContactFragment extends JeFragment implements WeakHandler.IHandler {

    private static final String TAG = NewContactFragment.class.getSimpleName();

    /**
     * The two ids tell the cursors apart in the LoaderManager, so they must differ. Otherwise
     * initLoader would hand the second callback the first loader.
     */
    private static final int TENEMENT_LOADER_ID = 42662;
    private static final int FRIEND_LOADER_ID = 43176;

    /**
     * View
     */
    protected TenementAdapter mTenementAdapter;
    protected FriendAdapter mFriendAdapter;
    private ScrollListView mTenementListView;
    private ScrollListView mFriendListView;
    private RelativeLayout mGroupView;
    private RelativeLayout mPersonalContact;
    private RelativeLayout mVerifyMsgView;
    private RelativeLayout mAXinView;
    private TextView mFriendTab;
    private View mDivideLine;
    private NestedScrollView mScrollView;
    private ProgressLayout mProgressLayout;
    /**
     * 服务对象
     */
    protected ICoreService mCoreService;
    protected IChatRoomManager mChatRoomManager;
    protected ITopContactManager mTopContactManager;
    protected INewOrgManager mNewOrgManager;
    protected IVcardManager mVcardManager;
    protected String mAxinJid;

    private WeakHandler mHandler;
    /**
     * Created once with the fragment so that the object passed to addNewOrgListener is the same
     * one later passed to removeNewOrgListener.
     */
    private MyNewOrgListener mNewOrgListener = new MyNewOrgListener();

    // 需要用到的好友字段
    String[] projection = {  //返回的客户的列
            "_id", //_ID的需要（Loader），否则会报错
            "jid",
            "name",
            "(select vcards.avatar_url from vcards where vcards.jid=friends.jid) as avatar_url",
            "(select vcards.workCell from vcards where vcards.jid=friends.jid) as workCell"
    };

    @Override
    public void handleMessage(android.os.Message msg) {
        // Case 5 reloads the friend list and case 250 reloads the tenement list. Case 250 runs
        // only while the fragment is added, because a message can arrive after the fragment has
        // left its activity.
        switch (msg.what) {
            case 5:
                // initLoader would reuse a loader that already exists and deliver its old cursor,
                // so when one is found the branch restarts it to force a fresh query.
                Loader loader = getActivity().getSupportLoaderManager().getLoader(FRIEND_LOADER_ID);
                if (loader == null) {
                    getLoaderManager().initLoader(FRIEND_LOADER_ID, null, mFriendLoaderCallback);
                } else {
                    getLoaderManager().restartLoader(FRIEND_LOADER_ID, null, mFriendLoaderCallback);
                }
                break;

            case 250:
                if (isAdded()) {
                    getLoaderManager().restartLoader(TENEMENT_LOADER_ID, null, mTenementLoaderCallback);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent. The progress view stays up until onFirstUserVisible switches
        // to content.
        View view = inflater.inflate(R.layout.fragment_new_contact, null);
        mProgressLayout = getViewById(view, R.id.progress_layout);
        mProgressLayout.showProgress();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void scrollToTop() {
        // mScrollView is assigned only in initViews, which runs on first visibility, so an earlier
        // call does nothing.
        if (mScrollView != null) {
            mScrollView.fullScroll(NestedScrollView.FOCUS_UP);
        }
    }

    @Override
    protected void onFirstUserVisible() {
        // Order matters here. mHandler must exist before initListeners registers a listener that
        // posts to it. initOnService must run before initViews because the adapters and mAxinJid
        // use mCoreService. setListeners needs the views that initViews looks up.
        mHandler = new WeakHandler(this);
        initOnService();
        initViews();
        setListeners();
        initListeners();
        if (mProgressLayout != null) {
            mProgressLayout.showContent();
        }
    }

    @Override
    protected void onUserVisible() {
        // Later visibilities only scroll back to the top; lists refresh through their loaders.
        super.onUserVisible();
        scrollToTop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // initViews hides the local contacts entry when there are no local contacts. This check
        // shows it again once some exist, but never hides it.
        if (mPersonalContact != null && mPersonalContact.getVisibility() == View.GONE) {
            if (LocalContactHelper.getHelperInstance(getActivity()).getLocalContactCount(false) > 0) {
                mPersonalContact.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // destroyLoader can call onLoaderReset, which uses the adapters. The adapters are
        // therefore nulled only after both loaders are destroyed.
        getLoaderManager().destroyLoader(TENEMENT_LOADER_ID);
        getLoaderManager().destroyLoader(FRIEND_LOADER_ID);
        mTenementAdapter = null;
        mFriendAdapter = null;
        try {
            // A RemoteException here is only printed, so the rest of the teardown still runs.
            if (mNewOrgManager != null) {
                mNewOrgManager.removeNewOrgListener(mNewOrgListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    private void initListeners() {
        try {
            // If mNewOrgManager is null, no listener is registered and organisation events never
            // trigger a reload.
            if (mNewOrgManager != null) {
                mNewOrgManager.addNewOrgListener(mNewOrgListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initOnService() {
        // The cast requires the host to be MainActivity. A RemoteException from one getter leaves
        // that manager and every later one null.
        mCoreService = ((MainActivity) getActivity()).getCoreService();
        try {
            mChatRoomManager = mCoreService.getChatRoomManager();
            mTopContactManager = mCoreService.getTopContactManager();
            mNewOrgManager = mCoreService.getNewOrgManager();
            mVcardManager = mCoreService.getVcardManager();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews() {
        mScrollView = getViewById(getView(), R.id.scrollView);
        mTenementAdapter = new TenementAdapter(getActivity(), mCoreService, 0);
        mTenementListView = getViewById(getView(), R.id.tenement_list);
        mTenementListView.setAdapter(mTenementAdapter);

        //我的群聊
        mGroupView = getViewById(getView(), R.id.groups);
        TextView nameTxView = getViewById(mGroupView, R.id.name);
        // The group chat and local contact rows reuse one layout, so only their name and avatar
        // are set here.
        nameTxView.setText(getResources().getString(R.string.top_contact_chatroom));
        ImageView avatarImgView = getViewById(mGroupView, R.id.avatarView);
        avatarImgView.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultRoomBmp(getActivity()));

        //个人通讯录
        mPersonalContact = getViewById(getView(), R.id.personal_contact);
        nameTxView = getViewById(mPersonalContact, R.id.name);
        nameTxView.setText(getResources().getString(R.string.local_contacts));
        avatarImgView = getViewById(mPersonalContact, R.id.avatarView);
        avatarImgView.setImageBitmap(DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPersonal(getActivity()));
        // A count of zero or less hides the entry; onResume may show it again later.
        if (LocalContactHelper.getHelperInstance(getActivity()).getLocalContactCount(false) <= 0) {
            mPersonalContact.setVisibility(View.GONE);
        }

        //验证消息
        mVerifyMsgView = getViewById(getView(), R.id.verify_msg);
        nameTxView = getViewById(mVerifyMsgView, R.id.name);
        nameTxView.setText(getResources().getString(R.string.validate));
        avatarImgView = getViewById(mVerifyMsgView, R.id.avatarView);
        avatarImgView.setImageDrawable(getResources().getDrawable(R.drawable.head_verify));
        // The verification entry is always hidden here, although setListeners still wires its
        // click handler.
        mVerifyMsgView.setVisibility(View.GONE);

        //A信
        mAXinView = getViewById(getView(), R.id.axin);
        try {
            // The jid is a fixed prefix plus the XMPP service name. The row is shown only if a
            // public account with that jid is stored locally. It then gets the account's stored
            // name and avatar URL, with a default drawable built from the jid passed alongside. A
            // RemoteException leaves the row at the layout's own visibility.
            mAxinJid = "customerservice@jepublic." + mCoreService.getXmppConnection().getServiceName();
            if (PublicAccountHelper.getHelperInstance(getActivity()).isPublicAccountExit(mAxinJid)) {
                mAXinView.setVisibility(View.VISIBLE);
                TextView axinTextView = getViewById(mAXinView, R.id.name);
                ImageView axinAvatar = getViewById(mAXinView, R.id.avatarView);
                axinTextView.setText(PublicAccountHelper.getHelperInstance(getActivity()).getPublicNameByJid(mAxinJid));
                //默认头像
                Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(getActivity(), mAxinJid, "");
                GlideImageLoader.loadAvaterImage(getActivity(), axinAvatar, defAvaterDrawable,
                        PublicAccountHelper.getHelperInstance(getActivity()).getAvatarUrlByJid(mAxinJid));
            } else {
                mAXinView.setVisibility(View.GONE);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        //好友
        mFriendTab = getViewById(getView(), R.id.qixin_friends);
        mDivideLine = getViewById(getView(), R.id.divide_horizontal_long);
        // The header and divider start hidden when there are no friends. Each friend load then
        // sets them again from its cursor count.
        if (FriendHelper.getHelperInstance(getActivity()).getFriendCount() <= 0) {
            mFriendTab.setVisibility(View.GONE);
            mDivideLine.setVisibility(View.GONE);
        }
        mFriendAdapter = new FriendAdapter(getActivity(), mCoreService);
        mFriendListView = (ScrollListView) getViewById(getView(), R.id.friend_list);
        mFriendListView.setAdapter(mFriendAdapter);

        // Each initLoader creates its loader through the matching callback, and results arrive in
        // that callback's onLoadFinished.
        getLoaderManager().initLoader(TENEMENT_LOADER_ID, null, mTenementLoaderCallback);
        getLoaderManager().initLoader(FRIEND_LOADER_ID, null, mFriendLoaderCallback);
    }

    @Override
    protected void setListeners() {
        //部门
        mTenementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns its cursor moved to the clicked row. The closed check skips
                // clicks that land on a cursor already swapped out.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor == null || cursor.isClosed()) {
                    return;
                }
                // tid, name and superadmin are columns selected by the tenement query, and they
                // are passed on unchanged as extras.
                final String tid = cursor.getString(cursor.getColumnIndex("tid"));
                final String name = cursor.getString(cursor.getColumnIndex("name"));
                String superadmin = cursor.getString(cursor.getColumnIndex("superadmin"));
                Intent intent = new Intent(getActivity(), OrgContactActivity.class);
                intent.putExtra("tenement_id", tid);
                intent.putExtra("tenement_name", name);
                intent.putExtra("tenement_superadmin", superadmin);
                ActivityUtils.showActivity(getActivity(), intent);
            }
        });
        //群聊
        mGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.showActivity(getActivity(), ChatRoomActivity.class);
            }
        });
        //个人通讯录
        mPersonalContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.showActivity(getActivity(), PersonalContactActivity.class);
            }
        });
        //A信
        mAXinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = PublicAccountHelper.getHelperInstance(getActivity()).getPublicNameByJid(mAxinJid);
                // Opens a chat with the account's jid and the name currently stored for it.
                Utils.startChat(getActivity(), ChatActivity.class, mAxinJid, name, 4);
            }
        });
        //验证消息
        mVerifyMsgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.showActivity(getActivity(), ValidateMessageActivity.class);
            }
        });
        //好友
        mFriendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor == null || cursor.isClosed()) {
                    return;
                }
                // jid is read from the friend projection's jid column.
                final String jid = cursor.getString(cursor.getColumnIndex("jid"));
                Intent intent = new Intent(getActivity(), OfficeVcardActivity.class);
                intent.putExtra("jid", jid);
                NewContactFragment.this.startActivity(intent);
            }
        });
    }

    /**
     * 部门的CursorLoader Callback
     */
    public LoaderManager.LoaderCallbacks<Cursor> mTenementLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
            CursorLoader cursorLoader = new JeCursorLoader(getActivity()) {
                @Override
                protected Cursor loadCursor() {
                    // The query runs as raw SQL on the readable database, not through a content
                    // URI. The LEFT JOIN together with IS NOT NULL acts as an inner join, keeping
                    // only tenements that have a department row with an empty parentID, sorted by
                    // that row's sortnum. For example, tenement A with sortnum 2 and B with
                    // sortnum 1 list as B then A. A tenement with no such row is dropped, and one
                    // with two such rows appears twice.
                    SQLiteDatabase db = UserDataProvider.getHelperInstance(getActivity()).getReadableDatabase();
                    String sql = "SELECT _id,tenements.tid,tenements.has_newer,tenements.icon,tenements.superadmin,tenements.name"
                            + " FROM tenements LEFT JOIN ( SELECT department.tid,sortnum FROM department WHERE parentID = '') t1 ON"
                            + " tenements.tid = t1.tid WHERE t1.tid IS NOT NULL ORDER BY t1.sortnum";
                    Cursor cursor = db.rawQuery(sql, null);
                    return cursor;
                }
            };
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // changeCursor closes the previous cursor. After every tenement load, the activity is
            // asked to refresh its contact indicator.
            mTenementAdapter.changeCursor(cursor);
            ((MainActivity) getActivity()).refreshContactHasNew();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The adapter is cleared so it holds no reference to the cursor the loader is about to
            // close.
            mTenementAdapter.changeCursor(null);
        }
    };

    /**
     * 好友的CursorLoader Callback
     */
    public LoaderManager.LoaderCallbacks<Cursor> mFriendLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
            // Friends are sorted by the pinyin column using SQLite's LOCALIZED collation. The
            // projection's subqueries take avatar_url and workCell from vcards, and both are null
            // for a friend without a vcard row.
            String sortOrder = "pinyin COLLATE LOCALIZED ASC";
            CursorLoader cursorLoader = new CursorLoader(getActivity(), UserDataMeta.FriendsTable.CONTENT_URI, projection, null, null, sortOrder);
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mFriendAdapter.changeCursor(cursor);
            // The header and divider follow the result size. Zero rows hide both, while any
            // positive count, such as 3, shows both.
            mFriendTab.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
            mDivideLine.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mFriendAdapter.changeCursor(null);
        }
    };

    /**
     * NewOrgListener
     */
    private class MyNewOrgListener extends NewOrgListener {

        @Override
        public void onReceiveOrgRemove(String jid, String tid, String tenementName, String adminId, String adminName) throws RemoteException {
            // obtainMessage binds the message to mHandler, so sendToTarget delivers it to
            // handleMessage.
            Message msg = mHandler.obtainMessage();
            msg.what = 250;
            msg.sendToTarget();
        }

        @Override
        public void onDeleteTenement(String tid) throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = 250;
            msg.sendToTarget();
        }

        @Override
        public void onUpdateTenement(String tid) throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = 250;
            msg.sendToTarget();
        }

        @Override
        public void onExitTenement() throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = 250;
            msg.sendToTarget();
        }

        @Override
        public void onOrgUpdated() throws RemoteException {
            Message msg = mHandler.obtainMessage();
            msg.what = 250;
            msg.sendToTarget();
        }

    }


}
