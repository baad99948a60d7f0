/*
 * Carries one conference member's status change: conference serial, id and online count plus a
 * single participator's id, SIP account, call number, name, role and state, all kept as the raw
 * strings from the XML. CTIEventProvider fills these fields and also attaches a typed
 * ConfMemberInfo for the same participator. toXML rebuilds a conferenceMemberState element from
 * the string fields only.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ConfMemberInfo;

import org.jivesoftware.smack.packet.PacketExtension;

public class CTIEvent implements PacketExtension {
    
	public final static String NAMESPACE = "http://ejiahe.com/eim/cti";
    public static final String ELEMENT = "jeEvent";
    
    /**
     * Each string field below holds attribute or element text exactly as read, with no numeric
     * conversion; onlineCount stays a string too.
     */
    private String mConfSerial;
    private String mConfId;
    private String mOnlineCount;
    private String mParticipatorId;
    private String mParticipatorSip;
    private String mParticipatorCallNumber;
    private String mParticipatorName;
    private String mParticipatorRole;
    private String mParticipatorState;
    /**
     * Typed copy of the participator built by the provider (numeric id, role and status, error
     * code, phone); toXML does not write it, so it only lives in memory.
     */
    private ConfMemberInfo confMemberInfo;
    /**
     * Fields stay null until set; StringBuilder.append writes a null String as the text "null", so
     * unset fields appear that way in toXML.
     */
    public CTIEvent()
    {
    	
    }
    
    public String getConfSerial()
    {
    	return mConfSerial;
    }
    
    public void setConfSerial(String confSerial)
    {
    	this.mConfSerial = confSerial;
    }
    
    public String getConfId()
    {
    	return mConfId;
    }
    
    public void setConfId(String confId)
    {
    	this.mConfId = confId;
    }
    
    public String getOnlineCount()
    {
    	return mOnlineCount;
    }
    
    public void setOnlineCount(String onlineCount)
    {
    	this.mOnlineCount = onlineCount;
    }
    
    public String getParticipatorId()
  	{
    	return mParticipatorId;
  	}
  
  	public void setParticipatorId(String participatorId)
  	{
  		this.mParticipatorId = participatorId;
  	}
    
    public String getParticipatorSip()
    {
    	return mParticipatorSip;
    }
    
    public void setParticipatorSip(String sip)
    {
    	this.mParticipatorSip = sip;
    }
    
    public String getParticipatorCallNumber()
    {
    	return mParticipatorCallNumber;
    }
    
    public void setParticipatorCallNumber(String callNumber)
    {
    	this.mParticipatorCallNumber = callNumber;
    }
    
    public String getParticipatorName()
    {
    	return mParticipatorName;
    }
    
    public void setParticipatorName(String participatorName)
    {
    	this.mParticipatorName = participatorName;
    }
    
    public String getParticipatorRole()
    {
    	return mParticipatorRole;
    }
    
    public void setParticipatorRole(String role)
    {
    	this.mParticipatorRole = role;
    }
    
    public String getParticipatorState()
    {
    	return mParticipatorState;
    }
    
    public void setParticipatorState(String state)
    {
    	this.mParticipatorState = state;
    }
    
    public ConfMemberInfo getConfMemberInfo() {
    	return confMemberInfo;
    }
    
    public void setConfMemberInfo(ConfMemberInfo p) {
    	this.confMemberInfo=p;
    }
    
    /**
     * Returns the same element name as CTIConferenceStateEvent; only the child element differs
     * between the two.
     */
    public String getElementName()
    {
        return ELEMENT;
    }
    
    public String getNamespace() 
    {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
            buf.append("<conferenceMemberState>");
                buf.append("<serialNumber>").append(mConfSerial).append("</serialNumber>");
                buf.append("<conferenceId>").append(mConfId).append("</conferenceId>");
                buf.append("<onlineCount>").append(mOnlineCount).append("</onlineCount>");
                buf.append("<participator ");
                    buf.append("id=\"").append(mParticipatorId).append("\" ");
                    buf.append("sipAccount=\"").append(mParticipatorSip).append("\" ");
                    buf.append("callNumber=\"").append(mParticipatorCallNumber).append("\" ");
                    buf.append("name=\"").append(mParticipatorName).append("\" ");
                    buf.append("role=\"").append(mParticipatorRole).append("\" ");
                    buf.append("state=\"").append(mParticipatorState).append("\" ");
                    buf.append("/>");
            buf.append("</conferenceMemberState>");
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }
}
