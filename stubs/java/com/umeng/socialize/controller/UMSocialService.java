/*
 * Stand-in for the old Umeng social share SDK (com.umeng.socialize), which is not served. It
 * records what the app asks to share and sends nothing.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UMSocialService {

    /**
     * One share the app asked for.
     */
    public static class Post {
        public final SHARE_MEDIA platform;
        public final String content;
        public final BaseShareContent media;

        Post(SHARE_MEDIA platform, String content, BaseShareContent media) {
            this.platform = platform;
            this.content = content;
            this.media = media;
        }
    }

    private final String mDescriptor;
    private final SocializeConfig mConfig = new SocializeConfig();
    private final List<Post> mPosts = new ArrayList<Post>();
    private String mShareContent;
    private BaseShareContent mShareMedia;

    UMSocialService(String descriptor) {
        mDescriptor = descriptor;
    }

    public SocializeConfig getConfig() {
        return mConfig;
    }

    public void setShareContent(String content) {
        mShareContent = content;
        mShareMedia = null;
    }

    public void setShareMedia(BaseShareContent media) {
        mShareMedia = media;
    }

    /**
     * Records the share with the content or media set last. Nothing is sent.
     */
    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        String content = mShareMedia != null ? mShareMedia.getShareContent() : mShareContent;
        synchronized (mPosts) {
            mPosts.add(new Post(platform, content, mShareMedia));
        }
        Log.i("UMSocialService", mDescriptor + ": share to " + platform + " recorded, not sent: " + content);
        if (listener != null) {
            listener.onStart();
            // Both listener calls happen at once on the caller's thread; Umeng calls onComplete
            // only after the platform answers, with 200 on success.
            listener.onComplete(platform, SocializeListeners.SnsPostListener.NOT_SENT);
        }
    }

    public List<Post> getPosts() {
        synchronized (mPosts) {
            return Collections.unmodifiableList(new ArrayList<Post>(mPosts));
        }
    }
}
