/*
 * Shows the user's friends in a ListView, loaded by a CursorLoader from the friends content
 * provider and sorted by pinyin. Tapping a row opens a vcard screen: the own name card for the
 * logged-in user, the office vcard for anyone else. onActivityCreated runs the setup in a fixed
 * order: service handles from the host MainActivity, then the adapter and loader, then the row
 * click listener, then the two avatar listeners. Avatar callbacks are posted to a WeakHandler with
 * what 5, where handleMessage has no case for them. onDestroy removes both listeners and destroys
 * the loader.
 */
package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.adapter.OrgContactAdapter;
import com.renlelia.qixin.ui.listener.AvatarListener;
import com.renlelia.qixin.ui.listener.HeadImgListener;
import com.renlelia.qixin.utils.SharePrefUtils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import org.jivesoftware.smack.util.StringUtils;

public class FriendContactFragment extends JeFragment implements
        View.OnClickListener, WeakHandler.IHandler {

    protected final static String TAG = FriendContactFragment.class
            .getSimpleName();

    /**
     * The same id has to be used in initLoader and destroyLoader so both refer to the same loader.
     */
    protected static final int FRIENDCONTACT_LOADER_ID = 0xAA85;

    protected OrgContactAdapter mContactAdapter;

    protected ListView mOrgContactListView;

    protected IContactManager mContactManager;

    protected ICoreService mCoreService;

    protected IVcardManager mVcardManager;
    
    protected MyHeadImgListener mHeadImgListener;
    
    protected MyAvatarListener mAvatarListener;

    /**
     * Besides the plain friends columns, two correlated subqueries add each friend's position from
     * the positions table and nickname from vcards, aliased as position and name. A friend with no
     * matching row gets NULL there.
     */
    protected String[] PROJECTION = new String[] { "_id", "jid",
            "status", "sex",
            "(select positions.position from positions where positions.jid=friends.jid)" + " as "
                    + "position",
            "(select vcards.nickname from vcards where vcards.jid=friends.jid)" + " as "
                    + "name" };

    /**
     * Delivers its messages to this fragment's handleMessage.
     */
    private WeakHandler mHandler = new WeakHandler(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initOnService() {
        try {
            // Relies on the host activity being a MainActivity whose core service is already
            // available.
            MainActivity mainActivity = (MainActivity) getActivity();
            mCoreService = mainActivity.getCoreService();
            mContactManager = mCoreService.getContactManager();
            mVcardManager = mCoreService.getVcardManager();

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_contact_frame, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews needs mCoreService for the adapter, and initListeners needs both managers, so
        // service setup must run first.
        initOnService();
        initViews();
        setListeners();
        initListeners();
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message, including the what 5 avatar notices, reaches the default branch and is
        // dropped.
        switch (msg.what) {
        default:
            return;
        }
    }

	/**
	 * Both listeners are created before registering, so the fields onDestroy passes to the remove
	 * calls are set even if a registration throws.
	 */
	public void initListeners() {
		try {
			// 获取头像相关的监听器
			mHeadImgListener = new MyHeadImgListener();
			mAvatarListener = new MyAvatarListener();
			// 注册头像相关的监听器
			mContactManager.addHeadImgListener(mHeadImgListener);
			mVcardManager.addAvatarListener(mAvatarListener);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}
	
	private class MyHeadImgListener extends HeadImgListener{

		@Override
		public void onReciveResult(Avatar avatar) throws RemoteException {
			// The avatar is handed to mHandler instead of being handled inside the callback, so
			// any work runs on the handler's thread.
			Message msg = mHandler.obtainMessage();
			msg.obj = avatar;
			// Same code as MyAvatarListener, so head image results and avatar changes arrive as
			// identical messages.
			msg.what = 5;
			msg.sendToTarget();
		}
		
	}
	
	private class MyAvatarListener extends AvatarListener {

		@Override
		public void onAvatarChange2(Avatar avatar) throws RemoteException {
			Message msg = mHandler.obtainMessage();
			msg.what = 5;
			msg.obj = avatar;
			msg.sendToTarget();
		}
		
		}
	

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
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
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The null checks cover the case where initOnService failed before the managers were
            // set.
            if (mContactManager != null) {
                // 移除头像相关的监听器
                mContactManager.removeHeadImgListener(mHeadImgListener);
            }
            if (mVcardManager != null) {
                // 移除头像相关的监听器
                mVcardManager.removeAvatarListener(mAvatarListener);
            }
            
            // Destroying the loader lets the LoaderManager call onLoaderReset, which detaches the
            // cursor from the adapter.
            getLoaderManager().destroyLoader(FRIENDCONTACT_LOADER_ID);
            
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

	@Override
	protected void initViews() {
		// The adapter must exist before initLoader, because onLoadFinished writes into it.
		mContactAdapter = new OrgContactAdapter(getActivity(), mCoreService);
		mOrgContactListView = (ListView) getViewById(getView(), R.id.friend_list);
		mOrgContactListView.setAdapter(mContactAdapter);
		// On re-creation with the same id, the existing loader is reused and its last cursor is
		// delivered again.
		getLoaderManager().initLoader(FRIENDCONTACT_LOADER_ID, null, mLoaderCallback);
	}

    protected void setListeners() {
        mOrgContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(getActivity(), "SectionListViewClick");
    			// The item is read as a Cursor; a null or closed one is skipped so no read runs on
    			// a dead cursor.
    			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
    			if(cursor != null && !cursor.isClosed()){
    			String participant = cursor.getString(cursor.getColumnIndex("jid"));
    			startVcard(participant);
    			}
            }
        });
    }

    public void startChat(String participant) {
        // 获取当前登录用户的用户帐号
        String jid_self = SharePrefUtils.getXMPPUser(getActivity());
        // Comparing bare addresses ignores resource parts, so the user's own account on any
        // resource triggers the toast.
        if (StringUtils.parseBareAddress(jid_self).equals(StringUtils.parseBareAddress(participant))) {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.cannot_chat_with_myself), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * 启动vCard界面显示用户信息
     * 
     * @param jid
     *            用户账号
     * 
     */
    void startVcard(String jid) {
        Intent intent = null;
        try {
            // The logged-in account's own jid gets MyNameCardActivity; every other jid gets
            // OfficeVcardActivity.
            if (StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
                intent = new Intent(getActivity(), MyNameCardActivity.class);
            } else {
                intent = new Intent(getActivity(), OfficeVcardActivity.class);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The jid is passed on exactly as received from the row, not reduced to its bare form.
        intent.putExtra("jid", jid);
        startActivity(intent);
    }

    public void onClick(View v) {
        switch (v.getId()) {

        default:
            break;
        }
    }
    
    public LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// COLLATE LOCALIZED uses Android's locale-aware SQLite collation on the pinyin column.
			String orderBy = "pinyin" + " COLLATE LOCALIZED ASC";

			// No selection is given, so every row of the friends table is loaded.
			CursorLoader cursorLoader = new CursorLoader(getActivity(), UserDataMeta.FriendsTable.CONTENT_URI, PROJECTION, null, null, orderBy);
			
			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// Swaps the adapter onto the fresh cursor each time the provider's data reloads.
			mContactAdapter.changeCursor(cursor);

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's cursor reference before the loader releases that cursor.
			mContactAdapter.changeCursor(null);

		}
	
	};

}
