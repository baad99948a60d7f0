package com.renlelia.qixin.service.aidl;

interface ITopContactsListener {
    void onTopContactChanged();
}
