package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.TextMessage;

interface IPushMessageListener {
    void onRecvMessage(in TextMessage message);
    void onPublicAccountChanged(int state);
}
