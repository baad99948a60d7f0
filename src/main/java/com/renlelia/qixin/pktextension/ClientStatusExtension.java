/*
 * Packet extension that reports the client's version and login type, and always lists one feature,
 * urn:xmpp:receipts. Callers set both values and then call toXML. The tag names are public
 * constants so other code can refer to the same elements.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class ClientStatusExtension implements PacketExtension {

    // 元素名
    public static final String ELEMENT = "jeExtension";
    // 命名空间
    public static final String NAMESPACE = "http://ejiahe.com/eim/client-info";
    
    /**
     * Both values start as null and are written into toXML without escaping, so an unset value
     * appears as the text "null".
     */
    private String mVersionInfo;
    private String mLoginType;
    
    public static final String TAG_VERSION = "qxVersion";
    public static final String TAG_LOGINTYPE = "qxStatus";
    
    
    public ClientStatusExtension() {

    }
    
    // 设置版本号
    public void setVersionInfo(String version) {
        this.mVersionInfo = version;
    }
    
    // 获取版本号
    public String getVersionInfo() {
        return mVersionInfo;
    }
    
    // 设置登陆类型
    public void setClientLoginType(String type) {
        this.mLoginType = type;
    }
    
    public String getClientLoginType() {
        return mLoginType;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        
        return NAMESPACE;
    }

    public String toXML() {
        
        StringBuffer buf = new StringBuffer();
        buf.append("<" + ELEMENT + " " + "xmlns=\"" + NAMESPACE + "\">");
        // With version "2.1" and login type "1", the next two lines produce
        // <qxVersion>2.1</qxVersion><qxStatus>1</qxStatus>.
        buf.append("<" + TAG_VERSION + ">" + mVersionInfo + "</" + TAG_VERSION + ">");
        buf.append("<" + TAG_LOGINTYPE + ">" + mLoginType + "</" + TAG_LOGINTYPE + ">");
        buf.append("<features>");
        // The features block is fixed and does not depend on any field.
        buf.append("<feature>urn:xmpp:receipts</feature>");
        buf.append("</features>");
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }

}
