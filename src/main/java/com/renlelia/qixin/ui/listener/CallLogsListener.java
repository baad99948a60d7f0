/*
 * onCallLogChange ignores the SipPhoneCall it receives until a subclass overrides it.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.SipPhoneCall;
import com.renlelia.qixin.service.aidl.ICallLogsListener;

public class CallLogsListener extends ICallLogsListener.Stub {
    @Override
    public void onCallLogChange(SipPhoneCall call) throws RemoteException {
    }
}
