/*
 * Implements IChatListener with an empty onChatCreate.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IChat;
import com.renlelia.qixin.service.aidl.IChatListener;

/**
 * class ChatListener
 * 
 */
public class ChatListener extends IChatListener.Stub {

    /**
     * chat is an AIDL interface, so any method an override calls on it goes through Binder and may
     * throw RemoteException.
     */
    @Override
    public void onChatCreate(IChat chat, boolean isOpened) throws RemoteException {
    }
}
