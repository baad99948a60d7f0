/*
 * NonTextMessage and NewsMessage arrive through separate methods, both empty, so a subclass must
 * override each kind it wants to handle.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.aidl.INonTextMessageListener;

/**
 * class NonTextMessageListener
 * 
 */
public class NonTextMessageListener extends INonTextMessageListener.Stub {

    @Override
    public void onProcessNonTextMessage(NonTextMessage message) throws RemoteException {
    }

    @Override
    public void onProcessNewsMessage(NewsMessage message) throws RemoteException {
    }

}
