package com.renlelia.qixin.pktextension;

import java.util.List;

/**
 * Inherits the download URL field of OrgDownLoadUrl, which OrgDigestProvider fills from the reply.
 */
public class OrgDigestIQ extends OrgDownLoadUrl{

	
	/**非必选，如果Csv:Attribute 传入类型为“custom” 那么这个选项就是必须的*/
	private List<String> departList;
	

	public List<String> getDepartList() {
		return departList;
	}

	public void setDepartList(List<String> mList) {
		this.departList = mList;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension ");
		buf.append(" xmlns='http://ejiahe.com/eim/organization'> ");
		// An empty list opens with type 'default', a non-empty one with type 'custom'. A non-empty list only adds one department
		// element per id.
		if (departList == null || departList.size() == 0) {
			buf.append("<downloadOrgDigestCsv type='default'>");
		} else {
			buf.append("<downloadOrgDigestCsv type='custom'>");
			for (String item : departList) {
				buf.append("<department id='"+item+"' />");
			}
		}
		buf.append("</downloadOrgDigestCsv>");
		buf.append("</jeExtension>");

		return buf.toString();
	}
	
	 
	
}
