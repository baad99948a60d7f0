package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.Version;

interface IVersionManager {
    Version checkVersion();
}
