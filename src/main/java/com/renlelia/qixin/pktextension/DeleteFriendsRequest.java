/*
 * Builds the IQ that removes friends. User ids are collected in order, then getChildElementXML
 * writes one escaped user element per id inside delFriends, in the je:eim:friend namespace, with
 * the isReturnDetail flag as an attribute. The operator value is kept on the object but is not
 * part of the generated XML.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * <jeExtension xmlns="je:eim:friend">
 * 	<delFriends>
 * 		<user jid="" />
 * 		<user jid="" />
 * 		<user jid="" />
 * 	</delFriends>
 * </jeExtension>
 */
public class DeleteFriendsRequest extends IQ {
    private List<String> mUserIdList = new ArrayList<String>();
    private String mOperator;
    /**
     * Defaults to false, so the request sends isReturnDetail="false" unless setReturnDetail is
     * called.
     */
    private boolean mIsReturnDetail = false;
    
    public void addUserId(String userId){
        mUserIdList.add(userId);
    }
    
    public void addAllUserId(List<String> userIds){
        mUserIdList.addAll(userIds);
    }
    
    public List<String> getUserIdList(){
        if(mUserIdList==null){
            return Collections.emptyList();
        }
        return mUserIdList;
    }
    
    public String getOperator() {
    	return mOperator;
    }
    
    public void setOperator(String operator) {
    	mOperator = operator;
    }
    
    public void setReturnDetail(boolean isReturnDetail) {
    	mIsReturnDetail = isReturnDetail;
    }
    
    public boolean getReturnDetail() {
    	return mIsReturnDetail;
    }
    
    public String getChildElementXML() {
        StringBuffer buf = new StringBuffer();
        buf.append("<jeExtension xmlns=\"je:eim:friend\">");
        // The boolean is appended directly, which produces the literal text true or false.
        buf.append("<delFriends isReturnDetail=\"" + mIsReturnDetail + "\">");
        for(String userId : mUserIdList){
            // Each id is escaped, so characters such as & or quotes cannot break the attribute. An
            // empty list yields an empty delFriends element.
            buf.append("<user jid=\"" + StringUtils.escapeForXML(userId) + "\" />");
        }
        buf.append("</delFriends>");
        buf.append("</jeExtension>");
        return buf.toString();
    }  
}
