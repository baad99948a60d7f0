/*
 * Runs the chat screen for one participant, whose address comes from the launching Intent's data
 * URI. The participant may be a contact or friend, a discussion group, a public account, a tenant,
 * or an unknown contact or group. onCreate only binds to the core service; once
 * MyServiceConnection receives the binder it runs initOnService, initActionBar, initViews and
 * setListeners in that order, because each step reads fields the one before it set. Service events
 * arrive through the inner listener classes, which post to mHandler so that appendMessage and
 * buildMessages change mBaseMessages and the adapter on the UI thread. Text, images, voice clips
 * recorded through dispatchTouchEvent, and offline files go out through the IChat, INonTextChat
 * and IOfflineTransfer objects obtained for the participant, and onDestroy tears all of this down
 * through clearObjects.
 */
package com.renlelia.qixin.ui.chat;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.filemanage.FileManageActivity;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.imageedit.CameraPhotoActivity;
import com.renlelia.qixin.multiImageSelect.activity.MultiImageSelectorActivity;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.SystemMessageHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.servercachetransfer.CacheFile;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.PresenceAdapter;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IChat;
import com.renlelia.qixin.service.aidl.IChatManager;
import com.renlelia.qixin.service.aidl.IChatRoomManager;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IFriendManager;
import com.renlelia.qixin.service.aidl.INewOrgManager;
import com.renlelia.qixin.service.aidl.INonTextChat;
import com.renlelia.qixin.service.aidl.INonTextChatManager;
import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.service.aidl.IOfflineTransferManager;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.CallProximityManager;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.FileManagementActivity;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.WebViewActivity;
import com.renlelia.qixin.ui.WelcomeActivity;
import com.renlelia.qixin.ui.adapter.MessageListAdapter;
import com.renlelia.qixin.ui.dialog.ContextMenuDialog;
import com.renlelia.qixin.ui.dialog.DoneDialogClickListener;
import com.renlelia.qixin.ui.dialog.WarningDialog2;
import com.renlelia.qixin.ui.listener.AddFriendListener;
import com.renlelia.qixin.ui.listener.ChatRoomListener;
import com.renlelia.qixin.ui.listener.DeleteFriendsListener;
import com.renlelia.qixin.ui.listener.MessageListener;
import com.renlelia.qixin.ui.listener.NetworkChangedListener;
import com.renlelia.qixin.ui.listener.NewOrgListener;
import com.renlelia.qixin.ui.listener.NonTextMessageListener;
import com.renlelia.qixin.ui.listener.OfflineTransferListener;
import com.renlelia.qixin.ui.listener.PresenceListener;
import com.renlelia.qixin.ui.listener.PushMessageListener;
import com.renlelia.qixin.ui.listener.SessionListener;
import com.renlelia.qixin.ui.task.LoadVcardTask;
import com.renlelia.qixin.ui.widget.CallMenuPopupWindow;
import com.renlelia.qixin.ui.widget.RefreshListView;
import com.renlelia.qixin.ui.widget.ScrollLayout;
import com.renlelia.qixin.ui.widget.SmileyPicker;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.AudioRecorder;
import com.renlelia.qixin.utils.CallMenuUtils;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.JeLinkify;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;
import com.renlelia.qixin.utils.ThumbnailBitmapCache;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Implements the scroll-to-screen callback through doAction and the proximity sensor callback
 * through screenOn and screenOff. Most buttons route to this activity's onClick, so every view id
 * handled there must be registered in setListeners.
 */
public class ChatActivity extends JeActivity implements
		ScrollLayout.OnScrollToScreenListener, CallProximityManager.onSensorChangedCallBack {

	private static final String TAG = ChatActivity.class.getSimpleName();

	/**
	 * Static, so all ChatActivity instances share it and each new binding overwrites it in
	 * onServiceConnected. Listener classes, background tasks and executor runnables read it from
	 * whatever thread they run on.
	 */
	protected static ICoreService mCoreService;
	private ChatRoom mChatRoom;
	private Contact mContact;
	private PublicAccount mPublicAccount;
	private Vcard mVcard;

	/**
	 * Milliseconds between amplitude samples while recording. mPollTask reposts itself at this
	 * interval, so the volume image refreshes a little over three times per second.
	 */
	private static final int POLL_INTERVAL = 300;
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult: a picked file
	 * path, a list of picked image paths, a camera capture, and the path returned by the image
	 * editor.
	 */
	public static final int FILE_WITH_DATA = 1;
	public static final int PICTURE_WITH_DATA = 2;

	public static final int CAMERA_WITH_DATA = 3;

	public static final int IMANGE_EDIT = 4;

	/**
	 * Values for mJidType. initOnService first sets it by probing the contact, friend, chat room,
	 * public account and tenant stores in that order, and initViews and MyChatRoomListener can
	 * change it later.
	 */
	private static final int CONTACT_JID = 1; // 联系人会话
	private static final int CHATROOM_JID = 2; // 讨论组会话
	private static final int PUBLIC_ACCOUNT_JID = 3; // 公众号
	private static final int UNKNOWN_CONTACT = 4; // 陌生人
	private static final int UNKNOWN_CHATROOM = 5; // 未知讨论组（跟陌生人平级）
	private static final int CORPORATION = 6; // 公司

	/**
	 * Values for mPublicAccountType. The field keeps its default 0 for every conversation that is
	 * not a public account, and initViews uses that 0 to skip the public-account input rule.
	 */
	private static final int PUBLIC_INTERACT = 1; // 可互动的公众号
	private static final int PUBLIC_NOT_INTERACT = 2; // 不可互动的公众号

	private RelativeLayout mSettingBtn;
	private RelativeLayout mCallBtn;
	private RelativeLayout mBackBtn;
	private RelativeLayout mNormalChatLayout;
	private TextView mPublicName;
	private TextView mChineseName;
	private TextView mEngName;
	private TextView mSubject;
	private Button mSendButton;
	public RefreshListView mMessageListView;
	private ImageButton mPlusButton;
	private ImageButton mSmileButton;

	private ImageButton mPlusPhone;
	private ImageButton mPlusPhoto;
	private ImageButton mPlusFile;
	private ImageButton mPlusCamera;

	private ImageButton mVoiceButton;
	private ImageButton mKeyboardButton;
	private EditText mMessgeInput;
	private SmileyPicker mSmileyPicker;
	private Vibrator mVibrator;
	private LinearLayout mLayoutMessagePlusBar;
	private LinearLayout mCameraLayout;
	private LinearLayout mFileLayout;

	public View mChatPopView;
	public LinearLayout mDelRecord;
	public LinearLayout mVoiceRecord;
	public ImageView mCancleRecordView;
	private TextView mCancelRecordText;
	private TextView mParticipantStatus;
	private TextView mNewMsgGropText;
	public Button mVoiceStartButton;
	public Button mVoiceStopButton;
	public ImageView mVolume;
	private AudioRecorder mAudioRecorder;

	private PowerManager.WakeLock mWakeLock;
	private RelativeLayout mInputContainer;
	private TextView mAddFriend;
	private RelativeLayout mScrollLayout;
	private CallMenuPopupWindow menuWindow;

	private LinearLayout mMessagTextLayout;
	private RelativeLayout mAudioTextLayout;

	private Timer mVoiceRecordTimer = null;

	/**
	 * Lets the press-to-talk gesture vibrate once: dispatchTouchEvent clears it after vibrating,
	 * and finger-up or a screen-off broadcast sets it back to true for the next recording.
	 */
	private boolean isVibrator = true;
	/**
	 * A repeat index of -1 tells Vibrator.vibrate to play the pattern once. The pattern built from
	 * the two values below waits 50 ms and then vibrates for 100 ms.
	 */
	private int NOT_REPEAT_VIBRATOR = -1;
	private int STOP_VIBRATOR_TIME = 50;
	private int START_VIBRATOR_TIME = 100;
	/**
	 * Number shown on the new-message badge. appendMessage raises it for each newly seen received,
	 * non-system message while the list is away from the bottom, and
	 * setNewMsgDropLayoutStatus(false) sets it back to 0.
	 */
	private int mNewMsgCount = 0;
	/**
	 * Audio mode read in onCreate before screenOff and screenOn switch between in-call and normal
	 * modes, so that onDestroy can put it back.
	 */
	private int mSystemMode;
	/**
	 * 行标识参与者的Jid
	 */
	private String mParticipant;
	/**
	 * Bare address of the logged-in user. It is compared with a chat room's admin and with a
	 * public account's admin and super-admin lists to decide which controls to show.
	 */
	private String mMyself;
	/**
	 * Address parsed from the launching Intent. mParticipant starts as the same value, but
	 * initOnService replaces it with the address that the matched contact, room or account
	 * reports, so the two can differ.
	 */
	private String mJid;
	private Dialog mProgressDialog;
	/**
	 * 标识参与者Jid的种类（有几种会话模式，对应几种row）
	 */
	private int mJidType;
	private int mPublicAccountType;

	private ISessionManager mSessionManager;
	private ISipPhoneManager mSipPhoneManager;
	private IContactManager mContactManager;
	private IChatRoomManager mChatRoomManager;
	private IXmppConnection mXmppConnection;
	private IPublicAccountManager mPublicAccountManager;
	private IVcardManager mVcardManager;
	private IFriendManager mFriendManager;
	private INewOrgManager mNewOrgManager;
	/**
	 * Labels for the camera chooser dialog. Their order matters, because clickItem treats position
	 * 0 as the latest camera photo and position 1 as taking a new picture.
	 */
	private int[] takePhotoItems = { R.string.get_the_last_photo,
			R.string.take_photo };

	private CallProximityManager mProximityManager;

	/**
	 * Holds an edited image path that came back while mNonTextChat was still null. initOnService
	 * sends that image once the chat object exists and then clears the field.
	 */
	private String mTmpPhotoPath = null;

	private MyAddFriendListener mAddFriendListener = new MyAddFriendListener();
	private MyDeleteFriendListener mDeleteFriendListener = new MyDeleteFriendListener();
	private MyNewOrgListener mNewOrgListener = new MyNewOrgListener();
	private MyPresenceListener mPresenceListener = new MyPresenceListener();
	private MyChatRoomListener mChatRoomListener = new MyChatRoomListener();
	/**
	 * Kept as fields so that cancelAsyncTasks can cancel them. The conference and permission tasks
	 * also read their own field inside doInBackground to see whether they were cancelled.
	 */
	private LoadMessageHistoryTask mLoadMessageHistoryTask;
	private LoadConfMembersAsyncTask mLoadConfMembersAsyncTask;
	private CheckSessionPowerTask mCheckSessionPowerTask;

	private IChatManager mChatManager;
	private IOfflineTransferManager mOfflineTransferManager;
	private INonTextChatManager mNonTextChatManager;
	/**
	 * Per-participant chat objects obtained from the service managers in initOnService.
	 * clearObjects hands them back through destroyChat and destroyTransfer for the same
	 * participant address.
	 */
	private IChat mChat = null;
	private INonTextChat mNonTextChat;
	private IOfflineTransfer mOfflineTransfer;
	private MyMessageListener mMessageListener = new MyMessageListener();
	private MyNonTextMessageListener mNonTextMessageListener = new MyNonTextMessageListener();
	private MyOfflineTransferListener mOfflineTransferListener = new MyOfflineTransferListener();
	private MySessionListener mSessionListener = new MySessionListener();
	private MyNetworkChangedListener mNetworkChangedListener = new MyNetworkChangedListener();
	private MyPushMessageListener mPushMessageListener = new MyPushMessageListener();

	private AudioManager mAudioManager = null;

	/**
	 * Created during field initialisation on the UI thread. Every runnable posted to it therefore
	 * runs on the UI thread, including those posted from binder-thread listeners, the record timer
	 * and the screen-off receiver.
	 */
	private Handler mHandler = new Handler();

	private final ServiceConnection mServConn = new MyServiceConnection();
	/**
	 * True only when bindService returned true. clearObjects unbinds only in that case and then
	 * resets the flag, so the unbind happens at most once.
	 */
	private boolean mBinded = false;

	/**
	 * True while the hold-to-talk panel is showing: the voice button sets it and the keyboard
	 * button clears it. dispatchTouchEvent and offReceiver handle recording gestures only while it
	 * is set.
	 */
	private boolean isSendVoiceTag = false;
	/**
	 * Set when the finger is lifted inside the cancel area. stop() then deletes the recorded file
	 * instead of sending it, and resets the flag.
	 */
	private boolean isCancleVoice = false;
	/**
	 * Keeps start and stop paired. stop() can be reached from finger-up, screen-off, the 60-second
	 * timer and onDestroy, and only the first of these after a start does any work.
	 */
	private boolean isRecording = false;
	/**
	 * Set by the proximity callbacks. While the phone is held to the ear, onStop leaves voice
	 * playback running.
	 */
	private boolean isScreenOff = false;

	/**
	 * Page of older messages read by LoadMessageHistoryTask off the UI thread. onPostExecute
	 * merges it into the list on the UI thread.
	 */
	public List<BaseMessage> mMoreMessages;
	/**
	 * buildMessages replaces this reference on every reload with the list the database helper
	 * returns, and builds a new adapter around it. Code that holds the old list therefore sees it
	 * emptied.
	 */
	public List<BaseMessage> mBaseMessages; // 信息列表数据源
	public MessageListAdapter mMessageListAdapter;
	private File mPhotoFile;

	/**
	 * Set by onProcessSendingMessage and cleared by onProcessAckedMessage. While it is set,
	 * clearObjects skips destroyChat for the text chat.
	 */
	private boolean isMsgSending = false;

	/**
	 * True when the user's tenant has a voice gateway. The value is passed to the call popup and
	 * decides how makeCall places a gsm_call.
	 */
	private boolean isNTXUser = false;

	/**
	 * Id carried in the "message_id" extra. initViews uses it to pick which page to load, and
	 * LoadMessageHistoryTask checks whether each loaded page contains it.
	 */
	private String messageid = "";
	/**
	 * Whether messageid fell inside the page most recently checked. When it is true after a
	 * history load, the reminder banner is hidden and the session's reminder is deleted.
	 */
	private boolean isExist = false;

	private View headView;
	private TextView mOtherNewMsg;

	/**
	 * Explicit component Intent for binding to the core service. It is built once in the static
	 * block and shared by all instances.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}
	private RelativeLayout mFileManagement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate called");
		// Without a running core service the screen cannot work, so the welcome screen starts
		// instead and this activity finishes without inflating a layout or binding.
		if (!JeApplication.isCoreServiceRunning(this)) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		} else {
			long s = SystemClock.currentThreadTimeMillis();
			setContentView(R.layout.activity_chat);
			Log.d(TAG, "onCreate time "
					+ (SystemClock.currentThreadTimeMillis() - s) + "ms");
			// The thumbnail cache is set up per chat screen and emptied again in clearObjects.
			ThumbnailBitmapCache.initBitmapCache();
			// Wrapped so single calls on the list are safe from more than one thread.
			mBaseMessages = Collections
					.synchronizedList(new ArrayList<BaseMessage>());
			mAudioRecorder = new AudioRecorder();
			mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// 设置音频输出的模式，用内放还是外放
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The mode is saved before the proximity callbacks can switch it, so that onDestroy
			// can restore exactly this value.
			mSystemMode = mAudioManager.getMode();
			mProximityManager = new CallProximityManager(this);
			mProximityManager.setSensorChangedCallBack(this);
			// 控制当前界面声音的变化
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// 防止键盘自动弹出
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Nothing else is initialised here: views, listeners and service objects wait for
			// onServiceConnected. BIND_ADJUST_WITH_ACTIVITY ties the service's importance to this
			// activity's visibility.
			mBinded = bindService(CORE_SERVICE_INTENT, mServConn,
					Context.BIND_ADJUST_WITH_ACTIVITY);
		}

	}

	@Override
	protected void initOnService() {
		long s = SystemClock.currentThreadTimeMillis();
		try {
			mJid = Contact.getJidFromUri(getIntent().getData());
			mParticipant = mJid;

			// Looks up whether the logged-in user's tenant has a voice gateway. The result decides
			// the call menu later, in showCallMenu and makeCall.
			isNTXUser = TenementHelper.getHelperInstance(this)
					.hasVoiceGateWay(
							mCoreService.getXmppConnection()
									.getBareXmppUser());
			JeLog.d(TAG, "initOnService called "+ mJid);
			
			// chatOpened is a remote call, so it runs on the shared executor and the UI thread
			// does not wait for it. The runnable reads mParticipant only when it runs, so it may
			// see either the raw jid or the address set by the classification below.
			Runnable r = new Runnable() {
				public void run() {
					try {
						mCoreService.getSessionManager().chatOpened(mParticipant);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			};
			ShareExecutorService.execute(r);
			mSessionManager = mCoreService.getSessionManager();
			mSipPhoneManager = mCoreService.getSipPhoneManager();
			mSipPhoneManager.addNetworkChangedListener(mNetworkChangedListener);
			mContactManager = mCoreService.getContactManager();
			mChatRoomManager = mCoreService.getChatRoomManager();
			mPublicAccountManager = mCoreService.getPublicAccountManager();
			mVcardManager = mCoreService.getVcardManager();
			mFriendManager = mCoreService.getFriendManager();
			mNewOrgManager = mCoreService.getNewOrgManager();

			mPlusFile = (ImageButton) getViewById(R.id.plus_file);
			try {

				mXmppConnection = mCoreService.getXmppConnection();
				mMyself = mXmppConnection.getBareXmppUser();
				
				// 判断当前会话为何种类型的会话
				if ((mContact = ContactHelper.getHelperInstance(this)
						.getContact(mJid)) != null
						|| (mContact = FriendHelper.getHelperInstance(this)
								.getFriend(mJid)) != null) {
					mJidType = CONTACT_JID;
					mParticipant = mContact.getJid();
					// Each call creates a new cached thread pool for this one task. The task's
					// callbacks fill mVcard and the title bar later.
					new LoadVcardAsyncTask(mCoreService)
							.executeOnExecutor(Executors.newCachedThreadPool());

				} else if (mChatRoomManager != null
						&& (mChatRoom = mChatRoomManager.getChatRoom(mJid)) != null) {
					mJidType = CHATROOM_JID;
					mParticipant = mChatRoom.getChatRoomJid();
				} else if ((mPublicAccount = mPublicAccountManager
						.getPublicAccount(mJid)) != null) {
					mJidType = PUBLIC_ACCOUNT_JID;
					mPublicAccountType = mPublicAccount.isInteractive() ? PUBLIC_INTERACT
							: PUBLIC_NOT_INTERACT;
					mParticipant = mPublicAccount.getJid();
					// 会话名称为空时用公众号名称补上
					if(TextUtils.isEmpty(SessionHelper.getHelperInstance(this)
							.getSessionNameByJID(mParticipant))){
						SessionHelper.getHelperInstance(this).updateParticipantName(mParticipant, mPublicAccount.getName());
					}
				} else if (TenementHelper.getHelperInstance(this)
						.isTenementIdExist(mParticipant)) {
					mJidType = CORPORATION;
				} else {
					// Anything not matched is treated as unknown. Addresses containing
					// "jeconference" or "@jepublic" become an unknown group and all others an
					// unknown contact; for example, a conference address the service has no room
					// for becomes UNKNOWN_CHATROOM.
					mParticipant = mJid;
					if (mParticipant.contains("jeconference")
							|| mParticipant.contains("@jepublic")) {
						mJidType = UNKNOWN_CHATROOM;
					} else {
						mJidType = UNKNOWN_CONTACT;
					}
				}

				Log.d(TAG, "mParticipant: " + mParticipant + " mMyself:"
						+ mMyself + " mJidType " + mJidType);
				// The chat, non-text chat and transfer objects are fetched with the final
				// mParticipant, so they are keyed by the address the matched object reports rather
				// than by the raw Intent jid.
				mChatManager = mCoreService.getChatManager();
				mChat = mChatManager.getChat(mParticipant);
				mNonTextChatManager = mCoreService.getNonTextChatManager();
				mNonTextChat = mNonTextChatManager.getChat(mParticipant);
				mOfflineTransferManager = mCoreService
						.getOfflineTransferManager();
				mOfflineTransfer = mOfflineTransferManager
						.getTransfer(mParticipant);

				// Each listener registered here is removed in handleManagerState or onDestroy,
				// under the same conversation-type conditions that are used below.
				mSessionManager.addSessionListener(mSessionListener);
				mNonTextChat.addMessageListener(mNonTextMessageListener);
				mChat.addMessageListener(mMessageListener);
				mOfflineTransfer.addListener(mOfflineTransferListener);

				if (mJidType == PUBLIC_ACCOUNT_JID) {
					mPublicAccountManager
							.addMessageListener(mPushMessageListener);
				} else if (mJidType == CHATROOM_JID
						|| mJidType == UNKNOWN_CHATROOM) {
					mChatRoomManager.addChatRoomListener(mChatRoomListener);
				}

				// Sends an image that the editor returned before the chat object existed (see the
				// IMANGE_EDIT case in onActivityResult).
				if (mTmpPhotoPath != null) {
					mNonTextChat.sendImageMessage(mTmpPhotoPath, false);
					mTmpPhotoPath = null;
				}

				/* 监听好友请求 */
				if (mJidType == CONTACT_JID || mJidType == UNKNOWN_CONTACT) {
					mFriendManager.addAddFriendsListener(mAddFriendListener);
					mFriendManager.addDeleteFriendsListener(mDeleteFriendListener);
				}
				/* 监听组织移除通知 */
				if (mNewOrgManager != null)
					mNewOrgManager.addNewOrgListener(mNewOrgListener);
					

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "initOnService time "
				+ (SystemClock.currentThreadTimeMillis() - s) + "ms");
	}

	@Override
	protected void initViews() {
		Log.d(TAG, "initViews called");
		mChatPopView = (View) getViewById(R.id.chat_recording_popup);
		mDelRecord = (LinearLayout) getViewById(R.id.del_recording);
		mVoiceRecord = (LinearLayout) getViewById(R.id.voice_recording_view);
		mLayoutMessagePlusBar = (LinearLayout) getViewById(R.id.message_plus_layout_bar);
		mInputContainer = (RelativeLayout) getViewById(R.id.container);

		// On one device brand the camera and file items of the plus bar get a 20 dp outer margin.
		// The dp value is converted to pixels by screen density with rounding; for example,
		// density 3.0 gives (int)(60 + 0.5) = 60 px.
		if (Build.BRAND.equalsIgnoreCase("Meizu")) {
			// 计算dp值
			float scale = getResources().getDisplayMetrics().density;
			int margin_dp = (int) (20 * scale + 0.5f);

			mCameraLayout = (LinearLayout) getViewById(R.id.camera_layout);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCameraLayout
					.getLayoutParams();
			params.leftMargin = margin_dp;
			mCameraLayout.setLayoutParams(params);

			mFileLayout = (LinearLayout) getViewById(R.id.file_layout);
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) mFileLayout
					.getLayoutParams();
			params1.rightMargin = margin_dp;
			mFileLayout.setLayoutParams(params1);

		}

		mCancleRecordView = (ImageView) getViewById(R.id.cancel_view);
		// 显示声音波浪幅度的view
		mVolume = (ImageView) getViewById(R.id.volume);
		mCancelRecordText = (TextView) getViewById(R.id.cancel_send);
		// 未读消息
		mNewMsgGropText = (TextView) getViewById(R.id.new_msg_drop);

		// 聊天popupWindow的"+"
		mPlusButton = (ImageButton) getViewById(R.id.chat_plus_btn);
		// Level 0 draws the closed plus icon; setPlusBar switches to level 1 when the bar opens
		// and back to 0 when it closes.
		mPlusButton.getDrawable().setLevel(0);
		mSmileButton = (ImageButton) getViewById(R.id.chat_smiley_btn);

		mVoiceButton = (ImageButton) getViewById(R.id.chat_voice_btn);

		mPlusPhone = (ImageButton) getViewById(R.id.plus_phone);
		mPlusPhoto = (ImageButton) getViewById(R.id.plus_photo);
		mPlusCamera = (ImageButton) getViewById(R.id.plus_camera);
		mVoiceButton = (ImageButton) getViewById(R.id.chat_voice_btn);
		mKeyboardButton = (ImageButton) getViewById(R.id.chat_keyboard_btn);
		mMessgeInput = (EditText) getViewById(R.id.chat_message_input);

		mSmileyPicker = (SmileyPicker) getViewById(R.id.smiley_picker);

		mMessagTextLayout = (LinearLayout) getViewById(R.id.message_text_layout);
		mAudioTextLayout = (RelativeLayout) getViewById(R.id.message_audio_layout);

		mSmileyPicker.setEditText(this, mMessgeInput);

		mAddFriend = (TextView) getViewById(R.id.addfriend_text);
		mScrollLayout = (RelativeLayout) getViewById(R.id.chat_slayout_scroll);
		// 通话消息被退回时，直接拿到的Intent中的值写进去
		if (getIntent().getBooleanExtra("call_message", false)) {
			mMessgeInput.setText("");
		}
		final String messageContent;
		if (getIntent().getBooleanExtra("call_message", false)) {
			messageContent = getIntent().getStringExtra("message_content");
		} else {
			messageContent = PrefUtils.getDraftText(this, mParticipant);
		}
		mMessgeInput.setText(messageContent);
		mMessgeInput.setSelection(mMessgeInput.getText().length());
		mMessgeInput.requestFocus();
		mSendButton = (Button) getViewById(R.id.chat_sendmessage_btn);
		mVoiceStartButton = (Button) getViewById(R.id.chat_voice_start_btn);
		mVoiceStopButton = (Button) getViewById(R.id.chat_voice_stop_btn);

		// Exactly one of the send and voice buttons is visible: send when the input holds text,
		// voice when it is empty. MessageInputWatcher keeps this rule as the user types, and
		// onRestart applies it again.
		mSendButton.setVisibility((TextUtils.isEmpty(mMessgeInput.getText()
				.toString())) ? View.GONE : View.VISIBLE);
		mVoiceButton.setVisibility((TextUtils.isEmpty(mMessgeInput.getText()
				.toString())) ? View.VISIBLE : View.GONE);
		mOtherNewMsg = (TextView) getViewById(R.id.other_new_msg);
		try {
			// Fills the title by conversation type. A contact shows name and presence, a room its
			// subject, a public account its name, a tenant its name or a placeholder, and an
			// unknown peer its cached nickname or a placeholder.
			if (mJidType == CONTACT_JID) {
				mNormalChatLayout.setVisibility(View.VISIBLE);
				mSubject.setVisibility(View.GONE);
				mChineseName.setText(VcardHelper.getHelperInstance(this)
						.getNickNameByJid(mParticipant));
				String engName = VcardHelper.getHelperInstance(this)
						.getEngNameByJid(mParticipant);
				if (!TextUtils.isEmpty(engName)) {
					mEngName.setVisibility(View.GONE);
					mEngName.setText("(" + engName + ")");
				} else {
					mEngName.setVisibility(View.GONE);
				}
				mParticipantStatus.setText(Utils.getStatusString(this,
						mContact.getStatus()));
				// Presence updates for this contact then arrive through MyPresenceListener.
				// handleManagerState removes the listener again for CONTACT_JID only.
				mContactManager.addPresenceListener(mPresenceListener);
				// 获取最新状态
				contactStatueAsyncTask(11);

			} else if (mJidType == CHATROOM_JID) {
				mNormalChatLayout.setVisibility(View.GONE);
				mSubject.setVisibility(View.VISIBLE);
				mSubject.setText(mChatRoom.getSubject());

				// 获取最新的讨论组状态
				contactStatueAsyncTask(22);
			} else if (mJidType == PUBLIC_ACCOUNT_JID) {
				mPublicAccountType = mPublicAccount.isInteractive() ? PUBLIC_INTERACT
						: PUBLIC_NOT_INTERACT;
				mNormalChatLayout.setVisibility(View.VISIBLE);
				mPublicName.setVisibility(View.VISIBLE);
				mPublicName.setText(mPublicAccount.getName());
				mEngName.setVisibility(View.GONE);
				mParticipantStatus.setVisibility(View.GONE);
			} else if (mJidType == CORPORATION) {
				mScrollLayout.setVisibility(View.GONE);
				mAddFriend.setVisibility(View.GONE);
				mEngName.setVisibility(View.GONE);
				mParticipantStatus.setVisibility(View.GONE);
				if (TextUtils.isEmpty(TenementHelper.getHelperInstance(this)
						.getTenementNameByTid(mParticipant))) {
					mChineseName
							.setText(getResources().getString(R.string.unknown_name));
				} else {
					mChineseName.setText(TenementHelper.getHelperInstance(this)
							.getTenementNameByTid(mParticipant));
				}
			}else {
				// This branch tests only for "jeconference", so an "@jepublic" address that
				// initOnService classed as an unknown group is recounted here as an unknown
				// contact.
				mJidType = (mParticipant.contains("jeconference") ? UNKNOWN_CHATROOM
						: UNKNOWN_CONTACT);
				mNormalChatLayout.setVisibility(View.VISIBLE);
				mSubject.setVisibility(View.GONE);
				mParticipantStatus.setVisibility(View.GONE);
				if (TextUtils.isEmpty(VcardHelper.getHelperInstance(this)
						.getNickNameByJid(mParticipant))) {
					mChineseName
							.setText(getResources().getString(R.string.unknown_name));
				} else {
					mChineseName.setText(VcardHelper.getHelperInstance(this)
							.getNickNameByJid(mParticipant));
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Applies only to public accounts: the input area is shown when the account is interactive
		// and hidden otherwise, or when no account object is present.
		if (mPublicAccountType != 0) {
			mInputContainer.setVisibility(mPublicAccount == null ? View.GONE
					: (mPublicAccount.isInteractive() ? View.VISIBLE
							: View.GONE));
		}
		try {
			if (mJidType == CORPORATION) {
				mScrollLayout.setVisibility(View.GONE);
				mAddFriend.setVisibility(View.GONE);
			} else {
				String operatorId;
				// Own bare address, or an empty string when parsing returns null, so that
				// mJid.equals below never compares against null.
				if(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser())==null){
					operatorId="";
				}else{
					operatorId=StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser());
				}

				// 是会议、公众号、公司、自己、同事或好友时显示输入框，否则显示添加好友
				if (mJid.contains("@jeconference") ||
						mJid.contains("@jepublic") ||
						mJid.contains("@jecorp") ||
						mJid.equals(operatorId) || 
						isCompanionORFriend(mJid)) { 

					//自己跟自己通信,显示名字,各种按钮.
					if(mJid.equals(operatorId)){
						mChineseName.setVisibility(View.VISIBLE);
						mParticipantStatus.setVisibility(View.VISIBLE);
						mSettingBtn.setVisibility(View.VISIBLE);
						mCallBtn.setVisibility(View.INVISIBLE);
						mScrollLayout.setVisibility(View.VISIBLE);
						mAddFriend.setVisibility(View.GONE);
						mJidType = CONTACT_JID;
					}

					else if(mJid.contains("customerservice@jepublic")){
						mSettingBtn.setVisibility(View.VISIBLE);
						mSettingBtn
						.setBackgroundResource(R.drawable.icon_addcall_n);
						mAddFriend.setVisibility(View.GONE);
					}else{
						mScrollLayout.setVisibility(View.VISIBLE);
						mAddFriend.setVisibility(View.GONE);
					}
				} else {
					mScrollLayout.setVisibility(View.GONE);
					mAddFriend.setVisibility(View.VISIBLE);
				}
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		// 如果是公众号的管理员或者超级管理员，显示"+"号
		if (mJidType == PUBLIC_ACCOUNT_JID
				&& (mPublicAccount.getAdminJids().contains(mMyself) || TenementHelper
						.getHelperInstance(this)
						.getSupperAdminByTid(mPublicAccount.getTenementId())
						.contains(mMyself))) {
			mSettingBtn.setBackgroundResource(R.drawable.icon_add);
			mSettingBtn.setVisibility(View.VISIBLE);
			mFileManagement.setVisibility(View.VISIBLE);
			// 不是公众号管理员或超管不显示  文件管理
		} 
		// Queues a service call that updates the state of this participant's messages; onRestart
		// and clearObjects queue the same call again.
		handleMessageState();
		try {
			// For a connected contact chat, offline files stored for this participant are reported
			// to the service as ignored, on the shared executor.
			if (mJidType == CONTACT_JID && mCoreService != null
					&& mCoreService.getXmppConnection().isConnected()) {
				ignoreOfflineFileAsyncTask();

			} else if ((mJidType == UNKNOWN_CHATROOM || mJidType == CHATROOM_JID)
					&& mCoreService != null
					&& mCoreService.getXmppConnection().isConnected()) {
			} else if ((mJidType == UNKNOWN_CONTACT || mJidType == CONTACT_JID)
					&& mCoreService != null
					&& mCoreService.getXmppConnection().isConnected()) {
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// A notification can open the chat at a given message. With "remind_flag" the newest page
		// loads, the session reminder is deleted and a banner for that message is shown; otherwise
		// the message's offset decides how many rows to load.
		if (getIntent() != null) {
			messageid = getIntent().getStringExtra("message_id");
			if (getIntent().getBooleanExtra("remind_flag", false)) {
				isExist = BaseMessageHelper.getHelperInstance(this)
						.isMessageExist(mParticipant,
								JeApplication.HISTORY_MSG_LIMIT_COUNT, 0, messageid);

				buildMessages();
				SessionHelper.getHelperInstance(this).deleteRemind(mParticipant);
				initHeadView(messageid);
			} else {
				int offest;
				if (getIntent() != null) {
					// A nonzero offset loads offset + 1 rows through buildMessages(int); for
					// example, an offset of 45 loads 46 rows and scrolls to the top. An offset of
					// 0 falls back to the default newest page.
					offest = BaseMessageHelper.getHelperInstance(this)
							.getBaseMessageOffest(mParticipant, messageid);
				} else {
					offest = 0;
				}
				if (offest != 0) {
					buildMessages(offest);
				} else {
					buildMessages();
				}
			}
		}

	}

	@Override
	protected void setListeners() {
		Log.d(TAG, "initEvents called");

		// offReceiver stays registered until clearObjects unregisters it.
		registerScreenReciverOff();

		mBackBtn.setOnClickListener(this);
		mSettingBtn.setOnClickListener(this);
		mCallBtn.setOnClickListener(this);
		mPlusButton.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		mVoiceButton.setOnClickListener(this);

		mPlusPhone.setOnClickListener(this);
		mPlusPhoto.setOnClickListener(this);
		mPlusFile.setOnClickListener(this);
		mPlusCamera.setOnClickListener(this);

		mSmileButton.setOnClickListener(this);
		mKeyboardButton.setOnClickListener(this);
		mAddFriend.setOnClickListener(this);
		mNewMsgGropText.setOnClickListener(this);
		mMessageListView.setOnItemClickListener(null);
		mMessageListView.setOnItemSelectedListener(null);
		//文件管理
		mFileManagement.setOnClickListener(this);
		mMessgeInput.addTextChangedListener(new MessageInputWatcher());

		// Pull-down loads the next older page only when messages are already shown, because
		// LoadMessageHistoryTask uses the current list size as its offset. With an empty list the
		// refresh indicator closes at once.
		mMessageListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (mBaseMessages.size() > 0) {
					mLoadMessageHistoryTask = new LoadMessageHistoryTask();
					mLoadMessageHistoryTask
							.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					mMessageListView.onRefreshComplete();
				}
			}

			@Override
			public void onRefreshDropLayoutStatus(boolean isVisible) {
				setNewMsgDropLayoutStatus(isVisible);
			}
		});

		// Touching the list closes the plus bar, keyboard and smiley picker. Returning false still
		// lets the list scroll and handle the touch itself.
		mMessageListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setPlusBar(false);
				Utils.hideKeyBoard(ChatActivity.this);
				mSmileyPicker.hide(ChatActivity.this);
				mSmileButton.getDrawable().setLevel(0);
				return false;
			}
		});

		// EditText焦点变化时
		mMessgeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean event) {
				// Gaining focus scrolls to the last row so the newest messages stay visible above
				// the keyboard.
				if (event) {
					mMessageListView.setSelection(mBaseMessages.size());
				} else {
					// 隐藏软键盘
					Utils.hideKeyBoard(ChatActivity.this);
					// 隐藏表情布局
					mSmileyPicker.hide(ChatActivity.this);
					mSmileButton
							.getDrawable()
							.setLevel(0);
				}
			}
		});

		// Touching the input closes the plus bar and smiley picker and resets both icons.
		// Returning false lets the EditText still place the cursor and open the keyboard.
		mMessgeInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MobclickAgent.onEvent(ChatActivity.this, "MessgeInput");
				setPlusBar(false);
				mSmileyPicker.hide(ChatActivity.this);
				mPlusButton.getDrawable().setLevel(0);
				mSmileButton.getDrawable().setLevel(0);
				return false;
			}
		});
	}

	@Override
	protected void initActionBar() {
		Log.d(TAG, "initActionBar called");

		headView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_chat_layout, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(headView);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		enforceCustomViewMatchActionbar(headView);

		mBackBtn = (RelativeLayout) getViewById(R.id.tab_back);
		mSettingBtn = (RelativeLayout) getViewById(R.id.tab_setting);
		mCallBtn = (RelativeLayout) getViewById(R.id.tab_call);
		mNormalChatLayout = (RelativeLayout) getViewById(R.id.normal_chat_title);
		mChineseName = (TextView) getViewById(R.id.ch_name);
		mEngName = (TextView) getViewById(R.id.eng_name);
		mParticipantStatus = (TextView) getViewById(R.id.participant_status);
		mSubject = (TextView) getViewById(R.id.group_name);
		mPublicName = (TextView) getViewById(R.id.public_name);
		//文件管理
		mFileManagement = (RelativeLayout) getViewById(R.id.file_management);
		// Only contact and room chats get a settings button and file management here. Every other
		// type hides the call and settings buttons, which initViews may show again for self,
		// customer-service or public-account admins.
		if (mJidType == CONTACT_JID) {
			mSettingBtn.setBackgroundResource(R.drawable.icon_readmore_selector);
			mFileManagement.setVisibility(View.VISIBLE);
		} else if (mJidType == CHATROOM_JID) {
			mCallBtn.setVisibility(View.VISIBLE);
			mSettingBtn.setBackgroundResource(R.drawable.icon_groupset_n);
			mFileManagement.setVisibility(View.VISIBLE);
			// 其他类型不显示 文件管理
		}  else {
			mCallBtn.setVisibility(View.INVISIBLE);
			mSettingBtn.setVisibility(View.INVISIBLE);
		}

	}

	// 在onDestroy统一调用
	protected void clearObjects() {
		// 清空缩略图缓存
		ThumbnailBitmapCache.clearCache();
		// Teardown called from onDestroy after stop(). It closes the session, queues message-state
		// and listener cleanup on the shared executor, cancels tasks, unbinds, and hands the
		// per-participant chat objects back to the service.
		if (mSessionManager != null) {
			try {
				mSessionManager.chatClosed(mParticipant);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Both calls only queue work on the shared executor and return at once, so the rest of
		// this teardown does not wait on remote calls.
		handleMessageState();
		handleManagerState();

		cancelAsyncTasks();

		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
		// unregisterReceiver throws IllegalArgumentException when offReceiver was never
		// registered, as when setListeners did not run; that case is caught and logged.
		try {
			unregisterReceiver(offReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			if (mNonTextChatManager != null) {
				mNonTextChatManager.destroyChat(mParticipant);
			}
			if (mOfflineTransferManager != null) {
				mOfflineTransferManager.destroyTransfer(mParticipant);
			}
			// The text chat is kept while a message is still awaiting acknowledgement; see
			// isMsgSending.
			if (mChatManager != null && !isMsgSending) {
				mChatManager.destroyChat(mParticipant);
			}
			// 释放链接监听器的引用
			JeLinkify.setListener(null);
			if (mMessageListView != null) {
				mMessageListView.setOnRefreshListener(null);
				mMessageListView = null;
			}
			if (mMessageListAdapter != null) {
				mMessageListAdapter.clearData();
				mMessageListAdapter = null;
			}

			if (mBaseMessages != null) {
				mBaseMessages.clear();
				mBaseMessages = null;
			}

			mParticipant = null;

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新讨论组主题
	 * 
	 * @Title: upSubject
	 * @Description: 更新讨论组主题
	 * @param subject
	 */
	public void upSubject(String subject) {
	}

	/**
	 * 获取参与者名字
	 * 
	 * @Title: getParticipantName
	 * @Description: 获取参与者名字
	 * @return
	 */
	public String getParticipantName() {
		// Returns an empty string unless the conversation is with a contact or friend, because
		// only that branch of initOnService sets mContact.
		return mContact != null ? mContact.getName() : "";
	}

	/**
	 * 取消异步任务
	 * 
	 * @Title: cancelAsyncTasks
	 * @Description: 取消加载历史消息、会议成员和会话权限检查的任务
	 */
	public void cancelAsyncTasks() {
		// cancel(true) may interrupt the worker thread. The conference and permission tasks also
		// test their own field in doInBackground before doing any remote work.
		if (mLoadMessageHistoryTask != null
				&& !mLoadMessageHistoryTask.isCancelled()) {
			mLoadMessageHistoryTask.cancel(true);
		}
		if (mLoadConfMembersAsyncTask != null
				&& !mLoadConfMembersAsyncTask.isCancelled()) {
			mLoadConfMembersAsyncTask.cancel(true);
		}
		if (mCheckSessionPowerTask != null
				&& !mCheckSessionPowerTask.isCancelled()) {
			mCheckSessionPowerTask.cancel(true);
		}
	}

	/**
	 * 重新发送文本聊天消息
	 * 
	 * @Title: resendMessage
	 * @Description: 重新发送文本聊天消息
	 * @param message
	 */
	public void resendMessage(String message) {
		// Sends the text as a new message through the text chat. Before initOnService has obtained
		// mChat the call does nothing.
		try {
			if (mChat != null) {
				mChat.sendMessage(message);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除一条聊天信息
	 * 
	 * @Title: delMessage
	 * @Description: 删除一条消息
	 * @param id
	 *            消息id
	 */
	public void delMessage(String id) {
		// After the service deletes the message, the badge is reset and the whole newest page is
		// reloaded from the database instead of removing a single row.
		try {
			if (mChat != null) {
				mChat.delMessageById(id, mParticipant);
				// 消息删除后 也要检查红点是否要显示隐藏
				setNewMsgDropLayoutStatus(false);
				buildMessages();// 清除消息成功后刷新UI
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重新发送离线文件
	 * 
	 * @Title: resendFile
	 * @Description: 重新发送离线文件
	 * @param offlineFile
	 */
	public void resendFile(OfflineFile offlineFile, int mFileMsgType) {
		try {
			// Sends the stored file path again with the caller's message type. onActivityResult
			// uses 2 for conference addresses, 3 for public accounts and 1 otherwise.
			mOfflineTransfer.sendFile(offlineFile.getFilepath(), mFileMsgType);

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除一条离线文件
	 * 
	 * @Title: delOfflineFile
	 * @Description: 删除一条离线文件
	 * @param id
	 *            文件id
	 */
	public void delOfflineFile(String id) {
		try {
			mOfflineTransfer.delMessageById(id, mParticipant);
			// 离线文件删除后 也要检查红点是否要显示隐藏
			setNewMsgDropLayoutStatus(false);
			buildMessages();// 清除消息成功后刷新UI
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mMessageListAdapter.notifyDataSetChanged();
	}

	public void resendNonTextMessage(NonTextMessage msgRecv, int type) {
		try {
			// Type 1 resends an image as a compressed copy (the original flag is false), and type
			// 2 resends a voice clip with its stored length. Any other type does nothing.
			if (type == 1) {
				mNonTextChat.sendImageMessage(msgRecv.getFilepath(), false);
			} else if (type == 2) {
				mNonTextChat.sendVoiceMessage(msgRecv.getFilepath(),
						msgRecv.getVoiceLength());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除一条特殊信息
	 * 
	 * @Title: delNonTextMessage
	 * @Description: 删除一条为XEP消息
	 * @param id
	 *            未XEP消息id
	 */
	public void delNonTextMessage(String id) {
		try {
			mNonTextChat.delMessageById(id, mParticipant);
			// 消息删除后 也要检查红点是否要显示隐藏
			setNewMsgDropLayoutStatus(false);
			buildMessages();// 清除消息成功后刷新UI
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清空消息记录,清空后需要刷新UI.
	 */
	public void clearAllMessage() {
		// An empty list only shows a toast. Otherwise text and non-text histories are deleted on
		// the service, offline-file records and the session's last message only for
		// person-to-person chats, and the local list and adapter are emptied without a reload.
		if(mBaseMessages.size() <= 0){
			Toast.makeText(this, getResources().getString(R.string.message_is_empty), Toast.LENGTH_SHORT).show();
		}else if (mChat != null) {
			try {
				mChat.delMessages();
				mNonTextChat.delMessages();
				if (mJidType == CONTACT_JID || mJidType == UNKNOWN_CONTACT) {
					mOfflineTransfer.delMessages();
				}
				setNewMsgDropLayoutStatus(false);
				mBaseMessages.clear();
				mMessageListAdapter.clearBaseMessage();
				mMessageListAdapter.notifyDataSetChanged();
				if (mJidType == CONTACT_JID || mJidType == UNKNOWN_CONTACT) {
					mSessionManager.clearLastMessage(mParticipant);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 开启转发联系人界面
	 * 
	 * @Title: forwardMessage
	 * @Description: 开启转发联系人界面
	 * @param msg
	 *            被转发消息
	 * @param type
	 *            转发类型，-1时不转发
	 */
	public void forwardMessage(Parcelable msg, int type) {
		if (msg == null || !(msg instanceof BaseMessage)) {
			JeLog.w(TAG, "Forward msg is not basemessage");
		}

		// A type of -1 means no forward. Any other value opens the forward screen with the
		// message, its type, and the current participant to be left out of the target list.
		if (type != -1) {
			Intent intent = new Intent(this, ForwardMemberActivity.class);
			intent.putExtra("ignore_jid", mParticipant);
			intent.putExtra("forward_type", type);
			intent.putExtra("forward_content", msg);
			ActivityUtils.showActivity(this, intent);
		}
	}

	private void doPickPicture() {
		// The chosen paths come back to onActivityResult under PICTURE_WITH_DATA as the
		// "select_result" list, together with an "is_original" flag.
		MultiImageSelectorActivity.startSelect(ChatActivity.this,
				PICTURE_WITH_DATA, 10, 1);
	}

	private void doTakePhoto() {
		try {
			// For the two listed device models the camera is started without EXTRA_OUTPUT, and the
			// result is read from the returned Intent. On other devices the picture is written to
			// mPhotoFile, which the plus_camera handler must set before calling this.
			if (Build.MODEL.equalsIgnoreCase("GT-N7108")
					|| Build.MODEL.equalsIgnoreCase("GT-N7100")) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, CAMERA_WITH_DATA);
			} else {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(mPhotoFile));
				startActivityForResult(intent, CAMERA_WITH_DATA);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'PHOTO'_yyyyMMdd_HHmmss", Locale.US);
		// The quoted PHOTO is literal, so the name is PHOTO_ followed by yyyyMMdd_HHmmss and .jpg.
		// Two photos taken within the same second get the same name.
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 设置输入框文本
	 * 
	 * @Title: setMessgeInputText
	 * @Description: 设置输入框文本
	 * @param content
	 *            设置输入框内容
	 */
	public void setMessgeInputText(String content) {
		// Appends instead of replacing, saves the whole input as this participant's draft, and
		// moves the cursor to the end. onNewIntent uses it to insert a reminded name followed by a
		// space.
		mMessgeInput.append(content);
		PrefUtils.setDraftText(this, mParticipant, mMessgeInput.getText()
				.toString());
		mMessgeInput.setSelection(mMessgeInput.getText().length());
		mMessgeInput.requestFocus();
	}

	/**
	 * 生成ListView
	 * 
	 * @Title: buildMessages
	 * @Description: 生成ListView
	 */
	private void buildMessages() {
		// Reloads the newest page of up to HISTORY_MSG_LIMIT_COUNT messages, builds a new adapter
		// around it and scrolls to the end. mMessageListView is also looked up here, so
		// setListeners depends on this having run.
		mBaseMessages.clear();
		mBaseMessages = BaseMessageHelper.getHelperInstance(this)
				.getBaseMessageList(mParticipant,
						JeApplication.HISTORY_MSG_LIMIT_COUNT, 0);
		mMessageListAdapter = new MessageListAdapter(this, mBaseMessages,
				mParticipant, mCoreService);
		mMessageListView = (RefreshListView) getViewById(R.id.chat_messages_list);
		mMessageListView.setAdapter(mMessageListAdapter);
		mMessageListView.setSelection(mBaseMessages.size());
	}

	/**
	 * 生成ListView
	 * 
	 * @Title: buildMessages
	 * @Description: 生成ListView
	 */
	private void buildMessages(int offset) {
		mBaseMessages.clear();
		// Loads offset + 1 rows counted from the newest, so the list reaches back past the target
		// message's offset; for example, offset 10 loads 11 rows.
		mBaseMessages = BaseMessageHelper.getHelperInstance(this)
				.getBaseMessageList(mParticipant, offset + 1, 0);
		mMessageListAdapter = new MessageListAdapter(this, mBaseMessages,
				mParticipant, mCoreService);
		mMessageListView = (RefreshListView) getViewById(R.id.chat_messages_list);
		mMessageListView.setAdapter(mMessageListAdapter);
		mMessageListView.setSelection(1);// 因为添加了一个加载历史消息进度条的Item
	}

	/**
	 * 添加一条消息，先移除列表中相同bid的旧消息
	 * 
	 * @Title: appendMessage
	 * @Description: 添加一条消息记录
	 * @param msg
	 *            消息记录内容
	 */

	private void appendMessage(BaseMessage msg) {
		// Runs on the UI thread for every incoming, sending or transfer event. It tags the message
		// with a type string by class, removes entries with the same bid so that an update
		// replaces its earlier row, then appends the message at the end. An updated message
		// therefore moves to the bottom of the list.
		boolean isExit = false;

		if (msg instanceof TextMessage) {
			msg.setType("Text");
		} else if (msg instanceof NonTextMessage) {
			msg.setType("NonText");
		} else if (msg instanceof OfflineFile) {
			msg.setType("OfflineFile");
		} else if (msg instanceof SystemMessage) {
			msg.setType("System");
		} else if (msg instanceof NewsMessage) {
			msg.setType("News");
		}

		if (mBaseMessages != null) {
			Iterator<BaseMessage> it = mBaseMessages.iterator();
			while (it.hasNext()) {
				BaseMessage e = it.next();
				// Entries whose bid is null never match, so messages without a bid are always
				// added as new rows.
				if (e.getBid() != null && msg.getBid() != null
						&& e.getBid().equals(msg.getBid())) {
					it.remove();
					isExit = true;
				}
			}
			// 如果设置的是发送消息 把"有新消息"界面隐藏掉
			if (msg.getDirection() == Constant.SEND_MESSAGE) {
				setNewMsgDropLayoutStatus(false);
			}
			// The badge counts only first sightings: a received, non-system message whose bid was
			// not already listed, arriving while the list is away from the bottom. For example,
			// three new texts received while scrolled up show 3.
			if (!isExit
					&& !msg.getType().equals("System")
					&& msg.getDirection() == Constant.RECV_MESSAGE
					&& !mMessageListView.isBottomPos) {
				// 新收到的消息且列表不在底部时累计显示新消息数
				mNewMsgCount++;
				mNewMsgGropText.setVisibility(View.VISIBLE);
				mNewMsgGropText.setText(String.valueOf(mNewMsgCount));

			}

			// A text or system message flagged for the user also fills the reminder banner through
			// initHeadView.
			if ((msg instanceof TextMessage || msg instanceof SystemMessage)
					&& msg.isRemindMe()) {
				initHeadView(msg.getBid());
			}

			mBaseMessages.add(msg);
			mMessageListAdapter.updateMessage(msg);
			// Offline files with status 1, non-text messages with status 5, and every text scroll
			// to the bottom, but a received one does so only while the badge is hidden, so the
			// reading position holds while new messages are counted. News always scrolls; other
			// cases only refresh.
			if (msg.getType().equals("OfflineFile")) {
				if (((OfflineFile) msg).getStatus() == 1) {
					mMessageListAdapter.notifyDataSetChanged();
					if (((OfflineFile) msg).getDirection() == Constant.RECV_MESSAGE
							&& mNewMsgGropText.getVisibility() != View.VISIBLE)
						mMessageListView.setSelection(mBaseMessages.size());
					else if (((OfflineFile) msg).getDirection() != Constant.RECV_MESSAGE)
						mMessageListView.setSelection(mBaseMessages.size());
				} else {
					mMessageListAdapter.notifyDataSetChanged();
				}
			} else if (msg.getType().equals("NonText")) {
				if (((NonTextMessage) msg).getStatus() == 5) {
					mMessageListAdapter.notifyDataSetChanged();
					if (((NonTextMessage) msg).getDirection() == Constant.RECV_MESSAGE
							&& mNewMsgGropText.getVisibility() != View.VISIBLE)
						mMessageListView.setSelection(mBaseMessages.size());
					else if (((NonTextMessage) msg).getDirection() != Constant.RECV_MESSAGE)
						mMessageListView.setSelection(mBaseMessages.size());
				} else
					mMessageListAdapter.notifyDataSetChanged();
			} else if (msg.getType().equals("Text")) {
				mMessageListAdapter.notifyDataSetChanged();
				if (((TextMessage) msg).getDirection() == Constant.RECV_MESSAGE
						&& mNewMsgGropText.getVisibility() != View.VISIBLE)
					mMessageListView.setSelection(mBaseMessages.size());
				else if (((TextMessage) msg).getDirection() != Constant.RECV_MESSAGE)
					mMessageListView.setSelection(mBaseMessages.size());
			} else if (msg.getType().equals("News")) {
				mMessageListAdapter.notifyDataSetChanged();
				mMessageListView.setSelection(mBaseMessages.size());
			} else {
				mMessageListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 接收文件请求
	 * 
	 * @param oid
	 *            文件Id
	 */
	public void recvFile(String oid) {
		try {
			// Like the other transfer actions below, this passes the id straight to the service
			// object for this participant and only logs a RemoteException.
			mOfflineTransfer.recvFile(oid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接受特殊文件
	 * 
	 * @param bid
	 *            消息id
	 */
	public void recvMimeFile(String bid) {
		try {
			mNonTextChat.recvMimeFile(bid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 暂停文件
	 * 
	 * @param oid
	 *            文件Id
	 */
	public void pauseFile(String oid) {
		try {
			Log.d(TAG, "pauseFile " + oid);
			mOfflineTransfer.pause(oid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消离线文件传输
	 * 
	 * @param oid
	 *            待取消的文件Id
	 */
	public void cancelFile(String oid) {
		try {
			mOfflineTransfer.cancel(oid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 恢复接收文件
	 * 
	 * @param oid
	 *            文件Id
	 */
	public void resumeRecvFile(String oid) {
		try {
			mOfflineTransfer.resumeRecvFile(oid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 恢复接收暂停的接收的文件 点击接受的时候用
	 */
	public void resumeRecvPauseFile(String oid) {
		try {
			mOfflineTransfer.resumeRecvPauseFile(oid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消特殊文件
	 * 
	 * @param bid
	 */
	public void cancelMimeFile(String bid) {
		try {
			mNonTextChat.cancel(bid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void resumeRecvMimeImage(String oid) {
		try {
			mNonTextChat.resumeRecvMimeImage(oid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 恢复发送文件
	 * 
	 * @param bid
	 * @param mFileMsgType
	 */
	public void resumeSendFile(String bid, int mFileMsgType) {
		try {
			// Group conversations are skipped, so a paused upload resumes only in person-to-person
			// or public-account chats.
			if (!mParticipant.contains("jeconference")) {
				mOfflineTransfer.resumeSendFile(bid, mFileMsgType);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拒绝文件传输
	 * 
	 * @param offlineFile
	 */
	public void refuseofflineFile(OfflineFile offlineFile) {
		try {
			mOfflineTransfer.refuseOffineFile(offlineFile);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setNewMsgDropLayoutStatus(boolean isVisble) {
		// Hiding resets the count to 0 and marks the list as being at the bottom, so appendMessage
		// stops counting until the user scrolls away again. Showing keeps the current count.
		if (!isVisble) {
			mNewMsgCount = 0;
			mMessageListView.isBottomPos = true;
			mNewMsgGropText.setVisibility(View.GONE);
		} else {
			mNewMsgGropText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置“+”号功能隐藏或展开
	 * 
	 * @param isShow
	 */
	private void setPlusBar(final boolean isShow) {
		// Returns early when the bar is already in the requested state. Visibility changes only in
		// onAnimationEnd, so the state flips one frame after the call; opening the bar also hides
		// the smiley picker and the keyboard.
		if ((!isShow && mLayoutMessagePlusBar.getVisibility() == View.GONE)
				|| (isShow && mLayoutMessagePlusBar.getVisibility() == View.VISIBLE)) {
			return;
		}

		final int offY = mLayoutMessagePlusBar.getHeight();
		TranslateAnimation translate;
		if (!isShow) {
			translate = new TranslateAnimation(0, 0, 0, offY);
		} else {
			translate = new TranslateAnimation(0, 0, offY, 0);
		}

		translate.setDuration(0);
		mLayoutMessagePlusBar.startAnimation(translate);
		translate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!isShow) {
					mLayoutMessagePlusBar.setVisibility(View.GONE);
					mPlusButton.getDrawable().setLevel(0);// 恢复ImageButton背景图片
				} else {
					mSmileyPicker.hide(ChatActivity.this);
					Utils.hideKeyBoard(ChatActivity.this);
					mLayoutMessagePlusBar.setVisibility(View.VISIBLE);
					mPlusButton.getDrawable().setLevel(1);
				}
			}
		});

	}

	public void start() {
		if (isRecording) {
			Log.d(TAG, "not startRecord");
			return;
		}
		// Set before any recording work, so a second ACTION_DOWN while recording returns early at
		// the check above.
		isRecording = true;
		// 录音期间保持屏幕点亮
		mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, TAG);

		// Keeps the screen bright during recording; stop() releases it. ON_AFTER_RELEASE lets the
		// screen stay on a little longer after the release.
		mWakeLock.acquire();
		mAudioRecorder.start();
		// Starts amplitude polling, which reposts itself until stop() removes it.
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);

	}

	public void stop() {
		if (!isRecording) {
			return;
		}
		// Cleared first, so stop() calls from several paths (finger-up, timer, screen-off,
		// onDestroy) act only once per recording.
		isRecording = false;
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		mHandler.removeCallbacks(mPollTask);
		mAudioRecorder.stop();

		// 如果是声音时间因太短而抛弃了
		if (mAudioRecorder.isShortTime()) {
			// A clip the recorder judges too short is not sent, and isCancleVoice is reset for the
			// next recording.
			isCancleVoice = false;
			Toast.makeText(this, getResources().getString(R.string.voiceTooShort), Toast.LENGTH_SHORT).show();
		} else {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE,
					"getActivity() is a record-audio");
			values.put(MediaStore.MediaColumns.DATE_ADDED,
					System.currentTimeMillis());
			values.put(MediaStore.MediaColumns.DATA,
					mAudioRecorder.mAudioFile.getAbsolutePath());
			try {
				// A cancelled clip is deleted from storage on the UI thread and nothing is sent.
				if (isCancleVoice == true) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							FileManageUtil
									.deleteSDFile(mAudioRecorder.mVoiceFilePath);
						}
					});
					isCancleVoice = false;
				} else {
					// 录音文件路径为空时不发送
					if (TextUtils.isEmpty(mAudioRecorder.mVoiceFilePath)) {
						JeLog.d(TAG,
								"can not sendVoiceMessage, sendVoiceMessage is null");
					} else {
						long voiceLength = new File(
								mAudioRecorder.mVoiceFilePath).length();
						// 录音文件为空时不发送
						if (voiceLength <= 0) {
							JeLog.d(TAG,
									"can not sendVoiceMessage, sendVoiceMessage voiceLength "
											+ voiceLength);
							return;
						}
						// Sends the file path together with the duration the recorder measured,
						// which the voice row can show.
						mNonTextChat.sendVoiceMessage(
								mAudioRecorder.mVoiceFilePath,
								mAudioRecorder.mVoiceLength);
					}
				}

			} catch (RemoteException e) {
				e.printStackTrace();
				JeLog.d(TAG, "stopRecord " + Log.getStackTraceString(e));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				JeLog.d(TAG, "stopRecord " + Log.getStackTraceString(e));
			}
		}
	}

	// 录音线程
	private Runnable mPollTask = new Runnable() {
		public void run() {
			// Samples the current amplitude, updates the volume image, and schedules itself again
			// at POLL_INTERVAL.
			double amp = mAudioRecorder.getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);

		}
	};

	// 多媒体录音音量
	private void updateDisplay(double signalEMA) {
		// The amplitude is truncated to an int and mapped in pairs onto seven images: 0–1 to amp1,
		// 2–3 to amp2, up to 10–11 to amp6. Any other value, including 12 and above, shows amp7;
		// for example, 7.9 becomes 7 and shows amp4.
		switch ((int) signalEMA) {
		case 0:
		case 1:
			mVolume.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			mVolume.setImageResource(R.drawable.amp2);

			break;
		case 4:
		case 5:
			mVolume.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			mVolume.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			mVolume.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			mVolume.setImageResource(R.drawable.amp6);
			break;
		default:
			mVolume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	private void registerScreenReciverOff() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(offReceiver, filter);
	}

	/**
	 * When the screen turns off while the hold-to-talk panel is showing, the auto-stop timer is
	 * cancelled, the recording UI is reset and stop() runs. isCancleVoice is not touched, so the
	 * clip is sent unless a cancel was already marked.
	 */
	BroadcastReceiver offReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// 如果正在按住说话
					if (isSendVoiceTag) {
						// 如果该定时任务已创建
						if (mVoiceRecordTimer != null) {
							// 停止该定时任务
							mVoiceRecordTimer.cancel();
							mVoiceRecordTimer.purge();
							// 释放其资源
							mVoiceRecordTimer = null;
						}
						isVibrator = true;
						mVoiceStopButton.setVisibility(View.GONE);
						mVoiceStartButton.setVisibility(View.VISIBLE);
						mDelRecord.setVisibility(View.GONE);
						mVoiceRecord.setVisibility(View.GONE);
						mChatPopView.setVisibility(View.GONE);
						mPlusButton.setClickable(true);
						mSmileButton.setClickable(true);
						stop();
					}
				}
			});
		}
	};

	/**
	 * Fills the reminder banner for one message id. System-message ids show a fixed prefix plus
	 * the body; other ids show sender name and body read on the calling thread. Tapping the banner
	 * hides it and reloads the list back to that message's offset.
	 */
	private void initHeadView(final String messageId) {
		if (SystemMessageHelper.getHelperInstance(this).isSystemMessageIdExist(
				messageId)) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mOtherNewMsg.setVisibility(View.VISIBLE);
					mOtherNewMsg.setText(getResources().getString(
							R.string.system_remind)
							+ SystemMessageHelper.getHelperInstance(
									ChatActivity.this).getSystemMessageBody(
									messageId));
				}
			});
		} else {
			final String participantName = MessageHelper.getHelperInstance(this)
					.getSenderName(messageId);
			final String body = MessageHelper.getHelperInstance(this)
					.getMessageBody(messageId);
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mOtherNewMsg.setVisibility(View.VISIBLE);
					mOtherNewMsg.setText(participantName + ": " + body);
				}
			});
		}
		mOtherNewMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOtherNewMsg.setVisibility(View.GONE);
				final int offest = BaseMessageHelper.getHelperInstance(
						ChatActivity.this).getBaseMessageOffest(mParticipant,
						messageId);
				if (offest != 0) {
					buildMessages(offest);
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Checks again on each resume whether the peer is still a colleague or friend, since that
		// can change while the screen is hidden. mJid is still null before the service connects,
		// so the first resume skips this.
		if (mJid != null && !mJid.contains("@jeconference")
				&& !mJid.contains("@jepublic") && mJidType != CORPORATION
				&& isCompanionORFriend(mJid) != true) {
			if (mInputContainer != null && mAddFriend != null) {
				mScrollLayout.setVisibility(View.GONE);
				mAddFriend.setVisibility(View.VISIBLE);
			}
			if (mCallBtn != null && mSettingBtn != null) {
				mCallBtn.setVisibility(View.INVISIBLE);
				mSettingBtn.setVisibility(View.INVISIBLE);
			}
			if (mParticipantStatus != null) {
				mParticipantStatus.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JeLog.d(TAG, "onActivityResult, requestCode: " + requestCode
				+ " resultCode: " + resultCode);

		// Cancelled results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case FILE_WITH_DATA:
				if (data != null) {
					String file_path = data.getStringExtra("File_Path");
					try {
						// File messages carry a type by conversation: 2 for conference addresses,
						// 3 for public accounts, 1 for all others.
						if (mParticipant != null
								&& mParticipant.contains("jeconference")) {
							mOfflineTransfer.sendFile(file_path, 2);
						} else if (mParticipant != null
								&& mParticipant.contains("@jepublic")) {
							mOfflineTransfer.sendFile(file_path, 3);
						} else {
							mOfflineTransfer.sendFile(file_path, 1);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
			case PICTURE_WITH_DATA:
				if (null != data) {
					// Images are sent one at a time on the shared executor, each with the picker's
					// "is_original" flag. Empty paths are skipped.
					Runnable r = new Runnable() {

						@Override
						public void run() {
							List<String> list = data
									.getStringArrayListExtra("select_result");
							for (String path : list) {
								try {
									if (mNonTextChat != null
											&& !TextUtils.isEmpty(path)) {
										mNonTextChat.sendImageMessage(path,
												data.getBooleanExtra(
														"is_original", false));
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}

					};

					ShareExecutorService.execute(r);

				} else {
					JeLog.d(TAG, "PICTURE_WITH_DATA data is null");
				}
				break;
			case CAMERA_WITH_DATA:
				// A capture that returns a content URI goes straight to the editor with that URI.
				// Otherwise mPhotoFile is used; when it reports a positive rotation, an upright
				// copy is saved under a new name and edited instead.
				if (null != data) {
					Uri uri = data.getData();
					if (uri != null) {
						Intent intent = new Intent(ChatActivity.this,
								CameraPhotoActivity.class);
						intent.putExtra("image_source", uri.toString());
						intent.putExtra("camera_photo", true);
						startActivityForResult(intent, IMANGE_EDIT);
					} else {
						if (mPhotoFile != null
								&& !TextUtils.isEmpty(mPhotoFile
										.getAbsolutePath())) {
							int photoRotate = BitmapUtil
									.getPhotoOrientationRotate(mPhotoFile
											.getAbsolutePath());
							if (photoRotate > 0) {
								String rotatePhotoFilePath = BitmapUtil
										.saveNoRotatePhotoToSDCard(
												mPhotoFile.getAbsolutePath(),
												getPhotoFileName(), photoRotate);
								Intent intent = new Intent(ChatActivity.this,
										CameraPhotoActivity.class);
								intent.putExtra("image_source",
										rotatePhotoFilePath);
								intent.putExtra("camera_photo", true);
								startActivityForResult(intent, IMANGE_EDIT);
							} else {
								Intent intent = new Intent(ChatActivity.this,
										CameraPhotoActivity.class);
								intent.putExtra("image_source",
										mPhotoFile.getAbsolutePath());
								intent.putExtra("camera_photo", true);
								startActivityForResult(intent, IMANGE_EDIT);
							}
						}
					}

				} else {
					if (mPhotoFile != null
							&& !TextUtils.isEmpty(mPhotoFile.getAbsolutePath())) {
						int photoRotate = BitmapUtil
								.getPhotoOrientationRotate(mPhotoFile
										.getAbsolutePath());
						if (photoRotate > 0) {
							String rotatePhotoFilePath = BitmapUtil
									.saveNoRotatePhotoToSDCard(
											mPhotoFile.getAbsolutePath(),
											getPhotoFileName(), photoRotate);
							Intent intent = new Intent(ChatActivity.this,
									CameraPhotoActivity.class);
							intent.putExtra("image_source", rotatePhotoFilePath);
							intent.putExtra("camera_photo", true);
							startActivityForResult(intent, IMANGE_EDIT);
						} else {
							Intent intent = new Intent(ChatActivity.this,
									CameraPhotoActivity.class);
							intent.putExtra("camera_photo", true);
							intent.putExtra("image_source",
									mPhotoFile.getAbsolutePath());
							startActivityForResult(intent, IMANGE_EDIT);
						}
					}
				}
				break;
			case IMANGE_EDIT:
				// The edited image is sent at once, or kept in mTmpPhotoPath when the chat object
				// does not exist yet, for initOnService to send.
				if (data != null) {
					String path = data.getStringExtra("image_ret");
					try {
						if (mNonTextChat != null) {
							mNonTextChat.sendImageMessage(path, false);
						} else {
							mTmpPhotoPath = path;
							JeLog.d(TAG, "mNonTextChat is null");
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					JeLog.d(TAG, "IMANGE_EDIT data is null");
				}

				break;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent != null) {
			// A different participant, a new room or a returned call message replaces this screen:
			// it finishes and starts a new ChatActivity for the address in the Intent's data. The
			// other flags act within this screen or just finish it.
			if (intent.getBooleanExtra("vcard_start_chat", false)) {
				String newJid = Contact.getJidFromUri(intent.getData());
				if (!newJid.equals(mParticipant)) {
					finish();
					Intent intent2 = new Intent(this, ChatActivity.class);
					intent2.setData(Contact.makeXmppUri(newJid));
					startActivity(intent2);
				}
			} else if (intent.getBooleanExtra("creat_room", false)) {
				String newJid = Contact.getJidFromUri(intent.getData());
				finish();
				Intent intent3 = new Intent(this, ChatActivity.class);
				intent3.setData(Contact.makeXmppUri(newJid));
				startActivity(intent3);
			} else if (intent.getBooleanExtra("reload_message", false)) {
				buildMessages();
			} else if (intent.getBooleanExtra("remind", false)) {
				String name = intent.getStringExtra("name");
				setMessgeInputText(name + " ");
			} else if (intent.getBooleanExtra("delete_session", false)) {
				SessionHelper.getHelperInstance(this).delSession(mParticipant);
				finish();
			} else if (intent.getBooleanExtra("exit_room", false)
					|| intent.getBooleanExtra("delete_room", false)) {
				finish();
			} else if (intent.getBooleanExtra("quit_discuss_group", false)) {

				finish();

			} else if (intent.getBooleanExtra("call_message", false)) {
				String newJid = Contact.getJidFromUri(intent.getData());
				finish();
				Intent intent5 = new Intent(this, ChatActivity.class);
				intent5.setData(Contact.makeXmppUri(newJid));
				startActivity(intent5);
				mMessgeInput.setText("");
				setMessgeInputText(intent.getStringExtra("message_content"));
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean noExpression = false;

		// While the smiley picker is showing, any key closes it and the key is not passed to
		// super, so Back closes only the picker and does not leave the chat.
		if (mSmileyPicker != null && mSmileyPicker.isShown()) {
			mSmileyPicker.hide(this);
			mSmileButton.getDrawable().setLevel(0);
		} else {
			noExpression = super.onKeyDown(keyCode, event);
		}

		return noExpression;
	}

	// 按住说话时处理录音按钮的触摸手势
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			// Runs only while the hold-to-talk panel is showing. Every touch on the window passes
			// through here, so the press, drag and release of the talk button are tracked even
			// when the finger leaves the button.
			if (isSendVoiceTag) {
				mCancelRecordText.setText(R.string.move_to_cancel);
				int sendvoiceY = 0;
				int sendvoiceX = 0;
				int delRecordY = 0;
				int delRecordX = 0;

				// 获取按住说话的位置
				int[] location = new int[2];
				mVoiceStartButton.getLocationInWindow(location);
				sendvoiceY = location[1];
				sendvoiceX = location[0];

				// 获取移动取消发送的位置，此区域和按住说话按钮相重合
				int[] delLocation = new int[2];
				mDelRecord.getLocationInWindow(delLocation);
				delRecordY = delLocation[1];
				delRecordX = delLocation[0];

				// 获取键盘按钮的位置
				int[] KeyboardLocation = new int[2];
				mKeyboardButton.getLocationInWindow(KeyboardLocation);
				// 获取键盘按钮的左侧的x坐标点
				int KeyboardX = KeyboardLocation[0];

				// A press counts only below the top of the talk button, right of its left edge and
				// left of the keyboard button. It stops voice playback, shows the recording popup,
				// disables the back and setting buttons, vibrates once and starts recording.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					MobclickAgent.onEvent(this, "TouchVoiceStartBtn");

					// 当按住说话是
					if (event.getY() > sendvoiceY && event.getX() > sendvoiceX
							&& event.getX() < KeyboardX) {
						// 录音popupwindow出现
						// 停止音乐
						mMessageListAdapter.stopRecord();
						mVoiceStopButton.setVisibility(View.VISIBLE);
						mVoiceStartButton.setVisibility(View.GONE);
						mChatPopView.setVisibility(View.VISIBLE);
						mVoiceRecord.setVisibility(View.VISIBLE);
						mBackBtn.setOnClickListener(null);
						mSettingBtn.setOnClickListener(null);
						if (isVibrator) {
							long[] pattern = { STOP_VIBRATOR_TIME,
									START_VIBRATOR_TIME }; // OFF/ON/OFF/ON...
							mVibrator.vibrate(pattern, NOT_REPEAT_VIBRATOR);
							isVibrator = false;
						}
						start();

						// 定时关闭录音，并发送
						mVoiceRecordTimer = new Timer();
						// Stops the recording automatically after 60 seconds. The timer thread
						// posts the UI reset and stop() to mHandler, and cancel() ends this
						// TimerTask.
						mVoiceRecordTimer.schedule(new TimerTask() {

							@Override
							public void run() {
								JeLog.d(TAG, "after 60s, stop record automatically");
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										try {
											mChatPopView
													.setVisibility(View.GONE);
											mVoiceStopButton
													.setVisibility(View.GONE);
											mVoiceStartButton
													.setVisibility(View.VISIBLE);
											stop();
										} catch (NullPointerException e) {
											e.printStackTrace();
										}
									}

								});
								cancel();
							}
						}, 60 * 1000);

						// 移动取消发送图标不可见
						mDelRecord.setVisibility(View.GONE);
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					// On release the auto-stop timer is discarded and the back and setting buttons
					// are enabled again, whatever the finger's position.
					if (mVoiceRecordTimer != null) {
						// 停止该定时任务
						mVoiceRecordTimer.cancel();
						mVoiceRecordTimer.purge();
						// 释放其资源
						mVoiceRecordTimer = null;
					}

					isVibrator = true;

					mVoiceStopButton.setVisibility(View.GONE);
					mVoiceStartButton.setVisibility(View.VISIBLE);
					mBackBtn.setOnClickListener(this);
					mSettingBtn.setOnClickListener(this);

					// Releasing inside the cancel area marks the clip as cancelled before stop(),
					// so it is deleted. A release anywhere else posts stop() and the clip is sent.
					if (event.getY() >= delRecordY
							&& event.getY() <= (delRecordY + mDelRecord
									.getHeight())
							&& event.getX() >= delRecordX
							&& event.getX() <= (delRecordX + mDelRecord
									.getWidth())) {
						// 聊天popupwinodw不见
						mChatPopView.setVisibility(View.GONE);
						mDelRecord.setVisibility(View.GONE);
						isCancleVoice = true;
						stop();
					} else {
						mDelRecord.setVisibility(View.GONE);
						mVoiceRecord.setVisibility(View.GONE);
						mChatPopView.setVisibility(View.GONE);
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								stop();
							}
						});
						return super.dispatchTouchEvent(event);
					}
				}

				// While the finger is above the talk button the cancel area replaces the volume
				// view, and its text and animation change when the finger is inside it. Moving
				// back down restores the volume view.
				if (event.getY() < sendvoiceY) {

					Animation mLitteAnimation = AnimationUtils.loadAnimation(
							this, R.anim.view_narrow);
					Animation mBigAnimation = AnimationUtils.loadAnimation(this,
							R.anim.view_zoom);

					mDelRecord.setVisibility(View.VISIBLE);
					mVoiceRecord.setVisibility(View.GONE);
					mDelRecord.setBackgroundResource(R.drawable.voice_rcd_hint_bg);

					if (event.getY() >= delRecordY
							&& event.getY() <= (delRecordY + mDelRecord
									.getHeight())
							&& event.getX() >= delRecordX
							&& event.getX() <= (delRecordX + mDelRecord
									.getWidth())) {

						mCancelRecordText.setText(R.string.cancel_send_voice);

						mCancleRecordView.startAnimation(mLitteAnimation);
						mCancleRecordView.startAnimation(mBigAnimation);
					}
				} else {
					mVoiceRecord.setVisibility(View.VISIBLE);
					mDelRecord.setVisibility(View.GONE);
					mDelRecord.setBackgroundResource(0);
				}

			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回键
		case R.id.tab_back:
			MobclickAgent.onEvent(this, "tab_back_ChatActivity");
			Utils.hideKeyBoard(this);
			finish();
			break;

		case R.id.tab_call:
			MobclickAgent.onEvent(this, "tab_call");
			try {
				// Like the voice and phone actions, this does nothing while a SIP call is already
				// in progress.
				if (mCoreService.getSipPhoneManager().isCalling()) {
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// A room conference needs the room's create-conference setting or the user being its
			// admin; the conference member load then opens the conference screen. A contact gets
			// the call-type popup instead.
			if (mJidType == CHATROOM_JID) {
				if (mChatRoom.isCreateConfEnabled()
						|| mChatRoom.getAdmin().equals(mMyself)) {
					mLoadConfMembersAsyncTask = new LoadConfMembersAsyncTask();
					mLoadConfMembersAsyncTask
							.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					Toast.makeText(this, R.string.conf_disabled, Toast.LENGTH_SHORT).show();
				}
			} else if (mJidType == CONTACT_JID) {
				showCallMenu(ChatActivity.this);
			}
			break;
		//文件管理按钮
		case R.id.file_management:
			Intent fileIntent = new Intent(this, FileManagementActivity.class);
			fileIntent.putExtra("participant", mJid);
			// Passes the names for the file list title. The last branch reads mChatRoom, since a
			// chat room is the only other type for which initActionBar shows this entry.
			if(mJidType == CONTACT_JID) {
				fileIntent.putExtra("ch_name", TextUtils.isEmpty(mChineseName.getText()) ? "" : mChineseName.getText());
				fileIntent.putExtra("eng_name", TextUtils.isEmpty(mEngName.getText()) ? "" : mEngName.getText());
			} else if(mJidType == PUBLIC_ACCOUNT_JID) {
				fileIntent.putExtra("ch_name", mPublicAccount.getName());
				fileIntent.putExtra("eng_name", "");
			} else {
				fileIntent.putExtra("ch_name", mChatRoom.getSubject());
				fileIntent.putExtra("eng_name", "");
			}
			
			ActivityUtils.showActivity(this, fileIntent);
			break;
		// 设置键
		case R.id.tab_setting:
			MobclickAgent.onEvent(this, "tab_setting");
			// Routes the setting button by conversation: room settings, personal chat settings, a
			// phone call for the customer-service account, or the external CMS page for other
			// public accounts.
			if (mParticipant.contains("@jeconference")
					&& mJidType == CHATROOM_JID) {
				Intent intent2 = new Intent(this,
						ChatRoomSettingActivity.class);
				intent2.putExtra("participant", mParticipant);
				startActivity(intent2);
			}

			else if (mJidType == CONTACT_JID) {

				Intent intent2 = new Intent(this,
						PersonalChatSettingActivity.class);
				intent2.putExtra("participant", mParticipant);
				startActivity(intent2);

			}else if (mParticipant.contains("customerservice@jepublic")) {
				try {
					if (mCoreService.getSipPhoneManager().isCalling()) {
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				PhoneUtils.callPhone(this, "4000000000");
			}else if (mJidType == PUBLIC_ACCOUNT_JID) {
				LoadEXLinkCmsTask endlinkTask = new LoadEXLinkCmsTask(
						mParticipant);
				endlinkTask
						.executeOnExecutor(Executors.newCachedThreadPool());
			}

			break;
		// 有新消息
		case R.id.new_msg_drop:
			MobclickAgent.onEvent(this, "new_msg_drop");
			mMessageListView.setSelection(mBaseMessages.size());
			setNewMsgDropLayoutStatus(false);
			break;
		// Without a connection a toast is shown and nothing is sent. The request runs in
		// AddFriendsTask, and the outcome arrives through MyAddFriendListener.
		case R.id.addfriend_text:
			boolean xmppConnected;
			try {
				xmppConnected = mXmppConnection.isConnected();
				if (!xmppConnected) {
					Toast.makeText(this, R.string.network_wrong, Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}

			List<String> userIdList = new ArrayList<String>();
			userIdList.add(mJid);
			new AddFriendsTask().execute(userIdList);
			break;
		case R.id.chat_keyboard_btn:
			MobclickAgent.onEvent(this, "chat_keyboard_btn");
			setPlusBar(false);
			mMessagTextLayout.setVisibility(View.VISIBLE);
			mAudioTextLayout.setVisibility(View.GONE);
			isSendVoiceTag = false;
			break;
		// 聊天popupWindow的"+"的点击事件
		case R.id.chat_plus_btn:
			MobclickAgent.onEvent(this, "chat_plus_btn");
			// Group actions need a local record of the room. A conference address with no stored
			// room only shows a "not exist" toast.
			if (mParticipant.contains("@jeconference")
					&& ChatRoomHelper.getHelperInstance(this).isChatRoomIdExit(
							mParticipant) != true) {
				Toast.makeText(this,
						getResources().getString(R.string.not_exist), Toast.LENGTH_SHORT)
						.show();
				return;
			} else {
				if (mLayoutMessagePlusBar.getVisibility() == View.VISIBLE) {
					setPlusBar(false);
				} else {
					setPlusBar(true);
				}
			}
			break;
		// 消息输入框的笑脸
		case R.id.chat_smiley_btn:
			MobclickAgent.onEvent(this, "chat_smiley_btn");
			if (mParticipant.contains("@jeconference")
					&& ChatRoomHelper.getHelperInstance(this).isChatRoomIdExit(
							mParticipant) != true) {
				Toast.makeText(this,
						getResources().getString(R.string.not_exist), Toast.LENGTH_SHORT)
						.show();
				return;
			} else {
				Utils.hideKeyBoard(this);
				if (!mSmileyPicker.isShown()) {
					// 显示表情布局
					mSmileyPicker.show(this, true);
					mSmileButton.getDrawable().setLevel(1);
				} else {
					mSmileyPicker.hide(this);
					mSmileButton.getDrawable().setLevel(0);
					Utils.showKeyBoard(this, mMessgeInput);
				}
				setPlusBar(false);
				break;
			}
		// 发送按钮的点击事件
		case R.id.chat_sendmessage_btn:
			MobclickAgent.onEvent(this, "chat_sendmessage_btn");
			if (mParticipant.contains("@jeconference")
					&& ChatRoomHelper.getHelperInstance(this).isChatRoomIdExit(
							mParticipant) != true) {
				Toast.makeText(this,
						getResources().getString(R.string.not_exist), Toast.LENGTH_SHORT)
						.show();
				return;
			} else {
				String inputContent = mMessgeInput.getText().toString();

				// 如果消息为空或者输入的是换行符，不发送
				if (!"".equals(inputContent) && !Utils.isNewlineString(inputContent)) {

					// 输入大于2000个字，无法发送
					if (inputContent.length() > 2000) {
						Toast.makeText(this,
								getResources().getString(R.string.over_limit), Toast.LENGTH_SHORT).show();
						return;
					}

					try {
						mChat.sendMessage(inputContent);
						// The input is cleared only after sendMessage returned without throwing,
						// so the text stays put when sending fails.
						mMessgeInput.setText(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;

		// 声音按钮的点击事件
		case R.id.chat_voice_btn:
			MobclickAgent.onEvent(this, "chat_voice_btn");
			try {
				if (mCoreService.getSipPhoneManager().isCalling()) {
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (mParticipant.contains("@jeconference")
					&& ChatRoomHelper.getHelperInstance(this).isChatRoomIdExit(
							mParticipant) != true) {
				Toast.makeText(this,
						getResources().getString(R.string.not_exist), Toast.LENGTH_SHORT)
						.show();
				return;
			} else {

				// Switches to the hold-to-talk panel. Setting isSendVoiceTag turns on gesture
				// handling in dispatchTouchEvent and offReceiver.
				setPlusBar(false);
				mSmileyPicker.hide(this);
				mSmileButton.getDrawable().setLevel(0);
				Utils.hideKeyBoard(this);
				mMessagTextLayout.setVisibility(View.GONE);
				mAudioTextLayout.setVisibility(View.VISIBLE);
				isSendVoiceTag = true;
			}
			break;
		case R.id.plus_phone:
			MobclickAgent.onEvent(this, "plus_phone");
			// In a room this loads conference members and opens the conference screen. Otherwise,
			// when soft-phone use is allowed, it dials the participant's SIP account from the
			// vCard table; when it is not allowed, a network warning is shown.
			if (mJidType == CHATROOM_JID) {
				mLoadConfMembersAsyncTask = new LoadConfMembersAsyncTask();
				mLoadConfMembersAsyncTask.execute();
			} else if (!PhoneUtils.isAllowUseSoftphone(this)) {
				DialogUtils.showWarningDialog(this,
						getResources().getString(R.string.network_waring),
						true);
			} else {
				try {
					if (mCoreService.getSipPhoneManager().isCalling()) {
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				String number = VcardHelper
						.getHelperInstance(this)
						.getSipAccountByJid(
								StringUtils.parseBareAddress(mParticipant));
				Intent inCallIntent = new Intent(this,
						InCallActivity.class);
				inCallIntent.setAction("make_call_action");
				inCallIntent.putExtra("makecall", number);
				inCallIntent.putExtra("always_add_callprefix", true);
				inCallIntent.putExtra("name", getParticipantName());
				inCallIntent.putExtra("participant", mParticipant);
				startActivity(inCallIntent);

				setPlusBar(false);
			}

			break;
		case R.id.plus_camera:
			MobclickAgent.onEvent(this, "plus_camera");
			setPlusBar(false);
			ContextMenuDialog dialog1 = new ContextMenuDialog(this,
					this.getResources().getString(R.string.choice_type),
					takePhotoItems, 1);
			dialog1.setOnClickItemListener(new ContextMenuDialog.onClickItemListener() {
				@Override
				public void clickItem(int pos, int itemId) {

					// Position 0 sends the latest camera picture to the editor, or shows a toast
					// when none exists. Position 1 creates the photo folder, names the output file
					// and starts the camera.
					switch (pos) {
					// 0->最近照片 1->拍照
					case 0:
						MobclickAgent
								.onEvent(ChatActivity.this, "recentlyPhoto");
						String rencentlyPhotoPath = BitmapUtil
								.getLatestCameraPicture(ChatActivity.this);

						if (!TextUtils.isEmpty(rencentlyPhotoPath)) {
							Intent intent = new Intent(ChatActivity.this,
									CameraPhotoActivity.class);
							intent.putExtra("image_source",
									rencentlyPhotoPath);
							startActivityForResult(intent, IMANGE_EDIT);

						} else {
							Toast.makeText(ChatActivity.this, getResources().getString(R.string.dont_have_the_last_photo),
									Toast.LENGTH_SHORT).show();
						}

						break;
					case 1:
						MobclickAgent.onEvent(ChatActivity.this,
								"take_photoInChat");
						File extDir = Environment
								.getExternalStorageDirectory();
						File file = new File(extDir, PathUtils.PHOTO_DIR);
						if (!file.exists()) {
							file.mkdirs();
						}
						mPhotoFile = new File(file, getPhotoFileName());
						doTakePhoto();
						break;
					}

				}
			});

			dialog1.show();

			break;
		// 图片按钮
		case R.id.plus_photo:
			MobclickAgent.onEvent(this, "plus_photo");
			// Creates the picture folder on external storage if needed before opening the
			// multi-image picker.
			File extDir = Environment.getExternalStorageDirectory();
			File path = new File(extDir, PathUtils.PICTURE_DIR);
			if (!path.exists()) {
				path.mkdirs();
			}
			doPickPicture();
			setPlusBar(false);
			break;
		case R.id.plus_file:
			MobclickAgent.onEvent(this, "plus_file");
			// The picked path returns to onActivityResult under FILE_WITH_DATA in the "File_Path"
			// extra.
			Intent intent2 = new Intent(this, FileManageActivity.class);
			intent2.putExtra("jid", mJid);
			startActivityForResult(intent2, FILE_WITH_DATA);
			setPlusBar(false);
			break;
		default:
			break;
		}
	}

	public void showCallMenu(Context ctx) {
		// 实例化CallMenuPopupWindow
		menuWindow = new CallMenuPopupWindow(this, isNTXUser);
		// 显示窗口
		int xoffInPixels = menuWindow.getWidth() - mCallBtn.getWidth() - 20;
		menuWindow.showAsDropDown(mCallBtn, -xoffInPixels, 0);
	}

	public void makeCall(String type) {
		// An IP call compares the user's own SIP number from preferences with the peer's and
		// refuses to call oneself. When soft-phone use is not allowed, a warning offers the peer's
		// work cell number instead.
		if (type.equals("ip_call")) {
			if (PhoneUtils.isAllowUseSoftphone(ChatActivity.this)) {
				String number = VcardHelper.getHelperInstance(ChatActivity.this)
						.getSipAccountByJid(
								StringUtils.parseBareAddress(mParticipant));
				String newNum = (PhoneUtils.replaceSipCodeFromWorkPager(this,
						PrefUtils.getSipAccountFromPreference(this)));

				if (newNum.equals(number)) {
					Toast.makeText(
							ChatActivity.this,
							getResources().getString(
									R.string.not_support_call_myself), Toast.LENGTH_SHORT)
							.show();
				} else if (!TextUtils.isEmpty(newNum) && newNum.equals(number)) {
					Toast.makeText(
							ChatActivity.this,
							getResources().getString(
									R.string.not_support_call_myself), Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent inCallIntent = new Intent(ChatActivity.this,
							InCallActivity.class);
					inCallIntent.setAction("make_call_action");
					inCallIntent.putExtra("makecall", number);
					inCallIntent.putExtra("always_add_callprefix", true);
					inCallIntent.putExtra("name", getParticipantName());
					inCallIntent.putExtra("participant", mParticipant);
					startActivity(inCallIntent);
				}
			} else {
				String mNum = VcardHelper.getHelperInstance(ChatActivity.this)
						.getWorkCellByJid(mParticipant);
				DialogUtils
						.showWarningDialog(
								ChatActivity.this,
								getResources().getString(
										R.string.change_gsm_call), mNum);
			}
		} else if (type.equals("gsm_call")) {
			// The GSM number is chosen from both users' vCards. Voice-gateway users get the call
			// menu; other users see a one-time tip before the first call, and the tip flag is then
			// saved as false.
			try {
				String number = VcardHelper.getHelperInstance(this)
						.getGSMCallNumByJid(
								mCoreService.getXmppConnection()
										.getBareXmppUser(),
								StringUtils.parseBareAddress(mParticipant));
				if (isNTXUser) {
					CallMenuUtils.showCallMenu(this, mCoreService, number,
							mJid, getParticipantName());
				} else {
					boolean isNeed = PrefUtils
							.getNeedToShowPhoneTipFromPreferece(this);
					// 第一次打电话时需要选择是否以后要在拨打电话前提示
					if (isNeed) {
						DialogUtils.showPhoneTips(this, number);
						PrefUtils.saveNeedToShowPhoneTipToPreferece(this, false);
					} else {
						PhoneUtils.callPhone(this, number);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			menuWindow.dismiss();
		}

	};

	@Override
	public void onPause() {
		super.onPause();
		// Saves the input as a draft under the participant address so that initViews and onRestart
		// can restore it.
		if (mMessageListView != null && !TextUtils.isEmpty(mParticipant)) {
			PrefUtils.setDraftText(ChatActivity.this, mParticipant, mMessgeInput
					.getText().toString());
		}
		if (!TextUtils.isEmpty(mParticipant) && null != mMessgeInput) {
			int prePriority = SessionHelper.getHelperInstance(this)
					.getSessionPriority(mParticipant);
			// A non-empty draft on a session with priority 0 gets priority getTotalPriority() + 1;
			// for example, a total of 4 gives 5. An empty draft on a session not set on top goes
			// back to 0 and its top timestamp is cleared.
			if (!TextUtils.isEmpty(mMessgeInput.getText().toString())
					&& prePriority == 0) {
				int priority = SessionHelper.getHelperInstance(this)
						.getTotalPriority() + 1;
				SessionHelper.getHelperInstance(this).updateSessionPriority(
						this, mParticipant, priority);
			} else if (TextUtils.isEmpty(mMessgeInput.getText().toString())
					&& !(PrefUtils.isSetTop(this, mParticipant))) {
				SessionHelper.getHelperInstance(this).updateSessionPriority(
						this, mParticipant, 0);
				
				SessionHelper.getHelperInstance(this).updateTopTimestamp(mParticipant, "");
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Voice playback continues while the proximity sensor reports the phone at the ear, so the
		// screen going dark does not cut the clip off.
		if (mMessageListAdapter != null && !isScreenOff) {
			mMessageListAdapter.stopRecord();
		}

		try {
			if (mSessionManager != null) {
				// Marks the chat closed on the service; onRestart opens it again when the screen
				// returns.
				mSessionManager.chatClosed(mParticipant);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart called");
		// Returning to the screen updates message state again, resets the resident notification,
		// reopens the session and restores the draft, because onStop closed the session.
		handleMessageState();

		// 重置常驻通知的状态
		ResidentInfo resident = new ResidentInfo();
		resident.setGeneralInfo();
		NotificationUtils.sendResidentNotification(ChatActivity.this, resident);

		if (mSessionManager != null && !TextUtils.isEmpty(mParticipant)) {
			try {
				mSessionManager.chatOpened(mParticipant);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if (mMessgeInput != null) {
			mMessgeInput.setText(PrefUtils.getDraftText(this, mParticipant));
			mMessgeInput.setSelection(mMessgeInput.getText().length());
			mMessgeInput.requestFocus();

			// Re-applies the send/voice button rule, since setText here runs through
			// MessageInputWatcher only after the views exist.
			if (TextUtils.isEmpty(mMessgeInput.getText().toString())) {
				if (mSendButton != null && mVoiceButton != null) {
					mSendButton.setVisibility(View.GONE);
					mVoiceButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (mSendButton != null && mVoiceButton != null) {
					mSendButton.setVisibility(View.VISIBLE);
					mVoiceButton.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Puts back the audio mode saved in onCreate, in case a proximity event left the phone in
		// in-call mode.
		if (mAudioManager != null)
			mAudioManager.setMode(mSystemMode);
		if (mProximityManager != null)
			mProximityManager.stopTracking();
		// These listeners are removed directly here, under the same type conditions used when they
		// were added, while the others are removed later through handleManagerState.
		if (mFriendManager != null)
			try {
				if (mJidType == CONTACT_JID || mJidType == UNKNOWN_CONTACT) {
					mFriendManager.removeAddFriendsListener(mAddFriendListener);
					mFriendManager.removeDeleteFriendsListener(mDeleteFriendListener);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		if (mNewOrgManager != null)
			try {
				mNewOrgManager.removeNewOrgListener(mNewOrgListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		// Stops and sends any clip still recording (a no-op otherwise) before clearObjects
		// releases the chat objects.
		stop();
		clearObjects();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void doAction(int whichScreen) {
		// Scrolling to screen 1 hides the keyboard; other screen indexes do nothing.
		switch (whichScreen) {
		case 1:
			Utils.hideKeyBoard(this);
			break;
		}
	}

	/**
	 * 用异步全置标志是否用户在聊天
	 * 
	 * @Title: handleMessageState
	 * @Description: 全置标志
	 */
	void handleMessageState() {
		// Runs on the shared executor. Unknown contacts and tenant conversations are left out of
		// the state update.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {

					if (mJidType == CHATROOM_JID || mJidType == UNKNOWN_CHATROOM
							|| mJidType == CONTACT_JID
							|| mJidType == PUBLIC_ACCOUNT_JID) {
						mCoreService.getRichMessageManager()
								.handleMessageStateById(mParticipant);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		ShareExecutorService.execute(r);
	}

	void handleManagerState() {
		// Removes the listeners on the shared executor. Nothing is removed unless both mChat and
		// mXmppConnection were set, which means initOnService got that far.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					if (mChat != null && mXmppConnection != null) {

						
						if (mJidType == CONTACT_JID) {
							
							mContactManager.unSubscribe(mParticipant);
							mContactManager.removePresenceListener(mPresenceListener);
							
						} else if (mJidType == CHATROOM_JID
								|| mJidType == UNKNOWN_CHATROOM) {
							
							mChatRoomManager
									.removeChatRoomListener(mChatRoomListener);

						}

						mSessionManager
								.removeSessionListener(mSessionListener);
						mChat.removeMessageListener(mMessageListener);
						mNonTextChat
								.removeMessageListener(mNonTextMessageListener);
						mOfflineTransfer
								.removeListener(mOfflineTransferListener);

						
						if (mJidType == PUBLIC_ACCOUNT_JID) {
							mPublicAccountManager
									.removeMessageListener(mPushMessageListener);
						}
						if (mSipPhoneManager != null)
							mSipPhoneManager
									.removeNetworkChangedListener(mNetworkChangedListener);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		};

		ShareExecutorService.execute(r);
	}

	void updateAvatarAsyncTask() {
		// Downloads the small avatar, using the URL from the freshly loaded vCard or, when none
		// was loaded, the one stored in the vCard table.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String avatar_url;
				if (mVcard == null) {
					avatar_url = VcardHelper.getHelperInstance(
							ChatActivity.this).getAvatarUrlByJid(mJid);
				} else {
					avatar_url = mVcard.getAvatarUrl();
				}
				try {
					mVcardManager.asynDownAvatar(mJid, avatar_url,
							CacheFile.DOWN_SMALL_IMAGE);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		};
		ShareExecutorService.execute(r);

	}

	void ignoreOfflineFileAsyncTask() {
		// Reads the stored offline file ids for this participant and reports them to the service
		// as ignored, off the UI thread.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					OfflineFileHelper mOfflineFileHelper = new OfflineFileHelper(
							ChatActivity.this);
					mOfflineTransferManager
							.ignoreOfflineFiles(mOfflineFileHelper
									.getFileids(mParticipant));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		};
		ShareExecutorService.execute(r);

	}

	void contactStatueAsyncTask(final int type) {
		// Only type 11 triggers a remote call: a single-contact presence subscription.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				if (type == 11) {
					try {
						mContactManager.subscribeSingleContactStatus(mParticipant, 11);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		ShareExecutorService.execute(r);
	}

	/**
	 * 判断联系人是同事或是好友还是非好友
	 * 
	 * @Title: isCompanionORFriend
	 * @Description: 查找联系人是同事还是好友还是非好友
	 * @param mJid
	 *            联系人的jid
	 * @return true:是联系人或者是好友 false:非好友
	 */

	private boolean isCompanionORFriend(String mJid) {
		boolean isExist = false;
		try {
			if (ContactHelper.getHelperInstance(this).isCompanion(
					mXmppConnection.getBareXmppUser(), mJid)
					|| FriendHelper.getHelperInstance(this).isFriendExist(mJid)) {
				isExist = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isExist;
	}

	/**
	 * 用异步获取讨论组成员列表
	 * 
	 * @Title: fetchChatRoomsTask
	 * @Description: 用异步方式获取讨论组成员列表
	 */
	void fetchChatRoomsTask() {
		// Asks the service for the room by participant address on the shared executor; the result
		// is not used here.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					mChatRoomManager.getChatRoomByJid(mParticipant);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		};
		ShareExecutorService.execute(r);
	}

	/**
	 * 重新注册距离感应器
	 * 
	 * @Title: registerSensorChanged
	 * @Description: 重新注册距离感应器
	 */
	public void registerSensorChanged() {
		// Both methods do nothing before onCreate has created the proximity manager.
		if (mProximityManager != null)
			mProximityManager.startTracking();
	}

	/**
	 * 注销距离感应器
	 * 
	 * @Title: unregisterSensorChanged
	 * @Description: 注销距离感应其
	 */
	public void unregisterSensorChanged() {
		if (mProximityManager != null)
			mProximityManager.stopTracking();
	}

	/**
	 * 开启距离感应器后，播放语音中脱离距离感应器响应后，就切换成免提播放.
	 * 
	 * @Title: screenOn
	 * @Description: 开启免提
	 */
	@Override
	public void screenOn() {
		// The phone moved away from the ear: normal mode with the speakerphone on.
		isScreenOff = false;
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setSpeakerphoneOn(true);
	}

	/**
	 * 开启距离感应器后，播放语音中靠近距离感应器响应后，就切换成听筒播放.
	 * 
	 * @Title: screenOff
	 * @Description: 关闭免提
	 */
	@Override
	public void screenOff() {
		// The phone is held to the ear: in-call mode with the speakerphone off, so voice plays
		// through the earpiece.
		isScreenOff = true;
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		mAudioManager.setSpeakerphoneOn(false);
	}

	/**
	 * The callbacks run on the UI thread. The init sequence starts only after the binder arrives,
	 * and a core service that reports not started sends the user to the welcome screen without
	 * initialising this one.
	 */
	private final class MyServiceConnection implements ServiceConnection {
		public MyServiceConnection() {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				// 核心服务未启动时跳转到欢迎页
				if(!mCoreService.isStarted()){
					ActivityUtils.skip2Activity(ChatActivity.this, WelcomeActivity.class);
					return;
				}
			

			} catch (RemoteException e) {
				// A failed isStarted check is only logged, and the init sequence still runs.
				e.printStackTrace();
			}
			initOnService();
			initActionBar();
			initViews();
			setListeners();

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}

	/**
	 * onPreExecute passes the version of the stored vCard, or "0" when none is stored, to the base
	 * task. onPostExecute keeps the stored card when the task returns null and then refreshes the
	 * avatar for contact chats.
	 */
	class LoadVcardAsyncTask extends LoadVcardTask {

		public LoadVcardAsyncTask(ICoreService coreService) {
			super(coreService);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				mVcard = mVcardManager.getVcardFromDB(mJid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			setJid(mJid);
			setVersion(mVcard == null ? "0" : mVcard.getVersion());
		}

		@Override
		protected void onPostExecute(Vcard result) {
			super.onPostExecute(result);
			if (result != null) {
				mVcard = result;
			}
			if (mJidType == CONTACT_JID) {

				updateAvatarAsyncTask();
				if (mVcard != null) {
					if (!TextUtils.isEmpty(mVcard.getEngName())) {
						mEngName.setVisibility(View.GONE);
						mEngName.setText("(" + mVcard.getEngName() + ")");
					} else {
						mEngName.setVisibility(View.GONE);
					}
				} else {
					mEngName.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Shows a progress dialog that ignores Back, rebuilds the conference member list from the
	 * room's users, then opens the conference screen.
	 */
	class LoadConfMembersAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = DialogUtils.showDoingDialog(ChatActivity.this,
					getResources().getString(R.string.tip),
					getResources().getString(R.string.loading_conf_members));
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
		protected Void doInBackground(Void... params) {

			// Clears the picked numbers and the shown members, then adds each room user that has a
			// vCard with a default number. The user's own entry is marked as chairman and the rest
			// as checked, and members the conference manager already holds keep their phone list.
			if (!mLoadConfMembersAsyncTask.isCancelled()) {
				try {
					mChatRoom = mChatRoomManager.getChatRoom(mParticipant);
				} catch (RemoteException e2) {
					e2.printStackTrace();
				}
				if (mChatRoom != null && mContactManager != null) {
					try {
						mContactManager.clearPickConference();// 清除已添加的电话列表
						mCoreService.getConferenceManager().clearMembersList();// 清除界面用于展示的数据
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					try {
						List<String> users = mChatRoom.getUsers();
						for (String jid : users) {
							Vcard mVcard = mVcardManager.getVcardFromDB(jid);
							if (mVcard != null) {
								// 拿出要展示的顶级电话
								if (jid.equals(mCoreService.getXmppConnection()
										.getBareXmppUser())) {
									mVcard.setChariManCheckInConference(true);
								} else {
									mVcard.setCheckInConference(true);
								}
								// 并设置默认勾选
								if (mVcard.getDefaultCheckNum() != null) {
									if (mCoreService.getConferenceManager()
											.containJid(mVcard.getJid())) {
										mCoreService
												.getConferenceManager()
												.getMembersList()
												.add(new ConfMemberInfo(
														mVcard,
														mVcard.getDefaultCheckNum()
																.getPhoneNum(),
														false, mCoreService
																.getConferenceManager()
																.getSpecificMemberByJid(
																		mVcard.getJid())
																.getPhoneList()));
									} else {
										mCoreService
												.getConferenceManager()
												.getMembersList()
												.add(new ConfMemberInfo(
														mVcard,
														mVcard.getDefaultCheckNum()
																.getPhoneNum(),
														true, null));
									}
								}
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Intent confIntent = new Intent(ChatActivity.this,
					ConfOperationActivity.class);
			// The conference screen opens even when loading failed or found no members.
			confIntent.putExtra("view_flag", 3);
			startActivity(confIntent);
		}
	}

	class CheckSessionPowerTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Asks the service whether this session is allowed; a cancelled task or a remote failure
		 * yields false.
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean mIsPower = false;
			if (!mCheckSessionPowerTask.isCancelled()) {
				try {
					mIsPower = mSessionManager
							.checkSessionPower(mParticipant);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return mIsPower;
		}

		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			// For anything but a public account, false shows a non-cancelable dialog whose only
			// button finishes the activity.
			if(mJidType != PUBLIC_ACCOUNT_JID){
				if (!result) {
					WarningDialog2 mUserDisposeDialog = new WarningDialog2(
							ChatActivity.this);
					mUserDisposeDialog.setTitle(getResources().getString(
							R.string.tip));
					mUserDisposeDialog.setTip(getResources().getString(
							R.string.user_no_inorg));
					mUserDisposeDialog.setCancelable(false);
					mUserDisposeDialog
							.setDialogClickListener(new DoneDialogClickListener() {
								@Override
								public void onYesClick() {
									finish();
								}
							});
					mUserDisposeDialog.show();
				}
			}
			
		}

	}

	private final class MyNetworkChangedListener extends
			NetworkChangedListener {
		@Override
		public void onNetworkStateChanged() throws RemoteException {
			if (menuWindow != null)
				menuWindow.refreshCallIcon(PhoneUtils
						.isAllowUseSoftphone(ChatActivity.this));
		}

	}

	private final class MyPushMessageListener extends PushMessageListener {
		@Override
		public void onRecvMessage(final TextMessage message)
				throws RemoteException {
			// Only pushes with a body, addressed to this participant, are added to the list.
			if (message.getBody() != null && message.getParticipant() != null) {
				if (message.getParticipant().equals(mParticipant)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							appendMessage(message);
						}
					});
				}
			}
		}

	}

	private final class MySessionListener extends SessionListener {
		@Override
		public void onFetchArchiveMessageFinished() throws RemoteException {
			// Rebuilt on the UI thread once archived messages have been fetched. A fetch that ends
			// after onDestroy (handleManagerState removes this listener later, on the executor)
			// finds the list dropped by clearObjects, and there is nothing left to rebuild.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mBaseMessages != null) {
						buildMessages();
					}
				}
			});
		}
	}

	private final class MyOfflineTransferListener extends
			OfflineTransferListener {
		/**
		 * A null file is ignored. Statuses 6 and 7 show a toast before the row is updated; every
		 * other status only updates the row through appendMessage.
		 */
		@Override
		public void onProcessTransfer(final OfflineFile file)
				throws RemoteException {
			if (file == null) {
				return;
			}
			JeLog.d(TAG,
					"onProcessTransfer, offline file id: " + file.getBid()
							+ " offline file fileid:" + file.getFileId()
							+ " offline file status " + file.getStatus()
							+ " progress " + file.getProgress());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (file.getStatus() == 6) {
						Toast.makeText(ChatActivity.this,
								file.getDirection() == Constant.SEND_MESSAGE ? getResources().getString(R.string.send_offline_file_error) :
									getResources().getString(R.string.rev_offline_file_error),
								Toast.LENGTH_SHORT).show();
					}else if(file.getStatus() == 7){
						String name = file.getFilename() == null ? "" : file.getFilename();
						Toast.makeText(ChatActivity.this,
								String.format( getResources().getString(R.string.offline_file_not_exist), name),
								Toast.LENGTH_SHORT).show();
					}
					appendMessage(file);
				}
			});
		}

		/**
		 * System messages are added only when their sender is this participant.
		 */
		@Override
		public void onSystemMessage(final SystemMessage sysMsg)
				throws RemoteException {
			if (sysMsg.getSender().equals(mParticipant)) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						appendMessage(sysMsg);
					}
				});
			}

		}

		@Override
		public void notifyOfflineFileChanged() throws RemoteException {
			buildMessages();
			mMessageListAdapter.notifyDataSetChanged();
		}
	}

	private final class MyNonTextMessageListener extends
			NonTextMessageListener {
		@Override
		public void onProcessNonTextMessage(final NonTextMessage message)
				throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					appendMessage(message);

				}
			});
		}

		@Override
		public void onProcessNewsMessage(final NewsMessage message)
				throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					appendMessage(message);
				}
			});
		}
	}

	private final class MyMessageListener extends MessageListener {
		@Override
		public void onProcessMessage(final TextMessage message)
				throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					appendMessage(message);
				}
			});
		}

		@Override
		public void onProcessSendingMessage(final TextMessage message)
				throws RemoteException {
			// Set before the UI post, so clearObjects sees the pending send even when the activity
			// is destroyed before the post runs.
			isMsgSending = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					appendMessage(message);
				}
			});
		}

		@Override
		public void onProcessSentMessage(final TextMessage message)
				throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					appendMessage(message);
				}
			});
		}

		@Override
		public void onProcessAckedMessage(final TextMessage message)
				throws RemoteException {
			// Cleared once the server acknowledges, so clearObjects may then destroy the text
			// chat.
			isMsgSending = false;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					appendMessage(message);
				}
			});
		}

		@Override
		public void onProcessSendTimeoutMessage(final TextMessage message)
				throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					appendMessage(message);
				}
			});
		}
	}

	private final class MyChatRoomListener extends ChatRoomListener {
		@Override
		public void onChatRoomChanged(final ChatRoom chatRoom, final int type)
				throws RemoteException {
			// For change types 12 and 9, a room that exists locally and is this conversation
			// switches the title to the room layout, enables the buttons, and sets mJidType to
			// CHATROOM_JID. Other types only update the subject when it differs.
			if (type == 12 || type == 9) {
				if (chatRoom != null
						&& ChatRoomHelper.getHelperInstance(ChatActivity.this)
								.isChatRoomExit(chatRoom.getChatRoomJid())) {
					if (chatRoom.getChatRoomJid().equals(mParticipant)) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mNormalChatLayout.setVisibility(View.GONE);
								mSubject.setVisibility(View.VISIBLE);
								mSubject.setText(chatRoom.getSubject());
								mCallBtn.setVisibility(View.VISIBLE);
								mSettingBtn.setVisibility(View.VISIBLE);
								mJidType = CHATROOM_JID;
								mChatRoom = chatRoom;
							}
						});
					}
				}
			} else {
				if (chatRoom != null
						&& chatRoom.getChatRoomJid().equals(mParticipant)
						&& !chatRoom.getSubject().equals(
								mSubject.getText().toString())) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mSubject.setText(chatRoom.getSubject());
						}
					});
				}
			}
		}

		@Override
		public void onChatRoomDeleted(String chatRoomId) throws RemoteException {
		}

		@Override
		public void onChatRoomRemoved(final String chatRoomId,
				final String message, final boolean isNeed2Finish) throws RemoteException {
			// When a finish is requested and this activity is on top it finishes at once.
			// Otherwise a non-empty message is shown in a non-cancelable dialog whose OK button
			// finishes the activity.
			if (chatRoomId.equals(mParticipant)) {
				//接收到预删除消息
				if(isNeed2Finish && Utils.isTopActivity(ChatActivity.this, ChatActivity.class.getSimpleName())){
					ActivityUtils.finishActivity(ChatActivity.this);
					
				}else if (!TextUtils.isEmpty(message)) {

						mHandler.post(new Runnable() {
		
							@Override
							public void run() {
								new MaterialDialog.Builder(ChatActivity.this)
								.theme(Theme.LIGHT).title(R.string.tip)
								.content(message).cancelable(false)
								.positiveText(R.string.ok)
								.callback(new MaterialDialog.ButtonCallback() {
									@Override
									public void onPositive(MaterialDialog dialog) {
										super.onPositive(dialog);
										ActivityUtils.finishActivity(ChatActivity.this);
									}
								}).show();
		
							}
						});
					
				} 
			}
		}

		@Override
		public void onSystemMessage(final SystemMessage sysMsg)
				throws RemoteException {
			// Adds system messages from this room, leaving out those sent by the user.
			if (!sysMsg.getSender().equals(
					mCoreService.getXmppConnection().getBareXmppUser())
					&& sysMsg.getSender().equals(mParticipant)) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						appendMessage(sysMsg);
					}
				});
			}

		}
	}

	private final class MyPresenceListener extends PresenceListener {
		@Override
		public void onPresenceChanged(final PresenceAdapter presence)
				throws RemoteException {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Compares the bare sender address with the participant and updates the label
					// and the cached status only when the status changed.
					if (presence != null
							&& StringUtils.parseBareAddress(presence.getFrom())
									.equals(mParticipant)) {
						if (presence.getStatus() != mContact.getStatus()) {
							mParticipantStatus.setText(Utils.getStatusString(
									ChatActivity.this, presence.getStatus()));
							mContact.setStatus(presence.getStatus());
						}

					}
				}
			});
		}
	}

	private class LoadMessageHistoryTask extends
			AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// 添加新集合
			int offset = mBaseMessages.size();
			if (mBaseMessages.size() == 0) {
				return -1;
			} else if (offset != mBaseMessages.size()) {
				return -1;
			} else {
				isExist = BaseMessageHelper.getHelperInstance(ChatActivity.this)
						.isMessageExist(mParticipant,
								JeApplication.HISTORY_MSG_LIMIT_COUNT, offset,
								messageid);
				mMoreMessages = BaseMessageHelper.getHelperInstance(
						ChatActivity.this).getBaseMessageList(mParticipant,
						JeApplication.HISTORY_MSG_LIMIT_COUNT, offset);
				return mMoreMessages.size();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Appended on the UI thread, so UI reads never see the list change under them.
			if (result > 0) {
				mBaseMessages.addAll(mMoreMessages);
			}
			mMessageListAdapter.updateDataSource(mMoreMessages);
			mMessageListAdapter.notifyDataSetChanged();
			// Selects the result + 1 row to allow for the header row; for example, 20 loaded rows
			// select row 21, placed one header height from the top. With no new rows the list
			// shows row 1.
			int position = result;
			mMessageListView.onRefreshComplete();
			if (position > 0) {
				// 为了保持下拉后listview的定位
				mMessageListView.setSelectionFromTop(position + 1,
						mMessageListView.headContentHeight);
			} else {
				mMessageListView.setSelection(1);
			}
			// When the loaded page contained the reminded message, the banner is hidden and the
			// session reminder deleted.
			if (mOtherNewMsg.getVisibility() == View.VISIBLE && isExist) {
				mOtherNewMsg.setVisibility(View.GONE);
				SessionHelper.getHelperInstance(ChatActivity.this)
						.deleteRemind(mParticipant);
			}
		}
	}

	class AddFriendsTask extends AsyncTask<List<String>, Integer, String> {

		@Override
		protected String doInBackground(List<String>... params) {
			try {
				Log.d(TAG, "create an AsyncTask : AddFriendsTask");
				for (String userId : params[0]) {
					Log.d(TAG, "userId: " + userId);
				}
				// Sends the friend request for the given ids. The outcome arrives later through
				// MyAddFriendListener.
				mFriendManager.addFriends(params[0]);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	private class MyAddFriendListener extends AddFriendListener {
		@Override
		public void onAddFriendSuccess(List<String> userIdList)
				throws RemoteException {
			// On success a dialog is shown only when this screen is on top and not finishing. The
			// add-friend bar then becomes a non-clickable "waiting for validation" label.
			mHandler.post(new Runnable() {
				public void run() {
					if (Utils.isTopActivity(ChatActivity.this,
							ChatActivity.class.getName())
							&& !isFinishing()) {
						DialogUtils.showWarningDialog(
								ChatActivity.this,
								getResources().getString(
										R.string.add_business_success),
								true);

					}
					mAddFriend.setText(getResources()
							.getString(R.string.wait_for_validate));
					mAddFriend.setTextColor(getResources().getColor(
							R.color.sub_title_color));
					mAddFriend
							.setBackgroundResource(R.drawable.btn_namecard_s);
					mAddFriend.setClickable(false);
				}
			});
		}

		@Override
		public void onReceivedAcceptApplyFriend(String userId)
				throws RemoteException {
			// When this participant accepts, the input area, name, status, and setting and call
			// buttons are shown again.
			if (userId.equals(mParticipant)) {
				mHandler.post(new Runnable() {
					public void run() {
						mScrollLayout.setVisibility(View.VISIBLE);
						mAddFriend.setVisibility(View.GONE);
						mChineseName.setVisibility(View.VISIBLE);
						mParticipantStatus.setVisibility(View.VISIBLE);
						mSettingBtn.setVisibility(View.VISIBLE);
						mCallBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}

	private class MyDeleteFriendListener extends DeleteFriendsListener {
		@Override
		public void onDoDeleteFriendMsg(List<String> userIdList)
				throws RemoteException {
			// Hides the input area for any delete notice, without checking which user was removed.
			mHandler.post(new Runnable() {
				public void run() {
					mScrollLayout.setVisibility(View.GONE);
					mAddFriend.setVisibility(View.VISIBLE);
					if (mParticipantStatus != null) {
						mParticipantStatus.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onReceivedDeleteFriend(final String userId)
				throws RemoteException {
			mHandler.post(new Runnable() {
				public void run() {
					// A deletion by this participant shows a dialog unless finishing and clears
					// the input. Colleagues keep the input area; only peers who are neither
					// colleagues nor friends lose it and the buttons.
					if (userId.equals(mParticipant)) {
						if (!isFinishing()) {
							String formatString = getResources().getString(R.string.friend_msg_delete);
							String name = VcardHelper.getHelperInstance(ChatActivity.this).getNickNameByJid(mJid);
							DialogUtils.showWarningDialog(ChatActivity.this,
									String.format(formatString, name), true);
						}
						boolean isFriend = isCompanionORFriend(userId);
						if (!isFriend) {
							mScrollLayout.setVisibility(View.GONE);
							mAddFriend.setVisibility(View.VISIBLE);
							if (mCallBtn != null && mSettingBtn != null) {
								mCallBtn.setVisibility(View.INVISIBLE);
								mSettingBtn.setVisibility(View.INVISIBLE);
							}
							if (mParticipantStatus != null) {
								mParticipantStatus.setVisibility(View.GONE);
							}
						}
						mMessgeInput.setText("");
					}
				}
			});
		}
	}

	private class MyNewOrgListener extends NewOrgListener {
		@Override
		public void onReceiveOrgRemove(String mRemoveJid, String mId,
				String mName, String mSupperId, String mSupperName)
				throws RemoteException {
			// A peer removed from the organisation who is no longer a colleague or friend gets the
			// add-friend prompt in place of the input area.
			if (mJid.equals(mRemoveJid)) {
				boolean isFriend = isCompanionORFriend(mRemoveJid);
				if (!isFriend) {
					mHandler.post(new Runnable() {
						public void run() {
							mScrollLayout.setVisibility(View.GONE);
							mAddFriend.setVisibility(View.VISIBLE);
						}
					});
				}

			}
		}
	}

	class LoadEXLinkCmsTask extends AsyncTask<Void, Void, Boolean> {
		String mUrl = "";

		String mPublicAccountId = "";

		public LoadEXLinkCmsTask(String id) {
			mPublicAccountId = id;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean flag = false;
			try {
				// Looks up the CMS link for the local part of the account address; the page opens
				// only when a non-empty URL comes back.
				mUrl = mCoreService.getSessionManager().getExternalLinkCMS(
						StringUtils.parseName(mPublicAccountId));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return flag;
		}

		// 获取到链接后打开网页
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(mUrl)) {

				Intent newFeatureIntent = new Intent(ChatActivity.this,
						WebViewActivity.class);
				newFeatureIntent.putExtra("url", mUrl);
				newFeatureIntent.putExtra("showTitle", "yes");
				startActivity(newFeatureIntent);
			}
		}
	}

	/**
	 * 监听输入框字符的变化
	 * 
	 * @ClassName: MessageInputWatcher
	 * @Description:
	 */
	class MessageInputWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// 用户进入会话界面输入以后删除提示
			SessionHelper.getHelperInstance(ChatActivity.this)
					.updateRemindFlag(mParticipant);
			if (TextUtils.isEmpty(s.toString())) {
				mSendButton.setVisibility(View.GONE);
				mVoiceButton.setVisibility(View.VISIBLE);
			} else {
				mSendButton.setVisibility(View.VISIBLE);
				mVoiceButton.setVisibility(View.GONE);
			}
		}

	}

}
