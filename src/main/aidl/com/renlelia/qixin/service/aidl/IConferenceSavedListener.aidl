package com.renlelia.qixin.service.aidl;

interface IConferenceSavedListener {
    void onConferenceSaved();
}
