/*
 * Sets the status with code 4000 and an empty string, off the main thread, through either the
 * local UserManager or the remote IUserManager. Each constructor sets only one of them.
 */
package com.renlelia.qixin.ui.task;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.renlelia.qixin.service.UserManager;
import com.renlelia.qixin.service.aidl.IUserManager;

public class ChangeStatusTask extends AsyncTask<Void, Void, Void> {

	private UserManager mUserManager = null;
	private IUserManager mIUserManager = null;
	public ChangeStatusTask(UserManager userManager) {
		mUserManager = userManager;
	}
	
	public ChangeStatusTask(IUserManager userManager) {
		mIUserManager = userManager;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if(mUserManager != null) {
			mUserManager.changeStatus(4000, "");
		}
		if(mIUserManager != null) {
			try {
				// A remote failure is only printed; the task still completes with null.
				mIUserManager.changeStatus(4000, "");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
