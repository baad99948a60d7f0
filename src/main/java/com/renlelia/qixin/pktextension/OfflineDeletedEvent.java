/*
 * Packet extension for a jeEvent element that carries a file id. toXML returns an empty string, so
 * the extension writes no XML of its own.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class OfflineDeletedEvent implements PacketExtension{

	public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/filesystem";
    
    
    /**
     * Reachable only through its getter and setter; toXML does not include it.
     */
    private String fileid;
    
    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        
        return buf.toString();
    }
}
