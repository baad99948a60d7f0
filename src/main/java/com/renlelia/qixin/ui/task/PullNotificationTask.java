/*
 * Pulls notification messages on a background thread, passing a fixed 0 and the last received
 * notification marker to the rich message manager. Each constructor sets only one of the two
 * service references. doInBackground checks the CoreService field first, falls back to the
 * ICoreService, and does nothing if both are null. RemoteException is printed and swallowed, and
 * the task returns no result.
 */
package com.renlelia.qixin.ui.task;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.service.aidl.ICoreService;

/**
 * 拉取通知消息
 */
public class PullNotificationTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = FetchArchiveMsgTask.class.getSimpleName();
	private CoreService mCoreService = null;
	private ICoreService mICoreService = null;
	private String lastRecvNotication;
	
	public PullNotificationTask(CoreService coreService, String lastRecvNotication) {
		this.mCoreService = coreService;
		this.lastRecvNotication = lastRecvNotication;
	}
	
	public PullNotificationTask(ICoreService coreService, String lastRecvNotication) {
		this.mICoreService = coreService;
		this.lastRecvNotication = lastRecvNotication;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		// A task built from an ICoreService pulls through its rich message manager.
		if(mCoreService != null){
			try {
				// The in-process service exposes its manager as a field, while the interface below
				// must go through a getter.
				mCoreService.mRichMessageManager.pullNoficationMsg(0, lastRecvNotication);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (mICoreService != null) {
			try {
				mICoreService.getRichMessageManager().pullNoficationMsg(0, lastRecvNotication);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
