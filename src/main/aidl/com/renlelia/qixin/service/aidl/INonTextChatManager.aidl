package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.aidl.INonTextChat;

interface INonTextChatManager {
    INonTextChat getChat(String jid);
    void destroyChat(String peer);
}
