/*
 * Starts an asynchronous download of a CacheFile through the shared android-async-http client,
 * writing to the cache's local file via RangeFileAsyncHttpResponseHandler. Handler callbacks are
 * forwarded to an ITransferMonitor2, and progress is stored on the cache. The returned
 * RequestHandle lets the caller cancel, which reaches the monitor as onPause.
 */
package com.renlelia.qixin.servercachetransfer;

import android.content.Context;
import android.text.TextUtils;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.AsyncHttpUtil;
import com.renlelia.qixin.utils.PrefUtils;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;
import org.jivesoftware.smack.XMPPConnection;

public class HttpDownloadUtil {
    private static final String TAG = HttpDownloadUtil.class.getSimpleName();
    private Context mContext;
    private XMPPConnection mConnection;
    /**
     * Shared instance built by getInstance; the public constructor still allows separate
     * instances.
     */
    private static HttpDownloadUtil mDownload;


    public HttpDownloadUtil(Context context, XMPPConnection connecton) {
        mContext=context;
        mConnection=connecton;
    }


    /**
     * The double-checked lock creates the instance once; later calls return it and ignore their
     * context and connection arguments.
     */
    public static HttpDownloadUtil  getInstance(Context context,XMPPConnection cn){

        if (mDownload==null) {
            synchronized (HttpDownloadUtil.class) {
                if (mDownload==null) {
                    mDownload=new HttpDownloadUtil(context, cn);
                }
            }
        }
        return mDownload;

    }

    public RequestHandle downloadFileAsync(final CacheFile cache,
                                                   final CacheFile.ITransferMonitor2 monitor) {
        String urlString = cache.getFileaddr();
        if (!TextUtils.isEmpty(urlString)) {
            // A null or empty address is passed to the client unchanged, without the domain
            // rewrite.
            urlString = JeApplication.mServerAddr.replaceUrlDomain(urlString);
        }

        RequestParams requestParams=new RequestParams();
        //缓存类型为 1 时只带 token，否则按下载类型附加缩略图参数
        if(cache.getCacheType()==1)
        {
            requestParams.put("token", PrefUtils.getDownloadToken(mContext));
        }
        else 
        {
            // Down types other than the three image sizes send only the token.
            if (cache.getDownType() == CacheFile.DOWN_SMALL_IMAGE) {
                requestParams.put("thumbnail","small");
            } else if (cache.getDownType() == CacheFile.DOWN_MID_IMAGE) {
                requestParams.put("thumbnail","middle");
            } else if (cache.getDownType() == CacheFile.DOWN_LARGE_IMAGE) {
                requestParams.put("thumbnail","large");
            }
            requestParams.put("token", PrefUtils.getDownloadToken(mContext));
        }

       // Example: path "/data/a/p.jpg" with name "p.jpg" gives folder "/data/a/", and new File
       // joins them again. replace removes every occurrence of the name, not only the trailing
       // one.
       String fileFolder = cache.getFilepath().replace(cache.getFilename(), "");
       RequestHandle mHandle= AsyncHttpUtil.getClient().get(urlString, requestParams, 
                new RangeFileAsyncHttpResponseHandler(new File(fileFolder, cache.getFilename())) {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            File file) {
                        monitor.onError(cache, statusCode);
                        JeLog.e(TAG, throwable.getMessage());
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        monitor.onSuccess(cache);
                    }

                    @Override
                    public void onStart() {
                        monitor.onStart(cache);
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {

                        // Example: 512000 of 1024000 bytes gives 0.5. The cache changes only when
                        // progress rises more than 0.05 since the stored value or reaches 1, which
                        // limits onLoading calls.
                        double progress = bytesWritten * 1.0d / totalSize;

                        if (progress - cache.getProgress() > .05 || progress == 1) {

                            cache.setTransfersize(bytesWritten);
                            cache.setFilesize(totalSize);

                            cache.setProgress(progress);
                             monitor.onLoading(cache);
                        }

                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the returned RequestHandle lands here and is reported as a
                        // pause, not as an error.
                        if (monitor != null) {
                            monitor.onPause(cache);
                        }
                    }


                });
        return mHandle;


        
    }

}
