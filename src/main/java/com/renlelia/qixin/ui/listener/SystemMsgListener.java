/*
 * onSystemMessage takes a SystemMessage and is a no-op until a subclass overrides it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.aidl.ISystemMsgListener;

/**
 * class SystemMsgListener
 * 
 */
public class SystemMsgListener extends ISystemMsgListener.Stub {

    @Override
    public void onSystemMessage(SystemMessage message) throws RemoteException {
    }
}
