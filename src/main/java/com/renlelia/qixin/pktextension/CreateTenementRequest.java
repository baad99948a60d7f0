/*
 * Requests creation of a tenement with a given name inside a createTenement element. It can also
 * carry the resulting Tenement in mTenement, which the request XML never includes.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Tenement;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class CreateTenementRequest extends IQ {
    private String mTeamName;
    private Tenement mTenement = null;

    public CreateTenementRequest() {
    }

    public CreateTenementRequest(String name) {
        mTeamName = name;
    }

    public void setTenementName(String name) {
        mTeamName = name;
    }

    public String getTenementName() {
        return mTeamName;
    }

    public void setTenement(Tenement tenement) {
        mTenement = tenement;
    }

    public Tenement getTenement() {
        return mTenement;
    }

    @Override
    public String getChildElementXML() {
        // The body is built regardless of IQ type, so a RESULT instance also writes the
        // createTenement element with its name.
        StringBuffer buf = new StringBuffer();

        buf.append("<jeExtension xmlns=\"je:eim:org\">");
        buf.append("<createTenement>");
        buf.append("<name>" + StringUtils.escapeForXML(mTeamName) + "</name>");
        buf.append("</createTenement>");
        buf.append("</jeExtension>");

        return buf.toString();
    }

}
