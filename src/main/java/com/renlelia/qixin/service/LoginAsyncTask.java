/*
 * Runs the login sequence on a background thread against the ICoreService passed to execute. The
 * steps are: connect, authenticate, check for a forced password change, fetch time and tenement
 * data, check the SD card, update the organization, load top contacts and notify the logged-in
 * listeners. Progress goes out as STATE_* codes, and the result is LOGIN_FAIL, MODIFY_PWD or
 * LOGIN_SUCC. Some progress and result values share numbers (LOGIN_FAIL and STATE_AUTH_RUNNING are
 * both 1), so the two must not be mixed. mCoreService is kept so that onCancelled can clean up the
 * connection.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.RemoteException;

import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.service.aidl.ICoreService;

public class LoginAsyncTask extends AsyncTask<ICoreService, Integer, Integer>{

	private static final String TAG = "LoginAsyncTask";

	public static final int STATE_CONNECT_RUNNING = 0;
	public static final int STATE_AUTH_RUNNING = 1;
	public static final int STATE_DOWNLOAD_CONTACTS_RUNNING = 3;

	public static final int LOGIN_FAIL = 1;
	public static final int MODIFY_PWD = 2;
	public static final int LOGIN_SUCC = 3;

	private Context mContext; 

	public static final int STATE_CONNECT_FAILED = 4;
	public static final int STATE_AUTH_FAILURE = 5;
	public static final int STATE_SDCARD_UNMOUNTED = 6;
	public static final int STATE_DOWNLOAD_CONTACTS_ERROR = 7;
	public static final int STATE_GET_NTX_INFO_RUNNING = 2;
	public static final int STATE_GET_NTX_INFO_FAILURE = 8;
	public static final int STATE_MODIFY_FAIL_NO_RESPONSE = 9;
	public static final int STATE_MODIFY_FAIL_ERROR = 10;
	public static final int STATE_MODIFY_SUCC = 11;
	public static final int STATE_SUCCESS = 12;
	public static final int STATE_FAILED = 13;

	private ICoreService mCoreService;
	
	public LoginAsyncTask(Context context){
		mContext = context;
	}
	
	@Override
	protected Integer doInBackground(ICoreService... params) {
		// Only the first argument is used; calling execute with no service makes this line throw.
		mCoreService = params[0];
		
		try {
						
			// 连接中……
			publishProgress(STATE_CONNECT_RUNNING);
			if (!mCoreService.getXmppConnection().connect(-1)) {
			  publishProgress(STATE_CONNECT_FAILED); //连接失败，重试！
			  return LOGIN_FAIL;
			}
			
			// 验证中……
			publishProgress(STATE_AUTH_RUNNING);			
			
			// For -1 and -2 the connection is cleaned up before failing, with a different progress
			// code for each; any other return value continues as a successful login.
			switch (mCoreService.getXmppConnection().login()) {
			    case -1:
			    	mCoreService.getXmppConnection().cleanupConnection();
			    	publishProgress(STATE_AUTH_FAILURE);//认证失败，请确认账号、密码是否正确！
			    	return LOGIN_FAIL;
			    case -2:
			    	mCoreService.getXmppConnection().cleanupConnection();
			    	publishProgress(STATE_FAILED);
			    	return LOGIN_FAIL;
			}

			// A forced password change ends the task here, before tenement and organization
			// loading, with no STATE_SUCCESS progress.
			if (mCoreService.getXmppConnection().queryIsForcePwdChange()) {
			    return MODIFY_PWD;
			}
			
			mCoreService.getXmppConnection().getTimeExtension();
			mCoreService.getXmppConnection().getTenement(Tenement.TYPE_NOT_LOAD_DB);
			
			// t1 times only the work from this point on; it feeds the debug log line near the end.
			long t1 = System.currentTimeMillis();
			publishProgress(STATE_DOWNLOAD_CONTACTS_RUNNING);	

			// The organization data needs mounted external storage; without it the task fails even
			// though authentication succeeded.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				JeLog.d(TAG,"SD Crad mounted fail when loadOrganization!");
	    		publishProgress(STATE_SDCARD_UNMOUNTED);
	    		return LOGIN_FAIL;
	    	}
			// With result 1, tenements are marked as having nothing newer and the steps continue.
			// With -1, the download token and public accounts are requested and the task returns
			// success early, skipping top contacts, the listeners and STATE_SUCCESS. Any other
			// value continues.
			switch (mCoreService.getNewOrgManager().updateOrganization(null, 1)) {
			case 1:
				TenementHelper.getHelperInstance(mContext).setAllTenementHasNoNewer();
				break;
			case -1:
				mCoreService.getOfflineTransferManager().applyDonwloadToken();
				mCoreService.getPublicAccountManager().getPublicAccounts(null, 1);
				return LOGIN_SUCC;
			default:
				break;
			}
			
			mCoreService.getTopContactManager().loadTopContacts();
			//通知异步拉取会话
			mCoreService.getXmppConnection().fireLoginedListeners(STATE_SUCCESS);
			
			JeLog.d(TAG,"asyncload spend time : "+(System.currentTimeMillis() - t1));
			publishProgress(STATE_SUCCESS);
									
		} catch (RemoteException e) {
			e.printStackTrace();
			// Any remote failure ends with LOGIN_FAIL, and no failure progress code is published.
			return LOGIN_FAIL;
		}
			
		return LOGIN_SUCC;
		
	}
	
	@Override
	protected void onCancelled() {
		try {
			
			// Cleans up only when a service was received and is still connected; the null check
			// covers cancellation before doInBackground starts.
			if(mCoreService != null && mCoreService.getXmppConnection().isConnected())
				mCoreService.getXmppConnection().cleanupConnection();
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
}
