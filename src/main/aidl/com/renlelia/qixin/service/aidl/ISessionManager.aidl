package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.Session;
import com.renlelia.qixin.service.aidl.ISessionListener;

interface ISessionManager {
    Session getSession(String participant);
    void destroySession(String participant);
    void chatOpened(String participant);
    void chatClosed(String participant);
    void clearLastMessage(String participant);
    boolean checkSessionPower(String participant);
    boolean fetchArchiveMessages(int type, int maxNumber, String with, String timeStamp);
    void delSingleArchiveMessage(String messageId);
    String getExternalLinkCMS(String publicAccountName);
    void addSessionListener(ISessionListener listener);
    void removeSessionListener(ISessionListener listener);
}
