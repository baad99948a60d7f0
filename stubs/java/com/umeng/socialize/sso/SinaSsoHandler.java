/*
 * Stand-in for the old Umeng social share SDK (com.umeng.socialize), which is not served. It
 * records what the app asks to share and sends nothing.
 */
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {

    public SinaSsoHandler() {
        super(null, null);
    }
}
