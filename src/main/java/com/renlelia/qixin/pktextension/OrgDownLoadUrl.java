package com.renlelia.qixin.pktextension;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * 通过pc化的方式获取URL 有了URL pc可以直接请求HTTP 获得部门信息
 *
 */

public class OrgDownLoadUrl extends IQ {

	private List<String> mDepartmentIdList;
	/** down_load type */
	private String mType = "all";
	/** 是否压缩 */
	private boolean mIsGzip = true;
	
	private String downloadUrl;
 
	/**
	 * @param type the mType to set
	 */
	public void setDownloadType(String type) {
		this.mType = type;
	}

	/**
	 * @return the mType
	 */
	public String getDownloadType() {
		return mType;
	}

	/**
	 * @param isGzip the mIsGzip to set
	 */
	public void setGzip(boolean isGzip) {
		this.mIsGzip = isGzip;
	}

	/**
	 * @return the mIsGzip
	 */
	public boolean isGzip() {
		return mIsGzip;
	}

	/**
	 * @return the mDepartmentIdList
	 */
	public List<String> getDepartmentIdList() {
		return mDepartmentIdList;
	}

	/**
	 * @param departmentIdList
	 *            the mDepartmentIdList to set
	 */
	public void setmDepartmentIdList(List<String> departmentIdList) {
		this.mDepartmentIdList = departmentIdList;
	}
	
	public void setDownloadUrl(String url){
		downloadUrl = url;
	}
	
	public String getDownloadUrl(){
		return downloadUrl;
	}
 

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// A RESULT instance has no child element. Every other type sends the downloadOrg3 request.
		if (getType().equals(Type.RESULT)) {

		} else {
			buf.append("<jeExtension xmlns=\"je:eim:org\">");
			// isGzip is written as the text "true" or "false".
			buf.append("<downloadOrg3 type=\"").append(mType).append("\"").append(" isGzip=\"")
					.append(isGzip()).append("\">");
			// Department children are written only for type "custom", which then needs a non-null
			// list from setmDepartmentIdList.
			if (mType.equals("custom")) {
				for (String gid : mDepartmentIdList) {
					buf.append("<department id=\"").append(gid).append("\" ").append("/>");
				}
			}
			buf.append("</downloadOrg3>").append("</jeExtension>");

		}
		return buf.toString();
	}

}
