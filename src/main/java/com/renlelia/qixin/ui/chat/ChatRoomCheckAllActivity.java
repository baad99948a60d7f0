/*
 * Shows the members of one chat room from the local database and lets the room admin remove a
 * member or hand over the admin role. onCreate reads the mode, room jid and admin jid from the
 * intent and binds the core service. Views, listeners, the action bar and the cursor loader are
 * set up only in onServiceConnected, because the adapter and the loader need the service and its
 * XMPP connection. Room-change callbacks from the service go through a WeakHandler, which restarts
 * the loader. Actions confirmed in showDialog run in ChatRoomManageAsyncTask against the chat room
 * manager, behind a progress dialog.
 */
package com.renlelia.qixin.ui.chat;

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
import android.os.Message;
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
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.MoreMemberRecylerAdapter;
import com.renlelia.qixin.ui.listener.ChatRoomListener;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

public class ChatRoomCheckAllActivity extends JeActivity implements
		View.OnClickListener, WeakHandler.IHandler {
	
	private static final String TAG = ChatRoomCheckAllActivity.class.getSimpleName();
	/**
	 * Explicit intent naming the core service by package and class; the static block below sets
	 * its component.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	/**
	 * Id of the member cursor loader, used when the loader is started, restarted and destroyed.
	 */
	private static final int RMM_LOADER_ID = 14444;
	private static final String JID = "jid";
	
	private TextView mTitleText;
	private View mHeadView;
	private RelativeLayout mSearchLayout;
	private EditText mSearchEdit;
	private ImageView mClearImage;
	private Button mCancleBtn;
	private RelativeLayout mActionBarLayout;
	
	private RecyclerView mMembersListView;
	private MoreMemberRecylerAdapter mMembersAdapter;
	private TextView mEmptyText;
	private ListView mSearchListView;
	/**
	 * Mode from the intent, defaulting to Constant.VIEW_MODE; DELETE_MODE and TRANSFER_MODE change
	 * the title and are passed to the adapter.
	 */
	private int mMode;
	private String mRoomJid;
	/**
	 * Admin jid from the intent; showDialog compares it with the signed-in user's bare jid.
	 */
	private String mAdminJid;

	private MyChatRoomListener mChatRoomListener = new MyChatRoomListener();
	
	private WeakHandler mHandler = new WeakHandler(this);
	

	private ICoreService mCoreService;
	private IXmppConnection mXmppConnection;
	private final ServiceConnection mServiceConnection = new CoreServiceConnection();
	/**
	 * Set from bindService's return value, so onDestroy unbinds only when binding was accepted.
	 */
	private boolean mBinded = false;
	private Dialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatroom_checkall);	
		mMode = getIntent().getIntExtra("mode", Constant.VIEW_MODE);
		mRoomJid = getIntent().getStringExtra("jid");
		mAdminJid = getIntent().getStringExtra("admin_jid");
		// UI setup waits for the connection callback instead of running here.
		mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_AUTO_CREATE);

	}

	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	class CoreServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName name, IBinder service) {

			try {
				// A RemoteException in these calls is only logged, and the UI setup below still
				// runs.
				mCoreService = ICoreService.Stub.asInterface(service);
				mXmppConnection = mCoreService.getXmppConnection();
				mCoreService.getChatRoomManager().addChatRoomListener(mChatRoomListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Built here and not in onCreate because the adapter takes mCoreService, and
			// onCreateLoader returns no loader while mXmppConnection is null.
			initViews();
			setListeners();
			initActionBar();			
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}

	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(RMM_LOADER_ID);
		// The listener is removed so the service stops calling into this activity; the null checks
		// cover a service that never connected.
		try {
			if (mCoreService != null && mCoreService.getChatRoomManager() != null )
				mCoreService.getChatRoomManager().removeChatRoomListener(mChatRoomListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (mBinded) {
			unbindService(mServiceConnection);
		}
	}
	
	@Override
	protected void initOnService() {
		
	}

	@Override
	protected void initViews() {
		mMembersListView = (RecyclerView) getViewById(R.id.room_more_members_list_view);
		mMembersAdapter = new MoreMemberRecylerAdapter(this, mCoreService);
		mMembersAdapter.setManageMode(mMode);
		mMembersListView.setAdapter(mMembersAdapter);
		mMembersListView.setLayoutManager(new LinearLayoutManager(this));
		mMembersListView.setHasFixedSize(true);
		mMembersListView.setAdapter(mMembersAdapter);
		// Starts the member query; its cursor reaches the adapter through onLoadFinished.
		getSupportLoaderManager().initLoader(RMM_LOADER_ID, null, mLoaderCallback);
		mActionBarLayout = (RelativeLayout) getViewById(R.id.actionbar_layout);
		mTitleText = (TextView) getViewById(R.id.titleText);
		// View mode shows the members title; delete and transfer modes show the participant-picker
		// title.
		mTitleText.setText(getResources().getString(mMode != Constant.DELETE_MODE && mMode != Constant.TRANSFER_MODE ? R.string.room_members : R.string.room_pick_session_participator));
		
		
	}

	@Override
	protected void setListeners() {
		getViewById(R.id.tab_back).setOnClickListener(this);
	}

	public void buildSearchView() {
		mCancleBtn = (Button) getViewById(R.id.room_more_members_contact_cancel_btn);
		mEmptyText = (TextView)getViewById(R.id.room_more_members_search_empty);
		mClearImage = (ImageView)getViewById(R.id.room_more_members_contact_clear_img);
		mSearchEdit = (EditText)getViewById(R.id.room_more_members_search_edit);
		mSearchLayout = (RelativeLayout)getViewById(R.id.room_more_members_search_list_layout);
		mCancleBtn.setOnClickListener(this);
		mClearImage.setOnClickListener(this);
		mSearchLayout.setOnClickListener(this);
		mSearchListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// Shows the clear icon while there is text; when the text becomes empty, it hides both the
		// clear icon and the empty-result text.
		mSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0) {
					mClearImage.setVisibility(View.VISIBLE);
				} else {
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

		// On touch down, the member list is swapped for the search layout and the cancel button is
		// shown; returning false lets the EditText still handle the touch and take focus.
		mSearchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
		// Inflated with no parent; the title repeats the mode rule used in initViews.
		mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout3, null);
		mTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
		mHeadView.findViewById(R.id.tab_back).setOnClickListener(this);
		mHeadView.findViewById(R.id.tab_add_members).setVisibility(View.INVISIBLE);
		mTitleText.setText(getResources().getString(mMode != Constant.DELETE_MODE && mMode != Constant.TRANSFER_MODE ? R.string.room_members : R.string.room_pick_session_participator));
		
	}

	/**
	 * Does nothing unless the search layout is visible; otherwise it clears the text and restores
	 * the member list.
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

	public void deleteMemberFromSearchView(String jid) {
		// Only redraws the list; the member data itself comes from the loader's cursor.
		mMembersAdapter.notifyDataSetChanged();
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // If the new intent asks to chat from a vcard with a jid other than this room, the screen
        // finishes and opens ChatActivity for that jid with its nickname; the same room jid
        // changes nothing.
        if (intent != null){
            boolean vCardStartChat = intent.getBooleanExtra("vcard_start_chat", false);
            if (vCardStartChat){
                String jid = Contact.getJidFromUri(intent.getData());
                if (!jid.equals(mRoomJid)){
                	finish();
                	Class<ChatActivity> actClass = ChatActivity.class;
                    String name = VcardHelper.getHelperInstance(this).getNickNameByJid(jid);
                    Utils.startChat(this, actClass, jid, name, 1);
                }
            }
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			MobclickAgent.onEvent(this, "tab_back_RoomMoreMember");
			finish();
			break;
		case R.id.room_more_members_contact_clear_img:// 点击搜索栏的清除按钮，清除搜索框中的内容
			mSearchEdit.setText("");
			mClearImage.setVisibility(View.GONE);
			break;
		case R.id.room_more_members_contact_cancel_btn:// 点击搜索栏右侧的“取消”按钮
			hideSearchLayout();
			Utils.hideKeyBoard(this);
			break;
		case R.id.room_more_members_search_list_layout:
			Utils.hideKeyBoard(this);
			break;
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		// msg.what holds the action passed to MyChatRoomListener; only action 9 restarts the
		// loader, so the list is queried again.
		switch (msg.what) {
		case 9:
			getSupportLoaderManager().restartLoader(RMM_LOADER_ID, null, mLoaderCallback);			
			break;
		}		
	}
	
	
	/**
	 * Returns without a dialog unless an admin jid is set, it equals the current user's bare jid,
	 * and the chosen member is not that user.
	 */
	public void showDialog(Context ctx, final String type, final String jid) {
		try {
			//如果群管理员不存在，或者不是群管理员，或者选中成员是群主自己，不执行任何操作
			if (TextUtils.isEmpty(mAdminJid) || !mAdminJid.equals(mCoreService.getXmppConnection().getBareXmppUser()) || jid.equals(mCoreService.getXmppConnection().getBareXmppUser())) {
				return;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(ctx)
				.theme(Theme.LIGHT)
				.title(R.string.tip)
				.positiveText(R.string.ok)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						// Both "delete_member" and "add_member" run the delete command, and
						// "transfer_admin" runs the transfer; any other type does nothing.
						if (type.equals("delete_member") || type.equals("add_member")) {
							ChatRoomManageAsyncTask task = new ChatRoomManageAsyncTask(getResources().getString(R.string.delete_member), jid);
							task.execute("delete_member");
						} else if (type.equals("transfer_admin")) {
							ChatRoomManageAsyncTask task = new ChatRoomManageAsyncTask(getResources().getString(R.string.modifying_right), jid);
							task.execute("transfer_admin");
						}
					}
					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
					}
				});
		// For a transfer, the prompt quotes the member's nickname; any other type gets the delete
		// prompt.
		if (type.equals("transfer_admin")) {
			materialDialogBuilder.content(R.string.room_transfer_admin_tip, "\"" + VcardHelper.getHelperInstance(this).getNickNameByJid(jid) + "\"");
		} else {
			materialDialogBuilder.content(R.string.dialog_delete_member);
		}
		materialDialogBuilder.show();
	}
	
	/**
	 * The constructor's first argument is the progress dialog's message; execute's first parameter
	 * selects the command. The result is false for an unknown command or after a RemoteException.
	 */
	class ChatRoomManageAsyncTask extends AsyncTask<String, Integer, Boolean> {

		String dialogType = "";
		String mJid = "";
		String mCmdType = "";
		
		public ChatRoomManageAsyncTask(String type, String jid) {
			dialogType = type;
			mJid = jid;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = DialogUtils.showDoingDialog(
					ChatRoomCheckAllActivity.this,
					getResources().getString(R.string.tip), dialogType);
			// Consumes the back key, so the dialog cannot be closed while the remote call runs.
			mProgressDialog.setOnKeyListener(new Dialog.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
		}

		@Override
		protected Boolean doInBackground(String... params) {
			mCmdType = params[0];
			boolean result = false;
			try {
				if (mCmdType.equals("delete_member")) {
					result = mCoreService.getChatRoomManager().deleteMember(mRoomJid, mJid);
				} else if (mCmdType.equals("transfer_admin")) {
					result = mCoreService.getChatRoomManager().transferAdmin(mRoomJid, mJid);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// If the fragment manager is destroyed, the activity is gone, so no dialog or toast is
			// touched.
			if (ChatRoomCheckAllActivity.this.getSupportFragmentManager().isDestroyed()) {
				JeLog.d(TAG, "getActivity called, but is null ");
				return;
			}
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			// A successful transfer opens ChatRoomSettingActivity with the "transfer_admin" extra
			// set to true and closes this screen; a successful delete leaves it open, and any
			// failure shows a toast.
			if (result) {
				if (mCmdType.equals("transfer_admin")) {
					Intent intent = new Intent(ChatRoomCheckAllActivity.this, ChatRoomSettingActivity.class);
					intent.putExtra(mCmdType, true);
					startActivity(intent);
					finish();
				}
			} else {
				Toast.makeText(ChatRoomCheckAllActivity.this, R.string.do_fail, Toast.LENGTH_SHORT).show();
			}
			mCmdType = "";
		}
	}
	
	public LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			final JeCursorLoader loader;
			// Returns no loader until the service connection has supplied the XMPP connection.
			if (mXmppConnection == null) {
				loader = null;
			} else {
				//去重
				final String sql = "select t1._id, t1.member_jid, t1.role, t2.nickname, t2.sex, t3.orgunit, t4.avatar_url from roomMembers t1 left join vcards t2 on t1.member_jid=t2.jid left join positions t3 on t1.member_jid = t3.jid left join vcards t4 on t1.member_jid = t4.jid where t1.chatroom_jid = ?" 
						+ " group by t1.jid order by t1.role desc, t2.pinyin collate nocase asc;";
				// The query above joins room members to vcards (nickname, sex, avatar) and
				// positions (org unit), groups by t1.jid to drop duplicate rows, and sorts by role
				// descending, then by pinyin ignoring case; the room jid is its only bound
				// argument.
				final String[] selectionArgs = new String[] { String.valueOf(mRoomJid) };
				loader = new JeCursorLoader(ChatRoomCheckAllActivity.this) {

					@Override
					protected Cursor loadCursor() {
						// Runs the raw query on the readable database each time the loader loads.
						final Cursor cursor =  UserDataProvider.getHelperInstance(ChatRoomCheckAllActivity.this).getReadableDatabase().rawQuery(sql, selectionArgs);
						return cursor;
					}
				};
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mMembersAdapter.changeCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Passing null makes the adapter drop the cursor the loader is about to release.
			mMembersAdapter.changeCursor(null);
		}
	};
	
	/**
	 * Passes on only changes to this activity's room, with the action as msg.what and the room as
	 * msg.obj, so that handleMessage processes them through mHandler.
	 */
	private class MyChatRoomListener extends ChatRoomListener {
		
		@Override
		public void onChatRoomChanged(ChatRoom chatRoom, int action) throws RemoteException { 
			
			if(chatRoom == null){
				return;
			}
			
			if (chatRoom.getChatRoomJid().equals(mRoomJid)) {
				Message msg = mHandler.obtainMessage();
				msg.what = action;
				msg.obj = chatRoom;
				mHandler.sendMessage(msg);				
			}
			
		}

		@Override
		public void onChatRoomRemoved(String jid, String message, boolean isNeed2Finish) throws RemoteException {
		
		}
		
	}
}
