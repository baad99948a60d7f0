package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.Version;

interface IVersionListener {
    void onVersionUpdate(in Version version);
}
