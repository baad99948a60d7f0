/*
 * Handles friend-request events delivered through the AIDL interface IAddFriendsListener. Because
 * it extends the Binder Stub, an instance can be registered with a service, which then calls these
 * methods, across processes when the service runs elsewhere. Every body here is empty, so each
 * event is a no-op and a subclass overrides only the events it needs. Calls that cross processes
 * run on a Binder pool thread, so an override that touches views has to post to the main thread.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.IAddFriendsListener;

import java.util.List;

public class AddFriendListener extends IAddFriendsListener.Stub {

    // add friend
    @Override
    public void onAddFriendSuccess(List<String> userIds) throws RemoteException {

    }

    // cancel add friend
    @Override
    public void onCancelApplyFriendSuccess() throws RemoteException {

    }

    /**
     * failReason is passed in but never read; an override decides what to do with it.
     */
    @Override
    public void onCancelApplyFriendFailed(String failReason) throws RemoteException {

    }

    // accept add friend
    @Override
    public void onAcceptFriendSuccess(String userId) throws RemoteException {

    }

    @Override
    public void onAcceptFriendFailed(String failReason) throws RemoteException {

    }

    // refuse add friend
    @Override
    public void onRefuseFriendSuccess() throws RemoteException {

    }

    @Override
    public void onRefuseFriendFailed(String failReason) throws RemoteException {

    }

    //remind
    @Override
    public void onDoAddFriendMsg(List<String> userIds) throws RemoteException {

    }

    @Override
    public void onDoCancelApplyMsg(String userId) throws RemoteException {

    }

    @Override
    public void onDoAcceptFriendMsg(String userId) throws RemoteException {

    }

    @Override
    public void onDoRefuseFriendMsg(String userId) throws RemoteException {

    }

    // receive add friend
    @Override
    public void onReceivedApplyFriend(String userId) throws RemoteException {

    }

    @Override
    public void onReceivedCancelApplyFriend(String userId) throws RemoteException {

    }

    @Override
    public void onReceivedAcceptApplyFriend(String userId) throws RemoteException {

    }

    @Override
    public void onReceivedRefuseApplyFriend(String userId) throws RemoteException {

    }

}
