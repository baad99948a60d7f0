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
		// Only the CoreService constructor sets mCoreService, so a task built from an ICoreService
		// returns here without pulling anything.
		if(mCoreService != null){
			try {
				mCoreService.mRichMessageManager.pullNoficationMsg(0, lastRecvNotication);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
