/*
 * Builds a friend-application IQ that can target several users at once, by JID, by mobile number,
 * or both. Callers fill the two lists through the setters or the add methods. Smack then calls
 * getChildElementXML, which writes one user element for each entry.
 */
package com.renlelia.qixin.pktextension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 添加好友请求，可按 jid 或手机号添加
 */
public class AddFriendsRequest extends IQ {
	private List<String> mUserIdList; 	// 好友 jid
	private List<String> mUserMobiles;
	private String mOperator;
	private boolean mIsReturnDetail = false;

	/**
	 * Keeps a reference to the caller's own list, so later changes to that list show up in the
	 * sent packet.
	 */
	public void setUserIdList(List<String> userList) {
		mUserIdList = userList;
	}
	
	/**
	 * Creates the list on first use, so adding works without calling the setter first.
	 */
	public void addUserId(String userId) {
		if (mUserIdList == null) {
			mUserIdList = new ArrayList<String>();
		}
		mUserIdList.add(userId);
	}

	/**
	 * Returns an immutable empty list instead of null when nothing has been set or added.
	 */
	public List<String> getUserIdList() {
		if (mUserIdList == null) {
			return Collections.emptyList();
		}
		return mUserIdList;
	}
	
	public void setUserMobiles(List<String> userMobiles) {
		mUserMobiles = userMobiles;
	}
	
	public void addUserMobile(String userMobile) {
		if (mUserMobiles == null) {
			mUserMobiles = new ArrayList<String>();
		}
		mUserMobiles.add(userMobile);
	}

	public List<String> getUserMobile() {
		if (mUserMobiles == null) {
			return Collections.emptyList();
		}
		return mUserMobiles;
	}

	public String getOperator() {
		return mOperator;
	}

	public void setOperator(String operator) {
		mOperator = operator;
	}

	public void setReturnDetail(boolean flag){
		mIsReturnDetail = flag;
	}
	
	public boolean getReturnDetail(){
		return mIsReturnDetail;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<jeExtension xmlns=\"je:eim:friend\">");
		// The flag is written as "true" or "false". For example, addUserId("a") then
		// addUserMobile("b") yields <apply isReturnDetail="false"><user jid="a" /><user mobile="b"
		// /></apply>, with JID entries always ahead of mobile entries.
		buf.append("<apply isReturnDetail=\"" + mIsReturnDetail + "\">");
		if(mUserIdList != null){
			for(String userId : mUserIdList){
				buf.append("<user jid=\"" + StringUtils.escapeForXML(userId) + "\" />");
			}
		}
		if(mUserMobiles != null){
			for(String userMobile : mUserMobiles){
				buf.append("<user mobile=\"" + StringUtils.escapeForXML(userMobile) + "\" />");
			}
		}
		buf.append("</apply>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
