/*
 * Builds an IQ asking for an existing offline file to be forwarded to another receiver. It is
 * written as a transpondOfflineFile element holding a single offlineFile entry with srcId and
 * receiver attributes. newFileId has a getter and setter but is not part of the request XML.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class OfflineFileForward extends IQ {

    public final static String ELEMENT = "jeExtension";
    public final static String NAMESPACE = "http://ejiahe.com/eim/filesystem";

    private String fileid;
    private String receiver;
    /**
     * Held for callers through its getter and setter; getChildElementXML never writes it.
     */
    private String newFileId;

    public OfflineFileForward() {
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    /**
     * @return the newFileId
     */
    public String getNewFileId() {
        return newFileId;
    }

    /**
     * @param newFileId the newFileId to set
     */
    public void setNewFileId(String newFileId) {
        this.newFileId = newFileId;
    }

    public String geRecevier() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // A RESULT-type IQ produces an empty child element.
        if (getType().equals(IQ.Type.RESULT)) {
            return buf.toString();
        }
        buf.append("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
        buf.append("<transpondOfflineFile>");
        // The source file id goes into srcId; both values pass through escapeForXML before being
        // placed between quotes.
        buf.append("<offlineFile srcId=\"" + StringUtils.escapeForXML(fileid) + "\"" + " receiver=\""
                   + StringUtils.escapeForXML(receiver) + "\" />");
        buf.append("</transpondOfflineFile>");
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }

}
