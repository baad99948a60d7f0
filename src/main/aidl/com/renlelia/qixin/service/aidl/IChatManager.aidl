package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.aidl.IChat;
import com.renlelia.qixin.service.aidl.IChatListener;

interface IChatManager {
    IChat getChat(String address);
    void destroyChat(String address);
    void addChatListener(IChatListener listener);
    void removeChatListener(IChatListener listener);
    void removeAllListener();
}
