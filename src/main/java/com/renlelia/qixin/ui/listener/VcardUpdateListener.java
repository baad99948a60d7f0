/*
 * onVcardUpdate receives a Vcard and does nothing until a subclass overrides it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.IVcardUpdateListener;

/**
 * class VcardUpdateListener
 * 
 */
public class VcardUpdateListener extends IVcardUpdateListener.Stub {

    @Override
    public void onVcardUpdate(Vcard vcard) throws RemoteException {
    }


}
