package com.renlelia.qixin.service.aidl;

interface IRichMessageListener {
    void onDelArchiveMessage();
}
