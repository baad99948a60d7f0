package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.NewsMessage;
import com.renlelia.qixin.service.NonTextMessage;

interface INonTextMessageListener {
    void onProcessNonTextMessage(in NonTextMessage message);
    void onProcessNewsMessage(in NewsMessage message);
}
