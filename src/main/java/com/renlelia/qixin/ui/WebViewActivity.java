/*
 * Hosts a JeWebView page in an activity and answers the page's native requests. onCreate reads the
 * url, action mode and share flag from the launching intent and binds the core service. The views,
 * the page load and the action bar are set up only when that connection arrives, so any request
 * from the page runs with mCoreService already set. Page requests arrive through onHandleMessage,
 * which stores the bridge callback and either acts at once or starts a picker, camera or date
 * dialog. Those results come back later through onActivityResult or the dialog's confirm button.
 * File inputs go through openFileChooser or showFileChooser, which hold the WebView's upload
 * callback until onActivityResult delivers the chosen Uri.
 */
package com.renlelia.qixin.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.browser.JeWebView;
import com.renlelia.qixin.browser.JeWebViewController;
import com.renlelia.qixin.fastjson.JSONWebUser;
import com.renlelia.qixin.service.PickContact;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.dialog.DateTimePickerDialog;
import com.renlelia.qixin.ui.dialog.PhotoMenuPopupWindow;
import com.renlelia.qixin.ui.pickmember.PickMemberActivity;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.ShareMsgUtils;
import com.renlelia.qixin.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class WebViewActivity extends JeActivity implements
		JeWebViewController,PhotoMenuPopupWindow.PhotoMenuClickListener{

	public static final String TAG = WebViewActivity.class.getSimpleName();
	/**
	 * Explicit component, set once in the static block, so the bind targets the core service by
	 * package and class name.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	public static final int FILECHOOSER_RESULTCODE = 1;
	public static final int IMAGECHOOSER_RESULTCODE = 2;
	/**
	 * Request codes for the page's contact pickers; onActivityResult tells single from multiple
	 * selection by them and answers with a JSON array in both cases.
	 */
	public static final int PICK_FORM_WEB_SINGLE = 1000;
	public static final int PICK_FORM_WEB_MUTIL = 1001;
	
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}

	private ProgressBar mProgressBar;
	/**
	 * Upload callbacks from the WebView: the single-Uri one from openFileChooser and the array one
	 * from showFileChooser. Each is cleared once a value is delivered. When both are null, a
	 * FILECHOOSER_RESULTCODE result goes to the bridge callback instead.
	 */
	private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessages;
	/**
	 * File the camera was told to write to. It is used as the result when the returned intent
	 * carries no data, and it is reset before each pick or capture.
	 */
	private Uri mPhotoUri = null;
	private String mUrl;
	/**
	 * Navigation mode from the intent, default 1; only mode 1 lets the back key walk page history.
	 */
	private int mAction;
	private JeWebView mWebView;
	private ICoreService mCoreService;
	private IXmppConnection mXmppConnection;
	private TextView mHeadTitleText;
	private View mHeadView;
	private ImageView mShareLayout;
	private boolean mIsShare = true;//显示视图
	private String mTitle;
	private PhotoMenuPopupWindow menuWindow;
	/**
	 * Bridge callback of the latest page request; later activity results and the date dialog
	 * answer through it, so a newer request replaces the target of a pending one.
	 */
	private CallBackFunction mCallBackFunction;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		mUrl = getIntent().getStringExtra("url");
		mAction = getIntent().getIntExtra("action", 1);
		mIsShare = getIntent().getBooleanExtra("with_share", true);
		// No views are built here; the service connection runs initViews and initActionBar once
		// mCoreService is available.
		mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, BIND_ADJUST_WITH_ACTIVITY);
	}


	@Override
	protected void initViews() {
		mWebView = (JeWebView) findViewById(R.id.webview);
		mProgressBar =(ProgressBar)findViewById(R.id.webview_progressBar);
		mWebView.setJeWebViewController(this);
		mWebView.loadUrl(mUrl);
		
		mWebView.setAction(mAction);
		
		// With no url, the web view is hidden and a placeholder text is shown instead.
		if(TextUtils.isEmpty(mUrl)){
			findViewById(R.id.show_text).setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back steps through page history only in mode 1 and while there is history; otherwise the
		// base class handles the key.
		if (mWebView != null && keyCode == KeyEvent.KEYCODE_BACK && mAction == 1 && mWebView.canGoBack()) {
			mWebView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() called with: ");
		if(mWebView != null) {
			mWebView.destroy();
		}
		
		// Unbinds only if bindService reported success, and clears the flag so a second call does
		// nothing.
		if (mBinded) {
			unbindService(mServiceConnection);
			mBinded = false;
		}
	}

	@Override
	protected void initActionBar() {
		mHeadView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout4, null);
		mHeadTitleText = (TextView) mHeadView.findViewById(R.id.titleText);
		mHeadTitleText.setText("");
		mShareLayout = (ImageView)mHeadView.findViewById(R.id.tab_right_btn); 
		mShareLayout.setImageResource(R.drawable.tlb_more_n);
		((ImageView)mHeadView.findViewById(R.id.tab_back)).setImageResource(R.drawable.icon_close);
		// The more button stays in the layout but is invisible when the intent passed with_share
		// false.
		mShareLayout.setVisibility(mIsShare ? View.VISIBLE : View.INVISIBLE);
		mTitle = getIntent().getStringExtra("title");
		// A non-empty intent title is shown and marked on the web view as custom. This needs
		// mWebView, so initViews must run before this method.
		if(!TextUtils.isEmpty(mTitle)){
			mHeadTitleText.setText(mTitle);
			mWebView.setCustomTitleFlag(true);
		}else{
			mWebView.setCustomTitleFlag(false);
		}
		
		mHeadView.findViewById(R.id.tab_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mShareLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				menuWindow = new PhotoMenuPopupWindow(WebViewActivity.this, itemsOnClick);
				menuWindow.mPhotoSave.setVisibility(View.GONE);//不显示保存图片
				menuWindow.mCopyLink.setVisibility(View.VISIBLE);//显示复制链接
				menuWindow.mOpenInBorswer.setVisibility(View.VISIBLE);//显示浏览器打开
				menuWindow.setPhotoMenuClickListener(WebViewActivity.this);
				//显示窗口
				int xoffInPixels = menuWindow.getWidth() - mHeadView.getWidth();
				
				menuWindow.showAsDropDown(mHeadView, -xoffInPixels, 0); //设置弹出效果
			}
		});
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(mHeadView);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        enforceCustomViewMatchActionbar(mHeadView);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Multiple selection: each Vcard becomes an ordered object with id, name and avatar. The
		// id is the jid part before the @, so 123@server gives 123. The array's JSON text is sent
		// to the page.
		if(requestCode == PICK_FORM_WEB_MUTIL && intent != null) {
			ArrayList<Vcard> list = intent.getParcelableArrayListExtra("contacts");
			JSONArray jsonVcardArray = new JSONArray();
			for(Vcard vcard : list) {
				JSONObject jsonVcard = new JSONObject(true);
				jsonVcard.put("id",StringUtils.parseName(vcard.getJid()));
				jsonVcard.put("name",vcard.getNickName());
				jsonVcard.put("avatar",vcard.getAvatarUrl());
				jsonVcardArray.add(jsonVcard);
			}
			final String data = jsonVcardArray.toString();
			mCallBackFunction.onCallBack(data);
		}else if(requestCode == PICK_FORM_WEB_SINGLE && intent != null) {
			Vcard vcard = intent.getParcelableExtra("contact");
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonVcard = new JSONObject(true);
			jsonVcard.put("id",StringUtils.parseName(vcard.getJid()));
			jsonVcard.put("name",vcard.getNickName());
			jsonVcard.put("avatar",vcard.getAvatarUrl());
			jsonArray.add(jsonVcard);
			final String data = jsonArray.toString();
			mCallBackFunction.onCallBack(data);
		} else if (requestCode == IMAGECHOOSER_RESULTCODE) {
        	intent.getStringArrayListExtra("select_result");
        }else if (requestCode == FILECHOOSER_RESULTCODE) {
        	// The page's openAlbum, openCamera and openVideo calls set no upload callback: the
        	// picked media goes back through the bridge callback.
        	if (null == mUploadMessage && null == mUploadMessages && mCallBackFunction != null) {
        		// Gallery picks return a Uri in the intent data, while a capture written to
        		// EXTRA_OUTPUT may not, so the recorded camera file is used. On cancel, or with no
        		// Uri, the page gets no answer.
        		Uri picked = (null != intent && null != intent.getData()) ? intent.getData() : mPhotoUri;
        		if (resultCode != RESULT_CANCELED && picked != null) {
        			mCallBackFunction.onCallBack(picked.toString());
        		}
        	} else if (AndroidVersion.isLollipopOrHigher()) {
                if (null == mUploadMessages){
                	 return;
                }else{
	                Uri[] results = null;
	                // Cancel still answers the WebView, with null, and drops the callback so the
	                // next chooser starts fresh.
	                if (resultCode == RESULT_CANCELED){
	                       results = null;
	                       mUploadMessages.onReceiveValue(results);
	                       mUploadMessages = null;
	                }else{
	                    try {
	                        // Prefers the returned data and falls back to the camera file; with
	                        // neither, null is delivered.
	                        if (null != intent && null != intent.getDataString()){
	                               results = new Uri[]{ Uri.parse(intent.getDataString()) };
	                        } else if(mPhotoUri != null){
	                        	results = new Uri[]{ mPhotoUri };
	                        }
	                    }catch (Exception e){
	                    	
	                    }
	
	                    mUploadMessages.onReceiveValue(results);
	                    mUploadMessages = null;
	                }
        		}
        	}else{
        		if (null == mUploadMessage){
            		return;
            	}else{
	            	if(RESULT_CANCELED == resultCode){
	            		mUploadMessage.onReceiveValue(null);
	     	            mUploadMessage = null;
	            	}else{
		                Uri result = null;
		                // Same order as above: intent data first, then the camera file. With
		                // neither, no value is delivered, but the callback is still cleared.
		                result = (null == intent) ? null : intent.getData();
		                if (null != result){
			                mUploadMessage.onReceiveValue(result);
		                }else if(mPhotoUri != null){
		                	mUploadMessage.onReceiveValue(mPhotoUri);
		                }
			            mUploadMessage = null;
            		}
        		}
	        }
		}
	}

	@Override
	public void updateTitle(String title) {
		mHeadTitleText.setText(title);
	}

	@Override
	public void updateProgress(int progress) {
		mProgressBar.setVisibility(View.GONE);
		mProgressBar.setProgress(progress);
		// Progress 100 hides the bar; any lower value shows it with the new progress.
		mProgressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		// Kept until onActivityResult delivers a value; selectFile then opens the chooser.
		mUploadMessage = uploadMsg;
		selectFile();
	}
    
	@Override
	public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        mUploadMessages = filePathCallback;
		selectFile();
    }

	@Override
	public void onCreateView(WebView view, Message resultMsg) {
		
	}

	@Override
	public boolean onHideCustomView() {
		return false;
	}

	//保存图片
	@Override
	public void onSave() {
		
	}

	//分享链接
	@Override
	public void onShare() {
		ShareMsgUtils.shareURL(this, mWebView.getUrl());
	}

	//复制链接
	@Override
	public void onCopy() {
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Copies the page's current url, which may differ from the launch url after
			// navigation, as unlabeled plain text.
			clipboard.setPrimaryClip(ClipData.newPlainText(null, mWebView.getUrl()));
			Toast.makeText(this, R.string.copy_in_clipBroad, Toast.LENGTH_SHORT).show() ;
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
	}

	//其它浏览器打开
	@Override
	public void onOpen() {
		Intent intent = new Intent("android.intent.action.VIEW");
		// An empty or null current url is replaced by an empty string, so Uri.parse always gets
		// text.
		intent.setData(TextUtils.isEmpty(mWebView.getUrl())?Uri.parse(""):Uri.parse(mWebView.getUrl()));
		startActivity(intent);
	}

	/**
	 * Any tap on a menu item dismisses the popup; the actions themselves arrive through the
	 * PhotoMenuClickListener methods above.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onHandleMessage(Map<String, String> map, String functionName,
			CallBackFunction callBackFunction) {
		mCallBackFunction = callBackFunction;
		// Dispatches on the name sent by the page; mainbar and unknown names do nothing.
		switch (functionName) {
			case "openContact" :
				String userString = map.get("user");
				String type = map.get("type");
				String tenementId = map.get("tenementId");
				String limit = map.get("limit");
				Log.d(TAG, "type " + type + " tenementId " + tenementId + " limit " + limit);
				try {
					// Type single opens the forward screen in mode 2 and returns under
					// PICK_FORM_WEB_SINGLE; any other type opens the multiple picker.
					if(type != null && type.equals("single")) {
						Intent pickMemberIntent = new Intent(this,ForwardMemberActivity.class);
						pickMemberIntent.putExtra("forward_from", 2);
						pickMemberIntent.putExtra("pick_tenement_id", tenementId);
						pickMemberIntent.putExtra("limit", limit);
						startActivityForResult(pickMemberIntent, PICK_FORM_WEB_SINGLE);
						return;
					}
					// The shared pick list is emptied and then seeded with the page's users, each
					// as an id@service-name jid, so the picker opens with them already chosen. A
					// null parse result becomes an empty list.
					mCoreService.getContactManager().getPickList().clearPickList();
					List<JSONWebUser> userlist = JSON.parseObject(userString,new TypeReference<ArrayList<JSONWebUser>>(){});
					if(userlist == null) userlist = new ArrayList<JSONWebUser>();
					for(JSONWebUser user : userlist) {
						mCoreService.getContactManager().getPickList().addPickedContact(new PickContact(user.getId() + "@" + mCoreService.getXmppConnection().getServiceName(), false));
					}
					Intent pickMemberIntent = new Intent(this,PickMemberActivity.class);
					pickMemberIntent.putExtra("pick_member_type", 305);
					pickMemberIntent.putExtra("pick_tenement_id", tenementId);
					pickMemberIntent.putExtra("limit", limit);
					startActivityForResult(pickMemberIntent, PICK_FORM_WEB_MUTIL);
					
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				break;
			case "openContactItem" :
				if(!TextUtils.isEmpty(map.get("id"))) {
					String jid = "";
					try {
						jid = map.get("id") + "@"+ mCoreService.getXmppConnection().getServiceName();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					try {
						// The user's own jid opens their own card screen; any other jid opens the
						// office card.
						if(jid.equals(mCoreService.getXmppConnection().getBareXmppUser())) {
							Utils.startVcard(this, MyNameCardActivity.class, jid);
						} else {
							Utils.startVcard(this, OfficeVcardActivity.class, jid);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
			case "openAlbum" :
				// Clearing the camera file stops an album pick from falling back to an earlier
				// capture; openCamera and openVideo set it again while building their intents.
				mPhotoUri = null;
				startActivityForResult(openImagePick(), FILECHOOSER_RESULTCODE);
				break;
			case "openCamera" :
				mPhotoUri = null;
				startActivityForResult(openCamera(), FILECHOOSER_RESULTCODE);
				break;
			case "openVideo" :
				mPhotoUri = null;
				startActivityForResult(openVideo(), FILECHOOSER_RESULTCODE);
				break;
			case "openDate":
				String format = map.get("format");//返回日期格式
				String dateType = map.get("type");//日期显示的方式：date or time
				String defaultDate = map.get("default");//默认的日期
				Log.d(TAG, "format " + format + " dateType " + dateType + " defaultDate " + defaultDate );
				DateTimePickerDialog dialog;
				// A type of time gives mode 1 and date gives mode 2; anything else, including a
				// missing type, gives mode 4. Format and default are passed through unchanged.
				if("time".equals(dateType)) {
					dialog = new DateTimePickerDialog(this, 1,format,defaultDate);
				} else if ("date".equals(dateType)){
					dialog = new DateTimePickerDialog(this, 2,format,defaultDate);
				} else {
					dialog = new DateTimePickerDialog(this, 4,format,defaultDate);
				}
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Cancel only closes the dialog, so the page receives no callback.
				dialog.setBackButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
				dialog.setConfirmButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The picked value is read from the dialog class's static state, not from
						// this instance.
						String data = DateTimePickerDialog.getPickDate();
						Log.d(TAG, "open date " + data);
						mCallBackFunction.onCallBack(data);
					}
				});
				dialog.show();
				break;
			case "makeCallToNumber" :
				Intent intent = new Intent();
				// ACTION_DIAL fills in the number in the dialer without placing the call; a
				// missing dialer is caught and logged.
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + map.get("callNumber")));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case "sendSmsToNumber" :
				Intent sendsmsIntent = new Intent();
				sendsmsIntent.setAction(Intent.ACTION_SENDTO);
				// The smsto Uri carries the number and sms_body prefills the text; a missing
				// handler is caught and logged.
				sendsmsIntent.setData(Uri.parse("smsto:" + map.get("callNumber")));
				sendsmsIntent.putExtra("sms_body", map.get("body"));
				try {
					startActivity(sendsmsIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case "showBar" :
				// Boolean.valueOf is true only for the text true, in any case, so a missing or
				// other flag hides the bar.
				boolean isShow = Boolean.valueOf(map.get("flag"));
				if(isShow) {
					getSupportActionBar().show();
					setStatusBarColor(Color.parseColor("#FFA00000"));
				} else{
					getSupportActionBar().hide();
					setStatusBarColor(Color.parseColor("#000000"));
				}
				break;
			case "setWebTitle" :
				mHeadTitleText.setText(map.get("title"));
				break;
			case "setBarColor" :
				// The custom header's parent is taken as the toolbar. An unparsable color is
				// logged and the bar keeps its color; the status bar turns black either way.
				Toolbar toolbar = (Toolbar) mHeadView.getParent();
				String color = map.get("color");
				if (!TextUtils.isEmpty(color)) {
					try {
						toolbar.setBackgroundColor(Color.parseColor(color));
					} catch (IllegalArgumentException e) {
						Log.w(TAG, "setBarColor: unsupported color " + color);
					}
				}
				setStatusBarColor(Color.parseColor("#000000"));
				break;
			case "exitWebApp" :
				finish();
				break;
			case "mainbar" :
				break;
			default :
				break;
		}
	}
	
	private void selectFile() {
		// Reset first; openCamera inside createChooserIntent sets mPhotoUri again, so after any
		// chooser it names the would-be camera file, and intent data takes priority over it.
		mPhotoUri = null;
		Intent intent = createChooserIntent();
		startActivityForResult(intent, FILECHOOSER_RESULTCODE);
	}
	
	private Intent createChooserIntent() {
		// The file explorer is the main intent and the camera and gallery are extra entries, so
		// all three appear in one list.
		Intent intent = new Intent(Intent.ACTION_CHOOSER);
		intent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
		Intent[] list = new Intent[]{openCamera(), openImagePick()};
		intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, list);
		intent.putExtra(Intent.EXTRA_INTENT, openExplorer());
		
		return intent;
	}

	private Intent openImagePick() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK);
		pickIntent.setType("image/*");
		
		return pickIntent;
	}

	private Intent openExplorer() {
		Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
		fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
		fileIntent.setType("*/*");
		
		return fileIntent;
	}

	private Intent openCamera() {
		// Builds the output file in the photo folder on external storage, creating the folder if
		// missing, and records its Uri for the no-data fallback.
		File externalDataDir = Environment.getExternalStorageDirectory();
    	File cameraDataDir = new File(externalDataDir, PathUtils.PHOTO_DIR);
    	if(!cameraDataDir.exists()) {
    		cameraDataDir.mkdirs();
    	}
    	File cameraFile = new File(cameraDataDir, getPhotoFileName());
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	mPhotoUri = Uri.fromFile(cameraFile);
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
    	return intent;
	}
	
	/**
	 * Same output path and recording as openCamera, but for video capture.
	 */
	private Intent openVideo() {
		File externalDataDir = Environment.getExternalStorageDirectory();
    	File cameraDataDir = new File(externalDataDir, PathUtils.PHOTO_DIR);
    	if(!cameraDataDir.exists()) {
    		cameraDataDir.mkdirs();
    	}
    	File cameraFile = new File(cameraDataDir, getPhotoFileName());
    	Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    	intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	mPhotoUri = Uri.fromFile(cameraFile);
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
    	return intent;
	}
	
	private String getPhotoFileName() {
    	Date date = new Date(System.currentTimeMillis());
    	// Produces PHOTO_ followed by the date and time to the second, plus .jpg. Locale.US keeps
    	// the digits ASCII; two captures in the same second get the same name.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("'PHOTO'_yyyyMMdd_HHmmss", Locale.US);
    	return dateFormat.format(date) + ".jpg";
    }
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause() called with: ");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume() called with: ");
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop() called with: ");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "onBackPressed() called with: ");
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent() called");
    }
    
    /**
     * True from a successful bind in onCreate until onDestroy unbinds.
     */
    private boolean mBinded = false;
	private final ServiceConnection mServiceConnection = new MyServiceConnection();

	private final class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// Views and action bar are built only now, in this order because initActionBar uses
			// the web view from initViews.
			mCoreService = ICoreService.Stub.asInterface(service);
			initViews();
			initActionBar();
		}

		/**
		 * A disconnect leaves mCoreService and the views as they were.
		 */
		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
		}
	}
	
}
