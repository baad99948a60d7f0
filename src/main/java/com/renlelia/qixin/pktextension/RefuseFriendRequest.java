/*
 * Builds the IQ child XML for refusing a friend application: a refuseApply element carrying the
 * user id, given to the constructor or to setUserId, inside jeExtension in the je:eim:friend
 * namespace.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class RefuseFriendRequest extends IQ{

    private String mUserId;


    public RefuseFriendRequest(){}

    public RefuseFriendRequest(String userId) {
        super();

        this.mUserId = userId;
    }

    public void setUserId(String userId) {

        this.mUserId = userId;
    }


    @Override
    public String getChildElementXML() {

        StringBuffer buf = new StringBuffer();
        buf.append("<jeExtension xmlns=\"je:eim:friend\">");
        buf.append("<refuseApply>");
        // The id is escaped so that quotes or ampersands in it cannot break the jid attribute.
        buf.append("<user jid=\"" + StringUtils.escapeForXML(mUserId) + "\"/>");
        buf.append("</refuseApply>");
        buf.append("</jeExtension>");

        return buf.toString();
    }
}
