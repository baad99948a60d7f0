/*
 * Shows a conversation with one public account over a bound core service. onCreate checks that the
 * service is running and binds to it. Once connected, initOnService resolves the account from the
 * intent URI, registers session, chat and push listeners, and then runs a fixed chain:
 * buildMessages, then initActionBar, then initViews, then initEvents. Message callbacks arrive on
 * binder threads and are posted through mHandler to appendMessage, which keeps one row per bid and
 * keeps count of new messages that arrived while the list was scrolled up. Pulling the list down
 * pages older rows in through LoadMessageHistoryTask. Draft text is stored per participant in
 * preferences on pause and restored on resume.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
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
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import com.renlelia.qixin.AbsActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.Session;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.aidl.IChat;
import com.renlelia.qixin.service.aidl.IChatManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IMessageListener;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.service.aidl.IPushMessageListener;
import com.renlelia.qixin.service.aidl.ISessionListener;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.PushMsgListAdapter;
import com.renlelia.qixin.ui.widget.CustomLinkify;
import com.renlelia.qixin.ui.widget.RefreshListView;
import com.renlelia.qixin.ui.widget.SmileyPicker;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The view hooks are chained by hand, and each step reads fields the step before it assigns. The
 * header views come from initActionBar, and mMessageListView comes from buildMessages, which runs
 * before initViews. This activity is the click listener for its wired views, so their clicks all
 * arrive in onClick and are told apart by view id.
 */
public class PublicChatActivity extends AbsActivity {

    private static final String TAG = PublicChatActivity.class.getSimpleName();

    /**
     * Values stored in mJidType. An interactive account gets PUBLIC_INTERACT and any other found
     * account gets PUBLIC_NOT_INTERACT. The field stays 0 when no account matches the jid.
     */
    private static final int PUBLIC_INTERACT = 1;
    private static final int PUBLIC_NOT_INTERACT = 2;

    /**
     * Forward type codes carried in the forward_type extra. The private forwardMessage acts only
     * on FORWARD_TEXT_MSG. The public forwardMessage hands any type other than -1 on to
     * ForwardMemberActivity unchanged.
     */
    public static final int FORWARD_TEXT_MSG = 1;
    public static final int FORWARD_VOICE_MSG = 2;
    public static final int FORWARD_IMAGE_MSG = 3;
    public static final int FORWARD_MULTI_FILE_MSG = 4;
    public static final int FORWARD_SINGLE_FILE_MSG = 5;

    /**
     * Static, so every instance of this activity shares it and it outlives a single binding.
     * onServiceConnected assigns it, and initOnService and buildMessages read it; buildMessages
     * also hands it to the adapter.
     */
    protected static ICoreService mCoreService;

    /**
     * Explicit intent that names the core service by package and class. It is built once in the
     * static block and reused by every bindService call.
     */
    private static final Intent CORE_SERVICE_INTENT = new Intent();
    static {
        CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
                "com.renlelia.qixin.CoreService"));
    }

    private RelativeLayout mBackBtn;
    private RelativeLayout mSettingBtn;
    /**
     * The text and audio input layouts are swapped by the voice and keyboard buttons in onClick.
     */
    private LinearLayout mMessagTextLayout;
    private View mAudioTextLayout;

    // top contact info bar
    private RelativeLayout mNormalChatLayout;
    /**
     * initViews shows the normal title for presence-enabled accounts and the group title
     * otherwise. Both views are found in initActionBar.
     */
    private RelativeLayout mGroupChatLayout;
    private TextView mParticipantStatus;
    private TextView mChineseName;
    private TextView mEngName;
    // group
    private TextView mSubject;

    // custom chat editor bar
    private RelativeLayout mInputContainer;
    private ImageButton mPlusButton;
    private ImageButton mSmileButton;
    private ImageButton mVoiceButton;
    private ImageButton mKeyboardButton;
    private EditText mMessgeInput;
    private Button mSendButton;
    public Button mVoiceStartButton;
    public Button mVoiceStopButton;

    // custom chat plus-bar
    private LinearLayout mLayoutMessagePlusBar;
    /**
     * The plus bar buttons; the bar itself is slid in and out by setPlusBar.
     */
    private ImageButton mPlusPhone;
    private ImageButton mPlusPhoto;
    private ImageButton mPlusFile;
    private ImageButton mPlusCamera;

    // chat message list
    private LoadMessageHistoryTask mLoadMessageHistoryTask;
    /**
     * mMessageListView is looked up in buildMessages rather than in initViews. clearObjects sets
     * it to null, and onPause treats a non-null value as the sign that the views exist.
     */
    public RefreshListView mMessageListView;
    public PushMsgListAdapter mMessageListAdapter;
    /**
     * Rows currently shown. buildMessages replaces this list, appendMessage adds to it, and
     * LoadMessageHistoryTask extends it. Its size is the offset used for the next history page.
     */
    public List<BaseMessage> mBaseMessages;
    /**
     * Holds the last page read by LoadMessageHistoryTask between doInBackground and onPostExecute.
     */
    public List<BaseMessage> mMoreMessages;

    // other participant new msg
    private TextView mOtherNewMsg;
    private RelativeLayout mOtherNewMsgLayout;
    private TextView mNewMsgGropText;
    /**
     * Counts received, non-System messages that arrived while the list was not at the bottom. The
     * count is shown in mNewMsgGropText and reset to 0 by setNewMsgDropLayoutStatus(false).
     */
    private int mNewMsgCount = 0;

    // helpers and remote managers
    private SessionHelper mSessionHelper;
    private IChatManager mChatManager;
    /**
     * Null until initOnService obtains the chat; resendMessage and delMessage skip their work
     * while it is null.
     */
    private IChat mChat = null;
    private ISessionManager mSessionManager;
    private BaseMessageHelper mBaseMessageHelper;
    private SmileyPicker mSmileyPicker;
    private IPublicAccountManager mPublicAccountManager;
    private IXmppConnection mXmppConnection;

    // data
    private PublicAccount mPublicAccount;
    /**
     * Starts as the jid from the intent URI and becomes the account's own jid once a public
     * account is found. It keys the draft, the session, the chat and stored-message queries.
     */
    private String mParticipant;
    /**
     * The current user's XMPP address. SessionListener uses it to ignore sessions whose last
     * sender is this user.
     */
    private String mMyself;
    private int mJidType;

    // voice recorder
    public LinearLayout mVoiceRecord;
    public View mChatPopView;
    public ImageView mVolume;
    public LinearLayout mDelRecord;
    public ImageView mCancleRecordView;

    /**
     * The listener instances are created along with the activity, so the same objects registered
     * in initOnService can be removed in clearObjects.
     */
    private MessageListener mMessageListener = new MessageListener();
    private PushMessageListener mPushMessageListener = new PushMessageListener();
    private ISessionListener mSessionListener = new SessionListener();

    /**
     * Created on the UI thread during construction. The binder callbacks below post to it to move
     * their work onto that thread.
     */
    private Handler mHandler = new Handler();

    private final ServiceConnection mServConn = new MyServiceConnection();
    /**
     * True only between a successful bindService and the matching unbindService, so clearObjects
     * unbinds at most once.
     */
    private boolean mBinded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the core service is not running, the user is sent to WelcomeActivity and this
        // screen finishes without binding, so none of the setup below takes place.
        if (!JeApplication.isCoreServiceRunning(this)) {
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.activity_chat);
            // Synchronized because LoadMessageHistoryTask reads this list's size from a background
            // thread.
            mBaseMessages = Collections.synchronizedList(new ArrayList<BaseMessage>());
            mBaseMessageHelper = new BaseMessageHelper(this);
            mSessionHelper = new SessionHelper(this);

            // Keeps the keyboard hidden at start, even though initViews later requests focus on
            // the input field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // The rest of setup waits for MyServiceConnection.onServiceConnected. The result of
            // the bind is kept so clearObjects only unbinds a binding that succeeded.
            mBinded = bindService(CORE_SERVICE_INTENT, mServConn, 128);
        }
    }

    @Override
    protected void initOnService() {
        try {
            // getSession and chatOpened receive this raw URI jid, before mParticipant may be
            // replaced below by the account's jid.
            String jid = Contact.getJidFromUri(getIntent().getData());
            mParticipant = jid;
            mSessionManager = mCoreService.getSessionManager();
            mSessionManager.getSession(mParticipant);
            mSessionManager.chatOpened(mParticipant);
            mPublicAccountManager = mCoreService.getPublicAccountManager();

            // A RemoteException in this inner block skips the account lookup and listener
            // registration. Forwarding, sharing, buildMessages and initActionBar still run
            // afterward.
            try {
                mXmppConnection = mCoreService.getXmppConnection();
                mMyself = mXmppConnection.getXmppUser();
                mPublicAccount = mPublicAccountManager.getPublicAccount(jid);

                // With an account found, the chat and listeners below use the account's jid.
                // Otherwise the URI jid is kept and mJidType is left unchanged.
                if (mPublicAccount != null) {
                    mJidType = mPublicAccount.isInteractive() ? PUBLIC_INTERACT : PUBLIC_NOT_INTERACT;
                    mParticipant = mPublicAccount.getJid();
                } else {
                    mParticipant = jid;
                }

                Log.d(TAG, "mParticipant: " + mParticipant + " mMyself:" + mMyself + " mJidType "
                        + mJidType);

                mChatManager = mCoreService.getChatManager();
                // The chat is fetched for the final mParticipant. Listeners are added to the
                // session manager, the chat and the account manager, and clearObjects removes
                // those same three.
                mChat = mChatManager.getChat(mParticipant);
                mSessionManager.addSessionListener(mSessionListener);
                mChat.addMessageListener(mMessageListener);
                mPublicAccountManager.addMessageListener(mPushMessageListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            Intent intent = getIntent();
            // A forward request sends the carried message at once; a share request, flagged by
            // either share or share_message, sends the string content. Both run after mChat is
            // obtained. The defaults -1 and 500 make forwardMessage send nothing when the type or
            // way extra is missing.
            if (intent != null && intent.getBooleanExtra("forward", false)) {
                forwardMessage(intent.getParcelableExtra("forward_content"),
                        intent.getIntExtra("forward_type", -1),
                        intent.getIntExtra("forward_way", 500));
            } else if (intent != null
                    && (intent.getBooleanExtra("share", false) || intent.getBooleanExtra("share_message", false))) {
                String content = intent.getStringExtra("forward_content");
                if (!TextUtils.isEmpty(content)) {
                    shareMessage(content, intent.getIntExtra("share_type", 0));
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Runs even after a RemoteException so the stored history still loads. It must come before
        // initActionBar, because initViews and initEvents use the list view that buildMessages
        // looks up.
        buildMessages();

        initActionBar();
    }

    @Override
    protected void initViews() {
        Log.d(TAG, "initViews called");

        mChatPopView = findViewById(R.id.chat_recording_popup);
        mDelRecord = (LinearLayout) findViewById(R.id.del_recording);
        mVoiceRecord = (LinearLayout) this.findViewById(R.id.voice_recording_view);
        mOtherNewMsgLayout = (RelativeLayout) findViewById(R.id.other_new_msg_layout);
        mLayoutMessagePlusBar = (LinearLayout) findViewById(R.id.message_plus_layout_bar);
        mInputContainer = (RelativeLayout) findViewById(R.id.container);
        mCancleRecordView = (ImageView) findViewById(R.id.cancel_view);
        mVolume = (ImageView) findViewById(R.id.volume);
        mNewMsgGropText = (TextView) findViewById(R.id.new_msg_drop);
        mNewMsgGropText.setOnClickListener(this);

        // text chat editor
        mPlusButton = (ImageButton) findViewById(R.id.chat_plus_btn);
        // Both the plus and voice buttons start hidden. MessageInputWatcher and onResume later
        // switch the voice button against the send button.
        mPlusButton.setVisibility(View.GONE);
        mSmileButton = (ImageButton) findViewById(R.id.chat_smiley_btn);
        mPlusPhone = (ImageButton) findViewById(R.id.plus_phone);
        mPlusPhoto = (ImageButton) findViewById(R.id.plus_photo);
        mPlusFile = (ImageButton) findViewById(R.id.plus_file);
        mPlusCamera = (ImageButton) findViewById(R.id.plus_camera);
        mVoiceButton = (ImageButton) findViewById(R.id.chat_voice_btn);
        mVoiceButton.setVisibility(View.GONE);

        mKeyboardButton = (ImageButton) findViewById(R.id.chat_keyboard_btn);
        mMessgeInput = (EditText) findViewById(R.id.chat_message_input);
        mSmileyPicker = (SmileyPicker) findViewById(R.id.smiley_picker);
        mMessagTextLayout = (LinearLayout) findViewById(R.id.message_text_layout);
        mAudioTextLayout = findViewById(R.id.message_audio_layout);

        mSmileyPicker.setEditText(this, mMessgeInput);
        // The draft key is mParticipant as finalized in initOnService. The text watcher is
        // attached later in initEvents, so restoring the draft here does not trigger it.
        String messageContent = PrefUtils.getDraftText(this, mParticipant);
        mMessgeInput.setText(messageContent);
        mMessgeInput.setSelection(mMessgeInput.getText().length());
        mMessgeInput.requestFocus();
        mSendButton = (Button) findViewById(R.id.chat_sendmessage_btn);
        mSendButton.setVisibility(View.VISIBLE);

        // voice chat editor
        mVoiceStartButton = (Button) findViewById(R.id.chat_voice_start_btn);
        mVoiceStopButton = (Button) findViewById(R.id.chat_voice_stop_btn);

        // other participant newMsg
        mOtherNewMsg = (TextView) findViewById(R.id.other_new_msg);

        try {
            // Looks the account up again under the possibly updated mParticipant. A
            // presence-enabled account gets the normal title with its name and status; any other
            // account gets the group title, whose subject line shows the name.
            mPublicAccount = mPublicAccountManager.getPublicAccount(mParticipant);
            if (mPublicAccount != null) {
                Log.d(TAG, "mPublicAccount.isPresenceEnabled " + mPublicAccount.isPresenceEnabled()
                        + " name " + mPublicAccount.getName());
                mJidType = mPublicAccount.isInteractive() ? PUBLIC_INTERACT : PUBLIC_NOT_INTERACT;
                mNormalChatLayout.setVisibility(mPublicAccount.isPresenceEnabled() ? View.VISIBLE
                        : View.GONE);
                mGroupChatLayout.setVisibility(mPublicAccount.isPresenceEnabled() ? View.GONE
                        : View.VISIBLE);

                mSubject.setVisibility(mPublicAccount.isPresenceEnabled() ? View.GONE : View.VISIBLE);
                mChineseName.setText(mPublicAccount.getName());
                mSubject.setText(mPublicAccount.getName());
                mEngName.setVisibility(View.GONE);
                mParticipantStatus.setVisibility(mPublicAccount.isPresenceEnabled() ? View.VISIBLE
                        : View.GONE);
                mParticipantStatus.setText(Utils.getStatusString(this, mPublicAccount.getStatus()));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The input bar appears only for a found, interactive account. A missing or
        // non-interactive account leaves only the message list.
        mInputContainer.setVisibility(mPublicAccount == null ? View.GONE
                : mPublicAccount.isInteractive() ? View.VISIBLE : View.GONE);
        initEvents();

    }

    @Override
    protected void initEvents() {
        // Each listener here is this activity, so these clicks are dispatched in onClick by view
        // id.
        mBackBtn.setOnClickListener(this);
        mSettingBtn.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        mVoiceButton.setOnClickListener(this);

        mPlusPhone.setOnClickListener(this);
        mPlusPhoto.setOnClickListener(this);
        mPlusFile.setOnClickListener(this);
        mPlusCamera.setOnClickListener(this);
        mSmileButton.setOnClickListener(this);
        mKeyboardButton.setOnClickListener(this);
        mMessageListView.setOnItemClickListener(null);
        mMessageListView.setOnItemSelectedListener(null);

        mMessgeInput.addTextChangedListener(new MessageInputWatcher());
        // A pull with at least one row loaded fetches the next older page; with an empty list the
        // pull just completes. onRefreshDropLayoutStatus forwards the list's request to show or
        // hide the new-message badge.
        mMessageListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mBaseMessages.size() > 0) {
                    mLoadMessageHistoryTask = new LoadMessageHistoryTask();
                    mLoadMessageHistoryTask.execute();
                } else {
                    mMessageListView.onRefreshComplete();
                }
            }

            @Override
            public void onRefreshDropLayoutStatus(boolean isVisible) {
                setNewMsgDropLayoutStatus(isVisible);
            }
        });

        // Touching the list closes the plus bar, the keyboard and the smiley picker, and resets
        // the smiley icon level to 0. Returning false leaves the touch to the list, so scrolling
        // and pull-to-refresh still work.
        mMessageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setPlusBar(false);
                Utils.hideKeyBoard(PublicChatActivity.this);
                mSmileyPicker.hide(PublicChatActivity.this);
                mSmileButton.getDrawable().setLevel(0);
                return false;
            }
        });

        // Gaining focus scrolls the list to its end; losing focus closes the keyboard and the
        // smiley picker.
        mMessgeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mMessageListView.setSelection(mBaseMessages.size());
                } else {
                    Utils.hideKeyBoard(PublicChatActivity.this);
                    mSmileyPicker.hide(PublicChatActivity.this);
                    mSmileButton.getDrawable().setLevel(0);
                }
            }
        });

        // Closes the smiley picker on any touch of the input field. Returning false leaves the
        // touch to the EditText for normal editing.
        mMessgeInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSmileyPicker.hide(PublicChatActivity.this);
                mSmileButton.getDrawable().setLevel(0);
                return false;
            }
        });
    }

    @Override
    protected void initActionBar() {
        // setDisplayOptions with DISPLAY_SHOW_CUSTOM alone replaces the home flags set on the
        // lines just above, so only the custom view shows.
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout7, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(headView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // These header views can be found by id only after the custom view is attached to the
        // action bar, and initViews needs them.
        mBackBtn = (RelativeLayout) findViewById(R.id.tab_back);
        mSettingBtn = (RelativeLayout) findViewById(R.id.tab_setting);
        mNormalChatLayout = (RelativeLayout) findViewById(R.id.normal_chat_title);
        mGroupChatLayout = (RelativeLayout) findViewById(R.id.group_chat_title);
        mChineseName = (TextView) findViewById(R.id.ch_name);
        mEngName = (TextView) findViewById(R.id.eng_name);
        mParticipantStatus = (TextView) findViewById(R.id.participant_status);
        mSubject = (TextView) findViewById(R.id.group_name);

        initViews();
    }

    @Override
    protected void clearObjects() {
        // Tells the session manager the chat is closed, as onStop also does.
        if (mSessionManager != null) {
            try {
                mSessionManager.chatClosed(mParticipant);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        handleMessageState();
        // Stops any pending history load before the list and adapter are released below.
        cancelAsyncTasks();

        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }

        try {
            // Removing the listeners and releasing the list view, adapter and rows all require
            // that initOnService obtained both the account manager and the XMPP connection.
            if (mPublicAccountManager != null && mXmppConnection != null) {
                mSessionManager.removeSessionListener(mSessionListener);
                mChat.removeMessageListener(mMessageListener);
                mPublicAccountManager.removeMessageListener(mPushMessageListener);
                CustomLinkify.setListener(null);
                mMessageListView.setOnRefreshListener(null);
                mMessageListView = null;
                if (mMessageListAdapter != null) {
                    mMessageListAdapter.clearData();
                    mMessageListAdapter = null;
                }
                if (mBaseMessages != null) {
                    mBaseMessages.clear();
                    mBaseMessages = null;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after bindService connects. The binder is wrapped as ICoreService; if the service
     * reports it has not started, the user goes to WelcomeActivity instead. A RemoteException from
     * isStarted is only logged, and setup continues.
     */
    private final class MyServiceConnection implements ServiceConnection {
        public MyServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ICoreService.Stub.asInterface(service);
            try {
                if (!mCoreService.isStarted()) {
                    startActivity(new Intent(PublicChatActivity.this, WelcomeActivity.class));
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

    public void upSubject(String subject) {
    }

    /**
     * Cancels with interruption when a task exists and has not been cancelled. Cancelling a task
     * that has already finished has no effect.
     */
    public void cancelAsyncTasks() {
        if (mLoadMessageHistoryTask != null && !mLoadMessageHistoryTask.isCancelled()) {
            mLoadMessageHistoryTask.cancel(true);
        }
    }

    /**
     * Sends the given text again as a new chat message, or does nothing while mChat is null.
     */
    public void resendMessage(String message) {
        try {
            if (mChat != null) {
                mChat.sendMessage(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one stored message by id for this participant, hides the new-message badge and
     * rebuilds the list from storage, which also creates a new adapter.
     */
    public void delMessage(String id) {
        try {
            if (mChat != null) {
                mChat.delMessageById(id, mParticipant);
                setNewMsgDropLayoutStatus(false);
                buildMessages();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys the session for the given jid through the remote session manager. The
     * delete_session path in onNewIntent uses mSessionHelper instead and then finishes.
     */
    public void delSession(String jid) {
        try {
            mSessionManager.destroySession(jid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only when way differs from the default 500 and type is FORWARD_TEXT_MSG; the
     * Parcelable is cast to TextMessage and its body is sent as new text. Every other combination
     * is ignored.
     */
    private void forwardMessage(Parcelable msg, int type, int way) {
        if (way != 500 && type == FORWARD_TEXT_MSG) {
            try {
                mChat.sendMessage(((TextMessage) msg).getBody());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only share type 11 sends anything, and it sends the content string as a text message.
     */
    private void shareMessage(String content, int type) {
        switch (type) {
            case 11:
                try {
                    mChat.sendMessage(content);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Opens ForwardMemberActivity to pick a target and excludes the current participant. A null or
     * non-BaseMessage only logs a warning and is still passed along; type -1 opens nothing.
     */
    public void forwardMessage(Parcelable msg, int type) {
        if (msg == null || !(msg instanceof BaseMessage)) {
            JeLog.w(TAG, "Forward msg is not basemessage");
        }

        if (type != -1) {
            Intent intent = new Intent(this, ForwardMemberActivity.class);
            intent.putExtra("ignore_jid", mParticipant);
            intent.putExtra("forward_type", type);
            intent.putExtra("forward_content", msg);
            startActivity(intent);
        }
    }

    /**
     * Appends rather than replaces, saves the whole field as the draft at once and moves the
     * cursor to the end. The remind path in onNewIntent uses it to insert a name.
     */
    public void setMessgeInputText(String content) {
        mMessgeInput.append(content);
        PrefUtils.setDraftText(this, mParticipant, mMessgeInput.getText().toString());
        mMessgeInput.setSelection(mMessgeInput.getText().length());
        mMessgeInput.requestFocus();
    }

    /**
     * Reloads the newest 20 rows at offset 0 and builds a new adapter over them. The old list is
     * cleared first and the field then points at the helper's new list. Selecting index size
     * scrolls to the end.
     */
    private void buildMessages() {
        mBaseMessages.clear();
        mBaseMessages = mBaseMessageHelper.getBaseMessageList(mParticipant, 20, 0);
        mMessageListAdapter = new PushMsgListAdapter(this, mBaseMessages, mParticipant,
                mCoreService);
        mMessageListView = (RefreshListView) findViewById(R.id.chat_messages_list);
        mMessageListView.setAdapter(mMessageListAdapter);
        mMessageListView.setSelection(mBaseMessages.size());

    }

    /**
     * Merges one message into the list on the UI thread. Entries with the same non-null bid are
     * removed first, so a message reported as sending, then sent, then acked keeps a single row,
     * which moves to the end. For example, two new received text messages while scrolled up raise
     * the badge to 2.
     */
    private void appendMessage(BaseMessage msg) {
        boolean isExit = false;

        // Text messages are tagged Text so the type checks below treat them alike.
        if (msg instanceof TextMessage) {
            msg.setType("Text");
        }

        if (mBaseMessages != null) {
            for (Iterator<BaseMessage> it = mBaseMessages.iterator(); it.hasNext();) {
                BaseMessage e = it.next();
                // An entry with a null bid never matches, so two messages without bids both stay.
                if (e.getBid() != null && msg.getBid() != null && e.getBid().equals(msg.getBid())) {
                    it.remove();
                    isExit = true;
                }
            }

            // Sending a message clears the badge and marks the list as being at the bottom.
            if (msg.getDirection() == Constant.SEND_MESSAGE) {
                setNewMsgDropLayoutStatus(false);
            }

            // A row that replaced an earlier copy never raises the count, nor does a System
            // message or a received message while the list is at the bottom.
            if (!isExit &&(!msg.getType().equals("System"))
                    && msg.getDirection() == Constant.RECV_MESSAGE
                    && !mMessageListView.isBottomPos) {
                mNewMsgCount++;
                mNewMsgGropText.setVisibility(View.VISIBLE);
                mNewMsgGropText.setText(String.valueOf(mNewMsgCount));
            }

            mBaseMessages.add(msg);
            mMessageListAdapter.updateMessage(msg);

            // A received text scrolls to the end only while the badge is hidden, which leaves a
            // reader of older rows where they are. A text in any other direction always scrolls.
            // Non-text messages only refresh the adapter.
            if (msg.getType().equals("Text")) {
                if (((TextMessage) msg).getDirection() == Constant.RECV_MESSAGE
                        && mNewMsgGropText.getVisibility() != View.VISIBLE) {
                    mMessageListView.setSelection(mBaseMessages.size());
                } else if (((TextMessage) msg).getDirection() != Constant.RECV_MESSAGE) {
                    mMessageListView.setSelection(mBaseMessages.size());
                }

                mMessageListAdapter.notifyDataSetChanged();
            }
            else {
                mMessageListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * false resets the counter to 0, marks the list as at the bottom and hides the badge. true
     * only shows the badge and keeps the count.
     */
    public void setNewMsgDropLayoutStatus(boolean isVisble) {
        if (!isVisble) {
            mNewMsgCount = 0;
            mMessageListView.isBottomPos = true;
            mNewMsgGropText.setVisibility(View.GONE);
        } else {
            mNewMsgGropText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the bar is already in the requested state. Otherwise it slides the bar by
     * its own height over 200 ms; with a 120-pixel bar, hiding moves it from y 0 to y 120.
     * Visibility and the plus icon level change only when the animation ends.
     */
    private void setPlusBar(final boolean isShow) {
        if (!(!isShow && mLayoutMessagePlusBar.getVisibility() == View.GONE)
                && !(isShow && mLayoutMessagePlusBar.getVisibility() == View.VISIBLE)) {
            int offY = mLayoutMessagePlusBar.getHeight();
            TranslateAnimation animation = null;
            if (!isShow) {
                animation = new TranslateAnimation(0, 0, 0, offY);
            } else {
                animation = new TranslateAnimation(0, 0, offY, 0);
            }
            animation.setDuration(200);
            mLayoutMessagePlusBar.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
                        mPlusButton.getDrawable().setLevel(0);

                    } else {
                        mLayoutMessagePlusBar.setVisibility(View.VISIBLE);
                        mPlusButton.getDrawable().setLevel(1);

                    }
                }
            });

        }
    }

    /**
     * With the picker open and showKeyBoard true, the container height is pinned to the picker's
     * top with weight 0 before the picker hides and the keyboard opens. Weight 1 is restored 200
     * ms later, holding the container's size across the switch. With the picker closed, this only
     * shows the keyboard.
     */
    public void hideSmileyPicker(boolean showKeyBoard) {
        if (mSmileyPicker.isShown()) {
            if (showKeyBoard) {
                LinearLayout.LayoutParams localLayoutParams = (LinearLayout.LayoutParams) mInputContainer
                        .getLayoutParams();
                localLayoutParams.height = mSmileyPicker.getTop();
                localLayoutParams.weight = 0.0F;
                mSmileyPicker.hide(this);
                Utils.showKeyBoard(this, mMessgeInput);
                mMessgeInput.postDelayed(new Runnable() {
                    public void run() {
                        unlockContainerHeightDelayed();
                    }
                }, 200L);
            } else {
                mSmileyPicker.hide(this);
                unlockContainerHeightDelayed();
            }
        } else {
            Utils.showKeyBoard(this, mMessgeInput);
        }
    }

    /**
     * Sets weight 1 immediately; the delay comes from callers that post this method.
     */
    public void unlockContainerHeightDelayed() {
        ((LinearLayout.LayoutParams) mInputContainer.getLayoutParams()).weight = 1.0F;
    }

    /**
     * Each resume marks the chat open again, refreshes the resident notification and reloads the
     * stored draft. An empty draft shows the voice button and hides send; otherwise the reverse.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        handleMessageState();
        ResidentInfo residentInfo = new ResidentInfo();
        residentInfo.setGeneralInfo();
        NotificationUtils.sendResidentNotification(this, residentInfo);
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

    void handleMessageState() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JeLog.d(TAG, "onActivityResult, requestCode: " + requestCode + " resultCode: " + resultCode);
    }

    /**
     * Only the first matching flag is handled. Opening a different jid, forwarding and sharing all
     * finish this instance and start a new one for the target URI. The extras are renamed so
     * initOnService reads them: forward_message becomes forward, share_message becomes share.
     * remind inserts the name and a space, and delete_session deletes the local session and
     * closes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            if (intent.getBooleanExtra("vcard_start_chat", false)) {
                String newJid = Contact.getJidFromUri(intent.getData());
                // A vcard request for the jid already open keeps this screen as it is.
                if (!newJid.equals(mParticipant)) {
                    finish();
                    Intent intent2 = new Intent(this, PublicChatActivity.class);
                    intent2.setData(Contact.makeXmppUri(newJid));
                    startActivity(intent2);
                }
            } else if (intent.getBooleanExtra("forward_message", false)) {
                String newJid = Contact.getJidFromUri(intent.getData());
                finish();
                Intent intent2 = new Intent(this, PublicChatActivity.class);
                intent2.setData(Contact.makeXmppUri(newJid));
                intent2.putExtra("forward", true);
                intent2.putExtra("forward_type", intent.getIntExtra("forward_type", -1));
                intent2.putExtra("forward_content",
                        (Parcelable) intent.getParcelableExtra("forward_content"));
                intent2.putExtra("forward_way", intent.getIntExtra("forward_way", 500));
                startActivity(intent2);
            } else if (intent.getBooleanExtra("share_message", false)) {
                String newJid = Contact.getJidFromUri(intent.getData());
                finish();
                Intent intent2 = new Intent(this, PublicChatActivity.class);
                intent2.setData(Contact.makeXmppUri(newJid));
                intent2.putExtra("share", true);
                intent2.putExtra("share_type", intent.getIntExtra("share_type", 0));
                intent2.putExtra("forward_content", intent.getStringExtra("forward_content"));
                startActivity(intent2);
            } else if (intent.getBooleanExtra("remind", false)) {
                String name = intent.getStringExtra("name");
                setMessgeInputText(name + " ");
            } else if (intent.getBooleanExtra("delete_session", false)) {
                mSessionHelper.delSession(mParticipant);
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Handles the views registered in initViews and initEvents; any other id falls through to
        // default.
        switch (v.getId()) {
            case R.id.tab_back:
                finish();
                break;

            // Jumps to the end of the list and clears the badge.
            case R.id.new_msg_drop:
                mMessageListView.setSelection(mBaseMessages.size());
                setNewMsgDropLayoutStatus(false);
                break;

            // Switches to the voice layout after closing the plus bar, the smiley picker and the
            // keyboard.
            case R.id.chat_voice_btn:
                setPlusBar(false);
                mSmileyPicker.hide(PublicChatActivity.this);
                mSmileButton.getDrawable().setLevel(0);
                Utils.hideKeyBoard(this);
                mMessagTextLayout.setVisibility(View.GONE);
                mAudioTextLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.chat_keyboard_btn:
                setPlusBar(false);
                mMessagTextLayout.setVisibility(View.VISIBLE);
                mAudioTextLayout.setVisibility(View.GONE);
                break;

            case R.id.chat_plus_btn:
                if (mLayoutMessagePlusBar.getVisibility() == View.VISIBLE) {
                    setPlusBar(false);
                } else {
                    setPlusBar(true);
                }
                break;

            // Hides the keyboard first, then toggles the picker and sets the smiley icon level to
            // 1 when it opens. The plus bar closes either way.
            case R.id.chat_smiley_btn:
                Utils.hideKeyBoard(this);
                if (!mSmileyPicker.isShown()) {
                    mSmileyPicker.show(this, true);
                    mSmileButton.getDrawable().setLevel(1);
                } else {
                    mSmileyPicker.hide(this);
                }
                setPlusBar(false);
                break;

            case R.id.chat_sendmessage_btn:
                String inputContent = mMessgeInput.getText().toString();
                // Empty or newline-only text is ignored. Text over 2000 characters shows a toast
                // and stays in the field, so 2001 characters are refused and 2000 are sent. Any
                // exception from sending is logged and leaves the text and draft in place.
                if (!"".equals(inputContent) && !Utils.isNewlineString(inputContent)) {
                    if (inputContent.length() > 2000) {
                        Toast.makeText(this,
                                getResources().getString(R.string.over_limit), Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }

                    try {
                        mChat.sendMessage(inputContent);
                        mMessgeInput.setText(null);
                        PrefUtils.setDraftText(this, mParticipant, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.plus_phone:
                // Only records an analytics event.
                MobclickAgent.onEvent(this, "plus_phone");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // A non-null list view shows that the views were set up, so the draft field can be read
        // and saved under this participant.
        if (mMessageListView != null && !TextUtils.isEmpty(mParticipant)) {
            PrefUtils.setDraftText(this, mParticipant, mMessgeInput.getText().toString());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Marks the chat closed while the screen is hidden; onResume reopens it.
            if (mSessionManager != null) {
                mSessionManager.chatClosed(mParticipant);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Keeps copies of the text before and after each change. After every edit it updates the
     * participant's remind flag and switches between showing send for non-empty text and voice for
     * empty text.
     */
    class MessageInputWatcher implements TextWatcher {

        private String beforeChangeStr = "";
        private String afterChangeStr = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeChangeStr = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            afterChangeStr = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            mSessionHelper.updateRemindFlag(mParticipant);
            boolean empty = TextUtils.isEmpty(s);
            mSendButton.setVisibility(empty ? View.GONE : View.VISIBLE);
            mVoiceButton.setVisibility(empty ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Receives session updates on a binder thread. A session is shown only if its participant
     * differs from this chat and its sender is not this user, both compared as bare addresses with
     * Smack's parseBareAddress; a null participant or sender counts as different. The banner
     * prefers the participant name, then the last message owner, then the sender id.
     */
    class SessionListener extends ISessionListener.Stub {

        @Override
        public void onProcessSession(final Session lastSession) throws RemoteException {
            if (lastSession != null) {
                String participant = lastSession.getParticipant();
                String senderId = lastSession.getSenderId();
                if ((participant == null || !StringUtils.parseBareAddress(participant).equals(
                        StringUtils.parseBareAddress(mParticipant)))
                        && (senderId == null || !StringUtils.parseBareAddress(senderId).equals(
                                StringUtils.parseBareAddress(mMyself)))) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(lastSession.getParticipantName())) {
                                mOtherNewMsgLayout.setVisibility(View.VISIBLE);
                                mOtherNewMsg.setText(lastSession.getParticipantName() + ": "
                                        + lastSession.getLastMessage());
                            } else if (!TextUtils.isEmpty(lastSession.getLastMessageOwner())) {
                                mOtherNewMsgLayout.setVisibility(View.VISIBLE);
                                mOtherNewMsg.setText(lastSession.getLastMessageOwner() + ": "
                                        + lastSession.getLastMessage());
                            } else if (!TextUtils.isEmpty(lastSession.getSenderId())) {
                                mOtherNewMsgLayout.setVisibility(View.VISIBLE);
                                mOtherNewMsg.setText(lastSession.getSenderId() + ": "
                                        + lastSession.getLastMessage());
                            }
                        }
                    });

                    // Each qualifying update schedules its own hide five seconds later, so an
                    // earlier timer can hide a banner that a later update has just set.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (mOtherNewMsgLayout != null) {
                                mOtherNewMsgLayout.setVisibility(View.GONE);
                            }
                        }
                    }, 5000);
                }
            }
        }

        @Override
        public void onQueryArchiveMsgError() throws RemoteException {
            // Shows the failure toast on the UI thread, since this callback arrives on a binder
            // thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(
                            PublicChatActivity.this,
                            getResources().getString(R.string.query_archivemessage_fail),
                            Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void onFetchArchiveMessageFinished() throws RemoteException {
            // Rebuilds the list from storage once archived messages have been fetched, which also
            // creates a new adapter.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    buildMessages();
                }
            });
        }
    }

    /**
     * Every callback posts the same message to appendMessage on the UI thread. Because
     * appendMessage replaces rows by bid, the successive states of one message share a single row.
     */
    private class MessageListener extends IMessageListener.Stub {

        public MessageListener() {
        }

        public void onProcessMessage(final TextMessage message) throws RemoteException {
            if (message.getBody() != null) {
                JeLog.d(TAG, "onProcessMessage, text message: " + message.getBody());
            }

            mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });
        }

        public void onProcessSendingMessage(final TextMessage message) throws RemoteException {
            mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });
        }

        public void onProcessSentMessage(final TextMessage message) throws RemoteException {
            mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });

        }

        public void onProcessAckedMessage(final TextMessage message) throws RemoteException {
            mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });
        }

        public void onProcessSendTimeoutMessage(final TextMessage message) throws RemoteException {
            mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });
        }
    }


    private class PushMessageListener extends IPushMessageListener.Stub {

        @Override
        public void onRecvMessage(final TextMessage message) throws RemoteException {
            // Pushed messages with a null body are dropped without being shown.
            if (message.getBody() != null) {
                JeLog.d(TAG, "onProcessMessage, text message: " + message.getBody());
                mHandler.post(new Runnable() {
                    public void run() {
                        appendMessage(message);
                    }
                });
            }
        }

        @Override
        public void onPublicAccountChanged(int type) throws RemoteException {
            // Type 3 is a deletion: the chat closes once its own account is gone.
            if (type == 3 && mPublicAccountManager.getPublicAccount(mParticipant) == null) {
                // The account check runs on the binder thread, and finish is posted so it runs on
                // the UI thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        }
    }


    /**
     * Pulls older rows in pages of 15, starting at the current list size. For example, with the
     * first page of 20 rows loaded, one pull asks for offset 20. The rows are read on a
     * background thread and appended to mBaseMessages on the UI thread.
     */
    private class LoadMessageHistoryTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Returns -1 for an empty list; otherwise returns the number of rows read, which is 0
            // once the oldest stored row has been reached. After one extra page, for example, 35
            // rows ask for offset 35.
            int offset = mBaseMessages.size();
            int position = -1;
            if (mBaseMessages.size() == 0) {
                return position;
            }

            if(offset != mBaseMessages.size()) {
                return position;
            }

            mMoreMessages = mBaseMessageHelper.getBaseMessageList(mParticipant, 15, offset);
            position = mMoreMessages.size();
            return position;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result > 0) {
                mBaseMessages.addAll(mMoreMessages);
            }
            // The adapter is handed the same rows that were just added to mBaseMessages.
            mMessageListAdapter.updateDataSource(mMoreMessages);
            mMessageListAdapter.notifyDataSetChanged();
            int position = result;
            mMessageListView.onRefreshComplete();
            if (position > 0) {
                mMessageListView.setSelectionFromTop(position + 1,
                        mMessageListView.headContentHeight);
            } else {
                mMessageListView.setSelection(1);
            }
        }

    }

    class ContactStatueTask extends AsyncTask<Void, Void, Void> {
        int type = 0;

        public ContactStatueTask(int type) {
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }
}
