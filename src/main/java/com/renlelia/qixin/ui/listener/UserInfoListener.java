/*
 * Both methods receive old and new values as strings and ignore them, leaving any comparison to an
 * override.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IUserInfoListener;

public class UserInfoListener extends IUserInfoListener.Stub {

    @Override
    public void onUserStatusChanged(String oldStatus, String newStatus) throws RemoteException {

    }

    @Override
    public void onUserRoleChanged(String oldMemo, String newMemo) throws RemoteException {

    }
}
