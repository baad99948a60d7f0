/*
 * Holds what FriendEventProvider reads from a doApply element: the operator's from and jid
 * attributes and a list of user ids. Its element name and namespace match the other Friend*Event
 * classes, so only the Java type tells these events apart.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class FriendDoApplyEvent implements PacketExtension {
    public final static String NAMESPACE = "je:eim:friend";
    public final static String ELEMENT = "jeEvent";
    
    private String mOperatorFrom;
    private String mOperatorJid;
    private List<String> mUserIdList = new ArrayList<String>();
    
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
    
    public List<String> getUserIdList() {
        return mUserIdList;
    }
    /**
     * Appends in call order and keeps duplicates; FriendEventProvider calls it once for each user
     * element, so two users give two entries.
     */
    public void addUserId(String userId) {
        if (mUserIdList == null ) {
            mUserIdList = new ArrayList<String>();
        }
        mUserIdList.add(userId);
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
