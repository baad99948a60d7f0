/*
 * onProcesses ignores progress, so a subclass has to override it for anything to be displayed.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IContactUpdateListener;

/**
 * 通讯录数据更新的监听器，用以显示更新进度
 * 
 */
public class ContactUpdateListener extends IContactUpdateListener.Stub {

    @Override
    public void onProcesses(int progress) throws RemoteException {
    }

}
