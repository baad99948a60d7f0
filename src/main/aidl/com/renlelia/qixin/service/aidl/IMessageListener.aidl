package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.TextMessage;

interface IMessageListener {
    void onProcessMessage(in TextMessage message);
    void onProcessSendingMessage(in TextMessage message);
    void onProcessSendTimeoutMessage(in TextMessage sendMessage);
    void onProcessAckedMessage(in TextMessage message);
    void onProcessSentMessage(in TextMessage message);
}
