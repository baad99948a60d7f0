/*
 * Requests the list of public accounts, passing type to the server as the returnType attribute. It
 * is also the object PublicAccountProvider fills when the reply's child element is
 * getPublicAccounts. Parsed accounts go into accounts and a per-JID map, and jid is overwritten
 * for each account parsed.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.PublicAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

public class PublicAccountListGet extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/public";
    public static final String ELEMENT = "jeExtension";

    /**
     * 请求中的returnType
     * */
    private String type;

    private String jid;
    private List<PublicAccount> accounts = new ArrayList<PublicAccount>();
    private Map<String, Map<String, String>> mAccountsMap = new HashMap<String, Map<String, String>>();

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

    public List<PublicAccount> getAccounts() {
        return accounts;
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
        // RESULT-type instances produce no child XML at all.
        if (getType().equals(Type.RESULT)) {
            return buf.toString();
        }
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        // type is concatenated as it stands, so if it was never set the attribute text is null.
        buf.append("<getPublicAccounts returnType=\"" + type + "\" />");
        buf.append("</" + ELEMENT + ">");

        return buf.toString();
    }
}
