/*
 * Implements IChatRoomListener for room changes, removals, deletions and system messages. Every
 * method is empty, so a subclass overrides only what it handles.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.ChatRoom;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.aidl.IChatRoomListener;

/**
 * class ChatRoomListener
 * 
 */
public class ChatRoomListener extends IChatRoomListener.Stub {

    @Override
    public void onChatRoomChanged(ChatRoom room, int change) throws RemoteException {
    }

    /**
     * isSelfDestroy arrives alongside both ids but is not read in this body.
     */
    @Override
    public void onChatRoomRemoved(String jid, String roomJid, boolean isSelfDestroy)
            throws RemoteException {
    }

    @Override
    public void onChatRoomDeleted(String account) throws RemoteException {
    }

    @Override
    public void onSystemMessage(SystemMessage message) throws RemoteException {
    }

}
