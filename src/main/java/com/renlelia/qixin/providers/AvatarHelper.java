/*
 * Reads and writes avatar records in a content provider table keyed by jid, with columns for the
 * small and large avatar ids, a name and a URL, and loads avatar bitmaps from a separate avatar
 * provider by id. Lookups return the last matching row. The updateAvatarId methods and
 * addAvatar(String, String) query first and then either update that row or insert a new one, while
 * updateAvatarUrl and updateAvatars only update. One shared instance comes from getHelperInstance,
 * but the public constructor also allows separate instances.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.renlelia.qixin.R;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.utils.Constant;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AvatarHelper {

    private static final String TAG = AvatarHelper.class.getSimpleName();

    /**
     * Created lazily by getHelperInstance and never reset; it holds the Context from the first
     * call.
     */
    private static AvatarHelper mAvatarHelper;
    private Context mContext;

    public AvatarHelper(Context context) {
        mContext = context;
    }

    /**
     * Double-checked creation: the unsynchronized test skips the lock once the instance exists.
     * Contexts passed on later calls are ignored.
     */
    public static AvatarHelper getHelperInstance(Context context) {
        if (mAvatarHelper == null) {
            synchronized (AvatarHelper.class) {
                if (mAvatarHelper == null) {
                    mAvatarHelper = new AvatarHelper(context);
                }
            }
        }
        return mAvatarHelper;
    }

    /**
     * Inserts unconditionally with all five columns and does not look for an existing row for the
     * jid; the updateAvatarId methods do that check before calling it.
     */
    public void addAvatar(Avatar avatar) {
        ContentValues values = new ContentValues();
        values.put("jid", avatar.getJid());
        values.put("avatarid", avatar.getAvatarId());
        values.put("name", avatar.getName());
        values.put("avatarid_large", avatar.getBigAvatarId());
        values.put("url", avatar.getAvatarUrl());
        mContext.getContentResolver().insert(UserDataMeta.AvatarsTable.CONTENT_URI, values);
    }

    /**
     * Upsert of the URL alone: an existing row for the jid keeps its ids and name, and a new row
     * gets empty strings for them.
     */
    public void addAvatar(String jid, String avatarUrl) {
        String where = "jid=?";
        String[] selectionArgs = {jid};
        Cursor c = mContext.getContentResolver().query(UserDataMeta.AvatarsTable.CONTENT_URI, null, where, selectionArgs, null);
        if (c.moveToNext()) {
            updateAvatarUrl(jid, avatarUrl);
        } else {
            ContentValues values = new ContentValues();
            values.put("jid", jid);
            values.put("avatarid", "");
            values.put("name", "");
            values.put("avatarid_large", "");
            values.put("url", avatarUrl);
            mContext.getContentResolver().insert(UserDataMeta.AvatarsTable.CONTENT_URI, values);
        }
        c.close();
    }

    /**
     * One provider call for the whole list. avatarid_large is not put, so these rows carry no
     * large id from this path. An empty list sends a zero-length array.
     */
    public void bulkInsert(List<Avatar> avatars) {
        ContentValues[] valuesArray = new ContentValues[avatars.size()];
        int i = 0;
        for (Avatar e : avatars) {
            ContentValues values = new ContentValues();
            values.put("jid", e.getJid());
            values.put("avatarid", e.getAvatarId());
            values.put("name", e.getName());
            values.put("url", e.getAvatarUrl());
            valuesArray[i++] = values;
        }
        mContext.getContentResolver().bulkInsert(UserDataMeta.AvatarsTable.CONTENT_URI, valuesArray);
        // Clears the array's references once the insert has returned.
        Arrays.fill(valuesArray, null);
    }

    public Bitmap getAvatarBmp(String avatarId) {
        Uri uri = Uri.parse("content://" + Constant.AVATARPROVIDER_AUTHORIY).buildUpon().appendPath(avatarId).build();
        Bitmap bmp = null;
        try {
            bmp = MediaStore.Images.Media
                    .getBitmap(mContext.getContentResolver(), uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }


    /**
     * On FileNotFoundException the bundled head_portrait drawable stands in for the missing
     * avatar; the bitmap's corners are then rounded by BitmapUtil using cornerPix.
     */
    public Drawable getAvatarDraw(String avatarId, int cornerPix) {
        Uri uri = Uri.parse("content://" + Constant.AVATARPROVIDER_AUTHORIY).buildUpon().appendPath(avatarId).build();
        Bitmap bmp = null;
        try {
            bmp = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
        } catch (FileNotFoundException e) {
            bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.head_portrait);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Bitmap cornerBmp = BitmapUtil.getRoundedCornerBitmap(bmp, cornerPix);

        return new BitmapDrawable(mContext.getResources(), cornerBmp);
    }

    /**
     * Returns every row of the table, or an empty list when there are none. avatarid_large is not
     * read, so the returned Avatars have no big id set.
     */
    public ArrayList<Avatar> getAvatars() {
        ArrayList<Avatar> list = new ArrayList<Avatar>();
        Cursor c =
                mContext.getContentResolver().query(UserDataMeta.AvatarsTable.CONTENT_URI,
                        null, null, null, null);
        while (c.moveToNext()) {
            String jid =
                    c.getString(c.getColumnIndex("jid"));
            String avatarid =
                    c.getString(c.getColumnIndex("avatarid"));
            String name =
                    c.getString(c.getColumnIndex("name"));
            String url =
                    c.getString(c.getColumnIndex("url"));
            Avatar avatar = new Avatar(jid);
            avatar.setJid(jid);
            avatar.setAvatarId(avatarid);
            avatar.setName(name);
            avatar.setAvatarUrl(url);
            list.add(avatar);
        }
        c.close();
        return list;
    }

    /**
     * Returns null for a null jid or when no row matches; if several rows share the jid, each loop
     * pass replaces avatar, so the last row read wins.
     */
    public Avatar getAvatar(String jid) {
        Avatar avatar = null;
        if (jid != null) {
            String selection = "jid=?";
            String[] selectionArgs = {jid};
            Cursor c = mContext.getContentResolver().query(UserDataMeta.AvatarsTable.CONTENT_URI, null,
                    selection, selectionArgs, null);
            while (c.moveToNext()) {
                String avatarid = c.getString(c.getColumnIndex("avatarid"));
                String bigAvatarId = c.getString(c.getColumnIndex("avatarid_large"));
                String name = c.getString(c.getColumnIndex("name"));
                String url = c.getString(c.getColumnIndex("url"));
                avatar = new Avatar(jid);
                avatar.setJid(jid);
                avatar.setName(name);
                avatar.setAvatarId(avatarid);
                avatar.setBigAvatarId(bigAvatarId);
                avatar.setAvatarUrl(url);
            }
            c.close();
        }

        return avatar;
    }

    /**
     * type selects the column: Avatar.SMALL_AVATAR reads avatarid, and any other value reads
     * avatarid_large. A null or empty jid, or no matching row, gives null.
     */
    public String getAvatarId(String jid, int type) {
        String avatarId = null;
        if (!TextUtils.isEmpty(jid)) {
            String[] projection = new String[1];
            projection[0] = (type == Avatar.SMALL_AVATAR ? "avatarid"
                    : "avatarid_large");
            Cursor cursor = mContext.getContentResolver().query(UserDataMeta.AvatarsTable.CONTENT_URI,
                    projection, "jid=?", new String[]{jid}, null);
            while (cursor.moveToNext()) {
                avatarId = cursor.getString(0);
            }
            cursor.close();
        }
        return avatarId;

    }

    /**
     * Unlike getAvatarId, the fallback for an empty jid or no matching row is the empty string,
     * not null; a stored null url is still returned as null.
     */
    public String getAvatarUrl(String jid) {
        String avatarUrl = "";
        if (!TextUtils.isEmpty(jid)) {
            String[] projection = new String[1];
            projection[0] = "url";
            Cursor cursor = mContext.getContentResolver().query(UserDataMeta.AvatarsTable.CONTENT_URI,
                    projection, "jid=?", new String[]{jid}, null);
            while (cursor.moveToNext()) {
                avatarUrl = cursor.getString(0);
            }
            cursor.close();
        }
        return avatarUrl;

    }

    /**
     * Sets avatarid and url on the row for each Avatar's jid; a jid with no row matches nothing,
     * and nothing is inserted here.
     */
    public void updateAvatars(List<Avatar> avatarList) {
        for (Avatar avatar : avatarList) {
            ContentValues values = new ContentValues();
            values.put("avatarid", avatar.getAvatarId());
            values.put("url", avatar.getAvatarUrl());
            mContext.getContentResolver().update(UserDataMeta.AvatarsTable.CONTENT_URI, values,
                    "jid=?",
                    new String[]{avatar.getJid()});
        }
    }

    /**
     * Deletes every row whose jid equals the argument.
     */
    public void removeAvatar(String jid) {
        String where = "jid"
                + "=?";
        String[] selectionArgs = {jid};
        mContext.getContentResolver()
                .delete(UserDataMeta.AvatarsTable.CONTENT_URI, where, selectionArgs);
    }

    /**
     * If a row exists only avatarid changes; otherwise a row with empty large id and name is added
     * through addAvatar. String.valueOf turns a null jid into the text "null" for the new Avatar.
     */
    public void updateAvatarId(String jid, String avatarid) {
        String where = "jid=?";
        String[] selectionArgs = {jid};
        Cursor c = mContext.getContentResolver().query(UserDataMeta.AvatarsTable.CONTENT_URI,
                null, where, selectionArgs, null);
        if (c.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("avatarid", avatarid);
            mContext.getContentResolver().update(
                    UserDataMeta.AvatarsTable.CONTENT_URI, values, where,
                    selectionArgs);
        } else {
            Avatar avatar = new Avatar(String.valueOf(jid));
            avatar.setAvatarId(avatarid);
            avatar.setBigAvatarId("");
            avatar.setName("");
            addAvatar(avatar);
        }
        c.close();
    }

    /**
     * type picks which id is written on an existing row, as in getAvatarId; the url is overwritten
     * only when the Avatar carries a non-empty one. With no row, addAvatar inserts all of the
     * Avatar's fields whatever the type.
     */
    public void updateAvatarId(Avatar avatar, int type) {
        String where = "jid=?";
        String[] selectionArgs = {avatar.getJid()};
        Cursor c = mContext.getContentResolver().query(UserDataMeta.AvatarsTable.CONTENT_URI,
                null, where, selectionArgs, null);
        if (c.moveToNext()) {
            ContentValues values = new ContentValues();
            if (type == Avatar.SMALL_AVATAR) {
                values.put("avatarid", avatar.getAvatarId());
            } else {
                values.put("avatarid_large", avatar.getBigAvatarId());
            }
            if (!TextUtils.isEmpty(avatar.getAvatarUrl())) {
                values.put("url", avatar.getAvatarUrl());
            }
            mContext.getContentResolver().update(
                    UserDataMeta.AvatarsTable.CONTENT_URI, values, where,
                    selectionArgs);
        } else {
            addAvatar(avatar);
        }
        c.close();
    }

    /**
     * Changes the url of an existing row only; a missing jid leaves the table unchanged. A null
     * cursor is tolerated here, unlike in the other query methods.
     */
    public void updateAvatarUrl(String jid, String Url) {
        String where = "jid=?";
        String[] selectionArgs = {jid};
        Cursor c = mContext.getContentResolver().query(UserDataMeta.AvatarsTable.CONTENT_URI,
                null, where, selectionArgs, null);
        if (c != null && c.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("url", Url);
            mContext.getContentResolver().update(
                    UserDataMeta.AvatarsTable.CONTENT_URI, values, where,
                    selectionArgs);
        }
        if (c != null) {
            c.close();
        }

    }


    /**
     * Resets the row to the "NO_IMAGE" avatar id with an empty large id and url instead of
     * deleting it, so the jid and name stay in the table.
     */
    public void clearAvatarId(String jid) {
        ContentValues values = new ContentValues();
        values.put("avatarid", "NO_IMAGE");
        values.put("avatarid_large", "");
        values.put("url", "");
        mContext.getContentResolver().update(UserDataMeta.AvatarsTable.CONTENT_URI, values,
                "jid=?",
                new String[]{jid});
    }

}
