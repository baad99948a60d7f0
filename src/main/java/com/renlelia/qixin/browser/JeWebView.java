/*
 * A WebView built on the JsBridge library that turns JavaScript on, installs its own view client,
 * chrome client and download listener, and registers one bridge handler for each action name in
 * JsFunction. Each handler parses the page's JSON payload into a string map and passes it to the
 * JeWebViewController set through setJeWebViewController, together with the action name and the
 * reply callback. All native behaviour therefore lives in that controller. The progress and title
 * update methods also forward to the controller, the title only while no custom title flag is set.
 * A controller must be set before the page sends bridge messages or updates arrive, since none of
 * these paths checks for null.
 */
package com.renlelia.qixin.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.util.Map;

public class JeWebView extends BridgeWebView {

    private static final String TAG = JeWebView.class.getSimpleName();
    /**
     * Kept so the download listeners built in the constructors and in initWebView get the same
     * context.
     */
    private Context mContext;

    private JeWebChromeClient webChromeClient;
    private JeWebViewClient webViewClient;
    private JeDownloadListener downloadListener;

    private JeWebViewController webviewController = null;
    /**
     * When true, update(String, String) drops page titles, so a title shown by other means is not
     * replaced; it is set only through setCustomTitleFlag.
     */
    private boolean issCustomTitle;

    /**
     * Public and written only through setAction; nothing in this class reads it.
     */
    public int mAction;

    public JeWebView(Context context) {
        super(context);

        mContext = context;
        // All three constructors run the same sequence: build the clients around this view, then
        // call initWebView, initWebSettings and initHandler. The clients must exist first, or
        // initWebView would install null.
        webViewClient = new JeWebViewClient(this);
        webChromeClient = new JeWebChromeClient(this);
        downloadListener = new JeDownloadListener(mContext);
        initWebView();
        initWebSettings();
        initHandler();
    }

    public JeWebView(Context context, AttributeSet attrs){
        super(context,attrs);
        mContext = context;
        webViewClient = new JeWebViewClient(this);// 回调监听
        webChromeClient = new JeWebChromeClient(this);
        downloadListener = new JeDownloadListener(mContext);
        initWebView();
        initWebSettings();
        initHandler();

    }

    public JeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        webViewClient = new JeWebViewClient(this);// 回调监听
        webChromeClient = new JeWebChromeClient(this);
        downloadListener = new JeDownloadListener(mContext);
        initWebView();
        initWebSettings();
        initHandler();
    }

    /**
     * Installs DefaultHandler for messages the page sends without a handler name, then one
     * BridgeHandler per JsFunction name. Each payload is parsed as a flat JSON object of string
     * values; for example {"callNumber":"12345"} gives a map whose callNumber key holds "12345".
     * The CallBackFunction is handed on untouched, so only the controller can answer the page.
     */
    private void initHandler() {
        setDefaultHandler(new DefaultHandler());
        registerHandler(JsFunction.MAKE_CALL, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                Log.i(TAG, "makeCallToNumber:" + data);
                Log.i(TAG, "makeCallToNumber:" + params.get(JsFunction.PARAM_CALL_NUMBER));
                getJeWebViewController().onHandleMessage(params, JsFunction.MAKE_CALL, function);
            }

        });

        registerHandler(JsFunction.SEND_SMS, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                Log.i(TAG, "sendSmsToNumber:" + data);
                // Logs the callNumber key, the same key the call handler reads, next to the raw
                // payload.
                Log.i(TAG, "sendSmsToNumber:" + params.get(JsFunction.PARAM_CALL_NUMBER));
                getJeWebViewController().onHandleMessage(params, JsFunction.SEND_SMS,function);
            }

        });

        registerHandler(JsFunction.OPEN_CAMERA, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openCamera:" + data);
                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                getJeWebViewController().onHandleMessage(params, JsFunction.OPEN_CAMERA,function);
            }

        });
        registerHandler(JsFunction.OPEN_ALBUM, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                getJeWebViewController().onHandleMessage(params, JsFunction.OPEN_ALBUM, function);
            }

        });
        registerHandler(JsFunction.OPEN_VIDEO, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openVideo:" + data);
                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                getJeWebViewController().onHandleMessage(params, JsFunction.OPEN_VIDEO, function);
            }

        });
        registerHandler(JsFunction.EXIT_WEBAPP, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "exitWebApp:" + data);
                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                getJeWebViewController().onHandleMessage(params, JsFunction.EXIT_WEBAPP, function);
            }

        });
        registerHandler(JsFunction.SHOW_BAR, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "showBar:" + data);
                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                getJeWebViewController().onHandleMessage(params, JsFunction.SHOW_BAR, function);
            }

        });
        registerHandler(JsFunction.SET_BAR_COLOR, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "setBarColor:" + data);
                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                getJeWebViewController().onHandleMessage(params, JsFunction.SET_BAR_COLOR, function);
            }

        });
        registerHandler(JsFunction.SET_WEB_TITLE, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "setWebTitle:" + data);
                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                getJeWebViewController().onHandleMessage(params, JsFunction.SET_WEB_TITLE, function);
            }

        });
        // mainbarRe and mainbar messages are accepted but never reach the controller and get no
        // reply; mainbar is only logged.
        registerHandler(JsFunction.MAIN_BAR_RE, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });
        registerHandler(JsFunction.MAIN_BAR, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "mainbar:" + data);

            }

        });
        registerHandler(JsFunction.OPEN_CONTACT, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openContact:" + data);
                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                getJeWebViewController().onHandleMessage(params, JsFunction.OPEN_CONTACT, function);

            }

        });
        registerHandler(JsFunction.OPEN_CONTACT_ITEM, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openContactItem:" + data);
                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                getJeWebViewController().onHandleMessage(params, JsFunction.OPEN_CONTACT_ITEM, function);
            }

        });
        registerHandler(JsFunction.OPEN_DATE, new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "openDate:" + data);
                Map<String, String> params = JSON.parseObject(data, new TypeReference<Map<String, String>>(){});
                getJeWebViewController().onHandleMessage(params, JsFunction.OPEN_DATE, function);
            }

        });
    }

    /**
     * Returns null until setJeWebViewController has been called.
     */
    public JeWebViewController getJeWebViewController() {
        return webviewController;
    }

    public void setJeWebViewController(JeWebViewController browserController) {
        webviewController = browserController;
    }

    /**
     * mark custom title
     *
     * @param flag
     */
    public void setCustomTitleFlag(boolean flag) {
        issCustomTitle = flag;
    }

    /**
     * mark action for mainbar action
     *
     * @param action
     */
    public void setAction(int action) {
        mAction = action;
    }

    /**
     * The first setDownloadListener call is replaced by the last one, so the listener in effect is
     * the downloadListener field built in the constructor.
     */
    private synchronized void initWebView(){
        setDownloadListener(new JeDownloadListener(mContext));
        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);
        setDownloadListener(downloadListener);
    }

    private synchronized void initWebSettings() {
        // JavaScript must be on for JsBridge messages to run at all. Wide viewport together with
        // overview mode lays a page out at its viewport width and then zooms out to fit the
        // screen.
        WebSettings webSettings = getSettings();
        //设置是否支持JavaSscript
        webSettings.setJavaScriptEnabled(true);
        // Lets script call window.open without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置是否开启网页数据缓存存储
        webSettings.setDomStorageEnabled(true);
        //自适应分辨率
        webSettings.setUseWideViewPort(true);
        //自适应分辨率
        webSettings.setLoadWithOverviewMode(true);
    }

    /**
     * Update progress
     *
     * @param progress
     */
    public synchronized void update(int progress) {
        // Forwards the value unchanged; with no controller set, this throws a
        // NullPointerException.
        webviewController
                .updateProgress(progress);
    }

    /**
     * Update title unless a custom title is set
     */
    public synchronized void update(String title, String url) {
        // Page titles are dropped while the custom flag is set, so the controller's current title
        // is not replaced through this path.
        if (!issCustomTitle) {
            webviewController.updateTitle(title);
        }
    }

    /**
     * Stops loading and pauses before clearing history and detaching child views. super.destroy
     * comes last because the WebView must not be used once destroyed. Hiding it first keeps the
     * half-torn-down view off screen.
     */
    public synchronized void destroy() {
        stopLoading();
        onPause();
        clearHistory();
        setVisibility(View.GONE);
        removeAllViews();
        destroyDrawingCache();
        super.destroy();
    }

}
