/*
 * Implements IConferenceCallListener with two empty methods, so audioCall and videoCall go unread
 * unless a subclass overrides onConferenceCall.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IConferenceCallListener;

/**
 * class ConferenceCallListener
 * 
 */
public class ConferenceCallListener extends IConferenceCallListener.Stub {

    @Override
    public void onConferenceCall(int audioCall, int videoCall) throws RemoteException {
    }

    @Override
    public void onConferenceReject() throws RemoteException {
    }

}
