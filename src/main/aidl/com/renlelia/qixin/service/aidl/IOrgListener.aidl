package com.renlelia.qixin.service.aidl;

interface IOrgListener {
    void loadFinish();
}
