package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.ValidateMsg;
import com.renlelia.qixin.utils.DateUtils;

/**
 * Friend and tenement requests (validateMessages), one row per participant.
 */
public class ValidateMessageHelper {

    private static ValidateMessageHelper mValidateMessageHelper;
    private Context mContext;

    public ValidateMessageHelper(Context context) {
        mContext = context;
    }

    public static ValidateMessageHelper getHelperInstance(Context context) {
        if (mValidateMessageHelper == null) {
            synchronized (ValidateMessageHelper.class) {
                if (mValidateMessageHelper == null) {
                    mValidateMessageHelper = new ValidateMessageHelper(context.getApplicationContext());
                }
            }
        }
        return mValidateMessageHelper;
    }

    /** Stores a received request, unread and not yet answered, over an earlier one of its participant. */
    public void addValidateMessage(ValidateMsg message) {
        ContentValues values = new ContentValues();
        values.put("participant", message.getParticipant());
        values.put("operator_jid", message.getOperatorJid());
        values.put("name", message.getName());
        values.put("body", message.getBody());
        values.put("timestamp", DateUtils.getDateString(message.getTimeStamp()));
        values.put("validateType", message.getValidateType());
        values.put("unread", 1);
        mContext.getContentResolver().insert(UserDataMeta.ValidateMessagesTable.CONTENT_URI, values);
    }

    /** Marks the request of this participant read. */
    public void deleteUnRead(String participant) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        mContext.getContentResolver().update(UserDataMeta.ValidateMessagesTable.CONTENT_URI, values,
                "participant=?", new String[]{participant});
    }

    /** How many requests are still unread. */
    public int getUnRead() {
        int count = 0;
        Cursor c = mContext.getContentResolver().query(UserDataMeta.ValidateMessagesTable.CONTENT_URI,
                new String[]{"_id"}, "unread>?", new String[]{"0"}, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /** The name stored with the request of this participant, or "". */
    public String getNameByJid(String participant) {
        String name = "";
        if (TextUtils.isEmpty(participant)) {
            return name;
        }
        Cursor c = mContext.getContentResolver().query(UserDataMeta.ValidateMessagesTable.CONTENT_URI,
                new String[]{"name"}, "participant=?", new String[]{participant}, null);
        if (c != null) {
            if (c.moveToNext() && c.getString(0) != null) {
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }

    /** Sets the state (ValidateMsg.VALIDATE_*) of the request of this participant. */
    public void updateValidate(String participant, int validateState) {
        ContentValues values = new ContentValues();
        values.put("validateState", validateState);
        mContext.getContentResolver().update(UserDataMeta.ValidateMessagesTable.CONTENT_URI, values,
                "participant=?", new String[]{participant});
    }
}
