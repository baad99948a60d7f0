/*
 * Builds the IQ that applies to share a file in a chat room. Setters collect the file's details,
 * and getChildElementXML writes the file name, size and digest, plus the chat room jid, into an
 * applySendChatRoomShared element. A RESULT-type IQ gets no child element. The upload URL, upload
 * flag, file id and uploader are held on the object but are not serialized.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class SendChatRoomSharedApply extends IQ {

	/**
	 * getChildElementXML does not read these constants; it repeats the same element name and
	 * namespace as literals, so a change to one does not reach the other.
	 */
	public static final String ELEMENT = "jeExtension";
	public static final String NAMESPACE = "http://ejiahe.com/eim/chatRoom";
	
	private String filename;
	private long filesize;
	private String uploadUrl;
	private String jid;
	private String digest;
	private boolean isNeedUpload;
	private String fileid;
	private String uploader;
	
    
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
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public String getChatRoomJid() {
		return jid;
	}

	public void setChatRoomJid(String jid) {
		this.jid = jid;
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

	public String getUploader() {
		return uploader;
	}

	public void setUploader(String uploader) {
		this.uploader = uploader;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		if (this.getType().equals(Type.RESULT)) {
		} else {
			buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/chatRoom\">");
            buf.append("<applySendChatRoomShared>");
           
            // size is the decimal form of filesize, so 2048 gives size="2048". The string fields
            // are escaped for use as attributes.
            buf.append("<file name=\"" + StringUtils.escapeForXML(filename) + "\" size=\"" + String.valueOf(filesize) + "\" digest=\"" + StringUtils.escapeForXML(digest) + "\" />");
            buf.append("<chatRoom jid=\"" + StringUtils.escapeForXML(jid) + "\" />");
            
            buf.append("</applySendChatRoomShared>");
            buf.append("</jeExtension>");
		}
		return buf.toString();
	}

	
}
