/*
 * Shows the members of one chat room, identified by the "jid" intent extra, in a list fed by a
 * content-provider query. onCreate reads the mode and room jid and binds the core service. Once
 * the service connects, it fetches the XMPP connection, builds the list and its adapter, starts
 * the CursorLoader and builds the action bar. The loader queries the room member table for rows
 * with this room's chatroom_jid, sorted by role descending, and passes each new cursor to the
 * adapter. A search overlay filters mSearchDataSource into mSearchResult on every text change.
 * Touching the search box swaps the member list for the overlay, and cancel swaps it back.
 */
package com.renlelia.qixin.ui;

import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.RoomMoreMembersAdapter;
import com.renlelia.qixin.ui.widget.ScrollBackListView;
import com.renlelia.qixin.utils.ComparatorUtils;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoomMoreMembersActivity extends SherlockActivity implements
		View.OnClickListener {
	private static final String TAG = RoomMoreMembersActivity.class
			.getSimpleName();
	/**
	 * Intent extra key that holds the room jid, read into mRoomJid.
	 */
	private static final String JID = "jid";

	private ListView mMembersListView;
	private RoomMoreMembersAdapter mMembersAdapter;
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	private ICoreService mCoreService;
	private IXmppConnection mXmppConnection;
	private final ServiceConnection mServiceConnection = new CoreServiceConnection();
	/**
	 * True only if bindService succeeded; onDestroy unbinds only in that case.
	 */
	private boolean mBinded = false;
	private String mRoomJid;

	// action bar
	private View mHeadView;
	private TextView mTitleText;

	// 搜索有关的控件
	private ScrollBackListView mSearchListView;
	private TextView mEmptyText;
	private ImageView mClearImage;
	private RelativeLayout mSearchLayout;
	private Button mCancleBtn;
	private EditText mSearchEdit;

	// 用户操作模式
	private int mMode;

	/**
	 * mSearchResult is rebuilt on every search text change from mSearchDataSource, the pool of
	 * cards searched. Both are cleared and set to null in onDestroy.
	 */
	private List<Vcard> mSearchResult;
	private List<Vcard> mSearchDataSource;

	/** ROOM成员LOADER的 ID */
	private static final int RMM_LOADER_ID = 14444;

	// loader callback
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new MyLoaderCallbacks();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_more_members_layout);
		mMode = getIntent().getIntExtra("mode", Constant.VIEW_MODE);
		mSearchResult = new ArrayList<Vcard>();
		mSearchDataSource = new ArrayList<Vcard>();
		mRoomJid = (String) getIntent().getStringExtra(JID);
		JeLog.d(TAG, "view mode is " + mMode);
		// BIND_AUTO_CREATE starts the service if needed. All views that depend on the service are
		// built later in onServiceConnected.
		mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBinded) {
			unbindService(mServiceConnection);
		}
		mSearchDataSource.clear();
		mSearchDataSource = null;
		mSearchResult.clear();
		mSearchResult = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			MobclickAgent.onEvent(this, "tab_back_RoomMoreMember");
			finish();
			break;

		case R.id.room_more_members_contact_clear_img:
			// Setting empty text also fires onTextChanged's empty branch, which hides the
			// empty-result text as well.
			mSearchEdit.setText("");
			mSearchResult.clear();
			mClearImage.setVisibility(View.GONE);
			break;

		case R.id.room_more_members_contact_cancel_btn:
			hideSearchLayout();
			Utils.hideKeyBoard(RoomMoreMembersActivity.this);
			break;

		// Tapping the overlay background only hides the keyboard; it doesn't close the overlay.
		case R.id.room_more_members_search_list_layout:
			Utils.hideKeyBoard(RoomMoreMembersActivity.this);
			break;
		}
	}

	class CoreServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				mCoreService = ICoreService.Stub.asInterface(service);
				// If this call throws, mXmppConnection stays null and onCreateLoader will not
				// create a query.
				mXmppConnection = mCoreService.getXmppConnection();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The views are built only after the service is bound, so the adapter receives a
			// non-null mCoreService.
			buildView();
			buildActionBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {

		}
	}

	/**
	 * 根据URI自动更新
	 * 
	 */
	private class MyLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Loader<Cursor> loader = null;
			// The query runs only when an XMPP connection was obtained; otherwise onCreateLoader
			// returns null.
			if (null != mXmppConnection) {
				String selection = "chatroom_jid=?";
				String[] selectionArgs = { mRoomJid };
				String sortOrder = "role DESC";
				loader = new CursorLoader(
						RoomMoreMembersActivity.this,
						UserDataMeta.RoomMemberTable.CONTENT_URI, null, selection, selectionArgs,
						sortOrder);
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// The loader delivers a fresh cursor whenever the provider reports a change on the
			// URI, which keeps the list current.
			mMembersAdapter.changeCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's cursor when the loader resets, so the list stops reading from
			// it.
			mMembersAdapter.changeCursor(null);
		}
		
	}

	public void buildView() {
		mMembersListView = (ListView) findViewById(R.id.room_more_members_list_view);
		mMembersAdapter = new RoomMoreMembersAdapter(RoomMoreMembersActivity.this,
				mRoomJid, mCoreService);
		mMembersAdapter.setManageMode(mMode);
		mMembersListView.setAdapter(mMembersAdapter);

		getLoaderManager().initLoader(RMM_LOADER_ID, null, mLoaderCallback);
	}

	public void buildSearchView() {
		mCancleBtn = (Button) findViewById(R.id.room_more_members_contact_cancel_btn);
		mEmptyText = (TextView) findViewById(R.id.room_more_members_search_empty);
		mClearImage = (ImageView) findViewById(R.id.room_more_members_contact_clear_img);
		mSearchEdit = (EditText) findViewById(R.id.room_more_members_search_edit);
		mSearchLayout = (RelativeLayout) findViewById(R.id.room_more_members_search_list_layout);
		mCancleBtn.setOnClickListener(this);
		mClearImage.setOnClickListener(this);
		mSearchLayout.setOnClickListener(this);
		// A touch on the list while there are no results closes the overlay. The keyboard is
		// hidden in every case, and returning false lets the list still handle the touch.
		mSearchListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (mSearchResult.size() == 0) {
					hideSearchLayout();
					Utils.hideKeyBoard(RoomMoreMembersActivity.this);
				}

				Utils.hideKeyBoard(RoomMoreMembersActivity.this);
				return false;
			}
		});

		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					mClearImage.setVisibility(View.VISIBLE);
					mSearchResult.clear();

					long t1 = System.currentTimeMillis();
					// Trimming and then removing every space makes " zh ang " search as "zhang".
					String searchInput = s.toString().trim().replace(" ", "");
					// Utils.doSearch gets the cleaned input, the just-cleared result list and the
					// search pool.
					Utils.doSearch(searchInput, mSearchResult, mSearchDataSource);
					
					Collections.sort(mSearchResult,
							new ComparatorUtils.ComparatorVcardListBySimilarity());

					Log.v(TAG, "searchInput:" + searchInput
							+ ", elapse time:" + (System.currentTimeMillis() - t1)); 

					// The empty hint shows only when non-empty input matched nothing.
					if (mSearchResult.size() == 0) {
						mEmptyText.setVisibility(View.VISIBLE);
					} else {
						mEmptyText.setVisibility(View.GONE);
					}
				} else {
					// Empty input clears the results and hides both the clear icon and the empty
					// hint.
					mSearchResult.clear();
					mClearImage.setVisibility(View.GONE);
					mEmptyText.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.v(TAG, "beforeTextChanged");
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.v(TAG, "afterTextChanged");
			}

		});

		mSearchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_DOWN switches into search mode, so one gesture switches once.
				// Returning false lets the EditText still take focus and open the keyboard.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mMembersListView.setVisibility(View.GONE);
					mSearchLayout.setVisibility(View.VISIBLE);
					mCancleBtn.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
	}

	public void buildActionBar() {
		mHeadView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout3, null);
		mTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
		mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
		mHeadView.findViewById(R.id.tab_add_members).setVisibility(View.INVISIBLE);
		//group chat 和member 区分显示内容
		if(mRoomJid.contains("dg@jeconference")){
			mTitleText.setText(this.getResources().getString(R.string.discuss_group_members));
		}else{
			if (mMode == Constant.DELETE_MODE) {
				mTitleText.setText(this.getResources().getString(R.string.delete_room_members));
			} else {
				mTitleText.setText(this.getResources().getString(R.string.room_members));
			}
		}
		// The inflated header replaces the default title and up arrow.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(mHeadView);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}
 
	public void hideSearchLayout() {
		// Does nothing when the overlay is already hidden. Clearing the text also runs the
		// watcher's empty branch.
		if (mSearchLayout.getVisibility() == View.VISIBLE) {
			findViewById(R.id.room_more_members_contact_clear_img).setVisibility(View.GONE);
			mSearchEdit.setText("");
			mSearchResult.clear();
			mCancleBtn.setVisibility(View.GONE);
			mSearchLayout.setVisibility(View.GONE);
			mMembersListView.setVisibility(View.VISIBLE);
		}
	}

	public void deleteMemberFromSearchView(String jid) {
		// Asks the member list adapter to redraw its rows.
		mMembersAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null){
			// Acts only when the intent asks to start a chat with a jid that differs from this
			// room. The same jid, or no flag, leaves the screen unchanged.
			boolean startChat = intent.getBooleanExtra("vcard_start_chat", false);
			if (startChat) {
				Uri data = intent.getData();
				String newJid = Contact.getJidFromUri(data);
				if (!newJid.equals(mRoomJid)) {
					//有新的chat进入时，先关闭老的
					finish();
					Intent chat = new Intent(RoomMoreMembersActivity.this,
							ChatActivity.class);
					// The chat intent is rebuilt from the extracted jid and keeps the start-chat
					// flag so ChatActivity treats it as a chat request.
					chat.setData(Contact.makeXmppUri(newJid));
					chat.putExtra("vcard_start_chat", true);
					startActivity(chat);
				}

			}
		}
	}

	/**
	 * Scans the search pool in order and removes only the first card whose jid equals the
	 * argument. With no match the pool is left unchanged.
	 */
	public void updateSearchDataSource(String jid) {
		int index = -1;
		for (int i = 0; i < mSearchDataSource.size(); i++) {
			if (mSearchDataSource.get(i).getJid().equals(jid)) {
				index = i;
				break;
			}
		}
		if (-1 != index) {
			mSearchDataSource.remove(index);
		}
	}
}
