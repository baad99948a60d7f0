package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.PublicSubscriber;
import com.renlelia.qixin.service.aidl.IPushMessageListener;

interface IPublicAccountManager {
    void getPublicAccounts(in List<String> jids, int type);
    void getPublicAccountPresences(in List<String> JIDList);
    PublicAccount getPublicAccount(String jid);
    void addMessageListener(IPushMessageListener listen);
    void removeMessageListener(IPushMessageListener listen);
    List<PublicSubscriber> getSubscribers(String jid);
}
