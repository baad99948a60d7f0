/*
 * Downloads one CacheFile over HttpURLConnection into its local path, resuming a partial file with
 * a Range header, and reports progress through the cache object and an optional ITransferMonitor.
 * doDownload runs the retrying download on the manager's executor and turns the result into one
 * monitor callback, while doDownloadWithResult runs it on the calling thread and returns the
 * result. Both go through executeDownloadWithRetry, which calls downloadTask repeatedly.
 * downloadTask records each step as a numeric cache status: 1 before connecting, 2 once the
 * response is accepted, 3 while writing, 4 at end of stream, 5 on termination, 6 on failure, 8 on
 * 404 and 10 on 401. The retry loop and the callbacks read those statuses back.
 */
package com.renlelia.qixin.servercachetransfer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.PrefUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.jivesoftware.smack.XMPPConnection;

public class HttpDownloadImage extends AbsDownload {
    private static final String TAG = HttpDownloadImage.class.getSimpleName();
    private  Context mContext;
    private XMPPConnection mConnection;
    private CacheTransferManager mCacheTransferManager;
    /**
     * Holds the result of the last doDownloadWithResult call; doDownload's task and
     * executeDownloadWithRetry use local variables of the same name, so they never read or write
     * this field.
     */
    private  boolean isSuc = false;

    public HttpDownloadImage(Context context, CacheTransferManager cache) {
        mCacheTransferManager=cache;
        mContext=context;
    }

    @Override
    public void doDownload(final CacheFile cache, final CacheFile.ITransferMonitor monitor) {
        // The checks are ordered so that termination wins over not-found, and not-found wins over
        // a generic error; at most one callback fires, and none when monitor is null.
        Runnable downloadTask=new Runnable(){
            @Override
            public void run() {
               boolean isSuc= executeDownloadWithRetry(cache, monitor, 3);
               if (monitor != null && !isSuc && cache.isTerminated()) {
                   monitor.onTerminate(cache);
                   return;
               }

               if (monitor != null && !isSuc && cache.getStatus() == 8) {
                   monitor.onNotFound(cache);
                   return;
               }

               if (monitor != null && !isSuc) {
                   monitor.onError(cache);
                   return;
               }
               if (monitor != null && isSuc) {
                   monitor.onComplete(cache);
                   return;
               }

           }
       };
       mCacheTransferManager.getExecutorService().submit(downloadTask);
    }

    @Override
    public boolean doDownloadWithResult(CacheFile cache, CacheFile.ITransferMonitor monitor) {
        // Runs on the calling thread and blocks across every attempt, each with 15-second connect
        // and read timeouts.
        isSuc=executeDownloadWithRetry(cache, monitor, 3);
        return isSuc;

    }

    @Override
    public void setConnection(XMPPConnection connection) {
        this.mConnection=connection;

    }

    /**
     * Stops early on success, on termination or on status 8, which downloadTask sets for a 404, so
     * a missing file is not fetched again. Every attempt, including the extra one in the catch,
     * counts against retryTimes.
     */
    @Override
    public boolean executeDownloadWithRetry(CacheFile cache,
            CacheFile.ITransferMonitor monitor, int retryTimes) {

        boolean isSuc = false;
        int localRetryTimes = 0;
        // downloadTask handles IOException itself, so only unchecked exceptions reach the catch
        // below, such as the NullPointerException from a null file address.
        while (localRetryTimes < retryTimes) {
            localRetryTimes++;
            try {
                isSuc = downloadTask(cache, monitor);
                if (isSuc) {
                    break;
                } else if (cache.getStatus() == 8 || cache.isTerminated()) {
                    break;
                }
            } catch (Exception e) {
                // The extra call is not guarded, so an exception from it leaves this method; if it
                // returns false instead, the loop goes on, so with retryTimes 3 up to five calls
                // can run.
                if (localRetryTimes < retryTimes) {
                    isSuc = downloadTask(cache, monitor);
                    if (isSuc) {
                        break;
                    } else if (cache.getStatus() == 8) {
                        break;
                    }
                }
            }
        }
        return isSuc;
    
    }

   /**
    * Performs one GET for the cache and returns true only when the body was read to end of stream
    * without termination; every other outcome returns false and leaves the reason in the cache
    * status.
    */
   private boolean downloadTask(CacheFile cache, CacheFile.ITransferMonitor monitor) {
       boolean isSuc = false;
       RandomAccessFile accessFile = null;
       FileOutputStream outputStream = null;
       InputStream inputStream = null;
       // init status
       cache.setStatus(1);
       // onConnecting fires after status 1 is set, so the monitor sees the new state.
       if (monitor != null) {
           monitor.onConnecting(cache);
       }

       String urlString = cache.getFileaddr();
       // A null or empty address skips the domain rewrite; a null one then fails at contains
       // below, and that exception leaves this method.
       if (!TextUtils.isEmpty(urlString)) {
           urlString = JeApplication.mServerAddr.replaceUrlDomain(urlString);
       }
       try {
           String token = "token=" + PrefUtils.getDownloadToken(mContext);
           if (cache.getDownType() == CacheFile.DOWN_SMALL_IMAGE) {
               token = "thumbnail=small&" + token;
           } else if (cache.getDownType() == CacheFile.DOWN_MID_IMAGE) {
               token = "thumbnail=middle&" + token;
           } else if (cache.getDownType() == CacheFile.DOWN_LARGE_IMAGE) {
               token = "thumbnail=large&" + token;
           }

           // Example: a DOWN_MID_IMAGE cache with address ".../f?id=7" becomes
           // ".../f?id=7&thumbnail=middle&token=…"; an address without "?" gets "?" before the
           // parameters instead.
           String requestUrl;
           if (urlString.contains("?")) {
               requestUrl = urlString + "&" + token;
           } else {
               requestUrl = urlString + "?" + token;
           }
           JeLog.d(TAG, "downloadTask, urlString " + urlString);

           URL url = new URL(requestUrl);
           long _transferSize = 0;
           byte buff[] = new byte[1024 * 128];
           // The system property applies to every HttpURLConnection opened in the process
           // afterwards, not only to this one.
           System.setProperty("http.keepAlive", "false");
           HttpURLConnection connection = (HttpURLConnection) url.openConnection();
           // 关闭长连接
           if(android.os.Build.VERSION.SDK!=null && android.os.Build.VERSION.SDK_INT>13) {
               connection.setRequestProperty("Connection", "close"); 
        	}
           connection.setRequestProperty("Content-Type", "");
           connection.setRequestMethod("GET");
           connection.setDoInput(true);
           connection.setReadTimeout(15 * 1000);
           connection.setConnectTimeout(15 * 1000);
           // 本地文件已存在时从已有大小处续传
           File file = new File(cache.getFilepath());
           // Range must be set here, before getContentLength or getResponseCode opens the
           // connection. Once connected, request properties can no longer be changed. Example:
           // 300000 bytes on disk gives "bytes=300000-".
           if (file.exists()) {
               FileInputStream input = new FileInputStream(file);
               _transferSize = input.available();
               connection.setRequestProperty("Range", "bytes=" + _transferSize + "-");
           } else {
               _transferSize = 0;
               // On a fresh download, this call sends the request. It stores -1 when the server
               // gives no length.
               long oldFileSize = connection.getContentLength();
               cache.setFilesize(oldFileSize);
           }

           int status = connection.getResponseCode();
           /*
            * 文件不存在、未授权或其他错误时按失败处理
            */
           if (status == 404) {
               // Status 8 is the value the retry loop checks to stop early.
               cache.setStatus(8);
               isSuc = false;
               return isSuc;
           } else if (status == 401) {
               // 401 gets its own status 10 but does not stop the retry loop, so it is requested
               // again.
               cache.setStatus(10);
               isSuc = false;
               return isSuc;
           }
           // 404 and 401 must be tested first because they also fall in this range;
           // getResponseCode gives -1 when the reply is not valid HTTP.
           if ((status >= 400 && status < 700) || status == -1) {
               cache.setStatus(6);
               isSuc = false;
               return isSuc;
           }
           // 服务器未按范围返回(非206)时整体重写文件
           if (_transferSize > 0 && status != HttpURLConnection.HTTP_PARTIAL) {
               // Example: 300000 bytes on disk and a 200 reply means the body is the whole file.
               // Resetting to 0 sends it to the FileOutputStream branch, which rewrites the file
               // from the start instead of appending.
               _transferSize = 0;
           }
           cache.setStatus(2);

           if (monitor != null) {
               monitor.onUpdate(cache);
           }
           // score counts bytes in the fresh branch; when resuming, _transferSize, which starts at
           // the on-disk length, plays that role, so calcProgress always gets the bytes now in the
           // file.
           long score = 0;
           long t0 = System.currentTimeMillis();
           // 记录开始时间和每次结束时间，速度以每次为单位计算
           long t1 = t0;
           long t2 = 0;
           inputStream = connection.getInputStream();
           int pos = 0;
           // 断点续传
           if (_transferSize > 0) {
               accessFile = new RandomAccessFile(file, "rw");
               while ((pos = inputStream.read(buff)) != -1) {
                   if (cache.isTerminated()) {
                       break;
                   }
                   // Seeking to the running length before each write puts every chunk after the
                   // data already on disk.
                   accessFile.seek(_transferSize);
                   accessFile.write(buff, 0, pos);
                   _transferSize += pos;
                   double progress = cache.calcProgress(_transferSize);
                   // Progress, time and speed are published only when progress rises more than
                   // 0.05 since the last publish or reaches 1, which caps onWrite at about twenty
                   // calls per download.
                   if (progress - cache.getProgress() > 0.05 || progress == 1) {
                       cache.setProgress(progress);
                       t2 = System.currentTimeMillis();
                       cache.setEscapeTime(t2 - t0);
                       long t = t2 - t1;
                       // Speed uses only the latest chunk over the time since the previous
                       // publish: pos 131072 and t 500 ms give 131.072 / 0.5 = 262.144 thousand
                       // bytes per second. If t is 0, the double division yields Infinity instead
                       // of throwing.
                       double speed = pos / (double) 1000 / (t / (double) 1000);
                       cache.setSpeed(speed);
                       // 更新结束时间
                       t1 = t2;
                       cache.setStatus(3);
                       // call back
                       if (monitor != null) {
                           monitor.onWrite(cache);
                       }
                   }

               }
           } else {
               // Opening without append truncates any existing file, which the non-206 fallback
               // above relies on.
               outputStream = new FileOutputStream(cache.getFilepath());
               while ((pos = inputStream.read(buff)) != -1) {
                   if (cache.isTerminated()) {
                       break;
                   }
                   outputStream.write(buff, 0, pos);
                   score += pos;
                   double progress = cache.calcProgress(score);
                   if (progress - cache.getProgress() > 0.05 || progress == 1) {
                       cache.setProgress(progress);
                       t2 = System.currentTimeMillis();
                       cache.setEscapeTime(t2 - t0);
                       // 按照每次写入取间隔时间
                       long t = t2 - t1;
                       double speed = pos / (double) 1000 / (t / (double) 1000);
                       cache.setSpeed(speed);
                       t1 = t2;
                       cache.setStatus(3);

                       // call back
                       if (monitor != null) {
                           monitor.onWrite(cache);
                       }
                   }
               }
           }
           // On the normal path the streams are closed before the result is decided; pos is still
           // -1 only if the read loop reached end of stream.
           if (outputStream != null) {
               outputStream.close();
               outputStream = null;
           }
           if (inputStream != null) {
               inputStream.close();
               inputStream = null;
           }
           if (accessFile != null) {
               accessFile.close();
               accessFile = null;
           }
           // Termination is checked first because a break on isTerminated leaves pos at the last
           // chunk length.
           if (cache.isTerminated()) {
               cache.setStatus(5);
               isSuc = false;
           } else if (pos == -1) {
               cache.setStatus(4);
               isSuc = true;
           } else {
               cache.setStatus(6);
               isSuc = false;
           }

       } catch (MalformedURLException e) {
           // new URL fails before any stream is opened, so there is nothing to close here.
           e.printStackTrace();
           String err = Log.getStackTraceString(e);
           JeLog.d(TAG, "Message DownloadTask Exception\n" + err);
           cache.setStatus(6);
           isSuc = false;
       } catch (SocketTimeoutException e) {
           // SocketTimeoutException extends IOException, so this clause must stay ahead of the
           // IOException one.
           e.printStackTrace();
           String err = Log.getStackTraceString(e);
           JeLog.d(TAG, "Message DownloadTask Exception" + err+ " monitor is null " + (monitor==null) + "\n");

           try {
               if (outputStream != null) {
                   outputStream.close();
               }
               if (inputStream != null) {
                   inputStream.close();
               }
               if (accessFile != null) {
                   accessFile.close();
               }
           } catch (IOException e1) {
               JeLog.d(TAG, "download onError, stream close IOException");
           }
           // A timeout gets the same status 6 as other I/O failures, so the retry loop tries
           // again.
           cache.setStatus(6);
           isSuc = false;

       } catch (IOException e) {
           e.printStackTrace();
           JeLog.d(TAG, "Message DownloadTask IOException" + Log.getStackTraceString(e));
           try {
               if (outputStream != null) {
                   outputStream.close();
               }
               if (inputStream != null) {
                   inputStream.close();
               }
               if (accessFile != null) {
                   accessFile.close();
               }
           } catch (IOException e1) {
           }
           // Close failures are ignored here; status 6 lets the retry loop request the file again.
           cache.setStatus(6);
           isSuc = false;
       }
       return isSuc;
   
    }

}
