/*
 * Applies for a download token and requests public accounts with arguments null and 1 in the
 * background. On the main thread it then starts four follow-up tasks: recent archive, friends,
 * friend applications and vcards. Each follow-up runs on its own new cached thread pool, so they
 * can run at the same time.
 */
package com.renlelia.qixin.ui.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.utils.PrefUtils;

import java.util.concurrent.Executors;

public class DownLoadTokenTask extends AsyncTask<Void, Void, Void> {
	
	CoreService mCoreService = null;
	ICoreService mICoreService = null;
	Context mContext;
	String lastRecvMsgTime = "";
	String lastRecvOfflineTime = "";
	String lastRecvNotication = "";

	public DownLoadTokenTask(CoreService coreService, Context context) {
		mCoreService = coreService;
		mContext = context;
		// The three last-received stamps are read from preferences once, when the task is
		// constructed.
		lastRecvMsgTime = PrefUtils.getLastRevMsgStampFromPreferece(mContext);
		lastRecvOfflineTime = PrefUtils.getLastRevOfflineStampFromPreferece(mContext);
		lastRecvNotication = PrefUtils.getLastRevNoticationMsgStampFromPreferece(mContext);
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mCoreService != null) {
			try {
				// Both calls share one try, so if applying for the token throws, public accounts
				// are not requested.
				mCoreService.mOfflineTransferManager.applyDonwloadToken();
				mCoreService.mPublicAccountManager.getPublicAccounts(null, 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(mICoreService != null) {
			try {
				mICoreService.getOfflineTransferManager().applyDonwloadToken();
				mICoreService.getPublicAccountManager().getPublicAccounts(null, 1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		GetRecentArchiveTask getRoamingMsgTask = new GetRecentArchiveTask(mContext, mCoreService);
		getRoamingMsgTask.executeOnExecutor(Executors.newCachedThreadPool());
		
		// mContext is cast to CoreService here and below, so the context passed in must be a
		// CoreService, or a ClassCastException is thrown.
		GetFriendsTask getFriendsTask = new GetFriendsTask((CoreService)mContext);
		getFriendsTask.executeOnExecutor(Executors.newCachedThreadPool());
		
		GetFriendApplyTask getFriendApplyTask = new GetFriendApplyTask(mContext, (CoreService)mContext);
		getFriendApplyTask.executeOnExecutor(Executors.newCachedThreadPool());
		
		FetchVCardsTask fetchVCardsTask = new FetchVCardsTask((CoreService)mContext);
		fetchVCardsTask.executeOnExecutor(Executors.newCachedThreadPool());
	}
}
