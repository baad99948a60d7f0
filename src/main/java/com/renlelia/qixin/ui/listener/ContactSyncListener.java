/*
 * Binder stub for contact sync callbacks whose progress, error and completion methods all do
 * nothing when the service calls them.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IContactSyncListener;

public class ContactSyncListener extends IContactSyncListener.Stub {

	@Override
	public void onDownloading(double schedule) throws RemoteException {
	}

	@Override
	public void onDownloadError() throws RemoteException {
	}

	@Override
	public void onCompleted() throws RemoteException {
	}

}
