/*
 * Shows and edits the settings of one group chat room, picked by the "participant" intent extra,
 * and can exit or dissolve the room. Creation binds to a core service. Once it connects and
 * reports itself started, the activity takes its managers, loads the member list in the
 * background, and then builds the action bar, views and listeners. Each server-side change
 * (permissions, members, subject, top contact, exit) runs as a ChatRoomManageAsyncTask named by a
 * command string; its onPostExecute copies that command into mCmdType, which updateSwitchStatus
 * reads. Room change and removal events from the service pass through MyChatRoomListener and
 * mHandler to handleMessage on the main thread. isDoAsynTask is cleared while switches are set
 * from code, so onCheckedChanged sends no command for those changes.
 */
package com.renlelia.qixin.ui.chat;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.JeChatActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Member;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.aidl.IChatRoomManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ITopContactManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.WelcomeActivity;
import com.renlelia.qixin.ui.adapter.MemberGridAdapter2;
import com.renlelia.qixin.ui.dialog.ModifyConfirmDialog;
import com.renlelia.qixin.ui.dialog.ModifySubjectDialog;
import com.renlelia.qixin.ui.listener.ChatRoomListener;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.ui.widget.MyGridView;
import com.renlelia.qixin.ui.widget.ProgressLayout;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.ui.widget.switchbutton.SwitchButton;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;
import com.renlelia.qixin.utils.WeakHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomSettingActivity extends JeChatActivity implements
		ModifySubjectDialog.ModifySubjectDialogClickListener, WeakHandler.IHandler {
	private static final String TAG = ChatRoomSettingActivity.class
			.getSimpleName();
	/**
	 * Explicit component intent for binding to the core service by package and class name; it is
	 * built once for all instances.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName(
				"com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}

	/**
	 * Member JIDs of the room, refilled by initMemberData from the stored chat room. The grid
	 * adapter receives this list, and the add-member flow uses it to prefill the pick list.
	 */
	public List<String> mMemberJidLists = new ArrayList<String>();

	/**
	 * Member JIDs to add, replaced from the "add_members" extra in onNewIntent and read by the
	 * "add_member" command in doInBackground.
	 */
	private List<String> mAddMembers = new ArrayList<String>();
	private ImageButton mSubjectEditBtn;

	private ITopContactManager mTopContactManager;

	private TextView mMemberCount;

	private RelativeLayout mSubjectLayout;

	private ImageButton mDescEditBtn;

	private RelativeLayout mDescLayout;
	private TextView mRoomSettingText;
	private TextView mSubjectText;

	private TextView mDescText;

	private TextView mConfMaxTips;

	private IContactManager mContactManager;

	private TextView mMoreMemberText;
	private MemberGridAdapter2 mMemberGridAdapter;
	private MyGridView mGridView;
	/**
	 * Subject as last confirmed. A failed "modify_subject" restores the label from it, and it
	 * seeds the edit dialog.
	 */
	private String mRoomSubject;

	/**
	 * Raw subject typed by the user, shown only after the server accepts the escaped form in
	 * mEncodeSujectString.
	 */
	private String mModifyRoomSuject;

	private String mRoomDesc;

	private String mModifyDesc;

	private RelativeLayout mFetchMsgLaout;

	private RelativeLayout mModifyAdminLayout;

	private RelativeLayout mSetTopLayout;

	private Button mExitSessionBtn;

	private RelativeLayout mConfEnabledLayout;

	private LinearLayout mSwitchBtnLayout;

	private SwitchButton mTopContactSwitchBtn;

	private SwitchButton mNotDisturbSwitchBtn;

	private SwitchButton mAllowInviteSwitchBtn;

	private SwitchButton mAllowExitSwitchBtn;

	private SwitchButton mConfEnableSwitchBtn;

	/**
	 * Escaped subject sent to modifyChatRoomInfo. It must be set before the "modify_subject" task
	 * runs, because doInBackground reads the field and does not receive it as a parameter.
	 */
	private String mEncodeSujectString;

	private String mEncodeDesc;
	private IChatRoomManager mChatRoomManager;
	/**
	 * The three permission values sent together by "set_permission". One comes from the toggled
	 * switch and the other two from the stored room; after success all three are written to
	 * ChatRoomHelper.
	 */
	private boolean isMemberInviteEnabled;
	private boolean isMemberExitEnabled;

	private boolean isConfEnabled;

	/**
	 * Set after a message fetch finishes and passed as "reload_message" to ChatActivity when the
	 * user leaves by back key or back button.
	 */
	private boolean isNeedReloadMessage;
	/**
	 * True only when the room has an admin and it equals the bare address of the current XMPP
	 * user. It controls the dissolve-or-exit choice and the admin-only switches.
	 */
	private boolean isAdmin;
	private ICoreService mCoreService;

	private IXmppConnection mXmppConnection;
	/**
	 * If the core service is not running, the user is sent to WelcomeActivity and nothing is
	 * bound. Otherwise the layout is set first, because the views are looked up later from
	 * onServiceConnected.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!JeApplication.isCoreServiceRunning(this)) {
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.activity_chatroom_setting);

			isNeedReloadMessage = false;
			// bindService's return value is kept so that clearObjects unbinds only a connection
			// that was actually bound.
			mBinded = bindService(CORE_SERVICE_INTENT, mServConn,
					Context.BIND_ADJUST_WITH_ACTIVITY);
		}
	}

	private boolean mBinded = false;
	 private final ServiceConnection mServConn = new MyServiceConnection();
	/**
	 * Runs the setup that needs the service. initOnService comes first because it fetches
	 * mChatRoomManager, which initViews uses, and it finishes when the room is missing. The load
	 * task it starts posts onPostExecute to the main thread, so that code runs after initActionBar
	 * and initViews have assigned mMemberCount and mGridView.
	 */
	private final class MyServiceConnection implements  ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		    mCoreService =  ICoreService.Stub.asInterface(service); 
     			try {
					// A service that is bound but not started sends the user back to the welcome
					// screen. A RemoteException here is only logged, and setup goes on.
					if(!mCoreService.isStarted()){
						startActivity(new Intent(ChatRoomSettingActivity.this, WelcomeActivity.class));
						finish();
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
        
				initOnService();
				// initOnService has already called finish() for a missing room, so the views are
				// left unbuilt.
				if (mChatRoom == null) {
					return;
				}
				initActionBar();
				initViews();
				setListeners();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
	 }

	private LoadMembersAsyncTask mLoadMembersAsyncTask;

	private ProgressLayout mProgressLayout;


	/**
	 * 初始化群成员数据
	 */
	protected void initMemberData() {
		// Runs on the load task's worker thread and also on the main thread through
		// upDateMemberData. Only plain fields change here; every view change is posted to
		// mHandler.
		mMemberJidLists.clear();
		mChatRoom = ChatRoomHelper.getHelperInstance(this).getChatRoom(
				mChatRoomJid);
		if (mChatRoom == null) {
			JeLog.d(TAG, "initMemberData, but mRoom is null");
			return;
		}

		// 判断当前用户是否为管理员
		try {
			// parseBareAddress strips the resource, so "user@host/phone" compares as "user@host"
			// against the stored admin.
			if (!TextUtils.isEmpty(mChatRoom.getAdmin())) {
				isAdmin = (mChatRoom.getAdmin().equals(StringUtils
						.parseBareAddress(mXmppConnection.getXmppUser()))) ? true
						: false;
			} else {
				isAdmin = false;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		mMemberJidLists.addAll(mChatRoom.getUsers());

		// This count drives the thresholds below: more than 15 members shows the "more" link (16
		// shows it, 15 hides it).
		mRealMemberCount = mMemberJidLists.size();
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Returns if the views are not built yet, or if clearObjects has nulled the grid
				// after destroy.
				if (mGridView == null) {
					return;
				}

				// isDoAsynTask stays false while the switches are checked from code, so
				// onCheckedChanged starts no server commands for these changes.
				ChatRoomSettingActivity.this.isDoAsynTask = false;
				mGridView.setBackgroundResource(R.color.white);
				mMoreMemberText.setVisibility(mRealMemberCount > 15 ? View.VISIBLE : View.GONE);
				mExitSessionBtn.setText(isAdmin ? getResources().getString(R.string.dissolve_room) : getResources().getString(R.string.exit_room));
				mSetTopLayout.setVisibility(isAdmin ? View.GONE : View.VISIBLE);
				// A non-admin sees the exit button only when the room allows members to exit. An
				// admin always sees it, labeled as dissolve.
				if (!isAdmin) {
					mExitSessionBtn.setVisibility(mChatRoom.getMemberExitFlag() ? View.VISIBLE : View.GONE);
				}
				if (isAdmin) {
					mModifyAdminLayout.setVisibility(View.VISIBLE);
					mSwitchBtnLayout.setVisibility(View.VISIBLE);
					mAllowInviteSwitchBtn.setChecked(mChatRoom.getMemberInviteFlag());
					mAllowExitSwitchBtn.setChecked(mChatRoom.getMemberExitFlag());
					mConfEnableSwitchBtn.setChecked(mChatRoom.isCreateConfEnabled());
					mSubjectEditBtn.setVisibility(View.VISIBLE);
					mDescEditBtn.setVisibility(View.VISIBLE);
					mSubjectLayout.setClickable(true);
					mDescLayout.setClickable(true);
					mSubjectLayout.setOnClickListener(ChatRoomSettingActivity.this);
					mDescLayout.setOnClickListener(ChatRoomSettingActivity.this);
				} else {
					mModifyAdminLayout.setVisibility(View.GONE);
					mSwitchBtnLayout.setVisibility(View.GONE);
					// 有管理员时，普通成员不能修改名称和描述
					if (!TextUtils.isEmpty(mChatRoom.getAdmin())) {
						mSubjectEditBtn.setVisibility(View.GONE);
						mDescEditBtn.setVisibility(View.GONE);
						mSubjectLayout.setClickable(false);
						mDescLayout.setClickable(false);
					} else {
						mSubjectEditBtn.setVisibility(View.VISIBLE);
						mDescEditBtn.setVisibility(View.VISIBLE);
						mSubjectLayout.setClickable(true);
						mDescLayout.setClickable(true);
						mSubjectLayout.setOnClickListener(ChatRoomSettingActivity.this);
						mDescLayout.setOnClickListener(ChatRoomSettingActivity.this);
					}
				}
				mTopContactSwitchBtn.setChecked(PrefUtils.getTopContactFlag(ChatRoomSettingActivity.this, mChatRoomJid));
				mNotDisturbSwitchBtn.setChecked(PrefUtils.getNotDisturbFlagFromPreferece(ChatRoomSettingActivity.this, mChatRoomJid));
				ChatRoomSettingActivity.this.isDoAsynTask = true;
				return;
				
			}
		});
		
		return;
	}
	
	
			
	private static final int REQUEST_MODIFY_SUCCESS = 9;
	private int mRealMemberCount = 0;

	@Override
	protected void upDateMemberData() {
	}

	/**
	 * Handles a room-change notification (what 9). initMemberData runs synchronously here, so
	 * mRealMemberCount is current before the count label is updated, and subject and description
	 * come from the notified room.
	 */
	protected void upDateMemberData(ChatRoom chatroom) {
		initMemberData();
		upDateMemberCount(mRealMemberCount);
		updateRoomSubject(chatroom.getSubject());
		updateRoomDesc(chatroom.getDescription());

		mMemberGridAdapter.refreshRoom(mChatRoom);
		mMemberGridAdapter.addMember(mMemberJidLists);
		// 每次刷新完后，隐藏删除按钮
		mMemberGridAdapter.isDelBtnShow = false;
	}

	/**
	 * 根据命令执行结果，更新开关的状态和数据
	 */
	protected void updateSwitchStatus(boolean success) {
		// Cleared so that the setChecked calls below do not trigger new commands.
		isDoAsynTask = false;
		if (mCmdType.equals("set_permission")) {
			if (success) {
				ChatRoomHelper.getHelperInstance(this)
						.setMemberInviteFlagByChatRoomId(mChatRoomJid,
								isMemberInviteEnabled);
				ChatRoomHelper.getHelperInstance(this)
						.setMemberExitFlagByChatRoomId(mChatRoomJid,
								isMemberExitEnabled);
				ChatRoomHelper.getHelperInstance(this)
				.setConfEnabledFlagByChatRoomId(mChatRoomJid,
						isConfEnabled);
				mChatRoom = ChatRoomHelper.getHelperInstance(this).getChatRoom(
						mChatRoomJid);
			} else {
				mAllowInviteSwitchBtn.setChecked(mChatRoom
						.getMemberInviteFlag());
				mAllowExitSwitchBtn.setChecked(mChatRoom.getMemberExitFlag());
				mConfEnableSwitchBtn.setChecked(mChatRoom
						.isCreateConfEnabled());
			}
		} else if (mCmdType.equals("add_topcontact")) {
			if (success) {
				mTopContactSwitchBtn.setChecked(true);
				PrefUtils.setTopContactFlag(this, mChatRoomJid, true);
			} else {
				mTopContactSwitchBtn.setChecked(false);
				PrefUtils.setTopContactFlag(this, mChatRoomJid, false);
			}
		} else if (mCmdType.equals("del_topcontact")) {
			if (success) {
				mTopContactSwitchBtn.setChecked(false);
				PrefUtils.setTopContactFlag(this, mChatRoomJid, false);
			} else {
				mTopContactSwitchBtn.setChecked(true);
				PrefUtils.setTopContactFlag(this, mChatRoomJid, true);
			}
		}
		isDoAsynTask = true;
	}

	public void doAddMemberManageAsyncTask() {
		ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
				getResources().getString(R.string.adding_member));
		String[] params = { "add_member" };
		mTask.execute(params);
	}

	private String mChatRoomJid;
	private ChatRoom mChatRoom;
	private Dialog mProgressDialog;

	/**
	 * Rooms with more than 60 members show the limit tip and get the conference switch unchecked
	 * and disabled: 61 disables it, 60 keeps it enabled.
	 */
	void upDateMemberCount(int count) {
		mMemberCount.setText("(" + count
				+ getResources().getString(R.string.people) + ")");
		mConfMaxTips.setVisibility(count > 60 ? View.VISIBLE : View.GONE);
		if (count > 60) {
			mConfEnableSwitchBtn.setChecked(false);
		}

		mConfEnableSwitchBtn.setEnabled(count <= 60 ? true : false);
		mMoreMemberText.setVisibility(count <= 15 ? View.GONE : View.VISIBLE);
	}

	void updateRoomSubject(String subject) {
		mRoomSubject = subject;
		mSubjectText.setText(mRoomSubject);
		return;
	}

	void updateRoomDesc(String desc) {
		mRoomDesc = desc;
		// A null description is shown as an empty label, but mRoomDesc keeps the null.
		mDescText.setText(desc == null ? "" : desc);
		return;
	}

	/**
	 * Called after a successful member delete to leave delete mode; the adapter's data is left as
	 * it is.
	 */
	void refreshMemberGirdAdapter() {
		if (mMemberGridAdapter.isDelBtnShow()) {
			mMemberGridAdapter.setDelStatus(false);
			mMemberGridAdapter.notifyDataSetChanged();
		}
	}

	private String mDeleteMemJid;

	public void doDelMemberAsyncTask(String jid) {
		// Stored in a field because doInBackground reads the JID from there; the command string is
		// the task's only parameter.
		mDeleteMemJid = jid;
		ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
				getResources().getString(R.string.delete_member));
		String[] params = { "delete_member" };
		mTask.execute(params);
	}

	/**
	 * Runs on the main thread once the service is connected. It reads the room JID from the
	 * intent, loads the room from ChatRoomHelper, finishes when the room is missing, decides
	 * whether the user is admin, and then starts the member load.
	 */
	protected void initOnService() {
		try {
			mContactManager = mCoreService.getContactManager();
			mTopContactManager = mCoreService.getTopContactManager();
			mXmppConnection = mCoreService.getXmppConnection();

			mChatRoomJid = getIntent().getStringExtra("participant");
			mChatRoom = ChatRoomHelper.getHelperInstance(this).getChatRoom(
					mChatRoomJid);

			// The progress layout is looked up before the load task starts, because onPreExecute
			// runs synchronously inside executeOnExecutor and shows it at once.
			mProgressLayout = (ProgressLayout) getViewById(R.id.progress_layout);

			if (mChatRoom == null) {
				finish();
				JeLog.e(TAG, "mChatRoom is null, ChatActivity finish ");
				return;
			}
			// 判断当前用户是否为管理员
			try {
				if (!TextUtils.isEmpty(mChatRoom.getAdmin())) {
					isAdmin = (mChatRoom.getAdmin().equals(StringUtils
							.parseBareAddress(mXmppConnection.getXmppUser()))) ? true
							: false;
				} else {
					isAdmin = false;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mContactManager = mCoreService.getContactManager();
			mChatRoomManager = mCoreService.getChatRoomManager();
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	
		// The load task runs on a new cached thread pool instead of the default serial executor,
		// so it does not wait behind queued ChatRoomManageAsyncTask commands.
		mLoadMembersAsyncTask = new LoadMembersAsyncTask();
		mLoadMembersAsyncTask.executeOnExecutor(Executors.newCachedThreadPool(),
				new Void[0]);
	}

	/**
	 * Loads members off the main thread, then fills the count, subject and description and creates
	 * the grid adapter over the shared mMemberJidLists. Until onPostExecute runs,
	 * mMemberGridAdapter is null, and the grid click handler checks for that.
	 */
	class LoadMembersAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			// cancelAsyncTasks may have cancelled the task before the worker starts; in that case
			// the room is not read at all.
			if (!mLoadMembersAsyncTask.isCancelled()) {
				initMemberData();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressLayout.showProgress();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgressLayout.showContent();
			mMemberCount.setText("("
					+ String.valueOf(mRealMemberCount)
					+ ChatRoomSettingActivity.this.getResources().getString(R.string.people)
					+ ")");
			// Same 60-member rule as upDateMemberCount, applied to the first load.
			mConfMaxTips.setVisibility(mRealMemberCount > 60 ? View.VISIBLE : View.GONE);
			if(mRealMemberCount > 60){
				mConfEnableSwitchBtn.setChecked(false);
			}
			mConfEnableSwitchBtn.setEnabled(mRealMemberCount <= 60 ? true : false);
			
			mRoomSubject = mChatRoom.getSubject();
			mSubjectText.setText(mRoomSubject);
			mRoomDesc = mChatRoom.getDescription();
			mDescText.setText(mRoomDesc);

			mMemberGridAdapter = new MemberGridAdapter2(
					ChatRoomSettingActivity.this, mMemberJidLists,
					mCoreService, mChatRoomJid);
			mGridView.setAdapter(mMemberGridAdapter);
			return;
		}
	}

	/**
	 * isDoAsynTask is false while the views are looked up. The room listener is registered last,
	 * after the views it updates exist, and clearObjects removes it.
	 */
	protected void initViews() {
		isDoAsynTask = false;
		mFetchMsgLaout = (RelativeLayout) getViewById(R.id.fetch_message_layout);
		mExitSessionBtn = (Button) getViewById(R.id.btn_exit_session);
		mGridView = (MyGridView) getViewById(R.id.gridview);
		mMoreMemberText = (TextView) getViewById(R.id.more_member);
		
		mTopContactSwitchBtn = (SwitchButton) getViewById(R.id.add_topcontact_switch_btn);
		
		mSubjectEditBtn = (ImageButton) getViewById(R.id.subject_button);
		mSubjectText = (TextView) getViewById(R.id.subject_text);
		mDescText = (TextView) getViewById(R.id.desc_text);
		mDescEditBtn = (ImageButton) getViewById(R.id.desc_button);
		mDescLayout = (RelativeLayout) getViewById(R.id.desc_laout);
		mSubjectLayout = (RelativeLayout) getViewById(R.id.subject_layout);

		mModifyAdminLayout  = (RelativeLayout) getViewById(R.id.transfer_admin_layout);
		mSetTopLayout = (RelativeLayout) getViewById(R.id.add_topcontact_layout);
		mConfEnabledLayout = (RelativeLayout) getViewById(R.id.allow_conf_layout);
		
		mSwitchBtnLayout = (LinearLayout) getViewById(R.id.allow_switch_layout);
		mAllowInviteSwitchBtn = (SwitchButton) getViewById(R.id.allow_add_switch_btn);
		

		mAllowExitSwitchBtn = (SwitchButton) getViewById(R.id.allow_exit_switch_btn);
		mNotDisturbSwitchBtn = (SwitchButton) getViewById(R.id.not_disturb_switch_btn);

		mConfEnableSwitchBtn = (SwitchButton) getViewById(R.id.allow_conf_switch_btn);
		mConfMaxTips = (TextView) getViewById(R.id.conf_max_text);

		isDoAsynTask = true;
		
	
		try {
			mChatRoomManager.addChatRoomListener(mChatRoomListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}

	private MyChatRoomListener mChatRoomListener = new MyChatRoomListener();

	/**
	 * The grid's special cells carry the placeholder JIDs "add_btn", "delete_btn" and "other_btn";
	 * every other cell is a real member JID.
	 */
	protected void setListeners() {
		mDescLayout.setOnClickListener(this);
		mSubjectLayout.setOnClickListener(this);
		mModifyAdminLayout .setOnClickListener(this);
		mExitSessionBtn.setOnClickListener(this);
		mMoreMemberText.setOnClickListener(this);
		
	    mTopContactSwitchBtn.setOnCheckedChangeListener(this);
		mAllowInviteSwitchBtn.setOnCheckedChangeListener(this);
		mAllowExitSwitchBtn.setOnCheckedChangeListener(this);
		mNotDisturbSwitchBtn.setOnCheckedChangeListener(this);
		mConfEnableSwitchBtn.setOnCheckedChangeListener(this);
	

		mBackBtn.setOnClickListener(this);
		mFetchMsgLaout.setOnClickListener(this);
		mGridView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						if (mMemberGridAdapter != null) {
							String jid = ((Member) mMemberGridAdapter.getMembers()
									.get(position)).getJid();
							if (jid.equals("add_btn")) {
								MobclickAgent.onEvent(
										ChatRoomSettingActivity.this,
										"add_btn");
								// Adding is blocked at 1000 members or more. Otherwise a tap while
								// delete mode is on only leaves delete mode.
								if(mRealMemberCount >= 1000){
									Toast.makeText(ChatRoomSettingActivity.this, R.string.room_member_limited, android.widget.Toast.LENGTH_LONG).show();
								}
								else if (mMemberGridAdapter.isDelBtnShow()) {
									mMemberGridAdapter.setDelStatus(false);
									mMemberGridAdapter
											.notifyDataSetChanged();
								} else {
									try {
										// The pick list is reset and prefilled with every current
										// member, each as a PickContact with false, before
										// PickMemberActivity opens with type 302.
										mContactManager.getPickList()
												.clearPickList();
										for (String memJid : mMemberJidLists) {
											mContactManager.getPickList()
													.addPickedContact(
															new PickContact(
																	memJid,
																	false));
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}

									Intent intent = new Intent(
											ChatRoomSettingActivity.this,
											PickMemberActivity.class);
									intent.putExtra(
											"pick_member_type",
											302);
									intent.putExtra("jid",
											mChatRoom.getChatRoomJid());
									intent.putExtra(
											"room_title",
											mChatRoom.getSubject());
									startActivity(intent);
								}
							} else if (jid.equals("delete_btn")) {
								MobclickAgent.onEvent(
										ChatRoomSettingActivity.this,
										"delete_btn");
								// Rooms with more than 15 members delete from the full-list screen
								// in DELETE_MODE; smaller rooms toggle inline delete buttons on
								// the grid.
								if (mRealMemberCount > 15) {
									Intent intent = new Intent(
											ChatRoomSettingActivity.this,
											ChatRoomCheckAllActivity.class);
									intent.putExtra("mode",
											Constant.DELETE_MODE);
									intent.putExtra("jid", mChatRoomJid);
									intent.putExtra("admin_jid",
											mChatRoom.getAdmin());
									startActivity(intent);
								} else {
									mMemberGridAdapter.setDelStatus(
											!mMemberGridAdapter
													.isDelBtnShow());
									mMemberGridAdapter.notifyDataSetChanged();
								}
							} else if (jid.equals("other_btn")) {
								if (mMemberGridAdapter.isDelBtnShow()) {
									mMemberGridAdapter.setDelStatus(false);
									mMemberGridAdapter.notifyDataSetChanged();
								}
							} else {
								// In delete mode a member tap deletes that member, except the
								// admin. Outside delete mode it opens the user's own card when the
								// bare addresses match, and the contact's card otherwise.
								if (mMemberGridAdapter.isDelBtnShow()) {
									// 管理员不能被删除
									if (!TextUtils.isEmpty(mChatRoom.getAdmin())
											&& jid.equals(mChatRoom.getAdmin())) {
										Toast.makeText(
												ChatRoomSettingActivity.this, getResources()
														.getString(
																R.string.not_allow_delete_admin),
												android.widget.Toast.LENGTH_SHORT).show();
										return;
									}
									doDelMemberAsyncTask(jid);
								} else {
									try {
										if(StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(mXmppConnection.getXmppUser()))){
											Utils.startVcard(ChatRoomSettingActivity.this, MyNameCardActivity.class, jid);
										}else{
											Utils.startVcard(ChatRoomSettingActivity.this, OfficeVcardActivity.class,
												jid);
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
									
								}
							}
						}
					}
				});

	}

	/**
	 * Sets a custom action bar view and takes the back button, the title and the member-count
	 * label from it. mMemberCount is used by the load task and upDateMemberCount, so this must run
	 * before those update it.
	 */
	protected void initActionBar() {

		View headView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout5, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(headView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		enforceCustomViewMatchActionbar(headView);

		mBackBtn = (ImageView) headView.findViewById(R.id.tab_back);
		mRoomSettingText = (TextView) headView.findViewById(R.id.chat_setting_title);
		mMemberCount = (TextView) headView.findViewById(R.id.member_count_title);
		
		mRoomSettingText.setText(getResources().getString(R.string.room_setting));
		
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clearObjects();
	}

	/**
	 * Cancels the load, unbinds only if bound, and removes the room listener if the manager was
	 * obtained. Nulling mGridView makes any handler runnable that is still pending return early.
	 */
	protected void clearObjects() {
		cancelAsyncTasks();
		// unbind service
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
		try {
			if(mChatRoomManager != null){
			mChatRoomManager
					.removeChatRoomListener(mChatRoomListener);
			}
		
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	
		mMemberGridAdapter = null;
		mMemberJidLists.clear();
		mGridView = null;
		System.gc();
	}

	public void cancelAsyncTasks() {
		if (mLoadMembersAsyncTask != null
				&& !mLoadMembersAsyncTask.isCancelled()) {
			// cancel(true) also interrupts the worker; doInBackground checks isCancelled before it
			// reads the room.
			mLoadMembersAsyncTask.cancel(true);
		}
	}

	/**
	 * Delivers results from screens started here: a toast after an admin transfer, or the member
	 * JIDs to add. The add list is replaced before the add_member task reads it.
	 */
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			if (intent.getBooleanExtra("transfer_admin", false)) {
				Toast.makeText(this, R.string.room_transfer_suc, android.widget.Toast.LENGTH_SHORT).show();
			}
			if (intent.getBooleanExtra("add_member_for_room", false)) {
				mAddMembers.clear();
				mAddMembers = intent
						.getStringArrayListExtra("add_members");
				doAddMemberManageAsyncTask();
			}
		}

	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.add_topcontact_switch_btn:
			MobclickAgent.onEvent(this, "add_topcontact_switch_btn");

			// Top-contact changes go to the server only for user toggles. The result callback sets
			// the switch and preference to match the outcome.
			if (isDoAsynTask) {
				if (isChecked) {
					ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
							getResources().getString(R.string.adding_topcontact));
					String[] params = { "add_topcontact" };
					mTask.execute(params);
				} else {
					ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
							getResources().getString(R.string.deleting_topcontact));
					String[] params = { "del_topcontact" };
					mTask.execute(params);
				}
			}

			break;
			
		case R.id.not_disturb_switch_btn:
			MobclickAgent.onEvent(this, "not_disturb_switch_btn");

			// Do-not-disturb is saved to preferences at once, with no server call and no
			// isDoAsynTask check.
			PrefUtils.saveNotDisturbFlagToPreferece(this, mChatRoomJid,
					isChecked);

			break;
		case R.id.allow_add_switch_btn:
			MobclickAgent.onEvent(this, "allow_add_switch_btn");

			// Each permission switch sends all three flags, taking the other two from the stored
			// room. For example, turning invite on with a stored exit flag false and conference
			// flag true sends (true, false, true).
			if (isDoAsynTask && isAdmin) {
				isMemberInviteEnabled = isChecked;
				isMemberExitEnabled = mChatRoom.getMemberExitFlag();
				isConfEnabled = mChatRoom.isCreateConfEnabled();
				ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
						getResources().getString(R.string.setting_permission));
				String[] params = { "set_permission" };
				mTask.execute(params);
			}
			break;

		case R.id.allow_exit_switch_btn:
			MobclickAgent.onEvent(this, "allow_exit_switch_btn");

			if (isDoAsynTask && isAdmin) {
				isMemberExitEnabled = isChecked;
				isMemberInviteEnabled = mChatRoom.getMemberInviteFlag();
				isConfEnabled = mChatRoom.isCreateConfEnabled();
				ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
						getResources().getString(R.string.setting_permission));
				String[] params = { "set_permission" };
				mTask.execute(params);
			}
			break;
		case R.id.allow_conf_switch_btn:
			MobclickAgent.onEvent(this, "allow_conf_layout");
			if (isDoAsynTask && isAdmin) {
				isConfEnabled = isChecked;
				isMemberInviteEnabled = mChatRoom.getMemberInviteFlag();
				isMemberExitEnabled  = mChatRoom.getMemberExitFlag();
				ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
						getResources().getString(R.string.setting_permission));
				String[] params = { "set_permission" };
				mTask.execute(params);
			}
			break;

		case R.id.set_top_switch_btn:
			MobclickAgent.onEvent(this, "set_top_switch_btn");

			// Checking gives the session the total priority plus one (a total of 7 gives 8);
			// unchecking resets it to 0.
			if (isChecked) {
				int maxPriority = SessionHelper.getHelperInstance(this)
						.getTotalPriority();
				maxPriority = maxPriority + 1;
				SessionHelper.getHelperInstance(this).updateSessionPriority(
						ChatRoomSettingActivity.this, mChatRoomJid, maxPriority);
			} else {
				SessionHelper
						.getHelperInstance(this)
						.updateSessionPriority(
								ChatRoomSettingActivity.this, mChatRoomJid, 0);
			}

			break;
		default:
			break;

		}

	}

	/**
	 * Runs one command against the chat-room or top-contact manager and reports success.
	 * dialogType stores the label passed in; cmdType holds the command until onPostExecute hands
	 * it to mCmdType.
	 */
	class ChatRoomManageAsyncTask extends AsyncTask<String, Void, Boolean> {
		String dialogType = "";
		String cmdType = "";

		public ChatRoomManageAsyncTask(String type) {
			dialogType = type;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... datas) {
			// Each task keeps its own command. Tasks started with execute() run one after another
			// on AsyncTask's serial executor.
			cmdType = datas[0];
			// An unknown command, or a RemoteException from the service, leaves the result false.
			Boolean result = false;

			try {
				if (cmdType.equals("giveup_admin")) {
					result = mChatRoomManager.giveUpAdmin(mChatRoom.getChatRoomJid());
				} else if (cmdType.equals("get_admin")) {
					result = mChatRoomManager.applyAdmin(mChatRoom.getChatRoomJid());
				} else if(cmdType.equals("exit_room")){
						result = mChatRoomManager.exitChatRoom(mChatRoom.getChatRoomJid());
				} else if(cmdType.equals("delete_room")){
					result = mChatRoomManager.deleteChatRoom(mChatRoom.getChatRoomJid());
				}else if (cmdType.equals("add_member")) {
					result = mChatRoomManager.addMember(mChatRoom.getChatRoomJid(), mAddMembers);
				} else if (cmdType.equals("delete_member")) {
					result = mChatRoomManager.deleteMember(mChatRoom.getChatRoomJid(), mDeleteMemJid);
				} else if (cmdType.equals("modify_subject")) {
					result = mChatRoomManager.modifyChatRoomInfo(mChatRoom.getChatRoomJid(), mEncodeSujectString, mChatRoom.getDescription());
				} else if (cmdType.equals("modify_desc")) {
					result = mChatRoomManager.modifyChatRoomInfo(mChatRoom.getChatRoomJid(), mChatRoom.getSubject(), mEncodeDesc);
				} else if (cmdType.equals("set_permission")) {
					result = mChatRoomManager.setPrivileges(mChatRoom.getChatRoomJid(), isMemberInviteEnabled, isMemberExitEnabled, isConfEnabled);
				} else if (cmdType.equals("add_topcontact")) {
					result = mTopContactManager.addTopContacts(mChatRoomJid);
				} else if (cmdType.equals("del_topcontact")) {
					result = mTopContactManager.deleteTopContacts(mChatRoomJid);
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Nothing is updated once the activity's fragment manager is destroyed.
			if (ChatRoomSettingActivity.this.getSupportFragmentManager().isDestroyed()) {
				JeLog.d(TAG, "getActivity called, but is null ");
				return;
			}
			// Copied into the shared field because updateSwitchStatus reads mCmdType, not the
			// task's own field; it is reset to "" when done.
			mCmdType = cmdType;
			if (result) {
				// A successful exit_room changes nothing here.
				if (!mCmdType.equals("exit_room")) {
					if (mCmdType.equals("delete_member")) {
						refreshMemberGirdAdapter();
					} else if (mCmdType.equals("modify_subject")) {
						updateRoomSubject(mModifyRoomSuject);
					} else if (mCmdType.equals("modify_desc")) {
						updateRoomDesc(mModifyDesc);
					} else if (mCmdType.equals("set_permission")) {
						updateSwitchStatus(result);
					} else if (mCmdType.equals("add_topcontact")) {
						updateSwitchStatus(result);
					} else if (mCmdType.equals("del_topcontact")) {
						updateSwitchStatus(result);
					}
				}
			} else {
				// Any failure shows a network error. Text edits go back to the last confirmed
				// subject or description, and switches go back through updateSwitchStatus.
				Toast.makeText(ChatRoomSettingActivity.this, R.string.network_wrong,
						android.widget.Toast.LENGTH_SHORT).show();
				if (mCmdType.equals("modify_subject")) {
					mSubjectText.setText(mRoomSubject);
				} else if (mCmdType.equals("modify_desc")) {
					mDescText.setText(mRoomDesc);
				} else if (mCmdType.equals("set_permission")) {
					updateSwitchStatus(result);
				} else if (mCmdType.equals("add_topcontact")) {
					updateSwitchStatus(result);
				} else if (mCmdType.equals("del_topcontact")) {
					updateSwitchStatus(result);
				}
			}
			mCmdType = "";
		}
	}

	@Override
	public void onConfirm(String type) {
		ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
				getResources().getString(R.string.quiting_room));
		String[] params = { type };
		mTask.execute(params);
	}

	/**
	 * Back returns to ChatActivity with the reload flag and finishes this screen; other keys get
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("reload_message", isNeedReloadMessage);
			startActivity(intent);
			finish();

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			Intent intent = new Intent(ChatRoomSettingActivity.this,
					ChatActivity.class);
			intent.putExtra("reload_message", isNeedReloadMessage);
			startActivity(intent);
			finish();
			break;
		case R.id.transfer_admin_layout:
		// The transfer-admin row falls through to the member-list case and opens the same screen
		// in TRANSFER_MODE instead of VIEW_MODE.
		case R.id.more_member:
			MobclickAgent.onEvent(this, "more_member");
			Intent intent1 = new Intent(ChatRoomSettingActivity.this,
					ChatRoomCheckAllActivity.class);
			intent1.putExtra(
					"mode",
					v.getId() == R.id.transfer_admin_layout ? Constant.TRANSFER_MODE
							: Constant.VIEW_MODE);
			intent1.putExtra("jid", mChatRoomJid);
			intent1.putExtra("admin_jid", mChatRoom.getAdmin());
			startActivity(intent1);
			break;
		case R.id.fetch_message_layout:

			MobclickAgent.onEvent(this, "fetch_message");
			FecthMsgAsyncTask task = new FecthMsgAsyncTask();
			// The fetch runs on its own pool, like the member load, and does not queue behind room
			// commands.
			task.executeOnExecutor(Executors.newCachedThreadPool(),
					new String[] {});

			break;
		case R.id.subject_layout:
			MobclickAgent.onEvent(this, "subject");

			// Both edit dialogs report back through onYesClick, with the type set here telling
			// subject and description apart.
			ModifySubjectDialog modifySubjectDialog = (ModifySubjectDialog) new ModifySubjectDialog.Builder(
					this).title(R.string.chatroom_name).build();
			modifySubjectDialog.setType("modify_subject");
			modifySubjectDialog.setSubject(mRoomSubject);
			modifySubjectDialog.setJid(mChatRoom.getChatRoomJid());
			modifySubjectDialog
					.setTip(getString(R.string.chatroom_name_label));
			modifySubjectDialog
					.setOnModifySubjectDialogClickListener(ChatRoomSettingActivity.this);
			modifySubjectDialog.show();
			break;
		case R.id.desc_laout:
			MobclickAgent.onEvent(this, "desc");

			ModifySubjectDialog modifyDescDialog = (ModifySubjectDialog) new ModifySubjectDialog.Builder(
					this).title(R.string.chatroom_desc).build();
			modifyDescDialog.setType("modify_desc");
			modifyDescDialog.setSubject(mRoomDesc);
			modifyDescDialog.setJid(mChatRoom.getChatRoomJid());
			modifyDescDialog.setTip(getString(R.string.chatroom_desc_label));
			modifyDescDialog
					.setOnModifySubjectDialogClickListener(ChatRoomSettingActivity.this);
			modifyDescDialog.show();
			break;
		case R.id.get_admin_layout:
			MobclickAgent.onEvent(this, "get_admin");
			ModifyConfirmDialog mDialog = new ModifyConfirmDialog(
					ChatRoomSettingActivity.this);
			mDialog.setTitle(getResources().getString(R.string.tip));
			mDialog.setTip(getResources().getString(R.string.chatroom_apply_admin));
			mDialog.setType("get_admin");
			mDialog.setOnModifyConfirmDialogClickListener(ChatRoomSettingActivity.this);
			mDialog.show();
			break;
		case R.id.btn_exit_session:
			MobclickAgent.onEvent(this, "exit_session");
			
			
			String btnText;
			String text;
			// An admin dissolves the room ("delete_room") and a member leaves it ("exit_room").
			// The same isAdmin check picks the command in the confirm listener.
			if (isAdmin) {
				btnText = getResources().getString(R.string.dissolve);
				text = getResources().getString(R.string.dissolve_room_msg);

			} else {

				btnText = getResources().getString(R.string.exit);
				text = getResources().getString(R.string.exit_room_msg);
			}
			View.OnClickListener confirmListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
					    mDeleteDialog.dismiss();
					    // The command is not started when the XMPP connection is down; a network
					    // error toast is shown instead.
					    if(!mCoreService.getXmppConnection().isConnected()){
					    	Toast.makeText(ChatRoomSettingActivity.this, getResources().getString(R.string.network_wrong), android.widget.Toast.LENGTH_SHORT).show();
					    	return;
					    }
						ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
								getResources().getString(R.string.quiting_room));
						String[] params = {isAdmin ? "delete_room" : "exit_room"};
						mTask.execute(params);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			};
			mDeleteDialog = DialogUtils.showExitSessionDialog(this, btnText, text, confirmListener);

			break;
		default:
			break;
		}
	}

	/**
	 * Syncs archived messages and shared files for the room behind a modal progress dialog that
	 * swallows the back key.
	 */
	class FecthMsgAsyncTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = DialogUtils.showDoingDialog(ChatRoomSettingActivity.this,
					getResources().getString(R.string.tip), getResources()
							.getString(R.string.sync_all_messages_ing));
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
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
			Boolean ret = false;
			try {

				ret = mCoreService.getSessionManager()
						.fetchArchiveMessages(1, 0, mChatRoomJid, "");
				// ret is reassigned here, so the toast reflects only the shared-files call.
				ret = mCoreService
						.getOfflineTransferManager()
						.getSharedOwnFiles(mCoreService.getSessionManager(), "", mChatRoomJid, 2);


			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (ChatRoomSettingActivity.this.getSupportFragmentManager().isDestroyed()) {
				return;
			}
			// Set whatever the result, so ChatActivity is told to reload when the user goes back.
			isNeedReloadMessage = true;
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			Toast.makeText(
					ChatRoomSettingActivity.this,
					result ? R.string.sync_succ
							: R.string.sync_fail, android.widget.Toast.LENGTH_SHORT)
					.show();

		}

	}

	@Override
	public void onYesClick(String subject, String type) {
		if (type.equals("modify_subject")) {
			mModifyRoomSuject = subject;
			// Utils.checkName is called with 20 as its length argument: code 1 means empty, 2 too
			// long, 3 bad characters, and any other code escapes the subject and sends it.
			switch (Utils.checkName(mModifyRoomSuject, 20, false)) {
			case 1:
				Toast.makeText(ChatRoomSettingActivity.this, R.string.name_empty,
						android.widget.Toast.LENGTH_SHORT).show();

				break;
			case 2:
				Toast.makeText(ChatRoomSettingActivity.this,
						R.string.str_team_name_too_long, android.widget.Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				Toast.makeText(ChatRoomSettingActivity.this,
						R.string.str_name_contain_err_char, android.widget.Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				mEncodeSujectString = Utils.encodeEscapeString(mModifyRoomSuject);
				ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
						getResources().getString(R.string.modifying_room_subject));
				String[] params = { type };
				mTask.execute(params);
				break;
			}

		} else if (type.equals("modify_desc")) {
			// Descriptions are escaped and sent without the name check.
			mModifyDesc = subject;
			mEncodeDesc = Utils.encodeEscapeString(mModifyDesc);
			ChatRoomManageAsyncTask mTask = new ChatRoomManageAsyncTask(
					getResources().getString(R.string.modifying_room_subject));
			String[] params = { type };
			mTask.execute(params);
		}
	}
	/**
	 * Receives the runnable from initMemberData and the messages from MyChatRoomListener, and runs
	 * them on the main thread.
	 */
	private WeakHandler mHandler = new WeakHandler(this);
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// 9 carries the changed ChatRoom in obj; other change types passed through by the listener
		// fall to default.
		case REQUEST_MODIFY_SUCCESS:
			ChatRoom chatRoom = (ChatRoom) msg.obj;
			upDateMemberData(chatRoom);
			break;

		// 群组被移除
		case 11:
	        Intent intent = new Intent(ChatRoomSettingActivity.this, ChatActivity.class);
	        intent.putExtra(isAdmin ? "delete_room" : "exit_room", true);
		    startActivity(intent);
			finish();
			
			break;
		default:
			break;
		}
		mCmdType = "";
	}
	
	/**
	 * Kept so that the confirm listener can dismiss the exit dialog it belongs to.
	 */
	private Dialog mDeleteDialog;
    /**
     * Service callbacks for room events. They are forwarded through mHandler so that views are
     * touched only on the main thread, and events for other rooms are ignored.
     */
    private class MyChatRoomListener extends ChatRoomListener{

		@Override
		public void onChatRoomChanged(ChatRoom chatRoom, int type)
				throws RemoteException {
			if(chatRoom != null && chatRoom.getChatRoomJid().equals(mChatRoomJid)){
				Message msg = mHandler.obtainMessage();
				msg.what = type;
				msg.obj = chatRoom;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onChatRoomRemoved(String roomJid,
				String notifyMessage, boolean isNeed2EscapedChat)
				throws RemoteException {
			   // Removal is forwarded only for this room, only when isNeed2EscapedChat is set, and
			   // only when Utils.isTopActivity reports this activity as not on top.
			   if(roomJid.equals(mChatRoomJid) && isNeed2EscapedChat && !Utils.isTopActivity(ChatRoomSettingActivity.this, ChatRoomSettingActivity.class.getSimpleName())){
				   Message msg = mHandler.obtainMessage();
					msg.obj = notifyMessage;
					msg.what = 11;
					mHandler.sendMessage(msg);
			   }
		}
    	
    }
    
}
