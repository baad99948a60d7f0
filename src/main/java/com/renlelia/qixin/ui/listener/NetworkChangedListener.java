/*
 * onNetworkStateChanged carries no arguments and does nothing until a subclass overrides it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.INetworkChangedListener;

public class NetworkChangedListener extends INetworkChangedListener.Stub {
    @Override
    public void onNetworkStateChanged() throws RemoteException {
    }
}
