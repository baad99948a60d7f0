/*
 * Stand-in for the old Umeng social share SDK (com.umeng.socialize), which is not served. It
 * records what the app asks to share and sends nothing.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    private boolean mShowToast = true;
    private UMSsoHandler mSsoHandler;

    public void closeToast() {
        mShowToast = false;
    }

    public void setSsoHandler(UMSsoHandler handler) {
        mSsoHandler = handler;
        if (handler != null) {
            handler.addToSocialSDK();
        }
    }
}
