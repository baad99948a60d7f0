/*
 * Fixed table of storage locations, built from the external storage directory and a few folder
 * names when the class first loads. Most entries are absolute paths under the gzb folder. A few
 * are relative fragments (PICTURE_DIR, ORG_TEMP_PATH, UPGRADE_FILE_PATH, POINT_AVATAR_FILE_PATH,
 * AVATAR_PACK_PATH), each paired with an absolute path except PICTURE_DIR. The fields are plain
 * static strings, not final, so any code can reassign them, and the storage root is not read
 * again.
 */
package com.renlelia.qixin.utils;

import android.os.Environment;

public class PathUtils {
    /** 根目录 */
    public static final String QIXIN_ROOT_DIR = "/qixin/";
    /**
     * QIXIN_ROOT_DIR has a slash at both ends, so this reads as <external storage>/qixin/, with a
     * trailing separator ready for file names.
     */
    public static String QIXIN_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + QIXIN_ROOT_DIR;
    
    /** workbal根目录 */
    public static final String WORKBAL_DIR = "/workbal/";
    public static String WORKBAL_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + WORKBAL_DIR;
    
    public static final String GZB_DIR = "/gzb/";
    /**
     * Same folder as GZB_DIR but without the leading slash, so it can be appended to another base;
     * PICTURE_DIR is built from it.
     */
    public static final String GZB_DIR_FOR_FILE = "gzb/";
    public static String GZB_ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR;

    public static String AVATAR_DIR = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "avatars_file/";
    
    public static String NEWS_DIR = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "news_file/";

    /**
     * Unlike AVATAR_DIR and NEWS_DIR, this path and the photo, thumbnail, org_temp, upgrade,
     * avatar-file and pack paths below have no trailing slash. Callers must add a separator before
     * a file name.
     */
    public static String PHOTO_DIR = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "photo_send";
    public static String PICTURE_DIR = GZB_DIR_FOR_FILE + "picture_send";

    public static String PHOTO_TMP_DIR = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + ".photo_send_tmp";

    public static String THUMBNAIL_IMAGE_DIR = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + ".thumbnail_image";

    /**
     * Relative fragment that starts with a slash and is joined to the storage root on the next
     * line. The fragment on its own is still available without the root.
     */
    public static String ORG_TEMP_PATH = GZB_DIR + "org_temp";
    public static String ORG_TEMP_DIR = Environment.getExternalStorageDirectory().getPath() + ORG_TEMP_PATH;

    public static String UPGRADE_FILE_PATH = GZB_DIR + "upgrade";
    public static String UPGRADE_FILE_DIR = Environment.getExternalStorageDirectory().getPath() + UPGRADE_FILE_PATH;

    public static String SYNC_CONTACTS_FILE_BACKUP_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "local_contacts_backup.csv";

    /**
     * The upload CSV, its .gz form and the backup and download CSVs all sit directly in the gzb
     * folder, not in a subfolder.
     */
    public static String SYNC_CONTACTS_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "local_contacts_upload.csv";
    public static String SYNC_CONTACTS_FILE_GZIP_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "local_contacts_upload.csv.gz";
    public static String SYNC_CONTACTS_FILE_PATH_DOWN = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "local_contacts_download.csv";

    /**
     * A leading dot marks a hidden folder on Unix-style file systems. The same holds for .vcf,
     * .image_recv and the other dot-named folders here.
     */
    public static String POINT_AVATAR_FILE_PATH = GZB_DIR + ".avatar_file";
    public static String POINT_AVATAR_FILE_DIR = Environment.getExternalStorageDirectory().getPath() + POINT_AVATAR_FILE_PATH;

    public static String AVATAR_PACK_PATH = GZB_DIR+"pack";
    public static String AVATAR_PACK_DIR = Environment.getExternalStorageDirectory().getPath() + AVATAR_PACK_PATH;

    //日志文件夹
    public static String LOG_DIR = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "application_log/";
    //sip qos日志文件夹
    public static String VOIP_QOS_LOG_DIR = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "voip_qos_log/";
    //日志文件名
    public static String LOG_FILE = LOG_DIR + "log.txt";

    //vcf文件目录
    public static String VCF_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + ".vcf/";
    
    //接收的图片存放路径
    public static String IMAGE_RECV_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + ".image_recv/";
    //压缩后的图片存放路径
    public static String IMAGE_COMPRESS_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR  + ".image_compress/";
    //中等尺寸图片存放路径
    public static String IMAGE_RECV_PATH_MID = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + ".image_recv_middle/";
    //超大的图片存放路径
    public static String IMAGE_RECV_PATH_LARGE = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + ".image_recv_large/";
    //图片拷贝的路径
    public static String IMAGE_COPY_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR  + "image_copy/";
    //拍照后将图片存放在此处
    public static String CAMERA_PHOTO_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR  + "camera_photo/";
    public static String IMAGE_DYQX_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR  + "diyiqixin/";
    
    //兼容系统升级之前版本
    public static String IMAGE_RECV_PATH_OLD = Environment.getExternalStorageDirectory().getPath() + GZB_DIR +  "image_recv/";
    /**
     * These _OLD paths name the same image folders as the IMAGE_ paths above, but without the
     * leading dot.
     */
    public static String IMAGE_COMPRESS_PATH_OLD = Environment.getExternalStorageDirectory().getPath() + GZB_DIR  + "image_compress/";
    public static String IMAGE_RECV_PATH_MID_OLD = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "image_recv_middle/";
    public static String IMAGE_RECV_PATH_LARGE_OLD = Environment.getExternalStorageDirectory().getPath() + GZB_DIR + "image_recv_large/";
    

    //接收到的语音消息存放的地方
    public static String VOICE_RECV_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR  + "voice_recv/";
    //需要发送的语音消息存放的地方
    public static String VOICE_SEND_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR  + "voice_send/";

    //接收到的文件消息存放的地方
    public static String FILE_RECV_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR  + "file_recv/";
    //需要发送的文件消息存放的地方
    public static String FILE_SEND_PATH = Environment.getExternalStorageDirectory().getPath() + GZB_DIR  + "file_send/";
    
    //数据库路径
    public static String DATABASE_PATH = Environment.getDataDirectory() +  "/data/com.renlelia.qixin/databases/";
}
