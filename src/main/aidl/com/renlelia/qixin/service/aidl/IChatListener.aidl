package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.aidl.IChat;

interface IChatListener {
    void onChatCreate(IChat chat, boolean isOpened);
}
