/*
 * The single loadFinish method of ILocalUpdateListener does nothing until a subclass overrides it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.ILocalUpdateListener;

public class LocalUpdateListener extends ILocalUpdateListener.Stub {
    @Override
    public void loadFinish() throws RemoteException {

    }
}
