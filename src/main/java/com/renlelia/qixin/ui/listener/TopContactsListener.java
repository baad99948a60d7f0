/*
 * onTopContactChanged passes no data, and this body does nothing with the event.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.ITopContactsListener;

/**
 * class TopContactsListener
 * 
 */
public class TopContactsListener extends ITopContactsListener.Stub {

    @Override
    public void onTopContactChanged() throws RemoteException {
    }

}
