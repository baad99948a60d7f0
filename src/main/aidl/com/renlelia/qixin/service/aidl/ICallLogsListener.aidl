package com.renlelia.qixin.service.aidl;

import com.renlelia.qixin.service.SipPhoneCall;

interface ICallLogsListener {
    void onCallLogChange(in SipPhoneCall call);
}
