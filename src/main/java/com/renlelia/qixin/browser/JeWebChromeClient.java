/*
 * Forwards WebView events to the controller reached through the wrapping JeWebView. Every callback
 * first checks that a controller is attached, and otherwise drops the event or falls back to
 * WebView's default.
 */
package com.renlelia.qixin.browser;

import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes page progress, titles, file choosers, new windows and the end of full-screen views to
 * the web view's controller.
 */
public class JeWebChromeClient extends WebChromeClient {

    private final JeWebView mWebView;

    public JeWebChromeClient(JeWebView webView) {
        mWebView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (mWebView.getJeWebViewController() != null) {
            mWebView.update(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (mWebView.getJeWebViewController() != null) {
            mWebView.update(title, view.getUrl());
        }
    }

    /**
     * File picking for pages on Android 4.1 to 4.4 (not part of the public API there).
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (mWebView.getJeWebViewController() != null) {
            mWebView.getJeWebViewController().openFileChooser(uploadMsg);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (mWebView.getJeWebViewController() == null) {
            // Returning false means the callback will not be invoked, so WebView cancels the
            // page's file request.
            return false;
        }
        mWebView.getJeWebViewController().showFileChooser(filePathCallback, fileChooserParams);
        // Returning true obliges the controller to call filePathCallback, with null if the user
        // cancels.
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (mWebView.getJeWebViewController() == null) {
            // False tells WebView that no window was created, so the page's request for a new
            // window gets nothing.
            return false;
        }
        mWebView.getJeWebViewController().onCreateView(view, resultMsg);
        // True commits the controller to hand a new WebView to resultMsg's transport and send it.
        return true;
    }

    @Override
    public void onHideCustomView() {
        if (mWebView.getJeWebViewController() != null) {
            mWebView.getJeWebViewController().onHideCustomView();
        }
    }
}
