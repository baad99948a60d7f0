/*
 * onConferenceOverNotify receives a ConferenceProperty and does nothing with it unless a subclass
 * overrides it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.aidl.IConferenceOverListener;

/**
 * class ConferenceOverListener
 * 
 */
public class ConferenceOverListener extends IConferenceOverListener.Stub {

    @Override
    public void onConferenceOverNotify(ConferenceProperty property) throws RemoteException {

    }

}
