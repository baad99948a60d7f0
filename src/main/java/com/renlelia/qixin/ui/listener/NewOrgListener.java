/*
 * Implements INewOrgListener with nineteen empty methods covering tenement creation, deletion,
 * exit and update, admin changes, and replies to org invites; each is a no-op until overridden.
 * Several outcomes are split across a success method and a failure method, so handling an
 * operation fully means overriding both.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.INewOrgListener;

/**
 * 新组织架构更改通知
 * 
 */
public class NewOrgListener extends INewOrgListener.Stub {

    @Override
    public void onReceiveOrgRemove(String owner, String tenementId, String adminName,
            String tenementName, String errorMsg) throws RemoteException {
    }


    /**
     * onCreateFailure takes no reason, while onCreateTenement and onDoCreateTenement carry error
     * strings; all three are separate entry points.
     */
    @Override
    public void onCreateFailure() throws RemoteException {
    }

    @Override
    public void onDoCreateTenement(String error) throws RemoteException {
    }

    @Override
    public void onMsgCreateTenement(String tenementId, String tenementName,
            String errorMsg) throws RemoteException {
    }

    @Override
    public void onDeleteTenement(String tenementID) throws RemoteException {
    }

    @Override
    public void onDeleteTenementFailure(String errorId) throws RemoteException {
    }

    @Override
    public void onExitTenement() throws RemoteException {
    }

    @Override
    public void onExitTenementFailure(String errMessage) throws RemoteException {
    }

    @Override
    public void onUpdateTenement(String errorMsg) throws RemoteException {
    }

    @Override
    public void onAsAdmin(String errorMsg) throws RemoteException {
    }

    @Override
    public void onLoseAdmin(String errorMsg) throws RemoteException {
    }

    @Override
    public void onUserExitTenement(String uid, String errorMsg) throws RemoteException {
    }

    @Override
    public void onOrgUpdated() throws RemoteException {
    }

    @Override
    public void onReceiveOrgCancel(String owner, String orgName) throws RemoteException {
    }

    /**
     * Accepting an invite reports success and failure through separate methods, so a subclass
     * overriding only this one never sees failures.
     */
    @Override
    public void onAcceptOrgInviteSuccess(String owner, String orgName,
                                         String adminName) throws RemoteException {
    }

    @Override
    public void onAcceptOrgInviteFailed(String errorMsg) throws RemoteException {
    }

    @Override
    public void onRefuseOrgInviteSuccess(String owner, String orgName,
                                         String adminName) throws RemoteException {
    }

    @Override
    public void onRefuseOrgInviteFailed(String errorMsg) throws RemoteException {
    }

    /**
     * Parameters here come as errorMsg then tenementId, the reverse of onMsgCreateTenement, so an
     * override must not assume a shared order.
     */
    @Override
    public void onCreateTenement(String errorMsg, String tenementId) throws RemoteException {
    }

}
