/*
 * onContactFieldChange takes the changed Vcard and does nothing with it until a subclass overrides
 * it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IContactFieldListener;

/**
 * class ContactFieldListener
 * 
 */
public class ContactFieldListener extends IContactFieldListener.Stub {

    @Override
    public void onContactFieldChange(Vcard vcard) throws RemoteException {
    }
}
