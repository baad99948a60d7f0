package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.aidl.IMessageListener;

interface IChat {
    String getParticipant();
    void sendMessage(String text);
    void addMessageListener(IMessageListener listen);
    void removeMessageListener(IMessageListener listen);
    String getInputed();
    void setInputed(String text);
    void delMessages();
    void delMessageById(String bid, String participant);
}
