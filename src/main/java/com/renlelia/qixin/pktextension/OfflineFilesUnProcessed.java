/*
 * Builds the IQ that asks for offline files not yet processed. For any type but RESULT,
 * getChildElementXML sends a jeExtension wrapping an empty getUnProcessedOfflineFiles element; for
 * RESULT it sends nothing. The object also holds a list of OfflineFile entries and single-file
 * fields (name, size, download URL, creation date, receiver, file id). Only the accessors read or
 * write these fields, and none of them appear in the generated XML.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.OfflineFile;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

/**
 * 未处理的离线文件查询请求
 * 
 *
 */
public class OfflineFilesUnProcessed extends IQ{
	
	/** 未处理的离线文件查询请求时的消息节 ID */
	public static final String ELEMENT = "jeExtension";
	/** 未处理的离线文件查询请求时的元素NAMESPEC */
	public static final String NAMESPACE = "http://ejiahe.com/eim/filesystem";
	   
	/**
	 * Starts empty and only grows through addOfflineFiles. The getter returns this same list, so
	 * callers can change it directly.
	 */
	private ArrayList<OfflineFile> offlineFiles = new ArrayList<OfflineFile>();
	/** 文件名称 */
	private String filename;
	/** 文件大小。*/
	private long filesize;
	/** 下载地址*/
	private String accessableURL;
	/** 文件创建时间。*/
	private String creationDate;    
	/** 接收者*/
	private String receiver;
	/**文件ID*/
	private  String fileid;
	
	
	public OfflineFilesUnProcessed(){		
	}
	
	public ArrayList<OfflineFile> getOfflineFiles() {
		return offlineFiles;
	}
	
	public void addOfflineFiles(OfflineFile message) {
		offlineFiles.add(message);
	}
	
	/**
	 * Returns the filename field, which is set through setName.
	 */
	public String getName() {
		return filename;
	}

	public void setName(String filename) {
		this.filename = filename;
	}
	
	public long getFilesize(){
		return filesize;
	}
	
	public void setFilesize(long filesize){
		this.filesize = filesize;
	}
	
	public String getAccessableURL() {
		return accessableURL;
	}

	public void setAccessableURL(String url) {
		this.accessableURL = url;
	}
	
	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	
	public String getCreationDate(){
		return creationDate;
	}
	
	public void setCreationDate(String creationDate){
		this.creationDate = creationDate;
	}
	
	/**
	 * @return the fileid
	 */
	public String getFileid() {
		return fileid;
	}

	/**
	 * @param fileid the fileid to set
	 */
	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	@Override
	public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			 // A RESULT packet yields an empty string. Every other type (GET, SET, ERROR) sends
			 // the query element.
			 if (getType().equals(Type.RESULT) ) {
			            
				} else {
					buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/filesystem\">");
					buf.append("<getUnProcessedOfflineFiles />");
		            buf.append("</jeExtension>");
				}
		        return   buf.toString();
	}

}
