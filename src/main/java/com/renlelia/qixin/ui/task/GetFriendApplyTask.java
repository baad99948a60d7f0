/*
 * Fetches friend applications of every status since a stored stamp, seeding that stamp on first
 * use.
 */
package com.renlelia.qixin.ui.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.service.FriendApply;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.PrefUtils;

import java.util.Date;

public class GetFriendApplyTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = GetFriendApplyTask.class.getSimpleName();

	private CoreService mCoreService = null;
	private Context mContext = null;

	public GetFriendApplyTask(Context context, CoreService coreService) {
		mContext = context;
		mCoreService = coreService;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mCoreService != null) {
			// With no stamp stored, it seeds one from the current time plus the stored time
			// offset. getDateBefore then moves that back by 15 * 24 = 360, and the result is saved
			// so later runs start from it.
			if (TextUtils.isEmpty(PrefUtils.getLastGetFrindApplyStamp(mContext))) {
				Date lastTimeStamp =  new Date(new Date().getTime() + PrefUtils.getTimeOffset(mContext));
				lastTimeStamp = DateUtils.getDateBefore(lastTimeStamp, 15 * 24);
				PrefUtils.setLastGetFrindApplyStamp(mContext, lastTimeStamp);
			}
			// The stored stamp, whether just seeded or saved earlier, is formatted as a UTC string
			// for the request.
			String timeStamp = DateUtils.getUTCDateString(mContext, PrefUtils.getLastGetFrindApplyStamp(mContext));
			try {
				mCoreService.mFriendManager.getFriendApplyList(timeStamp, FriendApply.STATUS_ALL);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
