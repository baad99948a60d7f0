/*
 * Manages the image, voice, file and news messages exchanged with one XMPP participant, and serves
 * them to other processes through the INonTextChat binder stub. Outgoing media is either uploaded
 * through a CacheTransferManager cache, with its chat packet sent later from TransferMonitor once
 * the upload reports, or forwarded at once by reusing an existing cache and address. Incoming
 * packets enter through the deliver methods, which store a record, update the unread or open-chat
 * state and, for most media, start a download whose progress also flows back through
 * TransferMonitor. State changes are written through the provider helpers and broadcast to
 * registered INonTextMessageListener callbacks. mMessageMap, keyed by bid, is the shared in-memory
 * index that monitor callbacks search by cache id, so a message has to be saved before its
 * transfer starts.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.pktextension.MessageReceipts;
import com.renlelia.qixin.pktextension.MessageReceived;
import com.renlelia.qixin.pktextension.NonTextMessageExt;
import com.renlelia.qixin.pktextension.SessionImageExt;
import com.renlelia.qixin.pktextension.SessionNewsExt;
import com.renlelia.qixin.pktextension.SessionVoiceExt;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.NewsHelper;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.UserDataProvider;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.servercachetransfer.AbsUpload;
import com.renlelia.qixin.servercachetransfer.CacheFile;
import com.renlelia.qixin.servercachetransfer.CacheTransferManager;
import com.renlelia.qixin.servercachetransfer.HttpDownloadImage;
import com.renlelia.qixin.servercachetransfer.HttpPutUploadTmp;
import com.renlelia.qixin.servercachetransfer.HttpTransportFactory;
import com.renlelia.qixin.service.aidl.INonTextChat;
import com.renlelia.qixin.service.aidl.INonTextMessageListener;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.FileHashUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.UUIDGenerator;
import com.renlelia.qixin.utils.Utils;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Binder calls, the Smack packet listener and transfer callbacks may arrive on different threads.
 * That is why the maps are synchronized wrappers and why saving, updating and broadcasting go
 * through synchronized methods.
 */
public class NonTextChat extends INonTextChat.Stub {
    private static final String TAG = NonTextChat.class.getSimpleName();
    /**
     * Used only as the size argument of the history load in the constructor. saveMessage keeps
     * adding entries afterwards without trimming the map to this size.
     */
    private final static int HISTORY_MAX_SIZE = 10;
    
    private final Context mService;
    /**
     * Used for every upload and download started from a message. asynDownload uses
     * CacheTransferManager.getInstance() instead.
     */
    private CacheTransferManager mTransferManager;
    private XMPPConnection mConnection;
    
    /**
     * One monitor serves every transfer started here. It finds the affected message by scanning
     * mMessageMap for the cache id, so transfers whose message is not in the map update nothing.
     */
    private TransferMonitor mMonitor = new TransferMonitor();

    private final String mParticipant;

    /**
     * Keyed by bid. cancel, recvMimeFile, resumeRecvMimeImage and all TransferMonitor callbacks
     * look messages up here, so a message absent from this map gets no progress or state changes.
     */
    private Map<String, NonTextMessage> mMessageMap;//bid->message
    /**
     * Maps an outgoing XMPP packet id to its message. notifySentNontextMsg adds the entry just
     * before sending, and the receipt listener removes it when the matching receipt arrives.
     */
    private Map<String, NonTextMessage> mAckMessageMap;

    /**
     * Image ids with an asynDownload call in progress. A second call for the same id during that
     * time returns an empty path without downloading.
     */
    private Map<String, NonTextImage> mNonTextImageMap;

    /**
     * News messages keyed by packet id, filled by saveNewsMessage and emptied entry by entry by
     * delNewsById.
     */
    private Map<String, NewsMessage> mNewsMessageMap;

    /**
     * RemoteCallbackList drops a callback automatically when its hosting process dies, so dead
     * clients do not need explicit removal.
     */
    private final RemoteCallbackList<INonTextMessageListener> mNonTextMsgListeners;

    /**
     * The connection must be non-null, because initPacketFilter registers a listener on it at the
     * end of construction.
     */
    public NonTextChat(Context context, XMPPConnection connection, CacheTransferManager transferManager, String participant) {
        mNonTextMsgListeners = new RemoteCallbackList<INonTextMessageListener>();
        mMessageMap = Collections.synchronizedMap(new HashMap<String, NonTextMessage>());
        mAckMessageMap = Collections.synchronizedMap(new HashMap<String, NonTextMessage>());
        mNonTextImageMap = Collections.synchronizedMap(new HashMap<String, NonTextImage>());
        mNewsMessageMap = Collections.synchronizedMap(new HashMap<String, NewsMessage>());

        mService = context;
        // Strips any resource, so user@host/phone is stored as user@host and matches session and
        // open-chat ids.
        mParticipant = StringUtils.parseBareAddress(participant);

        this.mTransferManager = transferManager;
        this.mConnection = connection;

        // Replaces the empty map created above with the one returned by NonTextMessageHelper for
        // this participant. This lets ids of stored messages resolve in getMessage, cancel and
        // recvMimeFile.
        mMessageMap = NonTextMessageHelper.getHelperInstance(mService).getMessageMap(mParticipant, HISTORY_MAX_SIZE, 0);

        // Registered last so the listener only runs once mParticipant, the maps and the connection
        // are assigned.
        initPacketFilter();
    }

    /**
     * Adds one filter and listener pair to the connection that completes outgoing messages when
     * their delivery receipt comes back. Nothing in this class removes the pair again.
     */
    private void initPacketFilter() {
        PacketFilter ackFilter = new PacketFilter() {
            public boolean accept(Packet packet) {
                if (packet instanceof Message) {
                    Message message = (Message) packet;
                    // Accepts only messages addressed to this client's full JID and sent by the
                    // jemessage component of the current service. With service name example.com,
                    // the sender must be exactly jemessage.example.com.
                    if (message.getTo().equals(mConnection.getUser())
                            && message.getFrom().equals("jemessage." + mConnection.getServiceName())) {
                        // Packets without a received element in the urn:xmpp:receipts namespace
                        // are rejected here, so the listener normally sees only receipts.
                        if (message.getExtension("received", "urn:xmpp:receipts") != null) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        PacketListener ackListener = new PacketListener() {
            public void processPacket(Packet packet) {
                if (packet instanceof Message) {
                    MessageReceived ext = (MessageReceived) ((Message) packet)
                            .getExtension("received", "urn:xmpp:receipts");
                    if (ext == null) {
                        return;
                    }
                    // The receipt id is the packet id of the original outgoing message, which is
                    // the key notifySentNontextMsg used in mAckMessageMap.
                    String recId = ext.getID();
                    // The lock is held across get, update and remove, so the same receipt
                    // delivered twice completes the message only once. The second pass finds no
                    // entry and does nothing.
                    synchronized (mAckMessageMap) {
                        NonTextMessage nontextMsg = mAckMessageMap.get(recId);
                        if (nontextMsg != null) {
                            // Progress is forced to 1.00 and written to the database before
                            // listeners are told, so clients reading the store see the same value.
                            nontextMsg.setProgress(1.00);
                            updateMessage(nontextMsg);

                            // The session's send state is set to 2 only when the message still has
                            // status 2 and its bid equals the session id stored for this
                            // participant.
                            if (2 == nontextMsg.getStatus()) {
                                if (nontextMsg.getBid().equals(
                                        SessionHelper.getHelperInstance(mService).getSessionId(mParticipant))) {
                                    SessionHelper.getHelperInstance(mService).updateSendState(mParticipant, 2);
                                }
                            }
                            fireListeners(nontextMsg);
                            mAckMessageMap.remove(recId);
                        }
                    }
                }
            }
        };
        // The filter runs first, so the listener's instanceof and null checks only guard packets
        // that passed it.
        mConnection.addPacketListener(ackListener, ackFilter);
    }

    /**
     * Null listeners are ignored. Registering the same binder twice keeps a single entry, as
     * RemoteCallbackList does.
     */
    public void addMessageListener(INonTextMessageListener listener) throws RemoteException {
        if (listener != null) {
            mNonTextMsgListeners.register(listener);
        }
    }

    public void removeMessageListener(INonTextMessageListener listener) throws RemoteException {
        if (listener != null) {
            mNonTextMsgListeners.unregister(listener);
        }
    }

    /**
     * After kill, RemoteCallbackList drops all callbacks and refuses new registrations, so later
     * broadcasts reach nobody.
     */
    public void killAllListeners() {
        mNonTextMsgListeners.kill();
    }

    /**
     * Reuses the source message's cache id, local path, address and source URL instead of
     * uploading again. The chat packet is therefore sent at once through notifySentNontextMsg.
     */
    public void forwardImageMessage(NonTextMessage msg) throws RemoteException {
        final NonTextMessage nontext = new NonTextMessage();
        final String id = nontext.getBid();
        nontext.setPacketId(id);
        nontext.setParticipant(mParticipant);
        nontext.setMimeType(1);
        nontext.setLocal(true);
        nontext.setForward(true);
        // The direction is SYN_MESSAGE, not SEND_MESSAGE. notifySentNontextMsg still sends the
        // packet because the forward flag is set just above.
        nontext.setDirection(Constant.SYN_MESSAGE);
        // Applies the stored server time offset. For example, a clock reading of 1,000,000 ms with
        // an offset of 5,000 ms gives a stamp of 1,005,000 ms.
        nontext.setTimeStamp(new Date(new Date().getTime() + PrefUtils.getTimeOffset(this.mService)));

        nontext.setCacheId(msg.getCacheId());
        nontext.setFilepath(msg.getFilepath());
        nontext.setFileaddr(msg.getFileaddr());
        nontext.setSrcUrl(msg.getSrcUrl());

        // The connection state is read once. It picks status 2 when connected or 3 when not, and
        // the same flag decides below whether the session send state is set to 3.
        boolean isconnected = mConnection.isConnected();
        nontext.setStatus(isconnected ? 2 : 3);
        nontext.setProgress(0.0);
        // Only the last path segment is kept, so /sdcard/img/a.jpg gives a.jpg. The source message
        // must carry a file path, because new File(null) throws.
        nontext.setFileName(new File(msg.getFilepath()).getName());

        // The message is stored before the session manager and listeners hear of it, so their
        // reads find the record.
        saveMessage(nontext);
        ((CoreService)mService).mSessionManager.handleNonTextSend(nontext);
        notifySentNontextMsg(nontext);

        if (!isconnected) {
            SessionHelper.getHelperInstance(mService).updateSendState(mParticipant, 3);
        }
    }

    /**
     * Stores the message with status 5 and starts an upload. The chat packet is sent only later,
     * from TransferMonitor.onComplete or onNotNeedUpload, after the upload returns an address.
     */
    public void sendImageMessage(String path, boolean isHighQuality) throws RemoteException {
        final NonTextMessage nontext = new NonTextMessage();
        final String id = nontext.getBid();
        nontext.setPacketId(id);
        nontext.setParticipant(mParticipant);
        nontext.setMimeType(1);
        nontext.setStatus(5);
        nontext.setLocal(true);
        nontext.setDirection(Constant.SEND_MESSAGE);
        nontext.setTimeStamp(new Date(new Date().getTime() + PrefUtils.getTimeOffset(this.mService)));

        File localFile = new File(path);
        CacheFile cache = mTransferManager.createCache(localFile, null);
        cache.setDigest(FileHashUtils.digestFileSHA256(path, "SHA-256"));
        // Cache type 3 makes TransferMonitor.onUpdate copy the file address, source URL and file
        // id back onto this message. Voice uses type 2, which onUpdate treats the same way.
        cache.setCacheType(3);
        nontext.setCacheId(cache.getId());

        // Read back in onComplete and onNotNeedUpload, where mime type 1 copies it into the
        // outgoing extension.
        cache.setHighQuality(isHighQuality);

        nontext.setFilepath(cache.getFilepath());
        nontext.setFileaddr(cache.getFileaddr());
        nontext.setFileName(cache.getFilename());
        // This must happen before doUpload. Monitor callbacks locate the message through
        // mMessageMap by cache id, and saveMessage is what puts it there.
        saveMessage(nontext);

        ((CoreService)mService).mSessionManager.handleNonTextSend(nontext);
        // Listeners are told directly, not through notifySentNontextMsg, because no packet can go
        // out before the upload supplies a source URL.
        fireListeners(nontext);

        // The upload implementation comes from the factory for key 11. The voice path looks it up
        // by class name instead.
        AbsUpload absUpload = HttpTransportFactory.getPutUploadInstance(11);
        absUpload.setConnection(mConnection);
        absUpload.setTransferManager(mTransferManager);
        absUpload.doUpload(cache, mMonitor);
    }

    /**
     * Unlike the image and file forwards, this copies the source message's progress instead of
     * resetting it to 0. It also uses direction SEND_MESSAGE, so notifySentNontextMsg sends the
     * packet whether or not the forward flag is set.
     */
    public void forwardVoiceMessage(NonTextMessage msg) throws RemoteException {
        final NonTextMessage nontext = new NonTextMessage();
        final String id = nontext.getBid();
        nontext.setPacketId(id);
        nontext.setParticipant(mParticipant);
        nontext.setMimeType(2);
        nontext.setLocal(true);
        nontext.setDirection(Constant.SEND_MESSAGE);
        nontext.setTimeStamp(new Date(new Date().getTime() + PrefUtils.getTimeOffset(this.mService)));

        nontext.setCacheId(msg.getCacheId());
        nontext.setFilepath(msg.getFilepath());
        nontext.setFileaddr(msg.getFileaddr());
        nontext.setSrcUrl(msg.getSrcUrl());

        boolean isconnected = mConnection.isConnected();
        nontext.setStatus(!isconnected ? 3 : 2);
        // The voice length travels in the outgoing extension, so it is copied from the source
        // rather than recomputed.
        nontext.setVoiceLength(msg.getVoiceLength());
        nontext.setProgress(msg.getProgress());
        nontext.setFileName(new File(msg.getFilepath()).getName());
        saveMessage(nontext);

        ((CoreService)mService).mSessionManager.handleNonTextSend(nontext);
        notifySentNontextMsg(nontext);

        if (!isconnected) {
            SessionHelper.getHelperInstance(mService).updateSendState(mParticipant, 3);
        }
    }

    /**
     * Mirrors sendImageMessage for a recorded clip. The cache gets type 2, there is no quality
     * flag, and the packet goes out from TransferMonitor once the upload finishes.
     */
    public void sendVoiceMessage(String path, long voiceLength) throws RemoteException {
        final NonTextMessage nontext = new NonTextMessage();
        final String id = nontext.getBid();
        nontext.setPacketId(id);
        nontext.setParticipant(mParticipant);
        nontext.setMimeType(2);
        nontext.setStatus(5);
        nontext.setFilepath(path);
        nontext.setLocal(true);
        nontext.setDirection(Constant.SEND_MESSAGE);
        nontext.setTimeStamp(new Date(new Date().getTime() + PrefUtils.getTimeOffset(this.mService)));
        // Stored so onComplete and onNotNeedUpload can put it into the extension of the packet
        // they send.
        nontext.setVoiceLength(voiceLength);

        File localFile = new File(path);
        CacheFile cache = mTransferManager.createCache(localFile, null);
        cache.setCacheType(2);
        cache.setDigest(FileHashUtils.digestFileSHA256(path, "SHA-256"));
        nontext.setCacheId(cache.getId());

        // Replaces the raw path assigned above with the cache's own path and address, which later
        // lookups and the outgoing file name are based on.
        nontext.setFilepath(cache.getFilepath());
        nontext.setFileaddr(cache.getFileaddr());
        nontext.setFileName(cache.getFilename());
        // Saved before doUpload for the same reason as in sendImageMessage: the monitor finds the
        // message only through mMessageMap.
        saveMessage(nontext);

        ((CoreService)mService).mSessionManager.handleNonTextSend(nontext);
        fireListeners(nontext);

        AbsUpload absUpload = HttpTransportFactory
                .getPutUploadInstance2(HttpPutUploadTmp.class.getName());
        absUpload.setConnection(mConnection);
        absUpload.setTransferManager(mTransferManager);
        absUpload.doUpload(cache, mMonitor);
    }

    /**
     * Keeps the source message's file name and length instead of deriving the name from the path,
     * as the image and voice forwards do.
     */
    public void forwardFileMessage(NonTextMessage msg) throws RemoteException {
        final NonTextMessage nontext = new NonTextMessage();
        final String id = nontext.getBid();
        nontext.setPacketId(id);
        nontext.setParticipant(mParticipant);
        nontext.setMimeType(3);
        nontext.setLocal(true);
        nontext.setDirection(Constant.SEND_MESSAGE);
        nontext.setTimeStamp(new Date(new Date().getTime() + PrefUtils.getTimeOffset(this.mService)));

        nontext.setCacheId(msg.getCacheId());
        nontext.setFilepath(msg.getFilepath());
        nontext.setFileName(msg.getFileName());
        nontext.setFileaddr(msg.getFileaddr());

        boolean isconnected = mConnection.isConnected();
        // Status 2 when connected and 3 when offline. An offline forward also marks the session
        // send state 3 below.
        nontext.setStatus(isconnected ? 2 : 3);
        nontext.setProgress(0.0);
        nontext.setFileLength(msg.getFileLength());
        saveMessage(nontext);

        ((CoreService)mService).mSessionManager.handleNonTextSend(nontext);
        notifySentNontextMsg(nontext);

        if (!isconnected) {
            SessionHelper.getHelperInstance(mService).updateSendState(mParticipant, 3);
        }
    }

    /**
     * Scans every entry and returns the first whose bid equals packetID, or null if none does.
     * Despite the parameter name, it matches bids, not XMPP packet ids.
     */
    public NonTextMessage getMessage(String packetID) throws RemoteException {
        NonTextMessage message = null;
        Iterator<Map.Entry<String, NonTextMessage>> it = mMessageMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, NonTextMessage> entry = it.next();
            NonTextMessage val = entry.getValue();
            if (val.getBid().equals(packetID)) {
                message = val;
                break;
            }
        }
        return message;
    }

    /**
     * Only messages with direction SEND_MESSAGE or the forward flag produce a packet. Any other
     * message just reaches the listeners at the end.
     */
    private void notifySentNontextMsg(NonTextMessage nontext) {
        if (nontext.getDirection() == Constant.SEND_MESSAGE || nontext.isForward()) {
            Message xMsg = new Message(nontext.getParticipant());
            xMsg.setType(Message.Type.chat);
            xMsg.setFrom(mConnection.getUser());
            // The body is fixed text. The media details are carried only in the NonTextMessageExt
            // added below.
            xMsg.setBody("a non-text message");
            xMsg.setStamp(nontext.getTimeStamp());

            NonTextMessageExt ext = new NonTextMessageExt();
            // A fresh UUID gets the suffix _image for mime type 1 and _voice for every other mime
            // type.
            ext.setId(UUIDGenerator.getUUID()
                    + (nontext.getMimeType() == 1 ? "_image" : "_voice"));
            // The file name is encoded before it goes on the wire. deliver turns the received name
            // back into a local name with localFileName.
            ext.setName(Utils.encodeFileNameString(nontext.getFileName()));
            ext.setMimeType(nontext.getMimeType());
            ext.setSrcUrl(nontext.getSrcUrl());
            ext.setVoiceLength(nontext.getVoiceLength());
            ext.setFileLength(nontext.getFileLength());
            xMsg.addExtension(ext);

            // Links the stored record, found by bid, to the XMPP packet id that the delivery
            // receipt will carry.
            NonTextMessageHelper.getHelperInstance(mService).updateMessagePacketId(nontext.getBid(),
                    xMsg.getPacketID());

            // Adds the receipt request whose answer the listener registered in initPacketFilter
            // waits for.
            MessageReceipts receiptsExt = new MessageReceipts();
            xMsg.addExtension(receiptsExt);

            // Registered before sendPacket, so a receipt that arrives very quickly still finds its
            // entry.
            mAckMessageMap.put(xMsg.getPacketID(), nontext);

            mConnection.sendPacket(xMsg);
        }

        fireListeners(nontext);
    }

    /**
     * Turns an incoming packet carrying NonTextMessageExt into a stored message and starts its
     * download. When isRefresh is false, the message is stored without informing the session
     * manager or the listeners.
     */
    void deliver(Message xMessage, boolean isRefresh) {
        NonTextMessageExt ext = (NonTextMessageExt) xMessage.getExtension("x", "non-textmessage-temp:x:non-textmessage");
        if (ext == null) {
            return;
        }
        String id = ext.getId();
        NonTextMessage nontext = new NonTextMessage(id);
        // Duplicates are detected by XMPP packet id, before any file or database work. The
        // NonTextMessage built just above is then discarded.
        if (NonTextMessageHelper.getHelperInstance(mService).isPacketIdExist(xMessage.getPacketID())) {
            return;
        }
        String from = xMessage.getFrom();
        if (from.contains("@jeconference.")) {
            String senderId = StringUtils.parseBareAddress(StringUtils.parseResource(from));
            nontext.setSenderId(senderId);
            String senderName = VcardHelper.getHelperInstance(mService).getNickNameByJid(senderId);
            if (!TextUtils.isEmpty(senderName)) {
                nontext.setSenderName(senderName);
            } else {
                // If no nickname is known, the local part of the JID is used, so user@host is
                // shown as user.
                nontext.setSenderName(StringUtils.parseName(senderId));
            }
        } else {
            nontext.setSenderId(null);
            nontext.setSenderName(null);
        }
        nontext.setPacketId(xMessage.getPacketID());
        nontext.setParticipant(mParticipant);
        nontext.setLocal(xMessage.isLocal());
        nontext.setDirection(xMessage.getDirection());
        nontext.setTimeStamp(xMessage.getStamp());
        // Incoming media starts at status 5. The monitor moves it on as the download reports.
        nontext.setStatus(5);
        nontext.setHighQuality(ext.isHighQuality());

        String name;

        // A missing name yields an empty file name, so the local file becomes the target folder
        // path itself.
        if (TextUtils.isEmpty(ext.getName())) {
            name = "";
        } else {
            name = localFileName(ext.getName());
        }
        int mimeType = ext.getMimeType();
        CacheFile cache;
        // Without a source URL nothing can be downloaded, so the message is logged and dropped
        // without being stored.
        if (TextUtils.isEmpty(ext.getSrcUrl())) {
            JeLog.e(TAG, "illegal url, id:" + ext.getId());
            return;
        }

        String addr = JeApplication.mServerAddr.replaceUrlDomain(ext.getSrcUrl());
        long voiceLength = ext.getVoiceLength();
        long fileLength = ext.getFileLength();

        // Mime type 1 goes to the receive or compress folder depending on direction, type 2 always
        // goes to the voice receive folder, and type 3 goes to the file receive or send folder.
        // Any other type leaves the path empty.
        String path = "";
        if (mimeType == 1) {
            if (xMessage.getDirection() == Constant.RECV_MESSAGE) {
                path = PathUtils.IMAGE_RECV_PATH;
            } else {
                path = PathUtils.IMAGE_COMPRESS_PATH;
            }
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
        } else if (mimeType == 2) {
            if (xMessage.getDirection() == Constant.RECV_MESSAGE) {
                path = PathUtils.VOICE_RECV_PATH;
            } else {
                path = PathUtils.VOICE_RECV_PATH;
            }
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
        } else if (mimeType == 3) {
            if (xMessage.getDirection() == Constant.RECV_MESSAGE) {
                path = PathUtils.FILE_RECV_PATH;
            } else {
                path = PathUtils.FILE_SEND_PATH;
            }
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
        }
        // Images and voice clips whose name already exists in the folder get the name produced by
        // getUniqueFilename. Files of type 3 keep the received name here, and recvMimeFile picks
        // the final unique name later.
        if (mimeType != 3 && new File(path + name).exists()) {
            String fileName = FileManageUtil.getFileNameNoEx(name);
            String extension = FileManageUtil.getExtensionName(name);
            String newName = FileManageUtil.getUniqueFilename(path, fileName, extension);
            File localFile = new File(path + newName);
            cache = mTransferManager.createCache(localFile, addr);
            nontext.setCacheId(cache.getId());
            nontext.setFilepath(cache.getFilepath());
            nontext.setSrcUrl(cache.getSrcUrl());
            nontext.setFileName(newName);
        } else {
            File localFile = new File(path + name);
            cache = mTransferManager.createCache(localFile, addr);
            nontext.setCacheId(cache.getId());
            nontext.setFilepath(cache.getFilepath());
            nontext.setSrcUrl(cache.getSrcUrl());
            nontext.setFileName(name);
        }
        nontext.setFileaddr(cache.getFileaddr());
        nontext.setVoiceLength(voiceLength);
        nontext.setFileLength(fileLength);
        nontext.setMimeType(mimeType);

        // Only images set the cache type and down type here. Their cache type 3 lets onUpdate copy
        // the address fields back.
        if (mimeType == 1) {
            cache.setCacheType(3);
            cache.setDownType(CacheFile.DOWN_SMALL_IMAGE);
        }

        // Java evaluates this as (chat open and equal to this participant) or local. A local
        // message in a chat that is not open therefore skips both the open-chat handling and the
        // unread marking.
        if (((CoreService)mService).mSessionManager.mCurrOpenChat != null
                && ((CoreService)mService).mSessionManager.mCurrOpenChat.equals(mParticipant) || nontext.isLocal()) {
            if (((CoreService)mService).mSessionManager.mCurrOpenChat != null
                    && ((CoreService)mService).mSessionManager.mCurrOpenChat.equals(mParticipant)) {
                try {
                    ((CoreService)mService).mRichMessageManager.handleMessageStateById(mParticipant);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A processed packet is stored as read and passes 0 to updateUnRead. An unprocessed
            // one is stored unread and passes 1.
            nontext.setUnread(!xMessage.isProcessed());
            UnreadHelper.getHelperInstance(mService).updateUnRead(mParticipant, xMessage.isProcessed() ? 0 : 1);
        }
        // Saved before the download starts, so the monitor callbacks can find the message by cache
        // id.
        saveMessage(nontext);

        if (isRefresh) {
            ((CoreService)mService).mSessionManager.handleIncommingMessage(xMessage);
            fireListeners(nontext);
        }
        // Files of type 3 are not fetched automatically. The download starts only when
        // recvMimeFile is called for the message.
        if (mimeType != 3) {
            HttpDownloadImage download = new HttpDownloadImage(mService, mTransferManager);
            download.setConnection(mConnection);
            download.doDownload(cache, mMonitor);
        }
        // If a group message arrives for a room not yet stored locally, the chat room manager is
        // asked to fetch that room.
        if (mParticipant.contains("@jeconference")
                && !ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(mParticipant)) {
            try {
                ((CoreService)mService).mChatRoomManager.getChatRoomByJid(mParticipant);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles an image pushed as SessionImageExt. Duplicates are detected by the extension id
     * through isIdExist, not by packet id, and the mime type is fixed at 1, so only the image
     * folder branches can run.
     */
    void deliverSessionImage(Message xMessage, SessionImageExt ext, boolean isRefresh) {
        if (ext == null) {
            return;
        }
        String id = ext.getId();
        NonTextMessage nontext = new NonTextMessage(id);
        if (NonTextMessageHelper.getHelperInstance(mService).isIdExist(id)) {
            JeLog.d(TAG, "handle the received non text messages, but id is exist");
            return;
        }
        nontext.setSenderId(null);
        nontext.setSenderName(null);
        nontext.setPacketId(xMessage.getPacketID());
        nontext.setParticipant(mParticipant);
        nontext.setLocal(xMessage.isLocal());
        nontext.setDirection(xMessage.getDirection());
        nontext.setTimeStamp(xMessage.getStamp());
        nontext.setStatus(5);

        String name;

        if (TextUtils.isEmpty(ext.getName())) {
            name = "";
        } else {
            name = localFileName(ext.getName());
        }
        int mimeType = 1;
        CacheFile cache;
        if (TextUtils.isEmpty(ext.getDownloadURL())) {
            JeLog.e(TAG, "illegal url, id:" + ext.getId());
            return;
        }

        String addr = JeApplication.mServerAddr.replaceUrlDomain(ext.getDownloadURL());
        long voiceLength = 0;
        // The size comes from the extension. The voice length is 0 for images.
        long fileLength = ext.getFileSize();

        String path = "";
        if (mimeType == 1) {
            if (xMessage.getDirection() == Constant.RECV_MESSAGE) {
                path = PathUtils.IMAGE_RECV_PATH;
            } else {
                path = PathUtils.IMAGE_COMPRESS_PATH;
            }
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
        }
        if (mimeType != 3 && new File(path + name).exists()) {
            String fileName = FileManageUtil.getFileNameNoEx(name);
            String extension = FileManageUtil.getExtensionName(name);
            String newName = FileManageUtil.getUniqueFilename(path, fileName, extension);
            File localFile = new File(path + newName);
            cache = mTransferManager.createCache(localFile, addr);
            nontext.setCacheId(cache.getId());
            nontext.setFilepath(cache.getFilepath());
            nontext.setSrcUrl(cache.getSrcUrl());
            nontext.setFileName(newName);
        } else {
            File localFile = new File(path + name);
            cache = mTransferManager.createCache(localFile, addr);
            nontext.setCacheId(cache.getId());
            nontext.setFilepath(cache.getFilepath());
            nontext.setSrcUrl(cache.getSrcUrl());
            nontext.setFileName(name);
        }
        nontext.setFileaddr(cache.getFileaddr());
        nontext.setVoiceLength(voiceLength);
        nontext.setFileLength(fileLength);
        nontext.setMimeType(mimeType);
        // Set unconditionally because every message here is an image. This gives the monitor's
        // type-3 handling and the DOWN_SMALL_IMAGE download type.
        cache.setCacheType(3);
        cache.setDownType(CacheFile.DOWN_SMALL_IMAGE);

        if (((CoreService)mService).mSessionManager.mCurrOpenChat != null
                && ((CoreService)mService).mSessionManager.mCurrOpenChat.equals(mParticipant) || nontext.isLocal()) {
            if (((CoreService)mService).mSessionManager.mCurrOpenChat != null
                    && ((CoreService)mService).mSessionManager.mCurrOpenChat.equals(mParticipant)) {
                try {
                    ((CoreService)mService).mRichMessageManager.handleMessageStateById(mParticipant);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            nontext.setUnread(!xMessage.isProcessed());
            UnreadHelper.getHelperInstance(mService).updateUnRead(mParticipant, xMessage.isProcessed() ? 0 : 1);
        }
        saveMessage(nontext);

        // The session manager is told through its image-specific handler, since no
        // NonTextMessageExt exists for this packet.
        if (isRefresh) {
            ((CoreService)mService).mSessionManager.handleSessionImageRecv(xMessage, ext);
            fireListeners(nontext);
        }
        // Unlike deliver, the download always starts, because the mime type is never 3 here.
        HttpDownloadImage download = new HttpDownloadImage(mService, mTransferManager);
        download.setConnection(mConnection);
        download.doDownload(cache, mMonitor);
        if (mParticipant.contains("@jeconference")
                && !ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(mParticipant)) {
            try {
                ((CoreService)mService).mChatRoomManager.getChatRoomByJid(mParticipant);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Handles a voice clip pushed as SessionVoiceExt. The flow matches deliverSessionImage, except
     * that the clip is always stored under the voice receive folder and no cache type is set here.
     */
    void deliverSessionVoice(Message xMessage, SessionVoiceExt ext, boolean isRefresh) {
        if (ext == null) {
            return;
        }
        String id = ext.getId();
        NonTextMessage nontext = new NonTextMessage(id);
        // Returns before anything is stored when isIdExist reports this extension id.
        if (NonTextMessageHelper.getHelperInstance(mService).isIdExist(id)) {
            JeLog.d(TAG, "handle the received non text messages, but id is exist");
            return;
        }
        nontext.setSenderId(null);
        nontext.setSenderName(null);
        nontext.setPacketId(xMessage.getPacketID());
        nontext.setParticipant(mParticipant);
        nontext.setLocal(xMessage.isLocal());
        nontext.setDirection(xMessage.getDirection());
        nontext.setTimeStamp(xMessage.getStamp());
        nontext.setStatus(5);

        String name;

        if (TextUtils.isEmpty(ext.getName())) {
            name = "";
        } else {
            name = localFileName(ext.getName());
        }
        int mimeType = 2;
        CacheFile cache;
        if (TextUtils.isEmpty(ext.getDownloadURL())) {
            JeLog.e(TAG, "illegal url, id:" + ext.getId());
            return;
        }

        String addr = JeApplication.mServerAddr.replaceUrlDomain(ext.getDownloadURL());
        // The extension's length value feeds both setVoiceLength and setFileLength below.
        long voiceLength = ext.getLength();

        String path = "";
        if (mimeType == 2) {
            if (xMessage.getDirection() == Constant.RECV_MESSAGE) {
                path = PathUtils.VOICE_RECV_PATH;
            } else {
                path = PathUtils.VOICE_RECV_PATH;
            }
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
        }
        if (mimeType != 3 && new File(path + name).exists()) {
            String fileName = FileManageUtil.getFileNameNoEx(name);
            String extension = FileManageUtil.getExtensionName(name);
            String newName = FileManageUtil.getUniqueFilename(path, fileName, extension);
            File localFile = new File(path + newName);
            cache = mTransferManager.createCache(localFile, addr);
            nontext.setCacheId(cache.getId());
            nontext.setFilepath(cache.getFilepath());
            nontext.setSrcUrl(cache.getSrcUrl());
            nontext.setFileName(newName);
        } else {
            File localFile = new File(path + name);
            cache = mTransferManager.createCache(localFile, addr);
            nontext.setCacheId(cache.getId());
            nontext.setFilepath(cache.getFilepath());
            nontext.setSrcUrl(cache.getSrcUrl());
            nontext.setFileName(name);
        }
        nontext.setFileaddr(cache.getFileaddr());
        nontext.setVoiceLength(voiceLength);
        nontext.setFileLength(voiceLength);
        nontext.setMimeType(mimeType);

        if (((CoreService)mService).mSessionManager.mCurrOpenChat != null
                && ((CoreService)mService).mSessionManager.mCurrOpenChat.equals(mParticipant) || nontext.isLocal()) {
            if (((CoreService)mService).mSessionManager.mCurrOpenChat != null
                    && ((CoreService)mService).mSessionManager.mCurrOpenChat.equals(mParticipant)) {
                try {
                    ((CoreService)mService).mRichMessageManager.handleMessageStateById(mParticipant);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            nontext.setUnread(!xMessage.isProcessed());
            UnreadHelper.getHelperInstance(mService).updateUnRead(mParticipant, xMessage.isProcessed() ? 0 : 1);
        }
        saveMessage(nontext);

        if (isRefresh) {
            ((CoreService)mService).mSessionManager.handleSessionVoiceRecv(xMessage, ext);
            fireListeners(nontext);
        }
        HttpDownloadImage download = new HttpDownloadImage(mService, mTransferManager);
        download.setConnection(mConnection);
        download.doDownload(cache, mMonitor);
        if (mParticipant.contains("@jeconference")
                && !ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(mParticipant)) {
            try {
                ((CoreService)mService).mChatRoomManager.getChatRoomByJid(mParticipant);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a news message with its articles. Duplicates are detected through NewsHelper by
     * packet id, and no file transfer is involved.
     */
    void deliverSessionNews(Message xMessage, SessionNewsExt ext, boolean isRefresh) {
        if (ext == null) {
            return;
        }
        NewsMessage newsMessage;
        newsMessage = new NewsMessage(xMessage.getPacketID());
        if (NewsHelper.getHelperInstance(mService).isMsgExist(xMessage.getPacketID())) {
            JeLog.d(TAG, "handle the received news messages, but id is exist");
            return;
        }
        // The original sender takes precedence. When getFromOri is empty, the packet's from
        // address is used instead.
        String senderId = xMessage.getFromOri();
        if (TextUtils.isEmpty(xMessage.getFromOri())) {
            senderId = xMessage.getFrom();
        }
        newsMessage.setSenderId(senderId);
        String senderName;
        // Application senders (@jeapp) are named through AppHelper and everyone else through their
        // vCard nickname. If both are empty, the local part of the JID is used.
        if (senderId.contains("@jeapp")) {
            senderName = AppHelper.getHelperInstance(mService).getAppNameByAppID(senderId);
        } else {
            senderName = VcardHelper.getHelperInstance(mService).getNickNameByJid(senderId);
        }
        if (!TextUtils.isEmpty(senderName)) {
            newsMessage.setSenderName(senderName);
        } else {
            newsMessage.setSenderName(StringUtils.parseName(senderId));
        }
        if (xMessage.getFrom().contains("jecorp")) {
            newsMessage.setParticipant(StringUtils.parseName(xMessage.getFrom()));
        } else {
            newsMessage.setParticipant(mParticipant);
        }
        newsMessage.setBid(xMessage.getPacketID());
        newsMessage.setLocal(xMessage.isLocal());
        newsMessage.setDirection(xMessage.getDirection());
        newsMessage.setTimeStamp(xMessage.getStamp());
        newsMessage.setStatus(5);
        newsMessage.setArticles(ext.getArticles());

        if (((CoreService)mService).mSessionManager.mCurrOpenChat != null
                && ((CoreService)mService).mSessionManager.mCurrOpenChat.equals(newsMessage.getParticipant())
                || newsMessage.isLocal()) {
            if (((CoreService)mService).mSessionManager.mCurrOpenChat != null
                    && ((CoreService)mService).mSessionManager.mCurrOpenChat.equals(newsMessage.getParticipant())) {
                try {
                    ((CoreService)mService).mRichMessageManager.handleMessageStateById(newsMessage
                            .getParticipant());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            newsMessage.setUnread(!xMessage.isProcessed());
            UnreadHelper.getHelperInstance(mService).updateUnRead(newsMessage.getParticipant(),
                    xMessage.isProcessed() ? 0 : 1);
        }
        // Stored before listeners are notified, so the news record exists when clients react.
        saveNewsMessage(newsMessage);
        if (isRefresh) {
            ((CoreService)mService).mSessionManager.handleSessionNewsRecv(xMessage, ext);
            fireListeners(newsMessage);
        }
    }

    /**
     * Starts the download of a received file, identified by bid. An unknown id does nothing beyond
     * making sure the receive folder exists.
     */
    @Override
    public void recvMimeFile(String id) throws RemoteException {
        NonTextMessage nonTextMessage = mMessageMap.get(id);
        String path = PathUtils.FILE_RECV_PATH;
        File recvFile = new File(path);
        if (!recvFile.exists()) {
            recvFile.mkdirs();
        }
        CacheFile cache;
        String name;

        if (nonTextMessage != null) {
            String cacheId = nonTextMessage.getCacheId();
            if (cacheId != null) {
                cache = mTransferManager.getCache(cacheId);
                if (cache != null) {
                    // The stored name is encoded with encodeFileNameString2 and split into base
                    // name and extension. A name that does not yet exist in FILE_RECV_PATH is then
                    // chosen from them.
                    String fileName = FileManageUtil.getFileNameNoEx(Utils.encodeFileNameString2(nonTextMessage
                            .getFileName()));
                    String extension = FileManageUtil.getExtensionName(Utils.encodeFileNameString2(nonTextMessage
                            .getFileName()));
                    String newName = FileManageUtil.getUniqueFilename(path, fileName, extension);
                    name = newName;
                    nonTextMessage.setFileName(newName);
                    nonTextMessage.setFilepath(path + newName);
                    cache.setFilename(newName);
                    cache.setFilepath(path + newName);
                    cache.setDownType(CacheFile.DOWN_SMALL_IMAGE);
                    // Writes only the new name and path for this bid. The cache object is renamed
                    // in memory to the same values before downloading.
                    NonTextMessageHelper.getHelperInstance(mService).updateMessage(nonTextMessage.getFileName(),
                            nonTextMessage.getFilepath(), nonTextMessage.getBid());
                    fireListeners(nonTextMessage);
                    HttpDownloadImage download = new HttpDownloadImage(mService, mTransferManager);
                    download.setConnection(mConnection);
                    download.doDownload(cache, mMonitor);
                }
            } else {
                // With no cache id stored, a new cache is built from the stored file address. The
                // message is marked as received and saved through saveMessage, not updateMessage.
                String actUrl = nonTextMessage.getFileaddr();
                String fileName = FileManageUtil.getFileNameNoEx(Utils.encodeFileNameString2(nonTextMessage
                        .getFileName()));
                String extension = FileManageUtil.getExtensionName(Utils.encodeFileNameString2(nonTextMessage
                        .getFileName()));
                String newName = FileManageUtil.getUniqueFilename(path, fileName, extension);
                name = newName;
                File localFile = new File(path + name);
                CacheFile newCache = mTransferManager.createCache(localFile, actUrl);
                nonTextMessage.setCacheId(newCache.getId());
                nonTextMessage.setFileName(name);
                nonTextMessage.setFilepath(newCache.getFilepath());
                nonTextMessage.setFileaddr(newCache.getFileaddr());
                nonTextMessage.setDirection(Constant.RECV_MESSAGE);
                newCache.setDownType(CacheFile.DOWN_SMALL_IMAGE);
                saveMessage(nonTextMessage);
                fireListeners(nonTextMessage);
                HttpDownloadImage download = new HttpDownloadImage(mService, mTransferManager);
                download.setConnection(mConnection);
                download.doDownload(newCache, mMonitor);
            }
        }
    }

    /**
     * Restarts a failed or stopped download. The message is reset to status 5 with no error and
     * broadcast before the transfer begins.
     */
    @Override
    public void resumeRecvMimeImage(String id) throws RemoteException {
        NonTextMessage nonTextMessage = mMessageMap.get(id);
        if (nonTextMessage != null) {
            String cacheId = nonTextMessage.getCacheId();
            if (cacheId != null) {
                CacheFile cache = mTransferManager.getCache(cacheId);
                nonTextMessage.setStatus(5);
                nonTextMessage.setError(false);
                updateMessage(nonTextMessage);
                fireListeners(nonTextMessage);
                // If the cache id is known but the manager no longer has that cache, only the
                // status reset happens and no download starts.
                if (cache != null) {
                    // Clears the flag that cancel sets, otherwise the restarted transfer could
                    // stop again straight away.
                    cache.setTerminated(false);
                    HttpDownloadImage download = new HttpDownloadImage(mService, mTransferManager);
                    download.setConnection(mConnection);
                    download.doDownload(cache, mMonitor);
                }
            } else {
                String path = nonTextMessage.getFilepath();
                String actUrl = nonTextMessage.getFileaddr();

                File localFile = new File(path);
                // The stored file length is passed to the new cache, which is built at the
                // message's existing path and address.
                CacheFile newCache = mTransferManager.createCache(localFile, actUrl,
                        nonTextMessage.getFileLength());
                nonTextMessage.setStatus(5);
                nonTextMessage.setError(false);
                nonTextMessage.setCacheId(newCache.getId());
                newCache.setDownType(CacheFile.DOWN_SMALL_IMAGE);
                updateMessage(nonTextMessage);
                fireListeners(nonTextMessage);
                HttpDownloadImage download = new HttpDownloadImage(mService, mTransferManager);
                download.setConnection(mConnection);
                download.doDownload(newCache, mMonitor);
            }
        }
    }

    /**
     * Turns a remote name into a single local file name. a/b:c.jpg loses its colon and directory
     * part and becomes bc.jpg, while . or .. become an empty name.
     */
    private static String localFileName(String remoteName) {
        String base = new File(remoteName.replaceAll(":", "")).getName();
        if (".".equals(base) || "..".equals(base)) {
            return "";
        }
        return base;
    }

    /**
     * Puts the message into mMessageMap, then writes both helper rows in one transaction. If
     * either insert throws, the exception is printed and endTransaction rolls both back, but the
     * map still holds the message.
     */
    private synchronized void saveMessage(NonTextMessage nontext) {
        mMessageMap.put(nontext.getBid(), nontext);
        SQLiteDatabase db = UserDataProvider.getHelperInstance(mService).getWritableDatabase();
        try {
            db.beginTransaction();
            NonTextMessageHelper.getHelperInstance(mService).addMessage(nontext);
            BaseMessageHelper.getHelperInstance(mService).addMessage(nontext, nontext.getParticipant());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes only the database row. Callers mutate the same object that mMessageMap holds, so the
     * in-memory copy is already current.
     */
    private synchronized void updateMessage(NonTextMessage nontext) {
        NonTextMessageHelper.getHelperInstance(mService).updateMessage(nontext);
    }

    /**
     * Clears the in-memory index and this participant's rows in NonTextMessageHelper.
     */
    public void delMessages() {
        mMessageMap.clear();
        NonTextMessageHelper.getHelperInstance(mService).delMessages(mParticipant);
    }

    /**
     * Removes the message by bid from memory, the non-text table and the base message list of the
     * given participant.
     */
    public void delMessageById(String id, String participant) throws RemoteException {
        mMessageMap.remove(id);
        NonTextMessageHelper.getHelperInstance(mService).delMessageById(id);
        BaseMessageHelper.getHelperInstance(mService).delMessagesByMessageId(id, participant);
    }

    /**
     * RemoteCallbackList allows only one broadcast at a time, and this synchronized method keeps
     * broadcasts from overlapping. A RemoteException from one listener is printed and the
     * remaining listeners are still called.
     */
    private synchronized void fireListeners(NonTextMessage message) {
        INonTextMessageListener listener = null;
        int n = mNonTextMsgListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            listener = mNonTextMsgListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onProcessNonTextMessage(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mNonTextMsgListeners.finishBroadcast();
    }

    /**
     * Same broadcast pattern as the NonTextMessage overload, but it calls onProcessNewsMessage and
     * shares the same lock.
     */
    private synchronized void fireListeners(NewsMessage message) {
        INonTextMessageListener listener = null;
        int n = mNonTextMsgListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            listener = mNonTextMsgListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onProcessNewsMessage(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mNonTextMsgListeners.finishBroadcast();
    }

    /**
     * Linear scan that skips messages without a cache id and returns the first match, or null.
     * Every monitor callback ignores the event when it gets null.
     */
    private NonTextMessage getMessageByCacheId(String cacheId) {
        NonTextMessage message = null;
        Iterator<Map.Entry<String, NonTextMessage>> it = mMessageMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, NonTextMessage> entry = it.next();
            NonTextMessage val = entry.getValue();
            if (val.getCacheId() != null && val.getCacheId().equals(cacheId)) {
                message = val;
                break;
            }
        }
        return message;
    }

    /**
     * Updates the in-memory map and both tables without a transaction, so a failure in the second
     * insert leaves the first in place.
     */
    private void saveNewsMessage(NewsMessage message) {
        mNewsMessageMap.put(message.getPacketId(), message);
        NewsHelper.getHelperInstance(mService).addNews(message);
        BaseMessageHelper.getHelperInstance(mService).addMessage(message, message.getParticipant());
    }

    public void delNewsById(String id, String participant) throws RemoteException {
        mNewsMessageMap.remove(id);
        NewsHelper.getHelperInstance(mService).delNew(id);
        BaseMessageHelper.getHelperInstance(mService).delMessagesByMessageId(id, participant);
    }

    /**
     * Translates cache transfer events into message states. onWrite sets status 1, onComplete 2,
     * onError 3, onTerminate 4 and onNotFound 9, each followed by a database update and a
     * broadcast.
     */
    public class TransferMonitor implements CacheFile.ITransferMonitor {
        /**
         * Pause and connecting events change nothing stored or shown.
         */
        public void onPause(CacheFile cache) {

        }

        /**
         * Status 2 is stored first. For a received message that plus the final broadcast is all
         * that happens, while a sent message continues with the checks below and sends its chat
         * packet.
         */
        public void onComplete(CacheFile cache) {
            String cacheId = cache.getId();
            NonTextMessage nontext = getMessageByCacheId(cacheId);
            if (nontext != null) {
                nontext.setStatus(2);
                updateMessage(nontext);
                if (nontext.getDirection() == Constant.SEND_MESSAGE) {
                    // A finished upload without both a file address and a source URL cannot be
                    // announced. The message becomes status 3 with the error flag set, and the
                    // session is marked 3 if it points at this message.
                    if (TextUtils.isEmpty(cache.getFileaddr()) || (TextUtils.isEmpty(cache.getSrcUrl()))) {
                        JeLog.d(TAG, "handle the sendPacket non text messages, but addr is null");
                        nontext.setStatus(3);
                        nontext.setError(true);
                        updateMessage(nontext);
                        if (nontext.getPacketId().equals(
                                SessionHelper.getHelperInstance(mService).getSessionId(nontext.getParticipant()))) {
                            SessionHelper.getHelperInstance(mService).updateSendState(nontext.getParticipant(), 3);
                        }
                        fireListeners(nontext);
                        return;
                    }
                    if (2 == nontext.getStatus()) {
                        if (nontext.getBid().equals(SessionHelper.getHelperInstance(mService).getSessionId(mParticipant))) {
                            SessionHelper.getHelperInstance(mService).updateSendState(mParticipant, 2);
                        }
                    }
                    // Sent files of type 3 stop here, with no chat packet and no broadcast from
                    // this callback.
                    if (nontext.getMimeType() == 3) {
                        return;
                    }
                    // If the link dropped during the upload, the message fails with status 3
                    // instead of queueing the packet.
                    if (!mConnection.isConnected() || !mConnection.isAuthenticated()) {
                        JeLog.d(
                                TAG,
                                "handle the sendPacket non text messages, mConnection is not connected");
                        nontext.setStatus(3);
                        nontext.setError(true);
                        updateMessage(nontext);
                        if (nontext.getPacketId().equals(
                                SessionHelper.getHelperInstance(mService).getSessionId(nontext.getParticipant()))) {
                            SessionHelper.getHelperInstance(mService).updateSendState(nontext.getParticipant(), 3);
                        }
                        fireListeners(nontext);
                        return;
                    }
                    Message xMsg = new Message(nontext.getParticipant());
                    xMsg.setType(Message.Type.chat);
                    xMsg.setFrom(mConnection.getUser());
                    xMsg.setBody("a non-text message");
                    xMsg.setStamp(nontext.getTimeStamp());

                    NonTextMessageExt ext = new NonTextMessageExt();
                    // The id is the file id copied from the cache in onUpdate, and the name and
                    // source URL are taken from the cache's final values.
                    ext.setId(nontext.getFileId());
                    ext.setName(Utils.encodeFileNameString(cache.getFilename()));
                    ext.setMimeType(nontext.getMimeType());
                    ext.setSrcUrl(cache.getSrcUrl());
                    if (nontext.getMimeType() == 1) {
                        ext.setHighQuality(cache.isHighQuality());
                    }
                    ext.setVoiceLength(nontext.getVoiceLength());
                    ext.setFileLength(nontext.getFileLength());
                    xMsg.addExtension(ext);

                    // Records the new packet id against the bid before sending, as
                    // notifySentNontextMsg does.
                    NonTextMessageHelper.getHelperInstance(mService).updateMessagePacketId(nontext.getBid(),
                            xMsg.getPacketID());

                    MessageReceipts receiptsExt = new MessageReceipts();
                    xMsg.addExtension(receiptsExt);

                    mConnection.sendPacket(xMsg);
                }
                fireListeners(nontext);
            }
        }

        /**
         * Marks the message as failed with status 3. The session send state changes only for
         * outgoing messages that match the session id.
         */
        public void onError(CacheFile cache) {
            String cacheId = cache.getId();
            NonTextMessage nontext = getMessageByCacheId(cacheId);
            if (nontext != null) {
                nontext.setStatus(3);
                nontext.setError(true);
                updateMessage(nontext);
                if (nontext.getDirection() == Constant.SEND_MESSAGE
                        && nontext.getPacketId().equals(
                                SessionHelper.getHelperInstance(mService).getSessionId(nontext.getParticipant()))) {
                    SessionHelper.getHelperInstance(mService).updateSendState(nontext.getParticipant(), 3);
                }
                fireListeners(nontext);
            }
            // status 10: the download token was rejected, request a new one
            if (cache.getStatus() == 10) {
                JeLog.d(TAG, "downloadImage token error");
                try {
                    ((CoreService)mService).mOfflineTransferManager.applyDonwloadToken();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Handles a transfer stopped through the terminated flag. It stores status 4 with the
         * error flag and updates the session like onError, but does not request a token.
         */
        @Override
        public void onTerminate(CacheFile cache) {
            String cacheId = cache.getId();
            NonTextMessage nontext = getMessageByCacheId(cacheId);
            if (nontext != null) {
                nontext.setStatus(4);
                nontext.setError(true);
                updateMessage(nontext);
                if (nontext.getDirection() == Constant.SEND_MESSAGE
                        && nontext.getPacketId().equals(
                                SessionHelper.getHelperInstance(mService).getSessionId(nontext.getParticipant()))) {
                    SessionHelper.getHelperInstance(mService).updateSendState(nontext.getParticipant(), 3);
                }
                fireListeners(nontext);
            }
        }

        public void onConnecting(CacheFile cache) {
        }

        /**
         * Cache types 2 and 3 copy the address, source URL and file id onto the message. Any other
         * type only rewrites the unchanged record and broadcasts it.
         */
        public void onUpdate(CacheFile cache) {
            String cacheId = cache.getId();
            NonTextMessage nontext = getMessageByCacheId(cacheId);
            if (nontext != null) {
                if (cache.getCacheType() == 2) {
                    nontext.setFileaddr(cache.getFileaddr());
                    nontext.setFileId(cache.getFileId());
                    nontext.setSrcUrl(cache.getSrcUrl());
                } else if (cache.getCacheType() == 3) {
                    nontext.setFileaddr(cache.getFileaddr());
                    nontext.setSrcUrl(cache.getSrcUrl());
                    nontext.setFileId(cache.getFileId());
                }
                updateMessage(nontext);
                fireListeners(nontext);
            }
        }

        /**
         * Called for each chunk written. Each call copies the progress and transferred size,
         * stores status 1, updates the database and broadcasts, so the cost grows with the number
         * of chunks.
         */
        public void onWrite(CacheFile cache) {
            String cacheId = cache.getId();
            double progress = cache.getProgress();
            NonTextMessage nontext = getMessageByCacheId(cacheId);
            if (nontext != null) {
                nontext.setProgress(progress);
                nontext.setStatus(1);
                nontext.setTransfersize(cache.getTransfersize());
                updateMessage(nontext);
                fireListeners(nontext);
            }
        }

        /**
         * Stores status 9 without setting the error flag.
         */
        @Override
        public void onNotFound(CacheFile cache) {
            String cacheId = cache.getId();
            NonTextMessage nontext = getMessageByCacheId(cacheId);
            if (nontext != null) {
                nontext.setStatus(9);
                updateMessage(nontext);
                fireListeners(nontext);
            }
        }

        /**
         * Called when the server already holds the file. If the connection is connected and
         * authenticated, the message is treated as fully uploaded: status 2, progress 1.0,
         * transferred size equal to the file length. The packet is then sent as in onComplete.
         */
        @Override
        public void onNotNeedUpload(CacheFile cache) {
            String cacheId = cache.getId();
            NonTextMessage nontext = getMessageByCacheId(cacheId);
            if (nontext != null) {
                if (mConnection.isConnected() && mConnection.isAuthenticated()) {
                    nontext.setStatus(2);
                    nontext.setFileaddr(cache.getFileaddr());
                    nontext.setFileId(cache.getFileId());
                    nontext.setError(false);
                    nontext.setProgress(1.0);
                    // The transferred size is set to the stored file length, since no bytes were
                    // counted for this transfer.
                    nontext.setTransfersize(nontext.getFileLength());
                    nontext.setSrcUrl(cache.getSrcUrl());
                    updateMessage(nontext);
                    if (nontext.getBid().equals(SessionHelper.getHelperInstance(mService).getSessionId(mParticipant))) {
                        SessionHelper.getHelperInstance(mService).updateSendState(mParticipant, 2);
                    }
                    Message xMsg = new Message(nontext.getParticipant());
                    xMsg.setType(Message.Type.chat);
                    xMsg.setFrom(mConnection.getUser());
                    xMsg.setBody("a non-text message");
                    xMsg.setStamp(nontext.getTimeStamp());

                    NonTextMessageExt ext = new NonTextMessageExt();
                    ext.setId(nontext.getFileId());
                    ext.setName(Utils.encodeFileNameString(cache.getFilename()));
                    ext.setMimeType(nontext.getMimeType());
                    ext.setSrcUrl(cache.getSrcUrl());
                    if (nontext.getMimeType() == 1) {
                        ext.setHighQuality(cache.isHighQuality());
                    }
                    ext.setVoiceLength(nontext.getVoiceLength());
                    ext.setFileLength(nontext.getFileLength());
                    xMsg.addExtension(ext);

                    NonTextMessageHelper.getHelperInstance(mService).updateMessagePacketId(nontext.getBid(),
                            xMsg.getPacketID());

                    MessageReceipts receiptsExt = new MessageReceipts();
                    xMsg.addExtension(receiptsExt);

                    mConnection.sendPacket(xMsg);

                    fireListeners(nontext);
                } else {
                    JeLog.d(TAG, "handle the sendPacket non text messages, mConnection is not connected");
                    nontext.setStatus(3);
                    nontext.setError(true);
                    updateMessage(nontext);
                    if (nontext.getPacketId().equals(
                            SessionHelper.getHelperInstance(mService).getSessionId(nontext.getParticipant()))) {
                        SessionHelper.getHelperInstance(mService).updateSendState(nontext.getParticipant(), 3);
                    }
                    fireListeners(nontext);
                }
            }

        }
    }

    /**
     * Only sets the terminated flag on the cache. The message state changes later, if and when the
     * transfer reports through the monitor.
     */
    @Override
    public void cancel(String id) throws RemoteException {
        NonTextMessage nontext = mMessageMap.get(id);
        if (nontext != null) {
            String cacheId = nontext.getCacheId();
            if (cacheId != null) {
                CacheFile cache = mTransferManager.getCache(cacheId);
                if (cache != null) {
                    cache.setTerminated(true);
                }
            }
        }
    }

    /**
     * Downloads one image variant synchronously and returns its local path, NOT_EXIST, or an empty
     * string. An empty string is returned for a duplicate in-flight request and for any failure
     * other than cache status 8.
     */
    @Override
    public String asynDownload(NonTextImage image, int type) throws RemoteException {
        String path = "";
        if (!mNonTextImageMap.containsKey(image.getId())) {
            mNonTextImageMap.put(image.getId(), image);
            CacheFile cache;
            File recvFile;
            if (type == CacheFile.DOWN_MID_IMAGE) {
                recvFile = new File(PathUtils.IMAGE_RECV_PATH_MID);
                if (!recvFile.exists()) {
                    recvFile.mkdirs();
                }
            }
            if (type == CacheFile.DOWN_LARGE_IMAGE) {
                recvFile = new File(PathUtils.IMAGE_RECV_PATH_LARGE);
                if (!recvFile.exists()) {
                    recvFile.mkdirs();
                }
            }
            // DOWN_LARGE_IMAGE and DOWN_MID_IMAGE select their own folders, created just above.
            // Any other type falls back to IMAGE_RECV_PATH without creating it here.
            String loacalPath = type == CacheFile.DOWN_LARGE_IMAGE ? PathUtils.IMAGE_RECV_PATH_LARGE
                    : type == CacheFile.DOWN_MID_IMAGE ? PathUtils.IMAGE_RECV_PATH_MID : PathUtils.IMAGE_RECV_PATH;
            // The file name is built by BitmapUtil from an underscore, the image id and the
            // extension of the image name, so each id maps to its own file within the chosen
            // folder.
            File localFile = new File(loacalPath, BitmapUtil.getBitmapName("_" + image.getId()
                    + FileManageUtil.getExtensionName(image.getName())));
            cache = CacheTransferManager.getInstance().createCache(localFile, image.getUrl());
            cache.setReceiver(image.getParticipant());
            cache.setFilename("");
            cache.setDownType(type);
            HttpDownloadImage download = new HttpDownloadImage(mService, CacheTransferManager.getInstance());
            download.setConnection(mConnection);
            // Runs on the calling binder thread with no monitor, so no TransferMonitor callbacks
            // fire and no NonTextMessage status changes. Only the path row is updated below.
            boolean result = download.doDownloadWithResult(cache, null);
            if (result) {
                path = cache.getFilepath();
                NonTextMessageHelper.getHelperInstance(mService).updatePath(image.getId(), path, type);
                mNonTextImageMap.remove(image.getId());
            } else if (cache.getStatus() == 8) {
                NonTextMessageHelper.getHelperInstance(mService).updatePath(image.getId(), "NOT_EXIST", type);
                path = "NOT_EXIST";
            }
            // Removed in every outcome, so a later call for the same image id tries the download
            // again.
            mNonTextImageMap.remove(image.getId());
        }
        return path;
    }
}
