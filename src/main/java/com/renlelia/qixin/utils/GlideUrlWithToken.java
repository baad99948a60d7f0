/*
 * The token is appended to the URL for the request, but the cache key is built from the URL before
 * that, through GlideUrlNoToken.stripToken. Any token already in the URL is therefore left out of
 * the key as well.
 */
package com.renlelia.qixin.utils;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * A download URL that carries the download token as its "token" query parameter. The cache key
 * leaves the token out, so a renewed token still finds the cached image.
 */
public class GlideUrlWithToken extends GlideUrl {

    private final String mKeyUrl;

    public GlideUrlWithToken(String url, String token) {
        super(addToken(url, token));
        mKeyUrl = GlideUrlNoToken.stripToken(url);
    }

    private static String addToken(String url, String token) {
        // An empty token, or a URL that already has a token parameter, is used unchanged;
        // "h/a.png?x=1" with token T becomes "h/a.png?x=1&token=T".
        if (TextUtils.isEmpty(token) || url.matches(".*[?&]token=.*")) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "token=" + token;
    }

    @Override
    public String getCacheKey() {
        return mKeyUrl;
    }
}
