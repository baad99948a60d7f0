package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.SystemMessage;

interface ISystemMsgListener {
    void onSystemMessage(in SystemMessage message);
}
