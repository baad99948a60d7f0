/*
 * Carries a group dissolution event in the je:eim:org namespace. It holds the group id plus the
 * operator's jid and origin. Each value is set separately by whoever builds the event and read
 * back through the matching getter.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 群组解散通知的事件 删除群事件 <code>
 * 
 * <jeEvent xmlns="je:eim:org">
 * 	<deleteTenementEvent>
 * 		<tenement id=""/>
 * 	</deleteTenementEvent>
 * </jeEvent>
 * </code>
 * 
 */
public class DeleteTenementEvent implements PacketExtension {
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:org";

    private String tenementId;
    private String operatorJid;
    private String operatorFrom;

    public String getTenementId() {
        return tenementId;
    }

    public void setTenementId(String tenementId) {
        this.tenementId = tenementId;
    }

    public String getOperatorJid() {
        return operatorJid;
    }

    public void setOperatorJid(String operatorJid) {
        this.operatorJid = operatorJid;
    }
    
    public String getOperatorFrom() {
        return operatorFrom;
    }
    
    public void setOperatorFrom(String operatorFrom) {
        this.operatorFrom = operatorFrom;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
    	return null;
    }
    
    @Override
    public String toString() {
        // The operator origin is left out of this summary, which shows only the group id and the
        // operator jid.
        return "tenementId: " + tenementId + ", operatorJid: " + operatorJid;
    }
}
