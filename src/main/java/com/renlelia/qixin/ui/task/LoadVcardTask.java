/*
 * Loads a contact card off the UI thread through the remote core service. The constructor fetches
 * the connection and the card manager once, and callers set the jid (and the version or type if
 * needed) before executing. doInBackground either asks for a card refresh and then reads the
 * stored card, or fetches a temporary card. A missing manager, a dropped connection or any caught
 * exception all yield null.
 */
package com.renlelia.qixin.ui.task;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;

public class LoadVcardTask extends AsyncTask<Integer, Integer, Vcard> {
	
	private ICoreService mICoreService = null;
	
	private IXmppConnection mXmppConnection = null;
	private IVcardManager mVcardManager = null;
	
	private String mJid;
    private String mVersion;
	
	private int mType = REQUIRE_VCARD_NORMAL;
	public static final int REQUIRE_VCARD_NORMAL = 0;
	public static final int REQUIRE_VCARD_TEMP = 1;

	public LoadVcardTask(ICoreService service) {
		mICoreService = service;
		try {
			mXmppConnection = mICoreService.getXmppConnection();
			mVcardManager = mICoreService.getVcardManager();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setType(int type){
		this.mType = type;
	}
	
    public void setJid(String jid) {
        this.mJid = jid;
    }
    
    public String getJid() {
        return this.mJid;
    }
    
    public void setVersion(String version) {
        this.mVersion = version;
    }

	@Override
	protected Vcard doInBackground(Integer... params) {
	    Vcard vcard = null;
		try {
			// Returns null when the manager could not be obtained or the connection is down; a
			// null connection throws here instead and is caught below, which also gives null.
			if (mVcardManager == null || !mXmppConnection.isConnected()) {
				return vcard;
			}

			if(mType == REQUIRE_VCARD_NORMAL){
				// In normal mode the card is read back from the database only when getVcards
				// returns 1; any other return value leaves the result null.
				if ( 1 == mVcardManager.getVcards(new JeMap(mJid, mVersion), true)) {
                    vcard = mVcardManager.getVcardFromDB(mJid);
				}
			}else{
				// Any type other than REQUIRE_VCARD_NORMAL takes this branch, which looks up a
				// temporary card by jid alone, with no version.
				Vcard tempVcard = mVcardManager.getTempVcard(new JeMap(mJid), false, "jid");
				if (tempVcard!=null) {
					vcard = tempVcard;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vcard;
	}
}
