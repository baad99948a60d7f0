/*
 * Implements IConnectionListener with six empty methods for connection closing, reconnection
 * progress and disconnection; each is a no-op until a subclass overrides it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IConnectionListener;

public class ConnectionListener extends IConnectionListener.Stub {
    @Override
    public void connectionClosed() throws RemoteException {
    }

    @Override
    public void connectionClosedOnError(int errocode) throws RemoteException {
    }

    /**
     * seconds and mode are both ignored by this empty body.
     */
    @Override
    public void reconnectingIn(int seconds, int mode) throws RemoteException {
    }

    @Override
    public void reconnectionFailed() throws RemoteException {
    }

    @Override
    public void reconnectionSuccessful() throws RemoteException {
    }

    @Override
    public void didDisconnect() throws RemoteException {
    }

}
