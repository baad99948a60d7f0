/*
 * Builds the IQ that asks to leave one group. The id from the constructor is escaped and written
 * as the tenement element inside exitTenement, in the je:eim:org namespace.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ExitTenementRequest extends IQ{
	
	private String mTenementId;
	
	public ExitTenementRequest(String tid) {
		mTenementId = tid;
	}

	@Override
	public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append("<jeExtension xmlns=\"je:eim:org\">");
        buf.append("<exitTenement>");
        buf.append("<tenement id=\""+StringUtils.escapeForXML(mTenementId)+"\" />");
        buf.append("</exitTenement>");
        buf.append("</jeExtension>");
        return buf.toString();
	}

}
