/*
 * onInviteUserMsg receives owner and org details as three strings and ignores all of them.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IMsgInviteUserListener;

public class MsgInviteUserListener extends IMsgInviteUserListener.Stub {

    @Override
    public void onInviteUserMsg(String ownerId, String orgId, String orgName) throws RemoteException {

    }
}
