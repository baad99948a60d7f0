/*
 * Sends at most one file, with its name and size as attributes. Answers come back into mResultMap,
 * keyed by file name.
 */
package com.renlelia.qixin.pktextension;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks jeutils whether an uploaded log file arrived whole (isLogFileExist). The reply
 * (UtilsExtensionProvider) maps each file name to "true" or "false".
 */
public class IsLogFileExistExtension extends IQ {

	private String mFileName;
	/**
	 * Kept as the text the caller gave; no numeric check is made.
	 */
	private String mFileSize;
	/**
	 * A HashMap, so the file names have no defined order.
	 */
	private final Map<String, String> mResultMap = new HashMap<String, String>();

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public void setFileSize(String fileSize) {
		mFileSize = fileSize;
	}

	public Map<String, String> getResultMap() {
		return mResultMap;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/utils\">");
		buf.append("<isLogFileExist>");
		if (mFileName != null) {
			buf.append("<file name=\"").append(StringUtils.escapeForXML(mFileName)).append("\" size=\"")
					.append(mFileSize == null ? "" : StringUtils.escapeForXML(mFileSize)).append("\"/>");
		}
		buf.append("</isLogFileExist>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
