/*
 * Packet extension for jeEvent elements in the je:eim:org namespace that carries one tenementId.
 * toXML returns null, so the object only holds a value set by its parser and writes no XML of its
 * own.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class AsAdminEvent implements PacketExtension {

    public static final String NAMESPACE = "je:eim:org";

    public static final String ELEMENT = "jeEvent";

    /**
     * tenementId
     */
    private String tenementId;

    public String getTenementId() {
        return tenementId;
    }

    public void setTenementId(String tenementId) {
        this.tenementId = tenementId;
    }

    @Override
    public String getElementName() {
        return ELEMENT ;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return null;
    }

    @Override
    public String toString() {
        // Renders as tenementId: followed by the value, or the text null when nothing has been
        // set.
        StringBuilder sb = new StringBuilder();
        sb.append("tenementId: ").append(tenementId);
        return sb.toString();
    }
}
