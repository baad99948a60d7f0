/*
 * Builds a readApps request in the je:eim:app namespace, listing app IDs as agentId attributes.
 * addAppId appends one ID at a time, and duplicates are kept.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ReadAppsRequest extends IQ {
    
    private List<String> mAppIds = new ArrayList<String>();
    
    public void addAppId(String appId) {
        // Recreates the list if it has become null before appending.
        if (mAppIds == null) {
            mAppIds = new ArrayList<String>();
        }
        mAppIds.add(appId);
    }
    
    @Override
    public String getChildElementXML() {
        
        String str = "";
        // With no IDs the child XML is the empty string, so no jeExtension element is written.
        // Example: IDs 1 and 2 produce two app elements.
        if (mAppIds != null && !mAppIds.isEmpty()) {
            StringBuffer buf = new StringBuffer();
            buf.append("<jeExtension xmlns=\"je:eim:app\">");
            buf.append("<readApps>");
            for (String appId : mAppIds) {
                buf.append("<app agentId=\"").append(appId).append("\" />");
            }
            buf.append("</readApps>");
            buf.append("</jeExtension>");
            str = buf.toString();
        }
        
        return str;
    }
}
