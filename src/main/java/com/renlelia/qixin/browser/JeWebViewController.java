/*
 * A callback interface that takes over the work a JeWebView delegates. In the shown code the view
 * calls updateProgress and updateTitle, and calls onHandleMessage with each bridge message's
 * parsed map, its action name and the callback used to answer the page. Hooks for file choosing,
 * new windows and hiding custom views are also declared.
 */
package com.renlelia.qixin.browser;

import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.util.Map;

public interface JeWebViewController {

    void updateProgress(int progress);

    void updateTitle(String title);

    void openFileChooser(ValueCallback<Uri> uploadMsg);

    void showFileChooser(ValueCallback<Uri[]> filePathCallback,
                         WebChromeClient.FileChooserParams fileChooserParams);

    void onCreateView(WebView view, Message resultMsg);

    boolean onHideCustomView();

    void onHandleMessage(Map<String, String> params, String action, CallBackFunction function);
}
