/*
 * Decides for each navigation whether the web view loads a URL itself or an external app gets it,
 * and reports each finished page's title and URL to the controller.
 */
package com.renlelia.qixin.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps http(s) navigation inside the web view and hands other schemes (tel:, mailto:, sms:, ...)
 * to the system. A finished page reports its title.
 */
public class JeWebViewClient extends WebViewClient {

    private final JeWebView mWebView;

    public JeWebViewClient(JeWebView webView) {
        mWebView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        // A null scheme, for example on a relative link, and the web schemes return false, which
        // lets WebView load the URL in place.
        if (scheme == null || scheme.equals("http") || scheme.equals("https")
                || scheme.equals("file") || scheme.equals("about") || scheme.equals("javascript")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the scheme, returning false leaves the URL to WebView itself.
            return false;
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mWebView.getJeWebViewController() != null) {
            mWebView.update(view.getTitle(), url);
        }
    }
}
