/*
 * Keeps on-disk logs bounded: it gzips the main log once the log grows past the size limit,
 * deletes compressed logs older than the expiry age, and appends QoS text to timestamped files on
 * a background executor. detectLogMaxLimit calls compressFile and calls deleteLogFile only when
 * compression reported success, so a failed gzip keeps the original log. All paths come from
 * PathUtils, and the static fields hold the cached storage state and the limits.
 */
package com.renlelia.qixin.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.service.JeLog;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class FileLogUtils {
    private static final String TAG = FileLogUtils.class.getSimpleName();
    /**
     * Evaluated once, when the class initializes; reportQosLog checks this cached value rather
     * than the current storage state.
     */
    private static boolean isSDCardExist = Environment.getExternalStorageState()
            .equals(Environment.MEDIA_MOUNTED);

    // 30 days in milliseconds
    private static long EXPIRED = 30L * 24 * 60 * 60 * 1000;


    private static int mLevel = 2;

    /**
     * 1024 * 1024 * 16 = 16,777,216 bytes. A log must be strictly larger than this to be
     * compressed.
     */
    private static int COMPRESS_LIMIT = 1024 * 1024 * 16;

    /**
     * Creates LOG_DIR if it is missing, then rolls the log over. A log of exactly 16,777,216 bytes
     * stays in place, and a missing log file is skipped.
     */
    public static void detectLogMaxLimit(){
        File path = new File(PathUtils.LOG_DIR);
        if(!path.exists()){
            path.mkdirs();
        }
        File f = new File(PathUtils.LOG_FILE);
        if(f.exists() && f.length() > COMPRESS_LIMIT){
            if(compressFile(PathUtils.LOG_FILE)){
                deleteLogFile(PathUtils.LOG_FILE);
            }
        }
    }

    /**
     * Deletes only a regular file, ignoring missing paths and directories. The outcome and the
     * elapsed milliseconds go to the debug log, and a failed delete is logged rather than thrown.
     */
    public static void deleteLogFile(String path){
        long t1 = System.currentTimeMillis();
        File file = new File(path);
        if (file.exists() && file.isFile()){
            Log.d(TAG,"delete log filefile path " + file.getPath());
            if (file.delete()){
                Log.d(TAG,"delete succ");
            } else {
                Log.d(TAG,"delete fail");
            }
        }

        long t2 = System.currentTimeMillis();
        Log.d(TAG, "deleteLogFile, time exhaust: " + (t2-t1) + "ms");
    }
    /**
     * The write runs on ShareExecutorService, so it returns before the file is written. Nothing is
     * written when storage was not mounted at class load.
     */
    public static void reportQosLog(final String content, final Context ctx) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (FileLogUtils.isSDCardExist) {
                    try {
                        File path = new File(PathUtils.VOIP_QOS_LOG_DIR);
                        String fileName = "";
                        if (!path.exists()) {
                            path.mkdirs();
                        }
                        String prefix = Build.BRAND + "-"
                                + Build.MODEL;
                        Date d = new Date(System.currentTimeMillis());
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "'log'_yyyyMMdd_HHmmss");
                        fileName = "qos-" + prefix + "-" + dateFormat.format(d)
                                + ".txt";
                        File f = new File(path, fileName);
                        FileWriter fw = new FileWriter(f, true);
                        BufferedWriter bw = new BufferedWriter(fw, 1024);
                        // Each record is the content followed by a tab and a newline.
                        bw.write(content + "\t");
                        bw.write("\n");
                        bw.close();
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        ShareExecutorService.execute(r);
    }

    /**
     * Uses the same second-resolution pattern as the QoS files, with a .gzip suffix; compressFile
     * places the result in LOG_DIR.
     */
    public static String getFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'log'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".gzip";
    }

    public static void setLevel(int level) {
        mLevel = level;
    }

    /**
     * Returns true only when the whole file was copied into the gzip stream without an
     * IOException. A missing source returns false without creating any output. The source file is
     * left in place.
     */
    public static boolean compressFile(String filePath) {
        boolean result = false;
        String zipPath = PathUtils.LOG_DIR + getFileName();
        File file = new File(filePath);
        File zipFile = new File(zipPath);
        if (file.exists()) {
            if (!zipFile.getParentFile().exists()) {
                zipFile.getParentFile().mkdirs();
            }
            BufferedInputStream bis = null;
            GZIPOutputStream gzip = null;

            try {
                Log.d(TAG, "Gzip File begining...");
                bis = new BufferedInputStream(new FileInputStream(file));
                gzip = new GZIPOutputStream(new FileOutputStream(zipFile));
                int len;
                // Copies in 128 KiB chunks, writing only the len bytes each read returned.
                byte b[] = new byte[128 * 1024];
                while ((len = bis.read(b)) != -1) {
                    gzip.write(b, 0, len);
                }
                Log.d(TAG, "Gzip File finished...");
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (gzip != null) {
                        // Closing the gzip stream writes the gzip trailer, so the output is
                        // complete only after this close.
                        gzip.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Deletes files in LOG_DIR that pass GzipFileFilter and were last modified more than EXPIRED
     * milliseconds ago. Failed deletes are skipped silently, and only successful ones are logged.
     */
    public static void detectExpiredFile() {
        File file = new File(PathUtils.LOG_DIR);
        GzipFileFilter filter = new GzipFileFilter();
        // listFiles returns null when LOG_DIR is missing or cannot be read, and the null check
        // turns that case into a no-op.
        File[] flist = file.listFiles(filter);

        if (flist != null) {
            for (File f : flist) {
                Long time = f.lastModified();
                Date date = new Date();
                if (date.getTime() - time > EXPIRED) {
                    if (f.delete()) {
                        JeLog.i(TAG, "delete expired log file:" + f.getName());
                    }
                }
            }
        }
    }
}
