package com.renlelia.qixin.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.JeFragment;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.SystemMessageHelper;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.aidl.IChat;
import com.renlelia.qixin.service.aidl.IChatManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.INonTextChat;
import com.renlelia.qixin.service.aidl.INonTextChatManager;
import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.service.aidl.IOfflineTransferManager;
import com.renlelia.qixin.service.aidl.IPublicAccountManager;
import com.renlelia.qixin.service.aidl.IRichMessageListener;
import com.renlelia.qixin.service.aidl.IRichMessageManager;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.ui.ForwardMemberActivity;
import com.renlelia.qixin.ui.chat.ChatAdapter;
import com.renlelia.qixin.ui.listener.MessageController;
import com.renlelia.qixin.ui.listener.MessageListener;
import com.renlelia.qixin.ui.listener.NonTextMessageListener;
import com.renlelia.qixin.ui.listener.OfflineTransferListener;
import com.renlelia.qixin.ui.listener.PushMessageListener;
import com.renlelia.qixin.ui.listener.SessionListener;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.ThumbnailBitmapCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Chat screen for one participant. Binder callbacks from the core service are posted to mHandler,
 * so list and view changes happen on the thread that created the fragment. The hosting activity
 * must implement ChatUIListener.
 */
public class ChatFragment extends JeFragment implements MessageController{
    private static final String TAG = ChatFragment.class.getSimpleName();
    private static final String CHAT_TYPE = "chat_type";
    private static final String PARTICIPANT = "participant";
    private static final String MY_JID = "my_jid";
    private static final String CORE_SERVICE = "core_service";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mMessageListView;
    public ChatAdapter mMessageListAdapter;
    private TextView mNewMsgGropText;
    private TextView mOtherNewMsg;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Reset at the start of every appendMessage call. It is true only when a message with the same
     * bid is already in the adapter's list.
     */
    private AtomicBoolean isMessageExit = new AtomicBoolean(false);
    private boolean isExist = false;

    /**
     * True while the list's last row is in view. While false, received messages raise the
     * new-message badge instead of scrolling the list.
     */
    private boolean isBottomPos = true;

    private String mMessageid = "";
    private String mMyJid = "";

    private List<BaseMessage> mMoreMessages; //more messages
    private int visibleItemCount;
    private int totalItemCount;
    private int firstItemIndex;

    private Handler mHandler = new Handler();
    private List<BaseMessage> mBaseMessages = Collections.synchronizedList(new ArrayList<BaseMessage>()); // messages for rendering
    /**
     * Holds the bids of unseen received messages, not numbers. Its size is the badge text, and a
     * bid that arrives twice is counted once.
     */
    private List<String> mNewMsgCounts = Collections.synchronizedList(new ArrayList<String>()); // new message counts

    private LoadMessageHistoryTask mLoadMessageHistoryTask;

    private ChatUIListener mActionObject = null;

    private View mView;

    private IChat mChat = null;
    private INonTextChat mNonTextChat = null;
    private INonTextChatManager mNonTextChatManager = null;
    private ISessionManager mSessionManager;
    private IChatManager mChatManager;
    private IRichMessageManager mRichMessageManager;
    private IPublicAccountManager mPublicAccountManager;
    private IOfflineTransferManager mOfflineTransferManager;
    private IOfflineTransfer mOfflineTransfer;

    private MyMessageListener mMessageListener = new MyMessageListener();
    private MyNonTextMessageListener mNonTextMessageListener = new MyNonTextMessageListener();
    private MyOfflineTransferListener mOfflineTransferListener = new MyOfflineTransferListener();
    private MySessionListener mSessionListener = new MySessionListener();
    private MyRichMessageListener mRichMessageListener = new MyRichMessageListener();
    private MyPushMessageListener mPushMessageListener = new MyPushMessageListener();

    private String mParticipant; // chatter user jid, discussionID or public account jid
    private int mChatType;
    private ICoreService mCoreService;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_chat, container, false);
        return mView;

    }

    /**
     * The order matters. initOnService needs mCoreService from the arguments. initViews passes it
     * to the adapter it creates. setListeners reads mMessageListAdapter and mLinearLayoutManager,
     * which only exist after initViews has loaded messages.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            mChatType = getArguments().getInt(CHAT_TYPE);
            mParticipant = getArguments().getString(PARTICIPANT);
            mMyJid = getArguments().getString(MY_JID);

            // Bundle.putBinder/getBinder exist from API 18. On older systems the service is only
            // in the field set by setCoreService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mCoreService = ICoreService.Stub.asInterface(getArguments().getBinder(CORE_SERVICE));
            }
        }
        initOnService();
        initViews();
        setListeners();
    }

    /**
     * new instance, it should be passed chat type, participant and current login user
     */
    public static ChatFragment newInstance(ICoreService coreService, int chatType, String participant, String jidValue) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt(CHAT_TYPE, chatType);
        args.putString(PARTICIPANT, participant);
        args.putString(MY_JID, jidValue);
        ThumbnailBitmapCache.initBitmapCache();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            args.putBinder(CORE_SERVICE, coreService.asBinder());

        } else {
            fragment.setCoreService(coreService);

        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews() {
        mMessageListView = (RecyclerView) getViewById(mView, R.id.chat_messages_list);
        mNewMsgGropText = (TextView)getViewById(mView, R.id.new_msg_drop);
        mOtherNewMsg = (TextView)getViewById(mView, R.id.other_new_msg);
        mSwipeRefreshLayout = (SwipeRefreshLayout)getViewById(mView, R.id.swipe_refresh);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_orange_light);


        // With remind_flag set, the newest page is shown and the reminder is consumed. isExist
        // records whether the reminded message lies inside that first page. Otherwise the list
        // opens at the offset of message_id, or at the newest page when that offset is 0.
        if (getActivity().getIntent() != null){
            // systemMessage click
            mMessageid = getActivity().getIntent().getStringExtra("message_id");

            if (getActivity().getIntent().getBooleanExtra("remind_flag", false)) {
               isExist = BaseMessageHelper.getHelperInstance(getActivity()).isMessageExist(mParticipant,
                       JeApplication.HISTORY_MSG_LIMIT_COUNT, 0, mMessageid);
                loadMessages(0);
                SessionHelper.getHelperInstance(getActivity()).deleteRemind(mParticipant);
                initHeadView(mMessageid);
            } else {
                int  offest = 0;
                if(getActivity().getIntent() != null){
                    offest =  BaseMessageHelper.getHelperInstance(getActivity())
                            .getBaseMessageOffest(mParticipant, mMessageid);
                }
                if (offest != 0) {
                    loadMessages(offest);
                } else {
                    loadMessages(0);
                }
            }
        }

    }

    @Override
    protected void setListeners() {
        super.setListeners();

        // An empty list has no older history to page from, so the spinner is stopped at once.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mMessageListAdapter.getItemCount() > 0) {
                    mLoadMessageHistoryTask = new LoadMessageHistoryTask();
                    mLoadMessageHistoryTask.executeOnExecutor(Executors.newCachedThreadPool());
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        mMessageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mActionObject != null) {
                    mActionObject.changeBottomMenu();
                }
                return false;
            }
        });

        mMessageListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    visibleItemCount = mLinearLayoutManager.getChildCount();
                    totalItemCount = mLinearLayoutManager.getItemCount();
                    firstItemIndex = mLinearLayoutManager.findFirstVisibleItemPosition();

                    if (firstItemIndex + visibleItemCount >= totalItemCount) {
                        isBottomPos = true;
                        setNewMsgDropLayoutStatus(false);
                    } else {
                        isBottomPos = false;
                    }
                }
            }
        });


        mNewMsgGropText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottomItem();
                setNewMsgDropLayoutStatus(false);
            }
        });
    }





    /**
     * Throws ClassCastException before super.onAttach when the activity does not implement
     * ChatUIListener.
     */
    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof ChatUIListener)) {
            throw new ClassCastException();
        }
        mActionObject = (ChatUIListener) activity;
        super.onAttach(activity);
    }



    /**
     * Does nothing on API 18 and above, where the service comes from the arguments binder.
     */
    public void setCoreService(ICoreService coreService) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            this.mCoreService = coreService;
        }
    }
    /**
     * Every manager is fetched before any listener is added. A RemoteException stops the sequence,
     * so fields after the failing call stay null and later listeners are not registered.
     */
    @Override
    protected void initOnService() {
        super.initOnService();
        try {
            mChatManager = mCoreService.getChatManager();
            mChat = mChatManager.getChat(mParticipant);
            mSessionManager = mCoreService.getSessionManager();
            mRichMessageManager = mCoreService.getRichMessageManager();
            mPublicAccountManager = mCoreService.getPublicAccountManager();
            mNonTextChatManager = mCoreService.getNonTextChatManager();
            mNonTextChat = mNonTextChatManager.getChat(mParticipant);
            mOfflineTransferManager = mCoreService.getOfflineTransferManager();
            mOfflineTransfer = mOfflineTransferManager.getTransfer(mParticipant);

            mSessionManager.addSessionListener(mSessionListener);
            mRichMessageManager.addRichMessageListener(mRichMessageListener);
            mNonTextChat.addMessageListener(mNonTextMessageListener);
            mChat.addMessageListener(mMessageListener);
            mOfflineTransfer.addListener(mOfflineTransferListener);
            mPublicAccountManager.addMessageListener(mPushMessageListener);
            handleMessageState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the session manager this chat is closed and removes every listener added in
     * initOnService. Any exception, including from a field left null, is only logged, so the
     * thumbnail cache is still cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            mSessionManager.chatClosed(mParticipant);
            mSessionManager.removeSessionListener(mSessionListener);
            mRichMessageManager.removeRichMessageListener(mRichMessageListener);
            mChat.removeMessageListener(mMessageListener);
            mNonTextChat.removeMessageListener(mNonTextMessageListener);
            mOfflineTransfer.removeListener(mOfflineTransferListener);
            mPublicAccountManager.removeMessageListener(mPushMessageListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ThumbnailBitmapCache.clearCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Rebuilds the adapter and layout manager on every call. Code that reads mMessageListAdapter
     * or mLinearLayoutManager gets the newest ones. clear() empties the old list before the field
     * is replaced, so the previous adapter sees an empty list.
     */
    public void loadMessages(int offset) {
        long t = SystemClock.currentThreadTimeMillis();

        mBaseMessages.clear();
        // Offset 0 loads the usual page of HISTORY_MSG_LIMIT_COUNT rows and scrolls to the last
        // one. A nonzero offset asks for offset + 1 rows, for example 26 rows for offset 25, and
        // scrolls to position 1.
        if (offset == 0) {
            mBaseMessages = BaseMessageHelper.getHelperInstance(getActivity()).
                    getBaseMessageList(mParticipant, JeApplication.HISTORY_MSG_LIMIT_COUNT, 0);
        } else {
            mBaseMessages = BaseMessageHelper.getHelperInstance(getActivity()).
                      getBaseMessageList(mParticipant, offset + 1, 0);
        }
        JeLog.d(TAG, "loadMessages step 1 " +mBaseMessages.size() + " " +(SystemClock.currentThreadTimeMillis() - t) + "ms");

        mMessageListAdapter = new ChatAdapter(getActivity(), mBaseMessages, mParticipant, mMyJid, mCoreService);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mMessageListView.setLayoutManager(mLinearLayoutManager);
        mMessageListView.setHasFixedSize(true);
        mMessageListView.setAdapter(mMessageListAdapter);
        mMessageListAdapter.setMessageontroller(this);

        mMessageListView.scrollToPosition(offset == 0 ? mMessageListAdapter.getItemCount() - 1 : 1);

        setNewMsgDropLayoutStatus(false);
        JeLog.d(TAG, "loadMessages step 2 " +mBaseMessages.size() + " " +(SystemClock.currentThreadTimeMillis() - t) + "ms");

    }

    /**
     * Runs from posted callbacks and from local callers. The type string set first drives all the
     * dispatch below, and a message matching none of these classes keeps its existing type.
     */
    public synchronized void appendMessage(BaseMessage msg) {
        //判断消息类型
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
            isMessageExit.set(false);
            // The duplicate check uses the adapter's list and matches only non-null bids. A
            // message with a null bid is never treated as a duplicate.
            for (BaseMessage e : mMessageListAdapter.mBaseMessages) {
                if ((e.getBid() != null) && (msg.getBid() != null)) {
                    if (e.getBid().equals(msg.getBid())) {
                        isMessageExit.set(true);
                        break;
                    }
                }
            }
            // Sending a message clears the badge and marks the list as at bottom, so the scroll
            // below always follows the user's own message.
            if (msg.getDirection() == Constant.SEND_MESSAGE) {
                setNewMsgDropLayoutStatus(false);
            }

            // Only new, non-system, received messages count toward the badge, and only while the
            // user is away from the bottom.
            if (!isMessageExit.get()) {
                if (!msg.getType().equals("System")) {
                    if (msg.getDirection() == Constant.RECV_MESSAGE) {
                        if (!isBottomPos) {
                            if (!mNewMsgCounts.contains(msg.getBid())) {
                                mNewMsgCounts.add(msg.getBid());
                            }
                            mNewMsgGropText.setVisibility(View.VISIBLE);
                            mNewMsgGropText.setText(String.valueOf(mNewMsgCounts.size()));
                        }
                    }
                }
            }
            // 系统通知
            if((msg instanceof TextMessage || msg instanceof SystemMessage) && msg.isRemindMe()) {
                initHeadView(msg.getBid());
            }
            // Duplicates are passed on too, so a status change for a known bid still reaches the
            // adapter.
            mMessageListAdapter.updateMessage(msg);
            if (msg.getType().equals("OfflineFile")) {
                // For files, scrolling happens only at status 1. Other statuses just refresh the
                // rows. A received file scrolls only when the badge is hidden, so a user reading
                // older messages is not pulled down.
                if (((OfflineFile) msg).getStatus() == 1) {
                    mMessageListAdapter.notifyDataSetChanged();
                    if (((OfflineFile) msg).getDirection() == Constant.RECV_MESSAGE) {
                        if (mNewMsgGropText.getVisibility() != View.VISIBLE) {
                            scrollToBottomItem();
                        }
                    } else {
                        if (((OfflineFile) msg).getDirection() != Constant.RECV_MESSAGE) {
                            scrollToBottomItem();
                        }
                    }
                } else {
                    mMessageListAdapter.notifyDataSetChanged();

                }
            } else if (msg.getType().equals("NonText")) {
                // Non-text messages follow the same rule as files, with status 5 as the scrolling
                // state.
                if (((NonTextMessage) msg).getStatus() == 5) {
                    mMessageListAdapter.notifyDataSetChanged();
                    if (((NonTextMessage) msg).getDirection() == Constant.RECV_MESSAGE) {
                        if (mNewMsgGropText.getVisibility() != View.VISIBLE) {
                            scrollToBottomItem();
                        }
                    } else {
                        if (((NonTextMessage) msg).getDirection() != Constant.RECV_MESSAGE) {
                            scrollToBottomItem();
                        }
                    }

                } else {
                    mMessageListAdapter.notifyDataSetChanged();
                }
            } else if (msg.getType().equals("Text")) {
                mMessageListAdapter.notifyDataSetChanged();
                if (((TextMessage) msg).getDirection() == Constant.RECV_MESSAGE) {
                    if (mNewMsgGropText.getVisibility() != View.VISIBLE) {
                        scrollToBottomItem();
                    }
                } else {
                    if (((TextMessage) msg).getDirection() != Constant.RECV_MESSAGE) {
                        scrollToBottomItem();
                    }
                }
            } else if (msg.getType().equals("News")) {
                mMessageListAdapter.notifyDataSetChanged();
                scrollToBottomItem();
            } else {
                mMessageListAdapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void removeBaseage(BaseMessage baseMessage) {
        if (mBaseMessages != null) {
            if(mBaseMessages.size() > 0){
                mBaseMessages.remove(baseMessage);
            }
        }

    }

    @Override
    public void recvFile(String oid) {
        try {
            mOfflineTransfer.recvFile(oid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void recvMimeFile(String bid) {
        try {
            mNonTextChat.recvMimeFile(bid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pauseFile(String oid) {
        try {
            mOfflineTransfer.pause(oid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelFile(String oid) {
        try {
            mOfflineTransfer.cancel(oid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resumeRecvFile(String oid) {
        try {
            mOfflineTransfer.resumeRecvFile(oid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resumeRecvPauseFile(String oid) {
        try {
            mOfflineTransfer.resumeRecvPauseFile(oid);
        } catch (RemoteException e) {
            e.printStackTrace();

        }
    }

    @Override
    public void cancelMimeFile(String bid) {
        try {
            mNonTextChat.cancel(bid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resumeRecvMimeImage(String oid) {
        try {
            mNonTextChat.resumeRecvMimeImage(oid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resumeSendFile(String oid, int type) {
        try {
            // Resending is skipped for participants whose id contains "jeconference".
            if(!mParticipant.contains("jeconference")){
                mOfflineTransfer.resumeSendFile(oid, type);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resendMessage(String message) {
        try {
            if (mChat != null) {
                mChat.sendMessage(message);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void delMessage(String message) {
        try {
            if (mChat != null) {
                mChat.delMessageById(message, mParticipant);
                setNewMsgDropLayoutStatus(false);
                loadMessages(0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resendFile(OfflineFile offlineFile,int type) {
        try {
            mOfflineTransfer.sendFile(offlineFile.getFilepath(),type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The row is removed from both the offline-file store and the base message store before the
     * reload, so neither list shows it again.
     */
    @Override
    public void delOfflineFile(String id) {
        OfflineFileHelper.getHelperInstance(getActivity()).delMessageById(id);
        BaseMessageHelper.getHelperInstance(getActivity()).delMessagesByMessageId(id, mParticipant);
        setNewMsgDropLayoutStatus(false);
        loadMessages(0);
        mMessageListAdapter.notifyDataSetChanged();
    }

    @Override
    public void resendNonTextMessage(NonTextMessage msgRecv, int type) {

        try {
            // Type 1 resends as an image with isOriginal false, and type 2 resends as a voice
            // message. Any other type is ignored.
            if(type == 1){
                mNonTextChat.sendImageMessage(msgRecv.getFilepath(), false);
            }else if(type == 2){
                mNonTextChat.sendVoiceMessage(msgRecv.getFilepath(), msgRecv.getVoiceLength());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void delNonTextMessage(String id) {
        try {
            mNonTextChat.delMessageById(id, mParticipant);
            setNewMsgDropLayoutStatus(false);
            loadMessages(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearAllMessage() {

    }



    /**
     * A message that is null or not a BaseMessage is only logged and still forwarded. Type -1
     * means nothing is forwarded. forward_from is always 1 here.
     */
    @Override
    public void forwardMessage(Parcelable msg, int type) {

        if(msg == null || !(msg instanceof BaseMessage)){
            JeLog.w(TAG, "Forward msg is not basemessage");
        }
        if(type != -1){
            Intent intent = new Intent(getActivity(), ForwardMemberActivity.class);
            intent.putExtra("forward_type", type);
            intent.putExtra("forward_from", 1);
            intent.putExtra("forward_content", msg);
            ActivityUtils.showActivity(getActivity(), intent);
        }

    }
    @Override
    public void refuseofflineFile(OfflineFile offlineFile) {

        try {
            mOfflineTransfer.refuseOffineFile(offlineFile);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void setNewMsgDropLayoutStatus(boolean isVisble) {
        if (!isVisble) {
            mNewMsgCounts.clear();
            isBottomPos = true;
            mNewMsgGropText.setVisibility(View.GONE);
        } else {
            mNewMsgGropText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The banner text is read from the message stores on the calling thread, and only the view
     * update is posted. System message ids get the system_remind prefix. Other ids show "sender:
     * body".
     */
    private void initHeadView(final String messageId) {
        if (SystemMessageHelper.getHelperInstance(getActivity()).isSystemMessageIdExist(messageId)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOtherNewMsg.setVisibility(View.VISIBLE);
                    mOtherNewMsg.setText(getResources().getString(R.string.system_remind)
                            + SystemMessageHelper.getHelperInstance(getActivity()).getSystemMessageBody(messageId));
                }
            });
        } else {
           final  String participantName = MessageHelper.getHelperInstance(getActivity()).getSenderName(messageId);
            final String body = MessageHelper.getHelperInstance(getActivity()).getMessageBody(messageId);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOtherNewMsg.setVisibility(View.VISIBLE);
                    mOtherNewMsg.setText(participantName+": "+body);
                }
            });
        }


        // Tapping the banner hides it and reloads the list around the message. An offset of 0
        // leaves the current list as it is.
        mOtherNewMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOtherNewMsg.setVisibility(View.GONE);
                int  offest =  BaseMessageHelper.getHelperInstance(getActivity())
                        .getBaseMessageOffest(mParticipant, messageId);
                if (offest != 0) {
                    loadMessages(offest);
                }
            }
        });
    }


    public void sendTextMessage(String inputContent) {
        if (mChat != null) {
            try {
                mChat.sendMessage(inputContent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendImageMessage(String path, boolean isOriginal) {
        if (mNonTextChat != null && !TextUtils.isEmpty(path)) {
            try {
                mNonTextChat.sendImageMessage(path, isOriginal);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendVoiceMessage(String path, long voiceLength) {
        if (mNonTextChat != null && !TextUtils.isEmpty(path)) {
            try {
                mNonTextChat.sendVoiceMessage(path, voiceLength);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendFileMessage(String path) {
        try {
            if(mParticipant != null && mParticipant.contains("jeconference")) {
                mOfflineTransfer.sendFile(path,2);
            }else if(mParticipant !=null && mParticipant.contains("@jepublic")) {
                mOfflineTransfer.sendFile(path,3);
            }else {
                mOfflineTransfer.sendFile(path,1);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    void handleMessageState(){
        try {
            mCoreService.getRichMessageManager().handleMessageStateById(mParticipant);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The 100 ms delay lets a preceding notifyDataSetChanged lay out before the smooth scroll. The
     * target index is read from the adapter when the runnable runs, not when it is posted. An
     * empty list jumps to position 0.
     */
    public void scrollToBottomItem(){
        if(mMessageListView != null && mMessageListAdapter.getItemCount()>0) {
            mMessageListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMessageListView.smoothScrollToPosition(mMessageListView.getAdapter().getItemCount() - 1);
                }
            },100L);
        } else if(mMessageListView != null){
            mMessageListView.scrollToPosition(0);
        }
    }


    /**
     * Every text state, whether received, sending, sent, acked or timed out, goes through
     * appendMessage. The bid duplicate check turns later states of the same message into updates
     * rather than new rows.
     */
    private class MyMessageListener extends MessageListener {
        @Override
        public void onProcessMessage(final TextMessage message) throws RemoteException {
            ChatFragment.this.mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });
        }

        @Override
        public void onProcessSendingMessage(final TextMessage message) throws RemoteException {
            ChatFragment.this.mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });
        }

        @Override
        public void onProcessSentMessage(final TextMessage message) throws RemoteException {
            ChatFragment.this.mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });
        }

        @Override
        public void onProcessAckedMessage(final TextMessage message) throws RemoteException {
            ChatFragment.this.mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });
        }

        @Override
        public void onProcessSendTimeoutMessage(final TextMessage message) throws RemoteException {
            ChatFragment.this.mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });
        }


    }
    private class MyNonTextMessageListener extends NonTextMessageListener {
        @Override
        public void onProcessNonTextMessage(final NonTextMessage message) throws RemoteException {
            ChatFragment.this.mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });
        }

        @Override
        public void onProcessNewsMessage(final NewsMessage message) throws RemoteException {
            ChatFragment.this.mHandler.post(new Runnable() {
                public void run() {
                    appendMessage(message);
                }
            });

        }
    }
    private class MyOfflineTransferListener extends OfflineTransferListener {
        @Override
        public void onProcessTransfer(final OfflineFile file) throws RemoteException {
            // Status 6 shows a send or receive error toast, depending on direction. Status 7 shows
            // a file-not-exist toast with the file name, or an empty name when it is null. The
            // file is appended in every case.
            if (file != null) {
                ChatFragment.this.mHandler.post(new Runnable() {
                    public void run() {
                        if(file.getStatus() == 6){
                            Toast.makeText(getActivity(), getResources().getString(file.getDirection() == Constant.SEND_MESSAGE ? R.string.send_offline_file_error
                                    : R.string.rev_offline_file_error), Toast.LENGTH_SHORT).show();
                        }else if(file.getStatus() == 7){    //对方已经删除文件
                            String fileName = file.getFilename() == null ? "" : file.getFilename();
                            Toast.makeText(getActivity(), String.format(getResources().getString(R.string.offline_file_not_exist), fileName), Toast.LENGTH_SHORT).show();
                        }
                        appendMessage(file);

                    }
                });
            }


        }

        @Override
        public void onSystemMessage(final SystemMessage sysMsg) throws RemoteException {
            if(sysMsg.getSender().equals(mParticipant)){
                ChatFragment.this.mHandler.post(new Runnable() {
                    public void run() {
                        appendMessage(sysMsg);
                    }
                });
            }
        }

        @Override
        public void notifyOfflineFileChanged() throws RemoteException {
            loadMessages(0);
            mMessageListAdapter.notifyDataSetChanged();
        }

    }

    private class MySessionListener extends SessionListener {
        @Override
        public void onFetchArchiveMessageFinished() throws RemoteException {
            ChatFragment.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadMessages(0);

                }
            });
        }
    }
    private class MyRichMessageListener extends  IRichMessageListener.Stub{
        @Override
        public void onDelArchiveMessage() throws RemoteException {
            ChatFragment.this.mHandler.post(new Runnable() {
                public void run() {
                    loadMessages(0);
                    setNewMsgDropLayoutStatus(false);
                }
            });

        }
    }

    private class MyPushMessageListener extends PushMessageListener{
        @Override
        public void onRecvMessage(final TextMessage message) throws RemoteException {
            // Push messages without a body or participant, or for another participant, are
            // dropped.
            if(message.getBody() != null && message.getParticipant() != null){
                if(message.getParticipant().equals(mParticipant)){
                    ChatFragment.this.mHandler.post(new Runnable() {
                        public void run() {
                            appendMessage(message);
                        }
                    });
                }
            }

        }
    }

    /**
     * Loads the next page of history, starting at the number of rows already shown. Returns how
     * many rows came back, or -1 when the list was empty.
     */
    private class LoadMessageHistoryTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            int offest = mMessageListAdapter.getItemCount();
            int count = -1;
            if(mMessageListAdapter.getItemCount() != 0){
                if(offest == mMessageListAdapter.getItemCount()){
                    // isExist becomes true when the remembered message_id lies in this page.
                    // onPostExecute then hides the reminder banner and deletes the stored remind.
                    isExist = BaseMessageHelper.getHelperInstance(getActivity()).
                            isMessageExist(mParticipant,JeApplication.HISTORY_MSG_LIMIT_COUNT, offest, mMessageid);
                    mMoreMessages = BaseMessageHelper.getHelperInstance(getActivity())
                            .getBaseMessageList(mParticipant, JeApplication.HISTORY_MSG_LIMIT_COUNT, offest);
                    count = mMoreMessages.size();
                }
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer offest) {
            super.onPostExecute(offest);
            mMessageListAdapter.updateDataSource(mMoreMessages);
            mMessageListAdapter.notifyDataSetChanged();

            mSwipeRefreshLayout.setRefreshing(false);
            // Scrolls to the position equal to the number of rows fetched, for example 20 after a
            // 20-row page. It scrolls to 0 when the count is 0 or -1.
            mMessageListView.scrollToPosition( offest > 0 ? offest: 0);
            if (mOtherNewMsg.getVisibility() == View.VISIBLE && isExist) {
                mOtherNewMsg.setVisibility(View.GONE);
                SessionHelper.getHelperInstance(getActivity()).deleteRemind(mParticipant);
            }
        }
    }

    public interface ChatUIListener{
        public void changeBottomMenu();
    }
}
