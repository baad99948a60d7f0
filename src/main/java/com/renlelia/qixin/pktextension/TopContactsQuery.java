/*
 * One class serves as both the outgoing request and the reply. The request XML never includes
 * jids; the reply gets each returned jid added by TopContactProvider, in document order.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks jeprivatecontact for the jids of the user's top contacts (getTopContacts); the reply is
 * read by TopContactProvider.
 */
public class TopContactsQuery extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/topContact";

    /**
     * Live list returned by getJids; callers that change it change the query object.
     */
    private final List<String> mJids = new ArrayList<String>();

    public List<String> getJids() {
        return mJids;
    }

    public void addJid(String jid) {
        mJids.add(jid);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<jeExtension xmlns=\"").append(NAMESPACE).append("\">");
        buf.append("<getTopContacts/>");
        buf.append("</jeExtension>");
        return buf.toString();
    }
}
