package com.renlelia.qixin.service.aidl;

interface IConnectionListener {
    void connectionClosed();
    void connectionClosedOnError(int errocode);
    void reconnectingIn(int seconds, int mode);
    void reconnectionFailed();
    void reconnectionSuccessful();
    void didDisconnect();
}
