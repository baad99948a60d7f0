/*
 * Empty Binder stub for the conference-saved callback; it receives the notification and does
 * nothing.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IConferenceSavedListener;

public class ConferenceSavedListener extends IConferenceSavedListener.Stub {

    @Override
    public void onConferenceSaved() throws RemoteException {
    }

}
