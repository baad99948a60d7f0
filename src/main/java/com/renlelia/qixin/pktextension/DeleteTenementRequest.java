/*
 * Builds the IQ that asks the server to delete one group. The id given to the constructor is
 * escaped and written as the single tenement element inside deleteTenement, in the je:eim:org
 * namespace.
 */
package com.renlelia.qixin.pktextension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class DeleteTenementRequest extends IQ {

    /**
     * Fixed at construction and has no setter, so one instance always targets the same group.
     */
    private String mTenementId;
    
    public DeleteTenementRequest(String tid) {
        mTenementId = tid;
    }
    
    /*
    <jeExtension xmlns="je:eim:org">
    	<deleteTenement>
    		<tenement id=""/>
    	</deleteTenement>
    </jeExtension>
    */
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append("<jeExtension xmlns=\"je:eim:org\">");
        buf.append("<deleteTenement>");
        buf.append("<tenement id=\""+StringUtils.escapeForXML(mTenementId)+"\" />");
        buf.append("</deleteTenement>");
        buf.append("</jeExtension>");
        return buf.toString();
    }
}
