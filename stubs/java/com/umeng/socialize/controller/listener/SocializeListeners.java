/*
 * Stand-in for the old Umeng social share SDK (com.umeng.socialize), which is not served. It
 * records what the app asks to share and sends nothing.
 */
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SocializeListeners {

    /**
     * Told when a share ends; the stand-in reports status NOT_SENT, since it sends nothing.
     */
    public interface SnsPostListener {
        int NOT_SENT = -1;

        void onStart();

        void onComplete(SHARE_MEDIA platform, int status);
    }
}
