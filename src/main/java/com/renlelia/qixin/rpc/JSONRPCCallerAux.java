/*
 * Builds JSONRPCCaller instances for the HTTPS endpoint plugins/eimplugin/jsonrpc on port 9091,
 * taking the host from a parameter or from saved preferences.
 */
package com.renlelia.qixin.rpc;

import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.utils.SharePrefUtils;

public class JSONRPCCallerAux {

	public static JSONRPCCaller getRPCCaller(Context context, JSONRPCCaller.OnRPCJsonRequestListener listener) {
		String serverHost = SharePrefUtils.getEimOutIp(context);
		if (TextUtils.isEmpty(serverHost)) {
			serverHost = SharePrefUtils.getEimInIp(context);
		}
		String formatter = "https://%s:%s/%s";
		String uri = String.format(formatter, serverHost, 9091, "plugins/eimplugin/jsonrpc");
		JSONRPCCaller aRPCCaller = new JSONRPCCaller(uri, serverHost);
		aRPCCaller.setOnRPCJsonRequestListener(listener);
		return aRPCCaller;
	}
	
	/**
	 * Same URI with the given host and no fallback; an empty host makes the validated requests
	 * fail with "Empty host name.".
	 */
	public static JSONRPCCaller getRPCCaller(Context context, String host, JSONRPCCaller.OnRPCJsonRequestListener listener) {
		String formatter = "https://%s:%s/%s";
		String uri = String.format(formatter, host, 9091, "plugins/eimplugin/jsonrpc");
		JSONRPCCaller aRPCCaller = new JSONRPCCaller(uri, host);
		aRPCCaller.setOnRPCJsonRequestListener(listener);
		return aRPCCaller;
	}
	
}
