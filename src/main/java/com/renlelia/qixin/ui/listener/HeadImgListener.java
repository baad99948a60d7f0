/*
 * onReciveResult takes an Avatar and is a no-op until a subclass overrides it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.aidl.IHeadImgListener;

public class HeadImgListener extends IHeadImgListener.Stub {

    @Override
    public void onReciveResult(Avatar avatar) throws RemoteException {

    }
}
