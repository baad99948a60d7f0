/*
 * Builds the IQ that asks for the current organisation version. For non-RESULT types it sends a
 * jeExtension with an empty getOrgVersion element. The version field is held through its
 * accessors, but the request XML never includes it.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

/**
 * 组织架构获取版本号查询类
 *
 *
 */
public class OrgVersionQuery extends IQ {
	
	private String version;
	
	public OrgVersionQuery() {
	}
	
	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}
	
	
	/*
	 * (non Javadoc)
	 * 
	 * @see org.jivesoftware.smack.packet.IQ#getChildElementXML()
	 */
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		// A RESULT yields an empty string, so this class only ever serialises the request side.
		if (getType().equals(Type.RESULT)) {
		} else {
			buf.append("<jeExtension  xmlns=\"http://ejiahe.com/eim/organization\">");
			buf.append("<getOrgVersion />");
			buf.append("</jeExtension>");
		}

		return buf.toString();
	}
}
