/*
 * Opens an activity when a notification's broadcast arrives, choosing the target from the action.
 * It starts the activity from the application context and falls back to MainActivity when the
 * target cannot be started. It also records in JeApplication that the start came from a
 * notification, unless the stored start mode is 12.
 */
package com.renlelia.qixin;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.ConfOperationActivity;
import com.renlelia.qixin.ui.InCallActivity;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.utils.SharePrefUtils;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final Intent needIntent = new Intent();
        // MainActivity is the default, so any action not matched below opens it with no tab extra.
        String targetActivity = MainActivity.class.getName();
        // NEW_TASK is required because the activity is started from a non-activity context.
        needIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        JeLog.d(TAG, "NotificationBroadcastReceiver, action " + action);
        if (action.equals("com.renlelia.qixin.conference")) {
            targetActivity =
                    ConfOperationActivity.class.getName();
        } else if (action.equals("com.renlelia.qixin.missPhone")) {
            // The missed-call action opens MainActivity on the phone tab (index 1), and the
            // unread-message action on the messages tab (index 0).
            needIntent.putExtra("FragmentTabPos", 1);
        } else if (action.equals("com.renlelia.qixin.callingPhone")) {
            targetActivity = InCallActivity.class.getName();
        } else if (action.equals("com.renlelia.qixin.unReadMessage")) {
            needIntent.putExtra("FragmentTabPos", 0);
        } else if (action.equals("com.renlelia.qixin.main")) {
            targetActivity = MainActivity.class.getName();
        }

        int startMode = SharePrefUtils.getStartModeFromPreferece(context);
        // Any start mode other than 12 marks the launch as coming from a notification.
        if (startMode != 12) {
            JeApplication.mStartFromNotification = true;
        }

        JeLog.v(TAG, "targetActivity:" + targetActivity);

        try {
            needIntent.setComponent(new ComponentName(context.getPackageName(),
                    targetActivity));
            context.getApplicationContext().startActivity(needIntent);
        } catch (ActivityNotFoundException e) {
            needIntent.setComponent(new ComponentName(context.getPackageName(),
                    MainActivity.class.getName()));
            context.getApplicationContext().startActivity(needIntent);
        }
    }
}
