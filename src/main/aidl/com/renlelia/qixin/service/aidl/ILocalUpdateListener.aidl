package com.renlelia.qixin.service.aidl;

interface ILocalUpdateListener {
    void loadFinish();
}
