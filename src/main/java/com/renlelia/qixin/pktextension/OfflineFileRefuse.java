/*
 * Builds the IQ child that refuses an offline file, identified by the id set through setFileid.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Refuses an offline file at jeVFS (refuseOfflineFile); the sender then gets the
 * refuseOfflineFile event.
 */
public class OfflineFileRefuse extends IQ {

	private String mFileid;

	public void setFileid(String fileid) {
		mFileid = fileid;
	}

	@Override
	public String getChildElementXML() {
		// mFileid is written without a null check, so setFileid must be called before the IQ is
		// sent.
		return "<jeExtension xmlns=\"http://ejiahe.com/eim/filesystem\"><refuseOfflineFile><file id=\""
				+ StringUtils.escapeForXML(mFileid) + "\"/></refuseOfflineFile></jeExtension>";
	}
}
