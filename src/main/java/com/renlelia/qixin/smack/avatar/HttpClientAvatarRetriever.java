/*
 * Downloads the image bytes from a fixed url, with a fresh HTTP client for each call, and accepts
 * only a 200 reply.
 */
package com.renlelia.qixin.smack.avatar;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches an avatar kept outside XMPP by an HTTP GET of its url.
 */
public class HttpClientAvatarRetriever implements AvatarRetriever {

    private final String mUrl;

    public HttpClientAvatarRetriever(String url) {
        mUrl = url;
    }

    @Override
    public byte[] getAvatar() throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(mUrl));
            // Any status other than 200 becomes an IOException that carries the status line, so a
            // 404 never yields bytes.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("avatar download failed: " + response.getStatusLine());
            }
            return EntityUtils.toByteArray(response.getEntity());
        } finally {
            // Runs on success and on every exception, so each call's connections are released
            // before it returns or throws.
            client.getConnectionManager().shutdown();
        }
    }
}
