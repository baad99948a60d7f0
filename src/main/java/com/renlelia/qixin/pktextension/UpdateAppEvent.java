/*
 * Incoming event that holds the app agents of an updateApp event, in the order its provider adds
 * them. getAppList returns the live internal list rather than a copy. Element name and namespace
 * identify the extension when a packet is searched for it.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.AppAgent;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Apps were changed (updateApp), from AppAgentEventProvider.
 */
public class UpdateAppEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:app";

    private final List<AppAgent> appList = new ArrayList<AppAgent>();

    public void addAppAgent(AppAgent appAgent) {
        appList.add(appAgent);
    }

    public List<AppAgent> getAppList() {
        return appList;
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
