package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.PresenceAdapter;

interface IPresenceListener {
    void onPresenceChanged(in PresenceAdapter presence);
}
