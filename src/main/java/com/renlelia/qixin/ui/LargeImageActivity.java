/*
 * Shows one contact's large avatar, identified by the "jid" extra. It redirects to WelcomeActivity
 * when the core service is not running or not started. Once the bound service connects, buildView
 * looks up the cached big and small avatar ids through AvatarHelper. A missing big avatar is
 * downloaded in LoadBigAvatarAsyncTask, which falls back to the small avatar when the download
 * fails.
 */
package com.renlelia.qixin.ui;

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

import java.util.concurrent.Executors;

import com.renlelia.qixin.ui.widget.PhotoView;

// 显示大图
public class LargeImageActivity extends SherlockFragmentActivity {

	private String TAG = LargeImageActivity.class.getSimpleName();

	private PhotoView photoView;
	private LinearLayout mProgressLayout;
	// 联系人的jid
	private String mJid;
	// 小图
	private String smallAvatarId;
	// 大图
	private String bigAvatarId;

	private AvatarHelper mAvatarHelper;

	private VcardHelper mVcardHelper;
	private final static Intent CORE_SERVICE_INTENT;

	private final ServiceConnection mServConn = new MyServiceConnection();

	private ICoreService mCoreService;

	private boolean mBinded = false;

	static {
		CORE_SERVICE_INTENT = new Intent();
		ComponentName cn;
		cn = new ComponentName("com.renlelia.qixin", "com.renlelia.qixin.CoreService");
		CORE_SERVICE_INTENT.setComponent(cn);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate called");
		// The service check comes first, so no layout or bind happens when the user is sent to
		// WelcomeActivity.
		if (!JeApplication.isCoreServiceRunning(this)) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			this.finish();
		} else {
			setContentView(R.layout.big_avatar_browser);
			mAvatarHelper = new AvatarHelper(this);
			mVcardHelper = new VcardHelper(this);
			// The view is built only after the connection, because the download path needs
			// mCoreService.
			mBinded = bindService(CORE_SERVICE_INTENT, mServConn,
					Context.BIND_ADJUST_WITH_ACTIVITY);
		}
	}

	/**
	 * Shows the cached big avatar at once when its id exists. Otherwise it starts a download and
	 * shows a progress layout.
	 */
	private void buildView() {
		photoView = (PhotoView) findViewById(R.id.photoView);
		mProgressLayout = (LinearLayout) findViewById(R.id.big_avatar_progress);

		Intent intent = getIntent();
		mJid = intent.getStringExtra("jid");
		smallAvatarId = mAvatarHelper.getAvatarId(mJid, Avatar.SMALL_AVATAR);
		bigAvatarId = mAvatarHelper.getAvatarId(mJid, Avatar.BIG_AVATAR);
		if (TextUtils.isEmpty(bigAvatarId)) {
			// Runs on a new cached thread pool rather than AsyncTask's default executor.
			new LoadBigAvatarAsyncTask().executeOnExecutor(
					Executors.newCachedThreadPool());
		} else {
			photoView.setBitmap(BitmapUtil.getFilePathByAvatarId(this,
					bigAvatarId));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
	}

	/**
	 * Asks the vcard manager to download the large avatar from the URL stored for mJid. On success
	 * it re-reads the big avatar id, so onPostExecute can load the new file.
	 */
	class LoadBigAvatarAsyncTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			mProgressLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				result = mCoreService.getVcardManager().asynDownAvatar(mJid,
						mVcardHelper.getAvatarUrlByJid(mJid),
						CacheFile.DOWN_LARGE_IMAGE);
				if (result) {
					// Updated on the background thread and read in onPostExecute after the task
					// completes.
					bigAvatarId = mAvatarHelper.getAvatarId(mJid, Avatar.BIG_AVATAR);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mProgressLayout.setVisibility(View.GONE);
			// A failed download or a RemoteException leaves result false, so the small avatar is
			// shown instead.
			if (result) {
				photoView.setBitmap(BitmapUtil.getFilePathByAvatarId(
						LargeImageActivity.this, bigAvatarId));
			} else {
				photoView.setBitmap(BitmapUtil.getFilePathByAvatarId(
						LargeImageActivity.this, smallAvatarId));
			}
		}
	}

	private final class MyServiceConnection implements ServiceConnection {

		public MyServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			try {
				// Not yet started sends the user to WelcomeActivity. If this check throws a
				// RemoteException, the error is printed and buildView still runs.
				if (!mCoreService.isStarted()) {
					Intent i = new Intent(LargeImageActivity.this,
							WelcomeActivity.class);
					startActivity(i);
					finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Called on every connection callback, so a reconnect builds the view again.
			buildView();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}
}
