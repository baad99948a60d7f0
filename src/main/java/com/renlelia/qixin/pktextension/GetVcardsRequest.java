/*
 * Holds two independent lookups, one by jid and one by key, each mapped to an optional version.
 * Both are written as user elements inside a single getVCard. appendVersion closes every user
 * element and adds the version attribute only when one is known. The vCards parsed from the reply
 * are collected in mVcardList on this same instance.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Vcard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks jeorganization for vCards (getVCard in je:eim:org): by jid with the locally known version,
 * or by key (a phone number or name). NewOrgProvider fills the vCards of the reply.
 */
public class GetVcardsRequest extends IQ {

	/**
	 * Insertion-ordered, so users go out in the order they were added. Adding the same jid again
	 * keeps its place but replaces its version.
	 */
	private final Map<String, String> mJidMap = new LinkedHashMap<String, String>();
	private final Map<String, String> mKeyMap = new LinkedHashMap<String, String>();
	private final List<Vcard> mVcardList = new ArrayList<Vcard>();
	/**
	 * Always written, as withDn="true" or withDn="false", and never omitted.
	 */
	private boolean mWithDN = false;

	/** Asks for the vCard of jid when the server's version differs from version. */
	public void addJid(String jid, String version) {
		mJidMap.put(jid, version);
	}

	/** Asks for the vCards found by key; value is the locally known version, if any. */
	public void addKey(String key, String value) {
		mKeyMap.put(key, value);
	}

	public Map<String, String> getJidMap() {
		return mJidMap;
	}

	public void setWithDN(boolean withDN) {
		mWithDN = withDN;
	}

	public void addVcard(Vcard vcard) {
		mVcardList.add(vcard);
	}

	public List<Vcard> getVcardList() {
		return mVcardList;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"je:eim:org\">");
		buf.append("<getVCard withDn=\"").append(mWithDN).append("\">");
		// All jid entries are written before all key entries, whatever order the add calls were
		// made in.
		for (Map.Entry<String, String> entry : mJidMap.entrySet()) {
			buf.append("<user jid=\"").append(StringUtils.escapeForXML(entry.getKey())).append("\"");
			appendVersion(buf, entry.getValue());
		}
		for (Map.Entry<String, String> entry : mKeyMap.entrySet()) {
			buf.append("<user key=\"").append(StringUtils.escapeForXML(entry.getKey())).append("\"");
			appendVersion(buf, entry.getValue());
		}
		buf.append("</getVCard>");
		buf.append("</jeExtension>");
		return buf.toString();
	}

	/**
	 * Must be called right after the opening of a user element, because it writes the closing
	 * "/>". For example, jid a@b with version 3 gives "<user jid=\"a@b\" version=\"3\"/>", and
	 * with a null version gives "<user jid=\"a@b\"/>".
	 */
	private static void appendVersion(StringBuilder buf, String version) {
		if (version != null) {
			buf.append(" version=\"").append(StringUtils.escapeForXML(version)).append("\"");
		}
		buf.append("/>");
	}
}
