/*
 * Supplies placeholder icon and avatar images. A nested holder decodes drawable resources into
 * shared static Bitmaps on first use, and outer helpers either pick an avatar by matching a
 * participant identifier or draw one from the participant's name. Each getter decodes its resource
 * only while its field is null and returns that same Bitmap on later calls. The matching clear
 * method drops the reference, recycling it first only when AndroidVersion.isBeforeHoneycomb() is
 * true, so the next getter call decodes again. Text avatars use getDrawName, which keeps at most
 * the last two non-space characters of a name.
 */
package com.renlelia.qixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.amulyakhare.textdrawable.TextDrawable;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.DensityUtils;

/**
 * 默认资源工厂类
 */
public class DefaultResourceFactorys {

    /**
     * Keeps one lazily decoded Bitmap per drawable resource in static fields, each with a getX and
     * clearX pair. The getters use the Context only to reach Resources, and the clear methods
     * never read it.
     */
    public static class DefaultBitmapFactory {

        /**
         * Each field is null until its getter first decodes successfully, and null again after its
         * clear method runs. A non-null value is the single instance handed to every caller.
         */
        private static Bitmap mDefaultRoomBmp;
        /**
         * This field is separate from mDefaultRoomBmp even though its getter decodes the same
         * resource, so the two hold distinct Bitmap instances and are cleared independently.
         */
        private static Bitmap mGridRoomBmp;
        private static Bitmap mUCOnlineBmp;
        private static Bitmap mMobileMap;
        private static Bitmap mDisconnectMap;
        private static Bitmap mNoSpeakBmp;
        private static Bitmap mDialingBmp;
        private static Bitmap mNormalBmp;
        private static Bitmap mHangUpBmp;
        private static Bitmap mAddMemberBmp;
        private static Bitmap mAddMemberBmpBlack;
        private static Bitmap mDelMemberBmp;
        private static Bitmap mItemDelBmp;
        private static Bitmap mItemAddBmp;

        private static Bitmap mCallIncoming;
        private static Bitmap mCallOutgoing;
        private static Bitmap mCallMissed;
        private static Bitmap mCallInGsm;
        private static Bitmap mCallInSip;

        private static Bitmap mDefaultBmpMask;
        private static Bitmap mDefaultPic;
        private static Bitmap mDefaultPersonal;
        private static Bitmap mDefaultDYQX;
        private static Bitmap mDefaultAXin;
        /**
         * The explicit null initializer has no effect; like the other static Bitmap fields, it
         * would default to null.
         */
        private static Bitmap mDefaultPubAccBmp = null;
        private static Bitmap mDefaultVerify;
        private static Bitmap mDefaultTenementIcon;
        private static Bitmap mDefaultConf;
        private static Bitmap mDefaultFriend;
        private static Bitmap mTransparentBmp;
        private static Bitmap mDefaultAppBmp;

        /**
         * Resets each of the cached fields by calling its clear method. Every clear touches only
         * its own field, so the order of these calls carries no dependency. On pre-Honeycomb
         * releases the cached Bitmaps are recycled here, so anything still drawing one obtained
         * earlier would be left with a recycled Bitmap.
         */
        public static void clearAll(Context context) {

            clearDefaultRoomBmp(context);
            clearDefaultGridRoomBmp(context);
            clearDefaultUCOnlineBmp(context);
            clearDefaultMobileMap(context);
            clearDefaultDisconnectMap(context);
            clearDefaultNoSpeakBmp(context);
            clearDefaultDialingBmp(context);
            clearDefaultNormalBmp(context);
            clearDefaultHangUpBmp(context);
            clearDefaultAddMemberBmp(context);
            clearDefaultAddMemberBmpBlack(context);
            clearDefaultDelMemberBmp(context);
            clearDefaultItemAddBmp(context);
            clearDefaultItemDelBmp(context);

            clearCallIncoming(context);
            clearCallOutgoing(context);
            clearCallMissed(context);
            clearCallInGsm(context);
            clearCallInSip(context);

            clearDefaultBmpMask(context);
            clearDefaultPic(context);
            clearDefaultPersonal(context);
            clearDefaultDYQX(context);
            clearDefaultAXin(context);
            clearDefaultPubAccBmp(context);
            clearDefaultVerify(context);
            clearDefaultTenementIcon(context);
            clearDefaultConf(context);
            clearDefaultFriend(context);
            clearTransparentBmp(context);
            clearDefaultAppBmp(context);
        }

        /**
         * 获取默认的群组图片
         *
         * @return
         */
        public static Bitmap getDefaultRoomBmp(Context context) {
            // Decoding happens only while the field is null. If decodeResource returns null
            // because the resource cannot be decoded, the field stays null and the next call tries
            // again.
            if (mDefaultRoomBmp == null) {
                mDefaultRoomBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.default_room_img);
            }
            // This is the shared instance, so a caller that recycles it leaves every other holder,
            // and this cache, with a recycled Bitmap until clearDefaultRoomBmp runs.
            return mDefaultRoomBmp;
        }

        public static void clearDefaultRoomBmp(Context context) {
            // Recycling is done only on releases before Honeycomb. On later releases the field is
            // just dropped, and the Bitmap is reclaimed by garbage collection once no caller still
            // references it.
            if (AndroidVersion.isBeforeHoneycomb()) {
                // The null check covers a clear before any get. The isRecycled check avoids
                // recycling a Bitmap that a caller has already recycled.
                if (mDefaultRoomBmp != null && !mDefaultRoomBmp.isRecycled()) {
                    mDefaultRoomBmp.recycle();
                }
            }
            // Nulling the field is what makes the next getDefaultRoomBmp call decode a fresh
            // Bitmap instead of returning a recycled one.
            mDefaultRoomBmp = null;
        }

        /**
         * 获取宫格的群组图片
         *
         * @param context
         * @return
         */
        public static Bitmap getDefaultGridRoomBmp(Context context) {
            // Decodes default_room_img, the same resource as getDefaultRoomBmp, but into its own
            // field.
            if (mGridRoomBmp == null) {
                mGridRoomBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.default_room_img);
            }
            return mGridRoomBmp;
        }

        public static void clearDefaultGridRoomBmp(Context context) {
            // As in every clear method here, recycle runs only on pre-Honeycomb releases, and the
            // context parameter is not read.
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mGridRoomBmp != null && !mGridRoomBmp.isRecycled()) {
                    mGridRoomBmp.recycle();
                }
            }
            mGridRoomBmp = null;
        }

        /**
         * 获取默认UC在线图标。
         *
         * @return
         */
        public static Bitmap getDefaultUCOnlineBmp(Context context) {
            // The UC-online, mobile and offline status icons each keep their own cache field, so
            // clearing one leaves the others decoded.
            if (mUCOnlineBmp == null) {
                mUCOnlineBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.status_pc);
            }
            return mUCOnlineBmp;
        }

        public static void clearDefaultUCOnlineBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mUCOnlineBmp != null && !mUCOnlineBmp.isRecycled()) {
                    mUCOnlineBmp.recycle();
                }
            }
            mUCOnlineBmp = null;
        }

        /**
         * 获取默认手机在线图标。
         *
         * @return
         */
        public static Bitmap getDefaultMobileMap(Context context) {
            if (mMobileMap == null) {
                mMobileMap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.status_phone);
            }
            return mMobileMap;
        }

        public static void clearDefaultMobileMap(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mMobileMap != null && !mMobileMap.isRecycled()) {
                    mMobileMap.recycle();
                }
            }
            mMobileMap = null;
        }

        /**
         * 获取默认离线图标。
         *
         * @return
         */
        public static Bitmap getDefaultDisconnectMap(Context context) {
            if (mDisconnectMap == null) {
                mDisconnectMap = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.status_offline);
            }
            return mDisconnectMap;
        }

        public static void clearDefaultDisconnectMap(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDisconnectMap != null && !mDisconnectMap.isRecycled()) {
                    mDisconnectMap.recycle();
                }
            }
            mDisconnectMap = null;
        }

        /**
         * 获取默认静音图标
         *
         * @return
         */
        public static Bitmap getDefaultNoSpeakBmp(Context context) {
            // Conference participant state icons (muted, dialing, normal, hung up) each decode a
            // separate resource on first use.
            if (mNoSpeakBmp == null) {
                mNoSpeakBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.conference_prohibit);
            }
            return mNoSpeakBmp;
        }

        public static void clearDefaultNoSpeakBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mNoSpeakBmp != null && !mNoSpeakBmp.isRecycled()) {
                    mNoSpeakBmp.recycle();
                }
            }
            mNoSpeakBmp = null;
        }

        /**
         * 获取默认正在等待图标
         *
         * @return
         */
        public static Bitmap getDefaultDialingBmp(Context context) {
            if (mDialingBmp == null) {
                mDialingBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.conference_dialing);
            }
            return mDialingBmp;
        }

        public static void clearDefaultDialingBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDialingBmp != null && !mDialingBmp.isRecycled()) {
                    mDialingBmp.recycle();
                }
            }
            mDialingBmp = null;
        }

        /**
         * 获取默认正常状态图标
         *
         * @return
         */
        public static Bitmap getDefaultNormalBmp(Context context) {
            if (mNormalBmp == null) {
                mNormalBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.conference_normal);
            }
            return mNormalBmp;
        }

        public static void clearDefaultNormalBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mNormalBmp != null && !mNormalBmp.isRecycled()) {
                    mNormalBmp.recycle();
                }
            }
            mNormalBmp = null;
        }

        /**
         * 获取默认挂断图标
         *
         * @return
         */
        public static Bitmap getDefaultHangUpBmp(Context context) {
            if (mHangUpBmp == null) {
                mHangUpBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.conference_hang_up);
            }
            return mHangUpBmp;
        }

        public static void clearDefaultHangUpBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mHangUpBmp != null && !mHangUpBmp.isRecycled()) {
                    mHangUpBmp.recycle();
                }
            }
            mHangUpBmp = null;
        }

        /**
         * 获取默认添加成员图标
         *
         * @return
         */
        public static Bitmap getDefaultAddMemberBmp(Context context) {
            // Decodes icon_newmet_add_s; the black variant below decodes member_add02_n into an
            // independent cache.
            if (mAddMemberBmp == null) {
                mAddMemberBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.icon_newmet_add_s
                );
            }
            return mAddMemberBmp;
        }

        public static void clearDefaultAddMemberBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mAddMemberBmp != null && !mAddMemberBmp.isRecycled()) {
                    mAddMemberBmp.recycle();
                }
            }
            mAddMemberBmp = null;
        }

        /**
         * 获取默认添加成员图标（黑色）
         * @param context context
         * @return 结果
         */
        public static Bitmap getDefaultAddMemberBmpBlack(Context context) {
            // Differs from getDefaultAddMemberBmp only in the resource it decodes; the two caches
            // do not affect each other.
            if(mAddMemberBmpBlack == null) {
                mAddMemberBmpBlack = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.member_add02_n
                );
            }

            return mAddMemberBmpBlack;
        }

        /**
         * 释放资源
         * @param context context
         */
        public static void clearDefaultAddMemberBmpBlack(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mAddMemberBmpBlack != null && !mAddMemberBmpBlack.isRecycled()) {
                    mAddMemberBmpBlack.recycle();
                }
            }

            // The field is reset even when nothing was recycled, so after this call the next
            // getter decodes again.
            mAddMemberBmpBlack = null;
        }

        /**
         * 获取默认删除成员图标
         *
         * @return
         */
        public static Bitmap getDefaultDelMemberBmp(Context context) {
            // Decodes member_del02_n, while getDefaultItemDelBmp below decodes member_del_p; the
            // two delete icons are cached separately.
            if (mDelMemberBmp == null) {
                mDelMemberBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.member_del02_n
                );
            }
            return mDelMemberBmp;
        }

        public static void clearDefaultDelMemberBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDelMemberBmp != null && !mDelMemberBmp.isRecycled()) {
                    mDelMemberBmp.recycle();
                }
            }
            mDelMemberBmp = null;
        }

        /**
         * Add-icon counterpart of getDefaultItemDelBmp; it decodes member_add_p.
         */
        public static Bitmap getDefaultItemAddBmp(Context context) {
            if (mItemAddBmp == null) {
                mItemAddBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.member_add_p
                );
            }
            return mItemAddBmp;
        }

        public static void clearDefaultItemAddBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mItemAddBmp != null && !mItemAddBmp.isRecycled()) {
                    mItemAddBmp.recycle();
                }
            }
            mItemAddBmp = null;
        }

        /**
         * 获取删除成员图标。
         *
         * @return
         */
        public static Bitmap getDefaultItemDelBmp(Context context) {
            if (mItemDelBmp == null) {
                mItemDelBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.member_del_p
                );
            }
            return mItemDelBmp;
        }

        public static void clearDefaultItemDelBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mItemDelBmp != null && !mItemDelBmp.isRecycled()) {
                    mItemDelBmp.recycle();
                }
            }
            mItemDelBmp = null;
        }

        /**
         * 获取来电图标。
         *
         * @return
         */
        public static Bitmap getCallIncoming(Context context) {
            // The incoming, outgoing and missed call icons follow the same decode-once pattern,
            // each with its own clear method that clearAll calls.
            if (mCallIncoming == null) {
                mCallIncoming = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.call_in
                );
            }
            return mCallIncoming;
        }

        public static void clearCallIncoming(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mCallIncoming != null && !mCallIncoming.isRecycled()) {
                    mCallIncoming.recycle();
                }
            }
            mCallIncoming = null;
        }

        /**
         * 获取去电图标。
         *
         * @return
         */
        public static Bitmap getCallOutgoing(Context context) {
            if (mCallOutgoing == null) {
                mCallOutgoing = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.call_out
                );
            }
            return mCallOutgoing;
        }

        public static void clearCallOutgoing(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mCallOutgoing != null && !mCallOutgoing.isRecycled()) {
                    mCallOutgoing.recycle();
                }
            }
            mCallOutgoing = null;
        }

        /**
         * 获取未接来电图标。
         *
         * @return
         */
        public static Bitmap getCallMissed(Context context) {
            if (mCallMissed == null) {
                mCallMissed = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.call_miss
                );
            }
            return mCallMissed;
        }

        public static void clearCallMissed(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mCallMissed != null && !mCallMissed.isRecycled()) {
                    mCallMissed.recycle();
                }
            }
            mCallMissed = null;
        }

        /**
         * 获取GSM拨号图标。
         *
         * @return
         */
        public static Bitmap getCallInGsm(Context context) {
            // Decodes all_dialback for the GSM variant, while getCallInSip decodes all_dialip.
            if (mCallInGsm == null) {
                mCallInGsm = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.all_dialback
                );
            }
            return mCallInGsm;
        }

        public static void clearCallInGsm(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mCallInGsm != null && !mCallInGsm.isRecycled()) {
                    mCallInGsm.recycle();
                }
            }
            mCallInGsm = null;
        }

        /**
         * 获取SIP方式拨号图标。
         *
         * @return
         */
        public static Bitmap getCallInSip(Context context) {
            if (mCallInSip == null) {
                mCallInSip = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.all_dialip);
            }
            return mCallInSip;
        }

        public static void clearCallInSip(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mCallInSip != null && !mCallInSip.isRecycled()) {
                    mCallInSip.recycle();
                }
            }
            mCallInSip = null;
        }

        /**
         * 获取默认图片mask
         *
         * @return
         */
        public static Bitmap getDefaultBmpMask(Context context) {
            // Decoded and cached like the other icons; nothing in this class applies the mask.
            if (mDefaultBmpMask == null) {
                mDefaultBmpMask = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.default_image_mask);
            }
            return mDefaultBmpMask;
        }

        public static void clearDefaultBmpMask(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultBmpMask != null && !mDefaultBmpMask.isRecycled()) {
                    mDefaultBmpMask.recycle();
                }
            }
            mDefaultBmpMask = null;
        }

        /**
         * 获取默认图片
         *
         * @return
         */
        public static Bitmap getDefaultPic(Context context) {
            // Decodes default_image, independently of the mask resource above.
            if (mDefaultPic == null) {
                mDefaultPic = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.default_image);
            }
            return mDefaultPic;
        }

        public static void clearDefaultPic(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultPic != null && !mDefaultPic.isRecycled()) {
                    mDefaultPic.recycle();
                }
            }
            mDefaultPic = null;
        }

         /**
         * 获取默认个人头像图片
         *
         * @return
         */
        public static Bitmap getDefaultPersonal(Context context) {
            // getDefaultAvaterBitmap does not choose this image; its fallback branch draws a text
            // avatar instead.
            if (mDefaultPersonal == null) {
                mDefaultPersonal = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.default_personal_avatar);
            }
            return mDefaultPersonal;
        }


        public static void clearDefaultPersonal(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultPersonal != null && !mDefaultPersonal.isRecycled()) {
                    mDefaultPersonal.recycle();
                }
            }
            mDefaultPersonal = null;
        }

        /**
         * 获取默认订阅号图片
         *
         * @return
         */
        public static Bitmap getDefaultDYQX(Context context) {
            // Two branches of getDefaultAvaterBitmap share this image: identifiers containing
            // "@jepublic" other than customer service, and the exact identifier "system_message".
            if (mDefaultDYQX == null) {
                mDefaultDYQX = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.head_notice);
            }
            return mDefaultDYQX;
        }


        public static void clearDefaultDYQX(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultDYQX != null && !mDefaultDYQX.isRecycled()) {
                    mDefaultDYQX.recycle();
                }
            }
            mDefaultDYQX = null;
        }

        /**
         * 获取默认客服图片
         *
         * @return
         */
        public static Bitmap getDefaultAXin(Context context) {
            // getDefaultAvaterBitmap returns this for identifiers containing
            // "customerservice@jepublic".
            if (mDefaultAXin == null) {
                mDefaultAXin = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.pic_axin);
            }
            return mDefaultAXin;
        }


        public static void clearDefaultAXin(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultAXin != null && !mDefaultAXin.isRecycled()) {
                    mDefaultAXin.recycle();
                }
            }
            mDefaultAXin = null;
        }

        /**
         * Decodes icon_announce on first use and keeps it until clearDefaultPubAccBmp or clearAll
         * runs.
         */
        public static Bitmap getDefaultPubAccBmp(Context context) {
            if (mDefaultPubAccBmp == null) {
                mDefaultPubAccBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_announce);
            }
            return mDefaultPubAccBmp;
        }


        public static void clearDefaultPubAccBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultPubAccBmp != null && !mDefaultPubAccBmp.isRecycled()) {
                    mDefaultPubAccBmp.recycle();
                }
            }
            mDefaultPubAccBmp = null;
        }

        /**
         * 获取认证消息logo。
         *
         * @param context
         * @return 
         */
        public static Bitmap getDefaultVerify(Context context) {
            // getDefaultAvaterBitmap returns this only when the identifier equals
            // "verfication_message" exactly.
            if (mDefaultVerify == null) {
                mDefaultVerify = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.head_verify);
            }
            return mDefaultVerify;
        }


        public static void clearDefaultVerify(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultVerify != null && !mDefaultVerify.isRecycled()) {
                    mDefaultVerify.recycle();
                }
            }
            mDefaultVerify = null;
        }

        /**
         * 获取租户管理员logo。
         *
         * @param context
         * @return
         */
        public static Bitmap getDefaultTenementIcon(Context context) {
            // getDefaultAvaterBitmap returns this for "tenement_message". The Drawable path
            // reaches the same resource, head_administrator, through its isTenement flag instead.
            if (mDefaultTenementIcon == null) {
                mDefaultTenementIcon = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.head_administrator);
            }
            return mDefaultTenementIcon;
        }

        public static void clearDefaultTenementIcon(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultTenementIcon != null && !mDefaultTenementIcon.isRecycled()) {
                    mDefaultTenementIcon.recycle();
                }
            }
            mDefaultTenementIcon = null;
        }

        /**
         * Cached Bitmap form of head_conf. getDefaultConfDrawable below loads the same resource as
         * a Drawable without touching this cache.
         */
        public static Bitmap getDefaultConf(Context context) {
            if (mDefaultConf == null) {
                mDefaultConf = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.head_conf);
            }
            return mDefaultConf;
        }

        public static Drawable getDefaultConfDrawable(Context context) {
            // Resources.getDrawable is called on every invocation, so this result is never cached
            // and clearDefaultConf does not release it.
            return context.getResources().getDrawable(R.drawable.head_conf);
        }

        public static void clearDefaultConf(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultConf != null && !mDefaultConf.isRecycled()) {
                    mDefaultConf.recycle();
                }
            }
            mDefaultConf = null;
        }

        /**
         * 获取默认好友logo。
         *
         * @param context
         * @return
         */
        public static Bitmap getDefaultFriend(Context context) {
            if (mDefaultFriend == null) {
                mDefaultFriend = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.head_friend);
            }
            return mDefaultFriend;
        }


        public static void clearDefaultFriend(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultFriend != null && !mDefaultFriend.isRecycled()) {
                    mDefaultFriend.recycle();
                }
            }
            mDefaultFriend = null;
        }

        /**
         * 透明图片
         * @param context 上下文
         * @return 图片
         */
        public static Bitmap getTransparentBmp(Context context) {
            // Decodes transparent_drawable; as with the others, the result is stored only when the
            // decode succeeds.
            if(mTransparentBmp == null) {
                mTransparentBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.transparent_drawable
                );
            }
            return mTransparentBmp;
        }

        /**
         * 释放透明图片
         * @param context 上下文
         */
        public static void clearTransparentBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mTransparentBmp != null && !mTransparentBmp.isRecycled()) {
                    mTransparentBmp.recycle();
                }
            }
            mTransparentBmp = null;
        }

        /**
         * 获取默认应用消息logo。
         *
         * @param context
         * @return
         */
        public static Bitmap getDefaultAppBmp(Context context) {
            // Decodes icon_default_app, and clearDefaultAppBmp is the last reset that clearAll
            // performs.
            if (mDefaultAppBmp == null) {
                mDefaultAppBmp = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.icon_default_app);
            }
            return mDefaultAppBmp;
        }


        public static void clearDefaultAppBmp(Context context) {
            if (AndroidVersion.isBeforeHoneycomb()) {
                if (mDefaultAppBmp != null && !mDefaultAppBmp.isRecycled()) {
                    mDefaultAppBmp.recycle();
                }
            }
            mDefaultAppBmp = null;
        }
    }

    /**
     * 根据参与者获取头像。
     * 
     */
    public static Bitmap getDefaultAvaterBitmap(Context context,
            String participant, String participantName) {
        Bitmap bitmap;
        // Branch order matters. An identifier containing "conference" gets the room image even if
        // it also contains "@jepublic". "customerservice@jepublic" must be tested before the
        // broader "@jepublic", or it would fall into that branch. A null participant throws
        // NullPointerException here.
        if (participant.contains("conference")) {
            bitmap = DefaultBitmapFactory.getDefaultRoomBmp(context);
        } else if (participant.contains("customerservice@jepublic")) {
            bitmap = DefaultBitmapFactory.getDefaultAXin(context);
        } else if (participant.contains("@jepublic")) {
            bitmap = DefaultBitmapFactory.getDefaultDYQX(context);
        } else if(participant.equals("verfication_message")) {
            bitmap = DefaultBitmapFactory.getDefaultVerify(context);
        } else if(participant.equals("system_message")) {
            // System messages reuse the subscription image, the same cached Bitmap as the
            // "@jepublic" branch.
            bitmap = DefaultBitmapFactory.getDefaultDYQX(context);
        } else if(participant.equals("tenement_message")) {
            bitmap = DefaultBitmapFactory.getDefaultTenementIcon(context);
        } else {
            // Fallback for ordinary participants: a text avatar drawn from participantName at 48
            // dp converted by DensityUtils.dip2px. For example, if dip2px yields 96 pixels,
            // halfWidth is 48.
            int imgWidth = DensityUtils.dip2px(context, 48);
            int halfWidth = imgWidth / 2;
            int mTextColor = context.getResources().getColor(R.color.white);
            int mTextBgColor = context.getResources().getColor(R.color.circle_bg_color);
            // Unlike the other branches, this Bitmap is not stored in any DefaultBitmapFactory
            // field, so clearAll has no effect on it. participantName is passed unchanged, without
            // going through getDrawName.
            bitmap = BitmapUtil.createTextCircleAvatarBitmap(participantName,
                    mTextColor, mTextBgColor, halfWidth);
        }
        // Bitmaps from the cached branches are shared instances. Recycling one would leave the
        // cache returning a recycled Bitmap until its clear method runs.
        return bitmap;
    }

    /**
     * Passes an empty participant, which sends the four-argument overload into its first branch: a
     * square text tile built from getDrawName(participantName).
     */
    public static Drawable getDefaultAvaterDrawable(Context context, String participantName) {
        return getDefaultAvaterDrawable(context, false, "", participantName);
    }

    public static Drawable getDefaultAvaterDrawable(Context context,
                                                    String participant,
                                                    String participantName) {
        // isTenement is fixed to false, so this overload never chooses the administrator image.
        return getDefaultAvaterDrawable(context, false, participant, participantName);
    }

    public static Drawable getDefaultAvaterDrawable(Context context,
                                                    boolean isTenement,
            String participant, String participantName) {
        Drawable drawable;
        // This check runs before isTenement, so an empty or null participant yields the text tile
        // even when isTenement is true. TextUtils.isEmpty also accepts null here, whereas
        // getDefaultAvaterBitmap would throw.
        if (TextUtils.isEmpty(participant)) {
            // Width and height are both the pixel size of 48 dp, so buildRect produces a square.
            // The font is a third of that size; for example, a 96 px tile gets 32 px text.
            int imgWidth = DensityUtils.dip2px(context, 48);
            int mTextBgColor = context.getResources().getColor(R.color.circle_bg_color);
            // Sets the default normal typeface explicitly, which the round fallback below does
            // not.
            drawable = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.WHITE)
                    .width(imgWidth)
                    .height(imgWidth)
                    .fontSize(imgWidth / 3)
                    .useFont(Typeface.defaultFromStyle(Typeface.NORMAL))
                    .endConfig()
                    .buildRect(getDrawName(participantName), mTextBgColor);
        } else if(isTenement) {
            // isTenement overrides every identifier test below it, taking the place of the
            // "tenement_message" match used by getDefaultAvaterBitmap.
            drawable = context.getResources().getDrawable(R.drawable.head_administrator);
        } else if (participant.contains("conference")) {
            // The identifier tests mirror getDefaultAvaterBitmap in the same order, but each one
            // loads a Drawable from Resources instead of using the Bitmap cache.
            drawable = context.getResources().getDrawable(R.drawable.default_room_img);
        } else if (participant.contains("customerservice@jepublic")) {
            drawable = context.getResources().getDrawable(R.drawable.pic_axin);
        } else if (participant.contains("@jepublic")) {
            drawable = context.getResources().getDrawable(R.drawable.head_notice);
        } else if(participant.equals("verfication_message")) {
            drawable = context.getResources().getDrawable(R.drawable.head_verify);
        } else if(participant.equals("system_message")) {
            // System messages share head_notice with the "@jepublic" branch.
            drawable = context.getResources().getDrawable(R.drawable.head_notice);
        } else {
            // Uses the same 48 dp size and one-third font as the empty-participant tile, but
            // buildRound draws a circle instead of a square.
            int imgWidth = DensityUtils.dip2px(context, 48);
            int mTextBgColor = context.getResources().getColor(R.color.circle_bg_color);
            drawable = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.WHITE)
                    .width(imgWidth)
                    .height(imgWidth)
                    .fontSize(imgWidth / 3)
                    .endConfig()
                    .buildRound(getDrawName(participantName), mTextBgColor);
        }
        return drawable;
    }

    /**
     * 获取用于绘制头像的名称：去掉空格后最多取最后两个字符
     * @param name name
     * @return name
     */
    public static String getDrawName(String name) {
        String drawName;
        // Null and empty names both give an empty string, so the text drawable then shows no
        // letters.
        if (TextUtils.isEmpty(name)) {
            drawName = "";
        } else {
            // replaceAll treats its first argument as a regular expression, and a single space
            // matches only the space character, so tabs and other whitespace remain. For example,
            // "ab cde" becomes "abcde".
            drawName = name.replaceAll(" ", "");
            int length = drawName.length();
            // Names of two or fewer characters are kept whole, and longer ones keep their last
            // two, so "abcde" yields "de". Lengths count UTF-16 units, so a character outside the
            // Basic Multilingual Plane counts as two.
            if (length > 2) {
                drawName = drawName.substring(drawName.length() - 2, drawName.length());
            }
        }

        return drawName;
    }
}
