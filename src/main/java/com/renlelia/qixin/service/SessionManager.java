package com.renlelia.qixin.service;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.Vibrator;
import android.text.TextUtils;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pktextension.ArchiveMessagesQuery;
import com.renlelia.qixin.pktextension.CheckSessionPower;
import com.renlelia.qixin.pktextension.ExternalLinkCmsRequest;
import com.renlelia.qixin.pktextension.NonTextMessageExt;
import com.renlelia.qixin.pktextension.OfflineEvent;
import com.renlelia.qixin.pktextension.QueryRecentArchive;
import com.renlelia.qixin.pktextension.SessionFileExt;
import com.renlelia.qixin.pktextension.SessionImageExt;
import com.renlelia.qixin.pktextension.SessionNewsExt;
import com.renlelia.qixin.pktextension.SessionTextExt;
import com.renlelia.qixin.pktextension.SessionVoiceExt;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.ISessionListener;
import com.renlelia.qixin.service.aidl.ISessionManager;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.NotificationUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.ResidentInfo;
import com.renlelia.qixin.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Keeps the recent-session list (sessions table): one row per conversation with its last message,
 * time and unread count, updated for every message sent or received. Also fetches message history
 * from the jemessage archive and hands it to the managers that store each kind of message.
 */
public class SessionManager extends ISessionManager.Stub {
    private static final String TAG = SessionManager.class.getSimpleName();

    /** Bare JID of the chat on screen, or null. Its messages are not counted unread. */
    public volatile String mCurrOpenChat;

    private final Context mService;
    private final XMPPConnection mConnection;
    private final RemoteCallbackList<ISessionListener> mListeners = new RemoteCallbackList<ISessionListener>();
    /** Per session row, the time of the message it shows, to the millisecond; the table keeps whole seconds. */
    private final Map<String, Date> mShownStamps = new HashMap<String, Date>();

    public SessionManager(Context service, XMPPConnection connection) {
        mService = service;
        mConnection = connection;
    }

    private static String bare(String jid) {
        return jid == null ? null : StringUtils.parseBareAddress(jid);
    }

    private String myBareJid() {
        return bare(mConnection.getUser());
    }

    // ------------------------------------------------------------------ ISessionManager

    @Override
    public Session getSession(String participant) {
        return SessionHelper.getHelperInstance(mService).getSession(participant);
    }

    @Override
    public void destroySession(String participant) {
        SessionHelper.getHelperInstance(mService).delSession(participant);
        UnreadHelper.getHelperInstance(mService).delete(participant);
        SessionHelper.getHelperInstance(mService).notifyChanged();
    }

    @Override
    public void chatOpened(String participant) {
        mCurrOpenChat = bare(participant);
        SessionHelper.getHelperInstance(mService).deleteUnRead(mCurrOpenChat);
        UnreadHelper.getHelperInstance(mService).deleteUnRead(mCurrOpenChat, 0);
        SessionHelper.getHelperInstance(mService).notifyChanged();
    }

    @Override
    public void chatClosed(String participant) {
        if (mCurrOpenChat != null && mCurrOpenChat.equals(bare(participant))) {
            mCurrOpenChat = null;
        }
    }

    @Override
    public void clearLastMessage(String participant) {
        SessionHelper.getHelperInstance(mService).clearLastMessage(participant);
        SessionHelper.getHelperInstance(mService).notifyChanged();
    }

    /**
     * Asks the privacy service whether the user may chat with participant. No answer counts as
     * allowed, so a missing service does not block chatting.
     */
    @Override
    public boolean checkSessionPower(String participant) {
        CheckSessionPower request = new CheckSessionPower();
        request.setJid(participant);
        request.setTo("jeprivacy." + mConnection.getServiceName());
        IQ reply = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 5000L);
        if (reply instanceof CheckSessionPower) {
            return !"false".equalsIgnoreCase(((CheckSessionPower) reply).getIsAvailable());
        }
        return true;
    }

    /**
     * Fetches archived messages newer than timeStamp (all when empty) from jemessage, optionally
     * only those exchanged with "with", and stores each as if it had just arrived. type is passed
     * through as the direction filter (4 outgoing, 5 incoming, others both); maxNumber <= 0 asks
     * for the server's default page. Listeners hear onFetchArchiveMessageFinished, or
     * onQueryArchiveMsgError when the query fails.
     */
    @Override
    public boolean fetchArchiveMessages(int type, int maxNumber, String with, String timeStamp) throws RemoteException {
        ArchiveMessagesQuery query = new ArchiveMessagesQuery();
        query.setTo("jemessage." + mConnection.getServiceName());
        query.setStartTime(TextUtils.isEmpty(timeStamp) ? utc(new Date(0)) : timeStamp);
        query.setEndime(utc(new Date(new Date().getTime() + PrefUtils.getTimeOffset(mService))));
        if (!TextUtils.isEmpty(with)) {
            query.setWith(with);
        }
        if (maxNumber > 0) {
            query.setMaxNumber(String.valueOf(maxNumber));
        }
        query.setDirection(type == 4 ? "out" : type == 5 ? "in" : "both");
        IQ reply = Utils.syncSendIQWithRetry(mConnection, query, IQ.Type.GET, 2, 15000);
        if (!(reply instanceof ArchiveMessagesQuery) || reply.getType() == IQ.Type.ERROR) {
            fireQueryError();
            return false;
        }
        for (Message message : ((ArchiveMessagesQuery) reply).getArchiveMsgs()) {
            dispatchArchiveMessage(message);
        }
        fireFetchFinished();
        return true;
    }

    @Override
    public void delSingleArchiveMessage(String messageId) {
        ArchiveMessage archiveMessage = new ArchiveMessage();
        archiveMessage.setId(messageId);
        archiveMessage.setType("message");
        try {
            ((CoreService) mService).mRichMessageManager.delSingleArchiveMessage(archiveMessage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** The news page URL of a public account, or "" when the service gives none. */
    @Override
    public String getExternalLinkCMS(String publicAccountName) {
        ExternalLinkCmsRequest request = new ExternalLinkCmsRequest();
        request.setPublicAccountId(publicAccountName);
        request.setTo("jepublic." + mConnection.getServiceName());
        IQ reply = Utils.syncSendIQ(mConnection, request, IQ.Type.GET, 10000L);
        if (reply instanceof ExternalLinkCmsRequest && ((ExternalLinkCmsRequest) reply).getUrl() != null) {
            return ((ExternalLinkCmsRequest) reply).getUrl();
        }
        return "";
    }

    @Override
    public void addSessionListener(ISessionListener listener) {
        if (listener != null) {
            mListeners.register(listener);
        }
    }

    @Override
    public void removeSessionListener(ISessionListener listener) {
        if (listener != null) {
            mListeners.unregister(listener);
        }
    }

    // ------------------------------------------------------------------ archive

    /**
     * One page of the recent archive (messages and files since startTime). Returns the context to
     * pass for the next page, or null when there is none.
     */
    public String queryRecentArchive(String startTime, String queryContext) {
        QueryRecentArchive query = new QueryRecentArchive();
        query.setTo("jemessage." + mConnection.getServiceName());
        if (!TextUtils.isEmpty(startTime)) {
            query.setStartTime(startTime);
        }
        if (!TextUtils.isEmpty(queryContext)) {
            query.setContext(queryContext);
        }
        IQ reply = Utils.syncSendIQ(mConnection, query, IQ.Type.GET, 20000L);
        if (!(reply instanceof QueryRecentArchive) || reply.getType() == IQ.Type.ERROR) {
            fireQueryError();
            return null;
        }
        QueryRecentArchive result = (QueryRecentArchive) reply;
        for (Message message : result.getArchiveMsgs()) {
            dispatchArchiveMessage(message);
        }
        for (OfflineFile file : result.getOfflineFiles()) {
            if (!TextUtils.isEmpty(file.getPeer())) {
                ((OfflineTransfer) ((CoreService) mService).mOfflineTransferManager
                        .getTransfer(file.getPeer())).deliverOfflineFiles(file);
            }
        }
        PrefUtils.setLastFetchRecentMsgStamp(mService, new Date(new Date().getTime() + PrefUtils.getTimeOffset(mService)));
        fireFetchFinished();
        return TextUtils.isEmpty(result.getContext()) ? null : result.getContext();
    }

    /** Hands an archived message to the manager of its kind, as if it had just arrived. */
    private void dispatchArchiveMessage(Message message) {
        CoreService core = (CoreService) mService;
        if (message.getExtension("x", "je:x:richMsg") != null) {
            core.mRichMessageManager.handleRichMessageRecv(message);
        } else if (message.getExtension("x", "non-textmessage-temp:x:non-textmessage") != null) {
            core.mNonTextChatManager.handleIncommingMessage(message, true);
        } else {
            mConnection.getChatManager().handleIncommingMessage(message, null, true);
        }
    }

    // ------------------------------------------------------------------ session updates

    /** A received message (text, non-text, file event or public account push). */
    public void handleIncommingMessage(Message message) {
        String participant = participantOf(message);
        String preview;
        int mime = Session.MIME_TEXT;
        NonTextMessageExt nonText = (NonTextMessageExt) message.getExtension("x",
                "non-textmessage-temp:x:non-textmessage");
        if (nonText != null) {
            mime = nonText.getMimeType() == 2 ? Session.MIME_VOICE
                    : nonText.getMimeType() == 1 ? Session.MIME_IMAGE : Session.MIME_FILE;
            preview = label(mime);
        } else if (message.getExtension("jeEvent", "http://ejiahe.com/eim/filesystem") != null
                || message.getExtension("jeEvent", "http://ejiahe.com/eim/chatRoom") != null) {
            PacketExtension event = message.getExtension("jeEvent", "http://ejiahe.com/eim/filesystem");
            if (event instanceof OfflineEvent) {
                // the file service sends the event; the conversation is with the file's other party
                OfflineEvent file = (OfflineEvent) event;
                participant = myBareJid().equals(bare(file.getSender())) ? bare(file.getReceiver()) : bare(file.getSender());
            }
            mime = Session.MIME_FILE;
            preview = label(mime);
        } else {
            preview = message.getBody();
        }
        updateRecv(participant, message, preview, mime);
    }

    public void handleSessionTextRecv(Message message, SessionTextExt ext) {
        updateRecv(participantOf(message), message, ext.getContent(), Session.MIME_TEXT);
    }

    public void handleSessionImageRecv(Message message, SessionImageExt ext) {
        updateRecv(participantOf(message), message, label(Session.MIME_IMAGE), Session.MIME_IMAGE);
    }

    public void handleSessionVoiceRecv(Message message, SessionVoiceExt ext) {
        updateRecv(participantOf(message), message, label(Session.MIME_VOICE), Session.MIME_VOICE);
    }

    public void handleSessionFileRecv(Message message, SessionFileExt ext) {
        updateRecv(participantOf(message), message, label(Session.MIME_FILE), Session.MIME_FILE);
    }

    public void handleSessionNewsRecv(Message message, SessionNewsExt ext) {
        List<Article> articles = ext.getArticles();
        String preview = articles == null || articles.isEmpty() ? "" : articles.get(0).getTitle();
        updateRecv(participantOf(message), message, preview, Session.MIME_NEWS);
    }

    /** A text message the user sends. */
    public void handleTextMessageSend(Message message) {
        updateSession(bare(message.getTo()), message.getPacketID(), message.getBody(), Session.MIME_TEXT,
                myBareJid(), myName(), stampOf(message), Session.SENDING, false);
    }

    public void handleNonTextSend(NonTextMessage message) {
        int mime = message.getMimeType() == 2 ? Session.MIME_VOICE
                : message.getMimeType() == 1 ? Session.MIME_IMAGE : Session.MIME_FILE;
        updateSession(bare(message.getParticipant()), message.getBid(), label(mime), mime,
                myBareJid(), myName(), message.getTimeStamp(), Session.SENDING, false);
    }

    public void handleOfflineFileSend(OfflineFile file) {
        updateSession(bare(file.getPeer()), file.getBid(), label(Session.MIME_FILE), Session.MIME_FILE,
                myBareJid(), myName(), file.getTimeStamp(), Session.SENDING, false);
    }

    /** A reminder ("someone mentioned you") session for a system message. */
    public void createRemindSession(SystemMessage message) {
        String participant = bare(message.getSender());
        updateSession(participant, message.getBid(), message.getBody(), Session.MIME_MSG_REMIND,
                null, null, message.getTimeStamp(), Session.ACK_OR_RECV, message.isRemindMe() ? 0 : -1);
        if (message.isRemindMe()) {
            SessionHelper.getHelperInstance(mService).updateRemindFlag(participant);
        }
    }

    /** The verification session, one more unread, for a stored friend request or team invite. */
    public void createVerificationSession(ValidateMsg message) {
        updateSession(Session.VERIFICATION_ID, message.getBid(), message.getBody(), Session.MIME_VERIFICATION_REMIND,
                null, null, message.getTimeStamp(), Session.ACK_OR_RECV, true);
    }

    /** Refreshes the session names after a card changed. */
    public void updateSessionParticipant(Vcard vcard) {
        if (vcard != null && !TextUtils.isEmpty(vcard.getNickName())) {
            SessionHelper.getHelperInstance(mService).updateParticipantName(vcard.getJid(), vcard.getNickName());
            SessionHelper.getHelperInstance(mService).notifyChanged();
        }
    }

    /** Tells the session list to reload. */
    public void updateSession() {
        SessionHelper.getHelperInstance(mService).notifyChanged();
    }

    private void updateRecv(String participant, Message message, String preview, int mime) {
        boolean open = participant != null && participant.equals(mCurrOpenChat);
        boolean countUnread = !open && !message.isLocal() && !message.isProcessed()
                && message.getDirection() != Constant.SEND_MESSAGE;
        String senderId = senderOf(message);
        String senderName = TextUtils.isEmpty(senderId) ? null : nameOf(senderId);
        updateSession(participant, message.getPacketID(), preview, mime, senderId, senderName,
                stampOf(message), Session.ACK_OR_RECV, countUnread);
        if (countUnread && !PrefUtils.getNotDisturbFlagFromPreferece(mService, participant)) {
            alertUnread();
        }
    }

    /**
     * The unread notification (senders and messages of the unread sessions, the newest one's name
     * and text), the default notification sound and a vibration, as the settings and ringer mode allow.
     */
    private void alertUnread() {
        String[] info = SessionHelper.getHelperInstance(mService).getUnReadInfo();
        ResidentInfo resident = new ResidentInfo();
        resident.setUnReadMsgInfo(Integer.parseInt(info[0]), Integer.parseInt(info[1]), info[2], info[3]);
        NotificationUtils.setIsHasgUnreadMsg(true);
        NotificationUtils.sendResidentNotification(mService, resident);
        if (PrefUtils.isRingConditionToSystemConf(mService)) {
            Ringtone ring = RingtoneManager.getRingtone(mService,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ring != null) { // null when the phone has no notification sound
                ring.play();
            }
        }
        if (PrefUtils.isViberateConditionToSystemConf(mService)) {
            ((Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
        }
    }

    private void updateSession(String participant, String id, String preview, int mime, String senderId,
            String senderName, Date stamp, int sendState, boolean countUnread) {
        updateSession(participant, id, preview, mime, senderId, senderName, stamp, sendState,
                countUnread ? 1 : 0);
    }

    /**
     * Writes the session row. unreadDelta: 1 adds one unread, 0 keeps the count, -1 keeps it too
     * (reminders that are not for the user). Synchronized, so two threads do not read the same count.
     */
    private synchronized void updateSession(String participant, String id, String preview, int mime, String senderId,
            String senderName, Date stamp, int sendState, int unreadDelta) {
        if (TextUtils.isEmpty(participant)) {
            return;
        }
        SessionHelper helper = SessionHelper.getHelperInstance(mService);
        Session session = helper.getSession(participant);
        Date when = stamp != null ? stamp : new Date();
        Date shown = session == null ? null : mShownStamps.get(participant);
        if (session == null) {
            session = new Session(participant);
            session.setParticipantName(nameOf(participant));
        }
        // The row keeps the newest message by its time: an older one handled later (at login the live
        // and the archive's copies come on two threads) only counts as unread.
        if (shown == null || !when.before(shown)) {
            mShownStamps.put(participant, when);
            session.setSessionId(id);
            session.setLastMessage(preview == null ? "" : preview);
            session.setMimeType(mime);
            session.setSenderId(senderId);
            session.setLastMessageOwner(senderName);
            session.setSendState(sendState);
            session.setTimeStamp(when);
        }
        if (unreadDelta > 0) {
            session.setUnRead(session.getUnRead() + unreadDelta);
        }
        helper.addSession(session);
        helper.notifyChanged();
        fireSession(session);
    }

    private String participantOf(Message message) {
        String from = bare(message.getFrom());
        if (from != null && from.equals(myBareJid())) {
            // A copy of the user's own message from another resource: the chat is with "to".
            return bare(message.getTo());
        }
        return from;
    }

    private String senderOf(Message message) {
        String from = message.getFrom();
        if (from != null && from.contains("@jeconference.")) {
            // Room messages carry the sender's bare JID as the resource.
            return StringUtils.parseResource(from);
        }
        return bare(from);
    }

    /** The archive's time format: UTC with milliseconds. */
    private static String utc(Date date) {
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                java.util.Locale.ENGLISH);
        df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    private Date stampOf(Message message) {
        return message.getStamp() != null ? message.getStamp()
                : new Date(new Date().getTime() + PrefUtils.getTimeOffset(mService));
    }

    private String myName() {
        return nameOf(myBareJid());
    }

    private String nameOf(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return "";
        }
        String name;
        if (jid.contains("@jeconference.")) {
            name = ChatRoomHelper.getHelperInstance(mService).getChatRoomNameByJid(jid);
        } else if (jid.contains("@jepublic.")) {
            name = PublicAccountHelper.getHelperInstance(mService).getPublicNameByJid(jid);
        } else {
            name = VcardHelper.getHelperInstance(mService).getNickNameByJid(jid);
        }
        return TextUtils.isEmpty(name) ? StringUtils.parseName(jid) : name;
    }

    private String label(int mime) {
        int res;
        switch (mime) {
            case Session.MIME_IMAGE:
                res = R.string.picture;
                break;
            case Session.MIME_VOICE:
                res = R.string.session_voice;
                break;
            default:
                res = R.string.session_offline;
                break;
        }
        return "[" + mService.getString(res) + "]";
    }

    // ------------------------------------------------------------------ listeners

    private synchronized void fireSession(Session session) {
        final int n = mListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mListeners.getBroadcastItem(i).onProcessSession(session);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mListeners.finishBroadcast();
    }

    private synchronized void fireQueryError() {
        final int n = mListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mListeners.getBroadcastItem(i).onQueryArchiveMsgError();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mListeners.finishBroadcast();
    }

    private synchronized void fireFetchFinished() {
        final int n = mListeners.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                mListeners.getBroadcastItem(i).onFetchArchiveMessageFinished();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mListeners.finishBroadcast();
    }
}
