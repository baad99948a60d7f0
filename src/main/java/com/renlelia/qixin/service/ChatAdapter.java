/*
 * Connects one Smack Chat with a single participant to remote clients through the IChat binder
 * interface, and keeps a local database copy of its messages. Outgoing text is stamped, tagged
 * with a receipt request, saved and parked in mMessageMap under its packet id. wakeMsgQueue,
 * called from outside this class, resends, reconnects or times out the first pending entry until a
 * receipt from the jemessage service marks it acked. Incoming packets are sorted by extension in
 * MyMessageListener and routed to handlers that drop repeats by packet id, set unread counts and
 * sessions, save, and broadcast to registered IMessageListener callbacks.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pktextension.MessageReceipts;
import com.renlelia.qixin.pktextension.MessageReceived;
import com.renlelia.qixin.pktextension.MessageStateEvent;
import com.renlelia.qixin.pktextension.PushMessageEvent;
import com.renlelia.qixin.pktextension.SessionTextExt;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.SystemMessageHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.IChat;
import com.renlelia.qixin.service.aidl.IMessageListener;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionHelper;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Each instance is an IChat.Stub binder object, so its public IChat methods can be called from
 * other processes on binder threads, alongside the threads that run Smack's listeners.
 */
public class ChatAdapter extends IChat.Stub {

    private static final String TAG = ChatAdapter.class.getSimpleName();

    /**
     * Chat manager that receives wakeMsgThread calls after a message is queued or acked.
     */
    private ChatManagerAdapter mChatMgrAdapter;

    /**
     * Connection used to read the local user's JID, to register the receipt listener and to check
     * authentication before each send.
     */
    private XMPPConnection mConnection;

    /**
     * Smack chat this adapter wraps; every resend from sendQeueMsg goes through its sendMessage.
     */
    private final Chat mAdaptee;

    /**
     * Participant address taken once from the chat at construction; it is the recipient in
     * sendMessage and the key for deleting stored history.
     */
    private final String mParticipant;

    /**
     * Text held for clients through getInputed and setInputed; nothing else here reads it. It
     * starts empty rather than null.
     */
    private String mInputed = "";

    /**
     * Must be the CoreService instance: the constructor and the handlers cast it to reach the
     * session, vcard, rich message, chat room and transfer managers.
     */
    private Context mService;

    /**
     * Outgoing messages not yet acked or timed out, keyed by packet id (the TextMessage bid). Only
     * send-direction messages are put here, by saveMessage; entries leave when wakeMsgQueue sees
     * them acked or timed out, or when they are deleted. The synchronized wrapper covers single
     * calls, while multi-step checks rely on the adapter lock.
     */
    private Map<String, TextMessage> mMessageMap = Collections.synchronizedMap(new HashMap<String, TextMessage>());

    /**
     * Scratch copy of the map entries sorted by key. It is rebuilt on every wakeMsgQueue pass, so
     * entries can be removed from the map while the copy is walked.
     */
    private ArrayList<Map.Entry<String, TextMessage>> mMappingList;

    /**
     * Session manager taken from CoreService; its mCurrOpenChat also decides whether an incoming
     * message counts as unread.
     */
    private SessionManager mSessionManager;

    /**
     * Registers MyMessageListener on the chat, then adds a connection-wide packet listener for
     * delivery receipts. Because that listener sits on the connection, every adapter sees every
     * matching receipt, and only the one whose mMessageMap holds the receipt id acts on it.
     */
    public ChatAdapter(final ChatManagerAdapter chatMgrAdapter, final Context service, final String domain, final Chat adaptee,
            final XMPPConnection conn) {
        mChatMgrAdapter = chatMgrAdapter;
        mService = service;
        mSessionManager = ((CoreService) mService).mSessionManager;
        mAdaptee = adaptee;
        mAdaptee.addMessageListener(new MyMessageListener());
        mParticipant = adaptee.getParticipant();
        mConnection = conn;

        // Accepts only Message packets that meet three conditions: addressed to this user's full
        // JID, sent from the jemessage component of the service (jemessage.host when the service
        // name is host), and carrying a received extension in the urn:xmpp:receipts namespace.
        PacketFilter f = new PacketFilter() {
            @Override
            public boolean accept(final Packet packet) {
                if (packet instanceof Message) {
                    Message msg = (Message) packet;
                    if (msg.getTo().equals(mConnection.getUser())
                            && msg.getFrom().equals("jemessage." + mConnection.getServiceName())) {
                        PacketExtension p = msg.getExtension("received", "urn:xmpp:receipts");
                        if (p != null) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet instanceof Message) {
                    Message msg = (Message) packet;
                    // The receipt extension is cast to MessageReceived; its id is the packet id of
                    // the message being acknowledged.
                    MessageReceived p = (MessageReceived) msg.getExtension("received", "urn:xmpp:receipts");
                    if (p == null) {
                        JeLog.d(TAG, "Please check filter error, xml: " + msg.toXML());
                        return;
                    }
                    String recId = p.getID();

                    // Holding the adapter lock keeps wakeMsgQueue from removing or timing out this
                    // entry while it is being marked acked.
                    synchronized (ChatAdapter.this) {
                        TextMessage txtmsg = mMessageMap.get(recId);
                        if (txtmsg == null) {
                            return;
                        } else {
                            // State 3 marks the entry acked, and wakeMsgQueue removes state-3
                            // entries on its next pass. updateMessage runs while the entry is
                            // still in the map, which it needs before it writes anything.
                            txtmsg.setSendState(3);
                            updateMessage(txtmsg);
                            fireAckedListeners(txtmsg);
                            JeLog.d(TAG, "Recv ACK, notify finished, recId:" + recId + ", body:" + txtmsg.getBody());
                        }
                    }
                    // Runs after the synchronized block, so the adapter lock is not held while the
                    // chat manager is notified.
                    mChatMgrAdapter.wakeMsgThread();
                }
            }
        }, f);

        initMessages();
    }

    /**
     * Starts the pending queue empty. The map is locked so no other thread sees a partial clear.
     */
    private void initMessages() {
        synchronized (mMessageMap) {
            mMessageMap.clear();
        }
    }

    /**
     * Sends the stored Smack packet of a queued TextMessage through the chat. When the connection
     * is not authenticated nothing is sent and no error is raised, and an XMPPException is only
     * logged; the caller in wakeMsgQueue counts the attempt either way.
     */
    public void sendQeueMsg(TextMessage e) {
        Message msg;
        try {
            if (mConnection.isAuthenticated()) {
                msg = e.getSmackMessage();
                mAdaptee.sendMessage(msg);
            }
        } catch (XMPPException ex) {
            ex.printStackTrace();
        }
    }

    // Retries the oldest queued message: first send, resend after 15s, reconnect after 30s, timeout after 60s.
    public void wakeMsgQueue() {

        // Returns at once when nothing is pending. The first pass sorts a copy of the entries by
        // packet id in string order and walks it; the lock is taken only after that copy is made.
        if (!mMessageMap.isEmpty()) {
            mMappingList = new ArrayList<Map.Entry<String, TextMessage>>(mMessageMap.entrySet());
            Collections.sort(mMappingList, new Comparator<Map.Entry<String, TextMessage>>() {
                public int compare(final Map.Entry<String, TextMessage> mapping1,
                        final Map.Entry<String, TextMessage> mapping2) {
                    return ((String) mapping1.getKey()).compareTo((String) mapping2.getKey());
                }
            });

            synchronized (ChatAdapter.this) {
                final long now = new Date().getTime();

                for (Map.Entry<String, TextMessage> mapping : mMappingList) {
                    TextMessage e = (TextMessage) mapping.getValue();
                    // Only send-direction entries are processed; any other entry is logged and
                    // left in place.
                    if (e.getDirection() != Constant.SEND_MESSAGE) {
                        Log.d(TAG, "Why has rec message in map, please check it.\n");
                        continue;
                    }
                    // Acked entries leave the queue here. An entry seen for the first time gets a
                    // deadline of now plus 60 s, so expendTime minus 60000 is the time it was
                    // first seen. Example: first seen at 1000 ms gives a deadline of 61000, and
                    // the entry times out on a pass at 61000 or later.
                    if (e.getSendState() == 3) {
                        JeLog.d(TAG, "Message success , body:" + e.getBody());
                        mMessageMap.remove(mapping.getKey());
                    } else if (e.getExpendTime() == 0) {
                        e.setExpendTime(now + 60000L);
                    } else {
                        if ((now - e.getExpendTime()) >= 0) {
                            JeLog.d(TAG, "Message timeout , body:" + e.getBody());
                            // updateMessage runs before the removal because it only writes entries
                            // still in mMessageMap; with the two swapped, the stored state would
                            // stay unchanged.
                            e.setSendState(4);
                            updateMessage(e);
                            mMessageMap.remove(mapping.getKey());
                            fireSendTimeoutListeners(e);
                        }
                    }
                }

                // The entries are sorted again after the removals, and only the first one, the
                // smallest packet id string, is worked on; later entries wait for further passes.
                if (!mMessageMap.isEmpty()) {

                    mMappingList = new ArrayList<Map.Entry<String, TextMessage>>(mMessageMap.entrySet());
                    Collections.sort(mMappingList, new Comparator<Map.Entry<String, TextMessage>>() {
                        public int compare(final Map.Entry<String, TextMessage> mapping1,
                                final Map.Entry<String, TextMessage> mapping2) {
                            return ((String) mapping1.getKey()).compareTo((String) mapping2.getKey());
                        }
                    });

                    TextMessage e = (TextMessage) mMappingList.get(0).getValue();

                    // Branches on the remaining send count and on the time since the entry was
                    // first seen (now minus deadline plus 60 s). Example: first seen at 1000 with
                    // deadline 61000; at 17000 the elapsed time is 16000, so a count of 2 triggers
                    // the second send. With a count of 1, the reconnect branch fires once at 30 s
                    // and sets the reconnect flag first; the branch after it resends once the
                    // connection is connected and authenticated again.
                    if (e.getRemainSendCount() == 3) {
                        sendQeueMsg(e);
                        e.descRemainSendCount();
                        JeLog.d(TAG, "First Send message: " + e.getBody());
                    } else if (e.getRemainSendCount() == 2
                            && ((now - (e.getExpendTime() - 60000L)) >= 15000L)) {
                        sendQeueMsg(e);
                        e.descRemainSendCount();
                        JeLog.d(TAG, "Second Send message after 15s: " + e.getBody());

                    } else if (e.getRemainSendCount() == 1 && !e.getReconn()
                            && ((now - (e.getExpendTime() - 60000L)) >= 30000L)) {
                        e.setReconn(true);
                        JeLog.d(TAG, "Require to reconnect network in 30s for send message");
                        // Reports a connection error on this connection with a newly built
                        // exception. The reconnect flag set just above keeps this from repeating
                        // for the same message.
                        XMPPConnectionHelper.notifyConnectionError(mConnection, new Exception("Failed to send TextMessage, because of no ack!"));

                    } else if (e.getRemainSendCount() == 1 && e.getReconn()
                            && mConnection.isConnected() && mConnection.isAuthenticated()) {
                        sendQeueMsg(e);
                        e.descRemainSendCount();
                        JeLog.d(TAG, "Send message after reconnect network success.");

                    } else if (e.getRemainSendCount() == 1
                            && ((now - (e.getExpendTime() - 60000L)) >= 34000L)) {
                        // This branch is reached only past 34 s with one send left, the reconnect
                        // flag set and no usable connection. Only a log line is written, and the
                        // entry stays until the 60 s deadline times it out.
                        JeLog.d(TAG, "Don't Send message, because can't reconnect network.");
                    }
                }
            }
        }
    }

    @Override
    public String getParticipant() throws RemoteException {
        return mParticipant;
    }

    /**
     * Builds a chat packet to the participant, sent from the local user's full JID, with the
     * device clock plus the offset stored in preferences as its stamp and a receipt request
     * extension, then queues it. The packet id Smack assigns becomes the key that receipts and
     * sent callbacks are matched against.
     */
    @Override
    public void sendMessage(final String text) throws RemoteException {

        String to = mParticipant;

        Message msg = new Message(to, Message.Type.chat);
        msg.setFrom(mConnection.getUser());
        msg.setBody(text);
        msg.setStamp(new Date(new Date().getTime() + PrefUtils.getTimeOffset(mService)));

        MessageReceipts receipts = new MessageReceipts();
        msg.addExtension(receipts);
        handleSendingMessage(mParticipant, msg);
    }

    /**
     * Remote listeners registered by clients. RemoteCallbackList drops a callback when its process
     * dies and allows only one broadcast at a time.
     */
    private final RemoteCallbackList<IMessageListener> mMsgListeners = new RemoteCallbackList<IMessageListener>();

    @Override
    public void addMessageListener(final IMessageListener listen) {
        // Null listeners are ignored on both register and unregister.
        if (listen != null) {
            mMsgListeners.register(listen);
        }
    }

    @Override
    public void removeMessageListener(final IMessageListener listen) {
        if (listen != null) {
            mMsgListeners.unregister(listen);
        }
    }

    /**
     * Unregisters every client callback, and after this the list accepts no further registrations.
     */
    public void killAllListeners() {
        mMsgListeners.kill();
    }

    @Override
    public String getInputed() {
        return mInputed;

    }

    @Override
    public void setInputed(final String inputed) {
        mInputed = inputed;
    }

    /**
     * Drops the pending sends for this chat so they are no longer retried, then deletes the
     * participant's stored history from both message tables. It holds the adapter lock so it can't
     * interleave with a queue pass.
     */
    @Override
    public synchronized void delMessages() {
        synchronized (mMessageMap) {
            mMessageMap.clear();
        }

        MessageHelper.getHelperInstance(mService).delMessages(mParticipant);
        BaseMessageHelper.getHelperInstance(mService).delMessages(mParticipant);
    }

    /**
     * Works like delMessages for one packet id. Removing the id from the queue first stops
     * wakeMsgQueue from resending or timing out the deleted message.
     */
    @Override
    public synchronized void delMessageById(String id, String participant) {
        synchronized (mMessageMap) {
            mMessageMap.remove(id);
        }

        MessageHelper.getHelperInstance(mService).delMessagesByMessageId(id);
        BaseMessageHelper.getHelperInstance(mService).delMessagesByMessageId(id, participant);
    }

    /**
     * Send-direction messages enter the retry queue here, keyed by bid, before the database
     * insert. Both inserts run in one transaction on the writable database from UserDataProvider;
     * setTransactionSuccessful is reached only when neither add throws, and a thrown exception is
     * logged rather than passed on.
     */
    synchronized void saveMessage(final TextMessage txtmsg) {
        if (txtmsg.getDirection() == Constant.SEND_MESSAGE) {
            mMessageMap.put(txtmsg.getBid(), txtmsg);
        }
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mService).getWritableDatabase();

        try {
            db.beginTransaction();
            MessageHelper.getHelperInstance(mService).addMessage(txtmsg);
            BaseMessageHelper.getHelperInstance(mService).addMessage(txtmsg, txtmsg.getParticipant());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes a message's new state only while its id is still queued; otherwise it logs and does
     * nothing. When the message is the one the participant's session points at, an acked state 3
     * sets the session send state to 2 and a timeout state 4 sets it to 3.
     */
    synchronized void updateMessage(final TextMessage txtmsg) {

        String id = txtmsg.getBid();

        if (mMessageMap.containsKey(id)) {
            MessageHelper.getHelperInstance(mService).updateMessage(txtmsg);

            if (txtmsg.getSendState() == 3) {
                String participant = txtmsg.getParticipant();
                if (id.equals(SessionHelper.getHelperInstance(mService).getSessionId(participant))) {
                    SessionHelper.getHelperInstance(mService).updateSendState(participant, 2);
                }
            }else if (txtmsg.getSendState() == 4) {
                String participant = txtmsg.getParticipant();
                if (id.equals(SessionHelper.getHelperInstance(mService).getSessionId(participant))) {
                    SessionHelper.getHelperInstance(mService).updateSendState(participant, 3);
                }
            }
        } else {
            JeLog.d(TAG,  "updateMessage not containsKey " + id);
        }
    }

    /**
     * Each fire method is synchronized because RemoteCallbackList allows one beginBroadcast at a
     * time and throws if another starts before finishBroadcast. A RemoteException from one client
     * is logged and the loop goes on to the rest.
     */
    synchronized void fireSendingListeners(final TextMessage txtmsg) {
        final int n = mMsgListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            IMessageListener listener = mMsgListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onProcessSendingMessage(txtmsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mMsgListeners.finishBroadcast();
    }

    /**
     * Tells clients that a queued message reached state 2 in processSentMessage.
     */
    synchronized void fireSentListeners(final TextMessage txtmsg) {
        final int n = mMsgListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            IMessageListener listener = mMsgListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onProcessSentMessage(txtmsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mMsgListeners.finishBroadcast();
    }

    /**
     * Called from the receipt listener after state 3 has been stored.
     */
    synchronized void fireAckedListeners(final TextMessage txtmsg) {
        final int n = mMsgListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            IMessageListener listener = mMsgListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onProcessAckedMessage(txtmsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mMsgListeners.finishBroadcast();
    }

    /**
     * Called from wakeMsgQueue after state 4 has been stored and the entry removed.
     */
    synchronized void fireSendTimeoutListeners(final TextMessage txtmsg) {
        final int n = mMsgListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            IMessageListener listener = mMsgListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onProcessSendTimeoutMessage(txtmsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mMsgListeners.finishBroadcast();
    }

    /**
     * Delivers an incoming TextMessage to clients; the handlers call it only when isRefreshUI is
     * true.
     */
    synchronized void fireRecvListeners(final TextMessage txtmsg) {

        int n = mMsgListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            IMessageListener listener = mMsgListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onProcessMessage(txtmsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        mMsgListeners.finishBroadcast();
    }

    /**
     * Receives the Smack chat callbacks for this chat and routes them to the handle methods below.
     */
    private class MyMessageListener implements MessageListener {

        public MyMessageListener() {
        }

        @Override
        public void processMessage(final Chat chat, final Message message, final boolean isRefreshUI) {

            // Extensions are checked in order and the first match wins, so a message with both a
            // rich-message x extension and a body takes the session-message path. Messages with
            // none of these extensions and no body are dropped.
            if (message.getExtension("jeEvent", "http://ejiahe.com/eim/conference") != null) {
                JeLog.d(TAG, "ignore conference notify messages");
            } else if (message.getExtension("jeEvent", "http://ejiahe.com/eim/cti") != null) {
                JeLog.d(TAG, "ignore conference cti messages" + " " + message.isNeedResponse());
            } else if (message.getExtension("event", "http://ejiahe.com/eim/event") != null) {
                JeLog.d(TAG, "ignore event messages");
            } else if (message.getExtension("x", "non-textmessage-temp:x:non-textmessage") != null) {
                JeLog.d(TAG, "ignore x messages for non-text");
            } else if (message.getExtension("x", "je:x:richMsg") != null) {
                handleSessionMessage(message, true);
            } else if (message.getExtension("jeEvent", "http://ejiahe.com/eim/filesystem") != null) {
                JeLog.d(TAG, "ignore offline file event");
            } else if (message.getExtension("jeEvent", "http://ejiahe.com/eim/client/windows/customizeEvent") != null) {
                JeLog.d(TAG, "ignore offline file event from PC");
            } else if (message.getExtension("jeEvent", "http://ejiahe.com/eim/public") != null) {
                JeLog.d(TAG, "message from publicAccount");
                handleRecvPushMessage(message, isRefreshUI);
            } else if (message.getBody() != null) {
                // Messages from the local user's own bare JID, from this resource or any other,
                // become local sync messages and are filed under the recipient instead of the
                // sender. Example: a copy sent to peer@host from another of our devices is stored
                // with participant peer@host.
                String participant = StringUtils.parseBareAddress(chat.getParticipant());
                String fulljid = message.getFrom();
                String partResource = StringUtils.parseResource(fulljid);
                String partBareJid = StringUtils.parseBareAddress(fulljid);
                if (partBareJid.equals(StringUtils.parseBareAddress(mConnection.getUser()))
                        && partResource.equals(StringUtils.parseResource(mConnection.getUser()))) {
                    message.setIsLocal(true);
                    message.setDirection(Constant.SYN_MESSAGE);
                    participant = message.getTo();
                }
                if (partBareJid.equals(StringUtils.parseBareAddress(mConnection.getUser()))
                        && !partResource.equals(StringUtils.parseResource(mConnection.getUser()))) {
                    message.setIsLocal(true);
                    message.setDirection(Constant.SYN_MESSAGE);
                    participant = message.getTo();
                }
                // Text message type 2 is handled as a broadcast, notify messages as system
                // messages, and the rest as ordinary chat text.
                if (message.getTextMsgType() == 2) {
                    handleRecvBroadcastMessage(participant, message, isRefreshUI);
                } else if (message.isNotifyMsg()) {
                    handleSystemMessage(message, isRefreshUI);
                } else {
                    handleRecvMessage(participant, message, isRefreshUI);
                }
            }
        }

        @Override
        public void processSendingMessage(final Chat chat, final Message message) {
            JeLog.d(TAG, "processSendingMessage: " + message.toXML());
        }

        /**
         * Matches the sent packet by packet id. If it has already left the queue (acked, timed out
         * or deleted) nothing happens; otherwise state 2 is stored and clients are told, all under
         * the adapter lock.
         */
        @Override
        public void processSentMessage(final Chat chat, final Message message) {
            String id = message.getPacketID();
            synchronized (ChatAdapter.this) {
                TextMessage txtmsg = mMessageMap.get(id);
                if (txtmsg == null) {
                    JeLog.d(TAG, "Recv a sent message, but can't find in message queue");
                    return;
                } else {

                    txtmsg.setSendState(2);
                    updateMessage(txtmsg);
                    fireSentListeners(txtmsg);
                }
            }
        }

        /**
         * Smack hands over an already parsed SessionTextExt, so the three-argument
         * handleSessionMessage is used.
         */
        @Override
        public void processRichMessage(Chat chat, Message message, SessionTextExt sessionTextExt, boolean isRefreshUI) {
            handleSessionMessage(message, sessionTextExt, isRefreshUI);
        }

    }

    /**
     * Creates the local record of an outgoing packet with state 1 and attaches the Smack packet
     * for resends. saveMessage runs first so the entry is queued and stored before wakeMsgThread
     * prompts a queue pass and before clients hear of it.
     */
    private void handleSendingMessage(final String jid, final Message msg) {
        String id = msg.getPacketID();
        String participant = msg.getTo();
        String body = msg.getBody();
        Date timestamp = msg.getStamp();

        TextMessage txtmsg = new TextMessage(id);

        txtmsg.setParticipant(jid);
        txtmsg.setSenderId(participant);
        txtmsg.setBody(body);
        txtmsg.setTimeStamp(timestamp);
        txtmsg.setLocal(true);
        txtmsg.setDirection(Constant.SEND_MESSAGE);
        txtmsg.setError(false);
        txtmsg.setSendState(1);
        txtmsg.setSmackMessage(msg);

        saveMessage(txtmsg);
        mSessionManager.handleTextMessageSend(msg);

        mChatMgrAdapter.wakeMsgThread();
        fireSendingListeners(txtmsg);
    }

    /**
     * A packet id already present in MessageHelper marks a repeat, which is dropped before
     * anything else changes.
     */
    private void handleRecvMessage(final String jid, final Message msg, final boolean isRefreshUI) {
		if (MessageHelper.getHelperInstance(mService).isMessagePacketIdExist(msg.getPacketID())) {
			JeLog.d(TAG, "ingore repeated textmessage, pktID: " + msg.getPacketID());
			return;
		}
        String id = msg.getPacketID();
        String body = msg.getBody();
        // do parse simley
        if (msg.isSmiley()) {
            body = Utils.parserSimleyMsg(mService, body);
        }
        TextMessage txtmsg = new TextMessage(id);

        txtmsg.setParticipant(jid);
        txtmsg.setBody(body);
        txtmsg.setTimeStamp(msg.getStamp());
        txtmsg.setLocal(msg.isLocal());
        txtmsg.setDirection(msg.getDirection());
        // Sync copies from our own account get state 3, the same value an acked send gets.
        if (msg.getDirection() == Constant.SYN_MESSAGE) {
            txtmsg.setSendState(3);
        }
        txtmsg.setError(false);
        String fromJid = msg.getFrom();
        if (fromJid.contains("@jeconference.")) {
            if (msg.getDirection() == Constant.RECV_MESSAGE) {
                if (Utils.isRemind(mService, msg.getBody(), StringUtils.parseBareAddress(mConnection.getUser()))) {
                    msg.setRemindMe(true);
                    txtmsg.setRemindMe(true);
                    PrefUtils.saveRemindMeIdToPreferece(mService, StringUtils.parseBareAddress(fromJid), msg.getPacketID());
                }
            }

            String senderid = StringUtils.parseBareAddress(StringUtils.parseResource(fromJid));
            txtmsg.setSenderId(senderid);
            // When no vcard nickname is stored, the name falls back to the name part of the sender
            // id, member for member@host.
            String senderName = VcardHelper.getHelperInstance(mService).getNickNameByJid(senderid);
            if (!TextUtils.isEmpty(senderName)) {
                txtmsg.setSenderName(senderName);
            } else {
                txtmsg.setSenderName(StringUtils.parseName(senderid));
            }

            // Asks the vcard manager to subscribe to the sender's vcard; a RemoteException is only
            // logged.
            try {
                ((CoreService) mService).mVcardManager.subScribeVCard(senderid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            txtmsg.setSenderId(null);
            txtmsg.setSenderName(null);
            try {
                ((CoreService) mService).mVcardManager.subScribeVCard(StringUtils.parseBareAddress(msg.getFrom()));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // A message counts as read when its chat is the one open or when it came from the local
        // user, and an open chat also gets handleMessageStateById. Otherwise its unread flag
        // follows the processed flag, and the unread counter for jid is updated with 1 or 0.
        if ((mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat.equals(jid)) || msg.isLocal()) {
            if (mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat.equals(jid)) {
                try {
                    ((CoreService) mService).mRichMessageManager.handleMessageStateById(jid);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            txtmsg.setUnread(!msg.isProcessed());
            UnreadHelper.getHelperInstance(mService).updateUnRead(jid, msg.isProcessed() ? 0 : 1);
        }

        // The record is always saved; the session and client updates happen only when isRefreshUI
        // is true.
        saveMessage(txtmsg);
        if (isRefreshUI) {
            mSessionManager.handleIncommingMessage(msg);
            fireRecvListeners(txtmsg);
        }

        // Unknown conference rooms are fetched by JID after the message has been stored.
        if (jid.contains("@jeconference") && !ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(jid)) {
            try {
                ((CoreService) mService).mChatRoomManager.getChatRoomByJid(jid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sync copies of broadcasts are dropped. Broadcasts are not checked for repeats, and the
     * session manager is told even when isRefreshUI is false.
     */
    private void handleRecvBroadcastMessage(final String jid, final Message msg, final boolean isRefreshUI) {
        if (msg.getDirection() == Constant.SYN_MESSAGE) {
            JeLog.d(TAG, "ingore Broadcast body");
            return;
        }
        String id = msg.getPacketID();
        String body = msg.getBody();
        // The stored body gets a newline, a localized label and the notice time in the yyyy/MM/dd
        // HH:mm:ss pattern with the English locale, so the send time appears below the text.
        DateFormat mSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

        TextMessage txtmsg = new TextMessage(id);

        txtmsg.setParticipant(jid);
        txtmsg.setBody(body + "\n" + mService.getResources().getString(R.string.send_broadcast_time)
                + mSecondFormat.format(msg.getNoticeTime()));
        txtmsg.setTimeStamp(msg.getStamp());
        txtmsg.setLocal(msg.isLocal());
        txtmsg.setDirection(msg.getDirection());
        txtmsg.setError(false);
        txtmsg.setSenderId(null);
        txtmsg.setSenderName(null);

        saveMessage(txtmsg);
        mSessionManager.handleIncommingMessage(msg);

        if (isRefreshUI) {
            fireRecvListeners(txtmsg);
        }
    }

    /**
     * Handles public-account pushes only when the extension was parsed as a PushMessageEvent; any
     * other extension object leaves the message unhandled. The participant is the full sender
     * address.
     */
    public void handleRecvPushMessage(final Message msg, final boolean isRefreshUI) {
        PacketExtension packetExtension = msg.getExtension("jeEvent", "http://ejiahe.com/eim/public");
        String body = msg.getBody();
        String from = msg.getFrom();
        String id = msg.getPacketID();
        if (packetExtension instanceof PushMessageEvent) {
            PushMessageEvent pushMessageEvent = ((PushMessageEvent) packetExtension);
            // An empty body is replaced by the event content, and the result is written back into
            // msg before the repeat check, so the session manager later sees the same text.
            if (TextUtils.isEmpty(msg.getBody())) {
                body = pushMessageEvent.getContent();
            }else{
                body = msg.getBody();
            }
            msg.setBody(body);
			if (MessageHelper.getHelperInstance(mService).isMessagePacketIdExist(msg.getPacketID())) {
				JeLog.d(TAG, "ingore repeated textmessage, pktID: " + msg.getPacketID());
				return;
			}
            // do parse simley
            if (msg.isSmiley()) {
                body = Utils.parserSimleyMsg(mService, body);
            }
            TextMessage txtmsg = new TextMessage(id);

            txtmsg.setParticipant(from);
            txtmsg.setBody(body);
            txtmsg.setTimeStamp(msg.getStamp());
            txtmsg.setLocal(false);
            txtmsg.setDirection(msg.getDirection());
            if (msg.getDirection() == Constant.SYN_MESSAGE) {
                txtmsg.setSendState(3);
            }
            txtmsg.setError(false);
            txtmsg.setSenderId(null);
            txtmsg.setSenderName(null);

            // if current chat is not open and current msg is not my msg, we
            // should notify
            if ((mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat.equals(from)) || msg.isLocal()) {
                if (mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat.equals(from)) {
                    try {
                        ((CoreService) mService).mRichMessageManager.handleMessageStateById(from);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                txtmsg.setUnread(!msg.isProcessed());
                UnreadHelper.getHelperInstance(mService).updateUnRead(from, msg.isProcessed() ? 0 : 1);
            }

            saveMessage(txtmsg);
            if (isRefreshUI) {
                mSessionManager.handleIncommingMessage(msg);
                fireRecvListeners(txtmsg);
            }
        }
    }

    /**
     * Handles the rich messages that processMessage finds through the je:x:richMsg extension. The
     * extension content replaces the message body before the repeat check. Read state is decided
     * against this adapter's participant, while handleMessageStateById is called only when the
     * open chat equals the sender address.
     */
    public void handleSessionMessage(final Message msg, final boolean isRefreshUI) {
        PacketExtension packetExtension = msg.getExtension("x", "je:x:richMsg");
        String from = msg.getFrom();
        String id = msg.getPacketID();
        if (packetExtension instanceof SessionTextExt) {
            SessionTextExt sessionTextExt = ((SessionTextExt) packetExtension);
            msg.setBody(sessionTextExt.getContent());
            String body = msg.getBody();
			if (MessageHelper.getHelperInstance(mService).isMessagePacketIdExist(msg.getPacketID())) {
				JeLog.d(TAG, "ingore repeated textmessage, pktID: " + msg.getPacketID());
				return;
			}
            // do parse simley
            if (msg.isSmiley()) {
                body = Utils.parserSimleyMsg(mService, body);
            }
            TextMessage txtmsg = new TextMessage(id);

            txtmsg.setParticipant(from);
            txtmsg.setBody(body);
            txtmsg.setTimeStamp(msg.getStamp());
            txtmsg.setLocal(false);
            txtmsg.setDirection(msg.getDirection());
            if (msg.getDirection() == Constant.SYN_MESSAGE) {
                txtmsg.setSendState(3);
            }
            txtmsg.setError(false);
            txtmsg.setSenderId(null);
            txtmsg.setSenderName(null);

            // if current chat is not open and current msg is not my msg, we
            // should notify
            if ((mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat.equals(mParticipant))
                    || msg.isLocal()) {
                if (mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat.equals(from)) {
                    try {
                        ((CoreService) mService).mRichMessageManager.handleMessageStateById(from);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                txtmsg.setUnread(!msg.isProcessed());
                UnreadHelper.getHelperInstance(mService).updateUnRead(from, msg.isProcessed() ? 0 : 1);
            }

            saveMessage(txtmsg);
            if (isRefreshUI) {
                mSessionManager.handleIncommingMessage(msg);
                fireRecvListeners(txtmsg);
            }
        }
    }

    /**
     * Follows the same path as the two-argument version, using an extension Smack has already
     * parsed. The difference is that msg's body is left as it is and the session manager gets the
     * extension through handleSessionTextRecv.
     */
    public void handleSessionMessage(final Message msg, final SessionTextExt sessionTextExt, final boolean isRefreshUI) {
        String from = msg.getFrom();
        String id = msg.getPacketID();
        String body = sessionTextExt.getContent();
		if (MessageHelper.getHelperInstance(mService).isMessagePacketIdExist(msg.getPacketID())) {
			JeLog.d(TAG, "ingore repeated textmessage, pktID: " + msg.getPacketID());
			return;
		}
        // do parse simley
        if (msg.isSmiley()) {
            body = Utils.parserSimleyMsg(mService, body);
        }
        TextMessage txtmsg = new TextMessage(id);

        txtmsg.setParticipant(from);
        txtmsg.setBody(body);
        txtmsg.setTimeStamp(msg.getStamp());
        txtmsg.setLocal(false);
        txtmsg.setDirection(msg.getDirection());
        if (msg.getDirection() == Constant.SYN_MESSAGE) {
            txtmsg.setSendState(3);
        }
        txtmsg.setError(false);
        txtmsg.setSenderId(null);
        txtmsg.setSenderName(null);

        // if current chat is not open and current msg is not my msg, we
        // should notify
        if ((mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat.equals(mParticipant))
                || msg.isLocal()) {
            if (mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat.equals(from)) {
                try {
                    ((CoreService) mService).mRichMessageManager.handleMessageStateById(from);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            txtmsg.setUnread(!msg.isProcessed());
            UnreadHelper.getHelperInstance(mService).updateUnRead(from, msg.isProcessed() ? 0 : 1);
        }

        saveMessage(txtmsg);
        if (isRefreshUI) {
            mSessionManager.handleSessionTextRecv(msg, sessionTextExt);
            fireRecvListeners(txtmsg);
        }
    }

    /**
     * Builds a SystemMessage for notify messages, skipping any whose packet id already exists as a
     * bid in BaseMessageHelper.
     */
    public void handleSystemMessage(final Message msg, final boolean isRefreshUI) {
        if (BaseMessageHelper.getHelperInstance(mService).isBidExist(msg.getPacketID())) {
            return;
        }
        
        PacketExtension messageStateEvent = msg.getExtension("jeEvent",
                "http://ejiahe.com/eim/jemessage/state");
        // A jemessage state event supplies the request and show-in-recent flags; without one, the
        // flags keep whatever msg already held.
        if (messageStateEvent != null) {
            MessageStateEvent event = (MessageStateEvent) msg.getExtension("jeEvent",
                    "http://ejiahe.com/eim/jemessage/state");
            msg.setRequest(event.isRequest());
            msg.setShowInRecent(event.isShowInRecent());
        }

        SystemMessage message = new SystemMessage(msg.getPacketID());
        message.setGroupJid(msg.getFrom());
        message.setBody(msg.getBody());
        message.setTimeStamp(msg.getStamp());
        message.setReceiver(msg.getTo());
        message.setSender(msg.getFrom());
        if (Utils.isRemind(mService, msg.getBody(), StringUtils.parseBareAddress(mConnection.getUser()))) {
            message.setRemindMe(true);
            PrefUtils.saveRemindMeIdToPreferece(mService, StringUtils.parseBareAddress(msg.getFrom()), msg.getPacketID());
        }
        // Show-in-recent messages create a reminder session when the sender has none; otherwise
        // they refresh that session's last message.
        if (msg.isShowInRecent() && !SessionHelper.getHelperInstance(mService).isSessionExist(msg.getFrom())) {
            ((CoreService) mService).mSessionManager.createRemindSession(message);
        } else if (msg.isShowInRecent()) {
            SessionHelper.getHelperInstance(mService).updateLastMsg(message);
        }
        // Unknown conference rooms are fetched. For every other sender, the session's participant
        // name is refreshed from the room name stored in ChatRoomHelper.
        if (msg.getFrom().contains("@jeconference")
                && !ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(msg.getFrom())) {
            try {
                ((CoreService) mService).mChatRoomManager.getChatRoomByJid(msg.getFrom());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            String sessionName = ChatRoomHelper.getHelperInstance(mService).getChatRoomNameByJid(msg.getFrom());
            SessionHelper.getHelperInstance(mService).updateParticipantName(msg.getFrom(), sessionName);
        }

        // Unread counting skips the open chat. Live messages (isRefreshUI true) count as unread
        // only when they are requests; the others follow the processed flag.
        if (!(mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat.equals(msg.getFrom()))) {
            if (isRefreshUI) {
                message.setUnread(msg.isRequest());
                UnreadHelper.getHelperInstance(mService).updateUnRead(msg.getFrom(), msg.isRequest() ? 1 : 0);
            } else {
                message.setUnread(!msg.isProcessed());
                UnreadHelper.getHelperInstance(mService).updateUnRead(msg.getFrom(), msg.isProcessed() ? 0 : 1);
            }
        }
        // Stored in both tables without a shared transaction, then announced: conference senders
        // go through the chat room manager, and others through the offline transfer manager's
        // transfer for the sender.
        BaseMessageHelper.getHelperInstance(mService).addMessage(message, message.getSender());
        SystemMessageHelper.getHelperInstance(mService).addMessage(message);

        if (msg.getFrom().contains("@jeconference")) {
            ((CoreService) mService).mChatRoomManager.fireSystemMessageListeners(message);
        } else {
            try {
                ((CoreService) mService).mOfflineTransferManager.getTransfer(msg.getFrom()).fireSystemMessageListeners(
                        message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
