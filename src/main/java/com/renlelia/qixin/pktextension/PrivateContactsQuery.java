/*
 * An IQ that requests the private contact download; the downloadUrl it holds stays null until
 * setDownloadUrl is called.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class PrivateContactsQuery extends IQ {
	private String downloadUrl;
	
	public void setDownloadUrl(String url){
		this.downloadUrl = url;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public String getChildElementXML() {

		StringBuffer buf = new StringBuffer();
        // A RESULT serializes no child element; every other type emits the downloadContacts
        // request.
        if (getType().equals(Type.RESULT)) {
        }
        else {
            buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/private-contact\">");
            buf.append("<downloadContacts/>");
            buf.append("</jeExtension>");
        }
        return buf.toString();
	}
}
