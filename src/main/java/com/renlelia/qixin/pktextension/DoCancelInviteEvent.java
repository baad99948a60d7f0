/*
 * Holds a group invitation cancel event in the je:eim:org namespace. It records the group, the
 * operator's jid and origin, and a separate user id. Values are set field by field and read back
 * through the getters, and toString joins all four into one line.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class DoCancelInviteEvent implements PacketExtension {
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "je:eim:org";

    private String tenementId;
    private String operatorJid;
    private String operatorFrom;
    /**
     * Kept apart from operatorJid, so the event can name one user as the operator and a different
     * user as the subject.
     */
    private String userId;

    //getters and setters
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

    public String getUserId(){
        return userId;
    }

    public void setUserId(String userId){
        this.userId=userId;
    }

    //override methods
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
        return "tenementId: "+tenementId+", operatorFrom: "+operatorFrom+", operatorJid: "+operatorJid
                +", userId: "+userId;
    }
}
