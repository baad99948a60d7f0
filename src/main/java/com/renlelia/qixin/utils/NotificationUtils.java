package com.renlelia.qixin.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renlelia.qixin.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static helpers over shared state. Resident and breath-light notifications use
 * mNotificationManager; call notifications use mCallNotificationManager.
 */
public class NotificationUtils {
	
	private static final String TAG = NotificationUtils.class.getSimpleName();
	private static boolean isMsgUnread = false;
	private static NotificationManager mNotificationManager;
	private static NotificationManager mCallNotificationManager;
	private static NotificationCompat.Builder mInCallNotification;
	
	//通知时间.
	private static SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	
	/**
	 * Fixed ids. Notifying again with the same id replaces the earlier notification instead of
	 * adding one.
	 */
	public static final int NOTIFICATION_RESIDENT_ID = 21478;
	public static final int NOTIFICATION_CALL_ID = 21467;
	public static final int NOTIFICATION_BREATH_ID = 8214;
	
	//点击通知栏条目的时候发送的广播.
	public static final String GENERAL_BROADCAST = "com.renlelia.qixin.main";
	public static final String UNREAD_MESSAGE_BROADCAST = "com.renlelia.qixin.unReadMessage";
	public static final String MISS_PHONE_BROADCAST = "com.renlelia.qixin.missPhone";
	public static final String CALLING_PHONE_BROADCAST = "com.renlelia.qixin.callingPhone";
	public static final String CONFERENCE_BROADCAST = "com.renlelia.qixin.conference";
	public static final String NOTHING_BROADCAST = "com.renlelia.qixin.nothing";
	
	private static boolean isNetworkConn = true;//网络连接状态.
	
	/**
	 * Incremented once per unread-message resident update and never above 10; see the reset at the
	 * end of sendResidentNotification.
	 */
	private static int count = 0; //未读消息ticker交替计数.
	
    public static void destroyResidentNotification(Context context) {
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        
        // cancelAll removes every notification of the app, not only the resident one. The manager
        // is dropped so the next use fetches it again.
        mNotificationManager.cancelAll();
        mNotificationManager = null;
    }
    
    public static void destroyCallNotification(Context context) {
    	if(mCallNotificationManager == null) {
    		mCallNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    	}
    	
    	// This also cancels all of the app's notifications, resident ones included.
    	mCallNotificationManager.cancelAll();
    	mCallNotificationManager = null;
    }
    
    /**
     * 发送常驻notification
     */
    public static void sendResidentNotification(Context context, ResidentInfo info) {
    	Context appContext = context.getApplicationContext();
    	
		String QuickTipText = "";
		String title = "";
		String content = "";
		
		Intent intent = new Intent();
    	//待更新的项目.
    	switch (info.getMPCMark()) {
		case 0:
		{
			//程序运行中
			QuickTipText = appContext.getString(R.string.app_name) 
			+ appContext.getString(R.string.resident_notification_isrunning);
			title = appContext.getString(R.string.app_name);
			content = appContext.getString(R.string.resident_notification_isrunning);
			intent.setAction(GENERAL_BROADCAST);
		}
			break;
		case 1:
			//会议中.
			QuickTipText = appContext.getString(R.string.resident_notification_conf_running);
			title = appContext.getString(R.string.app_name);
			content = appContext.getString(R.string.resident_notification_conf_running);
			intent.setAction(CONFERENCE_BROADCAST);
			break;
		case 16:
			//拨打电话(执行中.)
			QuickTipText = appContext.getString(R.string.resident_notification_call_running);
			title = appContext.getString(R.string.app_name);
			content = appContext.getString(R.string.resident_notification_call_running);
			intent.setAction(CALLING_PHONE_BROADCAST);
			break;
		case 256:
			//未接电话.
			QuickTipText = appContext.getString(R.string.resident_notification_miss_phone);
			title = appContext.getString(R.string.app_name);
			content = appContext.getString(R.string.resident_notification_miss_phone);
			intent.setAction(MISS_PHONE_BROADCAST);
			break;
		case 4096: {
			//未读消息
			String str[] = info.formatMsgString(appContext);
			
			// If formatMsgString gives null, the texts stay empty but the unread action is still
			// set.
			if(str != null) {
				QuickTipText = str[0];
				title = str[1];
				content = str[2];
			}
			intent.setAction(UNREAD_MESSAGE_BROADCAST);
		}
			break;
		default:
			//其他情况
			intent.setAction(NOTHING_BROADCAST);
			break;
		}
		
		// On every second unread update a trailing space is appended, so consecutive tickers
		// differ in text.
		if(info.getMPCMark() == 4096) {
			//判断未读消息状态.
			count++;
			if(count % 2 == 0) {
				//偶数则加空格
				QuickTipText = QuickTipText + " ";
			}
		}
    	
        // Request code 0 and flags 0, so broadcasts with an equal action reuse one PendingIntent,
        // shared with sendCallNotification.
        PendingIntent contentIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
        .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.bar_message_icon))
        .setContentIntent(contentIntent)
        .setContentTitle(title)
        .setContentText(content)
        .setTicker(QuickTipText)
        .setWhen(System.currentTimeMillis())
        .setOngoing(true);
        
        if(AndroidVersion.isJellyBeanOrHigher()) {
        	builder.setPriority(Notification.PRIORITY_HIGH);
        }

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        // Only the icon field is set here, never setSmallIcon. Huawei devices always get it;
        // others get it only with unread messages or mark 1 or 16.
        if (Build.BRAND.equalsIgnoreCase("Huawei")) {
			//华为
			notification.icon = getNotificationIcon();
		} else {
			if(NotificationUtils.isHasgUnreadMsg() || info.getMPCMark() == 1 || info.getMPCMark() == 16) {
				notification.icon = getNotificationIcon();
			}
		}
        
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        
        mNotificationManager.notify(NotificationUtils.NOTIFICATION_RESIDENT_ID, notification);
        
        // The reset happens at 10, an even number, so parity keeps alternating: counts run 1..10,
        // then 0, then 1 again.
        if(count >= 10) {
        	//让count在小范围内变化
        	if(count % 2 == 0) {
        		count = 0;
        	}
        }
    }
	
    /**
     * 发送会议/电话notification
     * 通话 会议 广播接收
     */
    public static void sendCallNotification(Context context, ResidentInfo info, Bitmap photoBitmap, String callName) {
    	Context appContext = context.getApplicationContext();
    	
		String QuickTipText = "";
		String content = "";
		
		Intent intent = new Intent();
    	//待更新的项目.
    	switch (info.getMPCMark()) {
		case 16:
			//拨打电话(执行中.)
			QuickTipText = appContext.getString(R.string.app_name);
			content = appContext.getString(R.string.resident_notification_call_running);
			intent.setAction(CALLING_PHONE_BROADCAST);
			break;

		case 1:
			//会议中.
			QuickTipText = appContext.getString(R.string.app_name);
			content = appContext.getString(R.string.resident_notification_conf_running);
			intent.setAction(CONFERENCE_BROADCAST);
			break;	
		default:
			//其他情况
			intent.setAction(NOTHING_BROADCAST);
			break;
		}
    	
        // Same request code and flags as the resident notification, so an equal action yields the
        // same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
        .setSmallIcon(R.drawable.icon_nacard_call_n)
        .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.bar_message_icon))
        .setContentIntent(contentIntent)
        .setContentTitle(QuickTipText)
        .setContentText(content)
        .setTicker(QuickTipText)
        .setWhen(System.currentTimeMillis())
        .setOngoing(true);
        
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        if(mCallNotificationManager == null) {
        	mCallNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        
        // Own id, so the call notification sits beside the resident one instead of replacing it.
        mCallNotificationManager.notify(NotificationUtils.NOTIFICATION_CALL_ID, notification);
    }
    
    /**
     * 产生通知状态栏通知，前台service动态通知
     */
    public static Notification buildResidentNotification(Context context, ResidentInfo info) {
    	Context appContext = context.getApplicationContext();
    	
		String QuickTipText = "";
		String title = "";
		String content = "";
		
		Intent intent = new Intent();
    	//待更新的项目.
    	switch (info.getMPCMark()) {
		case 0:
		{
			//程序运行中
			QuickTipText = appContext.getString(R.string.app_name) 
			+ appContext.getString(R.string.resident_notification_isrunning);
			title = appContext.getString(R.string.app_name);
			content = appContext.getString(R.string.resident_notification_isrunning);
			intent.setAction(GENERAL_BROADCAST);
		}
			break;
		case 1:
			//会议中.
			QuickTipText = appContext.getString(R.string.resident_notification_conf_running);
			title = appContext.getString(R.string.app_name);
			content = appContext.getString(R.string.resident_notification_conf_running);
			intent.setAction(CONFERENCE_BROADCAST);
			break;
		case 16:
			//拨打电话(执行中.)
			QuickTipText = appContext.getString(R.string.resident_notification_call_running);
			title = appContext.getString(R.string.app_name);
			content = appContext.getString(R.string.resident_notification_call_running);
			intent.setAction(CALLING_PHONE_BROADCAST);
			break;
		case 256:
			//未接电话.
			QuickTipText = appContext.getString(R.string.resident_notification_miss_phone);
			title = appContext.getString(R.string.app_name);
			content = appContext.getString(R.string.resident_notification_miss_phone);
			intent.setAction(MISS_PHONE_BROADCAST);
			break;
		case 4096: {
			//未读消息
			String str[] = info.formatMsgString(appContext);
			
			if(str != null) {
				QuickTipText = str[0];
				title = str[1];
				content = str[2];
			}
			intent.setAction(UNREAD_MESSAGE_BROADCAST);
		}
			break;
		default:
			//其他情况
			intent.setAction(NOTHING_BROADCAST);
			break;
		}
    	
        PendingIntent contentIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
        .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.bar_message_icon))
        .setContentIntent(contentIntent)
        .setContentTitle(title)
        .setContentText(content)
        .setTicker(QuickTipText)
        .setWhen(System.currentTimeMillis())
        .setOngoing(true);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }
    
    /**
     * 打开呼吸灯
     */
    public static void turnOnBreathLight(Context context) {
        Log.i("JeNotiLight", " turnOnBreathLight ");

        Context appContext = context.getApplicationContext();

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Cancelling first makes the following notify post a new notification rather than update
        // the old one.
        mNotificationManager.cancel(NotificationUtils.NOTIFICATION_BREATH_ID);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);

        // ARGB opaque green, 1 ms on and 0 ms off.
        builder.setLights(0xff00ff00, 1, 0); // LED灯闪烁

        Intent resultIntent = new Intent();
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this request before creating
        // the new one.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0,
                resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        mNotificationManager.notify(NotificationUtils.NOTIFICATION_BREATH_ID, notification);
    }
    
    /**
     * 关闭呼吸灯
     */
    public static void turnOffBreathLight(Context context) {
        Log.i("JeNotiLight", " turnOffBreathLight ");

        Context appContext = context.getApplicationContext();

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        mNotificationManager.cancel(NotificationUtils.NOTIFICATION_BREATH_ID);
    }
    
	/**
	 * A null name or number becomes empty so the text never reads "null". The builder is kept
	 * between calls, so icon, ticker and time are set only when it is first created.
	 */
	public static void showNotificationForCall(int notifiId, Context context, String name, String number) {
		if (name == null) {
			name = "";
		}
		if (number == null) {
			number = "";
		}
		int icon = R.drawable.call_conf_member_btn;
		CharSequence tickerText = context.getResources().getText(R.string.ongoing_call);
		long when = System.currentTimeMillis();
		if (mInCallNotification == null) {
			mInCallNotification = new NotificationCompat.Builder(context);
			mInCallNotification.setSmallIcon(icon);
			mInCallNotification.setTicker(tickerText);
			mInCallNotification.setWhen(when);
			mInCallNotification.setOngoing(true);
		}
		// Tapping starts the class of the passed context as an activity.
		Intent notificationIntent = new Intent(context, context.getClass());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mInCallNotification.setContentTitle(context.getResources().getText(R.string.ongoing_call));
		mInCallNotification.setContentText(name + "  " + number);
		mInCallNotification.setContentIntent(contentIntent);
		Notification notification = mInCallNotification.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		// Overwrites the shared manager field with one from the given context; the resident
		// methods then reuse it.
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(notifiId, notification);
	}
	
    public static void cancelNotificationForCall(int notifiId, Context context){

    	if(mCallNotificationManager == null){
    		mCallNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	}
    	mCallNotificationManager.cancel(notifiId);
    	mCallNotificationManager = null;
    	// Clearing the builder makes the next showNotificationForCall set icon, ticker and time
    	// again.
    	mInCallNotification = null;
    	
    }
    
    /**
     * 是否是网络连接情况
     * @param flag
     */
    public static void setIsNetworkconn(boolean flag){
    	isNetworkConn = flag;
    }
    
    public static boolean isIsnetworkconn(){
    	return isNetworkConn;
    }
    
    public static void setIsHasgUnreadMsg(boolean flag) {
    	isMsgUnread = flag;
    }
    
    public static boolean isHasgUnreadMsg() {
    	return isMsgUnread;
    }
    
    
    
    private static int getNotificationIcon() {
        // Lollipop and higher get the bar_message_icon_l variant.
        final boolean whiteIcon = AndroidVersion.isLollipopOrHigher();
        return whiteIcon ? R.drawable.bar_message_icon_l : R.drawable.bar_message_icon;
    }
}
