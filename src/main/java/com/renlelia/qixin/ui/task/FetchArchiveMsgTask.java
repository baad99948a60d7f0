/*
 * Fetches archived messages newer than lastRecvMsgTime in the background through the session
 * manager, first with kind 5 and then 4, and then clears the first-use flag. Work is done only
 * when a CoreService was given.
 */
package com.renlelia.qixin.ui.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.utils.PrefUtils;

import net.sqlcipher.database.SQLiteException;

public class FetchArchiveMsgTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = FetchArchiveMsgTask.class.getSimpleName();

	private CoreService mCoreService = null;
	private ICoreService mICoreService = null;
	private Context mContext;
	private String lastRecvMsgTime;

	public FetchArchiveMsgTask(Context context, CoreService coreService, String lastRecvMsgTime) {
		mContext = context;
		mCoreService = coreService;
		this.lastRecvMsgTime = lastRecvMsgTime;
	}

	public FetchArchiveMsgTask(Context context, ICoreService coreService, String lastRecvMsgTime) {
		mContext = context;
		mICoreService = coreService;
		this.lastRecvMsgTime = lastRecvMsgTime;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mCoreService != null) {
			try {
				// Both fetches and the flag update share one try. If the first fetch fails, the
				// second is skipped and the first-use flag stays set.
				mCoreService.mSessionManager.fetchArchiveMessages(5, -1, null, lastRecvMsgTime);
				mCoreService.mSessionManager.fetchArchiveMessages(4, -1, null, lastRecvMsgTime);
				if (PrefUtils.getFirstUseFromPreferece(mContext)) {
					PrefUtils.saveFirstUseToPreferece(mContext, false);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (SQLiteException sqe) {
				// Database errors are logged through JeLog and are not passed on to the caller.
				JeLog.stackTrace(TAG, sqe);
			}
		}
		if (mICoreService != null) {
		}
		return null;
	}
}
