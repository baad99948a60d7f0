/*
 * Exposes a native SIP phone to other processes through an AIDL stub. Clients place, answer and
 * end calls and read call logs, while the inner NativePhoneListener receives native call and
 * registration events, keeps the single tracked mCurrentCall, writes call-log rows and forwards
 * each event to registered remote listeners. Network callbacks, telephony data-state events and an
 * AlarmManager re-registration timer switch registration on or off, gated by whether softphone use
 * is allowed. Audio focus, speaker, Bluetooth SCO, ringtone and vibration follow the call
 * lifecycle. activeSipAccount must run before the network and timer paths act, since they return
 * early until mIsSipAccountAdded is set.
 */
package com.renlelia.qixin.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pjsip.NativeSipPhone;
import com.renlelia.qixin.pjsip.PJSIP_INV_STATE;
import com.renlelia.qixin.pjsip.PJSIP_ROLE;
import com.renlelia.qixin.pktextension.PrivacySipConfigGet;
import com.renlelia.qixin.providers.CallLogGroupHelper;
import com.renlelia.qixin.providers.CallLogHelper;
import com.renlelia.qixin.providers.ConverseLogHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.ICallLogsListener;
import com.renlelia.qixin.service.aidl.IConferenceCallListener;
import com.renlelia.qixin.service.aidl.INetworkChangedListener;
import com.renlelia.qixin.service.aidl.ISipPhoneListener;
import com.renlelia.qixin.service.aidl.ISipPhoneManager;
import com.renlelia.qixin.ui.ConfCallActivity;
import com.renlelia.qixin.ui.IncomingCallActivity;
import com.renlelia.qixin.ui.task.ChangeStatusTask;
import com.renlelia.qixin.ui.task.DownLoadTokenTask;
import com.renlelia.qixin.ui.task.FetchTopContactTask;
import com.renlelia.qixin.utils.ConnectivityUtil;
import com.renlelia.qixin.utils.FileLogUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PhoneUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.pjsip.pjsua.TimerWrapper;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * Only isInCall and getCurrentCall read mCurrentCall under the instance lock; every other method
 * here, including the native callbacks, reads and writes it without locking, so a change to
 * threading must account for that.
 */
public class SipPhoneManager extends ISipPhoneManager.Stub {
    private static final String TAG = SipPhoneManager.class.getSimpleName();
    /**
     * Held as a plain Context but cast to CoreService in init, destroySelf, the incoming-call
     * paths and the reconnection listener, so the context passed in must be the CoreService
     * instance or those casts throw ClassCastException.
     */
    private Context mService;
    private XMPPConnection mConnection;
	private NativeSipPhone mNativeSipPhone;
	/**
	 * Each RemoteCallbackList drops listeners whose process has died; every broadcast below must
	 * pair beginBroadcast with finishBroadcast, otherwise the next beginBroadcast throws
	 * IllegalStateException, which is why most loops use finally.
	 */
	@SuppressLint("UseSparseArrays")
	private RemoteCallbackList<ISipPhoneListener> mPhoneListeners = new RemoteCallbackList<ISipPhoneListener>();
	private RemoteCallbackList<IConferenceCallListener> mConferenceCallListeners = new RemoteCallbackList<IConferenceCallListener>();
	private final RemoteCallbackList<ICallLogsListener> mCallLogsRemoteListeners = new RemoteCallbackList<ICallLogsListener>();
	private final RemoteCallbackList<INetworkChangedListener> mNetworkStateChangedListeners = new RemoteCallbackList<INetworkChangedListener>();
	private NativePhoneListener mNativePhoneListener;
	/**
	 * The one call this manager tracks; non-null means a SIP call or conference is in progress.
	 * makeCall, onIncomingCall and onIncomingCallWithExt set it, the end and failure callbacks and
	 * setCurrentCall clear it, and an incoming call with a different cid while it is set is
	 * rejected with 480.
	 */
	private SipPhoneCall mCurrentCall = null;
	MediaPlayer mRingTonePlayer;
	private Vibrator mVibrator;
	private VibratorThread mVibratorThread;
	private CoreService.IConnectivityChangeListener mConnectivityChangeListener;
	private ConnectionListenerAdapter mConListener;
	
	private final AudioManager mAudioManager;
	/**
	 * Written by GsmBtReceiver from cellular phone-state broadcasts: true while ringing or
	 * off-hook, false when idle. While true, isInCall reports busy and both incoming-call
	 * callbacks reject SIP calls with 480.
	 */
	boolean mIsGSMCall = false;
	/**
	 * Set through setBeginConf and read in onIncomingCallWithExt to tell a conference this user
	 * started apart from one being joined; most branches there reset it to false.
	 */
	boolean isBeginConf = false;
	
	/**
	 * Set once by activeSipAccount and never reset in this class; it stops a second account add,
	 * and the network, data-state and timer paths do nothing until it is true.
	 */
	boolean mIsSipAccountAdded = false;
	/**
	 * Remembers whether the last data-connected event allowed softphone use, so
	 * onDataConnectionStateChanged re-registers only on a false-to-true change and unregisters
	 * only on a true-to-false change.
	 */
	boolean mLastMObileNetworkSupoortVoIP = false;
	/**
	 * Previous Wi-Fi and mobile connection flags, written by MyConnectivityChangeListener after
	 * notifyConnStateChanged returns, so that method compares the new flags against the previous
	 * event's values.
	 */
	boolean mLastWifiConnected = false;
	boolean mLastMobileNetConnected = false;

	// For Sip RE-registration
	private static final String TIMER_ACTION = "com.renlelia.qixin.REG_TIMER";
	private static final String EXTRA_TIMER_SCHEME = "timer";
	
	/**
	 * Last registration status code stored by onRegStateChanged. Starting at 401 rather than 200
	 * means the 499 branch there will not re-register until a 200 has been seen once.
	 */
	private int mStatusCode = 401;
	private GsmBtReceiver mReceiver;
	private TimerReceiver mTimerReceiver;
	private AlarmManager alarmManager;
	/**
	 * The speaker choice from setSpeakerMode; the Bluetooth receiver uses it to switch the
	 * speakerphone back on when the headset or SCO link drops, and broadcastAndroidCallState
	 * resets it to false when a call goes idle.
	 */
	private boolean mSpeakerMode = false;
	/**
	 * True after a headset CONNECTED or SCO CONNECTED event, false after any other headset
	 * connection state; the SCO-disconnected branch restarts SCO only while this is true.
	 */
	private boolean mBtHeadSetConnected = false;
	/**
	 * Set true after every focus request, even one that was refused, and cleared on IDLE;
	 * afChangeListener uses it so a focus loss or regain is acted on once rather than on every
	 * repeated callback.
	 */
	private boolean mHasAudioFocus = false;
	/**
	 * Set by setReJionConf; when true, the next conference call in onIncomingCallWithExt notifies
	 * conference listeners directly instead of opening the conference screen and ringing, and the
	 * flag is then cleared.
	 */
	private boolean mIsReJoinConf = false;
	
	/**
	 * VibratorThread vibrates for VIBRATE_LENGTH and then sleeps VIBRATE_LENGTH + PAUSE_LENGTH, so
	 * each cycle is 1000 ms of vibration followed by 1000 ms of quiet.
	 */
	private static final int PAUSE_LENGTH = 1000;
	private static final int VIBRATE_LENGTH = 1000;
	private Timer registerSipTimer;
	/**
	 * Counts consecutive non-200 registration results that carried a non-zero expiration; a 200
	 * resets it, and reaching 6 resets it and reschedules the re-registration alarm instead of
	 * handling the code.
	 */
	private int mConsecutiveErrors = 0;
	
	private PowerManager mPowerManager = null;
	/**
	 * Partial wake lock taken when the native side reports code 498 with expiration 1; it is
	 * acquired with a 60-second timeout, so it is released either by the matching expiration 0
	 * signal or by the timeout.
	 */
	private PowerManager.WakeLock mIncomingCallWakeLock = null;
	
	/**
	 * Attaches the native listener before anything else and calls initSip last, after every
	 * receiver and the TimerWrapper exist, so events raised during native start-up find their
	 * handlers in place.
	 */
	public SipPhoneManager(Context context, XMPPConnection connection) {
		this.mService = context;
		this.mConnection = connection;
		this.mNativeSipPhone = new NativeSipPhone(mService);
		mNativePhoneListener = new NativePhoneListener();
		mNativeSipPhone.setPhoneListener(mNativePhoneListener);
		
        mAudioManager = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
        mPowerManager = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
        mIncomingCallWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.renlelia.qixin.ui.IncomingCallPre");


		// The log-file flag and storage root are pushed to the native side before initSip at the
		// end of the constructor, so the stack starts with them already set.
		boolean writeLog = PrefUtils.isWriteSipLog(mService);
		NativeSipPhone.JNI_SetWriteLogFile(writeLog);
        
        NativeSipPhone.JNI_SdcardPath(PathUtils.GZB_ROOT_PATH);
        
        mReceiver = new GsmBtReceiver();
        mConnectivityChangeListener = new MyConnectivityChangeListener();
        mConListener = new ConnectionListenerAdapter();
        // The XMPP connection listener only acts on reconnectionSuccessful, where it restarts
        // several status and contact tasks.
        this.mConnection.addConnectionListener(mConListener);
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // One receiver handles cellular phone state, Bluetooth headset connection changes and SCO
        // audio updates; these drive mIsGSMCall, mBtHeadSetConnected and the speaker and SCO
        // routing during calls.
        mService.registerReceiver(mReceiver, intentFilter);
        
        // Created before initSip and destroyed after the native phone in destroySelf, mirroring
        // this start order.
        TimerWrapper.create(mService);
        
        JeLog.d(TAG, "start register timer receiver");
    	alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
    	mTimerReceiver = new TimerReceiver();
		IntentFilter timerFilter = new IntentFilter(TIMER_ACTION);
		timerFilter.addDataScheme(EXTRA_TIMER_SCHEME);
		// The timer receiver must be registered before the first doSchedule call from
		// onRegStateChanged, or the alarm broadcast would have no receiver.
		mService.registerReceiver(mTimerReceiver, timerFilter);
		
		mNativeSipPhone.initSip("");
	}

	/**
	 * Registers for connectivity and telephony callbacks, and adds the SIP account here only when
	 * JeApplication.mStartFromNotification is set, clearing that flag so the add happens once per
	 * such start.
	 */
	@Override
	public void init(String ringFile) {
	    ((CoreService) mService).addConnectivityChangeListener(mConnectivityChangeListener);
	    
	    TelephonyManager telephonyManager = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
		// Both data connection and call state are requested, but only onDataConnectionStateChanged
		// changes anything; onCallStateChanged just logs.
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE|
				PhoneStateListener.LISTEN_CALL_STATE);
		
		if (JeApplication.mStartFromNotification) {
			activeSipAccount();
			JeApplication.mStartFromNotification = false;
		}
	}
	
	/**
	 * Adds the native SIP account at most once per instance. The boolean passed to addSipAccount
	 * is true when the network reported by getSipPhoneSupportNetwork is WIFI, MOBILE_3G, MOBILE_4G
	 * or NETWORK_AVAILABLE, and false for any other value.
	 */
	public void activeSipAccount() {
		if (mIsSipAccountAdded) {
			JeLog.d(TAG, "mIsSipAccountAdded is ture, can NOT add acccount now");
			return;
		}
		if (ConnectivityUtil.getSipPhoneSupportNetwork(mService).equals("WIFI")
                || ConnectivityUtil.getSipPhoneSupportNetwork(mService).equals("MOBILE_3G")
                || ConnectivityUtil.getSipPhoneSupportNetwork(mService).equals("MOBILE_4G")
                || ConnectivityUtil.getSipPhoneSupportNetwork(mService).equals("NETWORK_AVAILABLE")) {
			mNativeSipPhone.addSipAccount(true);
		} else {
			mNativeSipPhone.addSipAccount(false);
		}
		// Set after the add whatever the network, so later calls return at the guard above even if
		// the account was added with false.
		mIsSipAccountAdded = true;
	}

	/**
	 * Undoes constructor and init: stops the telephony and connectivity listeners, unregisters
	 * both receivers, unregisters the account only when the stack is initialised with exactly one
	 * account, then destroys the native phone before TimerWrapper.
	 */
	public void destroySelf() {	
		TelephonyManager telephonyManager = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE) ;
	    
	    ((CoreService) mService).removeConnectivityChangeListener(mConnectivityChangeListener);
	    try {
            mService.unregisterReceiver(mReceiver);
            mService.unregisterReceiver(mTimerReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
	    // The same inited-and-one-account condition gates setRegistration, so the native side is
	    // asked to unregister only in a state where registration calls are accepted.
	    if (mNativeSipPhone.isInited() && mNativeSipPhone.getAccCount() == 1) {
	        mNativeSipPhone.unregAcc();
	        JeLog.i(TAG, "unregAcc");
	    }
	    
	    mNativeSipPhone.destroy();
        TimerWrapper.destroy();
		JeLog.d(TAG, "destroySelf");
	}

	/**
	 * Busy means either a tracked SIP call or a cellular call, so callers treat a ringing or
	 * off-hook cellular line as in use too.
	 */
	public synchronized boolean isInCall() {
		return (mCurrentCall != null) || mIsGSMCall;
	}

	@Override
	public synchronized SipPhoneCall getCurrentCall() {
		return mCurrentCall;
	}

	@Override
	public void setCurrentCall() {
		this.mCurrentCall = null;
	}
	
	@Override
	public boolean isCalling() {
		if(getCurrentCall() != null && getCurrentCall().getCallType() == 0) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	            public void run() {
					Toast.makeText(mService, R.string.call_try_later, Toast.LENGTH_SHORT).show();
	            }
	        });
			return true;
		} else if (getCurrentCall() != null && getCurrentCall().getCallType() == 1) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
	            public void run() {
					Toast.makeText(mService, R.string.conf_running_tips, Toast.LENGTH_SHORT).show();
	            }
	        });
			return true;
		}
		return false;
	}

	@Override
	public boolean isInited() throws RemoteException {
		return mNativeSipPhone.isInited();
	}
	
	@Override
	public int getRegStateCode() throws RemoteException {
	    int code = mNativeSipPhone.getAccStatusCode();
	    JeLog.d(TAG, "getRegStateCode: " + code);
	    return code;
	}

	@Override
	public void setRegistration(boolean bRet) throws RemoteException {
	    if (mNativeSipPhone.isInited() && mNativeSipPhone.getAccCount() == 1) {
	        mNativeSipPhone.setRegistration(bRet);
	    }
	}
	
	@Override
	public void restartPJSIP() throws RemoteException {
	    JeLog.d(TAG, "restartPJSIP , do Nothing now");
	}
	
	 
	@Override
    public void turnOnSoftphoneIn3G() throws RemoteException {
    }

    @Override
    public void turnOffSoftphoneIn3G() throws RemoteException {
    }

    /**
     * Returns false when the native makeCall returns -1 and changes no state. Otherwise it takes
     * audio focus, tracks the call as type 0 with local as from and remote as to (the reverse of
     * incoming), and writes an outgoing call-log row, type 1, whose id is stored on the call for
     * later callbacks.
     */
    @Override
	public boolean makeCall(String dialNum, String callName, String callAvatarId,
			String callJid, String displayNum)
			throws RemoteException {

		int cid = mNativeSipPhone.makeCall(dialNum);
		JeLog.d(TAG, "native makeCall return, cid:" + cid + ", dialNum:" + dialNum);
		if (cid != -1) {
			// The focus result is only logged; mHasAudioFocus is set true either way, so
			// focus-loss handling can later run for a call whose request was refused.
			int ret = mAudioManager.requestAudioFocus(afChangeListener,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				JeLog.d(TAG, "requestAudioFocus fail..");
			}
			mHasAudioFocus = true;
			mCurrentCall = new SipPhoneCall(cid, 0);
			mCurrentCall.setFrStr(mNativeSipPhone.getLocalTel(cid));
			mCurrentCall.setToStr(mNativeSipPhone.getRemoteTel(cid));
			
			SipCallLog callLog = new SipCallLog();
			callLog.setType(1);
			callLog.setCallName(callName);
			// The displayed number goes through replaceSipCodeFromWorkPager while prefixNum keeps
			// the dialled string unchanged, so both forms are kept in the row.
			callLog.setCallNum(PhoneUtils.replaceSipCodeFromWorkPager(mService, displayNum));
			callLog.setPrefixNum(dialNum);
			callLog.setCallAvatarId(callAvatarId);
			callLog.setCallJid(callJid);
			callLog.setCallDate(String.valueOf(new Date().getTime()));
			String type = VcardHelper.getHelperInstance(mService)
					.matchNumberType(mService, callLog.getCallNum());
			callLog.setNumType(type);
			// The group row is created first so its id can be passed into addCallLog, linking the
			// outgoing entry to its group at insert time, unlike incoming calls which are grouped
			// later.
			long groupId = CallLogGroupHelper.getHelperInstance(mService)
					.addCallLogGroup(callLog);
			long id = CallLogHelper.getHelperInstance(mService)
					.addCallLog(callLog, groupId);
			if(mCurrentCall != null) {
				mCurrentCall.setCallLogId(id);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean answerCall(int cid) throws RemoteException {
		JeLog.d(TAG, "answerCall cid:" + cid);
		return mNativeSipPhone.answerCall(cid);
	}

	@Override
	public boolean rejectCall(int cid, int sipCode) throws RemoteException {
		JeLog.d(TAG, "rejectCall cid:" + cid + " code " + sipCode);
		return mNativeSipPhone.rejectCall(cid, sipCode);
	}

	@Override
	public boolean hangupCall(int cid) throws RemoteException {
		JeLog.d(TAG, "hangupCall cid:" + cid);
		
		// Only the tracked call can be hung up through this path; any other cid returns false
		// without reaching the native phone.
		if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
			return mNativeSipPhone.hangupCall(cid);
		} else {
			JeLog.d(TAG, "hangupCall fail. current call is not active");
			return false;
		}
	}
	
	@Override
	public boolean holdCall(int cid) throws RemoteException {
		JeLog.d(TAG, "holdCall cid:" + cid);
		return mNativeSipPhone.holdCall(cid);
	}

	@Override
	public boolean unHoldCall(int cid) throws RemoteException {
		JeLog.d(TAG, "retrieveCall cid:" + cid);
		return mNativeSipPhone.unholdCall(cid);
	}

	@Override
	public boolean blindXfer(int cid, String number) throws RemoteException {
		return mNativeSipPhone.blindXfer(cid, number);
	}

	@Override
	public boolean consultXfer(int cid, int destCid) throws RemoteException {
		return mNativeSipPhone.consultXfer(cid, destCid);
	}

	@Override
	public boolean sendDtmf(int cid, String dtmf) throws RemoteException {
		JeLog.d(TAG, "cid:" + cid + " dtmf:" + dtmf);
		return mNativeSipPhone.sendDtmf(cid, dtmf);
	}

	@Override
	public boolean playFile(int cid, String file) throws RemoteException {
		return mNativeSipPhone.playFile(cid, file);
	}
	
	@Override
	public List<SipCallLog> getCallLogs(int type) throws RemoteException {
		List<SipCallLog> logs = new ArrayList<SipCallLog>();

		if (type == 301) {
			logs = CallLogGroupHelper
					.getHelperInstance(mService)
					.getCallLogGroupList(301, 30, 0);
		} else if (type == 302) {
			logs = CallLogGroupHelper
					.getHelperInstance(mService)
					.getCallLogGroupList(3,30,0);
		} else if (type == 303) {
			logs = CallLogGroupHelper
					.getHelperInstance(mService)
					.getCallLogGroupList(1,30,0);
		} else if (type == 304) {
			logs = CallLogGroupHelper
					.getHelperInstance(mService)
					.getCallLogGroupList(4,30,0);
		}
		return logs;
	}

	/**
	 * The call log of an older screen's filter (314 to 317, which are getCallLogs' 301 to 304),
	 * each entry as a call to its number.
	 */
	@Override
	public List<SipPhoneCall> getCalls(int type) throws RemoteException {
		List<SipPhoneCall> calls = new ArrayList<SipPhoneCall>();
		// Each entry becomes a call with cid -1, which matches no live native call, carrying only
		// the number and date; everything else on SipPhoneCall keeps its defaults.
		for (SipCallLog log : getCallLogs(type - 13)) {
			SipPhoneCall call = new SipPhoneCall(-1);
			call.setToStr(log.getCallNum());
			call.setDate(log.getCallDate());
			calls.add(call);
		}
		return calls;
	}

	@Override
	public void addPhoneListener(ISipPhoneListener listener) throws RemoteException {
		// A null listener is ignored here, while the call-log, network and conference add and
		// remove methods pass their argument on without a null check.
		if (listener != null) {
			mPhoneListeners.register(listener);
		}
	}

	@Override
	public void removePhoneListener(ISipPhoneListener listener) throws RemoteException {
		if (listener != null) {
			 mPhoneListeners.unregister(listener);
		}
	}

	@Override
	public void removeCallLogsListener(ICallLogsListener listener) throws RemoteException {
		mCallLogsRemoteListeners.unregister(listener);
	}

	@Override
	public void addCallLogsListener(ICallLogsListener listener) throws RemoteException {
		mCallLogsRemoteListeners.register(listener);
	}
	
	/**
	 * Sends a no-argument change signal, so clients re-read network state themselves. A
	 * RemoteException from one listener is caught inside the loop, so the remaining listeners are
	 * still called and finishBroadcast is reached.
	 */
	void fireNetworkChangedListeners() {
		final int n = mNetworkStateChangedListeners.beginBroadcast();
		for (int i = 0; i < n; i++) {
			INetworkChangedListener listener = mNetworkStateChangedListeners
					.getBroadcastItem(i);
			if (listener != null) {
				try {
					listener.onNetworkStateChanged();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		mNetworkStateChangedListeners.finishBroadcast();
	}
	
	@Override
    public void removeNetworkChangedListener(INetworkChangedListener listener)
            throws RemoteException {
        mNetworkStateChangedListeners.unregister(listener);
    }

    @Override
    public void addNetworkChangedListener(INetworkChangedListener listener)
            throws RemoteException {
        mNetworkStateChangedListeners.register(listener);
    }
	
	@Override
	public void removeConferenceCallListener(IConferenceCallListener listener) throws RemoteException {
		mConferenceCallListeners.unregister(listener);
	}
	
	@Override
	public void addConferenceCallListener(IConferenceCallListener listener) throws RemoteException {
		mConferenceCallListeners.register(listener);
	}

	@Override
	public SipPhoneCall getPhoneCall(int cid) throws RemoteException {
	    if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
	        JeLog.d(TAG, "getPhoneCall cid:" + cid + ", return it");
	        return this.mCurrentCall;
	    } else {
	        JeLog.d(TAG, "getPhoneCall cid:" + cid + ", return null");
	        return null;
	    }
	}
	
	@Override
	public void deleteCallLog(String date) throws RemoteException {
		CallLogHelper.getHelperInstance(mService).delCallLog(date);
		CallLogGroupHelper.getHelperInstance(mService).delCallLogGroup(date);
		ConverseLogHelper.getHelperInstance(mService).delCallLog(date);
	}
	@Override
	public void deleteAllCallLog(String dateFlag) throws RemoteException {
		// Clears every row in the call-log and call-log-group stores; the dateFlag argument is not
		// read.
		CallLogHelper.getHelperInstance(mService).delAllCallLog();
		CallLogGroupHelper.getHelperInstance(mService).delAllCallGroupLog();
	}
	
	@Override
	public void getPrivacySipConfig() throws RemoteException {
		JeLog.d(TAG, "Login process, getPrivacySipConfig called");
        
        PrivacySipConfigGet privacySipConfigGet = new PrivacySipConfigGet();
        privacySipConfigGet.setType(IQ.Type.GET);
        privacySipConfigGet.setFrom(mConnection.getUser());
        privacySipConfigGet.setTo("cti." + mConnection.getServiceName());
        IQ response = Utils.syncSendIQ(mConnection, privacySipConfigGet, IQ.Type.GET, 20000L);
        
        if (response != null) {
            if (response.getType().equals(IQ.Type.RESULT)) {
                // The RESULT packet is cast back to PrivacySipConfigGet, which depends on the IQ
                // provider for this request type building that class.
                privacySipConfigGet = (PrivacySipConfigGet) response;
                String callPrefix = privacySipConfigGet.getCallPrefix();
                String sipServer = privacySipConfigGet.getSipServer();
                String sbcServer = privacySipConfigGet.getSbcServer();
                String sipAccount = privacySipConfigGet.getSipAccount();
                String authAccount = privacySipConfigGet.getAuthAccount();
                String sipPassword = privacySipConfigGet.getPassword();
                
                // The SBC server string is handed to splitSbcServer as received; the other fields
                // are saved to preferences unchanged.
                Utils.splitSbcServer(mService, sbcServer);
                
                PrefUtils.saveCallPrefixToPreferece(mService, callPrefix);
                PrefUtils.saveSipServerToPreferece(mService, sipServer);
                PrefUtils.saveSipAccountToPreference(mService, sipAccount);
                PrefUtils.saveSipPassword(mService, sipPassword);
                PrefUtils.saveAuthAccountToPreference(mService, authAccount);

                PrefUtils.saveConferenceEnabled(mService, privacySipConfigGet
                        .isConfEnabled());
            } 
        }
	}
	@Override
	public void setConfAdjustTxLevel(float level) throws RemoteException {
		// Both level setters always act on conference index 0; every call-ending callback below
		// resets the receive level to 1.0f so a changed level does not carry into the next call.
		mNativeSipPhone.confAdjustTxLevel(0, level);
	}

	@Override
	public void setConfAdjustRxLevel(float level) throws RemoteException {
		mNativeSipPhone.confAdjustRxLevel(0, level);
	}

	@Override
	public void setSpeakerMode(boolean isSpeakerOn) throws RemoteException {
		mSpeakerMode = isSpeakerOn;
		JeLog.d(TAG, "audio setSpeakerMode: " + isSpeakerOn);
	    if (isSpeakerOn) {
	        if (mAudioManager.isBluetoothScoOn()) {
	            try {
					mAudioManager.stopBluetoothSco();
				} catch (Exception e) {
					JeLog.d(TAG, "stopBluetoothSco exception");
				}
	        } else {
	            mAudioManager.setSpeakerphoneOn(true);
	        }
	    } else {
	        mAudioManager.setSpeakerphoneOn(false);
	        try {
				mAudioManager.startBluetoothSco();
			} catch (Exception e) {
				JeLog.d(TAG, "startBluetoothSco exception");
			}
	    }
	}

    /**
     * 通知Core网络变化
     */
    public void notifyConnStateChanged(boolean isWifiConnected, boolean isMobileConnected,
    		boolean isWifiAPChanged, boolean isMobileTypeChanged) {
    	// Decides registration from the new flags against the previous event's flags, which the
    	// caller updates only after this returns. Listeners are notified even when no account
    	// exists yet, but not when the event is skipped as unchanged.
    	JeLog.d(TAG, "notifyConnStateChanged: " + ConnectivityUtil.getSipPhoneSupportNetwork(mService));
    	
    	if (!mIsSipAccountAdded) {
    		JeLog.d(TAG, "sip Account has NOT added. do Nothing");
    		fireNetworkChangedListeners();
    		return;
    	}
    	
    	// Wi-Fi connected now and before on the same access point: nothing changed for SIP, so it
    	// returns without touching registration or notifying listeners.
    	if ((isWifiConnected && mLastWifiConnected) && !isWifiAPChanged) {
    		return;
    	}
    	// With Wi-Fi absent both times, the event is skipped only when the mobile connected flag
    	// is unchanged and the mobile type did not change; for example mobile staying connected on
    	// the same type returns here.
    	if (!isWifiConnected && !mLastWifiConnected) {
    		if (isMobileConnected == mLastMobileNetConnected && !isMobileTypeChanged) {
    			return;
    		}
    	}
    	
    	if (isWifiConnected || isMobileConnected) {
    		if (PhoneUtils.isAllowUseSoftphone(mService)) {
    			mNativeSipPhone.setRegistration(true);
    		} else {
    			// When softphone use is not allowed, an ongoing call keeps its registration and
    			// only an idle phone is unregistered; with no network at all the line below
    			// unregisters even during a call.
    			if (mCurrentCall == null) {
    				mNativeSipPhone.setRegistration(false);
    			}
    		}
    	} else {
    		mNativeSipPhone.setRegistration(false);
    	}
    	fireNetworkChangedListeners();
    }
    
    
	/**
	 * onCallStateChanged only logs; the data-connection callback adjusts registration when on
	 * mobile data.
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		    JeLog.d(TAG, "onCallStateChanged   state:" + state + " incomingNumber:" + incomingNumber);
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			JeLog.d(TAG, "onDataConnectionStateChanged   state:" + state + " networkType:" + networkType);
			
			if (!mIsSipAccountAdded) {
                JeLog.d(TAG, "sip Account has NOT added. do Nothing");
                return;
            }
			
			// Wi-Fi registration is handled by notifyConnStateChanged; resetting the mobile flag
			// here makes the next mobile data-connected event count as a fresh transition and
			// re-register.
			if (ConnectivityUtil.getSipPhoneSupportNetwork(mService).equals("WIFI")) {
				JeLog.d(TAG, "isWifiConnected. do Nothing");
				mLastMObileNetworkSupoortVoIP = false;
				return;
			}
			
			// Only DATA_CONNECTED changes registration; other data states skip to notifying
			// network listeners with registration unchanged.
			if (state == TelephonyManager.DATA_CONNECTED) {
				if (PhoneUtils.isAllowUseSoftphone(mService)) {
					if (!mLastMObileNetworkSupoortVoIP) {
						mNativeSipPhone.setRegistration(true);
					}
					mLastMObileNetworkSupoortVoIP = true;
				
				} else {
					// Unregisters only when the previous mobile state allowed VoIP and no call is
					// tracked, so repeated disallowed events do not send repeated unregistrations.
					if ((mCurrentCall == null) && mLastMObileNetworkSupoortVoIP) {
	                    mNativeSipPhone.setRegistration(false);
	                }
					mLastMObileNetworkSupoortVoIP = false;
				}
			}
			
			fireNetworkChangedListeners();
		}
	};
	
	/**
	 * On focus loss the current audio mode and speaker state are saved, and on regain they are
	 * restored. The call is then resumed only if it is confirmed; calls lost before confirmation
	 * are ended rather than held.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		boolean mSavedSpeakerMode = false;
		@SuppressWarnings("deprecation")
		int mSavedAudioMode = AudioManager.MODE_NORMAL;
		@SuppressWarnings("deprecation")
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
					|| (focusChange == AudioManager.AUDIOFOCUS_LOSS) ) {
				JeLog.d(TAG, "AudioManager.AUDIOFOCUS_LOSS ");
				
				mSavedAudioMode = mAudioManager.getMode();
				mSavedSpeakerMode = mAudioManager.isSpeakerphoneOn();
				
				// Acts once per loss: a confirmed call is held with holdCall2; an unconfirmed
				// incoming (UAS) call is rejected with 480 and onHangupFail2 then runs the local
				// cleanup; an unconfirmed outgoing (UAC) call is hung up.
				if (mHasAudioFocus) {
					mHasAudioFocus = false;
					if (mCurrentCall != null) {
						int callstate = mNativeSipPhone
								.getCallState(mCurrentCall.getCid());
						if (callstate == PJSIP_INV_STATE.PJSIP_INV_STATE_CONFIRMED
								.ordinal()) {
							JeLog.d(TAG, "holdCall - holdCall2()");
							mNativeSipPhone.holdCall2(mCurrentCall.getCid());
						} else {
							if (mNativeSipPhone.getCallRole(mCurrentCall
									.getCid()) == PJSIP_ROLE.PJSIP_ROLE_UAS
									.ordinal()) {
								JeLog.d(TAG, "rejectCall2");
								mNativeSipPhone.rejectCall2(
										mCurrentCall.getCid(),
										480);
								// Calling onHangupFail2 directly performs the same local cleanup
								// as a native hangup-fail event: clearing mCurrentCall, releasing
								// audio, stopping ring and notifying listeners.
								mNativeSipPhone.onHangupFail2(mCurrentCall
										.getCid());
							} else if (mNativeSipPhone.getCallRole(mCurrentCall
									.getCid()) == PJSIP_ROLE.PJSIP_ROLE_UAC
									.ordinal()) {
								JeLog.d(TAG, "hangupCall2");
								mNativeSipPhone.hangupCall2(mCurrentCall
										.getCid());
							}
						}
					}
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				JeLog.d(TAG, "AudioManager.AUDIOFOCUS_GAIN ");
				// Acts only when focus was lost through this listener; a regain while
				// mHasAudioFocus is already true changes nothing.
				// AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK matches neither branch and is ignored.
				if (!mHasAudioFocus) {
					mHasAudioFocus = true;
					mAudioManager.setMode(mSavedAudioMode);

					if (mSavedSpeakerMode
							|| mAudioManager.isBluetoothScoOn()) {
						if (mSavedSpeakerMode)
							mAudioManager.setSpeakerphoneOn(true);
					}

					// Only a call still in the confirmed state is unheld; a call that was rejected
					// or hung up on focus loss has already been cleared.
					if (mCurrentCall != null) {
						int callstate = mNativeSipPhone
								.getCallState(mCurrentCall.getCid());
						if (callstate == PJSIP_INV_STATE.PJSIP_INV_STATE_CONFIRMED
								.ordinal()) {
							JeLog.d(TAG, "unholdCall");
							mNativeSipPhone.unholdCall2(mCurrentCall.getCid());
						}
					}
				}
			}
		}
	};
	/**
	 * Runs the SIP re-registration timer. Each doSchedule bumps entryId and arms a one-shot alarm
	 * whose intent carries that id, so only the newest schedule triggers a registration; the next
	 * schedule comes from onRegStateChanged after the native side reports a result.
	 */
	class TimerReceiver extends BroadcastReceiver {
		private static final String EXTRA_TIMER_ENTRY = "com.renlelia.qixin.entry";
		
    	private static final String EXTRA_TIMER_EXPIRATION = "com.renlelia.qixin.expires";
    	
		private PendingIntent pendingIntent;
		/**
		 * Incremented by every doSchedule; onReceive compares the alarm's id with this value to
		 * drop broadcasts from replaced schedules.
		 */
		private int entryId = 0;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-registers only when softphone use is allowed and the account exists; it does not
			// reschedule itself, so a registration that never reports back leaves no further alarm
			// pending.
			if (TIMER_ACTION.equalsIgnoreCase(intent.getAction())) {
				JeLog.d(TAG, "receive Timer (for sip re-reg)");
				int id = intent.getIntExtra(EXTRA_TIMER_ENTRY, -1);

				// Ignore timers from an older schedule
				if (id != entryId) {
				    JeLog.d(TAG, "Timer id != entryID set before. do Nothing. set:" + entryId + " get:" + id);
					return;
				}

				if (PhoneUtils.isAllowUseSoftphone(mService)) {
					if (mIsSipAccountAdded) {
					    mNativeSipPhone.setRegistration(true);
					}
				}
			}
		}

		private PendingIntent getPendingIntentForTimer(int entryId,
				Long expirationTime) {
			final Intent intent = new Intent(TIMER_ACTION);
			String toSend = EXTRA_TIMER_SCHEME + "://"
					+ Integer.toString(entryId);
			intent.setData(Uri.parse(toSend));
			intent.putExtra(EXTRA_TIMER_ENTRY, entryId);
			if (expirationTime != null) {
				intent.putExtra(EXTRA_TIMER_EXPIRATION, expirationTime);
			}

			return PendingIntent.getBroadcast(mService, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
		}

		/**
		 * Replaces the pending alarm with a new one. ELAPSED_REALTIME_WAKEUP counts from boot, so
		 * wall-clock changes do not move the alarm, and it wakes the device when it fires.
		 */
		public void doSchedule() {
			entryId++;
			
			// Xiaomi devices get a shorter re-registration interval
			long fireTime;
			// The brand check gives 300 s on one device brand and 472 s elsewhere; for example,
			// with elapsedRealtime at 1000000 ms on another brand the alarm fires at 1472000 ms.
			if (Build.BRAND.equalsIgnoreCase("Xiaomi")) {
				fireTime = SystemClock.elapsedRealtime() + 300 * 1000;
			} else {
				fireTime = SystemClock.elapsedRealtime() + 472 * 1000;
			}
			int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
			// The previous pending intent is cancelled before the new one replaces the field, so
			// at most one re-registration alarm from this receiver is armed at a time.
			alarmManager.cancel(pendingIntent);
			pendingIntent = getPendingIntentForTimer(entryId, fireTime);
			alarmManager.set(alarmType, fireTime,
					pendingIntent);
			
			JeLog.d(TAG, "schedule: entryId " + entryId + " timer " + fireTime);
		}

	}
	/**
	 * One receiver for three broadcasts: cellular phone state sets mIsGSMCall, headset connection
	 * changes set mBtHeadSetConnected and route audio during a call, and SCO state updates handle
	 * speaker fallback and SCO restarts.
	 */
	class GsmBtReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				// IDLE clears mIsGSMCall; OFFHOOK and RINGING both set it, so a cellular call is
				// treated as busy from the first ring.
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					JeLog.d(TAG, "GSM phone state : idle.");
					mIsGSMCall = false;
				} else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					JeLog.d(TAG, "GSM phone state : offhook");
					mIsGSMCall = true;
				} else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					String incomingNum = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
					JeLog.d(TAG, "GSM phone state : ringing. incomingNum:" + incomingNum);
					mIsGSMCall = true;
				}
			}

			if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				mAudioManager.getMode();

				// A missing state extra defaults to STATE_CONNECTING, which counts as not
				// connected.
				int bluetoothHeadsetState = intent.getIntExtra(
						BluetoothHeadset.EXTRA_STATE,
						BluetoothHeadset.STATE_CONNECTING);

				if (bluetoothHeadsetState == BluetoothHeadset.STATE_CONNECTED) {
					JeLog.d(TAG, "bluetoothHeadsetState STATE_CONNECTED");
					mBtHeadSetConnected = true;
				}
				if (bluetoothHeadsetState == BluetoothHeadset.STATE_DISCONNECTED) {
					JeLog.d(TAG, "bluetoothHeadsetState STATE_DISCONNECTED");
					mBtHeadSetConnected = false;
				}
				if (bluetoothHeadsetState == BluetoothHeadset.STATE_CONNECTING) {
					JeLog.d(TAG, "bluetoothHeadsetState STATE_CONNECTING");
					mBtHeadSetConnected = false;
				}
				if (bluetoothHeadsetState == BluetoothHeadset.STATE_DISCONNECTING) {
					JeLog.d(TAG, "bluetoothHeadsetState STATE_DISCONNECTING");
					mBtHeadSetConnected = false;
				}
				
				// Flags are updated whatever the call state, but audio is rerouted only while a
				// call is tracked and this manager holds audio focus.
				if(mCurrentCall == null || !mHasAudioFocus) {
					return;
				}

				if (bluetoothHeadsetState == BluetoothHeadset.STATE_CONNECTED) {
					JeLog.d(TAG, "audio startBluetoothSco()");
					try {
						mAudioManager.startBluetoothSco();
					} catch (Exception e) {
						JeLog.d(TAG, "startBluetoothSco exception");
					}
				}

				// When the headset disconnects mid-call with the speaker chosen, the speakerphone
				// is switched on so audio does not fall back to the earpiece.
				if ((bluetoothHeadsetState == BluetoothHeadset.STATE_DISCONNECTED) && (mSpeakerMode)) {
					JeLog.d(TAG, "audio, BT disconnected,need set Speaker ON now");
					mAudioManager.setSpeakerphoneOn(true);
				}
			}
			
			if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				// A missing SCO state extra defaults to SCO_AUDIO_STATE_CONNECTING, which matches
				// the logging-only branch.
				int btHeadsetState = intent.getIntExtra(
						AudioManager.EXTRA_SCO_AUDIO_STATE,
						AudioManager.SCO_AUDIO_STATE_CONNECTING);
				if (btHeadsetState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					JeLog.d(TAG, "bluetooth AudioManager.SCO_AUDIO_STATE_CONNECTED");
					mBtHeadSetConnected = true;
				} else if (btHeadsetState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
					JeLog.d(TAG, "bluetooth AudioManager.SCO_AUDIO_STATE_DISCONNECTED");
					// With the speaker chosen, a dropped SCO link switches the speakerphone on;
					// this completes the route that setSpeakerMode starts by stopping SCO.
					if (mSpeakerMode) {
						JeLog.d(TAG, "audio, BT sco disconnected, need set Speaker ON now");
						mAudioManager.setSpeakerphoneOn(true);
					} else {
						// Otherwise SCO is restarted only for a tracked call holding focus with
						// the headset still connected, when SCO was previously connected and
						// WebRTC audio is active, so an SCO link lost mid-call is brought back.
						if(mCurrentCall == null || !mHasAudioFocus || !mBtHeadSetConnected) {
							return;
						}
						int preState = intent.getIntExtra(
								AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
								AudioManager.SCO_AUDIO_STATE_CONNECTING);
						
						if(preState == AudioManager.SCO_AUDIO_STATE_CONNECTED && WebRtcAudioManager.isAudioActive()) {
							JeLog.d(TAG, "bluetooth headset previous state is connected,error? re-start here");
							try {
								mAudioManager.startBluetoothSco();
							} catch (Exception e) {
								JeLog.d(TAG, "startBluetoothSco exception");
							} 
						}
						
					}
					
				} else if (btHeadsetState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
					JeLog.d(TAG, "bluetooth AudioManager.SCO_AUDIO_STATE_CONNECTING");
				} else if (btHeadsetState == AudioManager.SCO_AUDIO_STATE_ERROR) {
					JeLog.d(TAG, "bluetooth AudioManager.SCO_AUDIO_STATE_ERROR");
				}
			}
		}
	}

	/**
	 * Receives native phone events. Registration results feed retry and rescheduling logic and are
	 * forwarded to phone listeners; call events update mCurrentCall and the call log, release
	 * audio through broadcastAndroidCallState("IDLE") when a call ends, and forward to listeners.
	 */
	class NativePhoneListener implements NativeSipPhone.NativePhoneListener {
	    @Override
	    public void onRegStateChanged(int code, int expiration) {
	    	// code 498 carries the incoming-call wake lock signal: expiration 1 acquires, 0 releases
	    	if (code == 498) {
	    		if (expiration == 1) {
	    			if (mIncomingCallWakeLock != null && !mIncomingCallWakeLock.isHeld()) {
						mIncomingCallWakeLock.acquire(60000);
						JeLog.d(TAG, "acquire WakeLock for incoming call");
					}
	    		}
	    		if (expiration == 0) {
	    			if (mIncomingCallWakeLock != null && mIncomingCallWakeLock.isHeld()) {
						mIncomingCallWakeLock.release();
						JeLog.d(TAG, "release WakeLock for incoming call");
					}
	    		}
	    		return;
	    	}
	    	JeLog.d(TAG, "onRegStateChanged, sipCode " + code + "expiration " + expiration);

			// Expiration 0 means the native side reports no active registration: it re-registers
			// when connected and allowed, stores the code, and does not notify listeners.
			if (expiration == 0) {
				if (ConnectivityUtil.isConnected(mService)) {
					if (PhoneUtils.isAllowUseSoftphone(mService)) {
						mNativeSipPhone.setRegistration(true);
					}
				}
				mStatusCode = code;
			} else {
				// A 200 arms the next re-registration alarm and resets the error count; a 200 is
				// then forwarded to listeners like any other non-early-return code.
				if (code == 200) {
					// re-schedule
					mTimerReceiver.doSchedule();
					mConsecutiveErrors = 0;
				} else {
					mConsecutiveErrors++;
					// Counts only non-200 codes with non-zero expiration; for example after five
					// 408 results, the sixth resets the counter, reschedules the alarm, stores the
					// code and returns with no retry and no listener notification.
					if (mConsecutiveErrors >= 6) {
						mConsecutiveErrors = 0;
						mTimerReceiver.doSchedule();
						mStatusCode = code;
						return;
					}
					
					// For 499 it re-registers only when connected, allowed and the previous stored
					// code was 200; it stores 499 and returns without notifying listeners.
					if (code == 499) {
						if (ConnectivityUtil.isConnected(mService)) {
							if (mStatusCode == 200) {
								if (PhoneUtils.isAllowUseSoftphone(mService)) {
									mNativeSipPhone.setRegistration(true);
								}
							}
						}
						mStatusCode = code;
						return;
					} else {
						// Any other failure code with no call tracked: when connected and allowed
						// it switches the native side to another SBC via changeSipSBC; otherwise
						// it unregisters. During a call nothing is changed, and listeners are
						// notified in both cases.
						if (mCurrentCall == null) { // 如果没有通话
							// 检测是否支持3G拨打电话，是则可以重连，否则需要注销
							if (ConnectivityUtil.isConnected(mService)) {
								if (PhoneUtils.isAllowUseSoftphone(mService)) {
									mNativeSipPhone.changeSipSBC();
								} else {
									mNativeSipPhone.setRegistration(false);
								}
							} else {
								mNativeSipPhone.setRegistration(false);
							}
						}
					}
				}
				
				// status changed, we need notify user
				try {
					// The loop sits inside the try, so a RemoteException from one listener skips
					// the listeners after it; finally still calls finishBroadcast. Several
					// callbacks below share this shape.
					final int n = mPhoneListeners.beginBroadcast();
					try {
						for (int i = 0; i < n; i++) {
							ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
							listener.onRegStateChanged(code);
						}
					} finally {
						mPhoneListeners.finishBroadcast();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Stored after listeners are notified, so the 499 branch on the next result
				// compares against this code.
				mStatusCode = code;
			}
	    }
	    
		@Override
		public void onCallOut(int cid) {
			JeLog.d(TAG, "onCallOut cid:" + cid);
		    try {
		    	broadcastAndroidCallState("RINGING", mNativeSipPhone.getRemoteTel(cid));
		    	final int n = mPhoneListeners.beginBroadcast();
		    	try {
	            	for (int i =0; i < n; i++) {
	            		ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
	            		listener.onCallOut(cid);
	            	}
		    	} finally {
		    		mPhoneListeners.finishBroadcast();
		    	}
		    } catch (RemoteException e) {
		    	e.printStackTrace();
		    }

		}

		@Override
		public void onCalleeRinging(int cid) {
			JeLog.d(TAG, "onCalleeRinging cid:" + cid);
		    try {
		        final int n = mPhoneListeners.beginBroadcast();
		        try {
		            for (int i = 0; i < n; i++) {
		                ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
	                    listener.onCalleeRinging(cid);
		            }
		        } finally {
		            mPhoneListeners.finishBroadcast();
		        }
		    } catch (RemoteException e) {
		        e.printStackTrace();
		    }
		}

		@Override
		public void onCalleeRejected(int cid) {
		    JeLog.d(TAG, "onCalleeRejected cid:" + cid);
		    if (!PhoneUtils.isAllowUseSoftphone(mService)) {
                mNativeSipPhone.setRegistration(false);
            }
            
            if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                // For an incoming (UAS) call the row is updated with 3, filed into a group, and
                // the group id written back; outgoing calls were grouped in makeCall and are left
                // as they are.
                if (mNativeSipPhone.getCallRole(cid) == PJSIP_ROLE.PJSIP_ROLE_UAS.ordinal()) {
                    long logId = mCurrentCall.getCallLogId();
                    CallLogHelper.getHelperInstance(mService)
                            .updateCallLog(logId, 3);
                    SipCallLog log = CallLogHelper.getHelperInstance(mService).getCallLog(
                            logId);
                    if (log != null) {
                        long groupId = CallLogGroupHelper.getHelperInstance(mService)
                                .addCallLogGroup(log);
                        CallLogHelper.getHelperInstance(mService).updateCallLog(logId, groupId);
                    }
                }
                
                try {
                    // The call is cleared before releasing audio and notifying, so a listener that
                    // queries getCurrentCall during the callback already sees no call.
                    mCurrentCall = null;
                    broadcastAndroidCallState("IDLE", mNativeSipPhone.getRemoteTel(cid));
                    stopRingAndVibrate();
                    setConfAdjustRxLevel(1.0f);
                    final int n = mPhoneListeners.beginBroadcast();
                    try {
                        for (int i = 0; i < n; i++) {
                            ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
                            listener.onCalleeRejected(cid);
                        }
                    } finally {
                        mPhoneListeners.finishBroadcast();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		}

		@Override
		public void onCallerRequestTerminated(int cid) {
		    JeLog.d(TAG, "onCallerRequestTerminated cid:" + cid);
		    if (!PhoneUtils.isAllowUseSoftphone(mService)) {
                mNativeSipPhone.setRegistration(false);
            }
		    
            if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                if (mNativeSipPhone.getCallRole(cid) == PJSIP_ROLE.PJSIP_ROLE_UAS.ordinal()) {
                    long logId = mCurrentCall.getCallLogId();
                    CallLogHelper.getHelperInstance(mService)
                            .updateCallLog(logId, 4);
                    SipCallLog log = CallLogHelper.getHelperInstance(mService).getCallLog(
                            logId);
                    if (log != null) {
                        long groupId = CallLogGroupHelper.getHelperInstance(mService)
                                .addCallLogGroup(log);
                        CallLogHelper.getHelperInstance(mService).updateCallLog(logId, groupId);
                    }
                    
                    PrefUtils.setShowMissedCallFlag(mService, true);
                }
                
                try {
                    mCurrentCall = null;
                    broadcastAndroidCallState("IDLE", mNativeSipPhone.getRemoteTel(cid));
                    stopRingAndVibrate();
                    setConfAdjustRxLevel(1.0f);
                    final int n = mPhoneListeners.beginBroadcast();
                    try {
                        for (int i = 0; i < n; i++) {
                            ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
                            listener.onCallerRequestTerminated(cid, mNativeSipPhone.getCallRole(cid));
                        }
                    } finally {
                        mPhoneListeners.finishBroadcast();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		}

		@Override
		public void onCallerRequestTimeout(int cid) {
		    JeLog.d(TAG, "onCallerRequestTimeout cid:" + cid);
		    if (!PhoneUtils.isAllowUseSoftphone(mService)) {
                mNativeSipPhone.setRegistration(false);
            }
		    
            if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                try {
                    mCurrentCall = null;
                    broadcastAndroidCallState("IDLE", mNativeSipPhone.getRemoteTel(cid));
                    stopRingAndVibrate();
                    setConfAdjustRxLevel(1.0f);
                    final int n = mPhoneListeners.beginBroadcast();
                    try {
                        for (int i = 0; i < n; i++) {
                            ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
                            listener.onCallerRequestTimeout(cid);
                        }
                    } finally {
                        mPhoneListeners.finishBroadcast();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		}

		@Override
		public void onCalleeTemporarilyUnavailable(int cid) {
		    JeLog.d(TAG, "OnCalleeTemporarilyUnavailable cid:" + cid);
		    if (!PhoneUtils.isAllowUseSoftphone(mService)) {
                mNativeSipPhone.setRegistration(false);
            }
		    
            if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                try {
                    mCurrentCall = null;
                    broadcastAndroidCallState("IDLE", mNativeSipPhone.getRemoteTel(cid));
                    stopRingAndVibrate();
                    setConfAdjustRxLevel(1.0f);
                    final int n = mPhoneListeners.beginBroadcast();
                    try {
                        for (int i = 0; i < n; i++) {
                            ISipPhoneListener listener = mPhoneListeners
                                    .getBroadcastItem(i);
                            listener.onCalleeTemporarilyUnavailable(cid);
                        }
                    } finally {
                        mPhoneListeners.finishBroadcast();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		}

		@Override
		public void onIncomingCall(int cid) {
			JeLog.d(TAG, "onIncomingCall cid:" + cid + " mCurrentCall is null " + (mCurrentCall == null));
			try {
				JeLog.i(TAG, "mIsGSMCall: " + mIsGSMCall 
				        + " &system gsm call state: " 
				        + ((TelephonyManager) mService.getSystemService(
				                Context.TELEPHONY_SERVICE)).getCallState());
				if (mIsGSMCall) {
					JeLog.d(TAG, "isGSMInCall rejectCall incoming call");
					mNativeSipPhone.rejectCall2(cid, 480);
					return;
				}
				if (mCurrentCall == null || mCurrentCall.getCid() == cid) {
					int ret = mAudioManager.requestAudioFocus(afChangeListener,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN);
					if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						JeLog.d(TAG, "requestAudioFocus fail..");
					}
					mHasAudioFocus = true;
					mCurrentCall = new SipPhoneCall(cid, 0);
					mCurrentCall.setFrStr(mNativeSipPhone.getRemoteTel(cid));
					mCurrentCall.setToStr(mNativeSipPhone.getLocalTel(cid));
					JeLog.d(TAG, "toStr:" + mCurrentCall.getToStr()
							+ "fromStr:" + mCurrentCall.getFrStr());
					String callRemoteNum = PhoneUtils.getCallNum(mNativeSipPhone.getRemoteTel(cid));
					String callLocalNum = PhoneUtils.getCallNum(mNativeSipPhone.getLocalTel(cid));
					String newCallRemoteNum = PhoneUtils.replaceSipCodeFromWorkPager(
							mService, callRemoteNum);
					JeLog.d(TAG, "callRemoteNum:" + callRemoteNum
							+ "callLocalNum:" + callLocalNum);
					// When the remote number, after replaceSipCodeFromWorkPager, equals the local
					// number, no log row, screen or ringing is produced, though the call stays
					// tracked with audio focus taken.
					if (!newCallRemoteNum.equals(callLocalNum)) {
						String callJid = VcardHelper.getHelperInstance(mService)
								.matchJidByPhoneNum(mService, callRemoteNum);
						// When no contact matches the number, getTempVcard is called with this
						// number and the lookup runs again; if it still finds none, the name falls
						// back to the raw remote number below.
						if (TextUtils.isEmpty(callJid)) {
							JeLog.d(TAG, "onIncomingCall getTempVcard");
							((CoreService) mService).mVcardManager
									.getTempVcard(new JeMap(callRemoteNum), true, "");
							callJid = VcardHelper.getHelperInstance(mService)
									.matchJidByPhoneNum(mService, callRemoteNum);
						}
						String tmpName = VcardHelper.getHelperInstance(mService)
								.getNickNameByJid(callJid);
						if (TextUtils.isEmpty(tmpName)) {
							tmpName = callRemoteNum;
						}
						
						Date callDate = new Date();
						SipCallLog callLog = new SipCallLog();
						callLog.setType(2);
						callLog.setCallNum(callRemoteNum);
						callLog.setPrefixNum(callRemoteNum);
						callLog.setCallJid(callJid);
						callLog.setCallName(tmpName);
						callLog.setCallAvatarId("");
						callLog.setCallDate(String.valueOf(callDate.getTime()));
						String numType = VcardHelper.getHelperInstance(mService)
								.matchNumberType(mService,
										callLog.getCallNum());
						callLog.setNumType(numType);
						// The row's id travels with the tracked call and in the activity extras,
						// so later callbacks such as onCallConnected and the rejected or
						// terminated handlers update this same row.
						long id = CallLogHelper.getHelperInstance(mService)
								.addCallLog(callLog, -1);//最开始添加的只有callLog,接听后将会将历史记录添加到group
						mCurrentCall.setCallLogId(id);
						Intent intent = new Intent(mService,
								IncomingCallActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("cid", cid);
						intent.putExtra("calllog_id", String.valueOf(id));
						intent.putExtra("name", tmpName);
						intent.putExtra("number", callRemoteNum);
						intent.putExtra("participant", callLog.getCallJid());
						// The incoming screen is started before ringing begins; both run on the
						// callback's thread, unlike the conference path, which posts startActivity
						// to the main looper.
						mService.startActivity(intent);
						startRingAndVibrate();
					}
				} else {
					JeLog.d(TAG, "rejectCall other incoming call mCurrentCall.getCid "
							+ mCurrentCall.getCid() + " cid " + cid);
					mNativeSipPhone.rejectCall2(cid, 480);
				}
			} catch (Exception e) {
				e.printStackTrace();
				JeLog.d(TAG, "onIncomingCall Exception");
			}
		}

		@Override
		public void onIncomingCallWithExt(int cid, String ext) {
			JeLog.d(TAG, "[Conference Log] onIncomingCallWithExt ext " + ext + " cid " + cid);
			if (ext == null || !ext.contains("meet")) {
				onIncomingCall(cid);
				return;
			}
			
			
			try {
				if (mConnection != null) {
					if (!mConnection.isConnected()) {
						JeLog.d(TAG, "[Conference Log] mConnection is not connectd rejectCall incoming call");
						onIncomingCall(cid);
						return;
					}
				}
				if (mIsGSMCall) {
					JeLog.d(TAG, "[Conference Log] isGSMInCall rejectCall incoming call");
					mNativeSipPhone.rejectCall2(cid, 480);
					return;
				}
				if (mCurrentCall != null && mCurrentCall.getCid() != cid) {
					JeLog.d(TAG, "[Conference Log] rejectCall other incoming call mCurrentCall.getCid " 
							+ mCurrentCall.getCid() + " cid " + cid);
					
					mNativeSipPhone.rejectCall2(cid, 480);
					
					final int n = mConferenceCallListeners.beginBroadcast();
	                for (int i =0; i < n; i++) {
	                	IConferenceCallListener listener = mConferenceCallListeners.getBroadcastItem(i);
	                	if (listener != null) {
							try {
								listener.onConferenceReject();
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
	                }
	                mConferenceCallListeners.finishBroadcast();
	                
	                return;
				}
				
				int ret = mAudioManager.requestAudioFocus(
						afChangeListener, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					JeLog.d(TAG, "requestAudioFocus fail..");
				}
				mHasAudioFocus = true;
				
				// A tracked call with the same cid is turned into a conference in place by setting
				// type 1; with none tracked a new type 1 call is made.
				if (mCurrentCall == null) {
					mCurrentCall = new SipPhoneCall(cid, 1);
				} else {
					mCurrentCall.setCid(cid);
					mCurrentCall.setCallType(1);
				}
				
				mCurrentCall.setFrStr(mNativeSipPhone.getRemoteTel(cid));
				mCurrentCall.setToStr(mNativeSipPhone.getLocalTel(cid));
				JeLog.d(TAG, "[Conference Log] toStr:" + mCurrentCall.getToStr()
						+ "fromStr:" + mCurrentCall.getFrStr());
				String callRemoteNum = PhoneUtils.getCallNum(mNativeSipPhone.getRemoteTel(cid));
				String callLocalNum = PhoneUtils.getCallNum(mNativeSipPhone.getLocalTel(cid));
				
				JeLog.d(TAG, "[Conference Log] before replace, callRemoteNum:" + callRemoteNum 
						+ "callLocalNum:" + callLocalNum);
				
				String ntxUser = PrefUtils.getSipAccountFromPreference(mService);
				JeLog.d(TAG, "[Conference Log] after replace, callLocalNum:" + callLocalNum + " NtxUser " + ntxUser);
				
				// The conference sip account is the value of the "meet" entry in the extension
				String sipAccount = "";
				// For ext "a=1,meet=8001" the loop splits on commas, finds "meet=8001", splits on
				// "=" and takes "8001"; with no matching entry or no value sipAccount stays empty.
				String[] jeExtention = ext.split(",");
				if (jeExtention != null && jeExtention.length > 0) {
					for (int i = 0; i < jeExtention.length; i++) {
						if (jeExtention[i].contains("meet")) {
							String[] idSet = jeExtention[i].split("=");
							if (idSet != null && idSet.length > 1) {
								sipAccount = idSet[1];
								break;
							}
						}
					}
				}
				
				
				CoreService coreService = (CoreService) mService;
				
				ConferenceProperty property = coreService.mConferenceManager.getConfMembers("0", sipAccount, 0);
				// currentThreadTimeMillis counts CPU time used by this thread, so the logged
				// duration excludes time spent blocked.
				long startTime = SystemClock.currentThreadTimeMillis();
				// A call from the user's own SIP account while isBeginConf is set is treated as a
				// conference this user started: member data is normalised, and listeners are told
				// directly with onConferenceCall, with no screen or ringing.
				if (isBeginConf && callRemoteNum.equals(ntxUser)) {
					isBeginConf = false;
					if (property != null) {
						if (TextUtils.isEmpty(property.getChairMan())) {
							String chairJid = VcardHelper.getHelperInstance(mService)
									.getJidBySipAccount(mService, property.getChairManNum());
							property.setChairMan(chairJid);
						}
						// The local serial is current epoch milliseconds followed by the
						// conference serial as text; with millis 123 and serial 42 it is "12342".
						// A status of 0 becomes 2 and any other status is kept.
						String localConfId = String.valueOf(new Date()
								.getTime()) + property.getConfSerial();
						property.setLocalConfSerial(localConfId);
						property.setStartNowTime(String.valueOf(new Date()
								.getTime()));
						property.setStatus(property.getStatus() == 0 ? 2 : property.getStatus());
						coreService.mConferenceManager.setVersion(property.getVersion());
						
						for (ConfMemberInfo memberInfo : property.getListMemberInfo()) {
							String jid = memberInfo.getJid();
							if (TextUtils.isEmpty(jid)) {
								jid = "OutPhone_" + PrefUtils.getOutlinePhoneId(mService);
							}
							memberInfo.setJid(jid);
							memberInfo.getPhone().setStatus(
									memberInfo.getStatus());
							memberInfo.getPhone()
									.setRole(memberInfo.getRole());
							memberInfo.getPhone().setMemberId(
									memberInfo.getMemberId());
							if (TextUtils.isEmpty(memberInfo.getName())) {
								memberInfo.setName("");
							}
							
							// Each member's memberId is copied onto the first entry already in the
							// manager's list with the same phone number; members with no match are
							// not added here.
							List<ConfMemberInfo> mMembers = coreService.mConferenceManager.getMembersList();
							for (ConfMemberInfo info : mMembers) {
								if (info.getPhone().getPhoneNum() != null
										&& info
												.getPhone()
												.getPhoneNum()
												.equals(memberInfo.getPhone()
														.getPhoneNum())) {
									info.setMemberId(memberInfo.getMemberId());
									break;
								}
							}
						}
					}
					
					JeLog.d(TAG, "onIncomingCallWithExt wave time " + (SystemClock.currentThreadTimeMillis() - startTime) + "ms");
					JeLog.d(TAG, "[Conference Log] onIncomingCallWithExt onConferenceCall called");
					
					final int n = mConferenceCallListeners.beginBroadcast();
	                for (int i =0; i < n; i++) {
	                	IConferenceCallListener listener = mConferenceCallListeners.getBroadcastItem(i);
	                	if (listener != null) {
							try {
								listener.onConferenceCall(cid, 0);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
	                }
	                mConferenceCallListeners.finishBroadcast();
				} else if (isBeginConf && callRemoteNum.equals(callLocalNum)) {
					return;
				} else {
                    // Any other conference call resets the manager's member list from the fetched
                    // property and builds a Conference for display; if the property is null
                    // nothing follows beyond tracking the call and holding focus.
                    isBeginConf = false;
                    JeLog.d(TAG, "[Conference Log] property is null " + (property == null) +  " sipAccount " + sipAccount);
                    if (property != null) {
                        if (TextUtils.isEmpty(property.getChairMan())) {
                            String chairJid = VcardHelper
                                    .getHelperInstance(mService)
                                    .getJidBySipAccount(mService,
                                            property.getChairManNum());
                            property.setChairMan(chairJid);
                        }
                        Conference conf = new Conference();
                        String localConfId = String.valueOf(new Date().getTime())
                                + property.getConfSerial();
                        conf.setConfTitle(property.getConfTitle());
                        conf.setStartTime(String.valueOf(new Date().getTime()));
                        conf.setChairMan(property.getChairMan());
                        conf.setConfSerial(property.getConfSerial());
                        conf.setLocalConfSerial(localConfId);
                        conf.setStatus(property.getStatus() == 0 ? 2 : property.getStatus());

                        conf.setConfId(property.getConfId());
                        conf.setConfWireNumber(property.getConfWireNum());
                        property.setLocalConfSerial(localConfId);
                        property.setStartNowTime(conf.getStartTime());
                        property.setStatus(property.getStatus() == 0 ? 2 : property.getStatus());

                        coreService.mConferenceManager.clearMembersList();
                        coreService.mConferenceManager.setConfSN(property.getConfSerial());
                        coreService.mConferenceManager.setVersion(property.getVersion());
						
                        for (ConfMemberInfo memberInfo : property.getListMemberInfo()) {
                            String jid = memberInfo.getJid();
                            if (TextUtils.isEmpty(jid)) {
                                jid = "OutPhone_" + PrefUtils.getOutlinePhoneId(mService);
                            }
                            memberInfo.setJid(jid);
                            memberInfo.getPhone().setStatus(
                                    memberInfo.getStatus());
                            memberInfo.getPhone()
                                    .setRole(memberInfo.getRole());
                            memberInfo.getPhone().setMemberId(
                                    memberInfo.getMemberId());
                            if (TextUtils.isEmpty(memberInfo.getName())) {
                                memberInfo.setName("");
                            }
                            // A member with role 2 supplies the chairman name shown on the
                            // Conference.
                            if (memberInfo.getRole() == 2) {
                                conf.setChairManName(memberInfo.getName());
                            }
                        }
						
                        coreService.mConferenceManager.setConfId(conf.getConfId());
                        coreService.mConferenceManager.getMembersList().addAll(
                                property.getListMemberInfo());

                        // On a rejoin listeners get onConferenceCall directly; otherwise the
                        // conference screen is posted to the main looper and ringing starts.
                        if (mIsReJoinConf) {
                            mIsReJoinConf = false;
                            final int m = mConferenceCallListeners.beginBroadcast();
                            for (int i = 0; i < m; i++) {
                                IConferenceCallListener listener = mConferenceCallListeners
                                        .getBroadcastItem(i);
                                if (listener != null) {
                                    try {
                                        listener.onConferenceCall(cid,
                                                0);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            mConferenceCallListeners.finishBroadcast();
                        } else {
                        	
                            final Intent intent = new Intent(mService,
                                    ConfCallActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("cid", cid);
                            intent.putExtra("conference", conf);
                            intent.putExtra("sipAccount", sipAccount);
                            
                            new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									mService.startActivity(intent);
								}
							});
                            startRingAndVibrate();
                        }
                        
                    }
                }
			} catch (Exception e) {
				e.printStackTrace();
				JeLog.stackTrace(TAG, e);
			}
		}

		@Override
		public void onCallConnected(int cid) {
		    JeLog.d(TAG, "onCallConnected cid:" + cid);
			if (mCurrentCall != null) {
				if (mCurrentCall.getCid() != cid) {
					JeLog.d(TAG, "onCallConnected cid:" + cid + " mCurrentCall.getCid " + mCurrentCall.getCid() + " reset cid");
					mCurrentCall.setCid(cid);
				}
				
				Log.d(TAG, "onCallConnected from " + mCurrentCall.getFrStr() +" to " + mCurrentCall.getToStr() + " CallRole " + mNativeSipPhone.getCallRole(cid));
				// Calls whose from and to strings are equal skip log updates and the vibration.
				if (!mCurrentCall.getToStr().equals(mCurrentCall.getFrStr())) {
					// An answered incoming (UAS) call has its row updated with 3 and is now filed
					// into a group, completing the entry onIncomingCall left ungrouped; an
					// outgoing (UAC) call gets a 100 ms vibration when the callee answers.
					if (mNativeSipPhone.getCallRole(cid) == PJSIP_ROLE.PJSIP_ROLE_UAS.ordinal()) {
						long logId = mCurrentCall.getCallLogId();
						CallLogHelper.getHelperInstance(mService).updateCallLog(logId, 3);
						SipCallLog log = CallLogHelper.getHelperInstance(mService).getCallLog(logId);
						if (log != null) {
							long groupId = CallLogGroupHelper.getHelperInstance(mService).addCallLogGroup(log);
							CallLogHelper.getHelperInstance(mService).updateCallLog(logId, groupId);
						}
					}
					if (mNativeSipPhone.getCallRole(cid) == PJSIP_ROLE.PJSIP_ROLE_UAC.ordinal()) {
					    vibrate();
					}
				}
			
				try {
					broadcastAndroidCallState("OFFHOOK", mNativeSipPhone.getRemoteTel(cid));
					stopRingAndVibrate();
					final int n = mPhoneListeners.beginBroadcast();
					try {
						for (int i = 0; i < n; i++) {
							ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
							listener.onCallConnected(cid, mCurrentCall.getCallLogId());
						}
					} finally {
						mPhoneListeners.finishBroadcast();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onHolding(final int cid) {
		}

		@Override
		public void onCallEnd(int cid) {
			JeLog.d(TAG, "onCallEnd cid:" + cid);
			if (!PhoneUtils.isAllowUseSoftphone(mService)) {
                mNativeSipPhone.setRegistration(false);
            }
			
			if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
				try {
					mCurrentCall = null;
					// The end tone starts before the IDLE step abandons focus and turns off the
					// speaker; starRingTone plays only when ring volume is not zero.
					starRingTone(false, "didi.mp3");
					broadcastAndroidCallState("IDLE", mNativeSipPhone.getRemoteTel(cid));
					setConfAdjustRxLevel(1.0f);
					final int n = mPhoneListeners.beginBroadcast();
					for (int i = 0; i < n; i++) {
						ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
						try {
							listener.onCallEnd(cid);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					mPhoneListeners.finishBroadcast();
					
					// qos
					String statistics = NativeSipPhone.JNI_GetCallDump(cid);
					String network = "Network Used: " + ConnectivityUtil.getNetworkType(mService);
					statistics += network;
					FileLogUtils.reportQosLog(statistics, mService);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onCallDisconnElse(int cid) {
		    JeLog.d(TAG, "onCallDisconnElse cid:" + cid);
		    if (!PhoneUtils.isAllowUseSoftphone(mService)) {
                mNativeSipPhone.setRegistration(false);
            }
		    
            if (mCurrentCall != null && mCurrentCall.getCid() == cid) {
                try {
                    mCurrentCall = null;
                    broadcastAndroidCallState("IDLE", mNativeSipPhone.getRemoteTel(cid));
                    stopRingAndVibrate();
                    setConfAdjustRxLevel(1.0f);
                    final int n = mPhoneListeners.beginBroadcast();
                    for (int i = 0; i < n; i++) {
                        ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
                        try {
                            listener.onCallDisconnElse(cid);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    mPhoneListeners.finishBroadcast();
                    
                    // qos
                    String statistics = NativeSipPhone.JNI_GetCallDump(cid);
                    String network = "Network Used: " + ConnectivityUtil.getNetworkType(mService);
                    statistics += network;
                    FileLogUtils.reportQosLog(statistics, mService);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		}

		@Override
		public void onAnswerFail(int cid) {
		    JeLog.d(TAG, "onAnswerFail cid:" + cid);
            
            // The mismatch only logs; the cleanup below runs whether or not cid matches the
            // tracked call.
            if (mCurrentCall == null || mCurrentCall.getCid() != cid) {
                JeLog.d(TAG, "onAnswerFail return directly");
            }
            
            try {
                mCurrentCall = null;
                broadcastAndroidCallState("IDLE", mNativeSipPhone.getRemoteTel(cid));
                stopRingAndVibrate();
                setConfAdjustRxLevel(1.0f);
                final int n = mPhoneListeners.beginBroadcast();
                try {
                    for (int i = 0; i < n; i++) {
                        ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
                        listener.onAnswerFail(cid);
                    }
                } finally {
                    mPhoneListeners.finishBroadcast();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
		}

		@Override
		public void onRemoteVideo(final int cid) {
		}
		
		@Override
		public void onHangup(int cid) {
			int last_call_status = mNativeSipPhone.getLastCallStatusCode();
			JeLog.d(TAG, "onHangup cid:" + cid + " mCurrentCall is " + ((mCurrentCall == null) ? "null" : mCurrentCall.getCid()) + " last_call_status " + last_call_status);
			
            if (mCurrentCall == null || mCurrentCall.getCid() != cid) {
                JeLog.d(TAG, "onHangupFail not return directly");
            }
            
            try {
                mCurrentCall = null;
                broadcastAndroidCallState("IDLE", mNativeSipPhone.getRemoteTel(cid));
                stopRingAndVibrate();
                setConfAdjustRxLevel(1.0f);
                final int n = mPhoneListeners.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
                    try {
                        listener.onHangupFail(cid);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                mPhoneListeners.finishBroadcast();
                
                // qos
                String statistics = NativeSipPhone.JNI_GetCallDump(cid);
                String network = "Network Used: " + ConnectivityUtil.getNetworkType(mService);
                statistics += network;
                FileLogUtils.reportQosLog(statistics, mService);
                
                JeLog.d(TAG, "onHangupFail, last_call_status:" + last_call_status);
                if (last_call_status == 401) {
                	if (PhoneUtils.isAllowUseSoftphone(mService)) {
	                	try {
	                		JeLog.e(TAG, "pjsip 401 error, and will re-registration!");
	                		setRegistration(true);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
                	}
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
		}

		@Override
		public void onHangupFail(int cid, int code) {
			int last_call_status = mNativeSipPhone.getLastCallStatusCode();
			JeLog.d(TAG, "onHangupFail cid:" + cid + " mCurrentCall is " + ((mCurrentCall == null) ? "null" : mCurrentCall.getCid()) + " last_call_status " + last_call_status);

			// A 410 code changes nothing at all: the call stays tracked and listeners are not
			// notified; every other code runs the same cleanup as onHangup.
			if (code == 410) {
				JeLog.d(TAG, "onHangupFail return last_call_status 410");
			} else {
				try {
					mCurrentCall = null;
					broadcastAndroidCallState("IDLE", mNativeSipPhone.getRemoteTel(cid));
					stopRingAndVibrate();
					setConfAdjustRxLevel(1.0f);
					final int n = mPhoneListeners.beginBroadcast();
					for (int i = 0; i < n; i++) {
						ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
						try {
							listener.onHangupFail(cid);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					mPhoneListeners.finishBroadcast();
					
					// qos
					String statistics = NativeSipPhone.JNI_GetCallDump(cid);
					String network = "Network Used: " + ConnectivityUtil.getNetworkType(mService);
					statistics += network;
					FileLogUtils.reportQosLog(statistics, mService);
					
					 JeLog.d(TAG, "onHangupFail, last_call_status:" + last_call_status);
					if (last_call_status == 401) {
						if (PhoneUtils.isAllowUseSoftphone(mService)) {
							try {
								JeLog.e(TAG,
										"pjsip 401 error, and will re-registration!");
								setRegistration(true);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onPlayFileDone(int cid) {
		    try {
		        final int n = mPhoneListeners.beginBroadcast();
		        try {
		            for (int i = 0; i < n; i++) {
                        ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
                        listener.onPlayFileDone(cid);
                    }
		        } finally {
		            mPhoneListeners.finishBroadcast();
		        }
            }catch (RemoteException e) {
            	e.printStackTrace();
            }
		}

		@Override
		public void onHangupFail2(int cid) {
			int last_call_status = mNativeSipPhone.getLastCallStatusCode();
			JeLog.d(TAG, "onHangupFail2 cid:" + cid + " mCurrentCall is " + ((mCurrentCall == null) ? "null" : mCurrentCall.getCid()) + " last_call_status " + last_call_status);
			
			if (mCurrentCall == null || mCurrentCall.getCid() != cid) {
	            JeLog.d(TAG, "onHangupFail not return directly");
	        }
			
			try {
	            mCurrentCall = null;
	            broadcastAndroidCallState("IDLE", mNativeSipPhone.getRemoteTel(cid));
	            stopRingAndVibrate();
	            setConfAdjustRxLevel(1.0f);
	            final int n = mPhoneListeners.beginBroadcast();
	            for (int i = 0; i < n; i++) {
	                ISipPhoneListener listener = mPhoneListeners.getBroadcastItem(i);
	                try {
	                    listener.onHangupFail(cid);
	                } catch (RemoteException e) {
	                    e.printStackTrace();
	                }
	            }
	            mPhoneListeners.finishBroadcast();
	            
	            // qos
	            String statistics = NativeSipPhone.JNI_GetCallDump(cid);
	            String network = "Network Used: " + ConnectivityUtil.getNetworkType(mService);
	            statistics += network;
	            FileLogUtils.reportQosLog(statistics, mService);
	            
	            JeLog.d(TAG, "onHangupFail, last_call_status:" + last_call_status);
	            if (last_call_status == 401) {
	                if (PhoneUtils.isAllowUseSoftphone(mService)) {
		                try {
		                	JeLog.e(TAG, "pjsip 401 error, and will re-registration!");
		                    setRegistration(true);
		                } catch (RemoteException e) {
		                    e.printStackTrace();
		                }
	                }
	            }
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only "IDLE", compared case-insensitively, has an effect: SCO is stopped, focus abandoned,
	 * speakerphone off and mSpeakerMode cleared, so each call starts on the earpiece unless the
	 * speaker is chosen again.
	 */
	private void broadcastAndroidCallState(String stateStr, String callLogNum) {
		if (stateStr.equalsIgnoreCase("IDLE")) {
			JeLog.d(TAG, "Callstate:IDLE.  audio stopBluetoothSco && abandonAudioFocus ");
			try {
				mAudioManager.stopBluetoothSco();
			} catch (Exception e) {
				JeLog.d(TAG, "stopBluetoothSco exception");
			}
			mAudioManager.abandonAudioFocus(afChangeListener);
			mHasAudioFocus = false;
			mAudioManager.setSpeakerphoneOn(false);
			mSpeakerMode = false;
		}
	}
	
	
	@Override
	public void startRingAndVibrate() {
		JeLog.d(TAG, "startRingAndVibrate called...");
		synchronized (this) {
			// Holding the instance lock keeps start and stop from interleaving, so a stop cannot
			// run between creating the vibrator thread and starting the tone.
			mVibrator = (Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE);
			
			AudioManager audioMgr = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
			int ringMode = audioMgr.getRingerMode();
			if (ringMode == AudioManager.RINGER_MODE_SILENT) {
				JeLog.d(TAG, "ring and vibrate because profile is Silent");
			} else {
				int vibrateMode = audioMgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
				if ((vibrateMode == AudioManager.VIBRATE_SETTING_ON) || (ringMode == AudioManager.RINGER_MODE_VIBRATE)) {
					startVibrator();
				}
				if ((ringMode != AudioManager.RINGER_MODE_VIBRATE) && audioMgr.getStreamVolume(AudioManager.STREAM_RING) != 0) {
					starRingTone(true, "ring.mp3");
				} else {
					JeLog.d(TAG, "ring because profile is Vibrate or volume is zero");
				}
			}
		}
	}

	@Override
	public void stopRingAndVibrate() {
		synchronized (this) {
			JeLog.d(TAG, "stopRingAndVibrate called...");
			stopVibrator();
			stopRingTone();
		}
	}

	/**
	 * Reuses one MediaPlayer, resetting it before each new source. Mode 0 is
	 * AudioManager.MODE_NORMAL. When ring volume is zero the data source is set but the player is
	 * neither prepared nor started.
	 */
	void starRingTone(boolean loop, String ringFileName) {
		AudioManager audiomanage = (AudioManager)mService.getSystemService(Context.AUDIO_SERVICE);
		audiomanage.setMode(0);
		
		if (mRingTonePlayer == null) {
			mRingTonePlayer = new MediaPlayer();
		} else {
			mRingTonePlayer.reset();
		}

		try {
		    AssetManager am = mService.getAssets();
            // The file is read from the app's assets; a missing name raises IOException, which is
            // caught and logged like the other errors below.
            AssetFileDescriptor afd = am.openFd(ringFileName);
			mRingTonePlayer.setDataSource(afd.getFileDescriptor(),
			        afd.getStartOffset(), afd.getLength());

			AudioManager audioManager = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                mRingTonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mRingTonePlayer.setLooping(loop);
                mRingTonePlayer.prepare();
                mRingTonePlayer.start();
            }
		} catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Both branches call stop; an IllegalStateException, such as from a player that was reset but
	 * never prepared, is caught and logged.
	 */
	void stopRingTone() {
	    try {
	        if (mRingTonePlayer != null && mRingTonePlayer.isPlaying()) {
	            JeLog.d(TAG, "mRingTonePlayer is stop, and mRingTonePlayer is isPlaying" );
	            mRingTonePlayer.stop();
	        } else if (mRingTonePlayer != null) {
	            JeLog.d(TAG, "mRingTonePlayer is stop, and mRingTonePlayer is not null");
	            mRingTonePlayer.stop();
	        }
	    } catch (IllegalStateException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Only one vibrator thread runs at a time; a second start while one exists is ignored.
	 */
	void startVibrator() {
		if (mVibratorThread == null) {
			mVibratorThread = new VibratorThread();
			mVibratorThread.start();
			JeLog.d(TAG, "starting vibrator...");
		}
	}

	/**
	 * Interrupts the thread and waits up to 250 ms; the reference is cleared even if the thread
	 * has not finished, so a later start can create a new one.
	 */
	void stopVibrator() {
		if (mVibratorThread != null) {
			mVibratorThread.interrupt();
			try {
				mVibratorThread.join(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mVibratorThread = null;
			JeLog.d(TAG, "stop vibrator...");
		}
	}

	/**
	 * Loops until interrupted: vibrate 1000 ms, then sleep 2000 ms, the first 1000 of which
	 * overlap the vibration. An interrupt during sleep ends the loop, and finally cancels any
	 * vibration still running.
	 */
	class VibratorThread extends Thread {
		public void run() {
			try {
				while (true) {
					mVibrator.vibrate(VIBRATE_LENGTH);
					Thread.sleep(VIBRATE_LENGTH + PAUSE_LENGTH);
				}
			} catch (InterruptedException ex) {
				JeLog.d(TAG, "vibrator thread interrupt");
				ex.printStackTrace();
			} finally {
				mVibrator.cancel();
			}
			JeLog.d(TAG, "vibrator thread exiting");
		}
	}
	
	void checkIfMainThread() {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new RuntimeException("must be called in main thread");
	}
	
	/**
	 * Calls notifyConnStateChanged before recording the new flags, so that method compares this
	 * event with the previous one.
	 */
	public class MyConnectivityChangeListener implements CoreService.IConnectivityChangeListener {

        @Override
        public void onNetworkStateChanged(boolean isWifiConnected, boolean isMobileConnected,
        		boolean isWifiAPChanged, boolean isMobileTypeChanged) {
            notifyConnStateChanged(isWifiConnected, isMobileConnected, isWifiAPChanged, isMobileTypeChanged);
            mLastWifiConnected = isWifiConnected;
            mLastMobileNetConnected = isMobileConnected;
        }
        
    }

	@Override
	public void setBeginConf(boolean begin) {
		// Consumed by the next conference call in onIncomingCallWithExt, which clears it in most
		// branches.
		isBeginConf = begin;
	}

	@Override
	public void setReJionConf(boolean rejoin) {
		mIsReJoinConf = rejoin;
	}
	
	/**
	 * Only reconnectionSuccessful does work; on each reconnect it refreshes message states, runs a
	 * status task, and runs token download and top-contact fetch, each on its own newly created
	 * cached thread pool.
	 */
	private class ConnectionListenerAdapter implements ConnectionListener {
        @Override
        public void reconnectingIn(int seconds, int attempts) {
        }

        @Override
        public void reconnectionSuccessful() {
            JeLog.d(TAG, "XMPP reconnectionSuccessful");
            try {
                ((CoreService) mService).mRichMessageManager.handleMessageState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
            new ChangeStatusTask(((CoreService) mService).mUserManager).execute(null,null,null);
    		new DownLoadTokenTask((CoreService) mService, mService).executeOnExecutor(Executors.newCachedThreadPool());
    		
    		new FetchTopContactTask(((CoreService) mService).mTopContactManager)
				.executeOnExecutor(Executors.newCachedThreadPool());
        }

        @Override
        public void reconnectionFailed(Exception e) {
        }

        @Override
        public void connectionClosed() {
        }

        @Override
        public void connectionClosedOnError(Exception exception) {
        }
    }
	
	 /**
	  * A single 100 ms vibration used when an outgoing call is answered, separate from the looping
	  * vibrator thread used for ringing.
	  */
	 private void vibrate() {
         final Vibrator vibrator = (Vibrator) mService.getApplicationContext()
                 .getSystemService(Context.VIBRATOR_SERVICE);
         vibrator.vibrate(100);
     }
}
