package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.ContactPerson;
import com.renlelia.qixin.service.SearchContact;

interface IInvitePeopleListener {
    void onIsAuthKeyRegistered(in List<ContactPerson> mPersons);
    void onCreateUsers(in List<ContactPerson> mPersons);
    void onGetUsersWithAuthKey(in List<ContactPerson> mPersons);
    void setPassword(String password);
    void onInviteUsers(in List<ContactPerson> persons);
    void onQueryUserBaseInfo(in List<SearchContact> searchContacts, int totalResultCount);
}
