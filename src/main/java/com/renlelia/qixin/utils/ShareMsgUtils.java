/*
 * Handles sharing into and out of the app: it classifies incoming ACTION_SEND intents, copies a
 * contact shared as a vCard into the app's vCard directory, and sends images or URLs out through
 * the system chooser or the Umeng social SDK. shareURL shows a ShareDialog, and on each platform
 * click it registers that platform's handler with the shared static controller, sets the content,
 * posts the share and then dismisses the dialog. getVCFPath returns an empty string on any
 * failure, so callers should check the result before using it.
 */
package com.renlelia.qixin.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.renlelia.qixin.R;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.ui.dialog.ShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class ShareMsgUtils {
    public static String TAG = SharePrefUtils.class.getSimpleName();

    public final static String appID = "YOUR_WECHAT_APP_ID";
    public final static String appSecret = "YOUR_WECHAT_APP_SECRET";

    /**
     * One controller is shared by every shareURL call, and each platform click sets new content
     * and handlers on it before posting.
     */
    private static final UMSocialService mController = UMServiceFactory
            .getUMSocialService("com.umeng.share");
    
    /**
     * @param shareIntent
     * @return 0 invalid msg type; 11 text; 22 img; 44 vcard; 33 other file
     */
    public static int getShareMsgType(Context context, Intent shareIntent){

        int msgType = 0;    //invalid msg type

        String action = shareIntent.getAction();
        String type = shareIntent.getType();

        // Any action other than ACTION_SEND, or a missing MIME type, leaves the result at 0.
        if(Intent.ACTION_SEND.equals(action) && type != null){
            // Non-empty EXTRA_TEXT is checked first, so an image shared together with text is
            // treated as text (11) whatever the MIME type.
            if(!TextUtils.isEmpty(shareIntent.getStringExtra(Intent.EXTRA_TEXT))){     //这里指同时接收到文字和图片时，采用发送文字
                return 11;
            }
            else if(type.startsWith("image/")){
                msgType = 22;
            } else if(type.startsWith("text/x-vcard")){
                msgType = 44;
            } else if(type.startsWith("text/") || type.startsWith("image/") || type.startsWith("application/") || 
                    type.startsWith("audio/")){
                // Both remaining branches give 33, so every other type, such as video/mp4, counts
                // as a file.
                msgType = 33;
            }else{
                msgType = 33;
            }
        }
        JeLog.d(TAG, "###action " + action + " type " + type + " msgType " + msgType);
        return msgType;
    }
    
    /**
     * Copies the vCard behind a contact URI into PathUtils.VCF_PATH and returns the absolute path
     * of the written file, or an empty string if anything fails.
     */
    public static String getVCFPath(Context context, Uri uri) {
        String path = "";
        try {
            String name = "";

            // 函数uri.getPathSegments取出的segs的内容如下：
            // content://com.android.contacts/contacts/2/data
            // 0 contacts
            // 1 2
            // 2 data

            String key = uri.getPathSegments().get(2);
            // The third path segment is used as the lookup key, as the segment list above shows,
            // and the contact's display name becomes the file name; if several rows come back, the
            // last one wins.
            Cursor c = context.getContentResolver().query(
                    Uri.withAppendedPath(
                            ContactsContract.Contacts.CONTENT_LOOKUP_URI, key),
                    null, null, null, null);

            while (c.moveToNext()) {
                name = c.getString(c
                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            c.close();

            // Without a display name, the file is named after the current time in milliseconds;
            // getName keeps only the last path component, so a name containing / cannot point into
            // another directory.
            String vfileName = new File((name.equals("") ? String.valueOf((new Date())
                    .getTime()) : name) + ".vcf").getName();
            AssetFileDescriptor fd = context.getContentResolver()
                    .openAssetFileDescriptor(uri, "r");
            FileInputStream fis = fd.createInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The whole vCard is read into memory in 4096-byte chunks, then decoded with the
            // platform default charset and written back with the same charset.
            while ((n = fis.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            String vCard = new String(bos.toByteArray());

        	String dirPath = PathUtils.VCF_PATH;
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            File tmpFile = new File(dirPath,vfileName);
            File vcfFile = null;
            // An existing file with the same name is not overwritten: FileManageUtil supplies a
            // unique name, which is joined to dirPath with no separator in between, so VCF_PATH
            // must end with one.
            if(tmpFile != null && tmpFile.exists()){
            	//源文件名
                try {
                	String fileName = FileManageUtil.getFileNameNoEx(vfileName);
                	//分离文件名
                	String extension = FileManageUtil.getExtensionName(vfileName);
                	//创建文件名
                    String createFileName = FileManageUtil.getUniqueFilename(dirPath, fileName, extension);
                    //拼接完成的文件路径
                    String tmppath= dirPath + createFileName;
                    //拼接完成的文件
                    vcfFile = new File(tmppath);
                } catch (Exception e) {
                    // If building the unique name fails, vcfFile stays null and the write below
                    // throws into the outer catch, which gives an empty path.
                    e.printStackTrace();
                }
            }else{
            	vcfFile = new File(dirPath,vfileName);
            }
            
            FileOutputStream fileOutputStream = new FileOutputStream(
                    vcfFile.getAbsolutePath(), true);
            fileOutputStream.write(vCard.toString().getBytes());
            fileOutputStream.close();
            fis.close();
            path = vcfFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
    
    public static void shareImage(Context context, String path) {
        try {
            Uri uri = Uri.parse("file:///" + path);
            Intent it = new Intent(Intent.ACTION_SEND);
            it.putExtra(Intent.EXTRA_STREAM, uri);
            it.setType("image/*");
            context.startActivity(Intent.createChooser(it, context
                    .getString(R.string.share_image)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.not_support_forward,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the share dialog and shares the URL to the chosen platform.
     */
    public static void shareURL(final Activity context, final String url) {

        // Turns off the controller's own toast messages before any share is posted.
        mController.getConfig().closeToast();
        final ShareDialog dialog = new ShareDialog(context, R.style.share_dialog );
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnPlatformClickListener(new ShareDialog.OnSharePlatformClick() {

            @Override
            public void onPlatformClick(int id) {
                switch (id) {
                case R.id.share_weixin_layout:
                    // Each click creates and registers a new handler with the app id and secret
                    // constants before the share content is set and posted.
                    UMWXHandler wxHandler = new UMWXHandler(context, appID,
                            appSecret);
                    wxHandler.addToSocialSDK();

                    // set weixin content
                    WeiXinShareContent weixinContent = new WeiXinShareContent();
                    // The URL serves as the text, the title and the target link alike.
                    weixinContent.setShareContent(url);
                    weixinContent.setTitle(url);
                    weixinContent.setTargetUrl(url);
                    mController.setShareMedia(weixinContent);
                    mController.postShare(context, SHARE_MEDIA.WEIXIN, null);
                    break;
                case R.id.share_cricles_layout:
                    UMWXHandler wxCircleHandler = new UMWXHandler(context,
                            appID, appSecret);
                    // Uses the same handler type as the previous case, switched to the circle
                    // target before it is registered.
                    wxCircleHandler.setToCircle(true);
                    wxCircleHandler.addToSocialSDK();
                    // 设置朋友圈分享的内容
                    CircleShareContent circleMedia = new CircleShareContent();
                    circleMedia.setTitle(url);
                    circleMedia.setShareContent(url);
                    // Only this case attaches an image, the bundled link icon.
                    circleMedia.setShareImage(new UMImage(context,
                            R.drawable.share_icon_link));
                    circleMedia.setTargetUrl(url);
                    mController.setShareMedia(circleMedia);
                    mController
                            .postShare(context, SHARE_MEDIA.WEIXIN_CIRCLE, null);
                    break;
                case R.id.share_weibo_layout:
                    // This case sets only an SSO handler on the config and shares the URL as plain
                    // text content.
                    mController.getConfig().setSsoHandler(new SinaSsoHandler());
                    mController.setShareContent(url);
                    mController.postShare(context, SHARE_MEDIA.SINA, null);
                    break;
                case R.id.share_qq_layout:
                    // This case and the next one each register an SSO handler that carries the
                    // target URL, then share the URL as plain content.
                    UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(context,
                            "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
                    qqSsoHandler.setTargetUrl(url);
                    qqSsoHandler.addToSocialSDK();
                    mController.setShareContent(url);
                    mController.postShare(context, SHARE_MEDIA.QQ, null);
                    break;
                case R.id.share_qzone_layout:
                    QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(
                            context, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
                    qZoneSsoHandler.setTargetUrl(url);
                    qZoneSsoHandler.addToSocialSDK();
                    mController.setShareContent(url);
                    mController.postShare(context, SHARE_MEDIA.QZONE, null);
                    break;
                case R.id.share_more_layout:
                    // The last option skips the SDK and hands plain text to the system chooser,
                    // with FLAG_ACTIVITY_NEW_TASK set on the inner intent.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_photo)));
                    break;  
                }

                // Runs after every click, including ids with no matching case, so the dialog
                // closes after any choice.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
