/*
 * onRemoveUserMsg takes the same three strings as onInviteUserMsg in MsgInviteUserListener and
 * likewise ignores them.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IMsgRemoveUserListener;

public class MsgRemoveUserListener extends IMsgRemoveUserListener.Stub {



    @Override
    public void onRemoveUserMsg(String ownerId, String orgId, String orgName) throws RemoteException {

    }
}
