/*
 * Both methods of IDeleteFriendsListener are empty, so neither the single userId nor the userIds
 * list is read unless a subclass overrides them.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IDeleteFriendsListener;

import java.util.List;

public class DeleteFriendsListener extends IDeleteFriendsListener.Stub {

    // receive delete friend
    @Override
    public void onReceivedDeleteFriend(String userId) throws RemoteException {

    }

    // remind
    @Override
    public void onDoDeleteFriendMsg(List<String> userIds) throws RemoteException {

    }


}
