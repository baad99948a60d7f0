/*
 * Carries an image, voice or file message as an extension that can be attached to outgoing chat
 * packets and filled from incoming ones. The setters hold the values, and toXML writes them back
 * as child elements of x. Text fields are written only when non-null and are XML-escaped. The
 * numeric and boolean fields are always written, so an unset one appears as 0 or false.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Image, voice or file sent as a chat message (x in non-textmessage-temp:x:non-textmessage):
 * mimeType 1 image, 2 voice; addr is the file's download address. Parsed by
 * NonTextMessageProvider.
 */
public class NonTextMessageExt implements PacketExtension {

	/**
	 * toXML hardcodes the same "x" element name, so changing this constant alone would not change
	 * the serialized element.
	 */
	public static final String ELEMENT = "x";
	public static final String NAMESPACE = "non-textmessage-temp:x:non-textmessage";

	private String id;
	private String name;
	private int mimeType;
	/**
	 * Serialized under the element name addr, not srcUrl.
	 */
	private String srcUrl;
	/**
	 * Serialized as smallAddr and omitted when null.
	 */
	private String smallUrl;
	private long voiceLength;
	private long fileLength;
	private boolean highQuality;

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

	public int getMimeType() {
		return mimeType;
	}

	public void setMimeType(int mimeType) {
		this.mimeType = mimeType;
	}

	public String getSrcUrl() {
		return srcUrl;
	}

	public void setSrcUrl(String srcUrl) {
		this.srcUrl = srcUrl;
	}

	public void setSmallUrl(String smallUrl) {
		this.smallUrl = smallUrl;
	}

	public long getVoiceLength() {
		return voiceLength;
	}

	public void setVoiceLength(long voiceLength) {
		this.voiceLength = voiceLength;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public boolean isHighQuality() {
		return highQuality;
	}

	/**
	 * Takes a boxed Boolean so a missing value can be passed straight in. Null maps to false
	 * instead of throwing on unboxing.
	 */
	public void setHighQuality(Boolean highQuality) {
		this.highQuality = highQuality != null && highQuality;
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
		// Builds the element in a fixed order: id, name, mimeType, addr, smallAddr, voiceLength,
		// fileLength, isHighQuality. For example, id "a&b" and mimeType 1 with nothing else set
		// gives <x
		// ...><id>a&amp;b</id><mimeType>1</mimeType><voiceLength>0</voiceLength><fileLength>0</fileLength><isHighQuality>false</isHighQuality></x>.
		StringBuilder buf = new StringBuilder();
		buf.append("<x xmlns=\"").append(NAMESPACE).append("\">");
		if (id != null) {
			buf.append("<id>").append(StringUtils.escapeForXML(id)).append("</id>");
		}
		if (name != null) {
			buf.append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
		}
		buf.append("<mimeType>").append(mimeType).append("</mimeType>");
		if (srcUrl != null) {
			buf.append("<addr>").append(StringUtils.escapeForXML(srcUrl)).append("</addr>");
		}
		if (smallUrl != null) {
			buf.append("<smallAddr>").append(StringUtils.escapeForXML(smallUrl)).append("</smallAddr>");
		}
		buf.append("<voiceLength>").append(voiceLength).append("</voiceLength>");
		buf.append("<fileLength>").append(fileLength).append("</fileLength>");
		buf.append("<isHighQuality>").append(highQuality).append("</isHighQuality>");
		buf.append("</x>");
		return buf.toString();
	}
}
