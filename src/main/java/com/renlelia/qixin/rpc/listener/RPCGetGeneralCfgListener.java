/*
 * Handles the reply of a general-config JSON-RPC call. Each name/value pair in the reply's
 * properties array is stored through SharePrefUtils.saveGeneralConfig under the context given to
 * the constructor. A failed call is only logged, with its error code, and nothing is stored.
 */
package com.renlelia.qixin.rpc.listener;

import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.rpc.JSONRPCCaller;
import com.renlelia.qixin.rpc.JeJSONRPCException;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.SharePrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RPCGetGeneralCfgListener implements JSONRPCCaller.OnRPCJsonRequestListener {
    private static final String TAG = RPCGetGeneralCfgListener.class.getSimpleName();
    private Context mContext;

    public RPCGetGeneralCfgListener(Context context) {
        mContext = context;
    }

    @Override
    public void onRequestSuccess(String response) {
        JeLog.d(TAG, "[###Login Process###]RPCGetGeneralCfgListener onRequestSuccess");
        try {
            // A reply that is not a JSON object, or has no properties array, throws JSONException
            // here, and no pair is saved.
            JSONObject gconfig = new JSONObject(response);
            JSONArray propers = gconfig.getJSONArray("properties");
            // Pairs are saved one at a time. An entry without a name or a value throws partway
            // through, which leaves earlier pairs saved and later ones skipped.
            for (int i = 0; i < propers.length(); i++) {
                JSONObject jsonObject = propers.getJSONObject(i);
                String key = jsonObject.getString("name");
                String value = jsonObject.getString("value");
                // Pairs with an empty name or value are skipped, so an empty value never
                // overwrites a stored one.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    SharePrefUtils.saveGeneralConfig(mContext, key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(JeJSONRPCException e) {
        int error = e.getErrorCode();
        JeLog.d(TAG, "[###Login Process###]RPCGetGeneralCfgListener onRequestFailed "+error);
    }
}
