/*
 * Implements IOfflineTransferListener with three empty methods: a per-file transfer update, a
 * system message, and a change notice with no arguments.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.SystemMessage;
import com.renlelia.qixin.service.aidl.IOfflineTransferListener;

/**
 * Class OfflineTransferListener
 * 
 */
public class OfflineTransferListener extends IOfflineTransferListener.Stub {

    @Override
    public void onProcessTransfer(OfflineFile transfer) throws RemoteException {
    }

    @Override
    public void onSystemMessage(SystemMessage message) throws RemoteException {
    }

    /**
     * No file is passed, so an override gets no detail of what changed.
     */
    @Override
    public void notifyOfflineFileChanged() throws RemoteException {
    }

}
