/*
 * Packet extension for jeEvent elements in the public-account namespace, holding a list of
 * PublicAccount objects that callers add. toXML returns an empty string, so the extension writes
 * no XML of its own.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.PublicAccount;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class PublicAccountUpdateEvent implements PacketExtension {

    public static final String NAMESPACE = "http://ejiahe.com/eim/public";
    public static final String ELEMENT = "jeEvent";

    /**
     * Starts empty; addAccount and addAllAccounts append without removing earlier entries.
     */
    private List<PublicAccount> accounts = new ArrayList<PublicAccount>();

    public List<PublicAccount> getAccounts() {
        return accounts;
    }

    public void addAccount(PublicAccount account) {
        this.accounts.add(account);
    }

    public void addAllAccounts(List<PublicAccount> accounts) {
        this.accounts.addAll(accounts);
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

        StringBuilder buf = new StringBuilder();

        return buf.toString();
    }

}
