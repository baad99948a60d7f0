/*
 * Uploads a cached file by HTTP PUT through the async-http client, reporting start, progress,
 * pause, success and errors to an ITransferMonitor2. uploadTmpAsync always first obtains an upload
 * address through ApplyUploadFactory and parses the JSON reply for the file id and download URL.
 * uploadTmpAsync2 applies for an address only when nothing has been transferred yet, and otherwise
 * resumes from CacheFile.getTransfersize with a Range header and an offset body, writing the
 * response to a temporary file that is deleted afterwards. Both methods return once the request is
 * queued, and results arrive through the response handler callbacks.
 */
package com.renlelia.qixin.servercachetransfer;

import android.content.Context;
import android.util.Log;

import com.renlelia.qixin.utils.AsyncHttpUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;

import org.apache.http.Header;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

public class HttpUpload {
    private static final String TAG = HttpUpload.class.getSimpleName();

    /**
     * Single shared instance created by getInstance.
     */
    private static HttpUpload mDownload;
    private Context mContext;
    private XMPPConnection mConnection;

    public HttpUpload(Context mContext, XMPPConnection mConnection) {
        this.mContext = mContext;
        this.mConnection = mConnection;
    }

    /**
     * Double-checked creation: only the first call's context and connection are kept, and later
     * calls return that instance whatever they pass.
     */
    public static HttpUpload getInstance(Context context, XMPPConnection mConnection) {
        if (mDownload == null) {
            synchronized (HttpUpload.class) {
                if (mDownload == null) {
                    mDownload = new HttpUpload(context, mConnection);
                }
            }
        }
        return mDownload;
    }


    public void uploadTmpAsync(final CacheFile cache, final CacheFile.ITransferMonitor2 monitor) {

        cache.getTransfersize();
        // Result 3 reports onError with status code 0 and result 11 reports onNotNeedUpload; both
        // return before any HTTP request, and any other result goes on to the PUT.
        int result = ApplyUploadFactory.getApplyUploadResult(cache, mConnection);
        if (result == 3) {
            if (monitor != null)
                monitor.onError(cache,0);
            return;
        } else if (result == 11) {
            if (monitor != null)
                monitor.onNotNeedUpload(cache);
            return;
        }

        // The size is read from the file on disk, not from the cached file size, and is sent as
        // Content-Length.
        final long size = new File(cache.getFilepath()).length();

            ResponseHandlerInterface responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    if (monitor != null) {
                        monitor.onStart(cache);
                    }
                }

                @Override
                public void onCancel() {
                    if (monitor != null) {
                        monitor.onPause(cache);
                    }
                }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only a 200 with a JSON body stores the server's id and downloadURL; a missing
                // key is caught and printed, and then onSuccess is not called.
                if (statusCode == 200 && response != null) {
                    try {
                        cache.setFileId(response.getString("id"));
                        cache.setSrcUrl(response.getString("downloadURL"));
                        if (monitor != null) {
                            monitor.onSuccess(cache);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (monitor != null) {
                    monitor.onError(cache, statusCode);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // The && binds before ||, so a step is reported when progress rose by more than
                // 0.05 and is below 1, or when it is exactly 1: from 0.30, 0.36 is reported, 0.34
                // is not, and 1.0 always is.
                double tmpProgress = (double) bytesWritten / totalSize;
                if (tmpProgress - cache.getProgress() > 0.05
                        && tmpProgress < 1 || tmpProgress == 1) {
                    cache.setTransfersize(bytesWritten);
                    cache.setProgress(tmpProgress);
                    if (monitor != null) {
                        monitor.onLoading(cache);
                    }
                }

            }

        };

        // The Content-Type header is empty while the entity is PUT with the type
        // binary/octet-stream; FileUploadEntity is given the handler as well as the file.
        AsyncHttpClient client = AsyncHttpUtil.getClient();
        client.addHeader("Content-Length", String.valueOf(size));
        client.addHeader("Content-Type", "");
        FileUploadEntity binaryHandler = new FileUploadEntity(new File(
                cache.getFilepath()), responseHandler);
        client.put(mContext, cache.getFileaddr(), binaryHandler,
                "binary/octet-stream", responseHandler);
    }

    public void uploadTmpAsync2(final CacheFile cache, final CacheFile.ITransferMonitor2 monitor) {

        // A positive transferred size, stored by onProgress during an earlier paused upload, marks
        // a resume, which reuses the file address already on the cache.
        long tranSize = cache.getTransfersize();
        Log.d("Debug", "uploadTmpAsync " + new File(cache.getFilepath()).length() + " " +tranSize);
        // only apply for an upload address when nothing has been transferred yet
        if (tranSize <= 0) {
            int result = ApplyUploadFactory.getApplyUploadResult(cache, mConnection);
            if (result == 3) {
                if (monitor != null)
                    monitor.onError(cache,0);
                return;
            } else if (result == 11) {
                if (monitor != null)
                    monitor.onNotNeedUpload(cache);
                return;
            }
        }

        final long size = new File(cache.getFilepath()).length();
        Log.d(TAG, "uploadTmpAsync " + cache.getFilepath() + " " + size);

        // The response body goes to a fresh file in the app cache directory, named with
        // System.nanoTime so calls do not share it, and it is deleted in both onSuccess and
        // onFailure.
        ResponseHandlerInterface responseHandler = new RangeFileAsyncHttpResponseHandler(
                new File(mContext.getCacheDir(), "upload_resp_" + System.nanoTime())) {

            @Override
            public void onStart() {
                if (monitor != null)
                    monitor.onStart(cache);
            }

            @Override
            public void onFailure(int statusCode, Header[] arg1, Throwable arg2, File file) {
                Log.d("Debug", "onFailure====" + statusCode);
                deleteTargetFile();
                if (monitor != null)
                    monitor.onError(cache, statusCode);
            }

            @Override
            public void onSuccess(int statusCode, Header[] arg1, File file) {
                Log.d("Debug", "onSuccess====");
                deleteTargetFile();
                // Only 200 reaches onSuccess; the body is not parsed, so the file id and source
                // URL are not updated here, and other success codes report nothing.
                if (statusCode == 200) {
                    if (monitor != null)
                        monitor.onSuccess(cache);
                }
            }

            @Override
            public void onCancel() {
                Log.d("Debug", "onCancel=====");
                if (monitor != null)
                    monitor.onPause(cache);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Same progress rule as uploadTmpAsync: a rise of more than 0.05 below completion,
                // or exactly 1.
                double tmpProgress = (double) bytesWritten / totalSize;
                Log.d("Debug", "onProgress1=====" + bytesWritten + " " + totalSize + " " + tmpProgress);
                if (tmpProgress - cache.getProgress() > 0.05
                        && tmpProgress < 1 || tmpProgress == 1) {
                    Log.d("Debug", "onProgress2=====" + cache.getProgress());
                    cache.setTransfersize(bytesWritten);
                    cache.setProgress(tmpProgress);
                    if (monitor != null)
                        monitor.onLoading(cache);
                }

            }
        };

        AsyncHttpClient client = AsyncHttpUtil.getClient();
        // If 1048576 bytes are already transferred, the header is "bytes=1048576-", and the body
        // and Content-Length are the rest of the file from there.
        final long offset = tranSize > 0 ? tranSize : 0;
        client.addHeader("Content-Length", String.valueOf(size - offset));
        client.addHeader("Content-Type", "");
        // Range is sent only on a resume, so a fresh upload has no Range header and an offset of
        // 0.
        if (tranSize > 0)
            client.addHeader("Range", "bytes=" + tranSize + "-");
        FileUploadEntity  binaryHandler = new FileUploadEntity(new File(
                cache.getFilepath()), responseHandler, offset);
        client.put(mContext, cache.getFileaddr(), binaryHandler,
                "binary/octet-stream", responseHandler);
    }
}
