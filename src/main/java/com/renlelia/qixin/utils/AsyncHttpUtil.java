package com.renlelia.qixin.utils;

import android.content.Context;
import android.os.Looper;

import com.renlelia.qixin.servercachetransfer.CacheFile;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

/**
 * Holds one shared client of each kind, so every caller gets the same 30-second timeout set in the
 * static block.
 */
public class AsyncHttpUtil
{

    // define common static instance of asyncHttpClient
    private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

    private static SyncHttpClient syncHttpClient = new SyncHttpClient();


    static
    {
        asyncHttpClient.setTimeout(30 * 1000);// set timeout 30s

        syncHttpClient.setTimeout(30 * 1000);
    }

    /**
     * Cache type 1 gets only the download token. Any other type also gets a thumbnail size when
     * its down type is one of the three image constants; otherwise it also gets only the token.
     */
    public static RequestParams getRequestParams(CacheFile cache, Context context)
    {
        RequestParams requestParams = new RequestParams();
        if (cache.getCacheType() == 1)
        {
            requestParams.put("token",
                    PrefUtils.getDownloadToken(context));
        }
        else
        {
            // thumbnail size depends on the requested image type
            if (cache.getDownType() == CacheFile.DOWN_SMALL_IMAGE)
            {
                requestParams.put("thumbnail", "small");
            }
            else if (cache.getDownType() == CacheFile.DOWN_MID_IMAGE)
            {
                requestParams.put("thumbnail", "middle");
            }
            else if (cache.getDownType() == CacheFile.DOWN_LARGE_IMAGE)
            {
                requestParams.put("thumbnail", "large");
            }
            requestParams.put("token",
                    PrefUtils.getDownloadToken(context));
        }
        return requestParams;
    }

    /**
     * return the client instance according to the thread where it is invoked:
     * the sync client on threads without a looper, the async client otherwise
     */
    public static AsyncHttpClient getClient()
    {
        // A thread with no Looper has nothing to post async callbacks to, so it gets the sync
        // client, which runs the request on the calling thread.
        if (Looper.myLooper() == null){
            return syncHttpClient;
        }
        return asyncHttpClient;
    }
}
