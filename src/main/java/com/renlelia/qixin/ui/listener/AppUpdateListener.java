/*
 * Implements IAppUpdateListener with two empty methods, so a subclass can override either event on
 * its own.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IAppUpdateListener;

public class AppUpdateListener extends IAppUpdateListener.Stub {
    @Override
    public void onAppListUpdate() throws RemoteException {

    }

    @Override
    public void onAppNewStateChange(String appId) throws RemoteException {

    }
}
