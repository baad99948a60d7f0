/*
 * Holds the fields of an accepted group invitation event in the je:eim:org namespace. These are
 * the group id and group name, the operator's jid and origin, an admin jid, and a name. All of
 * them are filled through setters and read back through the getters.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class DoAcceptInviteEvent implements PacketExtension {
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:org";

    private String tenementId;
    private String operatorJid;
    private String operatorFrom;
    private String adminJid;
    private String name;
    private String tenementName;

    public String getOperatorFrom(){
        return operatorFrom;
    }

    public void setOperatorFrom(String operatorFrom){
        this.operatorFrom=operatorFrom;
    }

    public String getOperatorJid(){
        return operatorJid;
    }

    public void setOperatorJid(String operatorJid){
        this.operatorJid=operatorJid;
    }

    public String getTenementId(){
        return tenementId;
    }

    public void setTenementId(String tenementId){
        this.tenementId=tenementId;
    }

    public String getAdminJid(){
        return adminJid;
    }

    public void setAdminJid(String adminJid){
        this.adminJid=adminJid;
    }
    
    public String getName(){
    	return this.name;
    }
    
    public void setName(String name){
    	this.name = name;
    }
    
    public String getTenementName() {
    	return tenementName;
    }
    
    public void setTenementName(String tenementName) {
    	this.tenementName = tenementName;
    }
    
    @Override
    public String getElementName(){
        return ELEMENT;
    }

    @Override
    public String getNamespace(){
        return NAMESPACE;
    }

    @Override
    public String toXML(){
    	return null;
    }

    @Override
    public String toString(){
        // The summary lists the group id, operator origin, operator jid and admin jid. The name
        // and tenementName fields are left out, so two events that differ only in those print the
        // same.
        return "tenementId: "+tenementId+", operatorFrom: "+operatorFrom+", operatorJid: "+operatorJid
                +", adminJid: "+adminJid;
    }
}
