/*
 * Stand-in for the old Umeng social share SDK (com.umeng.socialize), which is not served. It
 * records what the app asks to share and sends nothing.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    private boolean mToCircle;

    public UMWXHandler(Context context, String appId, String appSecret) {
        super(appId, appSecret);
    }

    /**
     * true shares to the friends' circle (WEIXIN_CIRCLE) instead of a chat.
     */
    public void setToCircle(boolean toCircle) {
        mToCircle = toCircle;
    }
}
