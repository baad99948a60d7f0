package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.aidl.IChatRoomListener;

interface IChatRoomManager {
    ChatRoom getChatRoom(String groupJid);
    void addChatRoomListener(IChatRoomListener listener);
    void removeChatRoomListener(IChatRoomListener listener);
    void getChatRoomById();
    void getChatRoomByIds(in List<String> jids);
    void getChatRoomByJid(String jid);
    boolean createChatRoom(String subJect, in List<String> userJidList);
    boolean deleteChatRoom(String chatRoomJid);
    boolean exitChatRoom(String chatRoomJid);
    boolean deleteMember(String chatRoomJid, String jid);
    boolean addMember(String chatRoomJid, in List<String> userJidList);
    boolean giveUpAdmin(String chatRoomJid);
    void fireChatRoomChangedListeners(in ChatRoom chatRoom, int action);
    void fireChatRoomRemovedListeners(String groupId, String message, boolean needFinish);
    void fireChatRoomDeletedListeners(String groupId);
    boolean setPrivileges(String chatRoomJid, boolean memberInvite, boolean memberExit, boolean isConfEnabled);
    boolean modifyChatRoomInfo(String chatRoomJid, String subject, String desc);
    boolean applyAdmin(String chatRoomJid);
    boolean transferAdmin(String groupJid, String adminJid);
    void getChatRooms(String timeStamp, String type);
}
