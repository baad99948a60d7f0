package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.SystemMessage;

interface IChatRoomListener {
    void onChatRoomChanged(in ChatRoom room, int change);
    void onChatRoomRemoved(String jid, String roomJid, boolean isSelfDestroy);
    void onChatRoomDeleted(String account);
    void onSystemMessage(in SystemMessage message);
}
