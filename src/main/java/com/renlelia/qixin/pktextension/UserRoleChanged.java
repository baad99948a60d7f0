/*
 * Incoming event holding the previous role and the new role as set by its provider; both stay null
 * until their setters run. Element name and namespace identify the extension when a packet is
 * searched for it.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The user's role changed (userRoleChanged), from OrgEventProvider.
 */
public class UserRoleChanged implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/organization";

    private String oldRole;
    private String newRole;

    public String getOldRole() {
        return oldRole;
    }

    public void setOldRole(String oldRole) {
        this.oldRole = oldRole;
    }

    public String getNewRole() {
        return newRole;
    }

    public void setNewRole(String newRole) {
        this.newRole = newRole;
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
