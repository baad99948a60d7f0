package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.Vcard;

interface IVcardUpdateListener {
    void onVcardUpdate(in Vcard vcard);
}
