/*
 * Keeps per-user settings and state in an Android SharedPreferences file whose name sits in the
 * static fileName, which createUserPref sets at login. Each accessor opens the store by that name
 * and either reads one key with a fixed default or writes one or more keys and commits. Some keys
 * are built from a prefix plus a conversation jid, and a few getters combine a stored flag with
 * the device ringer mode. createUserPref must run before the accessors so that they reach the
 * current user's file. The last methods read or write stores that other classes keep.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import com.renlelia.qixin.pjsip.NativeSipPhone;
import com.renlelia.qixin.providers.TopContactsHelper;
import com.renlelia.qixin.service.JeLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class PrefUtils {
    static String TAG = "PrefUtils";
    /**
     * Name of the current user's preference file, shared by the whole process. createUserPref sets
     * it at each login, so another account's login switches to that account's file; clearUserPref
     * empties the file without resetting it. Methods that don't check it pass a null name to
     * getSharedPreferences until createUserPref has run.
     */
    public static String fileName = null;
    private static String MSG_NOTIFY_PREFIX = "msg_notify_";
    /**
     * Per-conversation key prefixes: the stored key is the prefix followed by a jid, so
     * "draft_text_" plus "a@host" gives "draft_text_a@host" and each conversation has its own
     * entry in the user file.
     */
    private static String DRAFT_TEXT_PREFIX = "draft_text_";
    private static String NOT_DISTURB_PREFIX = "not_disturb_";
    private static String REMIND_PREFIX = "remind_";
    private static String SET_TOP_PREFIX = "set_top_";

    /**
     * Builds the user file name by appending "_dyqx" to the given id, so "1001" becomes
     * "1001_dyqx". A repeated call with the same id leaves fileName as it is, and a null id yields
     * "null_dyqx" through string concatenation.
     */
    public static void createUserPref(Context context, String userDataIdentification) {
    	JeLog.d(TAG, "Login process, createUserPref called. fileName: "
        		+ fileName + " , userDataIdentification: " + userDataIdentification);

    	// A later call with a different id (another account after a logout) switches the file.
    	if (fileName == null || !fileName.equals(userDataIdentification + "_dyqx")) {
    		// fileName is replaced before the store is opened, so every later accessor uses the
    		// new user's file.
    		fileName = userDataIdentification + "_dyqx";
    		// The store opened here is not kept; each accessor opens it again by name.
    		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    		JeLog.d(TAG, "fileName: " + fileName);
    	}
    }

	/**
	 * Removes every key from the current user's file in one synchronous commit. Afterwards each
	 * getter falls back to its default, so getFirstUseFromPreferece returns true again and
	 * getLastLoginTime returns 0. Does nothing while fileName is still null.
	 */
	public static void clearUserPref(Context context) {
		if (fileName != null) {
			JeLog.d(TAG, "clearUserPref, fileName is " + fileName);
			SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		}
	}
    /**
     * Registers the listener on the store that fileName names at call time, and does nothing
     * before login. Android holds these listeners only weakly, so the caller must keep its own
     * reference. If a later createUserPref switches fileName, the listener stays attached to the
     * earlier user's store.
     */
    public static void registerOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener l){

    	if (fileName != null) {
    		SharedPreferences preferenct = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	    	preferenct.registerOnSharedPreferenceChangeListener(l);
    	}
    }
    /**
     * Must run while fileName still names the store the listener was registered on. After a switch
     * to another account it looks up the new store, and the old registration stays in place.
     */
    public static void unregisterOnSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener l){

    	if (fileName != null) {
    		SharedPreferences preferenct = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	    	preferenct.unregisterOnSharedPreferenceChangeListener(l);
    	}
    }
    /**
     * Mode 0, used here and in many methods below, is Context.MODE_PRIVATE, so both spellings open
     * the same private store.
     */
    public static void saveLastLoginTime(Context context,long time){
    	SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("last_login_time", time);
		editor.commit();
    }
    /**
     * Returns 0 when no login time has been saved in this user's file, including right after
     * clearUserPref.
     */
    public static long getLastLoginTime(Context context){
    	SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
    	return preferences.getLong("last_login_time", 0);
    }
    
    /**
     * Returns "" when no account is stored. getNtxInfoFromreference and getNtxUserFromPreference
     * both read the account through this method.
     */
    public static String getSipAccountFromPreference(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String str = preferences.getString("sip_account", "");
		return str;
	}
    
    /**
     * Under the SharedPreferences contract a null string removes the key, so a later read returns
     * ""; commit writes on the calling thread before it returns.
     */
    public static void saveSipAccountToPreference(Context context, String ntxUser) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sip_account", ntxUser);
        editor.commit();
    }
    
    public static String getSipPasswordFromPreference(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String str = preferences.getString("sip_password", "");
		return str;
	}
    
    public static void saveSipPassword(Context context, String password) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sip_password", password);
        editor.commit();
    }
    
    /**
     * Reads "auth_account", which is a separate entry from "sip_account"; returns "" when unset.
     */
    public static String getAuthAccountFromPreference(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String str = preferences.getString("auth_account", "");
		return str;
	}
    
    public static void saveAuthAccountToPreference(Context context, String authAccount) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("auth_account", authAccount);
        editor.commit();
    }
    
    /*
     * 获取是否支持多方通话
     */
    public static boolean getConferenceEnabled(Context context) {
		// Defaults to true, so conference calling counts as enabled until saveConferenceEnabled
		// stores false.
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		boolean str = preferences.getBoolean("conferenceEnabled", true);
		return str;
	}

    /*
     * 设置是否支持多方通话
     */
    public static void saveConferenceEnabled(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("conferenceEnabled", flag);
        editor.commit();
    }
    /*
     * 获取sip服务器、端口和呼叫连接账号（sip_account）
     */
    public static String[] getNtxInfoFromreference(Context context) {
		// Bundles the raw server string, a port that is always "" and the SIP account into a
		// three-element array. The server string keeps any ";" separators, so "s1;s2" is returned
		// whole in element 0.
		String ip = getSipServerFromPreferece(context);
		String port = "";
		String account = getSipAccountFromPreference(context);

		String[] result = { ip, port, account };
		return result;
	}
    /*
     * 获取sip服务器地址
     */
    public static String[] getSipDomainFromPreference(Context context) {
		// Splits the stored SIP server on ";" into a primary and a secondary entry: "s1;s2" gives
		// {"s1","s2"}, and a single "s1" fills both slots, giving {"s1","s1"}. An empty or missing
		// value returns null instead of an array, so callers must check for null. Only the first
		// two parts are used, so "s1;s2;s3" drops "s3".
		String[] result = getNtxInfoFromreference(context);
		String[] sipServers = new String[2];
		if (result != null) {
			if(TextUtils.isEmpty(getSipServerFromPreferece(context))) {
				JeLog.d(TAG, "sipServers is null");
				sipServers = null;
			} else {
				// String.split drops trailing empty parts, so "s1;" yields one part and takes the
				// single-server branch below.
				String[] sbcServer = getSipServerFromPreferece(context).split(";");
				if(sbcServer.length > 1) {
					sipServers[0] = sbcServer[0];
					sipServers[1] = sbcServer[1];
				} else {
					sipServers[0] = sbcServer[0];
					sipServers[1] = sbcServer[0];
				}
			}
		}
		return sipServers;
	}
  
    /**
     * The local and server organisation versions live under two separate keys, "org_version" and
     * "org_srv_version"; both read as "" until saved.
     */
    public static String getOrgVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		String str = preferences.getString("org_version", "");
		return str;
	}
    public static void saveOrgVersion(Context context, String ver) {
        SharedPreferences preferences = context.getSharedPreferences(fileName,
                0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("org_version", ver);
        editor.commit();
    }
    
    public static String getSrvOrgVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		String str = preferences.getString("org_srv_version", "");
		return str;
	}

	public static void saveSrvOrgVersion(Context context, String ver) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("org_srv_version", ver);
		editor.commit();
	}
    
	public static void saveCallPrefixToPreferece(Context context,String callPrefix){
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("call_prefix", callPrefix);
		editor.commit();
	}
	
	/**
	 * Returns "" when no call prefix has been saved.
	 */
	public static String getCallPrefixFromPreferece(Context context){
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		String callPrefix = preferences.getString("call_prefix", "");
		return callPrefix;
	}
	
	/**
	 * Holds the raw server string that getSipDomainFromPreference splits on ";"; returns "" when
	 * unset. It is separate from "sbc_server" below.
	 */
	public static String getSipServerFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		String str = preferences.getString("sip_server", "");
		return str;
	}

	public static void saveSipServerToPreferece(Context context, String s) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("sip_server", s);
		editor.commit();
		JeLog.d(TAG, "saveSipServerToPreferece, sipServer " + s);
	}
	
	/**
	 * Reads "sbc_server", which getSipDomainFromPreference does not consult; returns "" when
	 * unset.
	 */
	public static String getSbcServerFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		String str = preferences.getString("sbc_server", "");
		return str;
	}

	public static void saveSbcServerToPreferece(Context context, String s) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("sbc_server", s);
		editor.commit();
		JeLog.d(TAG, "saveSbcServerToPreferece, sbcServer " + s);
	}
	
	/**
	 * Defaults to true, so a new or cleared user file reports a first use until
	 * saveFirstUseToPreferece stores false.
	 */
	public static boolean getFirstUseFromPreferece(Context context) {
    	SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		boolean isFirstUse = preferences.getBoolean("isFirstUse", true);
		return isFirstUse;
    }

	public static void saveFirstUseToPreferece(Context context,
			boolean isFirstUse) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isFirstUse", isFirstUse);
		editor.commit();
	}
	
	/**
	 * Unlike most getters this one checks fileName first. Before login it returns false; after
	 * login it returns the stored flag, which defaults to true.
	 */
	public static boolean getNeedToShowSessionTipFromPreferece(Context context) {
		SharedPreferences preferences;
		boolean isNeedToShow = false;
		if (fileName != null) {
			preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			isNeedToShow = preferences.getBoolean("need_session_tip", true);
		}
		return isNeedToShow;
	}
	
	public static void saveNeedToShowSessionTipToPreferece(Context context,
			boolean isFirstUse) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("need_session_tip", isFirstUse);
		editor.commit();
	}
	
	/**
	 * Same pattern as the session tip: false before login, otherwise the stored flag with a
	 * default of true.
	 */
	public static boolean getNeedToSaveContactsToDB(Context context) {
		SharedPreferences preferences;
		boolean isNeedToSave = false;
		if (fileName != null) {
			preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			isNeedToSave = preferences.getBoolean("need_savelocalcontact", true);
		}
		return isNeedToSave;
	}
	
	public static void saveNeedToSaveContactsToDB(Context context,
			boolean isNeed) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("need_savelocalcontact", isNeed);
		editor.commit();
	}
	
	/**
	 * Has no fileName check, unlike the session tip getter; defaults to true once a user file is
	 * in use.
	 */
	public static boolean getNeedToShowPhoneTipFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		boolean isNeedToShow = preferences.getBoolean("need_phone_tip", true);
		return isNeedToShow;
	}

	public static void saveNeedToShowPhoneTipToPreferece(Context context,
			boolean isFirstUse) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("need_phone_tip", isFirstUse);
		editor.commit();
	}

	/**
	 * save sys Contact version to Local preference
	 * 
	 * @param context
	 * @param ver
	 */
	public static void saveSysContactVersion(Context context, String ver) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("syscontact_version", ver);
		editor.commit();
	}

	/**
	 * get sys Contact version from Local preference
	 * 
	 * @param context
	 * @return
	 */
	public static String getSysContactVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		String verStr = preferences.getString("syscontact_version", "");
		return verStr;
	}

	/*
	 * 保存called NO 
	 */
	public static String getDetailsNumFromPreferece(Context context) {
		// Defaults to null rather than the "" most string getters here use, so callers must handle
		// a missing value.
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		String detailsNum = preferences.getString("details_num", null);
		return detailsNum;
	}
	public static void saveDetailsNumToPreferece(Context context, String callNum) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("details_num", callNum);
		editor.commit();
	}
	/*
	 * 保存GSM号码
	 */
	/**
	 * @param context
	 * @param Jid
	 * @return
	 */
	public static String getGSMNumFromPreferece(Context context, String Jid) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// The key is "gsm_num" followed directly by the jid with no separator, so "a@host" gives
		// "gsm_numa@host". The jid is used as given, so the full and bare forms of one address are
		// separate entries. Returns null when unset.
		String gsmNum = preferences.getString("gsm_num"+Jid, null);
		return gsmNum;
	}
	/**
	 * @param context
	 * @param Jid
	 * @param callNum
	 */
	public static void saveGSMNumToPreferece(Context context, String Jid, String callNum) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("gsm_num"+Jid, callNum);
		editor.commit();
	}
	/*
	 * 保存用户呼叫号码
	 */
	/**
	 * @param context
	 * @param Jid
	 * @return
	 */
	public static String getIPNumFromPreferece(Context context, String Jid) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Keyed the same way with "ip_num", so "a@host" gives "ip_numa@host"; returns null when
		// unset.
		String ipNum = preferences.getString("ip_num"+Jid, null);
		return ipNum;
	}
	/**
	 * @param context
	 * @param Jid
	 * @param callNum
	 */
	public static void saveIPNumToPreferece(Context context, String Jid, String callNum) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("ip_num"+Jid, callNum);
		editor.commit();
	}
	/*
	 * 保存被叫号码
	 */
	public static void saveCallDataToPreferece(Context context, String callNum, String calleeName, String prefixNum, int callType, String calleeJid) {
		// Writes all five call fields through one editor and one commit, so they are replaced
		// together and each call overwrites the previous callee. Null strings remove their keys,
		// and the matching getters then return null.
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("call_num", callNum);
		editor.putString("call_name", calleeName);
		editor.putString("call_prefixnum", prefixNum);
		editor.putInt("call_type", callType);
		editor.putString("call_jid", calleeJid);
		editor.commit();
	}
	/**
	 * The call getters below return null when their field was never saved or was saved as null.
	 */
	public static String getCallNumFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String CallNum = preferences.getString("call_num", null);
		return CallNum;
	}
	public static String getCallNameFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String CallName = preferences.getString("call_name", null);
		return CallName;
	}
	public static String getCallPrefixNumFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String prefixNum = preferences.getString("call_prefixnum", null);
		return prefixNum;
	}
	/**
	 * Returns 1 when no call type has been saved.
	 */
	public static int getCallTypeFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		int CallType = preferences.getInt("call_type", 1);
		return CallType;
	}
	public static String getCallJidFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String CalleeJid = preferences.getString("call_jid", null);
		return CalleeJid;
	}
	
	/*
	 * 写SIP日志设置
	 */
	public static boolean isWriteSipLog(Context context) {
		// Defaults to true, so SIP log writing is on until setWriteSipLog stores false.
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		boolean isWriteSipLog = preferences
				.getBoolean("write_sip_log", true);
		return isWriteSipLog;
	}

	/**
	 * Persists the flag first and then passes it to the native SIP layer through
	 * JNI_SetWriteLogFile. The running native side therefore changes at once, and isWriteSipLog
	 * later reports the same value.
	 */
	public static void setWriteSipLog(Context context, boolean isWrite) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("write_sip_log", isWrite);
		editor.commit();

		NativeSipPhone.JNI_SetWriteLogFile(isWrite);
	}
	
	/**
	 * @param context
	 * @param accountId
	 * @param isChecked
	 */
	public static void setDisplayCaller(Context context, String accountId,
			boolean isChecked) {
		// Writes to the store named by accountId, not by fileName. isDisplayCaller reads from
		// fileName, so it sees this value only when accountId equals the current fileName, such as
		// "1001_dyqx".
		SharedPreferences preferences = context.getSharedPreferences(accountId,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("display_caller", isChecked);
		editor.commit();
	}

	/**
	 * isDisplayCaller是否显示来电
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isDisplayCaller(Context context) {
		SharedPreferences preferences = null;
		boolean isDisplayCaller = false;
		// Returns false before login or while fileName is empty; otherwise it returns the stored
		// flag, which defaults to true.
		if (fileName != null && !fileName.equals("")) {
			preferences = context.getSharedPreferences(fileName,
					0);
			isDisplayCaller = preferences.getBoolean("display_caller", true);
		}
		return isDisplayCaller;
	}

	/**
	 * enterMsgFlag 设置enter是否发送消息
	 * 
	 * @param context
	 * @param enterMsgFlag 
	 */
	public static void setEnterKeySendMsg(Context context, boolean enterMsgFlag) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("enter_key_sendmsg", enterMsgFlag);
		editor.commit();
	}

	/**
	 * getEnterKeySendMsg 获取enter是否发送消息
	 * 
	 * @param context
	 * @return
	 */

	public static boolean getEnterKeySendMsg(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// default is false
		boolean enterMsgFlag = preferences.getBoolean("enter_key_sendmsg",
				false);
		return enterMsgFlag;
	}

	/**
	 * @param context
	 * @return
	 */
	public static boolean getDirectCallOutline(Context context) {
		// Defaults to true when nothing is stored.
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		boolean directCallOutline = preferences.getBoolean(
				"direct_call_outline", true);
		return directCallOutline;
	}

	/**
	 * @param context
	 * @param directCallOutline
	 */
	public static void setDirectCallOutline(Context context,
			boolean directCallOutline) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("direct_call_outline", directCallOutline);
		editor.commit();
	}
	
	/**
	 * Returns 0 when no id has been saved.
	 */
	public static long getOutlinePhoneId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		long outline_phone_id = preferences.getLong("outline_phone_id", 0);
		return outline_phone_id;
	}

	public static void saveOutlinePhoneIdToPreference(Context context,long outline_phone_id) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("outline_phone_id", outline_phone_id);
		editor.commit();
	}
	
	/**
	 * @param context
	 * @return
	 */
	public static boolean getSoftphoneKeyboardSound(Context context) {
		// This is the plain setting, default true; isSoftphoneKeyboardSoundConditionToSystemConf
		// also takes the ringer mode into account.
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		boolean softphoneKeyboardSound = preferences.getBoolean(
				"softphone_keyboard_sound", true);
		return softphoneKeyboardSound;
	}

	/**
	 * @param context
	 * @param softphoneKeyboardSound
	 */
	public static void setSoftphoneKeyboardSound(Context context,
			boolean softphoneKeyboardSound) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("softphone_keyboard_sound", softphoneKeyboardSound);
		editor.commit();
	}

	/**
	 * @param context
	 * @return
	 */
	public static boolean isSoftphoneKeyboardSoundConditionToSystemConf(
			Context context) {
		// Reads the same "softphone_keyboard_sound" key as getSoftphoneKeyboardSound and then asks
		// AudioManager for the current ringer mode.
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		boolean softphoneKeyboardSound = preferences.getBoolean(
				"softphone_keyboard_sound", true);

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Sound needs both the setting and RINGER_MODE_NORMAL. With the setting true and the phone
		// on vibrate, the result is false.
		return (softphoneKeyboardSound && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
	}

	/**
	 * @param context
	 * @param viberate
	 */
	public static void setViberate(Context context, boolean viberate) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("vibrate", viberate);
		editor.commit();
	}

	/**
	 * 返回值代表是否自动震动模式。而是否震动还需要通过
	 * isViberateConditionToSystemConf(Context context)来判断
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getViberate(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Defaults to true when nothing is stored.
		boolean viberate = preferences.getBoolean("vibrate", true);
		return viberate;
	}

	/**
	 * @param context
	 * @return
	 */
	public static boolean isViberateConditionToSystemConf(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		boolean viberate = preferences.getBoolean("vibrate", true);

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Only RINGER_MODE_SILENT blocks vibration. With the setting true, both the normal and the
		// vibrate ringer modes return true, whereas ring and keypad sound need the normal mode.
		return (viberate && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT);
	}

	/**
	 * @param context
	 * @param ring
	 */
	public static void setRing(Context context, boolean ring) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("ring", ring);
		editor.commit();
	}

	/**
	 * @param context
	 * @return
	 */
	public static boolean getRing(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Defaults to true when nothing is stored.
		boolean ring = preferences.getBoolean("ring", true);
		return ring;
	}

	/**
	 * @param context
	 * @return
	 */
	public static boolean isRingConditionToSystemConf(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		boolean ring = preferences.getBoolean("ring", true);

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Ringing needs the setting and RINGER_MODE_NORMAL. On vibrate or silent this returns
		// false even when the setting is true.
		return (ring && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
	}
	/**
	 * @param context
	 * @param offset
	 */
	public static void saveTimeOffsetToPreference(Context context, long offset) {
		// Stores the offset as given; saveVcardTimeToPreference adds it to the device clock.
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("time_offset", offset);
		editor.commit();
	}
	/**
	 * @param context
	 * @return
	 */
	public static long getTimeOffset(Context context) {
		// Returns 0 when no offset is saved, and in that case the vcard time is the plain device
		// time.
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		long offset = preferences.getLong("time_offset", 0);
		return offset;
	}
	/**
	 * @param context
	 */
	public static void saveVcardTimeToPreference(Context context){
		// The stored value is the device time in milliseconds plus the saved offset.
		long offset = getTimeOffset(context);
		// Example: an offset of 3000 and a device clock of 1,000,000 ms store 1,003,000.
		long vcardTime = offset+new Date().getTime();
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("vcard_time", vcardTime);
		editor.commit();
	}
	/**
	 * @param context
	 * @return
	 */
	public static long getVcardTime(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		long offset = preferences.getLong("vcard_time", 0);
		// Returns 0 until saveVcardTimeToPreference has run for this user.
		return offset;
	}
	
	public static void saveLastRevMsgStampToPreferece(Context context, Date date) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Formats through the shared mDateFormat, so the stored text follows its pattern; the
		// getter returns it as text, not as a Date.
		String timeStr = mDateFormat.format(date);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("last_rev_packet_stamp", timeStr);
		editor.commit();
	}

	public static String getLastRevMsgStampFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Returns "" when no stamp has been stored.
		String timeStr = preferences.getString("last_rev_packet_stamp", "");
		return timeStr;
	}
	public static void setLastFetchRecentMsgStamp(Context context, Date date) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Uses the same shared formatter, so this stamp has the same layout as the
		// received-message stamp.
		String timeStr = mDateFormat.format(date);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("last_fetch_recent_msg_stamp", timeStr);
		editor.commit();
	}

	public static String getLastFetchRecentMsgStamp(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		String timeStr = preferences.getString("last_fetch_recent_msg_stamp", "");
		return timeStr;
	}
	
	public static void setLastGetFrindApplyStamp(Context context, Date date) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Same formatter and layout as the other stamps; the getter returns "" until this has run.
		String timeStr = mDateFormat.format(date);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("last_get_apply_stamp", timeStr);
		editor.commit();
	}

	public static String getLastGetFrindApplyStamp(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		String timeStr = preferences.getString("last_get_apply_stamp", "");
		return timeStr;
	}
	
	/**
	 * One formatter is shared by every stamp setter. Being a static field, it is initialised when
	 * the class loads, before any method here runs, even though it is declared below some of them.
	 * The fixed pattern (year/month/day, 24-hour time and milliseconds after a ":") and the
	 * English locale keep the text independent of the device language; the time zone is the device
	 * default.
	 */
	private static DateFormat mDateFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);

	public static void saveLastRevOfflineStampToPreferece(Context context,
			Date date) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// The key "last_rev_offfile_stamp" is spelled the same in the getter, and both must match
		// exactly.
		String timeStr = mDateFormat.format(date);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("last_rev_offfile_stamp", timeStr);
		editor.commit();
	}

	public static String getLastRevOfflineStampFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		String lastRevOfflineStamp = preferences.getString(
				"last_rev_offfile_stamp", "");
		return lastRevOfflineStamp;
	}
	public static void saveLastRevNoticationMsgStampToPreferece(Context context, Date date) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Same formatter; the getter returns "" until a stamp is saved.
		String timeStr = mDateFormat.format(date);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("last_rev_notication", timeStr);
		editor.commit();
	}
	
	public static String getLastRevNoticationMsgStampFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		String timeStr = preferences.getString("last_rev_notication", "");
		return timeStr;
	}
	
    /**
     * Stores the int as given; the getter returns 0 when unset.
     */
    public static void saveWifiProcotolModeToPreferece(Context context, int type) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("wifi_procotol", type);
		editor.commit();
	}

	public static int getWifiProcotolModeFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		int type = preferences.getInt("wifi_procotol", 0);
		return type;
	}
	
	/**
	 * @param context
	 * @param showMissedCallFlag
	 */
	public static void setShowMissedCallFlag(Context context,
			boolean showMissedCallFlag) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("show_missed_call", showMissedCallFlag);
		editor.commit();
	}

	/**
	 * isShowMissedCall是否显示未接来电红点
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isShowMissedCall(Context context) {
		// Defaults to false, so the flag stays off until setShowMissedCallFlag stores true.
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		boolean showMissedCallFlag = preferences.getBoolean("show_missed_call",
				false);
		return showMissedCallFlag;
	}
	/**
	 * 设置是否通过听筒接听电话
	 * 
	 * @param context
	 * @param isChecked
	 */
	public static void setVoiceByEarpiece(Context context, boolean isChecked){
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("voice_by_earpiece", isChecked);
		editor.commit();
	}
	/**
	 * 判断是否通过听筒接听电话。默认是通过听筒。
	 * @param context
	 * @return
	 */
	public static boolean isVoiceByEarpiece(Context context){
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		boolean isVoiceByEarpiece = preferences.getBoolean("voice_by_earpiece", true);
		return isVoiceByEarpiece;
	}
	
	
	/**
	 * @return
	 */
	public static String getPhoneId(){
		   // Builds "JE" followed by 13 digits, one for each Build field: that field's length
		   // modulo 10. Because the expression starts with a string, every + appends instead of
		   // adding, so a BOARD of length 7 and a BRAND of length 12 contribute "7" and "2". The
		   // result is always 15 characters and depends only on build values, so devices whose
		   // fields have equal lengths get the same id.
		   String m_szDevIDShort = "JE" +  
		   Build.BOARD.length()%10+ 
		   Build.BRAND.length()%10 + 
		   Build.CPU_ABI.length()%10 + 
		   Build.DEVICE.length()%10 + 
		   Build.DISPLAY.length()%10 + 
		   Build.HOST.length()%10 + 
		   Build.ID.length()%10 + 
		   Build.MANUFACTURER.length()%10 + 
		   Build.MODEL.length()%10 + 
		   Build.PRODUCT.length()%10 + 
		   Build.TAGS.length()%10 + 
		   Build.TYPE.length()%10 + 
		   Build.USER.length()%10 ; //13 digits 
		   return m_szDevIDShort;
	}
	
	public static void setDraftText(Context context, String jid, String text) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		// Smack's parseBareAddress drops a resource part, so "a@host/phone" and "a@host" share one
		// draft key.
		editor.putString(DRAFT_TEXT_PREFIX + StringUtils.parseBareAddress(jid),
				text);
		editor.commit();
	}

	public static String getDraftText(Context context, String jid) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		String result = "";
		// Returns "" when no draft is stored for that conversation.
		result = preferences.getString(
				DRAFT_TEXT_PREFIX + StringUtils.parseBareAddress(jid), "");
		return result;
	}
	
	/**
	 * Keyed by prefix plus bare jid, which is a separate entry from the unprefixed key that
	 * setTopContactFlag uses for the same jid.
	 */
	public static void setSetTop(Context context, String jid, boolean result) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(
				SET_TOP_PREFIX + StringUtils.parseBareAddress(jid), result);
		editor.commit();
	}

	public static boolean isSetTop(Context context, String jid) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Defaults to false when nothing is stored for the jid.
		return preferences.getBoolean(
				SET_TOP_PREFIX + StringUtils.parseBareAddress(jid), false);
	}
	/**
	 * @param context
	 * @param showMsgContent
	 */
	public static void setShowMsgContent(Context context, boolean showMsgContent) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("show_msg_content", showMsgContent);
		editor.commit();
	}

	/**
	 * getShowMsgContent
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getShowMsgContent(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Defaults to true when nothing is stored.
		boolean showMsgContent = preferences.getBoolean("show_msg_content",
				true);
		return showMsgContent;
	}
	
	/**
	 * 置顶功能
	 * 
	 * @param context
	 * @param jid
	 * @param result
	 */
	public static void setTopContactFlag(Context context, String jid,
			boolean result) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		// The key is the bare jid itself with no prefix, so it shares one namespace with every
		// other key in the user file, including keys written by saveSystemPropertyToPreference.
		editor.putBoolean(StringUtils.parseBareAddress(jid), result);
		editor.commit();
	}

	/**
	 * 是否置顶
	 * 
	 * @param context
	 * @param jid
	 * @return
	 */
	public static boolean getTopContactFlag(Context context, String jid) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		boolean result;
		// getBoolean throws ClassCastException when the key holds a value of another type, for
		// example a string stored under the same name.
		try {
			result = preferences.getBoolean(StringUtils.parseBareAddress(jid),
					false);
		} catch (ClassCastException e) {
			e.printStackTrace();
			// In that case the answer comes from TopContactsHelper.isTopContactExist for the bare
			// jid instead of from the preference file.
			TopContactsHelper topContactsHelper = new TopContactsHelper(context);
			result = topContactsHelper
					.isTopContactExist(StringUtils.parseBareAddress(jid));
		}
		return result;
	}
	
	/**
	 * 获取置顶联系人版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getTopContactVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Returns "" when no version has been saved.
		String verStr = preferences.getString("topcontact_version", "");
		return verStr;
	}

	/**
	 * 设置置顶联系人版本号
	 * 
	 * @param context
	 * @param ver
	 */
	public static void setTopContactVersion(Context context, String ver) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("topcontact_version", ver);
		editor.commit();
	}
	
	
	public static String getDownloadToken(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Returns "" when no token has been saved.
		String token = preferences.getString("download_token", "");
		return token;
	}
	
	public static void setDownloadToken(Context context, String token) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("download_token", token);
		editor.commit();
	}
	
	/**
	 * 设置聊天功能的软件盘默认高度
	 * @param context
	 * @param height
	 */
	public static void setDefaultSoftKeyBoardHeight(Context context, int height) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("default_softkeyboard_height", height);
		editor.commit();
	}

	/**
	 * 获取聊天功能的软件盘默认高度
	 * @param context
	 * @return
	 */
	public static int getDefaultSoftKeyBoardHeight(Context context){
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// Returns 400 when no height has been saved.
		int defaultHeight = preferences.getInt("default_softkeyboard_height", 400);
		return defaultHeight;
	}
	/**
	 * @param context
	 * @return
	 */
	public static String getSipCodeFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		// Returns "" when unset; saveSystemPropertyToPreference with the key "sip_code" writes
		// this same entry.
		String sipcode = preferences.getString("sip_code", "");
		return sipcode;
	}
	/*
	 *isVoiceGatawayEnabled
	 */
	/**
	 * @param context
	 * @param isVoiceGatawayEnabled
	 */
	public static void saveIsVoiceGatawayEnabledToPreferece(Context context, Boolean isVoiceGatawayEnabled) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		// The Boolean argument is unboxed for putBoolean, so passing null throws
		// NullPointerException before anything is written.
		editor.putBoolean("isvoicegataway_enabled", isVoiceGatawayEnabled);
		editor.commit();
	}
	/**
	 * @param context
	 * @return
	 */
	public static boolean getIsVoiceGatawayEnabledFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		// Defaults to false when nothing is stored.
		boolean isVoiceGatawayEnabled = preferences.getBoolean("isvoicegataway_enabled", false);
		return isVoiceGatawayEnabled;
	}
	/*
	 * fetchmsg
	 */
	public static void saveFirstFetchMsgPreferece(Context context, boolean t) {
      // The key "first_fecth" is spelled the same in getFirstFetchMsgFlag, and both must match.
      SharedPreferences preferences = context.getSharedPreferences(fileName,
              0);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("first_fecth", t);
      editor.commit();
  }
	public static boolean getFirstFetchMsgFlag(Context context) {
	      SharedPreferences preferences = context.getSharedPreferences(fileName,
	              0);
	      // Defaults to true, so a first fetch is assumed until saveFirstFetchMsgPreferece stores
	      // false.
	      boolean s = preferences.getBoolean("first_fecth",true);
	      return s;
	  }
	
	/*
	 * loginip
	 */
	/**
	 * @param context
	 * @param loginip
	 */
	public static void saveLoginIPToPreferece(Context context, String loginip) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("login_ip", loginip);
		editor.commit();
	}
	public static String getLoginIPFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		// Returns "" when no login address has been saved.
		String ip = preferences.getString("login_ip", "");
		return ip;
	}
	
	/**
	 * @param context
	 * @param jid
	 * @param remindMeId
	 */
	public static void saveRemindMeIdToPreferece(Context context, String jid, String remindMeId) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Unlike drafts, the jid is used as given, without parseBareAddress, so the full and bare
		// forms of one address are different entries.
		editor.putString(REMIND_PREFIX + jid, remindMeId);
		editor.commit();
	}
	/**
	 * @param context
	 * @param jid
	 * @return
	 */
	public static String getRemindMeIdFromPreferece(Context context, String jid) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// Returns "" when no id is stored for the jid.
		String remindMeId = preferences.getString(REMIND_PREFIX + jid, "");
		return remindMeId;
	}
	
	public static boolean getNotDisturbFlagFromPreferece(Context context,
			String jid) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// Defaults to false and uses the same raw-jid keying as the remind entries.
		boolean flag = preferences.getBoolean(NOT_DISTURB_PREFIX + jid, false);
		return flag;
	}

	public static void saveNotDisturbFlagToPreferece(Context context,
			String jid, boolean flag) {
		// Mode 0 here and MODE_PRIVATE in the getter open the same store.
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(NOT_DISTURB_PREFIX + jid, flag);
		editor.commit();
	}
	/**
	 * @param context
	 * @return
	 */
	public static String getDatabaseNameFromPreferece(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		// Returns "" when unset; the value is always stored under "database_name", whatever the
		// setter's parameter is called.
		String localVersion = preferences.getString("database_name", "");
		return localVersion;
	}
	/**
	 * @param context
	 * @param Version
	 */
	public static void saveDatabaseNameToPreferece(Context context,
			String Version) {
		SharedPreferences preferences = context.getSharedPreferences(
				fileName, 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("database_name", Version);
		editor.commit();
	}
	
	public static String getSbcPortFromPreference(Context context,
			String sbcPortId) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// The caller's id is itself the key, with no prefix, so it shares one namespace with every
		// fixed key in this class; returns "" when missing.
		String str = preferences.getString(sbcPortId, "");
		return str;
	}

	public static void saveSbcPortToPreference(Context context,
			String sbcPortId, String sbcPort) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(sbcPortId, sbcPort);
		editor.commit();
	}
    
	public static String getSystemPropertyFromPreference(Context context,
			String key) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		// Any key can be read, including fixed ones: passing "sip_server" returns the same value
		// as getSipServerFromPreferece. A key that holds a non-string value makes getString throw
		// ClassCastException.
		String str = preferences.getString(key, "");
		return str;
	}

	public static void saveSystemPropertyToPreference(Context context,
			String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(fileName,
				0);
		SharedPreferences.Editor editor = preferences.edit();
		// Overwrites whatever the key held, including values written by the typed setters, and
		// changes its type to string.
		editor.putString(key, value);
		editor.commit();
	}
	
	public static boolean isFreeUser(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// Defaults to true when nothing is stored.
		boolean flag = preferences.getBoolean("isFreeUser", true);
		return flag;
	}
	
	public static void setFreeUser(Context context, Boolean isFreeUser) {
        SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null Boolean throws NullPointerException when it is unboxed for putBoolean.
        editor.putBoolean("isFreeUser", isFreeUser);
        editor.commit();
    }

	/**
	 * Stamp of the last chat-room list refresh, in the same format as the other stamps.
	 */
	public static void setLastLocalTimeStamp(Context context, Date date) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Uses the shared mDateFormat, so the text has the same layout as the other stamp keys.
		editor.putString("last_local_time_stamp", mDateFormat.format(date));
		editor.commit();
	}

	public static String getLastLocalTimeStamp(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// Returns "" when no stamp has been stored.
		return preferences.getString("last_local_time_stamp", "");
	}

	/**
	 * The user's own SIP (ntx) account, as saved by saveSipAccountToPreference.
	 */
	public static String getNtxUserFromPreference(Context context) {
		// Returns the same "sip_account" value, or "" when unset.
		return getSipAccountFromPreference(context);
	}

	/**
	 * Kept in the current user's PIN-lock module store.
	 */
	public static void setAppsPasswordLockEnabled(Context context, boolean enabled) {
		// Does not use fileName: the PIN-lock store is chosen by the username from
		// SharePrefUtils.getUsername, and a new PinModuleSharePrefs is built on each call.
		new com.github.prisaria.lollipin.lib.managers.PinModuleSharePrefs(context,
				SharePrefUtils.getUsername(context)).setAppsPasswordLockEnabled(enabled);
	}

	/**
	 * The company name saved by SharePrefUtils.saveCompanyName.
	 */
	public static String getCompanyNameToPreferece(Context context) {
		// Reads from SharePrefUtils' general configuration under Constant.COMPANY_NAME rather than
		// from the user file that fileName names.
		return SharePrefUtils.getGeneralConfig(context, Constant.COMPANY_NAME);
	}
}
