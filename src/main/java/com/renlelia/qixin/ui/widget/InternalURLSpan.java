/*
 * Clickable text span that stores a URL and the message body it came from, and passes both to one
 * static listener when tapped.
 */
package com.renlelia.qixin.ui.widget;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * http链接支持
 */
class InternalURLSpan extends ClickableSpan {
	
	private final String mURL;
	
	/**
	 * Static, so one setListener call serves every span, including spans created earlier.
	 */
	private static CustomLinkify.OnLinkClickListener mListener;
	private final String mMsgBody;

	public InternalURLSpan(String url, String msgBody) {
		mURL = url;
		mMsgBody = msgBody;
	}

	/**
	 * 设置自定义url监听器
	 * 
	 * @param onLinkClickListener
	 */
	public static void setListener(CustomLinkify.OnLinkClickListener onLinkClickListener) {
		mListener = onLinkClickListener;
	}

	public String getMsgBody() {
		return mMsgBody;
	}
	
	public String getURL() {
		return mURL;
	}
	
	@Override
	public void onClick(View widget) {
		// With no listener set, a click does nothing.
		if (mListener != null) {
			mListener.onUrlClick(getURL(),getMsgBody());
		}
	}
	
	public void onLongClick(View widget) {
		
	}
}
