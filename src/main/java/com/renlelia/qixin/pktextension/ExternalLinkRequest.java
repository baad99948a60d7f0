/*
 * Sends an IQ whose child is an empty externalLink element inside a jeExtension of the
 * simpleservice namespace. The url field is never written into the request's XML.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks for an external link (externalLink in the simpleservice namespace); ExternalLinkProvider
 * reads the url of the reply.
 */
public class ExternalLinkRequest extends IQ {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getChildElementXML() {
		return "<jeExtension xmlns=\"http://ejiahe.com/eim/simpleservice\"><externalLink/></jeExtension>";
	}
}
