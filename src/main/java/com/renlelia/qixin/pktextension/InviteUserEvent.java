package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The user was invited into a tenement (inviteUser), from OrgEventProvider.
 */
public class InviteUserEvent implements PacketExtension {

    /**
     * The element name matches the je:eim:org events such as InviteMemberEvent. Only the namespace
     * here tells the two kinds of invitation apart.
     */
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/organization";

    /**
     * All three fields stay null when the incoming event lacks them.
     */
    private String tenementId;
    private String tenementName;
    private String adminName;

    public String getTenementId() {
        return tenementId;
    }

    public void setTenementId(String tenementId) {
        this.tenementId = tenementId;
    }

    public String getTenementName() {
        return tenementName;
    }

    public void setTenementName(String tenementName) {
        this.tenementName = tenementName;
    }

    public String getAdminName() {
        return adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Received only; nothing is written back.
     */
    @Override
    public String toXML() {
        return "";
    }
}
