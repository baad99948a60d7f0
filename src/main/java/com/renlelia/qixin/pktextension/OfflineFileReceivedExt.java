/*
 * Builds the IQ child that reports an offline file as downloaded, carrying only the file id that
 * was fixed at construction.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Tells jeVFS that an offline file was downloaded (receivedOfflineFile); the sender then gets the
 * receivedOfflineFile event.
 */
public class OfflineFileReceivedExt extends IQ {

	private final String mFileId;

	public OfflineFileReceivedExt(String fileId) {
		mFileId = fileId;
	}

	@Override
	public String getChildElementXML() {
		// The id goes into a quoted attribute, so escaping also covers quote characters in it.
		return "<jeExtension xmlns=\"http://ejiahe.com/eim/filesystem\"><receivedOfflineFile><file id=\""
				+ StringUtils.escapeForXML(mFileId) + "\"/></receivedOfflineFile></jeExtension>";
	}
}
