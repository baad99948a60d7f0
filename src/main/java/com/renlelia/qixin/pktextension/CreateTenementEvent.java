/*
 * Holds the tenement id, operator and sender of a tenement-creation jeEvent in the organization
 * namespace. It is a plain value holder whose toXML returns an empty string, so it contributes no
 * XML when serialized.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.PacketExtension;

public class CreateTenementEvent implements PacketExtension {

    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/organization";

    /**
     * All three fields start null and are set only through the setters.
     */
    private String mTenementId;
    private String mOperator;
    private String from;

    public CreateTenementEvent() {
    }

    public String getTenementId() {
        return mTenementId;
    }

    public void setTenementId(String id) {
        mTenementId = id;
    }

    public String getOperator() {
        return mOperator;
    }

    public void setOperator(String operator) {
        mOperator = operator;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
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
        return "";
    }
}
