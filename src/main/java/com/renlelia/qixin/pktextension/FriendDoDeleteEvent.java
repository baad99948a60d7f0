/*
 * Holds a single user id that FriendEventProvider reads from a doDelFriends element. That branch
 * never sets the operator fields, so they stay null. Element name and namespace are shared with
 * the other Friend*Event classes.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class FriendDoDeleteEvent implements PacketExtension {
    public final static String NAMESPACE = "je:eim:friend";
    public final static String ELEMENT = "jeEvent";
    
    private String mOperatorFrom;
    private String mOperatorJid;
    private String mUserId;
    
    public String getOperatorFrom() {
        return mOperatorFrom;
    }
    public void setOperatorFrom(String from) {
        mOperatorFrom = from;
    }
    
    public String getJid() {
        return mOperatorJid;
    }
    public void setJid(String jid) {
        mOperatorJid = jid;
    }
    
    public String getUserId() {
        return mUserId;
    }
    /**
     * Overwritten for each user element: when there are several, only the last one's first
     * attribute survives.
     */
    public void setUserId(String userId) {
        mUserId = userId;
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
        return "";
    }

}
