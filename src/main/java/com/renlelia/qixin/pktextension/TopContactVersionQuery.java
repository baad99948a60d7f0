/*
 * Outgoing request whose child is an empty getTopContactVersion element in the top-contact
 * namespace. The version field is never written into the request; it is filled only on the reply
 * object that TopContactProvider builds.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks jeprivatecontact for the version of the user's top-contact list (getTopContactVersion);
 * the reply is read by TopContactProvider.
 */
public class TopContactVersionQuery extends IQ {

    public static final String NAMESPACE = "http://ejiahe.com/eim/topContact";

    private String mVersion;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<jeExtension xmlns=\"").append(NAMESPACE).append("\">");
        buf.append("<getTopContactVersion/>");
        buf.append("</jeExtension>");
        return buf.toString();
    }
}
