/*
 * An IQ whose whole payload is a single empty jeExtension element in the cti namespace.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class EmptyResultIQ extends IQ {

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
        buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/cti\"/>"); 
        return buf.toString();
	}

}
