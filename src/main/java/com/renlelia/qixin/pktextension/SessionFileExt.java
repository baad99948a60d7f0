/*
 * Represents one file item of a rich message. The object is filled field by field and serialized
 * as an x element wrapping a single typed item. The id, name, download URL and digest are optional
 * and escaped. The size is always present.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * File item of a rich message (x in je:x:richMsg, item type "sessionFile"): a file already on
 * the file server, filled by RichMessageProvider and sent to public accounts by OfflineTransfer.
 */
public class SessionFileExt implements PacketExtension {

	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "je:x:richMsg";

	/**
	 * Defaults to "sessionFile", but setType can replace it. The value goes into the type
	 * attribute without escaping, so it must not contain quotes or angle brackets.
	 */
	private String type = "sessionFile";
	private String id;
	private String name;
	/**
	 * A long that defaults to 0, so an unset size is still sent as <size>0</size>.
	 */
	private long fileSize;
	private String downloadURL;
	/**
	 * Write-only here: there is no getter, and it is used only by toXML.
	 */
	private String digest;

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public void setDigest(String digest) {
		this.digest = digest;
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
		StringBuilder buf = new StringBuilder();
		// The type attribute selects how the item is read. SessionImageExt produces the same
		// layout and differs only in the default type.
		buf.append("<x xmlns=\"").append(NAMESPACE).append("\"><item type=\"").append(type).append("\">");
		if (id != null) {
			buf.append("<id>").append(StringUtils.escapeForXML(id)).append("</id>");
		}
		if (name != null) {
			buf.append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
		}
		// Always written, unlike the string fields, which are skipped when null.
		buf.append("<size>").append(fileSize).append("</size>");
		if (downloadURL != null) {
			buf.append("<downloadURL>").append(StringUtils.escapeForXML(downloadURL)).append("</downloadURL>");
		}
		if (digest != null) {
			// For example, id "f1", name "a.txt" and size 12 with no URL or digest gives <x
			// xmlns="je:x:richMsg"><item
			// type="sessionFile"><id>f1</id><name>a.txt</name><size>12</size></item></x>.
			buf.append("<digest>").append(StringUtils.escapeForXML(digest)).append("</digest>");
		}
		buf.append("</item></x>");
		return buf.toString();
	}
}
