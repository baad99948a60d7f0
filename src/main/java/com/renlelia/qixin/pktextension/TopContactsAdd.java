/*
 * Outgoing IQ that writes one user element carrying the jid given to setJid. escapeForXML keeps
 * quotes and ampersands in the jid from breaking the attribute. Call setJid before the packet is
 * serialized.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Adds a contact to the user's top contacts (addTopContacts) at jeprivatecontact.
 */
public class TopContactsAdd extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/topContact";

    private String mJid;

    public void setJid(String jid) {
        mJid = jid;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<jeExtension xmlns=\"").append(NAMESPACE).append("\">");
        buf.append("<addTopContacts><user jid=\"").append(StringUtils.escapeForXML(mJid)).append("\"/></addTopContacts>");
        buf.append("</jeExtension>");
        return buf.toString();
    }
}
