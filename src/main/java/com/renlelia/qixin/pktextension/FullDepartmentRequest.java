/*
 * Asks for a user's full department list under the je:eim:org namespace and also holds the
 * department strings that a reply carries.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class FullDepartmentRequest extends IQ {
    
    private String mJid;
    
    private String mTid;
    
    private List<String> mDeparts;
    
    public FullDepartmentRequest() {
    }
    
    public FullDepartmentRequest(String tid, String jid) {
        this.mTid = tid;
        this.mJid = jid;
    }
    
    public List<String> getDeparts() {
        // Returns an immutable empty list until addDeparts is first called, and after that the
        // live list.
        return (mDeparts == null ? Collections.<String>emptyList() : mDeparts);
    }
    
    public void addDeparts(String departmentStr) {
        if (mDeparts == null) {
            mDeparts = new ArrayList<String>();
        }
        mDeparts.add(departmentStr);
    }
    
    @Override
    public String getChildElementXML() {
        
        // For a result holding departments a and b, this returns getFullDepartment[a, b], the
        // List.toString form.
        if (getType() == IQ.Type.RESULT) {
            
            return "getFullDepartment" + mDeparts.toString();
        } else {
        
            StringBuffer buf = new StringBuffer();
            buf.append("<jeExtension xmlns=\"je:eim:org\">");
            buf.append("<getFullDepartment>");
            // TextUtils.isEmpty treats null and "" alike, so an unset jid or tid drops its
            // element; with both unset the body is just <getFullDepartment></getFullDepartment>.
            if (!TextUtils.isEmpty(mJid)) {
                buf.append("<user jid=\"" + mJid + "\"/>");
            }
            if (!TextUtils.isEmpty(mTid)) {
                buf.append("<tenement id=\"" + mTid + "\"/>");
            }
            
            buf.append("</getFullDepartment>");
            buf.append("</jeExtension>");
            return buf.toString();
        }
    }
}
