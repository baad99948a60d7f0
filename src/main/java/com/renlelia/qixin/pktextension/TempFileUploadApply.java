/*
 * Builds the applyUploadTmpFile request from the file's name, size, digest, MIME type, quality
 * flag and cache type. The same object then holds the reply values: the file id, the upload URL
 * and whether an upload is still needed. Only the request fields are serialized. The reply fields
 * must be read after a reply has been applied.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Applies at jeVFS for the upload of an image, voice, file or avatar (applyUploadTmpFile, with
 * the cache type). The reply (FileSystemProvider) gives the file id and either the URL to PUT
 * the file to, or, when the server already holds a file with this digest, its download URL.
 */
public class TempFileUploadApply extends IQ {

	/**
	 * Written as the cacheType attribute. It is set through seCacheType and is 0 if never set.
	 */
	private int cacheType;
	private String name;
	private long filesize;
	private String digest;
	private String mimeType;
	private boolean highQuality;
	/**
	 * Starts true and is only changed through its setter. A caller that skips the upload must rely
	 * on a reply having set it to false.
	 */
	private boolean needUpload = true;
	/**
	 * Reply-side values; never written into the request.
	 */
	private String fileid;
	private String uploadUrl;

	public void seCacheType(int cacheType) {
		this.cacheType = cacheType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setHighQuality(boolean highQuality) {
		this.highQuality = highQuality;
	}

	public boolean isNeedUpload() {
		return needUpload;
	}

	public void setNeedUpload(boolean needUpload) {
		this.needUpload = needUpload;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/filesystem\">");
		buf.append("<applyUploadTmpFile cacheType=\"").append(cacheType).append("\">");
		// A null name is sent as an empty attribute rather than omitted, so the file element
		// always carries name and size.
		buf.append("<file name=\"").append(StringUtils.escapeForXML(name == null ? "" : name))
				.append("\" size=\"").append(filesize).append("\"");
		// Digest and MIME type are optional attributes that are dropped when null.
		if (digest != null) {
			buf.append(" digest=\"").append(StringUtils.escapeForXML(digest)).append("\"");
		}
		if (mimeType != null) {
			buf.append(" mimeType=\"").append(StringUtils.escapeForXML(mimeType)).append("\"");
		}
		buf.append(" isHighQuality=\"").append(highQuality).append("\"/>");
		buf.append("</applyUploadTmpFile>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
