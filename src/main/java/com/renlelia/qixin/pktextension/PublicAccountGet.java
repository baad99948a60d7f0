/*
 * Builds the outgoing IQ that asks for details of specific public accounts. It is also the result
 * object that PublicAccountProvider fills when a reply's child element is getPublicAccount. For
 * the request, only accountJids is used, each written as one publicAccount element inside
 * getPublicAccount. On the reply side, parsed PublicAccount objects are collected in accounts and
 * a per-JID map is kept in mAccountsMap. The provider overwrites jid with the JID of each account
 * as it parses it, so after parsing jid holds the last one seen.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.PublicAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class PublicAccountGet extends IQ
{
    public static final String NAMESPACE = "http://ejiahe.com/eim/public";
    public static final String ELEMENT = "jeExtension";

    /**
     * Set and read through the accounts-type accessors; getChildElementXML never writes it.
     */
    private String type;

    /**
     * 用来指定需要获取的公共帐号
     * */
    private List<String> accountJids = new ArrayList<String>();

    private List<PublicAccount> accounts = new ArrayList<PublicAccount>();
    private String jid;
    /**
     * Keyed by account JID; setAccountsMap replaces any earlier entry stored under the same JID.
     */
    private Map<String, Map<String, String>> mAccountsMap = new HashMap<String, Map<String,String>>();

    private List<String> adminJids = new ArrayList<String>();

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getAccountsType() {
        return type;
    }

    public void setAccountsType(String type) {
        this.type = type;
    }

    public List<String> getAccountJids()
    {
        return accountJids;
    }

    public void setAccountJids(List<String> jids)
    {
        this.accountJids = jids;
    }

    public List<PublicAccount> getAccounts() {
        return accounts;
    }

    public List<String> getAdminJids() {
        return adminJids;
    }

    public void setAdminJids(List<String> adminJids) {
        this.adminJids = adminJids;
    }

    public void addAccount(PublicAccount account) {
        this.accounts.add(account);
    }

    public void addAllAccounts(List<PublicAccount> accounts) {
        this.accounts.addAll(accounts);
    }

    public Map<String, Map<String, String>> getAccountsMap() {
        return mAccountsMap;
    }

    public void setAccountsMap(String jid, Map<String, String> params) {
        mAccountsMap.put(jid, params);
    }

    @Override
    public String getChildElementXML() {

        StringBuilder buf = new StringBuilder();
        // A RESULT-type instance yields an empty child element, so a parsed reply sent back out
        // carries no payload.
        if (getType().equals(Type.RESULT)) {
            return buf.toString();
        }
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        buf.append("<getPublicAccount>");

        // Each JID is escaped for use in an XML attribute; an empty list writes just the empty
        // getPublicAccount wrapper.
        for (String jid : accountJids) {
            buf.append("<publicAccount jid=\"" + StringUtils.escapeForXML(jid) + "\" />");
        }
        buf.append("</getPublicAccount>");
        buf.append("</" + ELEMENT + ">");

        return buf.toString();
    }
}
