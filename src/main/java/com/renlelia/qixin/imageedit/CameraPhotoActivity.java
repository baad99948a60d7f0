/*
 * Shows a picked or captured image so the user can confirm it, then returns the path of a
 * compressed copy to the calling activity. onCreate binds the core service, and the screen is
 * built only in onServiceConnected once the service reports it has started; otherwise
 * WelcomeActivity is opened and this activity finishes. initViews starts initData, which decodes a
 * downscaled, orientation-corrected bitmap on a shared executor and posts it as message 1 to the
 * main-thread handler. The handler either shows the bitmap and enables the confirm button or
 * disables it and shows a toast. Confirming writes the bitmap through BitmapUtil.getAvatarPath and
 * sets the path as IMAGE_RET in the result.
 */
package com.renlelia.qixin.imageedit;

import android.content.ComponentName;
import android.content.Context;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.WelcomeActivity;
import com.renlelia.qixin.ui.widget.PhotoView;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.PathUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class CameraPhotoActivity extends JeActivity implements View.OnClickListener{
	
	public static final String TAG = CameraPhotoActivity.class.getSimpleName();
	
	public static final String IMAGE_SOURCE = "image_source";
	
	public static final String IMAGE_RET = "image_ret";
	
	public static final String IMAGE_URL = "image_url";
	
	public static final String CAMERA_PHOTO = "camera_photo";
	
	/**
	 * Explicit component intent naming the core service class inside the app package, shared by
	 * every instance for binding.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	
	static{
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
	    		"com.renlelia.qixin.CoreService"));
	}
	
    private String imagePath;
    
    private PhotoView mImageView;
    
    private TextView mCompress;
    
    private Button mConfirmBtn;
    
    private ICoreService mCoreService;
    
    public Bitmap mBitmap;

	public Bitmap mSendBitmap;

	public Bitmap mTmpBitmap;
    
    private String mImageSource = null;
    
    private final ServiceConnection mServiceConnection = new MyServiceConnection();
    
	/**
	 * Holds bindService's return value so onDestroy unbinds only when the bind succeeded.
	 */
	private boolean mBinded = false;
	
	/**
	 * Filled by the background loader with the resolved file path and later passed to
	 * getAvatarPath.
	 */
	private String mFilePath = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_photo);
        // The screen is not built here; it waits for onServiceConnected so the service can
        // redirect to the welcome screen first.
        mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
        mImageSource = getIntent().getStringExtra(CameraPhotoActivity.IMAGE_SOURCE);
    }
    
    @Override
	protected void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		View headView = LayoutInflater.from(this)
				.inflate(R.layout.actionbar_layout2, null);
		actionBar.setCustomView(headView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);

		// tab_back
		headView.findViewById(R.id.tab_back).setOnClickListener(this);

		// title
		TextView titleTextView = (TextView) headView
				.findViewById(R.id.titleText);
		titleTextView.setText(R.string.send_image);	
		
	}

	@Override
	protected void initViews() {
		mImageView = (PhotoView) getViewById(R.id.imageView);
		mCompress = (TextView) getViewById(R.id.title_text);
		mCompress.setText(getResources().getString(R.string.compressing));
		mConfirmBtn = (Button) getViewById(R.id.button_confirm);
		mConfirmBtn.setOnClickListener(this);
		initData();
		// When the caller marks the source as a camera shot, the photo is also saved under
		// CAMERA_PHOTO_PATH on the calling thread, while the display copy is decoded in the
		// background.
		if(getIntent()!=null && getIntent().getBooleanExtra(CAMERA_PHOTO, false)){
			BitmapUtil.saveCameraPhotoToSDCard(this, PathUtils.CAMERA_PHOTO_PATH, getIntent().getStringExtra(IMAGE_SOURCE));
		}
	}

	@Override
	protected void setListeners() {
		mConfirmBtn.setOnClickListener(this);
		
	}

	@Override
	protected void initOnService() {
		
	}
	
	/**
	 * mImageSource must be non-null here, because startsWith is called on it without a check.
	 */
	private void initData() {
		Runnable r = new Runnable() {
			public void run() {
				Log.d(TAG, "mImageSource " + mImageSource);
				Uri imageUri;
				if (mImageSource.startsWith("content:") || mImageSource.startsWith("file:")) {
					// imageSource is a Uri string
					imageUri = Uri.parse(mImageSource);
				} else {
					// imageSource is a plain file path
					File file = new File(mImageSource);
					imageUri = Uri.fromFile(file);
				}
				Log.d(TAG, "imageUri " + imageUri);
				String filepath = BitmapUtil.getRealPath(CameraPhotoActivity.this, imageUri);
				mFilePath = filepath;
				int degree = BitmapUtil.getPhotoOrientationRotate(filepath);

				// 图片太大了，所以加个压缩显示
				mTmpBitmap = BitmapUtil.getAppositeBitmap(CameraPhotoActivity.this, imageUri, filepath, 1024);
				// Rotation runs only when decoding succeeded and the EXIF angle is non-zero; a
				// 1024x768 bitmap rotated by 90 becomes 768x1024, and the unrotated original is
				// recycled once the copy replaces it.
				if (mTmpBitmap != null && degree != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					Bitmap _bitmap = Bitmap.createBitmap(mTmpBitmap, 0, 0, mTmpBitmap.getWidth(),
							mTmpBitmap.getHeight(), matrix, true);
					mTmpBitmap.recycle();
					mTmpBitmap = _bitmap;
				}

				// The bitmap may be null here; the handler treats a null payload as a failed load.
				Message msg = handler.obtainMessage(1);
				msg.obj = mTmpBitmap;
				msg.sendToTarget();
			}
		};
		ShareExecutorService.execute(r);
	}
    
    /**
     * Created on the main thread during activity construction, so results from the executor are
     * handled on the UI thread.
     */
    final Handler handler = new Handler() {

    	public void handleMessage(android.os.Message msg) {

    		// Only message 1 with a bitmap shows the image; any other message, including a null
    		// bitmap, disables confirm and shows the open-failure toast.
    		if (msg.what == 1 && msg.obj != null) {
    			mBitmap = (Bitmap) msg.obj;
    			if (mBitmap == null) {
    				setImageView(true);
    				JeLog.d(TAG, "setImageView called, but bitmap is null");
    				Toast.makeText(CameraPhotoActivity.this,
    						getResources().getString(R.string.open_image_fail), Toast.LENGTH_LONG).show();
    			} else {
    				setImageView(false);
    			}
    		} else {
    			setImageView(true);
				JeLog.d(TAG, "setImageView called, but bitmap is null");
				Toast.makeText(CameraPhotoActivity.this,
						getResources().getString(R.string.open_image_fail), Toast.LENGTH_LONG).show();
    		}
    	}
	};
    
    /**
     * true marks a failed load and only disables confirm; false enables it and hands mBitmap to
     * the PhotoView.
     */
    public void setImageView(boolean flag) {
    	if (flag) {
    		mConfirmBtn.setClickable(false);
    	} else {
    		mConfirmBtn.setClickable(true);
    		mImageView.setBitmap(mBitmap);
    	}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.tab_back:
			MobclickAgent.onEvent(CameraPhotoActivity.this, "tab_back");
			finish();
			break;
		case R.id.button_confirm://构造一个Intent传递给主界面
			MobclickAgent.onEvent(this, "send_photo");
			// Null means no bitmap was ever delivered; the activity then finishes without calling
			// setResult.
			imagePath = getImagePath();
			if(imagePath == null){
				JeLog.d(TAG, "getImagePath called, but path is null");
    			Toast.makeText(this,
						getResources().getString(R.string.send_image_fail), Toast.LENGTH_SHORT).show();
    			finish();
    			return;
			}
			// The "compressing" label is shown just before the result is set and the activity
			// finishes.
			mCompress.setVisibility(View.VISIBLE);
			Intent intent = new Intent();
			intent.putExtra(IMAGE_RET, imagePath);
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
		
	}
	
    /**
     * Writes the displayed bitmap into IMAGE_COMPRESS_PATH through BitmapUtil.getAvatarPath,
     * passing the source file path, and returns the written file's path.
     */
    public String getImagePath() {
    	if (mBitmap == null) {
			JeLog.d(TAG, "mBitmap getImage to SuperImageView, but mBitmap is null");
			return null;
		} else {
			String retPath = BitmapUtil.getAvatarPath(mBitmap, PathUtils.IMAGE_COMPRESS_PATH,mFilePath);
			return retPath;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mBinded){
			unbindService(mServiceConnection);
			mBinded = false;
		}
		
		// mBitmap and mTmpBitmap can refer to the same bitmap, since the handler receives
		// mTmpBitmap as its payload.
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
		 * The service must report itself started before any UI is built; if the remote call
		 * throws, the exception is printed and setup continues.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				if (!mCoreService.isStarted()) {
					startActivity(new Intent(CameraPhotoActivity.this, WelcomeActivity.class));
					CameraPhotoActivity.this.finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			initActionBar();
			initViews();
			setListeners();
		}

		public void onServiceDisconnected(ComponentName arg0) {
		}
	}
}
