/*
 * Routes file notices from the server to one OfflineTransfer per peer, each keyed by the peer's
 * bare address. Pushed file events come through the packet listener set up in the constructor. The
 * getOfflineFiles, getSharedOwnFiles and getSharedFile calls ask the file or conference service
 * and wait for its reply, then hand each returned file to its peer's transfer. Session files
 * inside rich messages arrive through handleSessionFileMessageRecv. All of these paths share
 * mTransfers, which creates a transfer on first use and keeps it until destroyTransfer removes it,
 * while applyDonwloadToken stores the file service's download token in preferences.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.pktextension.ChatRoomOwnSharedGet;
import com.renlelia.qixin.pktextension.ChatRoomSharedGet;
import com.renlelia.qixin.pktextension.OfflineEvent;
import com.renlelia.qixin.pktextension.OfflineFileIgnore;
import com.renlelia.qixin.pktextension.OfflineFilesQuery;
import com.renlelia.qixin.pktextension.OfflineFilesUnProcessed;
import com.renlelia.qixin.pktextension.SessionFileExt;
import com.renlelia.qixin.servercachetransfer.CacheTransferManager;
import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.service.aidl.IOfflineTransferManager;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Owns one OfflineTransfer per peer (contact or room), hands file pushes and archived file lists
 * to them, and keeps the download token of the file server.
 */
public class OfflineTransferManager extends IOfflineTransferManager.Stub {
    private static final String TAG = OfflineTransferManager.class.getSimpleName();

    /**
     * Namespace of both the pushed file event extension and the download token IQ.
     */
    private static final String FILESYSTEM_NS = "http://ejiahe.com/eim/filesystem";

    private final Context mService;
    private final XMPPConnection mConnection;
    /**
     * A concurrent map, so lookups from the packet thread and from binder calls need no lock; only
     * creating a transfer is synchronized, in transferOf.
     */
    private final Map<String, OfflineTransfer> mTransfers = new ConcurrentHashMap<String, OfflineTransfer>();

    public OfflineTransferManager(Context service, XMPPConnection connection) {
        mService = service;
        mConnection = connection;

        // Lets through only messages that carry an OfflineEvent in the file namespace, so the
        // listener below can cast and read the event without checking it.
        PacketFilter filter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Message
                        && packet.getExtension("jeEvent", FILESYSTEM_NS) instanceof OfflineEvent;
            }
        };
        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                OfflineEvent event = (OfflineEvent) message.getExtension("jeEvent", FILESYSTEM_NS);
                // For an event from a contact, peer equals the sender's bare address, so the check
                // below passes. For the user's own send, peer is the receiver and the check fails.
                String peer = peerOf(event.getSender(), event.getReceiver());
                // Only files from the peer are delivered: the user's own sends are recorded when
                // made, and their echo can come before the send has its file id.
                if (!TextUtils.isEmpty(peer) && peer.equals(StringUtils.parseBareAddress(event.getSender()))) {
                    transferOf(peer).deliverOfflineFile(message, true);
                }
            }
        }, filter);
    }

    /** The other party of a file: the receiver when the user sent it, else the sender. */
    private String peerOf(String sender, String receiver) {
        // getUser gives the full jid with its resource, so both sides are reduced to bare
        // addresses before they are compared. For example, user me@host/phone and sender
        // me@host/pc both become me@host and count as the same party.
        String me = StringUtils.parseBareAddress(mConnection.getUser());
        // A null sender gives a null peer, which every caller treats as empty and skips.
        String from = sender == null ? null : StringUtils.parseBareAddress(sender);
        if (from != null && from.equals(me)) {
            return receiver == null ? null : StringUtils.parseBareAddress(receiver);
        }
        return from;
    }

    private OfflineTransfer transferOf(String peer) {
        // Keys are bare addresses, so alice@host/phone and alice@host share one transfer.
        String key = StringUtils.parseBareAddress(peer);
        // The map is checked first without the lock and then again under it. If two threads ask
        // for a new peer at once, they still end up sharing one transfer, instead of the second
        // replacing the first in the map.
        OfflineTransfer transfer = mTransfers.get(key);
        if (transfer == null) {
            synchronized (mTransfers) {
                transfer = mTransfers.get(key);
                if (transfer == null) {
                    transfer = new OfflineTransfer(mService, mConnection,
                            CacheTransferManager.getInstance(), key);
                    mTransfers.put(key, transfer);
                }
            }
        }
        return transfer;
    }

    @Override
    public IOfflineTransfer getTransfer(String peer) {
        // An empty or null peer returns null rather than creating a transfer under an empty key.
        return TextUtils.isEmpty(peer) ? null : transferOf(peer);
    }

    @Override
    public void destroyTransfer(String peer) {
        // Null is turned away before parseBareAddress is reached.
        if (peer == null) {
            return;
        }
        OfflineTransfer transfer = mTransfers.remove(StringUtils.parseBareAddress(peer));
        if (transfer != null) {
            // The listeners of a removed transfer are dropped. A later call for the same peer
            // builds a fresh transfer through transferOf.
            transfer.killAllListeners();
        }
    }

    /**
     * Asks the file service for the token that every download carries, and stores it. An old
     * token stays when the service does not answer.
     */
    @Override
    public void applyDonwloadToken() throws RemoteException {
        DownloadToken request = new DownloadToken();
        // The file service is the jeVFS subdomain of the server: for service name host the request
        // goes to jeVFS.host.
        request.setTo("jeVFS." + mConnection.getServiceName());
        IQ reply = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 10000L);
        // A reply that is not a DownloadToken, null included, or one that carries an empty token
        // leaves the stored token unchanged.
        if (reply instanceof DownloadToken && !TextUtils.isEmpty(((DownloadToken) reply).token)) {
            PrefUtils.setDownloadToken(mService, ((DownloadToken) reply).token);
        }
    }

    /**
     * Fetches the user's offline files from the file service (type 1: only those not yet handled;
     * any other type: all) and stores those with peer (all when peer is empty).
     */
    @Override
    public boolean getOfflineFiles(ISessionManager sessionManager, String peer, String timeStamp, int type) throws RemoteException {
        IQ request;
        // Type 1 asks only for unprocessed files. Every other value, 0 and negative values
        // included, asks for the full list.
        if (type == 1) {
            request = new OfflineFilesUnProcessed();
        } else {
            request = new OfflineFilesQuery();
        }
        request.setTo("jeVFS." + mConnection.getServiceName());
        IQ reply = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 15000L);
        List<OfflineFile> files;
        // Either reply class is accepted, whichever request was sent. Any other reply, null
        // included, returns false and delivers nothing.
        if (reply instanceof OfflineFilesUnProcessed) {
            files = ((OfflineFilesUnProcessed) reply).getOfflineFiles();
        } else if (reply instanceof OfflineFilesQuery) {
            files = ((OfflineFilesQuery) reply).getOfflineFiles();
        } else {
            return false;
        }
        // With a peer given, files are filtered by its bare address. Null means every file is
        // delivered.
        String wanted = TextUtils.isEmpty(peer) ? null : StringUtils.parseBareAddress(peer);
        for (OfflineFile file : files) {
            // A file's own peer wins. Without one, peerOf works it out from sender and receiver: a
            // file the user sent to bob goes to bob's transfer.
            String filePeer = !TextUtils.isEmpty(file.getPeer()) ? file.getPeer()
                    : peerOf(file.getSenderId(), file.getReceiver());
            // Files with no peer at all are dropped, and so are those of other peers when a filter
            // is set.
            if (TextUtils.isEmpty(filePeer) || (wanted != null && !wanted.equals(StringUtils.parseBareAddress(filePeer)))) {
                continue;
            }
            // The peer is set to its bare address before delivery, so the stored file matches the
            // key of its transfer.
            file.setPeer(StringUtils.parseBareAddress(filePeer));
            transferOf(filePeer).deliverOfflineFiles(file);
        }
        // True means only that the service answered; it can be true when no file was delivered.
        return true;
    }

    /**
     * Fetches the files the user shared in rooms since timeStamp (in roomJid only, when given)
     * and stores them with their rooms.
     */
    @Override
    public boolean getSharedOwnFiles(ISessionManager sessionManager, String timeStamp, String roomJid, int type) {
        ChatRoomOwnSharedGet request = new ChatRoomOwnSharedGet();
        // Room queries go to the jeconference service instead of jeVFS.
        request.setTo("jeconference." + mConnection.getServiceName());
        // An empty timeStamp starts at time 0 of the epoch, which asks for everything the service
        // holds.
        request.setStartTime(TextUtils.isEmpty(timeStamp) ? utc(new Date(0)) : timeStamp);
        // The end time is the device clock plus the stored offset in milliseconds, formatted in
        // UTC. For example, an offset of 5000 puts the end 5 seconds past the device's time.
        request.setEndTime(utc(new Date(new Date().getTime() + PrefUtils.getTimeOffset(mService))));
        // Without a roomJid the request names no room and covers every room.
        if (!TextUtils.isEmpty(roomJid)) {
            request.setWith(roomJid);
        }
        IQ reply = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 15000L);
        if (!(reply instanceof ChatRoomOwnSharedGet)) {
            return false;
        }
        // roomJid is the fallback room for files that name none. When it is empty, such files are
        // skipped.
        deliverRoomFiles(((ChatRoomOwnSharedGet) reply).getOfflineFiles(), roomJid);
        return true;
    }

    /** Fetches the shared files of one room and stores them with it. */
    @Override
    public void getSharedFile(ISessionManager sessionManager, String peer) {
        ChatRoomSharedGet request = new ChatRoomSharedGet();
        // peer is the room jid here: it is named in the request and is also the fallback room of
        // each returned file.
        request.setChatRoomJid(peer);
        request.setTo("jeconference." + mConnection.getServiceName());
        IQ reply = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 15000L);
        // Any other reply returns silently, so the caller gets no sign of failure.
        if (reply instanceof ChatRoomSharedGet) {
            deliverRoomFiles(((ChatRoomSharedGet) reply).getSharedFiles(), peer);
        }
    }

    /**
     * Delivers each file to the transfer of its own room, or of roomJid when the file names none,
     * after setting the file's peer to the bare room address.
     */
    private void deliverRoomFiles(List<OfflineFile> files, String roomJid) {
        for (OfflineFile file : files) {
            String room = !TextUtils.isEmpty(file.getPeer()) ? file.getPeer() : roomJid;
            if (!TextUtils.isEmpty(room)) {
                file.setPeer(StringUtils.parseBareAddress(room));
                transferOf(room).deliverOfflineFiles(file);
            }
        }
    }

    /** Tells the file service these offline files need no further handling. */
    @Override
    public void ignoreOfflineFiles(List<String> fileIds) {
        // Nothing is sent for a null or empty list, or while offline. In that case the request is
        // dropped, not queued.
        if (fileIds == null || fileIds.isEmpty() || !mConnection.isConnected()) {
            return;
        }
        OfflineFileIgnore request = new OfflineFileIgnore();
        request.setType(IQ.Type.SET);
        request.setTo("jeVFS." + mConnection.getServiceName());
        // The ids are copied, so later changes to the caller's list don't reach the packet.
        request.setFileIds(new ArrayList<String>(fileIds));
        // No reply is awaited here, unlike the queries above.
        mConnection.sendPacket(request);
    }

    /**
     * Wraps the single id in a list and hands it to the list form.
     */
    public void ignoreOfflineFiles(String fileId) {
        List<String> ids = new ArrayList<String>();
        ids.add(fileId);
        ignoreOfflineFiles(ids);
    }

    /** A file sent inside a rich message: stored with the chat it belongs to. */
    public void handleSessionFileMessageRecv(Message message, PacketExtension ext) {
        // Extensions of any other type are ignored, so callers can pass whatever extension they
        // found.
        if (!(ext instanceof SessionFileExt)) {
            return;
        }
        // The same rule as peerOf: a message the user sent belongs to the chat with its recipient,
        // and any other message belongs to the chat with its sender.
        String from = StringUtils.parseBareAddress(message.getFrom());
        String peer = from != null && from.equals(StringUtils.parseBareAddress(mConnection.getUser()))
                ? StringUtils.parseBareAddress(message.getTo()) : from;
        if (!TextUtils.isEmpty(peer)) {
            transferOf(peer).deliverSessionFile(message, (SessionFileExt) ext, message.isRefreshUI());
        }
    }

    private static String utc(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // pattern gives milliseconds and a literal Z.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        // The zone is set to UTC so the literal Z matches the time written, whatever zone the
        // device is in.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    /**
     * The download token exchange with the file service:
     * {@code <downloadToken xmlns='http://ejiahe.com/eim/filesystem'/>} asks, and the result
     * carries {@code <downloadToken xmlns='...' token='...'/>}.
     */
    public static class DownloadToken extends IQ {
        public static final String ELEMENT = "downloadToken";
        public static final String NAMESPACE = FILESYSTEM_NS;

        /**
         * The token is null in a request, so the request XML has no token attribute. Provider
         * fills it from the reply.
         */
        String token;

        @Override
        public String getChildElementXML() {
            // The token is escaped, so quotes or angle brackets in it keep the attribute well
            // formed.
            return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'"
                    + (token == null ? "" : " token='" + StringUtils.escapeForXML(token) + "'") + "/>";
        }

        public static class Provider implements IQProvider {
            @Override
            public IQ parseIQ(XmlPullParser parser) throws Exception {
                DownloadToken iq = new DownloadToken();
                iq.token = parser.getAttributeValue(null, "token");
                // Skips to the end of the element, whatever it holds.
                int depth = parser.getDepth();
                while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                    // nothing to read inside
                }
                return iq;
            }
        }
    }
}
