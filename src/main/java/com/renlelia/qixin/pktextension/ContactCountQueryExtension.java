/*
 * Asks for the number of private contacts with an empty getContactAmount element and holds the
 * reply value in count; a RESULT instance writes no child XML.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.JeLog;

import org.jivesoftware.smack.packet.IQ;

public class ContactCountQueryExtension extends IQ {

    private int count;

    /**
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * @param count the count to set
     */
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();

        if (this.getType().equals(IQ.Type.RESULT)) {
            return buf.toString();
        } else {
            buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/private-contact\">");
            buf.append("<getContactAmount/>");
            buf.append("</jeExtension>");
            // Logs each time a request body is built, which happens only for non-RESULT types.
            JeLog.d("upload Group", "Finish");
            return buf.toString();
        }
    }

}
