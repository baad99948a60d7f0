/*
 * Keeps the local store of discussion groups in step with a conference service on the XMPP server
 * and passes each change on to remote listeners. The constructor hooks a packet listener into the
 * connection, so pushed room events reach handleChatRoomMessageRecv. That method branches on the
 * extension type, updates the provider helpers, and broadcasts through the fire* methods. The IQ
 * methods send requests to "jeconference." plus the service name and report success when the reply
 * is not null and not ERROR. getChatRoomByJid and getChatRoomByIds pull room details, store the
 * rooms that still list the current user, and wipe all others through deleteChatRoomDate.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.pktextension.ChatRoomApplyAdmin;
import com.renlelia.qixin.pktextension.ChatRoomCreatEvent;
import com.renlelia.qixin.pktextension.ChatRoomCreate;
import com.renlelia.qixin.pktextension.ChatRoomDelete;
import com.renlelia.qixin.pktextension.ChatRoomDeleteEvent;
import com.renlelia.qixin.pktextension.ChatRoomExit;
import com.renlelia.qixin.pktextension.ChatRoomExitEvent;
import com.renlelia.qixin.pktextension.ChatRoomGetById;
import com.renlelia.qixin.pktextension.ChatRoomGiveUpAdmin;
import com.renlelia.qixin.pktextension.ChatRoomInfo;
import com.renlelia.qixin.pktextension.ChatRoomInvite;
import com.renlelia.qixin.pktextension.ChatRoomPrivileges;
import com.renlelia.qixin.pktextension.ChatRoomRemove;
import com.renlelia.qixin.pktextension.ChatRoomRemoveUserEvent;
import com.renlelia.qixin.pktextension.ChatRoomTransferAdmin;
import com.renlelia.qixin.pktextension.ChatRoomTransferAdminEvent;
import com.renlelia.qixin.pktextension.ChatRoomUpdateEvent;
import com.renlelia.qixin.pktextension.ChatRoomsGet;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.ChatRoomHelper;
import com.renlelia.qixin.providers.MessageHelper;
import com.renlelia.qixin.providers.NonTextMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.TopContactsHelper;
import com.renlelia.qixin.providers.UnreadHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.IChatRoomListener;
import com.renlelia.qixin.service.aidl.IChatRoomManager;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Binder stub for IChatRoomManager. Several handlers call back through ((CoreService) mService),
 * so the Context passed in must be a CoreService at runtime, or those casts throw
 * ClassCastException.
 */
public class ChatRoomManager extends IChatRoomManager.Stub {
    private static final String TAG = ChatRoomManager.class.getSimpleName();
    private Context mService;
    public XMPPConnection mConnection;
    /**
     * Shared by all four fire* methods. A RemoteCallbackList allows only one
     * beginBroadcast/finishBroadcast pass at a time, which is why each of those methods is
     * synchronized on this object. It also drops listeners whose process has died.
     */
    private final RemoteCallbackList<IChatRoomListener> mChatRoomListeners = new RemoteCallbackList<IChatRoomListener>();
    private Map<String, String> mAvatarMap = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Used as a set of room jids being fetched: getChatRoomByJid puts the jid in before sending
     * its IQ and takes it out on failure, on an empty-member room, or after handling a returned
     * room. getChatRoomByIds also reads it before sending.
     */
    private Map<String, String> mChatRoomMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * conn must be non-null and should already be connected. Both dereferences happen right away,
     * and getServiceName is read again for every incoming packet and every request.
     */
    public ChatRoomManager(Context ctx, XMPPConnection conn) {

        mService = ctx;
        mConnection = conn;
        // Add a packet listener to get messages sent to us
        PacketFilter filter = new PacketFilter() {
            // Accepts a packet only if all three checks pass: it is a Message of type normal, it
            // comes from the conference domain, and it carries the "jeEvent" extension in the
            // chatRoom namespace. Every other packet returns false, so processPacket below can
            // cast to Message without checking.
            public boolean accept(Packet packet) {
                if (packet instanceof Message) {
                    Message message = (Message) packet;
                    Message.Type messageType = message.getType();
                    if (messageType == Message.Type.normal && isFromConferenceService(message)) {
                        PacketExtension ext = message.getExtension("jeEvent",
                                "http://ejiahe.com/eim/chatRoom");
                        if (ext != null) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        // processPacket runs on the connection's listener thread. Everything in
        // handleChatRoomMessageRecv, including the synchronous IQ fetches it may trigger,
        // therefore runs on that thread.
        mConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                handleChatRoomMessageRecv(message);
            }
        }, filter);
    }

    /**
     * Returns false for a null or empty sender. Otherwise only the server part of the address is
     * compared, so the resource and local part do not matter.
     */
    private boolean isFromConferenceService(Message message) {
        String from = message.getFrom();
        if (TextUtils.isEmpty(from)) {
            return false;
        }
        String conferenceDomain = "jeconference." + mConnection.getServiceName();
        return conferenceDomain.equalsIgnoreCase(StringUtils.parseServer(from));
    }

    /**
     * Each branch fills in the room, the listener action code and the isFireChanged flag. The
     * shared tail at the end stores the room, renames any existing session, and broadcasts, but
     * only when isFireChanged is true. That holds for a create event, and for an update or a
     * member exit only when the room is already stored. Delete events and your own exit return
     * early. Remove-user and transfer-admin leave the flag false, and transfer-admin broadcasts by
     * itself.
     */
    public void handleChatRoomMessageRecv(Message message) {
        ChatRoom fireChatRoomChangedItem = null;
        boolean isFireChanged = false;
        int fireChatRoomChangedType = -1;

        PacketExtension extension = message.getExtension("jeEvent",
                "http://ejiahe.com/eim/chatRoom");
        if (extension == null) {
            Log.d(TAG, "extension is null");
            return;
        }
        // Runs before the branch, so the stored stamp of the last notification moves forward for
        // every event with the extension, including those that later return early.
        handleOrgMsgTimeStamp(message);
        // Takes the room as the server sent it, and it reaches the database through the shared
        // tail with action code 9.
        if (extension instanceof ChatRoomCreatEvent) {
            final ChatRoomCreatEvent chatRoomCreatEvent = (ChatRoomCreatEvent) extension;
            fireChatRoomChangedItem = chatRoomCreatEvent.getChatRoom();
            fireChatRoomChangedType = 9;
            isFireChanged = true;
            // Compares the operator with the bare jid of the logged-in user. Vcards for the admin
            // and the invitees are fetched only when someone else created the room.
            if (!chatRoomCreatEvent.getOperatorJid().equals(
                    StringUtils.parseBareAddress(mConnection.getUser()))) {
                final String admin = fireChatRoomChangedItem.getAdmin();
                // The vcard lookup goes to the shared executor, so the listener thread does not
                // wait on it.
                ShareExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        List<String> userjids = new ArrayList<String>();
                        userjids.add(admin);
                        userjids.addAll(chatRoomCreatEvent.getInviteUserJids());
                        try {
                            ((CoreService) mService).mVcardManager.getTempVcard(new JeMap(userjids), true,
                                    "jid");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        } else if (extension instanceof ChatRoomUpdateEvent) {
            // Builds a fresh ChatRoom holding only the jid. Fields from the event are then copied
            // in; admin, creator and members come from the stored copy when one exists.
            final ChatRoomUpdateEvent chatRoomUpdateEvent = (ChatRoomUpdateEvent) extension;
            fireChatRoomChangedItem = new ChatRoom(chatRoomUpdateEvent.getChatRoomJid());

            ChatRoom chatRoom = ChatRoomHelper.getHelperInstance(mService).getChatRoom(
                    chatRoomUpdateEvent.getChatRoomJid());
            // 本地不存在该讨论组时从服务器拉取，否则沿用本地的管理员和成员
            if (chatRoom == null) {
                // No stored room: getChatRoomByJid fetches it at once on this thread, which can
                // mean up to three IQ attempts. This event is then not broadcast, since
                // isFireChanged ends up false below.
                try {
                    ((CoreService) mService).mChatRoomManager.getChatRoomByJid(chatRoomUpdateEvent
                            .getChatRoomJid());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                fireChatRoomChangedItem.setAdmin(chatRoom.getAdmin());
                fireChatRoomChangedItem.setCreatorJid(chatRoom.getCreatorJid());
                fireChatRoomChangedItem.addAllUser(chatRoom.getUsers());
            }
            // These event values replace the stored ones outright, even when the event carries an
            // empty field.
            fireChatRoomChangedItem.setAvatarUrl(chatRoomUpdateEvent.getAvatarUrl());
            fireChatRoomChangedItem.setSubject(chatRoomUpdateEvent.getSubject());
            fireChatRoomChangedItem.setDescription(chatRoomUpdateEvent.getDesc());
            fireChatRoomChangedItem.setMemberExitFlag(chatRoomUpdateEvent.isMemberExitEnabled());
            fireChatRoomChangedItem.setMemberInviteFlag(chatRoomUpdateEvent.isMemberInviteEnabled());
            fireChatRoomChangedItem.setCreateConfEnabled(chatRoomUpdateEvent.isConfEnabled());
            fireChatRoomChangedItem.setCreationDate(chatRoomUpdateEvent.getmCreatDate());
            fireChatRoomChangedItem.setModificationDate(chatRoomUpdateEvent.getModifyDate());

            // 更新讨论组 modifyDate
            TopContactsHelper.getHelperInstance(mService).updateModifyDate(
                    fireChatRoomChangedItem.getChatRoomJid(), String.valueOf(System.currentTimeMillis()));

            // 更新讨论组成员
            if (chatRoomUpdateEvent.getInviteUserJids().size() > 0) {
                // Invited members are added to the room at once, and their vcards are loaded in
                // the background.
                ShareExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            ((CoreService) mService).mVcardManager.getTempVcard(new JeMap(
                                    chatRoomUpdateEvent.getInviteUserJids()), true, "jid");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
                fireChatRoomChangedItem.addAllUser(chatRoomUpdateEvent.getInviteUserJids());
            }
            // For each removed jid: if it equals the stored admin, the admin is cleared and the
            // users list is left as is; otherwise the jid is dropped from the users list. Example:
            // stored admin "a@x", removed ["a@x", "b@x"] gives admin "" and users without b@x.
            // Both jids' member rows are deleted.
            for (String jid : chatRoomUpdateEvent.getRemoveUserJids()) {
                if (chatRoom != null && !TextUtils.isEmpty(chatRoom.getAdmin())
                        && jid.equals(chatRoom.getAdmin())) {
                    fireChatRoomChangedItem.setAdmin("");
                } else {
                    if (chatRoom != null) {
                        fireChatRoomChangedItem.getUsers().remove(jid);
                    }
                }

                if (chatRoom != null) {
                    ChatRoomHelper.getHelperInstance(mService).removeChatRoomMembers(
                            chatRoomUpdateEvent.getChatRoomJid(), jid);
                }

            }
            // Action code 9 is what listeners receive for this change; the tail sends it only when
            // isFireChanged is true.
            fireChatRoomChangedType = 9;
            // 已经存在则刷新，否则不刷新
            if (chatRoom != null) {
                isFireChanged = true;
            } else {
                isFireChanged = false;

            }
        } else if (extension instanceof ChatRoomExitEvent) {
            // Member exit. If you are the one who left, listeners get needFinish true, every local
            // trace of the room is wiped, and the method returns. If another member left, the room
            // is marked with flag 1, the leaver is taken out (or the admin cleared), and listeners
            // are told with needFinish false.
            ChatRoomExitEvent chatRoomExitEvent = (ChatRoomExitEvent) extension;
            String operatorJid = chatRoomExitEvent.getOperatorJid();
            fireChatRoomChangedItem = chatRoomExitEvent.getChatRoom();
            // Compares with the bare jid of the logged-in user, the same test used by the create
            // and delete branches.
            if (operatorJid.equals(StringUtils.parseBareAddress(mConnection.getUser()))) {
                try {
                    fireChatRoomRemovedListeners(chatRoomExitEvent.getChatRoomJid(), "",
                            operatorJid.equals(StringUtils.parseBareAddress(mConnection.getUser())));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Runs after the broadcast, so listeners still see the room's rows while they
                // handle onChatRoomRemoved.
                deleteChatRoomDate(fireChatRoomChangedItem.getChatRoomJid());
                return;
            }
            // Flag 1 here, while getChatRoomByJid stores fetched rooms with flag 0.
            fireChatRoomChangedItem.setNeedToUpdateInfoFlag(1);
            ChatRoom chatRoom = ChatRoomHelper.getHelperInstance(mService).getChatRoom(
                    fireChatRoomChangedItem.getChatRoomJid());
            // An unknown room is fetched synchronously; isFireChanged then stays false, so the
            // fetched data goes out only through that fetch's own action 12 broadcast.
            if (chatRoom == null) {
                try {
                    ((CoreService) mService).mChatRoomManager.getChatRoomByJid(fireChatRoomChangedItem
                            .getChatRoomJid());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // 主动退出的人是群主 将群主管理权限置为空
            if (chatRoom != null && !TextUtils.isEmpty(chatRoom.getAdmin())
                    && operatorJid.equals(chatRoom.getAdmin())) {
                // The departing admin leaves only an empty admin field. Their member row is
                // deleted only in the else branch, when they were not the admin.
                fireChatRoomChangedItem.setAdmin("");
            } else {
                if (chatRoom != null) {
                    ChatRoomHelper.getHelperInstance(mService).removeChatRoomMembers(
                            fireChatRoomChangedItem.getChatRoomJid(), operatorJid);
                }

            }
            fireChatRoomChangedType = 9;
            // 已经存在则刷新，否则不刷新
            if (chatRoom != null) {
                isFireChanged = true;
            } else {
                isFireChanged = false;

            }
            try {
                // The third argument is false here, because the case where you exited yourself
                // already returned above.
                fireChatRoomRemovedListeners(fireChatRoomChangedItem.getChatRoomJid(), "",
                        operatorJid.equals(StringUtils.parseBareAddress(mConnection.getUser())));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (extension instanceof ChatRoomDeleteEvent) {
            // Room deleted on the server. Whoever performed the delete, the local data is wiped
            // and onChatRoomDeleted is sent. The method returns, so the shared tail never runs for
            // this event.
            ChatRoomDeleteEvent chatRoomDeleteEvent = (ChatRoomDeleteEvent) extension;
            fireChatRoomChangedItem = chatRoomDeleteEvent.getChatRoom();
            try {
                SystemMessage systemMessage = new SystemMessage(message.getMessageId());
                systemMessage.setGroupJid(chatRoomDeleteEvent.getChatRoomJid());
                systemMessage.setOperatorJid(chatRoomDeleteEvent.getOperatorJid());
                systemMessage.setContent(chatRoomDeleteEvent.getChatRoom().getSubject());
                systemMessage.setSender("system_message");
                String body = "";
                // If you deleted the room, the removed notice carries no text and needFinish is
                // true. If someone else did, it carries a body built with action 102 and
                // needFinish is false.
                if (chatRoomDeleteEvent.getOperatorJid().equals(
                        StringUtils.parseBareAddress(mConnection.getUser()))) {
                    fireChatRoomRemovedListeners(chatRoomDeleteEvent.getChatRoomJid(), "", true);
                } else {
                    // In this else branch the inner comparison is always false, so body is always
                    // the handleSysMsgBody result.
                    body = chatRoomDeleteEvent.getOperatorJid().equals(
                            StringUtils.parseBareAddress(mConnection.getUser())) ? "" : handleSysMsgBody(
                            chatRoomDeleteEvent.getOperatorJid(), chatRoomDeleteEvent.getChatRoom().getSubject(),
                            102);
                    fireChatRoomRemovedListeners(chatRoomDeleteEvent.getChatRoomJid(), body, false);
                }
                // Wipes local data before onChatRoomDeleted goes out, so listeners of that call
                // find the room already gone from storage.
                deleteChatRoomDate(chatRoomDeleteEvent.getChatRoomJid());
                fireChatRoomDeletedListeners(chatRoomDeleteEvent.getChatRoomJid());
            } catch (RemoteException e) {

                e.printStackTrace();
            }
            return;
        } else if (extension instanceof ChatRoomRemoveUserEvent) {
            // You were removed from the room. A room not stored locally is fetched first, then
            // listeners get a removed notice built with action 111, and then the room's local data
            // is wiped whatever the fetch stored.
            ChatRoomRemoveUserEvent chatRoomRemoveUserEvent = (ChatRoomRemoveUserEvent) extension;
            // 新被踢出的群,找不到该群，需先去拉去
            if (!ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(
                    chatRoomRemoveUserEvent.getChatRoomJid())) {
                List<String> jids = new ArrayList<String>();
                jids.add(chatRoomRemoveUserEvent.getChatRoomJid());
                try {
                    ((CoreService) mService).mChatRoomManager.getChatRoomByIds(jids);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // The room subject comes from the event itself, so the notice text does not depend on
            // the fetch above.
            try {
                String body = handleSysMsgBody(chatRoomRemoveUserEvent.getOperatorJid(),
                        chatRoomRemoveUserEvent.getSubject(), 111);
                fireChatRoomRemovedListeners(chatRoomRemoveUserEvent.getChatRoomJid(), body, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            deleteChatRoomDate(chatRoomRemoveUserEvent.getChatRoomJid());

        }
        // admin change
        else if (extension instanceof ChatRoomTransferAdminEvent) {
            // Admin handover. A stored room gets the new admin, and updateChatRoomAdmin receives
            // the old admin for comparison. An unknown room is only fetched, so
            // fireChatRoomChangedItem stays null and the broadcast at the end of this branch goes
            // out with a null room.
            ChatRoomTransferAdminEvent chatRoomTransferAdminEvent = (ChatRoomTransferAdminEvent) extension;
            String oldAmdin = "";

            // 新被设置为群主的群,找不到该群，需先去拉去
            fireChatRoomChangedItem = ChatRoomHelper.getHelperInstance(mService).getChatRoom(
                    chatRoomTransferAdminEvent.getChatRoomJid());
            if (fireChatRoomChangedItem == null) {
                List<String> jids = new ArrayList<String>();
                jids.add(chatRoomTransferAdminEvent.getChatRoomJid());
                try {
                    ((CoreService) mService).mChatRoomManager.getChatRoomByIds(jids);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // oldAmdin stays "" when the room was not stored, and that is the value passed on
                // to updateChatRoomAdmin.
                oldAmdin = fireChatRoomChangedItem.getAdmin();
                fireChatRoomChangedItem.setCreatorJid(fireChatRoomChangedItem.getCreatorJid());
                fireChatRoomChangedItem.setAdmin(chatRoomTransferAdminEvent.getAdminJid());

            }
            // Both sides are reduced to bare jids. When you are the new admin, the room is pinned
            // as a top contact.
            if (!TextUtils.isEmpty(chatRoomTransferAdminEvent.getAdminJid())
                    && StringUtils.parseBareAddress(chatRoomTransferAdminEvent.getAdminJid()).equals(
                    StringUtils.parseBareAddress(mConnection.getUser()))) {
                try {
                    // The pin is stored locally and in preferences only after the server side
                    // addTopContacts returns true.
                    if (((CoreService) mService).mTopContactManager.addTopContacts(chatRoomTransferAdminEvent
                            .getChatRoomJid())) {
                        TopContactsHelper.getHelperInstance(mService).addTopContact(
                                chatRoomTransferAdminEvent.getChatRoomJid());
                        PrefUtils.setTopContactFlag(mService, chatRoomTransferAdminEvent.getChatRoomJid(), true);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (fireChatRoomChangedItem != null) {
                ChatRoomHelper.getHelperInstance(mService).updateChatRoomAdmin(fireChatRoomChangedItem, oldAmdin);
            }

            // The code 9 matches the other change events, but here it is sent directly, since
            // isFireChanged stays false for this branch.
            fireChatRoomChangedType = 9;

            try {
                fireChatRoomChangedListeners(fireChatRoomChangedItem, fireChatRoomChangedType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Shared tail for the create, update and other-member-exit branches. The room is written
        // first, and a session name and top-contact pinyin are refreshed only when a session for
        // the room already exists, so no new session is created.
        if (isFireChanged) {
            if (fireChatRoomChangedItem != null) {
                ChatRoomHelper.getHelperInstance(mService).addChatRoom(fireChatRoomChangedItem);
            }
            if (SessionHelper.getHelperInstance(mService).isSessionExist(
                    fireChatRoomChangedItem.getChatRoomJid())) {
                SessionHelper.getHelperInstance(mService).updateParticipantName(
                        fireChatRoomChangedItem.getChatRoomJid(), fireChatRoomChangedItem.getSubject());
                TopContactsHelper.getHelperInstance(mService).updateTopContactPinyin(
                        fireChatRoomChangedItem.getChatRoomJid(), fireChatRoomChangedItem.getSubject());
            }

            try {
                fireChatRoomChangedListeners(fireChatRoomChangedItem, fireChatRoomChangedType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds a localized notice from two format arguments: a display name and the room subject.
     * Unknown action types give "". Example: action 111, nickname "N", subject "Team" gives
     * format(room_remove_you, "N", "\"Team\"").
     */
    String handleSysMsgBody(String jid, String subject, int actionType) {
        String name = "";
        String body = "";
        // Your own jid is shown as the room_you string. Anyone else is shown by vcard nickname,
        // and by unknown_name when no nickname is stored.
        if (!jid.equals(StringUtils.parseBareAddress(mConnection.getUser()))) {
            name = VcardHelper.getHelperInstance(mService).getNickNameByJid(jid);
            if (TextUtils.isEmpty(name)) {
                name = mService.getResources().getString(R.string.unknown_name);
            }
        } else {
            name = mService.getResources().getString(R.string.room_you);
        }
        String format = "";
        // Subjects are wrapped in double quotes for 111 and 102, and for 103 when not empty; 108
        // passes the subject unquoted.
        switch (actionType) {
            case 108:
                format = mService.getResources().getString(R.string.room_remove_users);
                body = String.format(format, name, subject);
                break;
            case 111:
                format = mService.getResources().getString(R.string.room_remove_you);
                body = String.format(format, name, "\"" + subject + "\"");
                break;
            case 103:
                format = mService.getResources().getString(R.string.room_users_exit);
                if (!TextUtils.isEmpty(subject)) {
                    body = String.format(format, name, "\"" + subject + "\"");
                } else {
                    body = String.format(format, name, "");
                }
                break;
            case 102:
                if (jid.equals(StringUtils.parseBareAddress(mConnection.getUser()))) {
                    format = mService.getResources().getString(R.string.room_you_delete);
                    body = String.format(format, name, "\"" + subject + "\"");
                } else {
                    format = mService.getResources().getString(R.string.room_delete);
                    body = String.format(format, name, "\"" + subject + "\"");
                }
                break;
            default:
                break;
        }
        return body;

    }

    // 消息时间戳为null时，用本地时间加上与服务器的时间偏移
    void handleOrgMsgTimeStamp(Message message) {
        Date msgStamp = message.getStamp();
        // Example: local clock 1,000,000 ms and stored offset -500 give a stamp of 999,500 ms. A
        // stamp that came with the message is kept as it is.
        if (msgStamp == null) {
            msgStamp = new Date(new Date().getTime() + PrefUtils.getTimeOffset(mService));
        }
        // Saved in every case, whether the stamp came from the message or from the local clock.
        PrefUtils.saveLastRevNoticationMsgStampToPreferece(mService, msgStamp);
    }

    @Override
    public ChatRoom getChatRoom(String groupJid) throws RemoteException {
        // Reads local storage only; nothing is sent to the server.
        return ChatRoomHelper.getHelperInstance(mService).getChatRoom(groupJid);
    }

    @Override
    public void addChatRoomListener(IChatRoomListener listener) throws RemoteException {
        // Null listeners are ignored in both register and unregister, so a null never reaches the
        // RemoteCallbackList.
        if (listener != null)
            mChatRoomListeners.register(listener);
    }

    @Override
    public void removeChatRoomListener(IChatRoomListener listener) throws RemoteException {
        if (listener != null)
            mChatRoomListeners.unregister(listener);
    }

    @Override
    public void getChatRoomById() throws RemoteException {
        // The HashSet drops duplicate top-contact jids before the batch request, and the list then
        // follows set order. Every top-contact jid is sent, whatever kind of contact it is.
        List<String> jids = new ArrayList<String>();
        Set<String> tempJids = new HashSet<String>();
        // 同步讨论组id
        tempJids.addAll(TopContactsHelper.getHelperInstance(mService).getTopContactJidLists());
        jids.addAll(tempJids);
        getChatRoomByIds(jids);
    }

    @Override
    public void getChatRoomByIds(final List<String> jids) throws RemoteException {
        // A null or empty list returns before any network call, so getChatRoomById with no top
        // contacts does nothing.
        if (jids == null || jids.isEmpty()) {
            return;
        }
        if (mChatRoomMap != null && mChatRoomMap.containsKey(jids)) {
            Log.d(TAG, "getChatRoomByJid return");
            return;
        }

        ChatRoomGetById chatRoomGetById = new ChatRoomGetById();
        chatRoomGetById.setTo("jeconference." + mConnection.getServiceName());
        chatRoomGetById.setChatRoomJids(jids);

        // One IQ covers all jids, with retry count 3 and a 10,000 ms value given to the helper. It
        // runs on the caller's thread, and a null or ERROR reply leaves local data untouched.
        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomGetById, IQ.Type.SET, 3, 10 * 1000);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return;
        }
        chatRoomGetById = (ChatRoomGetById) result;
        List<ChatRoom> chatRooms = chatRoomGetById.getChatRooms();
        // 服务端返回的成员
        Map<String, Map<String, String>> usersMapResult = chatRoomGetById.getUsersMap();
        String myJid = StringUtils.parseBareAddress(mConnection.getUser());
        // 返回结果中没有的讨论组，删除本地数据
        for (String jid : jids) {
            // Any requested jid missing from the reply's member map is treated as gone and fully
            // wiped. Example: request [r1, r2] with only r1 in the map wipes r2.
            if (!usersMapResult.containsKey(jid)) {
                deleteChatRoomDate(jid);
            }
        }
        for (final ChatRoom chatRoom : chatRooms) {
            // Rooms with no users are skipped entirely: they are neither stored nor wiped.
            if (chatRoom.getUsers().size() < 1) {
                continue;
            }

            // A room is kept only if the server member map for it lists your bare jid; otherwise
            // its local data is wiped.
            if (usersMapResult.get(chatRoom.getChatRoomJid()).containsKey(myJid)) {
                ChatRoomHelper.getHelperInstance(mService).addChatRoom(chatRoom);
                // Member vcards are loaded on the executor, so this loop does not wait on them.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((CoreService) mService).mVcardManager.getTempVcard(new JeMap(chatRoom.getUsers()),
                                    true, "jid");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                ShareExecutorService.execute(r);
                // session的participant user name信息
                if (!TextUtils.isEmpty(chatRoom.getChatRoomJid())
                        && ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(chatRoom.getChatRoomJid())) {
                        // The isChatRoomIdExit check above reads back the row that addChatRoom
                        // just wrote.
                        String subject = chatRoom.getSubject();
                        String chatRoomName = SessionHelper.getHelperInstance(mService)
                                .getSessionNameByJID(chatRoom.getChatRoomJid());
                        // The session is renamed only when its name is empty or differs from the
                        // subject, which skips writes that would change nothing.
                        if (TextUtils.isEmpty(chatRoomName) || !chatRoomName.equals(subject)) {
                            SessionHelper.getHelperInstance(mService).updateParticipantName(
                                    chatRoom.getChatRoomJid(), subject);
                        }
                    }
                // Action 12 is the code used for rooms refreshed from the server, in this method
                // and in getChatRoomByJid.
                fireChatRoomChangedListeners(chatRoom, 12);
            } else {
                deleteChatRoomDate(chatRoom.getChatRoomJid());
            }
        }
    }

    @Override
    public void getChatRoomByJid(final String jid) throws RemoteException {
        // The jid is marked before the request goes out, so a second call for the same room made
        // during it returns at once. Empty jids return without a request.
        if (!TextUtils.isEmpty(jid) && (mChatRoomMap == null || !mChatRoomMap.containsKey(jid))) {
            mChatRoomMap.put(jid, jid);
        } else {
            Log.d(TAG, "getChatRoomByJid return");
            return;
        }

        ChatRoomGetById chatRoomGetById = new ChatRoomGetById();
        chatRoomGetById.setTo("jeconference." + mConnection.getServiceName());
        chatRoomGetById.setChatRoomJids(jid);

        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomGetById, IQ.Type.SET, 3, 10 * 1000);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            // Clears the mark on failure so the room can be fetched again later.
            mChatRoomMap.remove(jid);
            return;
        }
        chatRoomGetById = (ChatRoomGetById) result;
        List<ChatRoom> chatRooms = chatRoomGetById.getChatRooms();
        // 服务端返回的成员
        Map<String, Map<String, String>> usersMapResult = chatRoomGetById.getUsersMap();

        String myJid = StringUtils.parseBareAddress(mConnection.getUser());
        // Same rule as the batch fetch: a room absent from the reply's member map is wiped
        // locally.
        if (!usersMapResult.containsKey(jid)) {
            deleteChatRoomDate(jid);
        }
        for (final ChatRoom chatRoom : chatRooms) {
            // An empty-member room clears the mark and is skipped without being stored.
            if (chatRoom.getUsers().size() < 1) {
                mChatRoomMap.remove(jid);
                continue;
            }

            if (usersMapResult.get(chatRoom.getChatRoomJid()).containsKey(myJid)) {
                // Flag 0 on rooms fetched here, while the member-exit branch sets flag 1.
                chatRoom.setNeedToUpdateInfoFlag(0);
                ChatRoomHelper.getHelperInstance(mService).addChatRoom(chatRoom);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Unlike the batch fetch, the admin's vcard is requested along with
                            // the members.
                            List<String> userjids = new ArrayList<String>();
                            userjids.add(chatRoom.getAdmin());
                            userjids.addAll(chatRoom.getUsers());
                            ((CoreService) mService).mVcardManager
                                    .getTempVcard(new JeMap(userjids), true, "jid");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                ShareExecutorService.execute(r);
                // session的participant user name信息
                if (!TextUtils.isEmpty(chatRoom.getChatRoomJid())
                        && ChatRoomHelper.getHelperInstance(mService).isChatRoomIdExit(chatRoom.getChatRoomJid())) {
                    // Here the session name is always rewritten, without the change check that
                    // getChatRoomByIds does.
                    SessionHelper.getHelperInstance(mService).updateParticipantName(chatRoom.getChatRoomJid(),
                            chatRoom.getSubject());
                }
                // Top-contact pinyin is refreshed only for rooms already pinned, so no pin is
                // added here.
                if(TopContactsHelper.getHelperInstance(mService).isTopContactExist(chatRoom.getChatRoomJid())){
                    TopContactsHelper.getHelperInstance(mService).updateTopContactPinyin(chatRoom.getChatRoomJid(), chatRoom.getSubject());
                }
                fireChatRoomChangedListeners(chatRoom, 12);
            } else {
                deleteChatRoomDate(chatRoom.getChatRoomJid());
            }
            // The mark is cleared after each returned room is handled, whether it was stored or
            // wiped.
            mChatRoomMap.remove(jid);
        }
    }

    /**
     * Asks the server for the rooms changed since timeStamp (UTC) and refreshes them as
     * getChatRoomByIds does; after an answer the stamp of the last refresh moves to now.
     */
    @Override
    public void getChatRooms(String timeStamp, String type) throws RemoteException {
        ChatRoomsGet chatRoomsGet = new ChatRoomsGet();
        chatRoomsGet.setTo("jeconference." + mConnection.getServiceName());
        chatRoomsGet.setQueryType(type);
        chatRoomsGet.setLastLocalTimestamp(timeStamp);
        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomsGet, IQ.Type.SET, 3, 10 * 1000);
        // A null reply or one of any other IQ type fails the instanceof test, so the stored
        // timestamp does not move.
        if (!(result instanceof ChatRoomGetById) || result.getType() == IQ.Type.ERROR) {
            return;
        }
        // Only the jids are taken from this reply; full details come from a second request through
        // getChatRoomByIds.
        List<String> jids = new ArrayList<String>();
        for (ChatRoom chatRoom : ((ChatRoomGetById) result).getChatRooms()) {
            jids.add(chatRoom.getChatRoomJid());
        }
        getChatRoomByIds(jids);
        // The new stamp is local clock plus stored server offset. It is written even when the
        // reply lists no rooms, because getChatRoomByIds then returns at once.
        PrefUtils.setLastLocalTimeStamp(mService, new Date(new Date().getTime() + PrefUtils.getTimeOffset(mService)));
    }

    @Override
    public boolean createChatRoom(String subJect, List<String> userJidList) throws RemoteException {
        // The subject and invitees are sent in a single IQ. Nothing is stored locally here.
        ChatRoomCreate chatRoomCreate = new ChatRoomCreate();
        chatRoomCreate.setTo("jeconference." + mConnection.getServiceName());
        chatRoomCreate.setJids(userJidList);
        chatRoomCreate.setSubject(subJect);

        // A single attempt with a 20,000 ms value, while most other requests go through the retry
        // helper.
        IQ result = Utils.syncSendIQ(mConnection, chatRoomCreate, IQ.Type.SET, 20 * 1000L);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteChatRoom(String chatRoomJid) throws RemoteException {
        // Local data is not touched here; within this class it changes only through
        // handleChatRoomMessageRecv and the fetch methods.
        ChatRoomDelete chatRoomDelete = new ChatRoomDelete();
        chatRoomDelete.setTo("jeconference." + mConnection.getServiceName());
        chatRoomDelete.setChatRoomJid(chatRoomJid);
        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomDelete, IQ.Type.SET, 3, 10 * 1000);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return false;
        }
        return true;

    }

    @Override
    public boolean exitChatRoom(String chatRoomJid) throws RemoteException {
        // Leaving works the same way: the call returns the server's answer, and local cleanup
        // happens only through handleChatRoomMessageRecv.
        ChatRoomExit chatRoomExit = new ChatRoomExit();
        chatRoomExit.setTo("jeconference." + mConnection.getServiceName());
        chatRoomExit.setChatRoomJid(chatRoomJid);
        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomExit, IQ.Type.SET, 3, 10 * 1000);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return false;
        }
        return true;

    }

    @Override
    public boolean deleteMember(String chatRoomJid, String jid) throws RemoteException {
        // One jid per call; removing several members takes one request each.
        ChatRoomRemove chatRoomRemove = new ChatRoomRemove();
        chatRoomRemove
                .setTo("jeconference." + mConnection.getServiceName());
        chatRoomRemove.setChatRoomJid(chatRoomJid);
        chatRoomRemove.setRemoveJids(jid);
        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomRemove, IQ.Type.SET, 3, 10 * 1000);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return false;
        }
        return true;

    }

    @Override
    public boolean addMember(String chatRoomJid, List<String> userJidList) throws RemoteException {
        // The whole invitee list goes in one IQ, and true only means the server gave a reply that
        // was not an error.
        ChatRoomInvite chatRoomInvite = new ChatRoomInvite();
        chatRoomInvite.setTo("jeconference." + mConnection.getServiceName());
        chatRoomInvite.setChatRoomJid(chatRoomJid);
        chatRoomInvite.setInviteJids(userJidList);
        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomInvite, IQ.Type.SET, 3, 10 * 1000);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return false;
        }
        return true;

    }

    @Override
    public boolean giveUpAdmin(String chatRoomJid) throws RemoteException {
        // Gives up the admin role; like the other requests it leaves local state to later events.
        ChatRoomGiveUpAdmin chatRoomGiveUpAdmin = new ChatRoomGiveUpAdmin();
        chatRoomGiveUpAdmin.setTo("jeconference." + mConnection.getServiceName());
        chatRoomGiveUpAdmin.setChatRoomJid(chatRoomJid);
        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomGiveUpAdmin, IQ.Type.SET, 3, 10 * 1000);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return false;
        }
        return true;
    }

    /**
     * 通知系统消息监听
     */
    public synchronized void fireSystemMessageListeners(SystemMessage m) {
        // Notify all registered listeners.
        int N = mChatRoomListeners.beginBroadcast();
        // Each listener is called inside its own try, so one failing listener does not stop the
        // rest of the loop, and finishBroadcast is still reached.
        for (int i = 0; i < N; i++) {
            IChatRoomListener listener = mChatRoomListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onSystemMessage(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // finishBroadcast must follow every beginBroadcast, or the next broadcast on the shared
        // list fails.
        mChatRoomListeners.finishBroadcast();
    }

    @Override
    public synchronized void fireChatRoomChangedListeners(ChatRoom chatRoom, int action)
            throws RemoteException {
        // Notify all registered listeners.
        int N = mChatRoomListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            IChatRoomListener listener = mChatRoomListeners.getBroadcastItem(i);
            if (listener != null) {
                // This loop catches any Exception per listener, while the other broadcast loops
                // catch only RemoteException.
                try {
                    listener.onChatRoomChanged(chatRoom, action);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        mChatRoomListeners.finishBroadcast();
    }

    @Override
    public synchronized void fireChatRoomRemovedListeners(String groupId, String message, boolean needFinish)
            throws RemoteException {
        // Notify all registered listeners.
        int N = mChatRoomListeners.beginBroadcast();
        // needFinish is passed through unchanged; the handler sets it true only when you are the
        // operator.
        for (int i = 0; i < N; i++) {
            IChatRoomListener listener = mChatRoomListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onChatRoomRemoved(groupId, message, needFinish);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        mChatRoomListeners.finishBroadcast();

    }

    @Override
    public synchronized void fireChatRoomDeletedListeners(String groupId) throws RemoteException {
        // Notify all registered listeners.
        int N = mChatRoomListeners.beginBroadcast();
        // Sent only from the delete branch of handleChatRoomMessageRecv, after the room's data has
        // been wiped.
        for (int i = 0; i < N; i++) {
            IChatRoomListener listener = mChatRoomListeners.getBroadcastItem(i);
            if (listener != null) {
                try {
                    listener.onChatRoomDeleted(groupId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        mChatRoomListeners.finishBroadcast();

    }

    @Override
    public boolean setPrivileges(String chatRoomJid, boolean memberInvite, boolean memberExit,
            boolean isConfEnabled) throws RemoteException {
        // The parameter order (invite, exit, conference) differs from the order the setters are
        // called in below, so callers must follow the method signature.
        ChatRoomPrivileges chatRoomPrivilege = new ChatRoomPrivileges();

        chatRoomPrivilege.setTo("jeconference." + mConnection.getServiceName());
        chatRoomPrivilege.setChatRoomJid(chatRoomJid);
        chatRoomPrivilege.setMemberExitEnabled(memberExit);
        chatRoomPrivilege.setMemberInviteEnabled(memberInvite);
        chatRoomPrivilege.setIsConfEnabled(isConfEnabled);
        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomPrivilege, IQ.Type.SET, 3, 10 * 1000);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return false;
        }
        return true;

    }

    @Override
    public boolean modifyChatRoomInfo(String chatRoomJid, String subject, String desc) throws RemoteException {
        // Sends the new subject and description; any local rename happens later, when an update
        // event arrives.
        ChatRoomInfo chatRoomInfo = new ChatRoomInfo();

        chatRoomInfo.setTo("jeconference." + mConnection.getServiceName());
        chatRoomInfo.setChatRoomJid(chatRoomJid);
        chatRoomInfo.setSubject(subject);
        chatRoomInfo.setDesc(desc);
        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomInfo, IQ.Type.SET, 3, 10 * 1000);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return false;
        }
        return true;

    }

    @Override
    public boolean applyAdmin(String chatRoomJid) throws RemoteException {
        // Asks the server for the admin role; a new admin is stored only through a later
        // transfer-admin event.
        ChatRoomApplyAdmin chatRoomApplyAdmin = new ChatRoomApplyAdmin();

        chatRoomApplyAdmin.setTo("jeconference." + mConnection.getServiceName());
        chatRoomApplyAdmin.setChatRoomJid(chatRoomJid);
        IQ result = Utils.syncSendIQWithRetry(mConnection, chatRoomApplyAdmin, IQ.Type.SET, 3, 10 * 1000);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return false;
        }
        return true;

    }

    @Override
    public boolean transferAdmin(String groupJid, String adminJid) throws RemoteException {
        // Both jids go into the request through setModifyXML.
        ChatRoomTransferAdmin chatRoomTransferAdmin = new ChatRoomTransferAdmin();
        chatRoomTransferAdmin.setTo("jeconference." + mConnection.getServiceName());
        chatRoomTransferAdmin.setModifyXML(groupJid, adminJid);
        // A single attempt with a 10,000 ms value; unlike most requests here it does not retry.
        IQ result = Utils.syncSendIQ(mConnection, chatRoomTransferAdmin, IQ.Type.SET, 10 * 1000L);
        if (result == null || result.getType() == IQ.Type.ERROR) {
            return false;
        }
        return true;

    }

    public void deleteChatRoomDate(String roomjid) {
        // Purely local cleanup, and nothing is sent to the server. In order, it deletes the room
        // row, its member rows, any top-contact pin, its unread count, its session, and its
        // messages from all four message stores.
        ChatRoomHelper.getHelperInstance(mService).removeChatRoom(roomjid);
        ChatRoomHelper.getHelperInstance(mService).removeChatRoomMembers(roomjid);
        TopContactsHelper.getHelperInstance(mService).removeTopContact(roomjid);
        UnreadHelper.getHelperInstance(mService).delete(roomjid);
        SessionHelper.getHelperInstance(mService).delSession(roomjid);
        BaseMessageHelper.getHelperInstance(mService).delMessages(roomjid);
        MessageHelper.getHelperInstance(mService).delMessages(roomjid);
        NonTextMessageHelper.getHelperInstance(mService).delMessages(roomjid);
        OfflineFileHelper.getHelperInstance(mService).delMessages(roomjid);
    }

}
