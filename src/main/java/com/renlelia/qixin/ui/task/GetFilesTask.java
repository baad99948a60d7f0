/*
 * Requests offline files and shared own files since lastRecvOfflineTime in the background, through
 * the offline transfer manager and the session manager. Work is done only when a CoreService was
 * given.
 */
package com.renlelia.qixin.ui.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.utils.PrefUtils;

public class GetFilesTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = FetchArchiveMsgTask.class.getSimpleName();

	private CoreService mCoreService = null;
	private ICoreService mICoreService = null;
	private Context mContext;
	private String lastRecvOfflineTime;

	public GetFilesTask(Context context, CoreService coreService, String lastRecvOfflineTime) {
		mContext = context;
		mCoreService = coreService;
		this.lastRecvOfflineTime = lastRecvOfflineTime;
	}

	public GetFilesTask(Context context, ICoreService coreService, String lastRecvOfflineTime) {
		mContext = context;
		mICoreService = coreService;
		this.lastRecvOfflineTime = lastRecvOfflineTime;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mCoreService != null) {
			try {
				PrefUtils.getFirstFetchMsgFlag(mContext);
				// The two calls take the stamp in different positions: getOfflineFiles takes ""
				// then the stamp, and getSharedOwnFiles takes the stamp then "". Keep that order
				// when editing. A failure in the first call skips the second.
				mCoreService.mOfflineTransferManager.getOfflineFiles(mCoreService.mSessionManager, "", lastRecvOfflineTime, 2);
				mCoreService.mOfflineTransferManager.getSharedOwnFiles(mCoreService.mSessionManager, lastRecvOfflineTime, "", 2);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
