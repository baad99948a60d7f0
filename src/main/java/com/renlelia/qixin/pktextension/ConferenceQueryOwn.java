/*
 * Requests the current user's own conferences with a bare queryOwn element. On a RESULT it carries
 * the returned Conference objects in the order addConference adds them and writes no child XML of
 * its own.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Conference;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ConferenceQueryOwn extends IQ {

    private List<Conference> mConferences = new ArrayList<Conference>();

    public void addConference(Conference conf) {
        this.mConferences.add(conf);
    }

    public List<Conference> getConferences() {
        return mConferences;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();

        if (this.getType().equals(IQ.Type.RESULT)) {
            return buf.toString();
        } else {
            buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/cti\">");
            buf.append("<queryOwn/>");
            buf.append("</jeExtension>");
            return buf.toString();
        }
    }

}
