/*
 * Asks for the online state of a set of public accounts and carries the answer. The request lists
 * accountJids as publicAccount elements inside getPresences.
 * PublicAccountProvider.processPresences stores the reply as a map from bare JID to a bitmask of
 * platforms the account is online on.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

/**
 * 获取公共帐号的状态（在线状态）
 */
public class PublicAccountPresencesGet extends IQ
{
    public static final String NAMESPACE = "http://ejiahe.com/eim/public";
    public static final String ELEMENT = "jeExtension";

    private List<String> accountJids = new ArrayList<String>();

    /**
     * Null until setStatusMap is called; the provider sets it only when it reaches the closing
     * getPresences tag.
     */
    private Map<String, Integer> mStatusMap;

    public List<String> getAccountJids()
    {
        return accountJids;
    }

    public void setStatusMap(Map<String, Integer> statusMap)
    {
        mStatusMap = statusMap;
    }

    public Map<String, Integer> getStatusMap()
    {
        return mStatusMap;
    }

    public void setAccountJids(List<String> jids)
    {
        this.accountJids = jids;
    }

    @Override
    public String getChildElementXML() {

        StringBuilder buf = new StringBuilder();
        if (getType().equals(Type.RESULT)) {
            return buf.toString();
        }
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        buf.append("<getPresences>");

        // An empty JID list produces an empty getPresences element.
        for (String jid : accountJids) {
            buf.append("<publicAccount jid=\"" + jid + "\" />");
        }
        buf.append("</getPresences>");
        buf.append("</" + ELEMENT + ">");

        return buf.toString();
    }

}
