/*
 * Static helpers with no shared state. The name helpers build on getExtensionName, which splits
 * only at a dot after the last slash. matchFileIconID and openFileByType lowercase that extension
 * before matching it against the tables or MimeTypeMap. The file system helpers report failure
 * through a boolean, a log line or a toast.
 */
package com.renlelia.qixin.filemanage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.renlelia.qixin.R;
import com.renlelia.qixin.service.JeLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * File helpers for the file manager and the transfers: names and extensions, sizes, unique
 * names, icons, opening, deleting and compressing.
 */
public class FileManageUtil {
    private static final String TAG = "FileManageUtil";

    /**
     * Entries are lowercase and have no dot, because matchFileIconID compares exact strings after
     * lowercasing; an extension listed in two tables gets the first table's icon.
     */
    private static final String[] IMAGE_EXT = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    private static final String[] AUDIO_EXT = {"mp3", "amr", "wav", "aac", "m4a", "ogg", "wma", "flac"};
    private static final String[] VIDEO_EXT = {"mp4", "3gp", "avi", "mkv", "mov", "wmv", "rmvb", "flv"};
    private static final String[] DOC_EXT = {"txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "csv", "vcf", "log", "xml", "html", "htm"};
    private static final String[] ARCHIVE_EXT = {"zip", "rar", "7z", "gz", "gzip", "tar", "apk"};

    /**
     * 1023 gives "1023B", 1536 gives "1.5KB", 5 MiB gives "5MB".
     */
    public static String convertSize(long size) {
        // "#.##" keeps up to two decimals and drops trailing zeros, so 1536 gives "1.5" and 1024
        // gives "1".
        DecimalFormat df = new DecimalFormat("#.##");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        // Anything from 1 GiB up stays in GB, so 3 TiB gives "3072GB".
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * The extension with its dot, ".jpg" for "a.jpg"; "" when the name has none.
     */
    public static String getExtensionName(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        // For "dir.v1/file" the dot lies before the last slash, so the name has no extension; when
        // the name has neither character both indexes are -1 and dot > slash fails.
        int slash = filename.lastIndexOf('/');
        return dot > slash && dot >= 0 ? filename.substring(dot) : "";
    }

    /**
     * The extension without its dot, "jpg" for "a.jpg"; "" when the name has none.
     */
    public static String getExtensionNameNoDot(String filename) {
        String ext = getExtensionName(filename);
        return ext.length() > 0 ? ext.substring(1) : ext;
    }

    /**
     * The name without its extension, "a" for "a.jpg".
     */
    public static String getFileNameNoEx(String filename) {
        if (filename == null) {
            return "";
        }
        // Cuts only the last extension: "a.tar.gz" gives "a.tar", and a name without an extension
        // comes back whole.
        return filename.substring(0, filename.length() - getExtensionName(filename).length());
    }

    /**
     * A name not yet taken in dir: base + extension if free, else base(1) + extension,
     * base(2) + extension and so on. extension carries its dot.
     */
    public static String getUniqueFilename(String dir, String base, String extension) {
        String name = base + extension;
        // If "a.jpg" and "a(1).jpg" exist the loop returns "a(2).jpg"; nothing is created, so the
        // name is known to be free only at the moment of the check.
        for (int i = 1; new File(dir, name).exists(); i++) {
            name = base + "(" + i + ")" + extension;
        }
        return name;
    }

    public static boolean deleteSDFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /**
     * Deletes the files under dir (recursively) last changed more than days days ago.
     */
    public static void deleteExpiredFiles(File dir, int days) {
        // listFiles returns null when dir is not a directory or cannot be read, which also ends
        // the recursion.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // 24L makes the product long: 30 days is 2,592,000,000 ms, past the int maximum of
        // 2,147,483,647.
        long limit = System.currentTimeMillis() - days * 24L * 3600 * 1000;
        for (File f : files) {
            if (f.isDirectory()) {
                // Subdirectories are searched but never removed, even when they end up empty.
                deleteExpiredFiles(f, days);
            } else if (f.lastModified() < limit && f.delete()) {
                JeLog.d(TAG, "deleted expired " + f.getPath());
            }
        }
    }

    /**
     * Gzips path into path + ".gz", replacing an older one. The source stays.
     */
    public static boolean doCompressFile(String path) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(path);
            // Opening the output after the input means a missing source creates no .gz;
            // FileOutputStream truncates an existing one.
            out = new GZIPOutputStream(new FileOutputStream(path + ".gz"));
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // The method returns true only after finally closes the streams, and closing the GZIP
            // stream writes its trailer.
            return true;
        } catch (IOException e) {
            JeLog.e(TAG, "compress " + path + " failed: " + e.getMessage());
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Moves a file or directory. When the target directory already exists, the entries of the
     * source are moved into it one by one (existing targets are kept) and the source removed.
     */
    public static boolean renameFile(String oldPath, String newPath) {
        File src = new File(oldPath);
        File dst = new File(newPath);
        if (!src.exists()) {
            return false;
        }
        if (!dst.exists()) {
            // With no target, a single renameTo does the move; it returns false when the OS
            // refuses, for example across file systems.
            return src.renameTo(dst);
        }
        if (src.isDirectory() && dst.isDirectory()) {
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Each child's result is ignored; a child that cannot move stays in src, so
                    // src.delete fails on the non-empty directory and the method returns false.
                    renameFile(child.getPath(), new File(dst, child.getName()).getPath());
                }
            }
            return src.delete();
        }
        // An existing target that does not pair a directory with a directory, such as a file onto
        // a file, is left alone and false is returned.
        return false;
    }

    /**
     * The drawable that stands for a file of this name's kind.
     */
    public static int matchFileIconID(Context context, String filename) {
        // A null name or a name with no extension gives "", which no table holds, so it gets the
        // generic icon.
        String ext = getExtensionNameNoDot(filename).toLowerCase(Locale.ENGLISH);
        if (contains(IMAGE_EXT, ext)) {
            return R.drawable.file_icon_image;
        } else if (contains(AUDIO_EXT, ext)) {
            return R.drawable.file_icon_audio;
        } else if (contains(VIDEO_EXT, ext)) {
            return R.drawable.file_icon_video;
        } else if (contains(DOC_EXT, ext)) {
            return R.drawable.file_icon_doc;
        } else if (contains(ARCHIVE_EXT, ext)) {
            return R.drawable.file_icon_archive;
        }
        return R.drawable.file_icon_other;
    }

    /**
     * Adds a row for file to list: name, size ("" for a folder), path and icon. Hidden entries
     * (names starting with '.') are left out.
     */
    public static void matchFileIcon(Activity activity, File file, List<FileListItem> list) {
        String name = file.getName();
        if (name.startsWith(".")) {
            return;
        }
        int iconId = file.isDirectory() ? R.drawable.file_icon_folder : matchFileIconID(activity, name);
        String size = file.isDirectory() ? "" : convertSize(file.length());
        list.add(new FileListItem(name, size, file.getAbsolutePath(),
                activity.getResources().getDrawable(iconId), iconId));
    }

    /**
     * Opens the file with an app for its MIME type; says so when there is none.
     */
    public static void openFileByType(Context context, File file) {
        String ext = getExtensionNameNoDot(file.getName()).toLowerCase(Locale.ENGLISH);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), mime == null ? "*/*" : mime);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.cannot_open, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            JeLog.e(TAG, "open " + file + " failed: " + e);
            Toast.makeText(context, R.string.cannot_open, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean contains(String[] array, String value) {
        for (String s : array) {
            if (s.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
