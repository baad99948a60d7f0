/*
 * Holds what a resident notification shows: a bit mask of conference, call, missed-call and
 * unread-message states, plus the latest unread counts, sender and text. The setters OR flags into
 * the mask and setGeneralInfo clears it. When the unread flag is set, formatMsgString turns the
 * unread data into the three strings the notification needs.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.R;

public class ResidentInfo {

    /**
     * Both counts stay -1 until setUnReadMsgInfo is called.
     */
    private int unReadOwnerCount = -1;
    private int unReadMsgCount = -1;
    private String lastUnReadOwner = null;
    private String lastUnReadMsg = null;
    // bit flags: 0x0001 conference, 0x0010 on phone, 0x0100 missed call, 0x1000 unread messages
    private int mpcMark = 0;
    
    public void setUnReadMsgInfo(int owerCount, int msgCount, String owerName, String msgText) {
        // The unread flag is set only when both counts are positive and both texts are non-empty,
        // but all four values are stored either way; nothing here clears the flag except
        // setGeneralInfo.
        boolean ok = (owerCount > 0 && msgCount > 0 && !TextUtils.isEmpty(owerName) && !TextUtils.isEmpty(msgText));
        mpcMark |= (ok ? 0x1000 : 0);
        unReadOwnerCount = owerCount;
        unReadMsgCount = msgCount;
        lastUnReadOwner = owerName;
        lastUnReadMsg = msgText;
    }
    public void setConferenceInfo() {
        mpcMark |= 0x0001;
    }
    public void setSipPhoneInfo() {
    }
    public void setGeneralInfo(){
      // Resets only the flag mask; the stored counts and texts are kept.
      mpcMark = 0;
    }
    public void setMissPhoneInfo() {
        mpcMark |= 0x0100;
    }
    public void setOnPhoneInfo() {
        mpcMark |= 0x0010;
    }
    public boolean isOnPhoneInfo() {
        // True only when the on-phone bit is the sole flag: 0x0010 gives true, 0x0110 gives false.
        return mpcMark == 0x0010;
    }

    public int getMPCMark() {
        return mpcMark;
    }

    public int getUnReadOwnerCount() {
        return unReadOwnerCount;
    }

    public int getUnReadMsgCount() {
        return unReadMsgCount;
    }

    public String getLastUnReadOwner() {
        return lastUnReadOwner;
    }

    public String getLastUnReadMsg() {
        return lastUnReadMsg;
    }
    
    public String[] formatMsgString(Context context){
        // ORing in the three lower flags gives 0x1111 only when the unread bit is set and no bit
        // outside those four is, so a mask of 0x1100 passes and 0x0100 returns null.
        int mark = mpcMark;
        // only built when the unread-message flag is set
        if((mark | 0x0111) != 0x1111)
            return null;
        // Index 0 holds the short text, 1 the notification title and 2 its body.
        String[] strings = new String[3];
        String quickText;
        String notificationTitle;
        String notificationText;
        notificationTitle = context.getString(R.string.app_name);
        String runningTitle = context.getString(R.string.app_name) + context.getString(R.string.resident_notification_isrunning);       
        
    	boolean showMsgContent = PrefUtils.getShowMsgContent(context);
        // When message content may be shown, several senders give a summary of sender and message
        // counts under the app-name title, while a single sender becomes the title with the
        // message as the body.
        if (showMsgContent) {
            quickText = String.format(context.getString(R.string.resident_notification_msg_quick),lastUnReadOwner,lastUnReadMsg);
            if(unReadOwnerCount > 1){
                 notificationText = String.format(context.getString(R.string.resident_notification_msg_tips),unReadOwnerCount,unReadMsgCount);
            }else{
                notificationTitle = lastUnReadOwner;
                notificationText = lastUnReadMsg;
            }            
		} else {
			// When message content is hidden, the short text and the body are the same
			// unread-count string.
			notificationTitle = context.getString(R.string.app_name);
			quickText = String.format(context.getString(R.string.resident_notification_msg_count),unReadMsgCount);
            notificationText = String.format(context.getString(R.string.resident_notification_msg_count),unReadMsgCount);
		}
        strings[0] = quickText;
        strings[1] = notificationTitle;
        strings[2] = notificationText;
        return strings;
    }
}
