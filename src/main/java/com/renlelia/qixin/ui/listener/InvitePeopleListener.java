/*
 * Implements IInvitePeopleListener, whose six methods hand over lists of ContactPerson or
 * SearchContact results; all are empty, so nothing happens until overridden.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.SearchContact;
import com.renlelia.qixin.service.aidl.IInvitePeopleListener;

import java.util.List;

public class InvitePeopleListener extends IInvitePeopleListener.Stub {
    @Override
    public void onIsAuthKeyRegistered(List<ContactPerson> mPersons) throws RemoteException {

    }

    @Override
    public void onCreateUsers(List<ContactPerson> mPersons) throws RemoteException {

    }

    @Override
    public void onGetUsersWithAuthKey(List<ContactPerson> mPersons) throws RemoteException {

    }

    /**
     * Nothing is kept: the password argument is dropped when this returns.
     */
    @Override
    public void setPassword(String password) throws RemoteException {

    }

    @Override
    public void onInviteUsers(List<ContactPerson> persons) throws RemoteException {

    }

    /**
     * totalResultCount arrives separately from searchContacts and is not compared with the list
     * size here.
     */
    @Override
    public void onQueryUserBaseInfo(List<SearchContact> searchContacts, int totalResultCount) throws RemoteException {

    }


}
