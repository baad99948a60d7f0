/*
 * An app-namespace IQ whose query body is always the same fixed getAllAppInfos element. The
 * AppAgent list holds entries added through addApp and is never written into the markup.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.AppAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class GetAllAppsRequest extends IQ {

    List<AppAgent> list = new ArrayList<AppAgent>();
    
    public GetAllAppsRequest() {
        
    }
    
    public List<AppAgent> getAppList() {
        // Returns the live list, so entries added later show up through references returned
        // earlier.
        return (list == null ? Collections.<AppAgent>emptyList() : list);
    }
    
    public void addApp(AppAgent app) {
        if (list == null) {
            list = new ArrayList<AppAgent>();
        }
        list.add(app);
    }
    
    @Override
    public String getChildElementXML() {
        
        StringBuffer buf = new StringBuffer();
        buf.append("<jeExtension xmlns=\"je:eim:app\">");
        buf.append("<getAllAppInfos />");
        buf.append("</jeExtension>");
        return buf.toString();
    }
    
}
