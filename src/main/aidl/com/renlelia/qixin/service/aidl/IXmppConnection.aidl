package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.Tenement;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IConnectionListener;
import com.renlelia.qixin.service.aidl.IContactManager;
import com.renlelia.qixin.service.aidl.ILoginListener;
import com.renlelia.qixin.service.aidl.IRoomManager;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.service.aidl.IVcardManager;

interface IXmppConnection {
    void addConnectionListener(IConnectionListener listen);
    void removeConnectionListener(IConnectionListener listen);
    void addLoginListener(ILoginListener listen);
    void removeLoginListener(ILoginListener listen);
    void cleanupConnection();
    boolean disconnect();
    String getXmppUser();
    String getBareXmppUser();
    String getServiceName();
    boolean isConnected();
    boolean isAuthentificated();
    void terminateOfflineLogin();
    boolean connect(int pingIntervall);
    int login();
    void getMsgAckFeature();
    void getTimeExtension();
    void getTenement(int requestType);
    Tenement getTenementByTid(String tid);
    void setUser(String user);
    void startLoginInBackground(int nLoginStatus);
    void notifyConnectionError(String str);
    void fireLoginedListeners(int nLoginStatus);
    int modifyPwd(String oldPassword, String newPassword);
    boolean queryIsFirstLogin();
    boolean queryIsForcePwdChange();
    String getSystemProperty(String property);
    void disableServerMessagePush();

    // the older screens reach the managers through the connection
    boolean isDidLogin();
    IContactManager getContactManager();
    IVcardManager getVcardManager();
    ISipPhoneManager getSipPhoneManager();
    IConferenceManager getConferenceManager();
    IRoomManager getRoomManager();
}
