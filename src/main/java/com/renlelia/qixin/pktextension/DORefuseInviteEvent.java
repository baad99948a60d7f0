package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * jeEvent in je:eim:org holding the tenement id and the operator and admin jids. Every field
 * starts null until set. toXML returns null, so this extension writes no XML.
 */
public class DORefuseInviteEvent implements PacketExtension {
    public static final String ELEMENT = "jeEvent";

    public static final String NAMESPACE = "je:eim:org";

    private String operatorFrom;

    private String operatorJid;

    private String tenementId;

    private String adminJid;

    public DORefuseInviteEvent() {

    }

    /**
     * @return the operatorFrom
     */
    public String getOperatorFrom() {
        return operatorFrom;
    }

    /**
     * @param operatorFrom the operatorFrom to set
     */
    public void setOperatorFrom(String operatorFrom) {
        this.operatorFrom = operatorFrom;
    }

    /**
     * @return the operatorJid
     */
    public String getOperatorJid() {
        return operatorJid;
    }

    /**
     * @param operatorJid the operatorJid to set
     */
    public void setOperatorJid(String operatorJid) {
        this.operatorJid = operatorJid;
    }

    /**
     * @return the tenementId
     */
    public String getTenementId() {
        return tenementId;
    }

    /**
     * @param tenementId the tenementId to set
     */
    public void setTenementId(String tenementId) {
        this.tenementId = tenementId;
    }

    /**
     * @return the adminJid
     */
    public String getAdminJid() {
        return adminJid;
    }

    /**
     * @param adminJid the adminJid to set
     */
    public void setAdminJid(String adminJid) {
        this.adminJid = adminJid;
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
        return null;
    }

    /**
     * Prints every field, showing "null" for any that are unset.
     */
    @Override
    public String toString() {
        return "tenementId: " + tenementId + ", operatorFrom: " + operatorFrom + ", operatorJid: "
                + operatorJid + ", adminJid: " + adminJid;
    }
}
