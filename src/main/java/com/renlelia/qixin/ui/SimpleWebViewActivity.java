/*
 * Hosts a JeWebView for the "url" extra under a custom action-bar header that holds a close
 * button, a title and an overflow menu. The activity is the web view's controller: the view pushes
 * title and progress updates here and forwards bridge messages to onHandleMessage. Those messages
 * can show or hide the bar, retitle it, recolour it, or open another page. The overflow menu's
 * share, copy-link and open-in-browser actions all use the web view's current URL. initViews must
 * run before initActionBar, because initActionBar calls setCustomTitleFlag on mWebView.
 */
package com.renlelia.qixin.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.browser.JeWebView;
import com.renlelia.qixin.browser.JeWebViewController;
import com.renlelia.qixin.ui.dialog.PhotoMenuPopupWindow;
import com.renlelia.qixin.utils.ShareMsgUtils;

import java.util.Map;

public class SimpleWebViewActivity extends JeActivity implements JeWebViewController,PhotoMenuPopupWindow.PhotoMenuClickListener {
    public static final String TAG = SimpleWebViewActivity.class.getSimpleName();
    private String mTitle;
    private String mUrl;
    private JeWebView mWebView;
    private TextView mHeadTitleText;
    private ImageView mShareLayout;
    private ProgressBar mProgressBar;
    private PhotoMenuPopupWindow menuWindow;
    private View mHeadView;
    /**
     * Defaults to 1; only action 1 lets the back key step through web history.
     */
    private int mAction;
    private boolean mIsShare = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mUrl = getIntent().getStringExtra("url");
        // Missing extras fall back to action 1 and a visible share button.
        mAction = getIntent().getIntExtra("action",1);
        mIsShare = getIntent().getBooleanExtra("with_share",true);
        Log.d(TAG,"onCreate() called with: " + mUrl);
        initViews();
        initActionBar();
    }

    @Override
    protected void initViews() {
        mWebView = (JeWebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.webview_progressBar);
        mWebView.setJeWebViewController(this);
        // loadUrl runs even for an empty URL; the web view is then hidden and the show_text
        // placeholder shown instead.
        mWebView.loadUrl(mUrl);
        mWebView.setAction(mAction);
        if(TextUtils.isEmpty(mUrl)){
            findViewById(R.id.show_text).setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when a history step was taken; false means there was nothing to go back
     * to.
     */
    public boolean goBack(){
        boolean handled = false;
        if (null != mWebView && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts as true so a back press that navigates history is consumed; every other key, or
        // back with no history, gets the default handling.
        boolean handled = true;
        if (mWebView != null && keyCode == KeyEvent.KEYCODE_BACK && mAction==1 && mWebView.canGoBack()) {
            mWebView.goBack();
        }else{
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() called with: ");
        if(mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    protected void initActionBar() {
        // Inflated without a parent because the action bar becomes its parent through
        // setCustomView below.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
        mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
        mHeadTitleText.setText("");

        mShareLayout = (ImageView)mHeadView.findViewById(R.id.tab_right_btn);
        mShareLayout.setImageResource(R.drawable.tlb_more_n);
        ((ImageView)mHeadView.findViewById(R.id.tab_back)).setImageResource(R.drawable.icon_close);
        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift.
        mShareLayout.setVisibility(mIsShare?View.VISIBLE:View.INVISIBLE);
        mTitle = getIntent().getStringExtra("title");

        // A non-empty title extra is shown and the web view is told a custom title is set;
        // otherwise the flag is false and the text stays empty.
        if (!TextUtils.isEmpty(mTitle)) {
            mHeadTitleText.setText(mTitle);
            mWebView.setCustomTitleFlag(true);
        } else {
            mWebView.setCustomTitleFlag(false);
        }

        mHeadView.findViewById(R.id.tab_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });

        mShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap, with save hidden and copy link and open in
                // browser shown; its actions arrive through the listener callbacks onShare, onCopy
                // and onOpen.
                menuWindow = new PhotoMenuPopupWindow(SimpleWebViewActivity.this, itemsOnClick);
                menuWindow.mPhotoSave.setVisibility(View.GONE);
                menuWindow.mCopyLink.setVisibility(View.VISIBLE);
                menuWindow.mOpenInBorswer.setVisibility(View.VISIBLE);
                menuWindow.setPhotoMenuClickListener(SimpleWebViewActivity.this);
                // Aligns the popup's right edge with the header's right edge; e.g. a 400 px menu
                // under a 1080 px header gives -680, and passing 680 as the x offset shifts the
                // menu right.
                int xoffInPixels = menuWindow.getWidth() - mHeadView.getWidth();
                menuWindow.showAsDropDown(mHeadView, -xoffInPixels,0);
            }
        });

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(mHeadView);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        enforceCustomViewMatchActionbar(mHeadView);
    }

    /**
     * Item clicks only close the popup; the actions themselves arrive through the
     * PhotoMenuClickListener methods.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            menuWindow.dismiss();
        }
    };

    @Override
    public void updateTitle(String title) {
        mHeadTitleText.setText(title);
    }

    @Override
    public void updateProgress(int progress) {
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setProgress(progress);
        // The bar is hidden once loading reaches 100 and shown for any lower value.
        mProgressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {

    }

    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

    }

    @Override
    public void onCreateView(WebView view, Message resultMsg) {

    }

    @Override
    public void onHandleMessage(Map<String, String> map, String functionName,CallBackFunction function) {
        switch (functionName){
            case "showBar":
                // Boolean.valueOf is true only for "true" in any letter case, so a missing or
                // other flag hides the bar.
                boolean isShow = Boolean.valueOf(map.get("flag"));
                if(isShow) {
                    getSupportActionBar().show();
                    setStatusBarColor(Color.parseColor("#FFA00000"));
                }
                else{
                    getSupportActionBar().hide();
                    setStatusBarColor(Color.parseColor("#000000"));
                }
                break;
            case "setWebTitle":
                mHeadTitleText.setText(map.get("title"));
                break;
            case "mainbar":
                break;
            case "setBarColor":
                // The custom header's parent is the action-bar toolbar, so the colour is applied
                // to the whole bar.
                Toolbar toolbar = (Toolbar)mHeadView.getParent();
                String color = map.get("color");
                if (!TextUtils.isEmpty(color)) {
                    try {
                        // parseColor throws on unrecognised strings; the bar then keeps its
                        // colour, but the status bar is still set to black below.
                        toolbar.setBackgroundColor(Color.parseColor(color));
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "setBarColor: unsupported color " + color);
                    }
                }
                setStatusBarColor(Color.parseColor("#000000"));
                break;
            case "openUrl":
                // Opens WebViewActivity rather than this activity, with showTitle set to "yes".
                Intent intent = new Intent(this,WebViewActivity.class);
                intent.putExtra("url",map.get("url"));
                intent.putExtra("showTitle","yes");
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onHideCustomView() {
        return false;
    }


    @Override
    public void onSave() {

    }

    @Override
    public void onShare() {
        ShareMsgUtils.shareURL(this,mWebView.getUrl());
    }

    @Override
    public void onCopy() {
        // Catches a null pointer from a missing clipboard service or web view, so the copy
        // silently does nothing.
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, mWebView.getUrl());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(SimpleWebViewActivity.this, R.string.copy_in_clipBroad, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // An empty URL is parsed as an empty Uri; if no app can handle the intent, the catch
            // below shows a toast.
            Uri uril = TextUtils.isEmpty(mWebView.getUrl())?Uri.parse(""): Uri.parse(mWebView.getUrl());
            intent.setData(uril);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, getResources().getString(R.string.cannot_open), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(TAG,"onNewIntent() called");
    }

    /**
     * Closes the activity regardless of web history, unlike the back key.
     */
    public void onCancelClick() {
        finish();
    }
}
