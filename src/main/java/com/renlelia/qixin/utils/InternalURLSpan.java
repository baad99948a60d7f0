/*
 * Clickable text span that holds a URL and the message body it came from. A click passes both to
 * one listener stored statically through setListener. Every span shares that listener, and a click
 * does nothing while none is set.
 */
package com.renlelia.qixin.utils;

import android.text.style.ClickableSpan;
import android.view.View;

class InternalURLSpan extends ClickableSpan {
	
	/* the URL to span */
	private final String mURL;
	private final String mMsgBody;
	
	private static JeLinkify.OnLinkClickListener mListener;
	
	public InternalURLSpan( String url, String msgBody) {
		mURL = url;
		mMsgBody = msgBody;
	}
	
	public static void setListener(JeLinkify.OnLinkClickListener listener) {
        mListener = listener;
	}
	
	public String getMsgBody() {
		return mMsgBody;
	}
	
	public String getURL() {
		return mURL;
	}
	
	@Override
	public void onClick(View widget) {
		if (mListener != null) {
			mListener.onUrlClick(getURL(), getMsgBody());
		}
	}
	
	public void onLongClick(View widget) {
		
	}
}
