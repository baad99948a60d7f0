/*
 * Packet extension for jeEvent elements in the je:eim:friend namespace, carrying one user ID
 * through its accessors. Its element name and namespace match the other friend events here, so the
 * class alone distinguishes it. toXML returns an empty string, writing no XML.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class ReceivedApplyEvent implements PacketExtension {

    public static final String NAMESPACE = "je:eim:friend";
    public static final String ELEMENT = "jeEvent";
    
    /**
     * Null until setUserId is called; any value, including null, is stored as given.
     */
    private String mUserId;
    
    public String getUserId() {
        return mUserId;
    }
    
    public void setUserId(String userId) {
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
        
        StringBuilder buf = new StringBuilder();
        return buf.toString();
    }

}
