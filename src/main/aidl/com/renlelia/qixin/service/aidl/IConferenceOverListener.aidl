package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.ConferenceProperty;

interface IConferenceOverListener {
    void onConferenceOverNotify(in ConferenceProperty property);
}
