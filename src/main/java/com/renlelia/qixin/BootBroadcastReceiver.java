/*
 * Handles any broadcast delivered to it, without checking the intent's action: it logs, stores
 * start mode 22 in preferences, then starts CoreService through an explicit intent.
 */
package com.renlelia.qixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.SharePrefUtils;

public class BootBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "BootBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        JeLog.d(TAG, "Receiver boot broadcast ...");

        Intent coreService = new Intent();
        coreService.setPackage("com.renlelia.qixin");
        // The explicit package and class name make the intent target this one service.
        coreService.setClassName("com.renlelia.qixin", "com.renlelia.qixin.CoreService");

        // save start mode
        SharePrefUtils.saveStartModeToPreferece(context, 22);
        // The start mode is saved before this call.
        context.startService(coreService);

    }

}
