/*
 * Serves one XMPP conversation as a remote IChat binder. It sends text with a receipt request,
 * stores every handled message in the local database and tells registered remote listeners of each
 * change. Outgoing messages wait in a map keyed by packet id. Each call of wakeMsgQueue resends,
 * times out or drops the head of that queue, and the adapter's message thread is woken after each
 * send and each receipt. Incoming packets reach MyMessageListener, which routes them by extension
 * to handlers for plain, group, broadcast, push, session and system messages; each handler skips
 * packet ids it has already stored, adjusts unread counts, saves and then notifies. A sent
 * message's state goes to 1 when queued, 2 when smack reports it sent, 3 when a receipt arrives
 * and 4 when it times out.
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
 * Its public IChat methods are reached through the binder, so they can run on binder threads at
 * the same time as the smack listener threads; the synchronized methods and blocks below share
 * this instance's lock for that reason.
 */
public class ChatManager extends IChat.Stub {
	private static final String TAG = ChatManager.class.getSimpleName();

	/**
	 * Woken after a send is queued and after a receipt, so that its thread can work the resend
	 * queue.
	 */
	private ChatManagerAdapter mChatMgrAdapter;

	private SessionManager mSessionManager;

	/**
	 * The smack chat this manager sends through; its message listener feeds every incoming and
	 * sent packet of the conversation into MyMessageListener.
	 */
	private final Chat mAdaptee;

	/**
	 * Bare jid of the other side, fixed at construction; delMessages and the open-chat tests of
	 * the session handlers key on it.
	 */
	private final String mParticipant;

	private Context mService;

	/**
	 * Holds whatever text the last setInputed call handed in, starting empty; nothing else in this
	 * class reads it.
	 */
	private String mInputed = "";

	/**
	 * Keyed by packet id (bid), and it holds only outgoing messages. Compound steps lock on this
	 * manager, then the map, always in that order.
	 */
	private Map<String, TextMessage> mMessageMap = Collections
			.synchronizedMap(new HashMap<String, TextMessage>());

	/**
	 * Sorted snapshot of the queue, rebuilt on each wakeMsgQueue call and used only there.
	 */
	private ArrayList<Map.Entry<String, TextMessage>> mMappingList;

	private XMPPConnection mConnection;

	/**
	 * RemoteCallbackList drops a listener by itself when its process dies, so a dead client never
	 * has to be unregistered here.
	 */
	private final RemoteCallbackList<IMessageListener> mMsgListeners = new RemoteCallbackList<IMessageListener>();

	public ChatManager(ChatManagerAdapter chatMgrAdapter, Context context,
			String user, Chat chat, XMPPConnection connection) {
		mChatMgrAdapter = chatMgrAdapter;
		mService = context;
		// The context must be the CoreService instance, or this cast throws; the session manager
		// is shared with every other chat.
		mSessionManager = ((CoreService) mService).mSessionManager;
		mAdaptee = chat;
		mAdaptee.addMessageListener(new MyMessageListener());
		// An incoming chat carries the sender's full jid; the conversation is with the bare one.
		mParticipant = StringUtils.parseBareAddress(chat.getParticipant());
		mConnection = connection;

		// Accept only receipt acknowledgements sent by the message service to this user
		PacketFilter mFilter = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Message) {
					Message message = (Message) packet;
					if (message.getTo().equals(mConnection.getUser())
							&& message.getFrom().equals(
									"jemessage." + mConnection.getServiceName())) {
						PacketExtension ext = message.getExtension("received",
								"urn:xmpp:receipts");
						if (ext != null)
							return true;
					}
				}
				return false;
			}
		};

		// Every ChatManager registers its own copy of this listener on the shared connection, so
		// each receipt reaches all of them; a manager whose map lacks the receipt id returns
		// without doing anything.
		mConnection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if (packet instanceof Message) {
					Message message = (Message) packet;
					MessageReceived recv = (MessageReceived) message
							.getExtension("received", "urn:xmpp:receipts");
					if (recv == null) {
						JeLog.d(
								TAG,
								"Please check filter error, xml: "
										+ message.toXML());
					} else {
						String recId = recv.getID();
						// Held across lookup, update and broadcast so that wakeMsgQueue cannot
						// time the same entry out between the map read and the state change.
						synchronized (ChatManager.this) {
							TextMessage txtmsg = mMessageMap.get(recId);
							if (txtmsg == null)
								return;
							// State 3 is set and written before the entry leaves the map, since
							// updateMessage only writes rows whose id is still queued; the entry
							// itself is removed on the next wakeMsgQueue pass.
							txtmsg.setSendState(3);
							updateMessage(txtmsg);
							fireAckedListeners(txtmsg);
							JeLog.d(TAG, "Recv ACK, notify finished, recId:" + recId + ", body:" + txtmsg.getBody());
						}
						// Called after the lock is released, so the woken thread can take this
						// manager's lock as soon as it runs wakeMsgQueue.
						mChatMgrAdapter.wakeMsgThread();
					}
				}
			}
		}, mFilter);

		// Starts each new manager with an empty resend queue; messages queued under an earlier
		// instance are not carried over.
		initMessages();
	}

	private void initMessages() {
		
		synchronized (mMessageMap) {
			mMessageMap.clear();
		}
	}
	
	/**
	 * Sends only while the connection is authenticated; otherwise the call does nothing, yet the
	 * caller still counts it as one attempt.
	 */
	public void sendQeueMsg(TextMessage e) {
		try {
			if (mConnection.isAuthenticated()) {
				mAdaptee.sendMessage(e.getSmackMessage());
			}			
		} catch (XMPPException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each call walks the whole queue to expire or drop entries, then makes at most one send
	 * attempt, for the entry whose key sorts lowest, so the queue moves one message at a time in
	 * key order.
	 */
	public void wakeMsgQueue() {
		long now;
		if (!mMessageMap.isEmpty()) {

			// Sort message list
			mMappingList = new ArrayList<Map.Entry<String, TextMessage>>(
					mMessageMap.entrySet());
			Collections.sort(mMappingList,
					new Comparator<Map.Entry<String, TextMessage>>() {
						@Override
						public int compare(
								Map.Entry<String, TextMessage> mapping1,
								Map.Entry<String, TextMessage> mapping2) {
							return mapping1.getKey().compareTo(mapping2.getKey());
						}
					});
			
			// One timestamp is taken for the whole pass, so every entry is judged against the same
			// instant.
			synchronized (ChatManager.this) {
				now = new Date().getTime();
				for (Map.Entry<String, TextMessage> mapping : mMappingList) {
					TextMessage e = mapping.getValue();
					// Only outgoing messages are ever put in the map by saveMessage; any other
					// direction is logged and left in place.
					if (e.getDirection() != Constant.SEND_MESSAGE) {
						Log.d(TAG, "Why has rec message in map, please check it.\n");
						continue;
					}

					// An acknowledged entry leaves the queue here, on the first pass after its
					// receipt.
					if (e.getSendState() == 3) {
						JeLog.d(TAG, "Message success , body:" + e.getBody());
						mMessageMap.remove(mapping.getKey());
						continue;
					}
					
					// On the first pass that sees an entry, its deadline is set to now plus 60 s
					// and nothing else happens to it in the loop; deadline minus 60 s is therefore
					// the moment it was first seen, which the send schedule below measures from.
					if (e.getExpendTime() == 0) {
						e.setExpendTime(now + 60 * 1000);
						continue;
					}					
					
					// Once the deadline has passed (for example an entry first seen at t = 0 times
					// out on any pass at t >= 60 s) it gets state 4 and leaves the queue, even if
					// not every send attempt was made.
					if (now - e.getExpendTime() >= 0) {
						JeLog.d(TAG, "Message timeout , body:" + e.getBody());
						e.setSendState(4);
						// Written before the removal below, because updateMessage skips any id no
						// longer in the map.
						updateMessage(e);
						mMessageMap.remove(mapping.getKey());
						fireSendTimeoutListeners(e);
					}
				}

				// The queue is sorted again because the loop may have removed its former head.
				if (!mMessageMap.isEmpty()) {
					
					// Sort message list
					mMappingList = new ArrayList<Map.Entry<String, TextMessage>>(
							mMessageMap.entrySet());
					Collections.sort(mMappingList,
							new Comparator<Map.Entry<String, TextMessage>>() {
								@Override
								public int compare(
										Map.Entry<String, TextMessage> mapping1,
										Map.Entry<String, TextMessage> mapping2) {
									return mapping1.getKey().compareTo(mapping2.getKey());
								}
							});
					
					// Only the lowest-keyed entry is tried, so a message behind it waits until the
					// head is acknowledged or times out.
					TextMessage e = mMappingList.get(0).getValue();
					// Schedule measured from first sight at t = 0: with 3 tries left it is sent at
					// once; with 2 left it is sent again once t >= 15 s; with 1 left, from t >= 30
					// s a connection error is raised once to force a reconnect, and the last send
					// waits until the connection is back and authenticated; at t = 60 s the loop
					// above times it out.
					if (e.getRemainSendCount() == 3) {
						sendQeueMsg(e);
						e.descRemainSendCount();
						JeLog.d(TAG, "First Send message: " + e.getBody());
					} else if (e.getRemainSendCount() == 2
							&& (now - (e.getExpendTime() - 60 * 1000) >= 15 * 1000)) {
						// 15s Send one time;
						sendQeueMsg(e);
						// The count drops only when a send is made, so the reconnect branch below
						// leaves it at 1 and the third send can still follow.
						e.descRemainSendCount();
						JeLog.d(TAG, "Second Send message after 15s: " + e.getBody());
					} else if (e.getRemainSendCount() == 1 && !e.getReconn()
							&& (now - (e.getExpendTime() - 60 * 1000) >= 30 * 1000)) {
						// Reconnect network
						e.setReconn(true);
						// The reconnect flag makes the connection error fire only once per
						// message, not on every pass after 30 s.
						JeLog.d(TAG, "Require to reconnect network in 30s for send message");
						// Reports the connection as broken on purpose, so that the connection
						// layer drops it and reconnects; the flag set above then lets the next
						// branch send once the session is authenticated again.
						XMPPConnectionHelper.notifyConnectionError(mConnection, new Exception("Failed to send TextMessage, because of no ack!"));
					} else if (e.getRemainSendCount() == 1 && e.getReconn() && mConnection.isConnected() && mConnection.isAuthenticated()) {
						// Third Send message
						sendQeueMsg(e);
						e.descRemainSendCount();
						JeLog.d(TAG, "Send message after reconnect network success.");
					} else if (e.getRemainSendCount() == 1 
							&& (now - (e.getExpendTime() - 60 * 1000) >= 34 * 1000)) {
						// From 34 s on, without a reconnect the message is only logged here, and
						// the loop above times it out at 60 s.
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
	 * Builds the chat packet and hands it to handleSendingMessage, which queues it; nothing is put
	 * on the wire until wakeMsgQueue picks it up.
	 */
	@Override
	public void sendMessage(String text) throws RemoteException {
		String participant = mParticipant;
		// Always addressed to the bare participant, so the server chooses which of the peer's
		// resources receives it.
		Message message = new Message(participant, Message.Type.chat);
		message.setFrom(mConnection.getUser());
		message.setBody(text);
		// The stamp is the local clock shifted by the stored time offset, so that stamps line up
		// with server time.
		message.setStamp(new Date(new Date().getTime()
				+ PrefUtils.getTimeOffset(mService)));

		// Asks the peer side to send a receipt; that receipt is what the connection listener turns
		// into state 3.
		MessageReceipts receipts = new MessageReceipts();
		message.addExtension(receipts);
		handleSendingMessage(mParticipant, message);
	}

	/**
	 * Null listeners are ignored; RemoteCallbackList matches a listener by its binder, so
	 * registering the same one twice keeps a single entry.
	 */
	@Override
	public void addMessageListener(IMessageListener listen) {
		if (listen != null)
			mMsgListeners.register(listen);
	}

	@Override
	public void removeMessageListener(IMessageListener listen) {
		if (listen != null)
			mMsgListeners.unregister(listen);
	}

	/**
	 * After kill, the list refuses any further register call, so this belongs only to shutting the
	 * manager down.
	 */
	public void killAllListeners() {
		mMsgListeners.kill();
	}

	/**
	 * Receives every packet smack delivers to this chat, plus callbacks for sending, sent and rich
	 * messages.
	 */
	private class MyMessageListener implements MessageListener {

		@Override
		public void processMessage(Chat chat, Message message,
				boolean isRefreshUI) {

			// Every extension is looked up before any is acted on; the if-chain below decides
			// which one wins.
			PacketExtension conferenceEvent = message.getExtension("jeEvent",
					"http://ejiahe.com/eim/conference");
			PacketExtension ctiEvent = message.getExtension("jeEvent",
					"http://ejiahe.com/eim/cti");
			PacketExtension notifyEvent = message.getExtension("event",
					"http://ejiahe.com/eim/event");
			PacketExtension nonTextExtension = message.getExtension("x",
					"non-textmessage-temp:x:non-textmessage");
			PacketExtension richMessage = message.getExtension("x",
					"je:x:richMsg");
			PacketExtension fileSystemEvent = message.getExtension("jeEvent",
					"http://ejiahe.com/eim/filesystem");
			PacketExtension customizeEvent = message.getExtension("jeEvent",
					"http://ejiahe.com/eim/client/windows/customizeEvent");
			PacketExtension publicAccountEvent = message.getExtension("jeEvent",
					"http://ejiahe.com/eim/public");

			// The first extension found in this order decides the handling; for example a packet
			// with both a rich-message and a public-account extension goes only to
			// handleSessionMessage, and the plain-body branch runs only when none of them is
			// present.
			if (conferenceEvent != null) {
				// Conference Notify
				JeLog.d(TAG, "ignore conference notify messages");
			} else if (ctiEvent != null) {
				// Conference CTI
				JeLog.d(TAG, "ignore conference cti messages "
						+ message.isNeedResponse());
			} else if (notifyEvent != null) {
				// Event Notify
				JeLog.d(TAG, "ignore event messages");
			} else if (nonTextExtension != null) {
				// Non-text
				JeLog.d(TAG, "ignore x messages for non-text");
			} else if (richMessage != null) {
				// Session Message
				handleSessionMessage(message, true);
			} else if (fileSystemEvent != null) {
				JeLog.d(TAG, "ignore offline file event");
			} else if (customizeEvent != null) {
				JeLog.d(TAG, "ignore offline file event from PC");
			} else if (publicAccountEvent != null) {
				JeLog.d(TAG, "message from publicAccount");
				handleRecvPushMessage(message, isRefreshUI);
			} else if (message.getBody() != null) {
				// The participant starts as the chat's bare jid; for a copy of our own message it
				// is replaced by the recipient taken from the packet.
				String participant = StringUtils.parseBareAddress(chat
						.getParticipant());

				String resource = StringUtils.parseResource(message.getFrom());
				String from = StringUtils.parseBareAddress(message.getFrom());

				// Both tests mark a message whose bare sender is our own jid as a local sync copy,
				// whether it came from this resource or another, so in practice any message we
				// sent is filed under its recipient.
				if (from.equals(StringUtils.parseBareAddress(mConnection
						.getUser()))
						&& resource.equals(StringUtils
								.parseResource(mConnection.getUser()))) {
					message.setIsLocal(true);
					message.setDirection(Constant.SYN_MESSAGE);
					participant = message.getTo();
				}
				if (from.equals(StringUtils.parseBareAddress(mConnection
						.getUser()))
						&& !resource.equals(StringUtils.parseResource(mConnection
								.getUser()))
				 ) {
					message.setIsLocal(true);
					message.setDirection(Constant.SYN_MESSAGE);
					participant = message.getTo();
				}

				// Broadcasts and notify messages take their own paths; only ordinary text goes
				// through the session manager lock.
				if (message.getTextMsgType() == 2) {
					handleRecvBroadcastMessage(participant, message, isRefreshUI);
				} else if (message.isNotifyMsg()) {
					handleSystemMessage(message, isRefreshUI);
				} else {
					// At login the archive's copy of a message that also came live is handled on
					// another thread; under the session manager's lock the later copy finds the
					// first one stored.
					synchronized (mSessionManager) {
						handleRecvMessage(participant, message, isRefreshUI);
					}
				}

			}
		}

		@Override
		public void processSendingMessage(Chat chat, Message message) {
			JeLog.d(TAG, "processSendingMessage: " + message.toXML());
		}

		@Override
		public void processSentMessage(Chat chat, Message message) {
			// Smack calls this after the packet is written; the same packet id keys the queue, so
			// the queued entry moves to state 2 and stays queued until a receipt or the timeout
			// removes it.
			String id = message.getPacketID();
			synchronized (ChatManager.this) {
				TextMessage txtmsg = mMessageMap.get(id);
				if (txtmsg == null) {
					JeLog.d(TAG, "Recv a sent message, but can't find in message queue");
				} else {
					txtmsg.setSendState(2);
					updateMessage(txtmsg);
					fireSentListeners(txtmsg);
				}
			}
		}

		@Override
		public void processRichMessage(Chat chat, Message message,
				SessionTextExt ext, boolean isRefreshUI) {
			handleSessionMessage(message, ext, isRefreshUI);
		}
	}

	@Override
	public String getInputed() {
		return mInputed;
	}

	@Override
	public void setInputed(String text) {
		mInputed = text;
	}

	/**
	 * The queue is cleared first so that wakeMsgQueue stops resending these messages, then both
	 * message tables drop every row for the participant.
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
	 * Removes a single id from the queue and from both tables; the id is ignored where it is not
	 * present.
	 */
	@Override
	public synchronized void delMessageById(String bid, String participant) {
		synchronized (mMessageMap) {
			mMessageMap.remove(bid);
		}
		MessageHelper.getHelperInstance(mService).delMessagesByMessageId(bid);
		BaseMessageHelper.getHelperInstance(mService).delMessagesByMessageId(bid, participant);
	}

	/**
	 * Outgoing messages join the resend queue before the database write, so the queue entry exists
	 * even if the write fails.
	 */
	synchronized void saveMessage(TextMessage txtmsg) {
		if (txtmsg.getDirection() == Constant.SEND_MESSAGE) {
			mMessageMap.put(txtmsg.getBid(), txtmsg);
		}
		SQLiteDatabase db = UserDataProvider.getHelperInstance(mService).getWritableDatabase();
		try {
			// Both table inserts share one transaction: if either throws, setTransactionSuccessful
			// is skipped and endTransaction rolls back both, and the exception is only printed.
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
	 * Writes the message row and, when the message is also the participant's latest session entry,
	 * the session's send state; state 4 maps to session state 3 and state 3 to session state 2.
	 */
	synchronized void updateMessage(TextMessage txtmsg) {
		String id = txtmsg.getBid();
		// Ids no longer queued are only logged, so any state change has to be written before the
		// entry leaves the map.
		if (mMessageMap.containsKey(id)) {
			MessageHelper.getHelperInstance(mService).updateMessage(txtmsg);
			if (txtmsg.getSendState() == 4) {
				String participant = txtmsg.getParticipant();
				if (id.equals(SessionHelper.getHelperInstance(
						mService).getSessionId(participant))) {
					SessionHelper.getHelperInstance(mService)
							.updateSendState(participant, 3);
				}
			} else if (txtmsg.getSendState() == 3) {
				String participant = txtmsg.getParticipant();
				if (id.equals(SessionHelper.getHelperInstance(
						mService).getSessionId(participant))) {
					SessionHelper.getHelperInstance(mService).updateSendState(
							participant, 2);
				}
			}
			
		} else {
			JeLog.d(TAG, "updateMessage not containsKey " + id);
		}
	}

	/**
	 * Synchronized because RemoteCallbackList allows one broadcast at a time; a second
	 * beginBroadcast before finishBroadcast would throw.
	 */
	synchronized void fireSendingListeners(TextMessage txtmsg) {
		// Each beginBroadcast must be matched by finishBroadcast, which is why a listener's
		// RemoteException is caught inside the loop and not allowed to escape.
		int N = mMsgListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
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

	synchronized void fireSentListeners(TextMessage txtmsg) {
		int N = mMsgListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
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

	synchronized void fireAckedListeners(TextMessage txtmsg) {
		int N = mMsgListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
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

	synchronized void fireSendTimeoutListeners(TextMessage txtmsg) {
		int N = mMsgListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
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

	synchronized void fireRecvListeners(TextMessage txtmsg) {
		int N = mMsgListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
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
	 * Turns an outgoing packet into a TextMessage in state 1, stores and queues it, updates the
	 * session, wakes the sender thread and tells listeners it is sending.
	 */
	private void handleSendingMessage(String participant, Message message) {
		String id = message.getPacketID();
		String fullparticipant = message.getTo();

		String body = message.getBody();
		Date stamp = message.getStamp();

		// The packet id becomes the message id, so receipt ids and sent-packet ids can find it in
		// the queue later.
		TextMessage txtmsg = new TextMessage(id);
		txtmsg.setParticipant(participant);
		txtmsg.setSenderId(fullparticipant);
		txtmsg.setBody(body);
		txtmsg.setTimeStamp(stamp);
		txtmsg.setLocal(true);
		txtmsg.setDirection(Constant.SEND_MESSAGE);
		txtmsg.setError(false);
		txtmsg.setSendState(1);
		txtmsg.setSmackMessage(message);

		// Saved before the thread is woken, so wakeMsgQueue already finds the entry in the map.
		saveMessage(txtmsg);

		mSessionManager.handleTextMessageSend(message);
		mChatMgrAdapter.wakeMsgThread();
		fireSendingListeners(txtmsg);
	}

	/**
	 * Stores one received or synced text message and updates its group, unread and session state,
	 * running under the session manager lock.
	 */
	private void handleRecvMessage(String participant, Message message,
			boolean isRefreshUI) {
		// Duplicate packet ids are dropped before anything is stored, so a message that arrives
		// both live and from the archive is kept once.
		if (MessageHelper.getHelperInstance(mService).isMessagePacketIdExist(
				message.getPacketID())) {
			JeLog.d(TAG,
					"ingore repeated textmessage, pktID: "
							+ message.getPacketID());
			return;
		}

		String id = message.getPacketID();
		String body = message.getBody();
		// 对smiley进行处理
		if (message.isSmiley()) {
			body = Utils.parserSimleyMsg(mService, body);
		}

		TextMessage txtmsg = new TextMessage(id);
		txtmsg.setParticipant(participant);
		txtmsg.setBody(body);
		txtmsg.setTimeStamp(message.getStamp());
		txtmsg.setLocal(message.isLocal());
		txtmsg.setDirection(message.getDirection());
		
		// A sync copy of our own message counts as already acknowledged, so it gets state 3.
		if (message.getDirection() == Constant.SYN_MESSAGE) {
			txtmsg.setSendState(3);
		}
		txtmsg.setError(false);
		String from = message.getFrom();
		// For group messages only received ones are checked for mentioning our own jid, and a hit
		// is stored both on the message and in the preferences keyed by the group.
		if (from.contains("@jeconference.")) {
			// 消息来自群组聊天
			if (message.getDirection() == Constant.RECV_MESSAGE) {
				if (Utils.isRemind(mService, message.getBody(),
						StringUtils.parseBareAddress(mConnection.getUser()))) {
					message.setRemindMe(true);
					txtmsg.setRemindMe(true);
					PrefUtils
							.saveRemindMeIdToPreferece(
									mService,
									StringUtils.parseBareAddress(from),
									message.getPacketID());
				}
			}

			// In a group sender address the resource part holds the member's jid, so its bare form
			// is the sender id used for the name lookup and the vcard subscription.
			String senderId = StringUtils.parseBareAddress(StringUtils.parseResource(from));
			txtmsg.setSenderId(senderId);
			
			String senderName = VcardHelper.getHelperInstance(mService).getNickNameByJid(senderId);			
			if (!TextUtils.isEmpty(senderName)) {
				txtmsg.setSenderName(senderName);
			} else {
				txtmsg.setSenderName(StringUtils.parseName(senderId));
			}

		} else {
			// 消息来自单聊
			txtmsg.setSenderId(null);
			txtmsg.setSenderName(null);
		}

		// When the participant's chat is open, the message state is passed to the rich message
		// manager and no unread count is added; local sync copies change neither; any other
		// message adds 1 unread unless it was already processed.
		if ((mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat
				.equals(participant)) || message.isLocal()) {
			if (mSessionManager.mCurrOpenChat != null
					&& mSessionManager.mCurrOpenChat.equals(participant)) {
				try {
					((CoreService) mService).mRichMessageManager
							.handleMessageStateById(participant);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		} else {
			txtmsg.setUnread(!message.isProcessed());
			UnreadHelper.getHelperInstance(mService).updateUnRead(participant,
					message.isProcessed() ? 0 : 1);
		}

		// Saved after the unread flag is set, so the stored row carries it.
		saveMessage(txtmsg);

		// Without a UI refresh the message is only stored; the session, listeners and vcard
		// subscription are left alone.
		if (isRefreshUI) {
			mSessionManager.handleIncommingMessage(message);
			fireRecvListeners(txtmsg);
			try {
				((CoreService) mService).mVcardManager
						.subScribeVCard(from.contains("@jeconference.") ? StringUtils
								.parseBareAddress(StringUtils.parseResource(from)) : StringUtils
								.parseBareAddress(message.getFrom()));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// A group whose room is not stored yet is asked for through the chat room manager, so the
		// room record follows its first message.
		if (participant.contains("@jeconference")) {
			if (!ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(
					participant)) {
				try {
					((CoreService) mService).mChatRoomManager
							.getChatRoomByJid(participant);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Broadcast bodies are stored with the send time appended and are always notified to the
	 * session, even without a UI refresh.
	 */
	private void handleRecvBroadcastMessage(String participant,
			Message message, boolean isRefreshUI) {
		// Sync copies of broadcasts are not stored at all.
		if (message.getDirection() == Constant.SYN_MESSAGE) {
			JeLog.d(TAG, "ingore Broadcast body");
			return;
		}
		
		String id = message.getPacketID();
		String body = message.getBody();
		// Created per call, since SimpleDateFormat is not thread-safe; the fixed pattern gives
		// year/month/day and 24-hour time.
		DateFormat mSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.ENGLISH);

		TextMessage txtmsg = new TextMessage(id);
		txtmsg.setParticipant(participant);
		// The localized label and the formatted notice time follow the body on a new line.
		txtmsg.setBody(body
				+ "\n"
				+ mService.getResources().getString(
						R.string.send_broadcast_time)
				+ mSecondFormat.format(message.getNoticeTime()));
		txtmsg.setTimeStamp(message.getStamp());
		txtmsg.setLocal(message.isLocal());
		txtmsg.setDirection(message.getDirection());
		
		txtmsg.setError(false);

		txtmsg.setSenderId(null);
		txtmsg.setSenderName(null);

		saveMessage(txtmsg);

		// Unlike the plain text path, the session is updated even when no UI refresh is asked for.
		mSessionManager.handleIncommingMessage(message);
		if (isRefreshUI) {
			fireRecvListeners(txtmsg);
		}
	}

	/**
	 * Handles a public-account push; the stored participant is the sender address exactly as the
	 * packet gives it.
	 */
	public void handleRecvPushMessage(Message message, boolean isRefreshUI) {
		PacketExtension publicAccountEvent = message.getExtension("jeEvent",
				"http://ejiahe.com/eim/public");
		String body = message.getBody();

		// Unlike the plain text path, the address is not reduced to its bare form here.
		String participant = message.getFrom();
		String id = message.getPacketID();
		// Only an extension parsed as PushMessageEvent is handled; anything else returns before
		// any state changes.
		if (publicAccountEvent instanceof PushMessageEvent) {
			PushMessageEvent pushEvent = (PushMessageEvent) publicAccountEvent;
			// An empty body falls back to the event content, and the packet's body is replaced so
			// later readers see the same text.
			String temp = TextUtils.isEmpty(message.getBody()) ? pushEvent
					.getContent() : message.getBody();
			message.setBody(temp);
			body = message.getBody();
		} else {
			return;
		}

		// Checked after the body is filled in but before anything is stored, so a repeated push
		// changes no state.
		if (MessageHelper.getHelperInstance(mService).isMessagePacketIdExist(
				message.getPacketID())) {
			JeLog.d(TAG,
					"ingore repeated textmessage, pktID: "
							+ message.getPacketID());
			return;
		}
		// 对smiley进行处理
		if (message.isSmiley()) {
			body = Utils.parserSimleyMsg(mService, body);
		}

		TextMessage txtmsg = new TextMessage(id);
		txtmsg.setParticipant(participant);
		txtmsg.setBody(body);
		txtmsg.setTimeStamp(message.getStamp());
		txtmsg.setLocal(false);
		txtmsg.setDirection(message.getDirection());
		
		if (message.getDirection() == Constant.SYN_MESSAGE) {
			txtmsg.setSendState(3);
		}
		txtmsg.setError(false);

		txtmsg.setSenderId(null);
		txtmsg.setSenderName(null);

		if ((mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat
				.equals(participant)) || message.isLocal()) {
			if (mSessionManager.mCurrOpenChat != null
					&& mSessionManager.mCurrOpenChat.equals(participant)) {
				try {
					((CoreService) mService).mRichMessageManager
							.handleMessageStateById(participant);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		} else {
			txtmsg.setUnread(!message.isProcessed());
			UnreadHelper.getHelperInstance(mService).updateUnRead(participant,
					message.isProcessed() ? 0 : 1);
		}

		saveMessage(txtmsg);

		if (isRefreshUI) {
			mSessionManager.handleIncommingMessage(message);
			fireRecvListeners(txtmsg);
		}

	}
	
	/**
	 * Handles a rich session message found by the message listener; the extension's content
	 * replaces the packet body before it is stored.
	 */
	public void handleSessionMessage(Message message, boolean isRefreshUI) {
		PacketExtension richMessage = message.getExtension("x", "je:x:richMsg");
		String participant = message.getFrom();
		String id = message.getPacketID();
		if (richMessage instanceof SessionTextExt) {
			SessionTextExt sessionExt = (SessionTextExt) richMessage;
			message.setBody(sessionExt.getContent());
			String body = message.getBody();

			if (MessageHelper.getHelperInstance(mService).isMessagePacketIdExist(
					message.getPacketID())) {
				JeLog.d(TAG,
						"ingore repeated textmessage, pktID: "
								+ message.getPacketID());
				return;
			}

			// 对smiley进行处理
			if (message.isSmiley()) {
				body = Utils.parserSimleyMsg(mService, body);
			}

			TextMessage txtmsg = new TextMessage(id);
			txtmsg.setParticipant(participant);
			txtmsg.setBody(body);
			txtmsg.setTimeStamp(message.getStamp());
			txtmsg.setLocal(false);
			txtmsg.setDirection(message.getDirection());
			
			if (message.getDirection() == Constant.SYN_MESSAGE) {
				txtmsg.setSendState(3);
			}
			txtmsg.setError(false);
			// 消息来自单聊

			txtmsg.setSenderId(null);
			txtmsg.setSenderName(null);

			// Whether the chat counts as open is tested against this manager's participant, while
			// the state hand-off below tests the sender address.
			if ((mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat
					.equals(mParticipant)) || message.isLocal()) {
				if (mSessionManager.mCurrOpenChat != null
						&& mSessionManager.mCurrOpenChat.equals(participant)) {
					try {
						((CoreService) mService).mRichMessageManager
								.handleMessageStateById(participant);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			} else {
				txtmsg.setUnread(!message.isProcessed());
				UnreadHelper
						.getHelperInstance(mService)
						.updateUnRead(
								participant,
								message.isProcessed() ? 0 : 1);
			}

			saveMessage(txtmsg);

			if (isRefreshUI) {
				mSessionManager.handleIncommingMessage(message);
				fireRecvListeners(txtmsg);
			}
		}

	}

	/**
	 * Same flow as the other handleSessionMessage, but it takes the extension already parsed by
	 * smack and tells the session manager through handleSessionTextRecv.
	 */
	public void handleSessionMessage(Message message, SessionTextExt ext,
			boolean isRefreshUI) {
		String participant = message.getFrom();
		String id = message.getPacketID();
		String body = ext.getContent();
		SessionTextExt sessionExt = ext;

		if (MessageHelper.getHelperInstance(mService).isMessagePacketIdExist(
				message.getPacketID())) {
			JeLog.d(TAG,
					"ingore repeated textmessage, pktID: "
							+ message.getPacketID());
			return;
		}

		// 对smiley进行处理
		if (message.isSmiley()) {
			body = Utils.parserSimleyMsg(mService, body);
		}

		TextMessage txtmsg = new TextMessage(id);
		txtmsg.setParticipant(participant);
		txtmsg.setBody(body);
		txtmsg.setTimeStamp(message.getStamp());
		txtmsg.setLocal(false);
		txtmsg.setDirection(message.getDirection());
		
		if (message.getDirection() == Constant.SYN_MESSAGE) {
			txtmsg.setSendState(3);
		}
		txtmsg.setError(false);
		// 消息来自单聊

		txtmsg.setSenderId(null);
		txtmsg.setSenderName(null);

		if ((mSessionManager.mCurrOpenChat != null && mSessionManager.mCurrOpenChat
				.equals(mParticipant)) || message.isLocal()) {
			if (mSessionManager.mCurrOpenChat != null
					&& mSessionManager.mCurrOpenChat.equals(participant)) {
				try {
					((CoreService) mService).mRichMessageManager
							.handleMessageStateById(participant);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		} else {
			txtmsg.setUnread(!message.isProcessed());
			UnreadHelper.getHelperInstance(mService).updateUnRead(participant,
					message.isProcessed() ? 0 : 1);
		}

		saveMessage(txtmsg);

		if (isRefreshUI) {
			// The extension goes along with the packet, so the session manager can read its fields
			// directly.
			mSessionManager.handleSessionTextRecv(message, sessionExt);
			fireRecvListeners(txtmsg);
		}

	}

	/**
	 * Stores a notify message as a system message in the base and system tables, updates the
	 * recent session and unread count, then hands it to the group or offline-transfer listeners.
	 */
	public void handleSystemMessage(Message message, boolean isRefreshUI) {
		// 如果已经收过，忽略
		if (BaseMessageHelper.getHelperInstance(mService).isBidExist(
				message.getPacketID())) {
			return;
		}
		
		
		// The optional state extension decides whether this is a request and whether it appears in
		// the recent list; without it, both flags keep the values the packet already had.
		if(message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state")!=null){
			MessageStateEvent messageStateEvent = (MessageStateEvent) message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage/state");
			message.setRequest( messageStateEvent.isRequest());
			message.setShowInRecent(messageStateEvent.isShowInRecent());
		} 

		SystemMessage systemMessage = new SystemMessage(message.getPacketID());
		systemMessage.setGroupJid(message.getFrom());
		systemMessage.setBody(message.getBody());
		systemMessage.setTimeStamp(message.getStamp());
		systemMessage.setReceiver(message.getTo());
		systemMessage.setSender(message.getFrom());

		/**
		 * 收到的系统消息需要提醒自己时，保存“提醒我”的标记
		 */
		if (Utils.isRemind(mService, message.getBody(),
				StringUtils.parseBareAddress(mConnection.getUser()))) {
			systemMessage.setRemindMe(true);
			PrefUtils.saveRemindMeIdToPreferece(mService,
					StringUtils.parseBareAddress(message.getFrom()),
					message.getPacketID());
		}
		
		//会话不存在的话，创建session
		if(message.isShowInRecent()&&!SessionHelper.getHelperInstance(mService).isSessionExist(message.getFrom())){
			((CoreService) mService).mSessionManager.createRemindSession(systemMessage);
		}else if(message.isShowInRecent()){
			// Shown-in-recent messages either create a remind session or update the latest message
			// of the existing one.
			SessionHelper.getHelperInstance(mService).updateLastMsg(systemMessage);
		}
		// The session name is refreshed from the stored room when the sender is not a group or its
		// room is known; otherwise the room is requested first.
		if (!message.getFrom().contains("@jeconference")
				|| ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(
						message.getFrom())) {
			String name = ChatRoomHelper.getHelperInstance(mService)
					.getChatRoomNameByJid(message.getFrom());
			SessionHelper.getHelperInstance(mService).updateParticipantName(
					message.getFrom(), name);
		} else {
			try {
				((CoreService) mService).mChatRoomManager
						.getChatRoomByJid(message.getFrom());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// 更新未读状态
		if ((mSessionManager.mCurrOpenChat == null || !mSessionManager.mCurrOpenChat
				.equals(message.getFrom()))) {
			// A live message is unread only when it is a request; a replayed one is unread unless
			// it was already processed. In either case nothing changes while the sender's chat is
			// open.
			if (isRefreshUI) {
				systemMessage.setUnread(message.isRequest());
				UnreadHelper.getHelperInstance(mService).updateUnRead(
						message.getFrom(),
						message.isRequest() ? 1 : 0);
			} else {
				systemMessage.setUnread(!message.isProcessed());
				UnreadHelper.getHelperInstance(mService).updateUnRead(
						message.getFrom(),
						message.isProcessed() ? 0 : 1);
			}
		}
		// Both tables are written without a transaction, unlike saveMessage.
		BaseMessageHelper.getHelperInstance(mService).addMessage(systemMessage, systemMessage.getSender());
		SystemMessageHelper.getHelperInstance(mService).addMessage(
				systemMessage);
		// Group system messages go to the chat room manager's listeners, and all others to the
		// transfer kept for the sender.
		if (message.getFrom().contains("@jeconference")) {
			((CoreService) mService).mChatRoomManager
					.fireSystemMessageListeners(systemMessage);
		} else {
			try {
				((CoreService) mService).mOfflineTransferManager.getTransfer(
						message.getFrom()).fireSystemMessageListeners(
						systemMessage);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

}
