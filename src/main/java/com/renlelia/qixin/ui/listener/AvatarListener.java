/*
 * Both avatar-change methods of IAvatarListener are empty here, so a subclass may override one,
 * the other, or both.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.aidl.IAvatarListener;

/**
 * Class AvatarListener
 * 
 */
public class AvatarListener extends IAvatarListener.Stub {

    @Override
    public void onAvatarChange(String avatarPath, String uid) throws RemoteException {
    }

    @Override
    public void onAvatarChange2(Avatar avatar) throws RemoteException {
    }

}
