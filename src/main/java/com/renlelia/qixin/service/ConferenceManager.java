/*
 * Connects client processes, through a binder interface, to a conference component reached over
 * XMPP at the "cti." subdomain of the server. Outgoing operations build an IQ extension and send
 * it synchronously with a timeout. A missing or error reply becomes localized text in mMessage,
 * which callers read with getResultMessage after a false or null return. Incoming normal messages
 * carrying the CTI event extension are dispatched by type to three RemoteCallbackList groups of
 * listeners, and a conference-over event is written to local storage before listeners hear of it.
 * The active conference serial is shared state: makeConference sets it, and most control calls use
 * it, falling back to the rejoin serial when it is empty.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.pktextension.AddParticipatorExtension;
import com.renlelia.qixin.pktextension.AdvancedConfCtrlExtension;
import com.renlelia.qixin.pktextension.AvailMinExtension;
import com.renlelia.qixin.pktextension.CTIConferenceOverEvent;
import com.renlelia.qixin.pktextension.CTIConferenceStateEvent;
import com.renlelia.qixin.pktextension.CTIEvent;
import com.renlelia.qixin.pktextension.ConferenceCallBackExtension;
import com.renlelia.qixin.pktextension.ConferenceCreateExtension;
import com.renlelia.qixin.pktextension.ConferenceDelParticipatorExtension;
import com.renlelia.qixin.pktextension.ConferenceDeleteExtension;
import com.renlelia.qixin.pktextension.ConferenceMembersQueryExtension;
import com.renlelia.qixin.pktextension.ConferenceQueryOwn;
import com.renlelia.qixin.pktextension.EditConfMemberPhoneExtension;
import com.renlelia.qixin.pktextension.MessageReceived;
import com.renlelia.qixin.pktextension.ModifyParticipatorExtension;
import com.renlelia.qixin.pktextension.RemoveParticipatorExtension;
import com.renlelia.qixin.pktextension.UpdatePrivacySipConfig;
import com.renlelia.qixin.providers.ConferenceHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.aidl.IConferenceListener;
import com.renlelia.qixin.service.aidl.IConferenceManager;
import com.renlelia.qixin.service.aidl.IConferenceOverListener;
import com.renlelia.qixin.service.aidl.IConferenceSavedListener;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Implements the binder stub, so its public methods run on binder threads when called from other
 * processes, while events arrive on the connection's packet thread.
 */
public class ConferenceManager extends IConferenceManager.Stub {
	private static final String TAG = ConferenceManager.class.getSimpleName();

	/* private constant for CTI plugin name */
	private static final String CTI_PLUG = "cti";

	/** 连接超时时间 */
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * Context given to the constructor; it is passed to every helper and extension, and its
	 * application context must be a JeApplication or the cast in the constructor fails.
	 */
	private Context mService;

	private JeApplication mApplication;

	/**
	 * Connection used for every request and for the event listener; it is set only in the
	 * constructor, so each instance stays tied to that one connection.
	 */
	private XMPPConnection mXmppConnection;

	/**
	 * Last failure text, overwritten by each failed request and never cleared on success, so a
	 * caller should read it only right after a failure.
	 */
	private String mMessage;

	private DateFormat mMilliSecondFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);
	private DateFormat mSecondFormat = new SimpleDateFormat(
	"yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
	private Resources mRes;

	/**
	 * Result codes the server sends as the text of an IQ error; generateResultMessage maps 1 to 3
	 * onto one request-failure text and 4 onto the no-privilege text.
	 */
	public static final int SUCCESS = 0;

	public static final int FAIL_SERVER_INTERNAL_ERROR = 1;

	public static final int FAIL_NO_IDLE_RESOURCE = 2;

	public static final int FAIL_NO_IDLE_ROOM = 3;

	public static final int FAIL_NO_PRIVILEGE = 4;

	// 服務器對象
	private CopyOnWriteArrayList<ConfMemberInfo> mMembersList;
	
	// 被编辑昵称后的服务器对象
	private List<ConfMemberInfo> mModifyNameList;

	/**
	 * Lock used only by finishConference, so concurrent finish requests run one at a time while
	 * other requests do not wait on it.
	 */
	private Object mMutex = new Object();

	/**
	 * Serial of the conference created here, set from the create reply or by setConfSN; when it is
	 * empty, control requests use mReJoinConfSN instead.
	 */
	private String mConfSN = "";
	
	/**
	 * Serial stored by setReJoinConfSN; it is the fallback target for control requests whenever
	 * mConfSN is empty.
	 */
	private String mReJoinConfSN = "";
	
	/**
	 * Conference id from the create reply or setConfId; it is only stored and returned, and no
	 * request here reads it.
	 */
	private String mConfId = "";
	
	/**
	 * Copy of the serial taken on a successful create, cleared when any conference-state event
	 * arrives, and also settable by setQueryConfSN.
	 */
	private String mQueryConfSN="";
	
	/**
	 * Bound to the Looper of the thread that runs the constructor; member status broadcasts are
	 * posted here and run on that thread.
	 */
	private Handler mHandler;

	/**
	 * Each broadcast on these lists must pair beginBroadcast with finishBroadcast, and the lists
	 * drop listeners whose process has died.
	 */
	private RemoteCallbackList<IConferenceListener> mConferenceListener;
	private RemoteCallbackList<IConferenceOverListener> mConferenceOverListener;
	private RemoteCallbackList<IConferenceSavedListener> mConferenceSavedListener;
	
	/**
	 * Holds the value given to setVersion; it is -1 until then.
	 */
	private int mVersion = -1;
	
	/**
	 * Must run on a thread with a Looper, since new Handler() binds to the current thread's Looper
	 * and throws otherwise; it also registers the single event listener on the connection.
	 */
	public ConferenceManager(XMPPConnection xmppConnect, Context context) {
		this.mMembersList = new CopyOnWriteArrayList<ConfMemberInfo>();
		this.mModifyNameList = new ArrayList<ConfMemberInfo>();
		mConferenceListener = new RemoteCallbackList<IConferenceListener>();
		mConferenceOverListener = new RemoteCallbackList<IConferenceOverListener>();
		mConferenceSavedListener=new RemoteCallbackList<IConferenceSavedListener>();
		mService = context;
		mXmppConnection = xmppConnect;

		mHandler = new Handler();
		mApplication = (JeApplication) mService.getApplicationContext();

		mRes = mApplication.getResources();
		// Accepts only messages of type normal that carry the jeEvent extension in the CTI
		// namespace, so the cast to Message in processPacket cannot fail and the extension lookup
		// there is never null.
		PacketFilter fileter = new PacketFilter() {

			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Message) {
					Message message = (Message) packet;
					Message.Type messageType = message.getType();
					if (messageType == Message.Type.normal
							&& message.getExtension(
									"jeEvent", "http://ejiahe.com/eim/cti") != null) {
						return true;
					}
				}
				return false;
			}
		};

		mXmppConnection.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				// The instanceof chain chooses one of four handlers by the parsed extension class;
				// any other extension class is ignored.
				Message message = (Message) packet;
				PacketExtension extension = message.getExtension(
						"jeEvent", "http://ejiahe.com/eim/cti");

				if (extension instanceof CTIEvent) {
					JeLog.d(TAG, "[Conference Log] extension is CTIEvent");
                    // Acknowledges the event by its message id before broadcasting; a
                    // RemoteException here is only printed, so the status notification still goes
                    // out.
                    try {
                        handleMessageState(message.getMessageId());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
					onConfMemberStatusNty((CTIEvent) extension);
					// 群成员状态通知接口
				} else if (extension instanceof CTIConferenceStateEvent) {
					JeLog.d(TAG, "[Conference Log] extension is CTIConferenceStateEvent");
					onConfFinishNotify((CTIConferenceStateEvent) extension);
					// 群结束接口
				} else if (extension instanceof CTIConferenceOverEvent) {
					JeLog.d(
							TAG,
							"[Conference Log] extension is CTIConferenceOverEvent    confserial: "
									+ ((CTIConferenceOverEvent) extension)
											.getProperty().getConfSerial());
					// The conference is stored first, with the chairman's SIP account turned into
					// a JID, then its member rows under the same serial, and only then are
					// over-listeners told, so a listener that reads storage finds the saved
					// conference.
					ConferenceProperty property = ((CTIConferenceOverEvent) extension)
							.getProperty();

					ConferenceHelper.getHelperInstance(mService)
							.addConference(
									mService,
									VcardHelper.getHelperInstance(mService)
											.getJidBySipAccount(
													mService,
													property.getChairMan()),
									property);
					ConferenceHelper.getHelperInstance(mService)
							.bulkInsertConferencePropertys(
									mService,
									property.getConfSerial(),
									property.getListMemberInfo());
					onConfOverNotify((CTIConferenceOverEvent) extension);
				} else if (extension instanceof UpdatePrivacySipConfig) {
					// Stores only the flag that says whether conferencing is enabled; no listener
					// is notified.
					PrefUtils.saveConferenceEnabled(mService,
							((UpdatePrivacySipConfig) extension).isConfEnabled());
				}

			}
		}, fileter);

	}

	/**
	 * Null listeners are ignored by every add and remove method here; RemoteCallbackList keys
	 * entries on the binder, so adding the same listener twice keeps one entry.
	 */
	@Override
	public void addConferenceListener(IConferenceListener listener)
			throws RemoteException {
		if (listener != null) {
			mConferenceListener.register(listener);
		}

	}

	@Override
	public void removeConferenceListener(IConferenceListener listener)
			throws RemoteException {
		if (listener != null) {
			mConferenceListener.unregister(listener);
		}
	}

	@Override
	public void addConferenceOverListener(IConferenceOverListener listener)
			throws RemoteException {
		if (listener != null) {
			mConferenceOverListener.register(listener);
		}

	}

	@Override
	public void removeConferenceOverListener(IConferenceOverListener listener)
			throws RemoteException {
		if (listener != null) {
			mConferenceOverListener.unregister(listener);
		}
	}
	
	@Override
	public void addConferenceSavedListener(IConferenceSavedListener listener)
			throws RemoteException {
		if (listener != null) {
			mConferenceSavedListener.register(listener);
		}

	}

	@Override
	public void removeConferenceSavedListener(IConferenceSavedListener listener)
			throws RemoteException {
		if (listener != null) {
			mConferenceSavedListener.unregister(listener);
		}
	}

	/**
	 * Creates a conference; on success it writes the wire number into the given property, records
	 * the serial in mConfSN and mQueryConfSN, and records the id in mConfId, while a failure
	 * leaves them unchanged and sets the result message.
	 */
	@Override
	public void makeConference(ConferenceProperty property) {

		IQ response;
		int code = -1;
		// When disconnected, the message becomes the connection-failure text followed by the
		// create-failure text.
		if (mXmppConnection.isConnected() == false) {
			JeLog.e(TAG,
					"[Conference Log] Error isConnectNtxCti is null");

			setResultMessage(mApplication.getResources().getString(
					R.string.conference_connection_fail)
					+ mApplication.getResources().getString(
							R.string.conference_create_fail));
			JeLog.d(
					TAG,
					"[Conference Log] conference connection is broke");
		}
		// Locks the property so that a thread also synchronizing on it cannot change it while the
		// request is built from it and the wire number is written back.
		synchronized (property) {
			ConferenceCreateExtension conferenceCreateExtension = new ConferenceCreateExtension(
					property, mService);
			conferenceCreateExtension.setTo(CTI_PLUG + "."
					+ mXmppConnection.getServiceName());
			response = Utils.syncSendIQ(
					mXmppConnection, conferenceCreateExtension, IQ.Type.SET, TIMEOUT);

			// A null reply means no answer within TIMEOUT (15 000 ms); code stays -1, which
			// generateResultMessage maps to the connection-failure text.
			if (response == null) {
				generateResultMessage(code,
						mRes.getString(R.string.conference_create_fail));
				JeLog.d(TAG,
						"[Conference Log] makeConference response is null");
			} else {
				if (response.getType() == IQ.Type.ERROR) {
					// The server puts a numeric code in the error message; for example "4" gives
					// code 4 and the no-privilege text, while non-numeric text keeps -1.
					String errorCode = response.getError().getMessage();
					if (errorCode != null) {
						try {
							code = Integer.parseInt(errorCode);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					generateResultMessage(code,
							mRes.getString(R.string.conference_create_fail));
					JeLog.d(TAG,
							"[Conference Log] makeConference conference response is error");
				} else if (response.getType() == IQ.Type.RESULT) {
					// Only a reply parsed as ConferenceCreateExtension carries the serial; a
					// RESULT of another class leaves mConfSN as it was.
					if (response instanceof ConferenceCreateExtension) {
						property.setConfWireNumber( ((ConferenceCreateExtension) response).getConfWireNumber() );
						try {
							mConfSN = ((ConferenceCreateExtension) response)
									.getSerialNumber();
							mConfId = ((ConferenceCreateExtension) response)
									.getConferenceId();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						mQueryConfSN=mConfSN;
					}

					JeLog.d(TAG,
							"[Conference Log] in conferenceManager mConfSN is "
									+ mConfSN);
				}
			}
		}
	}

	/**
	 * Queries the member list of a conference, passing a retry count of 3 with TIMEOUT per
	 * attempt; it returns null on no reply or an error reply and sets no result message.
	 */
	@Override
	public ConferenceProperty getConfMembers(final String serialNumber,
			final String sipAccount, final int type) {
		ConferenceProperty property = null;
		IQ response = null;
		ConferenceMembersQueryExtension queryConferenceMembersExt = new ConferenceMembersQueryExtension(
				TextUtils.isEmpty(serialNumber) ? mConfSN : serialNumber, sipAccount);
		queryConferenceMembersExt.setTo("cti." + mXmppConnection.getServiceName());
		response = Utils.syncSendIQWithRetry(mXmppConnection,
				queryConferenceMembersExt, IQ.Type.GET, 3, TIMEOUT);
		if (response != null && response.getType() != IQ.Type.ERROR) {
			property = ((ConferenceMembersQueryExtension) response)
					.getProperty();
			// For any nonzero type, each member's status is copied onto its phone entry; with 0
			// the phone statuses stay as parsed.
			if(type!=0){
				 for (ConfMemberInfo m : property.getListMemberInfo()) {
						m.getPhone().setStatus(m.getStatus());
					}
			}
		}
		return property;
	}

	/**
	 * Fetches the user's own conferences from the server; a failure returns the immutable empty
	 * list, so callers must not add to the result.
	 */
	@Override
	public List<Conference> getConfList() throws RemoteException {
		
		IQ response = null;
		ConferenceQueryOwn queryown = new ConferenceQueryOwn();
		queryown.setTo("cti." + mXmppConnection.getServiceName());
		response = Utils.syncSendIQ(mXmppConnection, queryown, IQ.Type.GET,
				TIMEOUT);

		if (response != null && response.getType() != IQ.Type.ERROR) {
			List<Conference> list = ((ConferenceQueryOwn) response)
					.getConferences();
			for (Conference con : list) {
				con.getChairMan();
			}
			return ((ConferenceQueryOwn) response).getConferences();
		}
		return Collections.emptyList();
	}

	/**
	 * Resolves each member's phone number to a contact JID, writes it into the member, makes the
	 * role-1 member chairman of conf, and saves one local property row per member.
	 */
	public void addConfProperty(Conference conf) {
		for (ConfMemberInfo info : conf.getConfMemberList()) {
			String phone = info.getPhone().getPhoneNum();
			String jid = VcardHelper.getHelperInstance(mService)
					.matchJidByPhoneNum(mService, phone);
			if (TextUtils.isEmpty(jid)) {
				// A number that matches no contact gets "OutPhone_" followed by the id stored in
				// preferences.
				jid = "OutPhone_" + PrefUtils.getOutlinePhoneId(mService);
			}

			info.setJid(jid);

			// Role 1 marks the chairman; if several members have it, the last one in the list
			// wins.
			if (info.getRole() == 1) {
				conf.setChairMan(jid);
			}

			saveConferenceProperty(conf.getConfSerial(), jid, phone,
					info.getRole());
		}
	}

	/**
	 * Ends the current conference, targeting mConfSN or mReJoinConfSN when that is empty; it
	 * returns true only on a RESULT reply and clears neither serial on success.
	 */
	@Override
	public boolean finishConference(String confSN) {
		int code = -1;
		boolean success = false;
		IQ response = null;
		// Held across the whole blocking send, so a second finish can wait up to TIMEOUT for the
		// first to return.
		synchronized (mMutex) {
			
			ConferenceDeleteExtension deleteExtension = new ConferenceDeleteExtension(
					TextUtils.isEmpty(mConfSN) ? mReJoinConfSN : mConfSN);
			deleteExtension.setTo("cti"
					+ "." + mXmppConnection.getServiceName());
			response = Utils.syncSendIQ(mXmppConnection, deleteExtension,
					IQ.Type.SET, TIMEOUT);

			if (response == null) {
				generateResultMessage(code,
						mRes.getString(R.string.conference_finish_fail));
				success = false;
			} else {
				if (response.getType() == IQ.Type.ERROR) {
					JeLog.d(TAG, "finishConference, response is error");

					String errorCode = response.getError().getMessage();
					if (errorCode != null) {
						try {
							code = Integer.parseInt(errorCode);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					generateResultMessage(code,
							mRes.getString(R.string.conference_finish_fail));
					success = false;
				} else if (response.getType() == IQ.Type.RESULT) {
					JeLog.d(TAG, "finishConference, response is ok");
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Mutes member memberId by sending state 0 with the given name, while enableSpeak sends state
	 * 1 with an empty name; it returns true only on a RESULT reply.
	 */
	@Override
	public boolean disableSpeak(final int memberId, final String name) throws RemoteException {
		boolean result = false;
		int code = -1;
		IQ response = null;
		ModifyParticipatorExtension modifyParticipator = new ModifyParticipatorExtension(
				TextUtils.isEmpty(mConfSN) ? mReJoinConfSN : mConfSN, memberId, 0, name);

		modifyParticipator.setTo("cti" + "." + mXmppConnection.getServiceName());
		response = Utils.syncSendIQ(mXmppConnection, modifyParticipator,
				IQ.Type.SET, TIMEOUT);
		if (response == null) {
			generateResultMessage(code,
					mRes.getString(R.string.disable_speak_failed));
			result = false;
		} else {
			if (response.getType() == IQ.Type.ERROR) {
				String errorCode = response.getError().getMessage();
				if (errorCode != null) {
					try {
						code = Integer.parseInt(errorCode);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				generateResultMessage(code,
						mRes.getString(R.string.disable_speak_failed));
				result = false;
			} else if (response.getType() == IQ.Type.RESULT) {
				result = true;
			}
		}
		Log.i(TAG, "------disable result: " + result);
		return result;
	}

	/**
	 * Unmutes member memberId in the current conference; a null or error reply sets the result
	 * message and returns false.
	 */
	@Override
	public boolean enableSpeak(final int memberId) throws RemoteException {
		boolean result = false;
		int code = -1;
		IQ response = null;
		ModifyParticipatorExtension modifyParticipator = new ModifyParticipatorExtension(
				TextUtils.isEmpty(mConfSN) ? mReJoinConfSN : mConfSN, memberId, 1, "");

		modifyParticipator.setTo("cti" + "." + mXmppConnection.getServiceName());
		response = Utils.syncSendIQ(mXmppConnection, modifyParticipator,
				IQ.Type.SET, TIMEOUT);
		if (response == null) {
			generateResultMessage(code,
					mRes.getString(R.string.enable_speak_failed));
			result = false;
		} else if (response.getType() == IQ.Type.ERROR) {
			String errorCode = response.getError().getMessage();
			if (errorCode != null) {
				try {
					code = Integer.parseInt(errorCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			generateResultMessage(code,
					mRes.getString(R.string.enable_speak_failed));
			result = false;
		} else if (response.getType() == IQ.Type.RESULT) {
			result = true;
		}
		return result;
	}

	/**
	 * Sends the command code confCmd for the current conference, passed through unchecked; true
	 * only on a RESULT reply.
	 */
	@Override
	public boolean advancedConfCtrl(int confCmd) throws RemoteException {
		boolean result = false;
		int code = -1;
		IQ response = null;
		AdvancedConfCtrlExtension advancedConfCtrlExtension = new AdvancedConfCtrlExtension(
				TextUtils.isEmpty(mConfSN) ? mReJoinConfSN : mConfSN, confCmd);
		advancedConfCtrlExtension.setTo("cti" + "."
				+ mXmppConnection.getServiceName());
		response = Utils.syncSendIQ(mXmppConnection,
				advancedConfCtrlExtension, IQ.Type.SET, TIMEOUT);
		if (response == null) {
			generateResultMessage(code,
					mRes.getString(R.string.enable_speak_failed));
			result = false;
		} else if (response.getType() == IQ.Type.ERROR) {
			String errorCode = response.getError().getMessage();
			if (errorCode != null) {
				try {
					code = Integer.parseInt(errorCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			generateResultMessage(code,
					mRes.getString(R.string.enable_speak_failed));
			result = false;
		} else if (response.getType() == IQ.Type.RESULT) {
			result = true;
		}
		Log.i(TAG, "------advancedConfCtrl result: " + result);
		return result;
	}

	/**
	 * Removes member memberId from the current conference, or from the rejoin conference when
	 * mConfSN is empty; true only on a RESULT reply.
	 */
	@Override
	public boolean confMemberHangUp(int memberId) throws RemoteException {
		boolean result = false;
		int code = -1;
		IQ response = null;
		Log.d(TAG,"confMemberHangUp " + memberId + " " + mConfSN);
		RemoveParticipatorExtension removeParticipator = new RemoveParticipatorExtension(
				TextUtils.isEmpty(mConfSN) ? mReJoinConfSN : mConfSN, memberId);

		removeParticipator.setTo("cti" + "." + mXmppConnection.getServiceName());
		response = Utils.syncSendIQ(mXmppConnection, removeParticipator,
				IQ.Type.SET, TIMEOUT);

		if (response == null) {
			generateResultMessage(code,
					mRes.getString(R.string.conf_hang_up_failed));
			result = false;
		} else if (response.getType() == IQ.Type.ERROR) {
			String errorCode = response.getError().getMessage();
			if (errorCode != null) {
				try {
					code = Integer.parseInt(errorCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			generateResultMessage(-1,
					mRes.getString(R.string.conf_hang_up_failed));
			result = false;
		} else if (response.getType() == IQ.Type.RESULT) {
			result = true;
		}
		return result;
	}

	/**
	 * Asks the server to call the participator into the current conference; true only on a RESULT
	 * reply, otherwise the result message is set.
	 */
	@Override
	public boolean addCallMember(Participator participator)
			throws RemoteException {
		boolean result = false;
		int code = -1;
		IQ response = null;
		AddParticipatorExtension addParticipator=new AddParticipatorExtension(
				mService, TextUtils.isEmpty(mConfSN) ? mReJoinConfSN : mConfSN, participator);
		addParticipator.setTo("cti" +"."+mXmppConnection.getServiceName());
		response=Utils.syncSendIQ(mXmppConnection, addParticipator, IQ.Type.SET,
				TIMEOUT);
		if (response == null) {
			generateResultMessage(code,
					mRes.getString(R.string.conf_call_failed));
			result = false;
		} else if (response.getType() == IQ.Type.ERROR) {
			String errorCode = response.getError().getMessage();
			if (errorCode != null) {
				try {
					code = Integer.parseInt(errorCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			generateResultMessage(-1, mRes.getString(R.string.conf_call_failed));
			result = false;
		} else if (response.getType() == IQ.Type.RESULT) {
			result = true;
		}
		return result;
	}

	/**
	 * Changes the number used to reach the participator in the current conference; String.valueOf
	 * leaves the non-empty serial unchanged.
	 */
	@Override
	public boolean editMemberCallNumber(Participator participator)
			throws RemoteException {
		boolean result = false;
		int code = -1;
		IQ response = null;
		
		
		Log.i(TAG, "------rejoinConfSN: " + mReJoinConfSN + "      confSN is empty:  " + TextUtils.isEmpty(mConfSN));
		
		EditConfMemberPhoneExtension editParticipator = new EditConfMemberPhoneExtension(
				mService, participator, TextUtils.isEmpty(mConfSN) ? mReJoinConfSN : String.valueOf(mConfSN));
		
		editParticipator.setTo("cti" + "." + mXmppConnection.getServiceName());
		response = Utils.syncSendIQ(mXmppConnection, editParticipator,
				IQ.Type.SET, TIMEOUT);
		if (response == null) {
			generateResultMessage(code,
					mRes.getString(R.string.conf_edit_failed));
			result = false;
		} else if (response.getType() == IQ.Type.ERROR) {
			String errorCode = response.getError().getMessage();
			if (errorCode != null) {
				try {
					code = Integer.parseInt(errorCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			generateResultMessage(-1, mRes.getString(R.string.conf_edit_failed));
			result = false;
		} else if (response.getType() == IQ.Type.RESULT) {
			result = true;
		}

		return result;
	}

	/**
	 * Unlike the other control calls, the serial comes from the argument; an empty argument falls
	 * back to mReJoinConfSN, not to mConfSN.
	 */
	@Override
	public boolean delMemberNumber(String confSN, List<Participator> participators)
			throws RemoteException {
		boolean result = false;
		int code = -1;
		IQ response = null;
		ConferenceDelParticipatorExtension editParticipator = new ConferenceDelParticipatorExtension(
				mService, TextUtils.isEmpty(confSN) ? mReJoinConfSN : confSN, participators);
		editParticipator.setTo("cti" + "." + mXmppConnection.getServiceName());
		response = Utils.syncSendIQ(mXmppConnection, editParticipator,
				IQ.Type.SET, TIMEOUT);
		if (response == null) {
			generateResultMessage(code,
					mRes.getString(R.string.conf_del_failed));
			result = false;
		} else if (response.getType() == IQ.Type.ERROR) {
			String errorCode = response.getError().getMessage();
			if (errorCode != null) {
				try {
					code = Integer.parseInt(errorCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			generateResultMessage(-1, mRes.getString(R.string.conf_del_failed));
			result = false;
		} else if (response.getType() == IQ.Type.RESULT) {
			result = true;
		}
		return result;
	}

	/**
	 * Uses serialNumber exactly as given, with no fallback; on failure it returns false without
	 * setting the result message, so getResultMessage may still hold an older text.
	 */
	@Override
	public boolean callBack(String serialNumber, Participator participator)
			throws RemoteException {
		boolean result = false;

		IQ response = null;
		ConferenceCallBackExtension callBackExtension = new ConferenceCallBackExtension(
				mService, serialNumber, participator);
		callBackExtension.setTo("cti" + "." + mXmppConnection.getServiceName());
		response = Utils.syncSendIQ(mXmppConnection, callBackExtension,
				IQ.Type.SET, TIMEOUT);
		if (response == null || response.getType() == IQ.Type.ERROR) {
			result = false;
		} else if (response.getType() == IQ.Type.RESULT) {
			result = true;
		}

		return result;
	}

	@Override
	public boolean allMembersMute() {
		return false;
	}

	@Override
	public boolean relieveAllMembersMute() {
		return false;
	}

	/**
	 * Reads saved conferences for the account from local storage, without any network request.
	 */
	@Override
	public List<Conference> getConferenceList(String account) {
		return ConferenceHelper.getHelperInstance(mService).getConferences(
				mService, account);
	}

	@Override
	public void deleteConference(long localConfSerial) {
		ConferenceHelper.getHelperInstance(mService).removeConference(mService,
				localConfSerial);
	}

	/**
	 * Saves the conference under the chairman value the property already holds, whereas the
	 * over-event path first converts the chairman's SIP account to a JID.
	 */
	@Override
	public void saveConference(ConferenceProperty conference) {
		ConferenceHelper.getHelperInstance(mService).addConference(mService,
				conference.getChairMan(), conference);
	}

	@Override
	public void saveConferenceProperty(String confSerial, String jid,
			String phones, int isChairMan) {
		ConferenceHelper.getHelperInstance(mService).addConferenceProperty(
				mService, confSerial, jid, phones, isChairMan);
	}

	@Override
	public void bulkInsertConferences(List<Conference> confList) {
		ConferenceHelper.getHelperInstance(mService).bulkInsertConferences(
				mService, confList);
	}

	/**
	 * The catch is outside the loop, so a RemoteException from one listener ends the broadcast and
	 * later listeners miss this state; finishBroadcast runs in every case, which the next
	 * beginBroadcast requires.
	 */
	@Override
	public void notifyConnStateChanged(int connState) throws RemoteException {
		try {
			int count = mConferenceListener.beginBroadcast();
			for (int i = 0; i < count; i++) {
				IConferenceListener listener = mConferenceListener
						.getBroadcastItem(i);
				listener.onConferenceConnectNotify(connState);
			}
		} catch (RemoteException e) {
			// The RemoteCallbackList will take care of removing the dead
			// listeners.
			e.printStackTrace();
		} finally {
			mConferenceListener.finishBroadcast();
		}

	}
	/**
	 * Runs on the packet thread, logs the event, then posts the broadcast to mHandler so listeners
	 * are called on the handler's thread; synchronized covers only the logging and the post.
	 */
	synchronized void onConfMemberStatusNty(final CTIEvent ctiEvent) {
		JeLog.v(TAG,
				"[Conference Log] onConfMemberStatusNty confId:"
						+ ctiEvent.getConfSerial() + " onLine:"
						+ ctiEvent.getOnlineCount() + " account:"
						+ ctiEvent.getParticipatorSip() + " role:"
						+ ctiEvent.getParticipatorRole() + " status:"
						+ ctiEvent.getParticipatorState() + " phone:"
						+ ctiEvent.getParticipatorCallNumber());

		mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    int count = mConferenceListener.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        // Each listener call has its own catch, so one dead listener does not stop
                        // the broadcast to the others.
                        try {
                            IConferenceListener listener = mConferenceListener
                                    .getBroadcastItem(i);
                            listener.onConfMemberStatusNty(ctiEvent
                                    .getConfMemberInfo(), ctiEvent
                                    .getConfSerial(), ctiEvent.getOnlineCount());
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing the
                            // dead listeners.
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    // Guarded because finishBroadcast throws IllegalStateException when no
                    // broadcast is active, for example if beginBroadcast itself threw.
                    try {
                        mConferenceListener.finishBroadcast();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
	}

	/**
	 * Clears mQueryConfSN for any state event, whatever its serial, then passes serial, id and
	 * state to each conference listener on the packet thread; mConfSN is left as it was.
	 */
	synchronized void onConfFinishNotify(CTIConferenceStateEvent ctiFinishEvent) {
		
		mQueryConfSN="";
		try {
			int count = mConferenceListener.beginBroadcast();
			for (int i = 0; i < count; i++) {
				Log.d(TAG,
						"[Conference Log] onConferenceStatusNotify called "
								+ ctiFinishEvent.getConfSerial());
				IConferenceListener listener = mConferenceListener
						.getBroadcastItem(i);
				listener.onConferenceStatusNotify(ctiFinishEvent.getConfSerial(),ctiFinishEvent.getConfId(),
						ctiFinishEvent.getConfState());
			}
		} catch (RemoteException e) {
			// The RemoteCallbackList will take care of removing the dead
			// listeners.
			e.printStackTrace();
		} finally {
			mConferenceListener.finishBroadcast();
		}
	}

	/**
	 * Runs after the conference has been saved and hands the event's property to each
	 * over-listener on the packet thread; a RemoteException stops the loop for the remaining
	 * listeners.
	 */
	synchronized void onConfOverNotify(
			CTIConferenceOverEvent ctiOverEvent) {

		try {
			int count = mConferenceOverListener.beginBroadcast();
			for (int i = 0; i < count; i++) {
				Log.d(TAG, "[Conference Log] onConfOverNotify called ");

				IConferenceOverListener listener = mConferenceOverListener
						.getBroadcastItem(i);
				listener.onConferenceOverNotify(ctiOverEvent.getProperty());
			}
		} catch (RemoteException e) {
			// The RemoteCallbackList will take care of removing the dead
			// listeners.
			e.printStackTrace();
		} finally {
			mConferenceOverListener.finishBroadcast();
		}

	}

	/**
	 * Prefixes the operation text with a cause: for example code 2 gives the request-failure text,
	 * 4 the no-privilege text, and -1, 0 or any unknown code the connection-failure text.
	 */
	@Override
	public void generateResultMessage(int resultCode, String operatingMsg) {
		switch (resultCode) {
		case FAIL_SERVER_INTERNAL_ERROR:
			setResultMessage(mRes.getString(R.string.conference_request_fail)
					+ operatingMsg);
			break;
		case FAIL_NO_IDLE_RESOURCE:
			setResultMessage(mRes.getString(R.string.conference_request_fail)
					+ operatingMsg);
			break;
		case FAIL_NO_IDLE_ROOM:
			setResultMessage(mRes.getString(R.string.conference_request_fail)
					+ operatingMsg);
			break;
		case FAIL_NO_PRIVILEGE:
			setResultMessage(mRes.getString(R.string.conference_no_privilege_fail)
					+ operatingMsg);
			break;
		default:
			setResultMessage(mRes.getString(R.string.conference_connection_fail)
					+ operatingMsg);
			break;
		}
	}

	public void setResultMessage(String message) {
		mMessage = message;
	}

	@Override
	public String getResultMessage() {

		return mMessage;
	}

	/**
	 * The serial setters and getters below only store and return fields; they send nothing, and a
	 * serial set here is used by the next control request.
	 */
	@Override
	public void setReJoinConfSN(String reJoinConfSN) {
		this.mReJoinConfSN = reJoinConfSN;
	}
	@Override
	public void setConfSN(String confSN) throws RemoteException {
		mConfSN = confSN;
	}

	@Override
	public String getConfSN() throws RemoteException {

		return mConfSN;
	}

	@Override
	public String getReJoinConfSN() throws RemoteException {
		
		return mReJoinConfSN;
	}
	@Override
	public String getQueryConfSN() throws RemoteException {
		
		return mQueryConfSN;
	}
	@Override
	public void setQueryConfSN(String queryConfSN) throws RemoteException {
		mQueryConfSN = queryConfSN;
	}
	
	@Override
	public void setConfId(String id) throws RemoteException {
		mConfId = id;
	}

	@Override
	public String getConfId() throws RemoteException {
		return mConfId;
	}
	
	/**
	 * Nothing in this class calls it, so clients trigger it; one RemoteException stops the
	 * broadcast for later listeners, and finishBroadcast still runs.
	 */
	@Override
	public void fireConferenceSavedListener() {
		try {
			int count = mConferenceSavedListener.beginBroadcast();
			for (int i = 0; i < count; i++) {
				IConferenceSavedListener listener = mConferenceSavedListener
						.getBroadcastItem(i);
				listener.onConferenceSaved();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			mConferenceSavedListener.finishBroadcast();
		}
	}

	/**
	 * Returns the live list, so changes made by a caller in this process show up here; being
	 * copy-on-write, the loops below iterate a snapshot and tolerate concurrent change.
	 */
	@Override
	public CopyOnWriteArrayList<ConfMemberInfo> getMembersList()
			throws RemoteException {
		return mMembersList;
	}

	/**
	 * Removes only the first member whose phone number matches and returns the list's own remove
	 * result.
	 */
	@Override
	public boolean removeMember(String phoneNum) {
		for (ConfMemberInfo info : mMembersList) {
			if (info.getPhone().getPhoneNum().equals(phoneNum)) {
				return mMembersList.remove(info);
			}
		}
		return false;
	}

	@Override
	public boolean containsMemberByJid(String jid) {
		for (ConfMemberInfo info : mMembersList) {
			if (info.getJid().equals(jid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Members without a phone entry are skipped rather than compared.
	 */
	@Override
	public boolean containsMemberByPhoneNum(String phoneNum) {
		for (ConfMemberInfo info : mMembersList) {
			if (null != info.getPhone()) {
				if (info.getPhone().getPhoneNum().equals(phoneNum)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares by JID, so an empty list gives true, and duplicates in list need only one matching
	 * member.
	 */
	@Override
	public boolean containsAllMember(List<String> list) {
		List<String> memberJidList = new ArrayList<String>();
		for (ConfMemberInfo info : mMembersList) {
			memberJidList.add(info.getJid());
		}
		return memberJidList.containsAll(list);
	}
	/**
	 * Applies the same JID test as containsMemberByJid.
	 */
	@Override
	public boolean containJid(String jid) {
		for (ConfMemberInfo info : mMembersList) {
			if (info.getJid().equals(jid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first member with that JID, or null when none matches.
	 */
	@Override
	public ConfMemberInfo getSpecificMemberByJid(String jid) {
		ConfMemberInfo m = null;
		for (ConfMemberInfo info : mMembersList) {
			if (info.getJid().equals(jid)) {
				m = info;
				return m;
			}
		}
		return m;
	}
	/**
	 * Returns the first member whose phone number matches, or null.
	 */
	@Override
	public ConfMemberInfo getSpecificMember(String phone) {
		ConfMemberInfo m = null;
		for (ConfMemberInfo info : mMembersList) {
			if (info.getPhone().getPhoneNum().equals(phone)) {
				m = info;
				return m;
			}
		}
		return m;
	}
	@Override
	public void clearMembersList() throws RemoteException {
		mMembersList.clear();
	}
	/**
	 * Returns the live list, which nothing in this class fills; callers add to it and empty it
	 * with clearModifyNameList.
	 */
	@Override
	public List<ConfMemberInfo> getModifyNameList() throws RemoteException {
		return mModifyNameList;
	}
	
	@Override
	public void clearModifyNameList() throws RemoteException {
		mModifyNameList.clear();
	}
	
	@Override
	public String createConfAvatar(List<ConfMemberInfo> confMembersList)
			throws RemoteException {
		return "";
	}



	/**
	 * Checks local storage for a saved conference with that local serial.
	 */
	@Override
	public boolean isLocalConfSerialExit(String localConfSerial) {
		return ConferenceHelper.getHelperInstance(mService)
				.isLocalConfSerialExit(mService, localConfSerial);
	}

	/**
	 * Acknowledges a received event by sending a normal message naming messageId to the CTI
	 * component; when disconnected it returns without sending, so that event goes unacknowledged.
	 */
	public void handleMessageState(String messageId) throws RemoteException {
		if (mXmppConnection == null || !mXmppConnection.isConnected()) {
			return;
		}
		Message xMsg = new Message("cti" + "." + mXmppConnection.getServiceName());
		xMsg.setFrom(mXmppConnection.getUser());
		xMsg.setType(Message.Type.normal);

		MessageReceived ext = new MessageReceived(messageId);
		xMsg.addExtension(ext);

		mXmppConnection.sendPacket(xMsg);
	}

	@Override
	public void setVersion(int version) throws RemoteException {
		mVersion = version;
	}

	@Override
	public int getVersion() throws RemoteException {
		return mVersion;
	}

	/**
	 * Asks the server for the remaining call time with a 5 000 ms timeout, shorter than TIMEOUT;
	 * it returns null on no reply or an error reply and sets no result message.
	 */
	@Override
	public CallTimeLimit checkAvailMinute() {
        CallTimeLimit callTime = null;
        
        AvailMinExtension verExt = new AvailMinExtension();
        verExt.setTo("cti" + "." + mXmppConnection.getServiceName());
        
        IQ response = Utils.syncSendIQ(mXmppConnection, verExt, IQ.Type.GET, 5 * 1000);
        
        if (response != null && response.getType() != IQ.Type.ERROR) {
            callTime = ((AvailMinExtension) response).getCallTimeLimit();
        }
        return callTime;
	}

	

	
}
