/*
 * Holds a friend acceptance event in the je:eim:friend namespace. It records a user id plus the
 * operator's origin and jid, filled by setters and read by getters.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class FriendDoAcceptEvent implements PacketExtension {
    
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:friend";
    
    private String mUserId;
    private String mOperatorFrom;
    private String mOperatorJid;

    public String getOperatorFrom() {
        return mOperatorFrom;
    }

    public void setOperatorFrom(String from) {
        this.mOperatorFrom = from;
    }

    /**
     * getJid and setJid read and write mOperatorJid, the operator's jid.
     */
    public String getJid() {
        return mOperatorJid;
    }

    public void setJid(String jid) {
        this.mOperatorJid = jid;
    }
    
    public String getUserId() {
        return mUserId;
    }
    
    public void setUserId(String userId){
        this.mUserId = userId;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // Returns an empty string instead of markup, so adding this extension to a packet
        // contributes no XML.
        return "";
    }
}
