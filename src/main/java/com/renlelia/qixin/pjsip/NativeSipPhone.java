/*
 * Wraps a native SIP stack behind Java methods and relays its events to Java listeners. The static
 * on* methods log each event and forward it to one listener kept in a static field, so whichever
 * instance set it last receives events for all. Timer and audio hooks go instead to a static
 * Callback and yield -1 or nothing when none is set. Instance methods call private native JNI_
 * functions, some at once on the caller's thread and some posted to the main looper. Account setup
 * first picks an SBC with setSipSBCauto, then adds the account with domain and credentials from
 * preferences; the index it gets back is stored in ACC_INDEX for later calls.
 */
package com.renlelia.qixin.pjsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.MyHandler;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.SharePrefUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import org.pjsip.pjsua.Callback;

public class NativeSipPhone {
    private static final String TAG = NativeSipPhone.class.getSimpleName();
    private Context mService;
    private Handler mMainHandler;
    /**
     * Static, so one listener is shared by every instance and by the static relays;
     * setPhoneListener on any instance replaces it, and null silences all events.
     */
    private static NativePhoneListener mNativePhoneListener;
    /**
     * Receives the timer and audio hooks below; it stays null until setCallbackObject is called.
     */
    private static Callback mCallback;

    Handler mMyHandler;
    private Date lastRegisterTime = null;

    /**
     * Event sink for registration results and call-state changes, each call identified by the
     * native call id cid.
     */
    public static interface NativePhoneListener {
        public void onRegStateChanged(int respCode, int expiration);

        public void onIncomingCall(int cid);

        public void onIncomingCallWithExt(int cid, String extheader);

        public void onCallOut(int cid);

        public void onCalleeRinging(int cid);

        public void onCalleeRejected(int cid);

        public void onCallerRequestTerminated(int cid);

        public void onCallerRequestTimeout(int cid);

        public void onCalleeTemporarilyUnavailable(int cid);

        public void onCallConnected(int cid);

        public void onHolding(int cid);

        public void onCallEnd(int cid);

        public void onCallDisconnElse(int cid);

        public void onAnswerFail(int cid);

        public void onHangup(int cid);

        public void onHangupFail(int cid, int errn);

        public void onHangupFail2(int cid);

        public void onPlayFileDone(int cid);

        public void onRemoteVideo(int cid);
    }

    /**
     * mMainHandler targets the main looper, so every posted native call runs on the main thread in
     * the order it was posted.
     */
    public NativeSipPhone(Context ctx) {
        mService = ctx;
        mMainHandler = new Handler(Looper.getMainLooper());
        mMyHandler = MyHandler.getMyHandlerInstance();
    }

    public void setPhoneListener(NativePhoneListener l) {
        mNativePhoneListener = l;
    }

    public static void setCallbackObject(Callback cb) {
        mCallback = cb;
    }

    /**
     * Like every relay below, it drops the event when no listener is set; unlike them it writes no
     * log line.
     */
    public static void onRegStateChanged(int respCode, int expiration) {
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onRegStateChanged(respCode, expiration);
        }
    }

    public static void onIncomingCall(int cid) {
        JeLog.d(TAG, "onIncomingCall " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onIncomingCall(cid);
        }
    }

    public static void onIncomingCallWithExt(int cid, String extheader) {
        JeLog.d(TAG, "onIncomingCallWithExt " + cid + " ext " + extheader);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onIncomingCallWithExt(cid, extheader);
        }
    }

    public static void onCallout(int cid) {
        JeLog.d(TAG, "onCallout " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onCallOut(cid);
        }
    }

    public static void onCalleeRinging(int cid) {
        JeLog.d(TAG, "onCalleeRinging " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onCalleeRinging(cid);
        }
    }

    public static void onCalleeRejected(int cid) {
        JeLog.d(TAG, "onCalleeRejected " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onCalleeRejected(cid);
        }
    }

    public static void onCallerRequestTerminated(int cid) {
        JeLog.d(TAG, "onCallerRequestTerminated " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onCallerRequestTerminated(cid);
        }
    }

    public static void onCallerRequestTimeout(int cid) {
        JeLog.d(TAG, "onCallerRequestTimeout " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onCallerRequestTimeout(cid);
        }
    }

    public static void onCalleeTemporarilyUnavailable(int cid) {
        JeLog.d(TAG, "onCalleeTemporarilyUnavailable " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onCalleeTemporarilyUnavailable(cid);
        }
    }

    public static void onCallConnected(int cid) {
        JeLog.d(TAG, "onCallConnected " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onCallConnected(cid);
        }
    }

    public static void onHolding(int cid) {
        JeLog.d(TAG, "onHolding " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onHolding(cid);
        }
    }

    public static void onCallEnd(int cid) {
        JeLog.d(TAG, "onCallEnd " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onCallEnd(cid);
        }
    }

    public static void onCallDisconnElse(int cid) {
        JeLog.d(TAG, "onCallDisconnElse " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onCallDisconnElse(cid);
        }
    }

    public static void onAnswerFail(int cid) {
        JeLog.d(TAG, "onAnswerFail " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onAnswerFail(cid);
        }
    }

    public static void onHangup(int cid) {
        JeLog.d(TAG, "onHangup " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onHangup(cid);
        }
    }

    public static void onHangupFail(int cid, int errn) {
        JeLog.d(TAG, "onHangupFail " + cid + " code " + errn);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onHangupFail(cid, errn);
        }
    }

    /**
     * Unlike the static relays, this is an instance method that defers delivery to the main
     * thread; the listener is read inside run, so the event reaches whichever listener is set when
     * the runnable executes, or none.
     */
    public void onHangupFail2(final int cid) {
        JeLog.d(TAG, "onHangupFail2 " + cid);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNativePhoneListener != null) {
                    mNativePhoneListener.onHangupFail2(cid);
                }
            }
        });
    }

    public static void onPlayFileDone(int cid) {
        JeLog.d(TAG, "onPlayFileDone " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onPlayFileDone(cid);
        }
    }

    public static void onRemoteVideo(int cid) {
        JeLog.d(TAG, "onRemoteVideo " + cid);
        if (mNativePhoneListener != null) {
            mNativePhoneListener.onRemoteVideo(cid);
        }
    }

    /**
     * Returns the Callback's result, or -1 when no Callback has been set; the two methods that
     * follow use the same -1 fallback.
     */
    public static int timer_schedule_wrapper(int timerId, int milliSec, int arg) {
        if (mCallback != null) {
            return mCallback.timer_schedule_wrapper(timerId, milliSec, arg);
        } else {
            return -1;
        }
    }

    public static int timer_cancel_wrapper(int timerId, int milliSec) {
        if (mCallback != null) {
            return mCallback.timer_cancel_wrapper(timerId, milliSec);
        } else {
            return -1;
        }
    }

    public static int on_validate_audio_clock_rate(int clock_rate) {
        if (mCallback != null) {
            return mCallback.on_validate_audio_clock_rate(clock_rate);
        } else {
            return -1;
        }
    }

    /**
     * Without a Callback this hook and the two after it do nothing.
     */
    public static void on_setup_audio(boolean is_capture) {
        if (mCallback != null) {
            mCallback.on_setup_audio(is_capture);
        }
    }

    public static void on_teardown_audio() {
        if (mCallback != null) {
            mCallback.on_teardown_audio();
        }
    }

    public static void on_set_micro_source() {
        if (mCallback != null) {
            mCallback.on_set_micro_source();
        }
    }

    /**
     * Position in the semicolon-separated SBC list where the next setSipSBCauto attempt starts: 0
     * selects the first entry, 1 the second, and 2 means both have been tried. setSipSBCauto wraps
     * it back to 0, and addSipAccount sets it to 1.
     */
    private int sbcIndex = 0;

    public boolean isInited() {
        return this.JNI_IsInited();
    }

    /**
     * strRingfile is ignored and native init gets an empty string. Proxy removal and ICE setup run
     * in the same posted runnable just before JNI_Init, so they always come first.
     */
    public void initSip(final String strRingfile) {
        JeLog.d(TAG, "initSip called");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeAllOutboundProxy();
                enableICE(true, true);
                JNI_Init(mService, "");
            }
        });
    }

    /**
     * Nothing is added unless setSipSBCauto returns 0, meaning an SBC was handed to native code.
     * The domain is the first preference entry, or a fixed fallback when the preference gives
     * null.
     */
    public void addSipAccount(final boolean active) {
        JeLog.d(TAG, "addSipAccount called, active:" + active);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (setSipSBCauto() == 0) {
                    String sipDomain;
                    String srcSipDomain[] = PrefUtils.getSipDomainFromPreference(mService);
                    if (srcSipDomain == null) {
                        JeLog.d(TAG, "SipDomain is null");
                        sipDomain = "voip.example";
                    } else {
                        sipDomain = srcSipDomain[0];
                    }
                    String sipAccount = PrefUtils.getSipAccountFromPreference(mService);
                    String sipAuthAccount = PrefUtils.getAuthAccountFromPreference(mService);
                    String sipPwd;
                    // The preference password wins; the stored password is used when it is null or
                    // empty.
                    if (TextUtils.isEmpty(PrefUtils.getSipPasswordFromPreference(mService))) {
                        sipPwd = SharePrefUtils.getPassword(mService);
                    } else {
                        sipPwd = PrefUtils.getSipPasswordFromPreference(mService);
                    }
                    JeLog.d(TAG, "addAccount, domain: " + sipDomain + ", port: , sipAccount: " + sipAccount
                            + "sipAuthAccount: " + sipAuthAccount + ", pwd: ******");
                    // The auth account is passed as both user and authuser, and sipAccount only
                    // appears in the log. The returned index overwrites ACC_INDEX.
                    ACC_INDEX = JNI_addAcc(sipDomain, sipAuthAccount, sipAuthAccount, sipPwd);
                    if (active) {
                        JNI_SetRegistration(ACC_INDEX, true);
                    }
                    // Makes the next setSipSBCauto call, as in changeSipSBC, start at the second
                    // SBC entry.
                    sbcIndex = 1;
                }
            }
        });
    }

    /**
     * Needs an account added first (ACC_INDEX >= 0). It moves on to the next SBC, then points the
     * account at the domain in the matching list position.
     */
    public void changeSipSBC() {
        JeLog.d(TAG, "changeSipSBC called");
        if (ACC_INDEX < 0) {
            JeLog.d(TAG, "ACC_INDEX error. do you add account before?");
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (setSipSBCauto() == 0) {
                        String sipDomain;
                        String srcSipDomain[] = PrefUtils.getSipDomainFromPreference(mService);
                        if (srcSipDomain == null) {
                            JeLog.d(TAG, "SipDomain is null");
                            sipDomain = "voip.example";
                        } else if (srcSipDomain.length > sbcIndex - 1) {
                            sipDomain = srcSipDomain[sbcIndex - 1];
                        } else {
                            sipDomain = srcSipDomain[0];
                        }
                        JeLog.d(TAG, "change sipDomain to " + sipDomain);
                        JNI_ModifyAcc(ACC_INDEX, sipDomain);
                    }
                }
            });
        }
    }

    /**
     * Returns 0 when an SBC URI was handed to native code, -2 when no SBC list is stored and -1
     * when no usable entry remains from sbcIndex on. Only the first two list entries are tried.
     * Trace with list "a;b", both ports nonzero: sbcIndex 0 sets sip:a:port over TLS and leaves 1;
     * the next call sets b and leaves 2; the call after that wraps to 0 and picks a again.
     */
    public int setSipSBCauto() {
        int rtnCode = 0;
        JeLog.d(TAG, "setSipSBCauto called");
        // TLS is on and TCP off, so as written only the TLS block runs and transport type 3 is
        // always passed.
        Boolean bUseTCP = false;
        Boolean bUseTLS = true;

        if (TextUtils.isEmpty(PrefUtils.getSbcServerFromPreferece(mService))) {
            JeLog.d(TAG, "SbcServer is null");
            rtnCode = -2;
        } else {
            String sbcServers[] = PrefUtils.getSbcServerFromPreferece(mService).split(";");
            // Starts again at the first entry once the index reaches or passes the list's end.
            if (sbcIndex >= sbcServers.length) {
                sbcIndex = 0;
            }

            // transport type 3 is TLS, 2 is TCP
            if (bUseTLS) {
                if (sbcIndex == 0) {
                    sbcIndex = sbcIndex + 1;
                    // The port is looked up per host and transport, keyed by the host name plus
                    // "TLS"; a port of "0" marks the entry as unusable.
                    String strPort = PrefUtils.getSbcPortFromPreference(mService, sbcServers[0] + "TLS");
                    // If the first entry is empty or has port "0", sbcIndex is already 1, so the
                    // block below tries the second entry in the same call.
                    if (!sbcServers[0].isEmpty() && !strPort.equalsIgnoreCase("0")) {
                        JNI_SetSBC(3, "sip:" + sbcServers[0] + ":" + strPort);
                        return rtnCode;
                    }
                }
                if (sbcIndex == 1 && sbcServers.length > 1) {
                    sbcIndex = sbcIndex + 1;
                    String strPort = PrefUtils.getSbcPortFromPreference(mService, sbcServers[1] + "TLS");
                    if (!sbcServers[1].isEmpty() && !strPort.equalsIgnoreCase("0")) {
                        JNI_SetSBC(3, "sip:" + sbcServers[1] + ":" + strPort);
                        return rtnCode;
                    }
                }
            }

            if (bUseTCP) {
                if (sbcIndex == 0) {
                    sbcIndex = sbcIndex + 1;
                    String strPort = PrefUtils.getSbcPortFromPreference(mService, sbcServers[0] + "TCP");
                    if (!sbcServers[0].isEmpty() && !strPort.equalsIgnoreCase("0")) {
                        JNI_SetSBC(2, "sip:" + sbcServers[0] + ":" + strPort);
                        return rtnCode;
                    }
                }
                if (sbcIndex == 1 && sbcServers.length > 1) {
                    sbcIndex = sbcIndex + 1;
                    String strPort = PrefUtils.getSbcPortFromPreference(mService, sbcServers[1] + "TCP");
                    if (!sbcServers[1].isEmpty() && !strPort.equalsIgnoreCase("0")) {
                        JNI_SetSBC(2, "sip:" + sbcServers[1] + ":" + strPort);
                        return rtnCode;
                    }
                }
            }

            // No usable entry was found, so the index is reset and the next call starts over at
            // the first entry.
            sbcIndex = 0;
            JeLog.d(TAG, "no SBC available");
            rtnCode = -1;
        }

        return rtnCode;
    }

    public void register() {
        JeLog.d(TAG, "register() do Nothing now");
    }

    public void register(final String ringFile) {
        JeLog.d(TAG, "register(String ringFile) do Nothing now");
    }

    public Date getLastRegisterTime() {
        return lastRegisterTime;
    }

    void reg2Server(String server) {
        JeLog.d(TAG, "reg2Server, do Nothing now");
    }

    /**
     * Probes backupServer, given as "host" or "host:port" with 5061 as the default port, through a
     * TCP connect capped at 500 ms. It returns "sip:" plus backupServer if that succeeds and
     * "sip:" plus defaultBackupServer if anything throws, including a failed name lookup, a
     * timeout or a non-numeric port. It blocks the calling thread and only returns the URI.
     */
    String detectServerAndRegister(String backupServer, String defaultBackupServer) {
        JeLog.d(TAG, "detectServerAndRegister begin... inSbcServer " + backupServer
                        + " outIP " + defaultBackupServer);
        String port = "5061";
        if (backupServer.split(":").length > 1) {
            port = backupServer.split(":")[1];
        }

        String server = "";
        try {
            final InetAddress remoteInetAddr = InetAddress.getByName(backupServer
                    .split(":")[0]);
            InetSocketAddress endpointSocketAddr = new InetSocketAddress(remoteInetAddr,
                    Integer.valueOf(port));
            Socket socket = new Socket();

            long startMills = System.currentTimeMillis();
            socket.connect(endpointSocketAddr, 500);
            long endMills = System.currentTimeMillis();

            socket.close();
            JeLog.d(TAG, "detectServerAndRegister end..., "
                            + backupServer.split(":")[0] + ":" + port
                            + " successfully, time exhaust:"
                            + String.valueOf(endMills - startMills) + "ms");
            // The whole input is kept, port included: "h:5060" yields "sip:h:5060".
            server = "sip:" + backupServer;
        } catch (Exception ex) {
            ex.printStackTrace();
            JeLog.d(TAG, "detectServerAndRegister end..., "
                            + backupServer.split(":")[0] + ":" + port + " tiemout, ex: "
                            + ex.getLocalizedMessage());
            server = "sip:" + defaultBackupServer;
        }
        return server;
    }

    /**
     * Posted, so it runs after any native calls already queued on the main thread.
     */
    public void destroy() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                JNI_Destroy();
            }
        });
    }

    public void restart(String ringFile) {
        JeLog.d(TAG, "restart , do Nothing now");
    }

    /**
     * Native account index, -1 until an add or register call returns. It is volatile because
     * posted runnables write it on the main thread while methods that do not post read it
     * directly.
     */
    private volatile int ACC_INDEX = -1;

    /**
     * Stores whatever native code returns, without checking it, and replaces any earlier index.
     */
    public void addAcc(String domain, String user, String authuser, String pwd) {
        ACC_INDEX = JNI_addAcc(domain, user, authuser, pwd);
    }

    public void regAcc(String domain, String user, String pwd) {
        ACC_INDEX = JNI_RegAcc(domain, user, pwd);
    }

    /**
     * Unregisters the current index but leaves ACC_INDEX as it was.
     */
    public void unregAcc() {
        JNI_UnregAcc(ACC_INDEX);
    }

    /**
     * Acts on the given index rather than ACC_INDEX.
     */
    public void modifyAcc(int accIndex, String domain) {
        JNI_ModifyAcc(accIndex, domain);
    }

    /**
     * The check reads ACC_INDEX now, but the runnable reads it again when it runs, so it registers
     * whatever index is current at that time.
     */
    public void setRegistration(final boolean renew) {
        if (ACC_INDEX < 0) {
            JeLog.d(TAG, "setRegistration error( ACC_INDEX < 0)");
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    JNI_SetRegistration(ACC_INDEX, renew);
                }
            });
        }
    }

    /**
     * Runs at once on the caller's thread; if no account was added, -1 is passed to native code as
     * is.
     */
    public int makeCall(String callee) {
        return JNI_MakeCall(ACC_INDEX, callee);
    }

    public boolean answerCall(int cid) {
        return JNI_AnswerCall(cid);
    }

    public boolean rejectCall(int cid, int code) {
        return JNI_RejectCall(cid, code);
    }

    /**
     * The ...2 variants post the same native call to the main thread and discard its result, while
     * the plain variants run at once and return it.
     */
    public void rejectCall2(final int cid, final int code) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "rejectCall2 called " + code);
                JNI_RejectCall(cid, code);
            }
        });
    }

    public boolean holdCall(int cid) {
        return JNI_HoldCall(cid);
    }

    public void holdCall2(final int cid) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                JNI_HoldCall(cid);
            }
        });
    }

    public boolean unholdCall(int cid) {
        return JNI_UnholdCall(cid);
    }

    public void unholdCall2(final int cid) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                JNI_UnholdCall(cid);
            }
        });
    }

    public boolean hangupCall(int cid) {
        return JNI_HangupCall(cid);
    }

    public void hangupCall2(final int cid) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                JNI_HangupCall(cid);
            }
        });
    }

    public boolean blindXfer(int cid, String other) {
        return JNI_BlindXfer(cid, other);
    }

    public boolean consultXfer(int cid, int dest_cid) {
        return JNI_ConsultXfer(cid, dest_cid);
    }

    public boolean sendDtmf(int cid, String digits) {
        return JNI_SendDtmf(cid, digits);
    }

    public boolean playFile(int cid, String filename) {
        return JNI_PlayFile(cid, filename);
    }

    public String getLocalTel(int cid) {
        return this.JNI_GetLocalTel(cid);
    }

    public String getRemoteTel(int cid) {
        return this.JNI_GetRemoteTel(cid);
    }

    /**
     * Both status queries below use the current ACC_INDEX.
     */
    public int getAccStatusCode() {
        return this.JNI_GetAccStatusCode(ACC_INDEX);
    }

    public int getLastCallStatusCode() {
        return this.JNI_GetLastCallStatusCode(ACC_INDEX);
    }

    public int getCallState(int cid) {
        return JNI_GetCallState(cid);
    }

    public int getCallRole(int cid) {
        return JNI_GetCallRole(cid);
    }

    public int getAccCount() {
        return JNI_GetAccCount();
    }

    public int getInCallCount() {
        return JNI_GetInCallCount();
    }

    public int confAdjustTxLevel(int slot, float level) {
        return JNI_ConfAdjustTxLevel(slot, level);
    }

    public int confAdjustRxLevel(int slot, float level) {
        return JNI_ConfAdjustRxLevel(slot, level);
    }

    public void enableICE(boolean bEnable, boolean bEnableRTCP) {
        JeLog.d(TAG, "enableICE, bEnable " + bEnable + " bEnableRTCP " + bEnableRTCP);
        JNI_EnableICE(bEnable, bEnableRTCP);
    }

    public void addOutboundProxy(String uri) {
        JeLog.d(TAG, "addOutboundProxy is called uri " + uri);
        JNI_AddOutboundProxy(uri);
    }

    public void removeAllOutboundProxy() {
        JeLog.d(TAG, "removeAllOutboundProxy is called");
        JNI_RemoveAllOutboundProxy();
    }

    /**
     * Native functions bound through JNI; the instance ones are private and reached only through
     * the wrappers above.
     */
    private native boolean JNI_IsInited();

    private native boolean JNI_Init(Context ctx, String strRingfile);

    private native int JNI_addAcc(String domain, String user, String authuser, String pwd);

    private native void JNI_Destroy();

    private native int JNI_RegAcc(String domain, String user, String pwd);

    private native int JNI_UnregAcc(int ACC_INDEX);

    private native boolean JNI_ModifyAcc(int ACC_INDEX, String domain);

    private native int JNI_SetRegistration(int ACC_INDEX, boolean renew);

    private native int JNI_MakeCall(int ACC_INDEX, String callee);

    private native boolean JNI_AnswerCall(int cid);

    private native boolean JNI_RejectCall(int cid, int code);

    private native boolean JNI_HoldCall(int cid);

    private native boolean JNI_UnholdCall(int cid);

    private native boolean JNI_HangupCall(int cid);

    private native boolean JNI_BlindXfer(int cid, String other);

    private native boolean JNI_ConsultXfer(int cid, int dest_cid);

    private native boolean JNI_SendDtmf(int cid, String digits);

    private native boolean JNI_PlayFile(int cid, String filename);

    private native String JNI_GetLocalTel(int cid);

    private native String JNI_GetRemoteTel(int cid);

    private native int JNI_GetAccStatusCode(int ACC_INDEX);

    private native int JNI_GetLastCallStatusCode(int ACC_INDEX);

    private native int JNI_GetAccCount();

    private native int JNI_GetInCallCount();

    private native int JNI_GetCallState(int cid);

    private native int JNI_GetCallRole(int cid);

    private native int JNI_ConfAdjustTxLevel(int slot, float level);

    private native int JNI_ConfAdjustRxLevel(int slot, float level);

    private native void JNI_SetSBC(int t, String sbc);

    private native void JNI_EnableICE(boolean bEnable, boolean bEnableRTCP);

    private native void JNI_AddOutboundProxy(String uri);

    private native void JNI_RemoveAllOutboundProxy();

    /**
     * Static natives that can be called without an instance.
     */
    public static native String JNI_GetCallDump(int cid);

    public static native void JNI_pj_timer_fire(int id);

    public static native void JNI_SdcardPath(String arg);

    public static native void JNI_SetWriteLogFile(boolean enabled);

    public static native int JNI_GetVoipNetQuality(int cid);
}
