/*
 * Holds the apps named in an app-creation event, a jeEvent extension in the je:eim:app namespace.
 * The list is filled through addAppAgent, and toXML returns null.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.AppAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class CreateAppEvent implements PacketExtension {
    private static final String ELEMENT = "jeEvent";

    private static final String NAMESPACE = "je:eim:app";

    private List<AppAgent> appList = new ArrayList<>();

    public List<AppAgent> getAppList() {
        // Never returns null: a null list is reported as an immutable empty list, and a non-null
        // one is returned as is, so callers see later additions.
        return appList == null ? Collections.<AppAgent>emptyList() : appList;
    }

    public void addAppAgent(AppAgent appAgent) {
        if (null == appList) {
            appList = new ArrayList<>();
        }

        appList.add(appAgent);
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

    @Override
    public String toString() {
        return "CreateAppEvent{" +
                "appList=" + appList +
                '}';
    }
}
