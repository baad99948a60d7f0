package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.TopContact;
import com.renlelia.qixin.service.aidl.ITopContactsListener;

interface ITopContactManager {
    void addTopContactListener(ITopContactsListener listener);
    void removeTopContactListener(ITopContactsListener listener);
    List<TopContact> getTopContacts();
    TopContact getTopContact(String jid);
    void loadTopContacts();
    boolean addTopContacts(String jid);
    boolean deleteTopContacts(String jid);
}
