/*
 * Holds a conference's serial number, id and integer state, and writes them back as a
 * conferenceState element inside a jeEvent wrapper. CTIEventProvider creates and fills it when an
 * incoming extension's first child is conferenceState.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class CTIConferenceStateEvent implements PacketExtension {
    
	/**
	 * Same element and namespace as CTIEvent, so the two share one wrapper and are told apart only
	 * by the child element.
	 */
	public final static String NAMESPACE = "http://ejiahe.com/eim/cti";
    public static final String ELEMENT = "jeEvent";
    
    private String mConfSerial;
    private String mConfId;
    /**
     * Stays 0 until setConfState is called; the provider sets it only when a state element with
     * text is present.
     */
    private int mConfState;
    
    /**
     * Strings start empty so that toXML writes empty elements rather than the text "null" when a
     * field was never set.
     */
    public CTIConferenceStateEvent()
    {
    	mConfSerial = "";
    	mConfId = "";
    }
    
    public String getElementName()
    {
        return ELEMENT;
    }
    
    public String getNamespace() 
    {
        return NAMESPACE;
    }
    
    public String getConfSerial()
    {
    	return mConfSerial;
    }
    
    public void setConfSerial(String confSerial)
    {
    	mConfSerial = confSerial;
    }
    
    public String getConfId()
    {
    	return mConfId;
    }
    
    public void setConfId(String confId)
    {
    	mConfId = confId;
    }
    
    public int getConfState()
    {
    	return mConfState;
    }
    
    public void setConfState(int state)
    {
    	mConfState=state;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
            buf.append("<conferenceState>");
                buf.append("<serialNumber>").append(mConfSerial).append("</serialNumber>");
                buf.append("<conferenceId>").append(mConfId).append("</conferenceId>");
                buf.append("<state>").append(mConfState).append("</state>");
            buf.append("</conferenceState>");
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }
}
