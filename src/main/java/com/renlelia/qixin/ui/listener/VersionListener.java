/*
 * onVersionUpdate takes a Version and ignores it in this empty body.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.Version;
import com.renlelia.qixin.service.aidl.IVersionListener;

public class VersionListener extends IVersionListener.Stub {
    @Override
    public void onVersionUpdate(Version version) throws RemoteException {
    }

}
