/*
 * Holds the jids of an incoming addTopContacts event, in document order;
 * TopContactProvider.parseExtension fills it through addJid. getJids hands out the live internal
 * list, not a copy, so a caller's changes to it show in the event itself.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Contacts were added to the user's top contacts elsewhere (addTopContacts), from
 * TopContactProvider.
 */
public class TopContactsAddEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/topContact";

    private final List<String> mJids = new ArrayList<String>();

    public List<String> getJids() {
        return mJids;
    }

    public void addJid(String jid) {
        mJids.add(jid);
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
