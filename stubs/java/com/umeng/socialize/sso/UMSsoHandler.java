/*
 * Stand-in for the old Umeng social share SDK (com.umeng.socialize), which is not served. It
 * records what the app asks to share and sends nothing.
 */
package com.umeng.socialize.sso;

import java.util.ArrayList;
import java.util.List;

public class UMSsoHandler {

    private static final List<UMSsoHandler> sRegistered = new ArrayList<UMSsoHandler>();

    private final String mAppId;
    private final String mAppKey;
    private String mTargetUrl;

    protected UMSsoHandler(String appId, String appKey) {
        mAppId = appId;
        mAppKey = appKey;
    }

    public void setTargetUrl(String url) {
        mTargetUrl = url;
    }

    /**
     * Registers the platform; a later handler of the same class replaces an earlier one.
     */
    public void addToSocialSDK() {
        synchronized (sRegistered) {
            for (int i = sRegistered.size() - 1; i >= 0; i--) {
                if (sRegistered.get(i).getClass() == getClass()) {
                    sRegistered.remove(i);
                }
            }
            sRegistered.add(this);
        }
    }
}
