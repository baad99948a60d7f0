/*
 * Exposes chat management over AIDL and keeps one ChatManager per bare contact address in a
 * concurrent map. Chats enter the map from getChat, which opens an outgoing Smack chat, or from
 * MyChatListener when the remote party opens one. Each new chat is then broadcast to the
 * registered IChatListener callbacks. A background loop started by the constructor wakes each
 * ChatManager's message queue, then sleeps on the map's monitor for up to five seconds.
 * wakeMsgThread, stopMsgThread and a successful reconnection all notify that monitor to cut the
 * sleep short, and stopMsgThread also ends the loop.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.service.aidl.IChat;
import com.renlelia.qixin.service.aidl.IChatListener;
import com.renlelia.qixin.service.aidl.IChatManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 该类主要负责IChatManager的实现,维护XMPPConnection的chatmanager以及contact的chatList
 */
public class ChatManagerAdapter extends IChatManager.Stub {

    private static final String TAG = ChatManagerAdapter.class.getSimpleName();
    private final XMPPConnection mConnection;
    /**
     * Keyed by bare address, so every resource of one contact shares a single ChatManager. The map
     * object is also the monitor the send loop waits on.
     */
    private final Map<String, ChatManager> mChatMap = new ConcurrentHashMap<String, ChatManager>();
    private final Context mService;
    private final org.jivesoftware.smack.ChatManager mAdaptee;
    private final RemoteCallbackList<IChatListener> mChatListeners = new RemoteCallbackList<IChatListener>();
    private MyChatListener mChatListener;
    private ConnectionListenerAdapter mConListener = new ConnectionListenerAdapter();
    /**
     * Set only by stopMsgThread and never reset. After that, a later startMsgThread gets a single
     * wake pass and wait before its loop ends.
     */
    private boolean done = false;

    public ChatManagerAdapter(Context context, final XMPPConnection connection) {
        mService = context;
        mConnection = connection;
        mChatListener = new MyChatListener();
        mAdaptee = connection.getChatManager();
        mAdaptee.addChatListener(mChatListener);
        mConnection.addConnectionListener(mConListener);
        startMsgThread();
    }

    // 线程的开启
    public void startMsgThread() {
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // In this do-while the queues are woken once before done is first checked, so a
                // stopped adapter still flushes one more time.
                do {
                    // 唤醒每个chatmanager的消息队列
                    wakeChatQueue();
                    synchronized (mChatMap) {
                        // 线程等待，被唤醒或五秒超时后继续循环，再次唤醒chat队列
                        try {
                            // Waits at most 5000 ms, so each queue is woken at least every five
                            // seconds even when nothing calls notifyAll.
                            mChatMap.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (!done);
            }
            /*
             * 唤醒循环每个chatmanager中的消息队列－一次唤醒队列中的所有消息并发送
             */
            public void wakeChatQueue() {
                if (!mChatMap.isEmpty()) {
                    for (Map.Entry<String, ChatManager> entry : mChatMap.entrySet()) {
                        ChatManager chatManager = entry.getValue();
                        chatManager.wakeMsgQueue();
                    }
                }
            }
        };
        ShareExecutorService.execute(r);
    }

    public void stopMsgThread() {
        // 当前线程置为完成状态
        done = true;
        // 删除连接监听
        if (mConnection != null) {
            mConnection.removeConnectionListener(mConListener);
        }
        // 唤醒等待中的线程，使其结束循环
        synchronized (mChatMap) {
            if (mChatMap != null) {
                mChatMap.notifyAll();
            }
        }
    }

    public void wakeMsgThread() {
        synchronized (mChatMap) {
            mChatMap.notifyAll();
        }
    }

    @Override
    public IChat getChat(String address) {
        IChat chat;
        // Example: "bob@host/phone" and "bob@host/pc" both reduce to "bob@host", so they return
        // the same chat.
        String bareAddress = StringUtils.parseBareAddress(address);
        if (mChatMap.containsKey(bareAddress)) {
            chat = mChatMap.get(bareAddress);
        } else {
            // Smack's chat listeners hear of this chat as created locally. MyChatListener's local
            // branch never builds an entry, so the put below is the only one on this path.
            Chat chat_ = mAdaptee.createChat(StringUtils.parseBareAddress(address), null);
            ChatManager iChat = new ChatManager(this, mService, mConnection.getUser(), chat_, mConnection);
            mChatMap.put(bareAddress, iChat);
            chat = iChat;
        }

        return chat;
    }

    @Override
    public void destroyChat(String address) {
        String bareAddress = StringUtils.parseBareAddress(address);
        if (mChatMap.containsKey(bareAddress)) {
            // Only the map entry is dropped. The next getChat for this address builds a fresh
            // Smack chat and ChatManager.
            mChatMap.remove(bareAddress);
        }

    }

    private class MyChatListener implements ChatManagerListener {

        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {
            try {
                ChatManager chatManager = null;
                String address = chat.getParticipant();
                String userName = StringUtils.parseBareAddress(address);
                // Chats created on this side are built in getChat. Here only an existing entry is
                // reused, and chatManager stays null if there is none.
                if (createdLocally) {
                    if (mChatMap.containsKey(userName)) {
                        chatManager = mChatMap.get(userName);
                    }
                } else {
                    if (mChatMap.containsKey(userName)) {
                        chatManager = mChatMap.get(userName);
                    } else {
                        // A chat opened by the remote party gets its ChatManager here, under the
                        // participant's bare address, before listeners are told.
                        chatManager = new ChatManager(ChatManagerAdapter.this, mService, mConnection.getUser(), chat, mConnection);
                        mChatMap.put(userName, chatManager);
                    }
                }
                // beginBroadcast must be paired with finishBroadcast. Between the two, indices 0
                // to N-1 walk a snapshot of the registered callbacks.
                final int N = mChatListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    IChatListener listener = mChatListeners.getBroadcastItem(i);
                    try {
                        listener.onChatCreate(chatManager, createdLocally);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing the
                        // dead listeners.
                        e.printStackTrace();
                    }
                }
                mChatListeners.finishBroadcast();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private class ConnectionListenerAdapter implements ConnectionListener {
        public ConnectionListenerAdapter() {
        }

        @Override
        public void connectionClosed() {

        }

        @Override
        public void connectionClosedOnError(Exception exception) {

        }

        @Override
        public void reconnectingIn(int seconds, int attempts) {

        }

        @Override
        public void reconnectionFailed(Exception exception) {

        }

        /*
         * 重连成功回调，连接状况正常，通知每个chatmanager消息队列继续发送消息。
         */
        @Override
        public void reconnectionSuccessful() {
            JeLog.d(TAG, "reconnection Successful1, need to resend message");
            synchronized (mChatMap) {
                JeLog.d(TAG, "reconnection Successful2, need to resend message");
                // Wakes the send loop at once rather than after the rest of its five-second wait,
                // so queues resume as soon as the link is back.
                mChatMap.notifyAll();
            }
        }
    }

    @Override
    public void addChatListener(IChatListener listener) throws RemoteException {
        if (listener != null) {
            mChatListeners.register(listener);
        }
    }

    @Override
    public void removeChatListener(IChatListener listener) throws RemoteException {
        if (listener != null) {
            mChatListeners.unregister(listener);
        }
    }

    @Override
    public void removeAllListener() {
        // Detaches only the Smack chat listener. IChatListener callbacks and the connection
        // listener stay registered, but new chats no longer reach this adapter.
        mAdaptee.removeChatListener(mChatListener);

    }
}
