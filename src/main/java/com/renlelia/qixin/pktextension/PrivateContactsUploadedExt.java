/*
 * An IQ that tells the server a contacts file was uploaded. It names the file by id, with
 * actionType fixed at cover for every IQ type.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class PrivateContactsUploadedExt extends IQ {
	private String mFileId;
	
	public void setFileId(String fileId){
		this.mFileId = fileId;
	}

	@Override
	public String getChildElementXML() {

		StringBuffer buf = new StringBuffer();
            buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/private-contact\">");
            // escapeForXML stops quotes or ampersands in the id from breaking the attribute.
            buf.append("<handleUploadedContacts fileId=\"" + StringUtils.escapeForXML(mFileId) + "\" actionType=\"cover\"/>");
            buf.append("</jeExtension>");

        return buf.toString();
	}
}
