/*
 * An exception carrying an integer error code parsed from its message, or -1 when none is found.
 */
package com.renlelia.qixin.rpc;

import android.text.TextUtils;

import com.renlelia.qixin.utils.Utils;

public class JeJSONRPCException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private int errorCode = -1;
	
	public JeJSONRPCException() {
		super();
	}
	
	public JeJSONRPCException(String message) {
		super(message);
		errorCode = -1;

		// Takes the first comma-separated piece containing "code:" and parses the rest of it.
		// "message:bad,code:32" gives 32, but "code: 5" fails to parse and keeps -1, since the
		// loop stops at the first match either way.
		if (!TextUtils.isEmpty(message)) {
			String str = Utils.trimJSONString(message);
			String[] result = str.split(",");
			for (String s : result) {
				int index = s.indexOf("code:");
				if (index >= 0) {
					try {
						errorCode = Integer.parseInt(s.substring(index + 5));
					} catch (NumberFormatException e) {
					}
					break;
				}
			}
		}
	}
	
	public int getErrorCode() {
		return errorCode;
	}
}
