/*
 * Stand-in for the old Umeng social share SDK (com.umeng.socialize), which is not served. It
 * records what the app asks to share and sends nothing.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(appId, appKey);
    }
}
