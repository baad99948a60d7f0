/*
 * Static holder of shared Bitmap references used across the UI, such as the default avatar that
 * AvatarPlusCameraView falls back to. Every field starts as null and holds whatever bitmap is
 * later assigned to it, so readers must handle null as AvatarPlusCameraView does. There is no
 * instance state and no synchronization around these fields.
 */
package com.renlelia.qixin.ui.widget;

import android.graphics.Bitmap;

public class ReusedBitmap {
	// 默认头像
	public static Bitmap mDefaultBmp = null;
	public static Bitmap mDefaultBmpBig = null;
	public static Bitmap mDefaultMaleBmp = null;
	public static Bitmap mDefaultPersonal = null;
	public static Bitmap mDefaultVerify = null;
	public static Bitmap mDefaultPic = null;
	public static Bitmap mDefaultFriend = null;
	public static Bitmap mDefaultRoomBmp = null;
	public static Bitmap mDefaultSysBmp = null;
	public static Bitmap mDefaultBmpMask = null;
	public static Bitmap mDefaultTenementIcon = null;
	public static Bitmap mCallOutgoing = null;
	public static Bitmap mCallInSip = null;
	public static Bitmap mCallInGsm = null;
	public static Bitmap mCallMissed = null;
	public static Bitmap mCallIncoming = null;
	public static Bitmap mDialingBmp = null;
	public static Bitmap mHangUpBmp = null;
	public static Bitmap mMuteBmp = null;
	public static Bitmap mLeaveBmp = null;
	public static Bitmap mNoSpeakBmp = null;
	public static Bitmap mGridRoomBmp = null;
	public static Bitmap mGridManBmp  = null;
	public static Bitmap mGridFemaleBmp  = null;
	public static Bitmap mGridDefaultBmp  = null;
	public static Bitmap mDefaultDYQX  = null;
	public static Bitmap mDelMemberBmp = null;
	public static Bitmap mBusyBmp = null;
	public static Bitmap mNormalBmp = null;
	public static Bitmap mOnlineBmp = null;
	public static Bitmap mTransparentBmp = null;
	public static Bitmap mAddMemberBmp = null;
	public static Bitmap mUCOnlineBmp = null;
	public static Bitmap mAddMemberBmpBlack = null;
	public static Bitmap mMobileMap = null;
	public static Bitmap mDisconnectMap = null;
	
	/**
	 * Having no initializer still leaves these null, the same default every other field sets
	 * explicitly.
	 */
	public static Bitmap mDefaultConf;
	public static Bitmap mDefaultAXin;
	public static Bitmap mItemAddBmp = null;
	public static Bitmap mItemDelBmp = null;
}
