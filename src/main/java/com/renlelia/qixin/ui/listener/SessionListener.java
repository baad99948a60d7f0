/*
 * Implements ISessionListener with three empty methods: one per Session update, and two
 * argument-less notices for archive query errors and fetch completion.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.Session;
import com.renlelia.qixin.service.aidl.ISessionListener;

/**
 * class SessionListener
 * 
 */
public class SessionListener extends ISessionListener.Stub {

    @Override
    public void onProcessSession(Session lastSession) throws RemoteException {

    }

    @Override
    public void onQueryArchiveMsgError() throws RemoteException {

    }

    @Override
    public void onFetchArchiveMessageFinished() throws RemoteException {

    }
}
