/*
 * Describes a member removed from a tenement by an admin. It is a received organization event
 * whose four string fields are filled by setters and read back through getters.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A member was removed from a tenement by an admin (removeMember), from NewOrgEventProvider.
 */
public class RemoveMemberEvent implements PacketExtension {

    /**
     * Same element and namespace as RefuseInviteEvent, so the class alone tells the two events
     * apart.
     */
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:org";

    /**
     * All four identifiers may stay null if the event lacked them; nothing here validates them.
     */
    private String tenementId;
    private String userId;
    /**
     * The admin's id and display name are kept separately, so the name can be shown without a
     * lookup by id.
     */
    private String adminId;
    private String adminName;

    public String getTenementId() {
        return tenementId;
    }

    public void setTenementId(String tenementId) {
        this.tenementId = tenementId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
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
