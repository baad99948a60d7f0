package com.renlelia.qixin.service.aidl;

interface ILoginListener {
    void connectionFailed();
    void loginingIn(int seconds);
    void authFailed();
    void logined();
}
