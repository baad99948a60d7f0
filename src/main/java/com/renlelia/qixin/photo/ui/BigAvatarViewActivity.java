/*
 * Shows a contact's large avatar, downloading it through the bound core service when no local copy
 * is recorded. onCreate redirects to WelcomeActivity if the core service is not running, otherwise
 * binds to it; the view is built only in onServiceConnected after isStarted confirms the service
 * is ready, so mCoreService is set before buildView or the download task uses it. If the download
 * fails, the small avatar is shown instead.
 */
package com.renlelia.qixin.photo.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.providers.AvatarHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.servercachetransfer.CacheFile;
import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.WelcomeActivity;

import java.util.concurrent.Executors;

import com.renlelia.qixin.ui.widget.PhotoView;

/**
 * 大头像查看界面
 *
 */
public class BigAvatarViewActivity extends SherlockFragmentActivity {

		
	private String TAG = BigAvatarViewActivity.class.getSimpleName();
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	private final ServiceConnection mServConn = new MyServiceConnection();
	static {
		// The service is addressed by explicit package and class name, and the static intent is
		// built once for all instances.
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService"));
	}
	
	private ICoreService mCoreService;
	/**
	 * Holds bindService's result so onDestroy unbinds only a connection that was actually bound;
	 * unbinding an unbound connection throws IllegalArgumentException.
	 */
	private boolean mBinded = false;
	private AvatarHelper mAvatarHelper;
	private VcardHelper mVcardHelper;
	private String smallAvatarId;
	private String bigAvatarId;
	private LinearLayout mProgressLayout;
	private PhotoView photoView;
	private String mJid;
	
	/**
	 * The annotation silences lint's API-level check for BIND_ADJUST_WITH_ACTIVITY here and
	 * executeOnExecutor in buildView.
	 */
	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate called");
		if (!JeApplication.isCoreServiceRunning(BigAvatarViewActivity.this)) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		} else {
			setContentView(R.layout.big_avatar_browser);
			mAvatarHelper = new AvatarHelper(this);
			mVcardHelper = new VcardHelper(this);
			mBinded = bindService(CORE_SERVICE_INTENT, mServConn, Context.BIND_ADJUST_WITH_ACTIVITY);
		}
		
	}
	

	private void buildView() {
		photoView=(PhotoView)findViewById(R.id.photoView);
		mProgressLayout = (LinearLayout) findViewById(R.id.big_avatar_progress);
		Intent intent = getIntent();
		// The contact comes from the intent's "jid" extra; both avatar ids are looked up for it,
		// the small one being kept as the fallback image.
		mJid = intent.getStringExtra("jid");
		smallAvatarId =mAvatarHelper.getAvatarId(mJid, Avatar.SMALL_AVATAR);
		bigAvatarId =mAvatarHelper.getAvatarId(mJid, Avatar.BIG_AVATAR);
		
		// An empty or null big-avatar id means no large file is known yet, so a download starts;
		// otherwise the stored file is shown directly.
		if (TextUtils.isEmpty(bigAvatarId)) {
			//需要下载该头像
			new LoadBigAvatarAsyncTask().executeOnExecutor(Executors.newCachedThreadPool());
		}else{//头像存在
			photoView.setBitmap(BitmapUtil.getFilePathByAvatarId(BigAvatarViewActivity.this, bigAvatarId));
		}
	}
	
	@Override 
	protected void onDestroy() { 
	    super.onDestroy();
		if (mBinded)
		{
			unbindService(mServConn);
			mBinded=false;
		}
	}
	
	private final class MyServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mCoreService = ICoreService.Stub.asInterface(service);			
		    try {
				// If isStarted throws RemoteException, the trace is printed and control still
				// reaches buildView.
				if(!mCoreService.isStarted()){
					startActivity(new Intent(BigAvatarViewActivity.this, WelcomeActivity.class));
					finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}		
			buildView();
		}
	}
	
	class LoadBigAvatarAsyncTask extends AsyncTask<String, Integer, Boolean> {

		 @Override
		    protected void onPreExecute() {
			 mProgressLayout.setVisibility(View.VISIBLE);
		 }
		@Override
		protected Boolean doInBackground(String... params) {
			 boolean result = false;
			try {
				// The download runs off the UI thread with the contact's avatar URL from
				// VcardHelper; a RemoteException leaves result false.
				result = mCoreService.getVcardManager().asynDownAvatar(
						mJid,
						mVcardHelper.getAvatarUrlByJid(mJid),CacheFile.DOWN_LARGE_IMAGE );
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mProgressLayout.setVisibility(View.GONE);
			if (result) {//下载成功
				// The id is read again after a successful download, since the value from buildView
				// was empty.
				bigAvatarId = mAvatarHelper.getAvatarId(mJid, Avatar.BIG_AVATAR);
				photoView.setBitmap(BitmapUtil.getFilePathByAvatarId(BigAvatarViewActivity.this, bigAvatarId));
			}else{//失败
				photoView.setBitmap(BitmapUtil.getFilePathByAvatarId(BigAvatarViewActivity.this, smallAvatarId));
			}
			
		}
	}
}
