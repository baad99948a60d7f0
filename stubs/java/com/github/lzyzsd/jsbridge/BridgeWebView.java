/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which is not served: a WebView
 * with a JavaScript bridge. When a page has loaded, it defines window.WebViewJavascriptBridge
 * with callHandler(name, data, callback) and send(data, callback), then fires the document event
 * "WebViewJavascriptBridgeReady". Page calls reach the Java handler registered under the name
 * (or the default handler) through a JavascriptInterface, on the main thread; the handler's
 * answer goes back to the page's callback.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    private static final String NATIVE_NAME = "WebViewJavascriptBridgeNative";

    private static final String BRIDGE_JS = "javascript:(function(){"
            + "if(window.WebViewJavascriptBridge)return;"
            + "var cbs={},n=0;"
            + "function post(h,d,cb){var id='';if(cb){id='cb_'+(++n)+'_'+Date.now();cbs[id]=cb;}"
            + NATIVE_NAME + ".postMessage(JSON.stringify({handlerName:h||'',data:d==null?'':"
            + "(typeof d==='string'?d:JSON.stringify(d)),callbackId:id}));}"
            + "window.WebViewJavascriptBridge={"
            + "callHandler:function(h,d,cb){post(h,d,cb);},"
            + "send:function(d,cb){post('',d,cb);},"
            + "init:function(){},"
            + "_handleResponse:function(id,d){var cb=cbs[id];if(cb){delete cbs[id];cb(d);}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);})();";

    private final Map<String, BridgeHandler> mHandlers = new HashMap<String, BridgeHandler>();
    private BridgeHandler mDefaultHandler = new DefaultHandler();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final BridgeClient mBridgeClient = new BridgeClient();

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeBridge(), NATIVE_NAME);
        super.setWebViewClient(mBridgeClient);
    }

    /**
     * Another client still gets every page event; the bridge only adds its script after it.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // JsBridge replaces its own client with one set here unless that client extends
        // BridgeWebViewClient; this stub keeps its bridge client installed and only stores the new
        // one as the delegate.
        mBridgeClient.mDelegate = client;
    }

    public void setDefaultHandler(BridgeHandler handler) {
        mDefaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            mHandlers.put(handlerName, handler);
        }
    }

    private void dispatch(String message) {
        String handlerName;
        String data;
        final String callbackId;
        try {
            JSONObject json = new JSONObject(message);
            handlerName = json.optString("handlerName");
            data = json.optString("data");
            callbackId = json.optString("callbackId");
        } catch (JSONException e) {
            return;
        }
        BridgeHandler handler = handlerName.length() > 0 ? mHandlers.get(handlerName) : mDefaultHandler;
        if (handler == null) {
            return;
        }
        CallBackFunction function = new CallBackFunction() {
            @Override
            public void onCallBack(final String data) {
                if (callbackId.length() == 0) {
                    return;
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl("javascript:window.WebViewJavascriptBridge&&WebViewJavascriptBridge._handleResponse("
                                + JSONObject.quote(callbackId) + "," + JSONObject.quote(data == null ? "" : data) + ");");
                    }
                });
            }
        };
        handler.handler(data, function);
    }

    private class NativeBridge {
        @JavascriptInterface
        public void postMessage(final String message) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(message);
                }
            });
        }
    }

    /**
     * Only the four callbacks below reach the delegate; any other method the delegate overrides,
     * such as SSL or resource callbacks, is never called while it sits behind this client.
     */
    private class BridgeClient extends WebViewClient {
        WebViewClient mDelegate;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return mDelegate != null && mDelegate.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mDelegate != null) {
                mDelegate.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mDelegate != null) {
                mDelegate.onPageFinished(view, url);
            }
            // JsBridge loads its bundled script and passes messages through URL-scheme loads; this
            // stub injects an inline script that reports through a JavascriptInterface, and that
            // script returns at once if the page already has the bridge.
            view.loadUrl(BRIDGE_JS);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (mDelegate != null) {
                mDelegate.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }
}
