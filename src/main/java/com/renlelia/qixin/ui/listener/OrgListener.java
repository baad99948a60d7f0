/*
 * loadFinish is empty, so load completion goes unnoticed unless a subclass overrides it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IOrgListener;

/**
 * 本地通讯录数据加载完成的监听器
 * 
 */
public class OrgListener extends IOrgListener.Stub {

    @Override
    public void loadFinish() throws RemoteException {

    }

}
