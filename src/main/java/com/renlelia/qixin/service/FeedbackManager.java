/*
 * Serves user feedback over a binder interface. sendFeedbackMessage builds a FeedBack IQ of type
 * SET from the connected user, tagged android, and sends it over the shared XMPP connection. It
 * reports success only when a RESULT reply comes back. A separate temporary body string lets
 * clients store draft text in the service and read it back.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteException;

import com.renlelia.qixin.pktextension.FeedBack;
import com.renlelia.qixin.service.aidl.IFeedbackManager;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class FeedbackManager extends IFeedbackManager.Stub {
	private static final String TAG = "FeedbackManager";
	public XMPPConnection mConnection;

	public FeedbackManager(Context context,  XMPPConnection connection) {
		this.mConnection = connection;
	}
	
	@Override
	public boolean sendFeedbackMessage(String content)
			throws RemoteException {
		FeedBack feedback = new com.renlelia.qixin.pktextension.FeedBack();
		feedback.setType(IQ.Type.SET);
		feedback.setFrom(mConnection.getUser());
		// Addresses the IQ to the jefeedback subdomain of the connected server's service name.
		feedback.setTo("jefeedback." + mConnection.getServiceName());
		feedback.setFeedBackType("android");
		feedback.setBody(content);

		// Sends with a 10000 ms timeout; a null reply or any reply type other than RESULT yields
		// false.
		IQ iq = Utils.syncSendIQ(mConnection, feedback,
				IQ.Type.SET, 10000L);
		return iq != null && iq.getType().equals(IQ.Type.RESULT);
		
	}

	/**
	 * Scratch text for clients to store and read back; it starts empty and is never sent by this
	 * class.
	 */
	public String mTmpBody = "";

	@Override
	public void setTmpBody(String body) throws RemoteException {
		mTmpBody = body;
	}

	@Override
	public String getTmpBody() throws RemoteException {
		return mTmpBody;
	}

}
