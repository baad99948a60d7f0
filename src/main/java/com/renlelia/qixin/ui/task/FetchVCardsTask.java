/*
 * Requests changed vcards with arguments "all", "", "mainVersion" off the main thread; the given
 * CoreService must not be null.
 */
package com.renlelia.qixin.ui.task;

import android.os.AsyncTask;

import com.renlelia.qixin.CoreService;

public class FetchVCardsTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = FetchVCardsTask.class.getSimpleName();

	private CoreService mCoreService = null;

	public FetchVCardsTask(CoreService coreService) {
		mCoreService = coreService;
	}

	@Override
	protected Void doInBackground(Void... params) {
		mCoreService.mVcardManager.getChangedVCards("all", "", "mainVersion");
		return null;
	}
}
