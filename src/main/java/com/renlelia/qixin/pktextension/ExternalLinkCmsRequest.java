/*
 * Serves as the outgoing request for a public account's news page link, and also as the object
 * into which ExternalLinkProvider writes the url. getChildElementXML always sends the fixed
 * actionKey publicAccountPushNewsPage plus the escaped public account id, in the simpleservice
 * namespace. The url is stored on the object but never written out.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * <code>
 * 	<jeExtension xmlns="http://ejiahe.com/eim/simpleservice">
 * 		<externalLinkCMS>
 * 			<actionKey>publicAccountPushNewsPage</actionKey>
 *          <publicAccountId></publicAccountId>
 * 		</externalLinkCMS>
 * 	</jeExtension>
 * 
 * <code>
 */
public class ExternalLinkCmsRequest extends IQ {
        

	private String url;
	/**
	 * Defaults to an empty string, so a request whose id was never set sends an empty
	 * publicAccountId element.
	 */
	private String publicAccountId = ""; 

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getPublicAccountId() {
		return publicAccountId;
	}

	public void setPublicAccountId(String publicAccountId) {
		this.publicAccountId = publicAccountId;
	}

	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/simpleservice\">");
		buf.append("<externalLinkCMS>");
    	buf.append("<actionKey>publicAccountPushNewsPage</actionKey>");
    	buf.append("<publicAccountId>" + StringUtils.escapeForXML(publicAccountId) + "</publicAccountId>");
		buf.append("</externalLinkCMS>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
	
}
