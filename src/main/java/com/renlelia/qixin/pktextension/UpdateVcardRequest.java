/*
 * Outgoing IQ that serializes each VCardItem through its own toXML inside an updateVCard element,
 * in list order. The list constructor copies the caller's items into its own list, so later
 * additions or removals on the caller's list do not alter the request.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.VCardItem;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Changes fields of the user's own vCard at jeorganization (updateVCard in je:eim:org), one attr
 * element per item. The reply (NewOrgProvider) carries the new vCard version.
 */
public class UpdateVcardRequest extends IQ {

	private final List<VCardItem> mItems = new ArrayList<VCardItem>();
	private String mVersion;

	public UpdateVcardRequest() {
	}

	public UpdateVcardRequest(List<VCardItem> items) {
		mItems.addAll(items);
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"je:eim:org\">");
		buf.append("<updateVCard");
		// The version attribute is written only when setVersion gave a non-null value; otherwise
		// updateVCard carries no attributes.
		if (mVersion != null) {
			buf.append(" version=\"").append(mVersion).append("\"");
		}
		buf.append(">");
		for (VCardItem item : mItems) {
			buf.append(item.toXML());
		}
		buf.append("</updateVCard>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
