/*
 * Lets the user crop an image, then returns the cropped file's path and, when uploaded, the server
 * avatar URL to the caller. Unlike the camera screen, the UI is built in onCreate before the core
 * service is bound, and the connection callback only checks that the service has started. Loading
 * matches that screen: a background task decodes and rotates the image and posts message 1 to the
 * main-thread handler. On confirm the clipped region is written to disk; in UPLOAD_NOW mode with a
 * live XMPP connection, uploadAvatarThread uploads it and posts message 2 with the URL, and
 * otherwise message 2 is posted with an empty URL. Message 2 sets IMAGE_RET and IMAGE_URL as the
 * result and finishes.
 */
package com.renlelia.qixin.imageedit;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.threadsupport.ThreadGlide;
import com.renlelia.qixin.threadsupport.core.Task;
import com.renlelia.qixin.threadsupport.target.SimpleTarget;
import com.renlelia.qixin.ui.WelcomeActivity;
import com.renlelia.qixin.ui.widget.ClipImageView;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ClipImageViewActivity extends JeActivity implements View.OnClickListener{
	
	public static final String TAG = ClipImageViewActivity.class.getSimpleName();
	
	public static final String IMAGE_SOURCE = "image_source";
	
	public static final String IMAGE_RET = "image_ret";
	
	public static final String IMAGE_URL = "image_url";
	
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	
	static{
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
	    		"com.renlelia.qixin.CoreService"));
	}
	
	/**
	 * Values for the UPLOAD_TIME intent extra: UPLOAD_NOW uploads on confirm, and UPLOAD_LATER
	 * only returns the local path.
	 */
	public static class ImageUpLoadType{
		public static final int UPLOAD_NOW = 1;
		public static final int UPLOAD_LATER = 2;
		public static final String UPLOAD_TIME = "upload_time";
	}
	
    float minScaleR;
    
    private String imagePath;
    
    private ClipImageView mImageView;
    
    private Button mConfirmBtn;
    
    private ICoreService mCoreService;
    
    private Bitmap mBitmap;

	private Bitmap mSendBitmap;

	private Bitmap mTmpBitmap;
    
    private String mImageSource = null;
    
    private final ServiceConnection mServiceConnection = new MyServiceConnection();
    
	private boolean mBinded = false;
	
	private String mFilePath = "";
	
	/**
	 * Read from the UPLOAD_TIME extra, with UPLOAD_NOW (1) as the default when the extra is
	 * absent.
	 */
	private int mUploadTime = 1;
	
	/**
	 * Upload progress dialog; onFinished dismisses it only if it is still showing.
	 */
	private Dialog mProgressDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_imageview);
        mImageSource = getIntent().getStringExtra(ClipImageViewActivity.IMAGE_SOURCE);
        mUploadTime = getIntent().getIntExtra(ImageUpLoadType.UPLOAD_TIME, ImageUpLoadType.UPLOAD_NOW);
        
        // Views and loading start before the bind, so mCoreService can still be null when confirm
        // is pressed, which the null check in onClick covers.
        initActionBar();
		initViews();
		setListeners();
		
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
    }
    
    @Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		View headView = LayoutInflater.from(this)
				.inflate(R.layout.actionbar_layout2, null);
		actionBar.setCustomView(headView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		enforceCustomViewMatchActionbar(headView);
		
		// tab_back
		headView.findViewById(R.id.tab_back).setOnClickListener(this);

		// title
		TextView titleTextView = (TextView) headView
				.findViewById(R.id.titleText);
		titleTextView.setText(R.string.modify_img);	
		
	}

	@Override
	protected void initViews() {
		mImageView = (ClipImageView) getViewById(R.id.imageview);
		mConfirmBtn = (Button) getViewById(R.id.button_confirm);
		initData();
	}

	@Override
	protected void setListeners() {
		mConfirmBtn.setOnClickListener(this);
		
	}

	@Override
	protected void initOnService() {
		
	}
	
	private void initData() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "mImageSource " + mImageSource);
				Uri imageUri;
				// mImageSource must be non-null; "content:" and "file:" strings are parsed as
				// Uris, and other values are treated as plain file paths.
				if (mImageSource.startsWith("content:") || mImageSource.startsWith("file:")) {
					// imageSource is a Uri string
					imageUri = Uri.parse(mImageSource);
				} else {
					// imageSource is a plain file path
					File file = new File(mImageSource);
					imageUri = Uri.fromFile(file);
				}
				Log.d(TAG, "imageUri " + imageUri);
				String filepath = BitmapUtil.getRealPath(ClipImageViewActivity.this, imageUri);
				mFilePath = filepath;
				int degree = BitmapUtil.getPhotoOrientationRotate(filepath);

				// 图片太大了，所以加个压缩显示
				mTmpBitmap = BitmapUtil.getAppositeBitmap(ClipImageViewActivity.this, imageUri, filepath, 1024);
				// Rotation is applied only for a decoded bitmap with a non-zero angle, and the
				// unrotated original is recycled after the copy is made.
				if (mTmpBitmap != null && degree != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					Bitmap _bitmap = Bitmap.createBitmap(mTmpBitmap, 0, 0, mTmpBitmap.getWidth(),
							mTmpBitmap.getHeight(), matrix, true);
					mTmpBitmap.recycle();
					mTmpBitmap = _bitmap;
				}

				Message msg = handler.obtainMessage(1);
				msg.obj = mTmpBitmap;
				msg.sendToTarget();
			}
		};
		ShareExecutorService.execute(r);
	}
    
    /**
     * Handles three cases on the main thread: message 1 with a bitmap shows it, message 2 returns
     * the result, and anything else is reported as an open failure.
     */
    final Handler handler = new Handler() {

    	public void handleMessage(android.os.Message msg) {

    		if (msg.what == 1 && msg.obj != null) {
    			mBitmap = (Bitmap) msg.obj;
    			if (mBitmap == null) {
    				setImageView(true);
    				JeLog.d(TAG, "setImageView called, but bitmap is null");
    				Toast.makeText(ClipImageViewActivity.this,
    						getResources().getString(R.string.open_image_fail), Toast.LENGTH_LONG).show();
    			} else {
    				setImageView(false);
    			}
    		} else if (msg.what == 2) {
    			// 服务器返回的头像Url，没有则为空
    			String filepath = (String)msg.obj;
    			// A null or empty URL becomes "", so IMAGE_URL is always a string.
    			if (TextUtils.isEmpty(filepath)) {
    				filepath = "";
    			}
    			Intent intent = new Intent();
				// imagePath was set by onClick before any message 2 could be posted.
				intent.putExtra(IMAGE_RET, imagePath);
				intent.putExtra(IMAGE_URL, filepath);
				setResult(RESULT_OK, intent);
				finish();
			} else {
    			setImageView(true);
				JeLog.d(TAG, "setImageView called, but bitmap is null");
				Toast.makeText(ClipImageViewActivity.this,
						getResources().getString(R.string.open_image_fail), Toast.LENGTH_LONG).show();
    		}
    	}
	};
    
    public void setImageView(boolean flag) {
    	if (flag) {
    		mConfirmBtn.setClickable(false);
    	} else {
    		mConfirmBtn.setClickable(true);
    		mImageView.setImageBitmap(mBitmap);
    	}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.tab_back:
			MobclickAgent.onEvent(ClipImageViewActivity.this, "tab_back");
			finish();
			break;
		case R.id.button_confirm://构造一个Intent传递给主界面
			MobclickAgent.onEvent(ClipImageViewActivity.this, "button_confirm");
			imagePath = getImagePath();
			if(imagePath == null){
				JeLog.d(TAG, "getImagePath called, but path is null");
    			Toast.makeText(ClipImageViewActivity.this,
						getResources().getString(R.string.upload_image_fail), Toast.LENGTH_SHORT).show();
    			finish();
    			return;
			}
			// For example, UPLOAD_LATER (2) skips the service and returns the cropped path with an
			// empty URL straight away.
			if (mUploadTime == ImageUpLoadType.UPLOAD_NOW) {
				try {
					// A missing service or a dropped connection gives the same empty-URL result;
					// if the remote call throws, the exception is only printed and no result is
					// posted, so the screen stays open.
					if (mCoreService != null && mCoreService.getXmppConnection().isConnected()) {
						uploadAvatarThread();
					} else {
						Message msg = handler.obtainMessage(2);
						msg.obj = "";
						handler.sendMessage(msg);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Message msg = handler.obtainMessage(2);
				msg.obj = "";
				handler.sendMessage(msg);
			}
			break;

		default:
			break;
		}
		
	}
	
    /**
     * Crops the region currently framed in the ClipImageView and writes it into
     * IMAGE_COMPRESS_PATH; mBitmap only gates whether an image was loaded.
     */
    public String getImagePath() {
    	if (mBitmap == null) {
			JeLog.d(TAG, "mBitmap getImage to SuperImageView, but mBitmap is null");
			return null;
		} else {
			String retPath = BitmapUtil.getAvatarPath(mImageView.clip(), PathUtils.IMAGE_COMPRESS_PATH,mFilePath);
			return retPath;
		}
	}

    public void onDestroy() {
		super.onDestroy();
		if(mBinded){
			unbindService(mServiceConnection);
			mBinded = false;
		}
		
		BitmapUtil.recycleBitmap(mBitmap);
		BitmapUtil.recycleBitmap(mSendBitmap);
		BitmapUtil.recycleBitmap(mTmpBitmap);

	}
	
	/**
	 * Background Service 链接
	 * 
	 */
	private final class MyServiceConnection implements ServiceConnection {

		/**
		 * Unlike the camera screen, no UI setup happens here, because onCreate already did it; the
		 * callback only redirects to the welcome screen when the service has not started.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				if (!mCoreService.isStarted()) {
					startActivity(new Intent(ClipImageViewActivity.this, WelcomeActivity.class));
					ClipImageViewActivity.this.finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}
	}
	
    private void uploadAvatarThread() {
		
		// The dialog stays up for the whole upload, and its key listener blocks back so it cannot
		// be cancelled.
		mProgressDialog = DialogUtils.showDoingDialog(this, 
				getResources().getString(R.string.tip), getResources().getString(R.string.modify_avatar));

		// swallow the back key while uploading
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back is consumed; every other key falls through to the default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});

		// The background task returns the uploaded URL, or "" on failure, and onFinished posts it
		// as message 2 so the result is built on the handler's thread.
		ThreadGlide.with(this).doInBackground("async_modify_avatar",
				new Task<String>() {
					@Override
					public String doInBackground() {
						// Starts as "" so a RemoteException still yields an empty URL instead of
						// null.
						String upLoadPath = "";
						try {
							IVcardManager mVcardManager = mCoreService.getVcardManager();
							upLoadPath = mVcardManager.upLoadAvatar(imagePath);
							// The local vcard record for the signed-in bare JID is updated only
							// when the server returned a URL.
							if (!TextUtils.isEmpty(upLoadPath)) {
								VcardHelper.getHelperInstance(ClipImageViewActivity.this).updateAvatarUrlByJid(
										mCoreService.getXmppConnection().getBareXmppUser(), upLoadPath);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						return upLoadPath;
					}
				}).forTarget(new SimpleTarget<String>() {
			@Override
			public void onFinished(String result) {
				super.onFinished(result);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Message msg = handler.obtainMessage(2);
				msg.obj = result;
				handler.sendMessage(msg);
			}
		});
	}
}
