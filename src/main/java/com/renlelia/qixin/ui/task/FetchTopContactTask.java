/*
 * Loads top contacts in the background through either the local or the remote manager. Each
 * constructor sets only one of them.
 */
package com.renlelia.qixin.ui.task;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.renlelia.qixin.service.TopContactManager;
import com.renlelia.qixin.service.aidl.ITopContactManager;

public class FetchTopContactTask extends AsyncTask<Void, Void, Void> {

	private TopContactManager mTopContactManager = null;
	private ITopContactManager mITopContactManager = null;

	public FetchTopContactTask(TopContactManager topContactManager) {
		mTopContactManager = topContactManager;
	}

	public FetchTopContactTask(ITopContactManager topContactManager) {
		mITopContactManager = topContactManager;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mTopContactManager != null) {
			try {
				// Failures are printed and swallowed; the task always returns null.
				mTopContactManager.loadTopContacts();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (mITopContactManager != null) {
			try {
				mITopContactManager.loadTopContacts();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
