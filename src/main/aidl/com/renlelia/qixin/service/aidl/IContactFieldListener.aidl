package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.Vcard;

interface IContactFieldListener {
    void onContactFieldChange(in Vcard vcard);
}
