package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

/**
 * <pre>
 * 获取或设置用户禁用offlineMsg功能的请求(xep-0013)
 * getChildElementXML返回查询功能是否启用(请求报文)的xml描述。
 * 
 * 服务器关闭offlienMsg功能的返回报文如下
 * &lt;iq type="result" id="offline_msg_disable_request_519" to="192.168.2.238:5222/admin" &gt;
		&lt;query   xmlns="http://jabber.org/protocol/disco#items"
			node="http://jabber.org/protocol/offline" &gt;
		&lt;/query&gt;
	&lt;/iq&gt;
 * </pre>
 */

public class OfflineMsgDisable extends IQ {

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		 // Only non-result IQs carry the disco#items query on the offline node. The class comment
		 // shows the reply shape.
		 if (getType().equals(Type.RESULT) ) {
		           
			} else {
				buf.append("<query xmlns='http://jabber.org/protocol/disco#items' "); 
				buf.append("node='http://jabber.org/protocol/offline'/>");
	        } 
		return buf.toString();
	}

}
