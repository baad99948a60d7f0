/*
 * Implements IMessageListener with five empty methods, each taking a TextMessage at a different
 * stage of receiving or sending. None does anything until a subclass overrides it, and when called
 * across processes each runs on a Binder thread rather than the main thread.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.aidl.IMessageListener;

/**
 * class MessageListener
 * 
 */
public class MessageListener extends IMessageListener.Stub {

    @Override
    public void onProcessMessage(TextMessage message) throws RemoteException {
    }

    @Override
    public void onProcessSendingMessage(TextMessage message) throws RemoteException {
    }

    @Override
    public void onProcessSendTimeoutMessage(TextMessage sendMessage) throws RemoteException {
    }

    @Override
    public void onProcessAckedMessage(TextMessage message) throws RemoteException {
    }

    @Override
    public void onProcessSentMessage(TextMessage message) throws RemoteException {
    }

}
