/*
 * Captures a verification code from incoming SMS through two paths: this receiver's SMS
 * broadcasts, and a content observer on the SMS store that reads the newest unread message. Both
 * post the message text to one handler. Its index counter lets only the first usable text through,
 * extracts the first 4-digit number and passes it to AfterReceive.autoFill, then stops the
 * observer. The two-argument constructor must be used, since it sets the context, callback and
 * observer the other methods rely on.
 */
package com.renlelia.qixin;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.SharePrefUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSCodeBroadcast extends BroadcastReceiver {
    private static final String TAG = SMSCodeBroadcast.class.getSimpleName();
    /**
     * Callback that receives the extracted code; set only by the two-argument constructor.
     */
    private AfterReceive afterReceive;
    private SmsContentObserver smsContentObserver;
    private Context context;

    public SMSCodeBroadcast() {

    }

    /**
     * The observer is registered at once and unregistered after the first code is delivered, or
     * when the screen unregisters this receiver.
     */
    public SMSCodeBroadcast(Context context, AfterReceive afterReceive) {
        this.afterReceive = afterReceive;
        // new Handler() binds to the looper of the constructing thread, so observer changes are
        // delivered there.
        smsContentObserver = new SmsContentObserver(context, new Handler());
        this.context = context;
        this.context
                .getContentResolver()
                .registerContentObserver(Uri.parse("content://sms/"), true,
                        smsContentObserver);
    }

    /** Stops observing the SMS store; the screens call it when they unregister this receiver. */
    public void unregisterObserver() {
        context.getContentResolver().unregisterContentObserver(smsContentObserver);
    }

    public interface AfterReceive {
        void autoFill(String code);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            JeLog.d(TAG, "bundle is null, maybe program has no permission to read system message");
            return;
        }
        Object[] pdus = (Object[]) bundle.get("pdus");
        // At most the first five PDUs are inspected
        int count = pdus == null ? 0 : (pdus.length > 5 ? 5 : pdus.length);
        // With 7 PDUs, count is 5 and only smg[0..4] are filled; with no PDUs, the loop does not
        // run.
        SmsMessage[] smg = new SmsMessage[pdus == null ? 1 : count];
        for (int i = 0; i < count; i++) {
            smg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            // Each PDU is checked on its own; only bodies containing the configured sms.signature
            // are forwarded to the handler.
            if (smg[i].getMessageBody().contains(SharePrefUtils.getGeneralConfig(context, "sms.signature"))) {
                String content = smg[i].getMessageBody();
                Message message = handler.obtainMessage();
                message.obj = content;
                handler.sendMessage(message);
            }
            JeLog.d(TAG, smg[i].getMessageBody());
        }

    }

    /**
     * Counts messages reaching the handler from either path; shared state deciding which one fills
     * the code.
     */
    private int index = 0;
    // Only the first message with an SMS body fills the code and stops observing the SMS store
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Later messages push index past 1 and are ignored. A null or "no result!" content
            // resets it.
            String content = (String) msg.obj;
            // Trace: a first message "code 1234" takes index to 1 and fills; a second takes it to
            // 2 and is ignored, and index is never reset after a fill. If the first is "no
            // result!", index returns to 0 and the next message counts as first.
            index++;
            if (index == 1) {
                if (content != null && !"no result!".equals(content)) {
                    afterReceive.autoFill(spliteNumberFromString(content));
                    // After a fill, the observer stops so later SMS changes no longer query the
                    // store.
                    context.getContentResolver().unregisterContentObserver(smsContentObserver);
                } else {
                    index = 0;
                }
            }

            super.handleMessage(msg);
        }
    };

    // Returns the first 4-digit number in the text, or an empty string
    String spliteNumberFromString(String str) {
        // "\\d+" matches whole digit runs, so longer numbers are not split: in "ref 12345 code
        // 6789", "12345" is skipped and "6789" is returned.
        String regEx = "\\d+";
        String code;
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);

        while (m.find()) {
            code = m.group();
            if (code.length() == 4) return code;
        }
        return "";

    }

    /**
     * Inner, non-static class so that onChange can post to the outer receiver's handler.
     */
    public class SmsContentObserver extends ContentObserver {

        private Context context;

        public SmsContentObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Message message = handler.obtainMessage();
            message.obj = getSmsInPhone();
            handler.sendMessage(message);
        }

        // Body of the newest unread SMS, or "no result!" when there is none
        public String getSmsInPhone() {
            Log.d(TAG, "getSmsInPhone");
            final String SMS_URI_ALL = "content://sms/";

            StringBuilder smsBuilder = new StringBuilder();

            try {
                ContentResolver cr = context.getContentResolver();
                String[] projection = new String[]{"_id", "body", "date"};
                Uri uri = Uri.parse(SMS_URI_ALL);
                // The selection read = 0, sorted by date descending, puts the newest unread
                // message first; only that row's body is used.
                Cursor cur = cr.query(uri, projection, "read = 0", null, "date desc");

                if (cur != null && cur.moveToFirst()) {
                    int smsbodyColumn = cur.getColumnIndex("body");
                    String smsbody = cur.getString(smsbodyColumn);
                    if (smsbody == null) smsbody = "";
                    smsBuilder.append(smsbody);
                } else {
                    smsBuilder.append("no result!");
                }

                // The cursor is closed on both the found and the not-found branch.
                if (cur != null) {
                    cur.close();
                }
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            }

            return smsBuilder.toString();
        }
    }
}
