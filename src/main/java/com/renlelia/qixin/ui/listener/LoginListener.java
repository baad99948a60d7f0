/*
 * Implements ILoginListener with four empty login-state methods; a subclass overrides those it
 * handles.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.ILoginListener;

public class LoginListener extends ILoginListener.Stub {

    @Override
    public void connectionFailed() throws RemoteException {

    }

    /**
     * seconds is ignored by this empty body.
     */
    @Override
    public void loginingIn(int seconds) throws RemoteException {

    }

    @Override
    public void authFailed() throws RemoteException {

    }

    @Override
    public void logined() throws RemoteException {

    }
}
