/*
 * A holder for an invitation pushed in a jeEvent of je:eim:org. A parser sets its fields one by
 * one, and consumers read the tenement and admin details. Because toXML returns an empty string,
 * attaching this object to an outgoing packet adds nothing.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The user is invited into a tenement (invite), from NewOrgEventProvider.
 */
public class InviteMemberEvent implements PacketExtension {

    /**
     * This element and namespace pair is shared with LockUser and LoseAdminEvent, so the pair
     * alone does not identify the event. The parser that creates the object decides which class it
     * is.
     */
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:org";

    /**
     * The string fields stay null when the parser never sets them.
     */
    private String tenementId;
    private String tenementName;
    private String creationDate;
    /**
     * Defaults to 0 when the parser never sets it.
     */
    private int userCount;
    private String adminJid;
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

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public String getAdminJid() {
        return adminJid;
    }

    public void setAdminJid(String adminJid) {
        this.adminJid = adminJid;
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
