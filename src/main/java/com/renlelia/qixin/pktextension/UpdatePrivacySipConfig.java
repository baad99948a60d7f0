/*
 * Incoming event for a changed SIP configuration; its provider sets the conference flag and the
 * password through the setters.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The SIP settings changed (updatePrivacySipConfig), from CTIEventProvider.
 */
public class UpdatePrivacySipConfig implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/cti";

    private Boolean confEnabled;
    private String password;

    public boolean isConfEnabled() {
        // A null flag, meaning the provider never set one, counts as disabled. Unboxing happens
        // only when the value is non-null.
        return confEnabled != null && confEnabled;
    }

    public void setIsConfEnabled(Boolean confEnabled) {
        this.confEnabled = confEnabled;
    }

    public void setPassword(String password) {
        this.password = password;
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
