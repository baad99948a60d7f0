/*
 * Turns picture files, content uris and Base64 text into bitmaps and files for the image editor
 * and for avatars. Decoding always measures bounds first and picks a power-of-two sample size, so
 * large photos are never decoded at full size. The thumbnail and photo paths then scale, rotate by
 * EXIF orientation and write through the private save, which creates missing folders. Thumbnails
 * are cached as files keyed by size and name, and reused while they are not older than their
 * source. All methods are static and keep no state between calls beyond the files they write.
 */
package com.renlelia.qixin.imageedit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmap helpers: sampled decoding, thumbnails, rotation, masks and round shapes, and saving
 * pictures to the app's folders on external storage.
 */
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /**
     * Quality passed to every compress call; PNG output is lossless and ignores it.
     */
    private static final int JPEG_QUALITY = 85;

    // ---- decoding ----

    /**
     * Options that decode path with its longer side at most maxSide (power-of-two sampling).
     */
    public static BitmapFactory.Options getBitmapOptions(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into outWidth and outHeight without allocating
        // pixels. An undecodable file leaves them at -1, which gives sample 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSide);
        // Switched back so that the caller's decodeFile with these options returns real pixels.
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Doubles the sample until the longer side, integer-divided by it, fits maxSide. For example,
     * 4000x3000 with maxSide 1024 goes 4000, 2000, 1000 and returns 4, giving a 1000x750 decode. A
     * maxSide of zero or less means no limit and returns 1.
     */
    private static int sampleSize(int width, int height, int maxSide) {
        int sample = 1;
        if (maxSide > 0) {
            while (Math.max(width, height) / sample > maxSide) {
                sample *= 2;
            }
        }
        return sample;
    }

    public static Bitmap decodeBitmapFromCache(String path, int maxSide) {
        // Returns null for an empty path, a missing path or a directory, and when decoding runs
        // out of memory, so callers need only a null check.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        try {
            return BitmapFactory.decodeFile(path, getBitmapOptions(path, maxSide));
        } catch (OutOfMemoryError e) {
            JeLog.e(TAG, "out of memory decoding " + path);
            return null;
        }
    }

    /**
     * Decodes the picture at path, or when that file is not readable, the one behind uri, with
     * its longer side at most maxSide.
     */
    public static Bitmap getAppositeBitmap(Activity activity, Uri uri, String path, int maxSide) {
        Bitmap bitmap = decodeBitmapFromCache(path, maxSide);
        // The local file wins; the uri is read only when the path gave nothing.
        if (bitmap != null || uri == null) {
            return bitmap;
        }
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = activity.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // The bounds pass consumes the stream, so it is closed here and the uri is opened
            // again below for the pixel pass.
            in.close();
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSide);
            options.inJustDecodeBounds = false;
            in = activity.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            JeLog.e(TAG, "cannot read " + uri + ": " + e.getMessage());
            return null;
        } catch (RuntimeException e) {
            JeLog.e(TAG, "cannot read " + uri + ": " + e);
            return null;
        } finally {
            // Closes the second stream; the first was closed before it was replaced.
            close(in);
        }
    }

    /**
     * True when the file starts with a GIF signature.
     */
    public static boolean isGif(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            byte[] head = new byte[4];
            // Compares the first four bytes with the signature characters. A file shorter than
            // four bytes, or a read that returns fewer, counts as not GIF.
            return in.read(head) == 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
        } catch (IOException e) {
            return false;
        } finally {
            close(in);
        }
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) the picture's EXIF orientation asks for.
     */
    public static int getPhotoOrientationRotate(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            // Only the three pure rotations map to degrees; mirrored orientations and a missing
            // tag fall to 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file is treated as upright.
            return 0;
        }
    }

    /**
     * The file path behind uri: the path of a file: uri, the media store's data column for a
     * content: uri, else the uri text.
     */
    public static String getRealPath(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor c = null;
            try {
                // Asks the media store for the DATA column. A provider without it, or an empty
                // value, falls through to the uri-based fallback below.
                c = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    String path = c.getString(0);
                    if (!TextUtils.isEmpty(path)) {
                        return path;
                    }
                }
            } catch (RuntimeException e) {
                // A failed query is logged and then handled like an empty result.
                JeLog.e(TAG, "query " + uri + " failed: " + e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // Fallback for other schemes and failed lookups: the uri's path part, or the whole uri
        // text when it has none.
        return uri.getPath() != null ? uri.getPath() : uri.toString();
    }

    // ---- names and places ----

    /**
     * A file name made safe for the file system: characters other than letters, digits, '.', '_',
     * '-' and '(' ')' become '_'.
     */
    public static String getBitmapName(String name) {
        // Keeps Unicode letters and digits through \p{L} and \p{N}. For example, "my photo/1.jpg"
        // becomes "my_photo_1.jpg". Null gives an empty name.
        return name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}._()\\-]", "_");
    }

    /**
     * Where the avatar with this id is stored (saved by saveBitmapToSDCard).
     */
    public static String getFilePathByAvatarId(Context context, String avatarId) {
        // Builds the path by string concatenation with the avatar folder constant; the id is the
        // hex name that saveBitmapToSDCard returns.
        return PathUtils.AVATAR_DIR + avatarId;
    }

    /**
     * The newest picture in the folder the camera pictures are copied to; null when there is none.
     */
    public static String getLatestCameraPicture(Activity activity) {
        // listFiles gives null when the folder is missing or unreadable, which ends in a null
        // result.
        File[] files = new File(PathUtils.CAMERA_PHOTO_PATH).listFiles();
        File latest = null;
        if (files != null) {
            for (File f : files) {
                // Subfolders are skipped; on equal times the first file listed is kept.
                if (f.isFile() && (latest == null || f.lastModified() > latest.lastModified())) {
                    latest = f;
                }
            }
        }
        return latest == null ? null : latest.getAbsolutePath();
    }

    // ---- thumbnails and shapes ----

    /**
     * A thumbnail of path with its longer side at most size, kept as name in the thumbnail folder
     * and read from there next time. Null when the picture cannot be decoded.
     */
    public static Bitmap getThumbnail(Context context, String path, String name, int size) {
        // The cache name includes size, so the same picture at two sizes gets two files. For
        // example, size 150 and name a.jpg give 150_a.jpg.
        File cached = new File(PathUtils.THUMBNAIL_IMAGE_DIR, getBitmapName(size + "_" + name));
        // The cached file is reused only while it is not older than the source. A source that does
        // not exist has lastModified 0, so any cached copy is then taken.
        if (cached.isFile() && cached.lastModified() >= new File(path).lastModified()) {
            Bitmap bitmap = BitmapFactory.decodeFile(cached.getPath());
            // A cached file that fails to decode is rebuilt below.
            if (bitmap != null) {
                return bitmap;
            }
        }
        // Decoding to twice the target lets sampling stop at a power of two and leaves scaleDown a
        // finer last step. For example, size 150 samples a 4000-pixel photo by 16 to 250, then
        // scales it to 150.
        Bitmap bitmap = decodeBitmapFromCache(path, size * 2);
        if (bitmap == null) {
            return null;
        }
        // Scaling before rotating keeps the rotation on the small bitmap. The saved copy is
        // already upright, so the cached path needs no EXIF rotation later.
        bitmap = rotate(scaleDown(bitmap, size), getPhotoOrientationRotate(path));
        // A failed write is ignored; the thumbnail is still returned and is rebuilt next time.
        save(bitmap, cached, Bitmap.CompressFormat.JPEG);
        return bitmap;
    }

    /**
     * The thumbnail cut to the shape of the chat bubble mask. Null when it cannot be made.
     */
    public static Bitmap getThumbnail(Context context, String path, String name, Bitmap thumbnail) {
        Bitmap mask = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultBmpMask(context);
        if (thumbnail == null || mask == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect dst = new Rect(0, 0, result.getWidth(), result.getHeight());
        // The mask is stretched over the whole thumbnail area. With SRC_IN, the thumbnail then
        // keeps only the pixels where the mask was drawn, taking the mask's alpha, so the result
        // has the mask's outline at the thumbnail's size.
        canvas.drawBitmap(mask, null, dst, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(thumbnail, null, dst, paint);
        return result;
    }

    /**
     * An avatar-sized thumbnail (at most 150 pixels) of the picture at path.
     */
    public static Bitmap getThumbnailBitmapFromSDCard(Activity activity, String path, String name) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // 150 is both the thumbnail bound and part of its cache file name.
        return getThumbnail(activity, path, name, 150);
    }

    /**
     * Uses the same SRC_IN technique as the mask thumbnail: an opaque rounded rectangle is drawn
     * first and the bitmap shows through only inside it, leaving the corners transparent. A null
     * bitmap gives null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int cornerPix) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rect, cornerPix, cornerPix, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * A round avatar of diameter 2 * halfWidth showing the short form of name.
     */
    public static Bitmap createTextCircleAvatarBitmap(String name, int textColor, int bgColor, int halfWidth) {
        // At least 2 pixels, so a zero or negative halfWidth still yields a valid bitmap, since
        // createBitmap rejects sizes below 1.
        int size = Math.max(2, halfWidth * 2);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(bgColor);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        String text = DefaultResourceFactorys.getDrawName(name == null ? "" : name);
        if (!TextUtils.isEmpty(text)) {
            paint.setColor(textColor);
            // The text height is a third of the diameter. For example, halfWidth 48 gives a
            // 96-pixel circle and 32-pixel text.
            paint.setTextSize(size / 3f);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Ascent is negative and descent positive, so subtracting their half-sum from the
            // centre puts the baseline where the glyphs' box is vertically centred.
            canvas.drawText(text, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, paint);
        }
        return bitmap;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Ignores null and already recycled bitmaps, so repeated calls do nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    // ---- saving ----

    /**
     * Saves a picture to be sent: JPEG in dir, named after the source file. Returns its path, or
     * null when bitmap is null or it cannot be written.
     */
    public static String getBitmapPath(Bitmap bitmap, String dir, String srcPath) {
        if (bitmap == null) {
            return null;
        }
        // A null source gives the base name image. The extension is dropped only when the dot is
        // not the first character, so /dcim/a.png becomes a_T.jpg, T being the current time in
        // milliseconds, while .nomedia becomes .nomedia_T.jpg.
        String name = new File(srcPath == null ? "image" : srcPath).getName();
        int dot = name.lastIndexOf('.');
        // The millisecond time keeps repeated saves of one source apart.
        name = (dot > 0 ? name.substring(0, dot) : name) + "_" + System.currentTimeMillis() + ".jpg";
        File file = new File(dir, getBitmapName(name));
        return save(bitmap, file, Bitmap.CompressFormat.JPEG) ? file.getAbsolutePath() : null;
    }

    /**
     * Saves an edited avatar as JPEG in dir; returns its path or null.
     */
    public static String getAvatarPath(Bitmap bitmap, String dir, String srcPath) {
        if (bitmap == null) {
            return null;
        }
        // Each call writes a new file named by the current time, so earlier avatars stay in dir.
        File file = new File(dir, "avatar_" + System.currentTimeMillis() + ".jpg");
        return save(bitmap, file, Bitmap.CompressFormat.JPEG) ? file.getAbsolutePath() : null;
    }

    /**
     * Stores a Base64 avatar image under its id (the SHA-1 of the image bytes, in hex) in the
     * avatar folder. Returns the id, or null when the text is not an image.
     */
    public static String saveBitmapToSDCard(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on text that is not valid Base64,
            // which is caught below.
            byte[] data = Base64.decode(base64.trim(), Base64.DEFAULT);
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the id is always 40
            // characters, and the same image text always gives the same id.
            for (byte b : md.digest(data)) {
                sb.append(String.format("%02x", b));
            }
            String id = sb.toString();
            File file = new File(PathUtils.AVATAR_DIR, id);
            // An existing file with this id already holds these bytes, so it is not written again.
            if (!file.exists()) {
                // Creates the avatar folder on first use.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            return id;
        } catch (IllegalArgumentException e) {
            JeLog.e(TAG, "bad avatar data");
        } catch (NoSuchAlgorithmException e) {
            JeLog.e(TAG, "no SHA-1");
        } catch (IOException e) {
            JeLog.e(TAG, "cannot save avatar: " + e.getMessage());
        }
        return null;
    }

    /**
     * Keeps a copy of a camera picture (a path or a file:/content: uri) in dir.
     */
    public static String saveCameraPhotoToSDCard(Activity activity, String dir, String source) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            // Uri text is opened through the content resolver; anything else is opened as a plain
            // file path.
            if (source.startsWith("content:") || source.startsWith("file:")) {
                in = activity.getContentResolver().openInputStream(Uri.parse(source));
            } else {
                in = new FileInputStream(source);
            }
            // Bytes are copied unchanged, so the copy keeps the source's EXIF data, orientation
            // included.
            File target = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            target.getParentFile().mkdirs();
            out = new FileOutputStream(target);
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            JeLog.e(TAG, "cannot copy camera photo " + source + ": " + e.getMessage());
            return null;
        } catch (RuntimeException e) {
            JeLog.e(TAG, "cannot copy camera photo " + source + ": " + e);
            return null;
        } finally {
            // Both streams are closed however the copy ended.
            close(in);
            close(out);
        }
    }

    /**
     * Writes an upright copy of the photo at path, turned by degree, as name in the camera photo
     * folder. Returns its path, or path itself when the photo cannot be decoded or written.
     */
    public static String saveNoRotatePhotoToSDCard(String path, String name, int degree) {
        // Decodes with the longer side at most 2048, so a larger photo is saved smaller than the
        // original.
        Bitmap bitmap = decodeBitmapFromCache(path, 2048);
        if (bitmap == null) {
            // Falling back to the original path gives callers a usable path either way.
            return path;
        }
        File file = new File(PathUtils.CAMERA_PHOTO_PATH, getBitmapName(name));
        // The pixels are re-encoded after turning, so the saved file is upright without relying on
        // EXIF. A degree that is a multiple of 360 writes the decoded bitmap as it is.
        return save(rotate(bitmap, degree), file, Bitmap.CompressFormat.JPEG) ? file.getAbsolutePath() : path;
    }

    /**
     * Keeps a scaled avatar under name in the avatar folder, next to the pictures it is made from.
     */
    public static void saveScaledBitmapToSDCard(Bitmap bitmap, String name) {
        if (bitmap != null) {
            // Saved as PNG under name as given, without getBitmapName, replacing any file of that
            // name.
            save(bitmap, new File(PathUtils.AVATAR_DIR, name), Bitmap.CompressFormat.PNG);
        }
    }

    // ---- internals ----

    private static Bitmap scaleDown(Bitmap bitmap, int maxSide) {
        // Returns the same instance when no scaling is needed. For example, 300x200 with maxSide
        // 150 gives scale 0.5 and a 150x100 copy; Math.max keeps a very thin side from rounding to
        // 0.
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSide <= 0 || longer <= maxSide) {
            return bitmap;
        }
        float scale = maxSide / (float) longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static Bitmap rotate(Bitmap bitmap, int degree) {
        // A multiple of 360, 0 included, returns the same instance. Otherwise a new bitmap is
        // made, with width and height swapped for 90 and 270.
        if (degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes bitmap to file, creating missing parent folders, and returns what compress reports.
     * An I/O error is logged and gives false.
     */
    private static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            return bitmap.compress(format, JPEG_QUALITY, out);
        } catch (IOException e) {
            JeLog.e(TAG, "cannot write " + file + ": " + e.getMessage());
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Close errors are ignored, so cleanup in finally blocks never replaces the method's result.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
