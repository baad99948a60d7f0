package com.renlelia.qixin.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.ui.widget.CircleImageView;

public class GlideImageLoader {


    public static void loadAvaterImage(Context context, ImageView aIv, Drawable aDefAvaterDrawable, String aPictureUrl) {
        if (aIv instanceof CircleImageView) {
            CircleImageView civAvatar = ((CircleImageView) aIv);
            civAvatar.setCharacterview(false);
        }
        GlideUrl url = null;
        // A null or empty URL leaves url null, so Glide shows the fallback drawable.
        if (!TextUtils.isEmpty(aPictureUrl)) {
            String urlStr = JeApplication.mServerAddr.replaceUrlDomain(aPictureUrl);
            StringBuilder sb = new StringBuilder(urlStr);
            // The thumbnail parameter is appended with "?", so the URL after domain replacement
            // must not already carry a query string. For example, ".../a.png" becomes
            // ".../a.png?thumbnail=middle".
            urlStr = sb.append("?thumbnail=").append("middle").toString();
            String token = PrefUtils.getDownloadToken(context);
            url = new GlideUrlWithToken(urlStr, token);
        }

        Glide.with(context).load(url).asBitmap()
                .centerCrop()
                .placeholder(aDefAvaterDrawable)
                .error(aDefAvaterDrawable)
                .fallback(aDefAvaterDrawable)
                .into(aIv);
    }

}
