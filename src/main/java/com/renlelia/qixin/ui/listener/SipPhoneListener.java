/*
 * Implements ISipPhoneListener with fourteen empty methods for registration state, call progress
 * through ringing, rejection, connection and end, and answer, hangup and file-playback results.
 * Most identify the call by an int callId, so an override tracking several calls keys its state on
 * that id. Each method is a no-op until overridden.
 */
package com.renlelia.qixin.ui.listener;

import android.os.RemoteException;

import com.renlelia.qixin.service.aidl.ISipPhoneListener;

/**
 * class SipPhoneListener
 * 
 */
public class SipPhoneListener extends ISipPhoneListener.Stub {

    @Override
    public void onRegStateChanged(int errorcode) throws RemoteException {
    }

    @Override
    public void onIncomingCall(int callId) throws RemoteException {
    }

    @Override
    public void onCallOut(int callId) throws RemoteException {
    }

    @Override
    public void onCalleeRinging(int callId) throws RemoteException {
    }

    @Override
    public void onCalleeRejected(int callId) throws RemoteException {
    }

    @Override
    public void onCallerRequestTerminated(int callId, int callRole) throws RemoteException {
    }

    @Override
    public void onCallerRequestTimeout(int callId) throws RemoteException {
    }

    @Override
    public void onCalleeTemporarilyUnavailable(int callId) throws RemoteException {
    }

    /**
     * startTime is a long handed in by the caller; its unit is not fixed by this code.
     */
    @Override
    public void onCallConnected(int callId, long startTime) throws RemoteException {
    }

    @Override
    public void onCallEnd(int callId) throws RemoteException {
    }

    @Override
    public void onCallDisconnElse(int callId) throws RemoteException {
    }

    @Override
    public void onAnswerFail(int errcode) throws RemoteException {
    }

    @Override
    public void onHangupFail(int errcode) throws RemoteException {
    }

    @Override
    public void onPlayFileDone(int playSlot) throws RemoteException {
    }

}
