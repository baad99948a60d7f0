/*
 * Shows the stored system-message history for one participant, whose JID comes from the intent's
 * data URI, in a pull-to-refresh list. onCreate binds to the core service. Once connected,
 * MyServiceConnection checks that the service is started and calls initOnService. That method
 * fetches the remote managers, marks the chat opened on a shared executor, loads the newest 20
 * messages through buildMessages, and then sets up the action bar, which leads on to initViews and
 * setListeners. Pulling the list down runs LoadMessageHistoryTask, which appends 15 older messages
 * at a time, using the current count as the offset. The chat is marked opened and closed from
 * onResume and onStop, and onDestroy unbinds the service and drops the list data.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.aidl.IChat;
import com.renlelia.qixin.service.aidl.IChatManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.adapter.SystemMsgListAdapter;
import com.renlelia.qixin.ui.widget.RefreshListView;
import com.renlelia.qixin.utils.JeLinkify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SystemMsgActivity extends JeActivity {

	private static final String TAG = SystemMsgActivity.class.getSimpleName();

	/**
	 * Explicit intent naming the service by package and class, so bindService reaches that
	 * component directly.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	/**
	 * Static, so every instance of this activity shares the last connected binder proxy.
	 * onServiceConnected assigns it before initOnService reads it, and it is also handed to the
	 * list adapter.
	 */
	protected static ICoreService mCoreService;

	private ISessionManager mSessionManager;

	private IChatManager mChatManager;

	private IXmppConnection mXmppConnection;

	/**
	 * Stays null until initOnService resolves it; delMessage does nothing while it is null.
	 */
	private IChat mChat = null;

	public RefreshListView mMessageListView;

	private SystemMsgListAdapter mMessageListAdapter;

	/**
	 * Rows backing the adapter. onCreate creates it as a synchronized list, buildMessages replaces
	 * it with the helper's result, and LoadMessageHistoryTask appends to it from a background
	 * thread.
	 */
	public List<BaseMessage> mBaseMessages;

	public List<BaseMessage> mMoreMessages;

	private LoadMessageHistoryTask mLoadMessageHistoryTask;
	
	private String mParticipant;

	private String mMyself;
	
	private View mBackBtn;
	
	private TextView mTitle;

	private final ServiceConnection mServConn = new MyServiceConnection();

	/**
	 * Holds the result of bindService, so clearObjects unbinds only when a binding was actually
	 * made.
	 */
	private boolean mBinded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a running core service, the activity goes to WelcomeActivity and returns before
		// the layout or binding. clearObjects then finds mBinded false and both managers null.
		if (JeApplication.isCoreServiceRunning(this) == false) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
			return;
		}

		setContentView(R.layout.activity_system_msg);

		// Must exist before buildMessages runs, because buildMessages clears it first.
		mBaseMessages = Collections.synchronizedList(new ArrayList<BaseMessage>());

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 128: bind flag BIND_ADJUST_WITH_ACTIVITY
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn, 128);

	}

	@Override
	protected void initOnService() {
		String jid = Contact.getJidFromUri(getIntent().getData());
		mParticipant = jid;
		try {
			mXmppConnection = mCoreService.getXmppConnection();
			mMyself = mXmppConnection.getXmppUser();
			mSessionManager = mCoreService.getSessionManager();
			mChatManager = mCoreService.getChatManager();
			mChat = mChatManager.getChat(mParticipant);

			// Both remote calls run on the shared executor rather than the main thread.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						mCoreService.getSessionManager().chatOpened(mParticipant);
						mCoreService.getRichMessageManager().handleMessageStateById(mParticipant);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			ShareExecutorService.execute(r);

			Log.d(TAG, "mParticipant: " + mParticipant + " mMyself:" + mMyself);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// These run even if a remote call above threw. The order matters: buildMessages assigns
		// mMessageListView, and initActionBar assigns mBackBtn before initViews and setListeners
		// use both.
		buildMessages();

		initActionBar();

	}

	@Override
	protected void initViews() {
		Log.d(TAG, "initViews called");
		setListeners();
	}
	
	@Override
    protected void setListeners() {
		mMessageListView.setOnItemClickListener(null);  // 去处其父类点击监听
		mMessageListView.setOnItemSelectedListener(null);
		mBackBtn.setOnClickListener(this);
        mMessageListView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no rows there is no offset to page from, so the refresh indicator is closed
                // at once.
                if (mBaseMessages.size() > 0) {
                    mLoadMessageHistoryTask = new LoadMessageHistoryTask();
                    mLoadMessageHistoryTask.execute();
                } else {
                    mMessageListView.onRefreshComplete();
                }
            }

            @Override
            public void onRefreshDropLayoutStatus(boolean isVisible) {

            }
        });
    }
	
	@Override
    protected void initActionBar(){
        View headView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout5, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(headView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // setDisplayOptions with a single flag replaces the whole option set, leaving only the
        // custom view enabled over the home settings above.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        mTitle = (TextView) getViewById(headView, R.id.chat_setting_title);
        mTitle.setText(getResources().getString(R.string.system_message));
        mBackBtn = getViewById(headView, R.id.tab_back);
                
        // Called from here rather than onCreate, because mBackBtn only exists once the header has
        // been inflated.
        initViews();
    }
	
	/**
	 * Teardown run from onDestroy. Each step is guarded, because onCreate may have returned early
	 * or the service may never have connected.
	 */
	protected void clearObjects() {
        if (mSessionManager != null) {
            try {
                mSessionManager.chatClosed(mParticipant);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mBinded) {
            unbindService(mServConn);
            mBinded = false;
        }

        JeLinkify.setListener(null);

        // The refresh listener is detached before the adapter is dropped, so a late pull cannot
        // start a history task.
        if (mMessageListAdapter != null) {
            mMessageListView.setOnRefreshListener(null);
            mMessageListAdapter.clearData();
            mMessageListAdapter = null;
        }
        if (mBaseMessages != null) {
            mBaseMessages.clear();
            mBaseMessages = null;
        }

       
    }

	/**
	 * cancel(true) also interrupts doInBackground if it is running.
	 */
	public void cancelAsyncTasks() {
        if (mLoadMessageHistoryTask != null && !mLoadMessageHistoryTask.isCancelled()) {
            mLoadMessageHistoryTask.cancel(true);
        }
    }

	/**
	 * Deletes the message remotely, then reloads only the newest 20 through buildMessages, so
	 * older pages loaded by refreshing leave the list.
	 */
	public void delMessage(String id) {
		try {
			if(mChat != null) {
				mChat.delMessageById(id, mParticipant);

				buildMessages();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Opens ForwardMemberActivity with the message and its type, passing the current participant
     * as the JID to ignore; a type of -1 opens nothing.
     */
    public void forwardMessage(Parcelable msg, int type) {
        if (msg == null || msg instanceof BaseMessage == false) {
            JeLog.w(TAG, "Forward msg is not basemessage");
        }
        if (type != -1) {

            Intent intent = new Intent(SystemMsgActivity.this, ForwardMemberActivity.class);
            intent.putExtra("ignore_jid", mParticipant);
            intent.putExtra("forward_type", type);
            intent.putExtra("forward_content", msg);
            startActivity(intent);
        }

    }

	/**
	 * Reloads the newest 20 messages at offset 0, builds a new adapter over them, and scrolls to
	 * the end. For example, with 20 rows setSelection(20) shows the last one.
	 */
	private void buildMessages() {
		mBaseMessages.clear();
		mBaseMessages = BaseMessageHelper.getHelperInstance(this).getBaseMessageList(mParticipant, 20, 0);
		mMessageListAdapter = new SystemMsgListAdapter(SystemMsgActivity.this, mBaseMessages, mParticipant, mCoreService);
		mMessageListView = (RefreshListView)getViewById(R.id.chat_messages_list);
		mMessageListView.setAdapter(mMessageListAdapter);
		mMessageListView.setSelection(mBaseMessages.size());
	}

	/**
	 * Removes every row whose bid equals the incoming message's non-null bid, then adds the
	 * message at the tail. A resent message with the same bid therefore replaces its old row
	 * instead of duplicating it.
	 */
	private void appendMessage(BaseMessage msg) {
	    if (msg instanceof SystemMessage) {
	        msg.setType("System");
	    }
		if (mBaseMessages != null) {
			Iterator<BaseMessage> it = mBaseMessages.iterator();
			while (it.hasNext() ) {
				BaseMessage e = it.next();
				if (e.getBid() != null && msg.getBid() != null && e.getBid().equals(msg.getBid())) {
					it.remove();
				}
			}
			mBaseMessages.add(msg);
			mMessageListAdapter.updateMessage(msg);
			mMessageListAdapter.notifyDataSetChanged();
		}
	}

	private final class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				// If the service is bound but not started, the user is sent to WelcomeActivity. A
				// RemoteException here still falls through to initOnService.
				if (!mCoreService.isStarted()) {
					startActivity(new Intent(SystemMsgActivity.this, WelcomeActivity.class));
					finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			initOnService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) { }
	}
	
	/**
	 * Pages older history into the list while the list view shows its refresh header.
	 */
	private class LoadMessageHistoryTask extends AsyncTask<Void, Void, Integer> {    // 加载聊天记录

        @Override
        protected Integer doInBackground(Void... params) {
            int position = -1;
            // The current row count is the offset. For example, with 20 rows loaded, the query
            // asks for the 15 rows starting at offset 20.
            int offset = mBaseMessages.size();
            if (mBaseMessages.size() == 0) {   // 当信息为空 就只刷新
                return position;
            }
            if (offset != mBaseMessages.size()) {  // 在加载最近的聊天记录
                return position;
            }
            mMoreMessages = BaseMessageHelper.getHelperInstance(SystemMsgActivity.this).getBaseMessageList(mParticipant, 15, offset);
            // Older messages are added to the tail of the list; this happens on the background
            // thread.
            mBaseMessages.addAll(mMoreMessages);
            return mMoreMessages.size();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground and hands the new page to the adapter.
            mMessageListAdapter.updateDataSource(mMoreMessages);
            mMessageListAdapter.notifyDataSetChanged();
            int position = result;
            mMessageListView.onRefreshComplete();
            // A positive result is the number of rows added. The selection moves to that count
            // plus one, offset from the top by the header height. Otherwise it falls back to row
            // 1.
            if (position > 0) {
            	mMessageListView.setSelectionFromTop(position + 1, mMessageListView.headContentHeight);
            } else {
            	mMessageListView.setSelection(1);
            }
        }
    }
	
	public void onResume() {
		super.onResume();

		// mSessionManager is null until the service connects, so the first resume skips this and
		// the executor task in initOnService marks the chat opened instead.
		if (mSessionManager != null && !TextUtils.isEmpty(mParticipant)) {
			try {
				mSessionManager.chatOpened(mParticipant);
			} catch (RemoteException e) { e.printStackTrace(); }
		}

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent == null) {
            return;
		}

        if (intent.getBooleanExtra("vcard_start_chat", false)) {
            String newJid = Contact.getJidFromUri(intent.getData());
            if (newJid.equals(mParticipant)) {
                return;   // 重复了
            }
            finish();
            Intent intent2 = new Intent(this, SystemMsgActivity.class);
            intent2.setData(Contact.makeXmppUri(newJid));
            startActivity(intent2);

        } else if (intent.getBooleanExtra("forward_message", false)) {

            String newJid = Contact.getJidFromUri(intent.getData());

            finish();
            Intent intent2 = new Intent(this, SystemMsgActivity.class);
            intent2.setData(Contact.makeXmppUri(newJid));

            intent2.putExtra("forward", true);
            intent2.putExtra("forward_type", intent.getIntExtra("forward_type", -1));
            intent2.putExtra("forward_content",
                    (Parcelable) intent.getParcelableExtra("forward_content"));
            // The forward way defaults to 500 when the incoming intent lacks it.
            intent2.putExtra("forward_way", intent.getIntExtra("forward_way", 500));
            startActivity(intent2);
        } else if (intent.getBooleanExtra("share_message", false)) {

            String newJid = Contact.getJidFromUri(intent.getData());

            finish();
            Intent intent2 = new Intent(this, SystemMsgActivity.class);
            intent2.setData(Contact.makeXmppUri(newJid));

            intent2.putExtra("share", true);
            intent2.putExtra("share_type", intent.getIntExtra("share_type", 0));
            intent2.putExtra("forward_content",
                    intent.getStringExtra("forward_content"));
            startActivity(intent2);
        } else if (intent.getBooleanExtra("delete_session", false)) {
            // Deletes the session of the participant currently shown, not of any JID in the new
            // intent.
            SessionHelper.getHelperInstance(this).delSession(mParticipant);
            finish();
        }
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_back:
                finish();
                break;

            default:
                break;
        }
    }
    
	/**
	 * Paired with onResume: the chat is marked closed whenever the activity leaves the screen.
	 */
	protected void onStop() {
		super.onStop();
		try {
			if (mSessionManager != null) {
				mSessionManager.chatClosed(mParticipant);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		clearObjects();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
