/*
 * Builds the IQ that applies to send an offline file. Setters collect the file's details, and
 * getChildElementXML writes the name, size, digest and the URL held in accessableURL into a file
 * element, plus the receiver jid, inside applySendOfflineFile. A RESULT-type IQ gets no child
 * element. The sender, creation date, file id and upload flag are stored but not written.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class SendFileUploadApply extends IQ {

	/**
	 * getChildElementXML repeats this element name and namespace as literals rather than reading
	 * these constants.
	 */
	public static final String ELEMENT = "jeExtension";
	public static final String NAMESPACE = "http://ejiahe.com/eim/filesystem";
	private String sender;
	private String filename;
	private long filesize;
	/**
	 * This field starts as an empty string rather than null. setUploadUrl and getUploadUrl read
	 * and write it, and it is written out as the originalURL attribute.
	 */
	private String accessableURL = "";
	private String creationDate;
	private String receiver;
	private String digest;
	private boolean isNeedUpload;
	private String fileid;
	
    
	public String getName() {
		return filename;
	}

	public void setName(String filename) {
		this.filename = filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public String getUploadUrl() {
		return accessableURL;
	}

	public void setUploadUrl(String uploadUrl) {
		this.accessableURL = uploadUrl;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	
	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}
	
	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}
	
	public boolean isNeedUpload() {
		return isNeedUpload;
	}

	public void setNeedUpload(boolean isNeedUpload) {
		this.isNeedUpload = isNeedUpload;
	}
	
	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		if (this.getType().equals(Type.RESULT)) {
		} else {
			buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/filesystem\">");
            buf.append("<applySendOfflineFile>");
            // size is the decimal form of filesize, so 1048576 gives size="1048576".
            buf.append("<file name=\"" + StringUtils.escapeForXML(filename) + "\" size=\"" + String.valueOf(filesize) + "\" digest=\"" + StringUtils.escapeForXML(digest) + "\" originalURL=\"" + StringUtils.escapeForXML(accessableURL) +"\" />");
            buf.append("<receiver jid=\"" + StringUtils.escapeForXML(receiver) + "\" />");
            
            buf.append("</applySendOfflineFile>");
            buf.append("</jeExtension>");
		}
		return buf.toString();
	}

	
}
