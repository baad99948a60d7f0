/*
 * Shows a public account's detail card, with name, description, avatar and a JeWebView that loads
 * the url passed in the intent, plus a button that opens a chat with the account. onCreate checks
 * that the core service is running, reads the jid, url and action extras, and binds the service.
 * Only after onServiceConnected confirms that the service has started does it load the
 * PublicAccount and build the action bar, views and listeners, so those methods depend on
 * mPublicAccount being set. The page calls back through onHandleMessage, which turns bridge calls
 * into dial, SMS, browser or mail intents.
 */
package com.renlelia.qixin.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.browser.JeWebView;
import com.renlelia.qixin.browser.JeWebViewController;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.service.PublicAccount;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.renlelia.qixin.utils.ActivityUtils;
import com.renlelia.qixin.utils.GlideImageLoader;
import com.renlelia.qixin.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerServiceVcardActivity extends JeActivity implements JeWebViewController, View.OnClickListener {
	private String TAG = CustomerServiceVcardActivity.class.getSimpleName();

	private String mJid;
	private String mUrl;
	private PublicAccount mPublicAccount;
	private int mAction;
	private ImageView mAvatarView;
	private TextView mSignatureText;
	private TextView mNameText;
	private LinearLayout mSendMsgLayout;
	private View headView;
	/**
	 * Explicit component intent for the core service, built once in the static block and shared by
	 * all instances.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}
	private ICoreService mCoreService;
	private final ServiceConnection mServConn = new MyServiceConnection();
	/**
	 * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
	 */
	private boolean mBinded = false;
	private JeWebView mWebView;

	/**
	 * Action ids matched in onItemClick to tell copy from zoom.
	 */
	private static final int ID_COPY = 0;
	private static final int ID_ZOOM = 1;
	private ActionItem mCopyItem;
	private ActionItem mZoomItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the service is not running, the layout is never set and the user is sent to
		// WelcomeActivity.
		if (JeApplication.isCoreServiceRunning(this)) {
			setContentView(R.layout.activity_customer_service);
			mJid = getIntent().getStringExtra("jid");
			mUrl = getIntent().getStringExtra("url");
			// action defaults to 1 when the extra is missing; it is handed to the web view in
			// initViews.
			mAction = getIntent().getIntExtra("action", 1);
			mCopyItem = new ActionItem(ID_COPY, getResources().getString(R.string.copy),
					getResources().getDrawable(R.drawable.list_not_select));
			mZoomItem = new ActionItem(ID_ZOOM, getResources().getString(R.string.checkview),
					getResources().getDrawable(R.drawable.list_not_select));
			initOnService();
		} else {
			ActivityUtils.skip2Activity(CustomerServiceVcardActivity.this, WelcomeActivity.class);
		}
	}

	private final class MyServiceConnection implements ServiceConnection {

		public MyServiceConnection() {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				// A service that reports it has not started sends the user to WelcomeActivity and
				// skips building the UI; a RemoteException is only printed, and setup then
				// continues.
				if (!mCoreService.isStarted()) {
					ActivityUtils.skip2Activity(CustomerServiceVcardActivity.this, WelcomeActivity.class);
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// Looked up by the jid from the intent; initViews and onClick read it without a null
			// check.
			mPublicAccount = PublicAccountHelper.getHelperInstance(CustomerServiceVcardActivity.this)
					.getPublicAccount(mJid);

			initActionBar();
			initViews();
			setListeners();
		}

	}

	@Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		final LayoutInflater inflater = LayoutInflater.from(this);
		headView = inflater .inflate(R.layout.actionbar_layout2, null);
		actionBar.setCustomView(headView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		// Applies the base activity's helper to the custom action bar view.
		enforceCustomViewMatchActionbar(headView);
		headView.findViewById(R.id.tab_back).setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only when the earlier bindService returned true, and clears the flag so a second
		// call does nothing.
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
	}

	@Override
	protected void initViews() {
		((TextView)getSupportActionBar().getCustomView().findViewById(R.id.titleText)).setText(getResources().getString(R.string.detail_info));

		mWebView = (JeWebView) findViewById(R.id.webView);
		mWebView.setJeWebViewController(this);
		// Loads the url from the intent extra; setAction passes the action value read in onCreate.
		mWebView.loadUrl(mUrl);
		mWebView.setAction(mAction);

		mAvatarView = (ImageView) getViewById(R.id.avatarView);
		mSignatureText = (TextView) getViewById(R.id.signature_text);
		mNameText = (TextView) getViewById(R.id.name);

		mSignatureText.setText(mPublicAccount.getDescription());
		// Falls back to a string resource when the account name is empty.
		mNameText.setText(TextUtils.isEmpty(mPublicAccount.getName()) ? getResources().getString(R.string.axin)
				: mPublicAccount.getName());

		mSignatureText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				TextView tv = (TextView) v;
				// The copy and zoom menu appears only when the description has text; returning
				// false reports the long click as not consumed.
				if (!TextUtils.isEmpty(tv.getText())) {
					List<ActionItem> itemList = new ArrayList<ActionItem>();
					itemList.add(mCopyItem);
					itemList.add(mZoomItem);

					showQuickAction(v, itemList);
				}
				return false;
			}
		});

		// Builds a default avatar from the jid and the name shown, and passes it to the loader
		// together with the account's icon URL.
		Bitmap defAvaterBmp = DefaultResourceFactorys.getDefaultAvaterBitmap(this, mJid, mNameText.getText().toString());
		GlideImageLoader.loadCircleImage(this, mAvatarView, defAvaterBmp, mPublicAccount.getIconUrl());

		mSendMsgLayout = (LinearLayout) getViewById(R.id.send_msg_layout);
	}

	private void showQuickAction(final View view, List<ActionItem> itemList) {
		// setup the action item click listener
		QuickAction quickAction = new QuickAction(this, 0);
		quickAction.setAnimStyle(4);
		for (ActionItem item : itemList) {
			quickAction.addActionItem(item);
		}
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				// getParentView returns the long-pressed TextView because setParentView is called
				// before show; despite its name, phoneNumStr holds that view's text.
				TextView textView = (TextView) quickAction.getParentView();
				String phoneNumStr = textView.getText().toString();
				switch (actionId) {
				case ID_COPY:
					try {
						// A NullPointerException in the clipboard calls is only printed, and the
						// confirmation toast is then skipped.
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText(null, phoneNumStr);
						clipboard.setPrimaryClip(clip);
						
						Toast.makeText(CustomerServiceVcardActivity.this,
								getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					break;

				case ID_ZOOM:
					Intent intent = new Intent(CustomerServiceVcardActivity.this, ShowTextActivity.class);
					// Passes the pressed view's CharSequence to ShowTextActivity under the
					// show_text key.
					intent.putExtra("show_text", ((TextView) view).getText());

					ActivityUtils.showActivity(CustomerServiceVcardActivity.this, intent);
					overridePendingTransition(R.anim.zoom_enter, 0);
					break;
				}
			}
		});
		// Must run before show, since onItemClick reads the text from this parent view.
		quickAction.setParentView(view);
		quickAction.show(view);
	}
	@Override
	protected void setListeners() {
		mSendMsgLayout.setOnClickListener(this);
	}

	@Override
	protected void initOnService() {
		// The binding result is stored so onDestroy knows whether to unbind; the rest of setup
		// continues in onServiceConnected.
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn, 128);
	}
	/**
	 * The file chooser callbacks do nothing here, so upload requests from the page get no
	 * response.
	 */
	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {

	}

	@Override
	public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

	}

	/**
	 * Returning false reports that no custom view was hidden.
	 */
	@Override
	public boolean onHideCustomView() {
		return false;
	}

	@Override
	public void updateTitle(String title) {

	}

	@Override
	public void onCreateView(WebView view, Message resultMsg) {

	}

	@Override
	public void updateProgress(int progress) {

	}

	@Override
	public void onHandleMessage(Map<String, String> messageMap, String callbackId, CallBackFunction function) {
		// Dispatches on the bridge's callbackId; ids not listed here are ignored and the callback
		// function is never called.
		switch (callbackId) {
			case "makeCallToNumber":
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DIAL);
				// The callNumber value is appended to a tel: URI; ACTION_DIAL only opens the
				// dialer with it filled in and places no call.
				intent.setData(Uri.parse(("tel:" + messageMap.get("callNumber"))));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;
	
			case "sendSmsToNumber":
				Intent intent1 = new Intent();
				intent1.setAction(Intent.ACTION_SENDTO);
				// The number goes into an smsto: URI and the message text into the sms_body extra;
				// with no SMS app, the failure is only printed.
				intent1.setData(Uri.parse(("smsto:" + messageMap.get("callNumber"))));
				intent1.putExtra("sms_body", messageMap.get("body"));
				try {
					startActivity(intent1);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;
	
			case "openUrl":
				// Opens the url in the app's WebViewActivity, with showTitle set to yes.
				Intent intent2 = new Intent(this, WebViewActivity.class);
				intent2.putExtra("url", messageMap.get("url"));
				intent2.putExtra("showTitle", "yes");
				startActivity(intent2);
				break;
	
			case "openMail":
				try {
					Intent intent3 = new Intent(Intent.ACTION_SENDTO);
					intent3.setData(Uri.parse("mailto:" + messageMap.get("email")));
					startActivity(intent3);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					// Unlike the other cases, a failed mail intent also tells the user with a
					// toast.
					Toast.makeText(this, getResources().getString(R.string.cannot_sendmail), Toast.LENGTH_SHORT).show();
				}
				break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			ActivityUtils.finishActivity(this);
			break;

		case R.id.send_msg_layout:
			// Opens ChatActivity for this account's jid and name; this listener is registered only
			// after the service connects and mPublicAccount is loaded.
			Utils.startChat(this, ChatActivity.class, mJid, mPublicAccount.getName(), 4);
			break;
		default:
			break;
		}
	}
}
