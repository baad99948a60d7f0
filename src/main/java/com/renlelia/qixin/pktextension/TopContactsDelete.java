/*
 * Outgoing IQ that writes one user element carrying the jid given to setJid. escapeForXML keeps
 * quotes and ampersands in the jid from breaking the attribute. Call setJid before the packet is
 * serialized.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Removes a contact from the user's top contacts (delTopContacts) at jeprivatecontact.
 */
public class TopContactsDelete extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/topContact";

    private String mJid;

    public void setJid(String jid) {
        mJid = jid;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<jeExtension xmlns=\"").append(NAMESPACE).append("\">");
        buf.append("<delTopContacts><user jid=\"").append(StringUtils.escapeForXML(mJid)).append("\"/></delTopContacts>");
        buf.append("</jeExtension>");
        return buf.toString();
    }
}
