/*
 * The request uses the full URL given to GlideUrl, while getCacheKey returns a copy without token
 * parameters, computed once in the constructor. stripToken is shared with GlideUrlWithToken.
 */
package com.renlelia.qixin.utils;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * A URL loaded as given, whose cache key ignores any "token" query parameter in it.
 */
public class GlideUrlNoToken extends GlideUrl {

    private final String mKeyUrl;

    public GlideUrlNoToken(String url) {
        super(url);
        mKeyUrl = stripToken(url);
    }

    /**
     * "http://h/a.png?token=T&thumbnail=middle" gives "http://h/a.png?thumbnail=middle".
     */
    static String stripToken(String url) {
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url.substring(0, q));
        char sep = '?';
        for (String param : url.substring(q + 1).split("&")) {
            // Empty pieces from "&&" or a trailing "&" are dropped, and a name that only ends in
            // token, such as "mytoken=", is kept. "a?token=T" becomes "a" with no "?".
            if (param.length() == 0 || param.startsWith("token=")) {
                continue;
            }
            sb.append(sep).append(param);
            sep = '&';
        }
        return sb.toString();
    }

    @Override
    public String getCacheKey() {
        return mKeyUrl;
    }
}
