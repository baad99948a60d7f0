/*
 * Implements IConferenceListener with three empty methods for conference status, member status and
 * connection results, each a no-op until overridden.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.aidl.IConferenceListener;

/**
 * class ConferenceListener
 * 
 */
public class ConferenceListener extends IConferenceListener.Stub {

    /**
     * timestamp is a String, not a number, so any parsing or ordering by it is left to an
     * override.
     */
    @Override
    public void onConferenceStatusNotify(String confid, String timestamp, int status)
            throws RemoteException {
    }

    @Override
    public void onConfMemberStatusNty(ConfMemberInfo memberInfo, String confid,
            String timestamp) throws RemoteException {
    }

    @Override
    public void onConferenceConnectNotify(int errorCode) throws RemoteException {
    }

}
