/*
 * Incoming event holding the changed properties as key and value pairs, added by its provider.
 */
package com.renlelia.qixin.pktextension;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * System properties changed on the server (updateProperty), from PrivacyEventProvider.
 */
public class UpdatePropertyEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/privacy";

    /**
     * LinkedHashMap keeps keys in the order they were first added, so callers iterate properties
     * in the order the provider added them.
     */
    private final Map<String, String> propertys = new LinkedHashMap<String, String>();

    public void addProperty(String key, String value) {
        // A repeated key replaces the earlier value but keeps its first position.
        propertys.put(key, value);
    }

    public Map<String, String> getPropertys() {
        return propertys;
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
