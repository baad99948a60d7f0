package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * jeEvent extension in the public namespace. toXML returns an empty string, so it never serializes
 * any content. isConsult defaults to false.
 */
public class ConsultRespEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";

    public static final String NAMESPACE = "http://ejiahe.com/eim/public";

    private String type;

    private boolean isConsult;

    // Answerer jid
    private String answererJID;

    /**
     * These constants are ints while the type field is a String, so comparing the two needs a
     * conversion.
     */
    public static final int TYPE_CREATE = 1;

    public static final int TYPE_UPDATE = 2;

    /**
     * @return the answererJID
     */
    public String getAnswererJID() {
        return answererJID;
    }

    /**
     * @param answererJID the answererJID to set
     */
    public void setAnswererJID(String answererJID) {
        this.answererJID = answererJID;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the isConsult
     */
    public boolean isConsult() {
        return isConsult;
    }

    /**
     * @param isConsult the isConsult to set
     */
    public void setConsult(boolean isConsult) {
        this.isConsult = isConsult;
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
        StringBuilder buf = new StringBuilder();
        return buf.toString();
    }
}
