/*
 * Fetches friends with arguments 0 and 1000 in the background, then asks the session manager to
 * update sessions. Work is done only when a CoreService was given.
 */
package com.renlelia.qixin.ui.task;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.service.aidl.ICoreService;

public class GetFriendsTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = FetchArchiveMsgTask.class.getSimpleName();
	private CoreService mCoreService = null;
	private ICoreService mICoreService = null;

	public GetFriendsTask(CoreService coreService) {
		mCoreService = coreService;
	}

	public GetFriendsTask(ICoreService coreService) {
		mICoreService = coreService;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mCoreService != null) {
			try {
				// Both calls share one try, so updateSession is skipped if getFriends throws.
				mCoreService.mFriendManager.getFriends(0, 1000);
				mCoreService.mSessionManager.updateSession();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
