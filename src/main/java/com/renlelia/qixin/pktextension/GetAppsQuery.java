/*
 * An IQ without a child payload: getChildElementXML returns null instead of markup.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;

public class GetAppsQuery extends IQ {

    public GetAppsQuery() {
        
    }
    
    @Override
    public String getChildElementXML() {
        
        return null;
    }
}
