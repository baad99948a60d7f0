package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.Room;

interface IRoomManager {
    Room getRoom(String roomJid);
    boolean deleteRoom(String roomJid);
    boolean quitRoom(String roomJid);
    boolean deleteMember(String roomJid, String jid);
}
