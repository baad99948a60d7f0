/*
 * Builds the IQ that asks the server for offline files. For every type except RESULT, the child is
 * a jeExtension holding an empty searchOfflineFiles element. A RESULT packet yields an empty child
 * string. Parsed files can be collected with addOfflineFiles and read back with getOfflineFiles.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.OfflineFile;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

/**
 * 离线文件查询请求
 *
 */
public class OfflineFilesQuery extends IQ{
	
	/** 离线文件查询请求时的消息节 ID */
	public static final String ELEMENT = "jeExtension"; 
    
	/** 离线文件查询请求时的命名空间 */
	public static final String NAMESPACE = "http://ejiahe.com/eim/filesystem";
	
	int totalCount;
	ArrayList<OfflineFile> offlineFiles = new ArrayList<OfflineFile>();
	
	public OfflineFilesQuery(){
	}
	
	public ArrayList<OfflineFile> getOfflineFiles() {
		return offlineFiles;
	}
	
	public void addOfflineFiles(OfflineFile message) {
		offlineFiles.add(message);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		
		// The RESULT branch appends nothing, so the method returns "" and the packet carries no
		// child element.
		if (getType().equals(Type.RESULT)) {
		} else {
			buf.append("<jeExtension xmlns='http://ejiahe.com/eim/filesystem' >");
			buf.append("<searchOfflineFiles />");
			buf.append("</jeExtension>");
		}		
		return buf.toString();
	}
	
}
