/*
 * Holds the details of an offline-file notice as a Smack packet extension: file id, name, size,
 * description, sender, receiver, remote URL, status, kind and operator JID. OfflineEventProvider
 * fills it through the setters when it parses a createOfflineFile or sendOfflineFile element.
 * toXML turns it back into a jeEvent element. That element carries only id, name, size,
 * description, sender and remoteURL, inside a createOfflineFile child whatever type is set.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class OfflineEvent implements PacketExtension {

    /**
     * Values stored in type; they differ from the provider's own result codes, where the send case
     * is 4 rather than 2.
     */
    public final static int CREATE_OFFLINE_FILE = 1;
    public final static int SEND_OFFLINE_FILE = 2;

    public final static String ELEMENT = "jeEvent";
    public final static String NAMESPACE = "http://ejiahe.com/eim/filesystem";

    private String fileid;
    private String filename;
    private long filesize;
    private String desc;
    private String sender;
    private String receiver;
    private String remoteurl;
    /**
     * Starts as "active"; the provider overwrites it with the status attribute for
     * createOfflineFile, which gives null when the attribute is absent, while sendOfflineFile
     * leaves it at "active".
     */
    private String filestatus = "active";
    // CREATE_OFFLINE_FILE or SEND_OFFLINE_FILE
    private int type;

    /**
     * Starts empty rather than null and is replaced only by the text of an operator element.
     */
    private String operatorJid = "";

    public OfflineEvent() {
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

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRemoteurl() {
        return remoteurl;
    }

    public void setRemoteurl(String remoteurl) {
        this.remoteurl = remoteurl;
    }

    public String getFilestatus() {
        return filestatus;
    }

    public void setFilestatus(String filestatus) {
        this.filestatus = filestatus;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOperatorJid() {
        return operatorJid;
    }

    public void setOperatorJid(String operatorJid) {
        this.operatorJid = operatorJid;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // Every string attribute passes through escapeForXML so quotes or angle brackets in a file
        // name cannot break the markup; filesize is numeric and written as is, so 2048 becomes
        // size="2048" and an unset size gives size="0".
        String fileXml = "<file id=\"" + StringUtils.escapeForXML(fileid) + "\" name=\""
                         + StringUtils.escapeForXML(filename) + "\" size=\""
                         + String.valueOf(filesize) + "\" description=\"" + StringUtils.escapeForXML(desc)
                         + "\" sender=\"" + StringUtils.escapeForXML(sender) + "\" remoteURL=\""
                         + StringUtils.escapeForXML(remoteurl) + "\" />";
        // The namespace is a fixed constant and is inserted without escaping; the wrapper element
        // name is written literally instead of through ELEMENT.
        return "<jeEvent xmlns=\"" + NAMESPACE + "\"><createOfflineFile>" + fileXml
               + "</createOfflineFile></jeEvent>";
    }

}
