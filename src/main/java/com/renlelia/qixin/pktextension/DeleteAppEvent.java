/*
 * Holds the apps named in an app-deletion jeEvent in the je:eim:app namespace, collected through
 * addAppAgent; toXML returns null.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.AppAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class DeleteAppEvent implements PacketExtension{

    private static final String ELEMENT = "jeEvent";

    private static final String NAMESPACE = "je:eim:app";

    private List<AppAgent> appList = new ArrayList<>();

    public List<AppAgent> getAppList() {
        // Reports a null list as an immutable empty one; otherwise the list itself is returned,
        // not a copy.
        return appList== null ? Collections.<AppAgent>emptyList() : appList;
    }

    public void addAppAgent(AppAgent appAgent) {
        if(null == appList){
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
}
