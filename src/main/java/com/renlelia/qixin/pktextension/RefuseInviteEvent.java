/*
 * Records which user refused an invitation into which tenement, as a received
 * organization-namespace extension filled by setters.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A user refused the invitation into a tenement (refuseInvite), from NewOrgEventProvider.
 */
public class RefuseInviteEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    /**
     * The je:eim:org namespace is also used by RemoveMemberEvent and by TenementGet's requests.
     */
    public static final String NAMESPACE = "je:eim:org";

    /**
     * Stored without getters; the event is consumed by its type.
     */
    private String tenementId;
    private String userId;

    public void setTenementId(String tenementId) {
        this.tenementId = tenementId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
