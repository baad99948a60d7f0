/*
 * Builds an IQ that asks for an offline file entry to be created. It carries id, name, size,
 * description and receiver in a file element under createOfflineFile inside jeExtension. Callers
 * fill the fields through the setters before the packet is serialized; getChildElementXML reads
 * them only at that point. The timestamp and download URL are held with getters and setters but
 * are not written into the XML.
 */
package com.renlelia.qixin.pktextension;

import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class OfflineFileCreate extends IQ {

    public final static String ELEMENT = "jeExtension";
    public final static String NAMESPACE = "http://ejiahe.com/eim/filesystem";

    private String fileid;
    private String filename;
    private long filesize;
    private String desc;
    private Date stamp;
    private String receiver;
    /**
     * Stored and returned for callers only; it does not appear in the request.
     */
    private String downUrl;

    public OfflineFileCreate() {
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getName() {
        return filename;
    }

    public void setName(String name) {
        this.filename = name;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public String getDes() {
        return desc;
    }

    public void setDesc(String des) {
        this.desc = des;
    }


    public String geRecevier() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    /**
     * Kept on the object only; the timestamp is not part of the serialized request.
     */
    public void setTimestamp(Date stamp) {
        this.stamp = stamp;
    }

    public Date getTimestamp() {
        return this.stamp;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        // A RESULT-type IQ gets an empty child, so a reply built from this class carries no
        // payload; any other type writes the full element.
        if (getType().equals(IQ.Type.RESULT)) {
            return buf.toString();
        }
        buf.append("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
        buf.append("<createOfflineFile>");
        // Each string attribute is escaped; size is written in decimal, so an unset size is sent
        // as "0". Unlike OfflineEvent, the sender and URL are not written, but the receiver is.
        buf.append("<file id=\"" + StringUtils.escapeForXML(fileid) + "\" name=\""
                   + StringUtils.escapeForXML(filename) + "\" size=\""
                   + String.valueOf(filesize) + "\" description=\"" + StringUtils.escapeForXML(desc)
                   + "\" receiver=\"" + StringUtils.escapeForXML(receiver) + "\" />");
        buf.append("</createOfflineFile>");
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }

}
