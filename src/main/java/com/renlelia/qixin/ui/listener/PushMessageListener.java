/*
 * Both the incoming TextMessage and the int public-account state are ignored by these two empty
 * bodies.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.TextMessage;
import com.renlelia.qixin.service.aidl.IPushMessageListener;

public class PushMessageListener extends IPushMessageListener.Stub {
    @Override
    public void onRecvMessage(TextMessage message) throws RemoteException {

    }

    @Override
    public void onPublicAccountChanged(int state) throws RemoteException {

    }
}
