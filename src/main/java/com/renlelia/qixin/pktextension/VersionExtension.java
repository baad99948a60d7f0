package com.renlelia.qixin.pktextension;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

/**
 * Serves two roles: as a request it asks the version namespace for the latest android client, and
 * as a reply it holds what VersionExtensionProvider parses out (download URL, version, update type
 * and update item texts). A non-RESULT instance writes the queryVersion request, and a RESULT
 * instance writes nothing.
 */
public class VersionExtension extends IQ{
	
	public static final String NAMESPACE = "http://ejiahe.com/eim/version";
	public static final String ELEMENT = "jeExtension";
	
	private String downloadUrl;
	private String version;
	private String updateType;
	private ArrayList<String> updateItems;
	
	public VersionExtension() {
		// Created here, so the list is never null; addUpdateItem appends to it in order and
		// clearUpdateItem empties it.
		updateItems = new ArrayList<String>();
	}
	
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
	
	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public ArrayList<String> getUpdateItems() {
		return updateItems;
	}

	public void addUpdateItem(String updateItem) {
		this.updateItems.add(updateItem);
	}
	
	public void clearUpdateItem(){
		this.updateItems.clear();
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// Parsed replies have RESULT type and serialize to an empty child element.
		if (getType().equals(IQ.Type.RESULT)){
			
		}
		else {
			buf.append("<jeExtension xmlns=\"").append(NAMESPACE).append("\">")
			.append("<queryVersion type=\"android\" />")
			.append("</jeExtension>");
		}
		
		return buf.toString();
	}
	
}
