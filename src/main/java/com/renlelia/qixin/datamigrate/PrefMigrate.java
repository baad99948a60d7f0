/*
 * Moves settings from the app's default SharedPreferences into a newer layout: global server, user
 * and flag values go back through SharePrefUtils, while per-user values go to a private
 * preferences file named after the XMPP user. Every needed value is read first, then the default
 * preferences are cleared and committed, and only then are the new values written, so all reads
 * must stay ahead of the clear.
 */
package com.renlelia.qixin.datamigrate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.jivesoftware.smack.util.StringUtils;

public class PrefMigrate {
	private static String TAG = PrefMigrate.class.getSimpleName();
	public static void upgrade(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.getString("username", "");
		sp.getString("password", "");
		String inIp;
		// In the cloud build both the inner and the outer address take DEFAULT_IN_IP, and the
		// stored in_ip and out_ip are ignored.
		if (JeApplication.CLOUD_VERSION) {
			inIp = JeApplication.DEFAULT_IN_IP;
		} else {
			inIp = sp.getString("in_ip", "");
		}
		String outIp ; 
		if (JeApplication.CLOUD_VERSION) {
			outIp = JeApplication.DEFAULT_IN_IP;
		} else {
			outIp = sp.getString("out_ip", "");
		}
		String xmppPort = sp.getString("xmpp_port", "");
		// Parsed before the clear below, so a missing port leaves the stored settings intact.
		Integer xmppPortValue = Integer.valueOf(xmppPort);
		
		String xmppUser = sp.getString("xmpp_user", "");
		
		sp.getBoolean("need_wizard", false);
		sp.getBoolean("is_logout", false);
		sp.getBoolean("is_exit", false);
		
		String callPrefix = sp.getString("call_prefix", "");
		String simpleDigest = sp.getString("simple_digest", "");
		long timeOffset = sp.getLong("time_offset", 0);
		
		String ntxIp = sp.getString("ntx_ip", "");
		String ntxPort = sp.getString("ntx_port", "");
		String ntxUser = sp.getString("ntx_user", "");
		
		// Absent ring, vibrate and ouline_call keys default to true, and an absent wifi_procotol
		// to 0.
		boolean isRing = sp.getBoolean("ring", true);
		boolean isVibrate = sp.getBoolean("vibrate", true);
		boolean directCallOut = sp.getBoolean("ouline_call", true);
		int wifiProtocol = sp.getInt("wifi_procotol", 0);
		
		// ============== 清空所有Pref ===================
		SharedPreferences.Editor defaultEditor = sp.edit();
		defaultEditor.clear();
		defaultEditor.commit();
		
		//======== 存入默认全局Pref值 ========
		
		// 存入登录的服务器ip
		SharePrefUtils.saveSrvToPreference(context, inIp, outIp, xmppPortValue);
		// 存入XMPP用户的用户名@服务器
		SharePrefUtils.saveXMPPUserToPreference(context, xmppUser);
		// 设置向导标志位
		SharePrefUtils.saveWizardFlagPreferece(context, true);
		// 未退出
		SharePrefUtils.saveLogoutFlagPreferece(context, false);
		// Like the wizard and logout flags, the exit flag is written as a fixed value rather than
		// carried over from the old need_wizard, is_logout or is_exit keys.
		SharePrefUtils.saveExitFlagPreferece(context, false);
		
		//===== 存入不同用户下的pref =================
		
		String splitName = StringUtils.parseName(xmppUser);
		String splitServer = StringUtils.parseServer(xmppUser);
		// For xmpp_user "user@host" the per-user file is named "user_host", the same identifier
		// DBMigrate uses for its database name.
		String userDataIdentification = splitName + "_" + splitServer;
		SharedPreferences tmpSP = context.getSharedPreferences(userDataIdentification, Context.MODE_PRIVATE);
		
		// 存入同一用户下的pref值
		SharedPreferences.Editor editor = tmpSP.edit();
		editor.putString("call_prefix", callPrefix);
		// Two keys are renamed on the way: simple_digest becomes org_digest, and below ouline_call
		// becomes direct_call_outline.
		editor.putString("org_digest", simpleDigest);
		editor.putLong("time_offset", timeOffset);
		
		editor.putString("ntx_ip", ntxIp);
		editor.putString("ntx_port", ntxPort);
		editor.putString("ntx_user", ntxUser);
		
		editor.putBoolean("ring", isRing);
		editor.putBoolean("vibrate", isVibrate);
		editor.putBoolean("direct_call_outline", directCallOut);
		
		editor.putInt("wifi_procotol", wifiProtocol);
		editor.commit();
		
	}
	
	
}
