/*
 * A packet extension for a created or updated public account, carrying the event type, the account
 * jid and the parsed PublicAccount objects.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.PublicAccount;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

public class PublicAccountEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/public";
    public static final int TYPE_CREATE = 1;
    public static final int TYPE_UPDATE = 2;
    public static final int TYPE_DELETE = 3;

    /**
     * Holds one of the TYPE_ constants; PublicAccountEventProvider sets TYPE_CREATE or
     * TYPE_UPDATE, and the value is 0 until set.
     */
    private int type;

    private String jid;
    private List<PublicAccount> accounts;

    /**
     * Building the list here means accounts is never null, so addAccount works on a fresh event.
     */
    public PublicAccountEvent() {
        accounts = new ArrayList<PublicAccount>();
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * Returns the event's own list, so changes a caller makes to it change the event.
     */
    public List<PublicAccount> getAccounts() {
        return accounts;
    }

    public void addAccount(PublicAccount account) {
        accounts.add(account);
    }

    /**
     * Appends in order; passing null makes ArrayList.addAll throw NullPointerException.
     */
    public void addAllAccounts(List<PublicAccount> accounts) {
        this.accounts.addAll(accounts);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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
