/*
 * Lets the user trigger an organization data refresh through the bound core service and watch its
 * progress. If the core service is not running, the user is sent to WelcomeActivity and this
 * screen closes without binding. Otherwise the screen binds to the service. On connection it
 * registers one progress listener with the contact manager and then wires the update button. A
 * click runs AsyncUpdateOrgTask, which shows a dialog that can't be cancelled and calls updateOrg
 * off the UI thread. Progress callbacks from the binder thread are posted to the main looper so
 * they can update the dialog text.
 */
package com.renlelia.qixin.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.R;
import com.renlelia.qixin.service.aidl.IContactUpdateListener;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.dialog.DoingDialog;
import com.renlelia.qixin.ui.widget.Toast;
import com.umeng.analytics.MobclickAgent;

public class OrgUpdateActivity extends SherlockFragmentActivity implements
		View.OnClickListener {

	private static final String TAG = "OrgUpdateActivity";

	/**
	 * Explicit component intent naming the core service by package and class. It is static, so
	 * every instance binds with the same intent.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	private ICoreService mCoreService;

	private final ServiceConnection mServConn = new MyServiceConnection();

	private DoingDialog mDoingDialog;

	private Handler mHandler;

	/**
	 * Set from bindService's return value. onDestroy removes the listener and unbinds only when
	 * this is true.
	 */
	private boolean mBinded = false;

	/**
	 * Kept so the exact instance registered with the contact manager can be removed again in
	 * onDestroy.
	 */
	private ContactUpdateListener mUpdateListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The redirect branch never calls setContentView or bindService, so mBinded stays false
		// and onDestroy skips cleanup.
		if (!JeApplication.isCoreServiceRunning(this)) {
			Intent i = new Intent(this, WelcomeActivity.class);
			startActivity(i);
			finish();
		} else {
			setContentView(R.layout.fragment_org_update);
			initActionBar();
			// The flag set has no BIND_AUTO_CREATE, so this bind does not create the service; it
			// relies on the running check above.
			mBinded = bindService(CORE_SERVICE_INTENT, mServConn, BIND_ADJUST_WITH_ACTIVITY);
		}
		// A main-looper handler lets onProcesses, which runs on a binder thread, touch the dialog
		// on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
	}

	private void initActionBar() {
		ActionBar actionBar = this.getSupportActionBar();
		final View headView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout2, null);
		actionBar.setCustomView(headView);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		ViewGroup tab_back_layout = (ViewGroup) headView
				.findViewById(R.id.tab_back);
		tab_back_layout.setOnClickListener(this);
		TextView title = (TextView) headView.findViewById(R.id.titleText);
		title.setText(R.string.system_information);
		headView.findViewById(R.id.tab_refresh_layout).setVisibility(
				View.INVISIBLE);
	}

	/**
	 * Called only from onServiceConnected, so the update button does nothing until mCoreService is
	 * set and the listener is registered.
	 */
	private void buildView() {

		findViewById(R.id.update_btn).setOnClickListener(this);
		
	}

	private void initOnService() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBinded) {
			try {
				// The listener is removed before unbindService, while the binder is still usable.
				// A RemoteException is only printed, and unbinding still happens.
				mCoreService.getContactManager().removeContactUpdateListener(
						mUpdateListener);
				mUpdateListener = null;
			} catch (RemoteException e) {

				e.printStackTrace();
			}
			unbindService(mServConn);
			mBinded = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			finish();
			break;
		case R.id.update_btn:
			// Each click starts a fresh task. The modal dialog it shows blocks further clicks
			// until the task finishes.
			new AsyncUpdateOrgTask().execute();
			break;
		}

	}

	private final class MyServiceConnection implements ServiceConnection {
		public MyServiceConnection() {

		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);
			initOnService();
			try {
				// 只加载一次
				if (mUpdateListener == null) {
					mUpdateListener = new ContactUpdateListener();
					mCoreService.getContactManager().addContactUpdateListener(
							mUpdateListener);
				}
			} catch (RemoteException e) {

				e.printStackTrace();
			}
			buildView();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	}

	class ContactUpdateListener extends IContactUpdateListener.Stub {
		@Override
		public void onProcesses(final int process) throws RemoteException {

			Log.v(TAG, "onProcesses " + process + "  visible:"
					+ mDoingDialog.isVisible());

			if (mHandler != null)
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mDoingDialog.setTip(getResources().getString(
								R.string.session_org_update_process)
								+ process + "%");
						mDoingDialog.invalidate();
					}
				});
		}

	}

	/**
	 * Runs the blocking remote updateOrg call on a worker thread and reports a Boolean result. The
	 * Integer progress type is not published here; progress arrives through the listener instead.
	 */
	private final class AsyncUpdateOrgTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.v(TAG, "AsyncUpdateOrgTask onPreExecute");
			mDoingDialog = new DoingDialog();
			mDoingDialog.setTitle(getResources().getString(
					R.string.session_org_update_tips));
			mDoingDialog.setTip(getResources().getString(R.string.updating));
			mDoingDialog.show(getSupportFragmentManager(), "doingdialog");
			// Non-cancelable, so the dialog stays up until onPostExecute dismisses it.
			mDoingDialog.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.v(TAG, "AsyncUpdateOrgTask doInBackground");
			try {
				return mCoreService.getContactManager().updateOrg();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// A RemoteException ends up here, so a failed remote call shows the failure toast just
			// as a false result does.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			Log.v(TAG, "AsyncUpdateOrgTask onPostExecute");

			// On success the screen closes; on failure it stays open so the button can be pressed
			// again.
			if (success) {
				Toast.makeText(OrgUpdateActivity.this, R.string.org_update_success,
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(OrgUpdateActivity.this, R.string.org_update_failed,
						Toast.LENGTH_LONG).show();
			}
			// dismissAllowingStateLoss avoids a state-loss exception when the task finishes after
			// the activity's state was saved.
			mDoingDialog.dismissAllowingStateLoss();
		}
	}
}
