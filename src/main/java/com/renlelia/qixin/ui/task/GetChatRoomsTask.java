/*
 * Runs off the main thread to ask the core service's chat room manager for chat rooms since a
 * locally stored timestamp, first seeding that timestamp when none is stored, then sending it as a
 * UTC string.
 */
package com.renlelia.qixin.ui.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.PrefUtils;

import java.util.Date;

public class GetChatRoomsTask extends AsyncTask<Void,Void,Void> {
    private static final String TAG = GetChatRoomsTask.class.getSimpleName();


    private CoreService mCoreService = null;
    private Context mContext = null;

    public GetChatRoomsTask(Context context, CoreService coreService) {
        this.mContext = context;
        this.mCoreService = coreService;
    }


    @Override
    protected Void doInBackground(Void... params) {
        // Without a service the task does nothing and returns null, leaving the stored timestamp
        // untouched.
        if(mCoreService != null) {
            if(TextUtils.isEmpty(PrefUtils.getLastLocalTimeStamp(mContext)) ) {
                // No stored timestamp yet: start 180 days before the server-adjusted current time
                Date date = new Date(new Date().getTime() + PrefUtils.getTimeOffset(mContext));
                date = DateUtils.getDateBefore(date, 180);
                PrefUtils.setLastLocalTimeStamp(mContext, date);
            }
            // The timestamp is read back from preferences after the seeding step, so a freshly
            // seeded value and an existing one go through the same UTC formatting.
            String str = DateUtils.getUTCDateString(mContext, PrefUtils.getLastLocalTimeStamp(mContext));
            try {
                // A RemoteException is only printed, and this task never advances the stored
                // timestamp, whether or not the call succeeds.
                mCoreService.mChatRoomManager.getChatRooms(str, "refresh");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
