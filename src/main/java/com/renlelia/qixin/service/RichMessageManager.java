/*
 * Connects the XMPP connection to the app's message stores for rich messages and archive events.
 * The constructor registers one filtered packet listener. Chat messages that carry the
 * rich-message extension are split into their text, file, image, voice and news parts, and each
 * part goes to the matching manager held by the CoreService. Event messages delete archived
 * entries from the local stores and then notify remote listeners. Outbound, the class sends
 * message-state events to the jemessage service, asks that service to delete archive entries, and
 * pulls missed notifications sorted by stamp. While offline, state ids wait in mProcessedIds until
 * handleMessageState() flushes them.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.pktextension.DeleteArchiveEvent;
import com.renlelia.qixin.pktextension.DeleteArchiveMessageQuery;
import com.renlelia.qixin.pktextension.MessageStateEvent;
import com.renlelia.qixin.pktextension.PullNotificationMsg;
import com.renlelia.qixin.pktextension.RichMessageExt;
import com.renlelia.qixin.pktextension.SessionFileExt;
import com.renlelia.qixin.pktextension.SessionImageExt;
import com.renlelia.qixin.pktextension.SessionNewsExt;
import com.renlelia.qixin.pktextension.SessionTextExt;
import com.renlelia.qixin.pktextension.SessionVoiceExt;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.NewsHelper;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.service.aidl.IRichMessageListener;
import com.renlelia.qixin.service.aidl.IRichMessageManager;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Acts as the binder stub for IRichMessageManager, so remote callers reach its public overrides on
 * binder threads.
 */
public class RichMessageManager extends IRichMessageManager.Stub {
    private static final String TAG = RichMessageManager.class.getSimpleName();
    /**
     * Every send uses this connection, and its service name builds the address
     * jemessage.<serviceName>.
     */
    private XMPPConnection mConnection;
    /**
     * Cast to CoreService wherever managers or the session lock are needed, so it must be that
     * service.
     */
    private Context mService;
    /**
     * Formats the bounds of the pull window. The constructor sets its zone to UTC, so the literal
     * Z in the pattern holds.
     */
    private SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    /**
     * RemoteCallbackList drops listeners whose process has died. Its broadcasts must not overlap,
     * which fireArchiveMessageChange() relies on.
     */
    private final RemoteCallbackList<IRichMessageListener> mRichMessageListeners = new RemoteCallbackList<IRichMessageListener>();

    /**
     * Puts pulled notifications in order, oldest first, by getStamp().
     */
    private final ComparatorArchiveMessageListByTimestamp<org.jivesoftware.smack.packet.Message> mComparator = new ComparatorArchiveMessageListByTimestamp<org.jivesoftware.smack.packet.Message>();

    /**
     * Ids and jids whose state event waits for a connection. Because this is a set, an id queued
     * twice is sent once.
     */
    private Set<String> mProcessedIds = new HashSet<String>();

    public RichMessageManager(Context ctx, XMPPConnection connection) {
        mService = ctx;
        mConnection = connection;
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Lets only Message packets through. A chat message passes when it has the rich-message x
        // extension, and any other type passes when it has the event extension. So a non-chat rich
        // message and a chat event are both dropped here.
        PacketFilter filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof org.jivesoftware.smack.packet.Message) {
                    org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message) packet;
                    if (msg.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
                        return msg.getExtension("x", "je:x:richMsg") != null;
                    } else {
                        return msg.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage") != null;
                    }
                }

                return false;
            }
        };

        // The cast to Message is sound because the filter passes nothing else. The rich extension
        // is checked first, so a packet with both goes only to handleRichMessageRecv.
        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
                if (message.getExtension("x", "je:x:richMsg") != null) {
                    handleRichMessageRecv(message);
                } else if (message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage") != null) {
                    handleDelArchiveMessageRecv(message);
                }
            }
        }, filter);
    }

    /**
     * Each sub-extension is dispatched on its own, so one packet can feed several managers.
     * Sub-extensions of other types are skipped. mService must be the CoreService. The live copy
     * and the archive's copy come on two threads; under the session manager's lock the later one
     * finds the first stored.
     */
    protected void handleRichMessageRecv(org.jivesoftware.smack.packet.Message message) {
        // If the extension found is of any class other than RichMessageExt, the packet is dropped
        // without a log.
        PacketExtension ext = message.getExtension("x", "je:x:richMsg");
        if (ext instanceof RichMessageExt) {
            RichMessageExt r = (RichMessageExt) ext;
            synchronized (((CoreService) mService).mSessionManager) {
                for (PacketExtension session : r.getRichMsgs()) {
                    if (session instanceof SessionFileExt) {
                        ((CoreService) mService).mOfflineTransferManager.handleSessionFileMessageRecv(message, session);
                    } else if (session instanceof SessionTextExt) {
                        mConnection.getChatManager().handleIncommingMessage(message, (SessionTextExt) session, true);
                    } else if (session instanceof SessionImageExt || session instanceof SessionVoiceExt || session instanceof SessionNewsExt) {
                        ((CoreService) mService).mNonTextChatManager.handleSessionMessageRecv(message, session, true);
                    }
                }
            }
        }
    }

    private boolean isFromMessageService(org.jivesoftware.smack.packet.Message message) {
        String from = message.getFrom();
        if (from == null) {
            return true;
        }
        String service = "jemessage." + mConnection.getServiceName();
        return service.equalsIgnoreCase(StringUtils.parseBareAddress(from));
    }

    private void handleDelArchiveMessageRecv(org.jivesoftware.smack.packet.Message message) {
        if (!isFromMessageService(message)) {
            Log.w(TAG, "handleDelArchiveMessageRecv ignored event from " + message.getFrom());
            return;
        }
        PacketExtension ext = message.getExtension("jeEvent", "http://ejiahe.com/eim/jemessage");
        if (ext instanceof DeleteArchiveEvent) {
            DeleteArchiveEvent r = (DeleteArchiveEvent) ext;
            for (ArchiveMessage arm : r.getArchiveMessageList()) {
                Log.d(TAG, "handleDelArchiveMessageRecv() called with: message = [" + arm.getId() + " " + arm.getType() + " " + arm.getWith() + "]");
                // File archives carry a file id. It is mapped to the local row id oid, and both
                // the message table and the offline-file table are deleted by that oid.
                if (arm.getType().equals("offlineFile") || arm.getType().equals("chatRoomSharedFile")) {
                    if (arm.isDelLocalFile()) {
                        // The path must be read before delMessageById removes the offline-file row
                        // it comes from.
                        String path = OfflineFileHelper.getHelperInstance(mService).getFilePathById(arm.getId());
                        Log.d(TAG, "handleDelArchiveMessageRecv path " + path);
                        FileManageUtil.deleteSDFile(path);
                    }
                    String oid = OfflineFileHelper.getHelperInstance(mService).getIdByFileid(arm.getId());
                    BaseMessageHelper.getHelperInstance(mService).delMessagesByMessageId(oid);
                    OfflineFileHelper.getHelperInstance(mService).delMessageById(oid);
                } else {
                    // For other kinds, the same id is removed from the base, text, non-text and
                    // news stores in turn.
                    BaseMessageHelper.getHelperInstance(mService).delMessagesByMessageId(arm.getId());
                    MessageHelper.getHelperInstance(mService).delMessagesByMessageId(arm.getId());
                    NonTextMessageHelper.getHelperInstance(mService).delMessageByPacketId(arm.getId());
                    NewsHelper.getHelperInstance(mService).delNew(arm.getId());
                }
            }
            // Listeners are told once per event, after the whole list is processed, and only when
            // the extension was a DeleteArchiveEvent.
            fireArchiveMessageChange();
        }
    }

    @Override
    public synchronized void handleMessageState() throws RemoteException {
        if (null == mConnection || !mConnection.isConnected() || null == mProcessedIds || mProcessedIds.size() < 1)
            return;
        // Sends from a copy, and the set is cleared only after the loop ends. If a send throws,
        // every id stays queued, including ids already sent.
        List<String> ids = new ArrayList<String>();
        ids.addAll(mProcessedIds);
        for (String sessionId : ids) {
            org.jivesoftware.smack.packet.Message xMsg = new org.jivesoftware.smack.packet.Message(
                    "jemessage." + mConnection.getServiceName());
            xMsg.setType(org.jivesoftware.smack.packet.Message.Type.normal);
            xMsg.setFrom(mConnection.getUser());
            MessageStateEvent ext = new MessageStateEvent();
            // ids holding the service name are jids, the rest are message ids
            if (sessionId.contains(mConnection.getServiceName())) {
                ext.setJids(sessionId);
            } else {
                ext.setMessageIds(sessionId);
            }

            xMsg.addExtension(ext);
            mConnection.sendPacket(xMsg);
        }
        mProcessedIds.clear();
    }

    @Override
    public void handleMessageStateById(final String msgid) throws RemoteException {
        if (!TextUtils.isEmpty(msgid)) {
            if (null == mConnection || !mConnection.isConnected()) {
                // not connected: keep the id until handleMessageState() is called
                if (TenementHelper.getHelperInstance(mService).isTenementIdExist(msgid)) {
                    mProcessedIds.add(msgid + "@jecorp." + mConnection.getServiceName());
                } else {
                    mProcessedIds.add(msgid);
                }
            } else {
                // Online, the message is built and sent on the shared executor, so this call does
                // not wait for the tenement lookup or the send.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        org.jivesoftware.smack.packet.Message xMsg = new org.jivesoftware.smack.packet.Message(
                                "jemessage." + mConnection.getServiceName());
                        xMsg.setType(org.jivesoftware.smack.packet.Message.Type.normal);
                        xMsg.setFrom(mConnection.getUser());
                        MessageStateEvent ext = new MessageStateEvent();
                        // The id is classified at send time. An id that already contains the
                        // service name is a jid, a known tenement id is turned into one, and
                        // anything else is a message id.
                        if (msgid.contains(mConnection.getServiceName())) {
                            ext.setJids(msgid);
                        } else if (TenementHelper.getHelperInstance(mService).isTenementIdExist(msgid)) {
                            String tid = msgid + "@jecorp." + mConnection.getServiceName();
                            ext.setJids(tid);
                        } else {
                            ext.setMessageIds(msgid);
                        }

                        xMsg.addExtension(ext);
                        mConnection.sendPacket(xMsg);
                    }
                };
                ShareExecutorService.execute(r);
            }
        }
    }

    @Override
    public void addRichMessageListener(IRichMessageListener listener) throws RemoteException {
        if (listener != null) {
            mRichMessageListeners.register(listener);
        }
    }

    @Override
    public void removeRichMessageListener(IRichMessageListener listener) throws RemoteException {
        if (listener != null) {
            mRichMessageListeners.unregister(listener);
        }
    }

    @Override
    public void delSingleArchiveMessage(ArchiveMessage archiveMessage) throws RemoteException {
        DeleteArchiveMessageQuery request = new DeleteArchiveMessageQuery();
        request.setTo("jemessage." + mConnection.getServiceName());
        request.setType(IQ.Type.SET);
        request.addArchiveMessageList(archiveMessage);
        if (null != mConnection) {
            mConnection.sendPacket(request);
        }
    }

    @Override
    public void delSingleArchiveMessageList(List<ArchiveMessage> archiveMessageist) throws RemoteException {
        DeleteArchiveMessageQuery request = new DeleteArchiveMessageQuery();
        request.setTo("jemessage." + mConnection.getServiceName());
        request.setType(IQ.Type.SET);
        request.addArchiveMessageList(archiveMessageist);
        if (null != mConnection) {
            mConnection.sendPacket(request);
        }
    }

    /**
     * Pulls the organisation and chat-room notifications missed since timeStamp (the last one
     * received; the last 30 days when empty) from jemessage, starting at index type, and hands
     * them, oldest first, to the managers that handle them as they arrive.
     */
    @Override
    public void pullNoficationMsg(int type, String timeStamp) throws RemoteException {
        // DateUtils returns the window as start then end. A null start ends the call with nothing
        // sent.
        List<Date> dates = DateUtils.getNoticationMsgDates(mService, timeStamp);
        if (dates.get(0) == null) {
            return;
        }
        PullNotificationMsg pull = new PullNotificationMsg();
        pull.setTo("jemessage." + mConnection.getServiceName());
        // Both bounds go out in UTC. For example, 08:00 in a UTC+8 zone is written as
        // 00:00:00.000Z.
        pull.setStartTime(utcDateFormat.format(dates.get(0)));
        pull.setEndime(utcDateFormat.format(dates.get(1)));
        pull.setStartIndex(type);
        pull.setWithProtocol("je:eim:org");
        pull.setWithProtocol("http://ejiahe.com/eim/chatRoom");
        // Blocks the calling thread for up to 20 seconds while waiting for the reply. The request
        // is sent as a GET.
        IQ reply = Utils.syncSendIQ(mConnection, pull, IQ.Type.GET, 20000L);
        // A reply of another class, or an error reply, ends the pull silently and nothing is
        // dispatched.
        if (!(reply instanceof PullNotificationMsg) || reply.getType() == IQ.Type.ERROR) {
            return;
        }
        // Sorting a copy leaves the reply's own list in its received order.
        List<Message> messages = new ArrayList<Message>(((PullNotificationMsg) reply).getArchiveMsgs());
        Collections.sort(messages, mComparator);
        CoreService core = (CoreService) mService;
        for (Message message : messages) {
            // The org extension is checked first, so a message carrying both goes only to the org
            // manager. Messages with neither extension are skipped.
            if (message.getExtension("jeEvent", "je:eim:org") != null) {
                core.mNewOrgManager.processMessage(message);
            } else if (message.getExtension("jeEvent", "http://ejiahe.com/eim/chatRoom") != null) {
                core.mChatRoomManager.handleChatRoomMessageRecv(message);
            }
        }
    }

    /**
     * Synchronized because RemoteCallbackList allows one broadcast at a time. A second
     * beginBroadcast before finishBroadcast throws.
     */
    synchronized public void fireArchiveMessageChange() {
        int N = mRichMessageListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            IRichMessageListener listener = mRichMessageListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    // A RemoteException from one client is logged and the loop moves on to the
                    // rest. finishBroadcast must run after the loop so that the next broadcast can
                    // begin.
                    listener.onDelArchiveMessage();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mRichMessageListeners.finishBroadcast();
    }

    /**
     * Casts both items to Message, so it suits only lists of Message. Two stamps compare as Dates.
     * If either stamp is null, the pair counts as equal.
     */
    public class ComparatorArchiveMessageListByTimestamp<T> implements Comparator<T> {
        @Override
        public int compare(T t1, T t2) {
            org.jivesoftware.smack.packet.Message m1 = (org.jivesoftware.smack.packet.Message) t1;
            org.jivesoftware.smack.packet.Message m2 = (org.jivesoftware.smack.packet.Message) t2;
            if (m1.getStamp() != null && m2.getStamp() != null) {
                return m1.getStamp().compareTo(m2.getStamp());
            }
            return 0;
        }
    }
}
