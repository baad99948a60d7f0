/*
 * Pages through the recent archive from the last fetch stamp. The first query passes a null id,
 * and each returned id is passed to the next query until an empty or null id comes back. After
 * that the first-use flag is cleared. This task uses the project's own AsyncTask.
 */
package com.renlelia.qixin.ui.task;

import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.loadimageutils.asynctask.AsyncTask;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.PrefUtils;

public class GetRecentArchiveTask extends AsyncTask<Void, Void, Void> {
	private Context mContext;
	private CoreService mCoreService;

	public GetRecentArchiveTask(Context mContext, CoreService mCoreService) {
		this.mContext = mContext;
		this.mCoreService = mCoreService;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The stamp from preferences is formatted as UTC and reused unchanged for every page.
		String timeStamp = DateUtils.getUTCDateString(mContext, PrefUtils.getLastFetchRecentMsgStamp(mContext));
		// Keep querying with the returned id until no further page is reported
		String retId = mCoreService.mSessionManager.queryRecentArchive(timeStamp, null);
		while (!TextUtils.isEmpty(retId)) {
			retId = mCoreService.mSessionManager.queryRecentArchive(timeStamp, retId);
		}
		// The flag is cleared only after the paging loop has returned an empty id.
		if (PrefUtils.getFirstUseFromPreferece(mContext)) {
			PrefUtils.saveFirstUseToPreferece(mContext, false);
		}
		return null;
	}
}
