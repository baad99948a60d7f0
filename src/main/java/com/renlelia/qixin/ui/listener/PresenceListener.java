/*
 * onPresenceChanged receives a PresenceAdapter and does nothing with it until a subclass overrides
 * it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.PresenceAdapter;
import com.renlelia.qixin.service.aidl.IPresenceListener;

/**
 * class PresenceListener
 * 
 */
public class PresenceListener extends IPresenceListener.Stub {

    @Override
    public void onPresenceChanged(PresenceAdapter presence) throws RemoteException {
    }
}
