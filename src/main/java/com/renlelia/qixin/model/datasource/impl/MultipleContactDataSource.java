/*
 * Lays out one flat contact list by position. Tenement entries come first, then fixed entries for
 * group chat, local phone contacts, the public account and a work-friend label, then the friend
 * entries. getSize counts each section, and getItem, getItemType and getItemId pick the section by
 * running the range checks in the same order, using mapFriendPos to turn a position into a friend
 * index. Both lists are null until their setters run and count as empty meanwhile. The fixed
 * entries are built in the constructor, and the public account entry needs the core service to
 * form its jid.
 */
package com.renlelia.qixin.model.datasource.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import com.renlelia.qixin.DefaultResourceFactorys;
import com.renlelia.qixin.R;
import com.renlelia.qixin.model.datasource.IDataSource;
import com.renlelia.qixin.model.entity.contacts.BaseContactMan;
import com.renlelia.qixin.model.entity.contacts.FriendContactMan;
import com.renlelia.qixin.model.entity.contacts.LabelContactMan;
import com.renlelia.qixin.model.entity.contacts.PublicAccountContactMan;
import com.renlelia.qixin.model.entity.contacts.SimpleContactMan;
import com.renlelia.qixin.model.entity.contacts.TenementContactMan;
import com.renlelia.qixin.providers.PublicAccountHelper;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.utils.GlideImageLoader;

import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class MultipleContactDataSource implements IDataSource<BaseContactMan> {

	/*
	 * 多单位数据之后的第一个位置，是群聊入口
	 */
	public static final int GROUP_SIZE = 1;
	/*
	 * 群聊入口之后的位置，是本地联系人电话簿的联系人入口
	 */
	public static final int CELL_PHONE_CONTACTS_SIZE = 1;

	/*
	 * 本地联系人入口之后的位置，是阿信入口
	 */
	public static final int AXIN_SIZE = 1;

	/*
	 * 阿信入口之后的位置，是工作好友的LabelContactMan标签的位置
	 */
	public static final int MY_FRIEND_LABLE_SIZE = 1;

	/*
	 * 中间位置的固定元素个数。这里采用时序是
	 * 群组+本地联系人+阿信+标签联系人
	 */
	public static final int MIDDLE_ITEM_SIZE = GROUP_SIZE + CELL_PHONE_CONTACTS_SIZE + AXIN_SIZE + MY_FRIEND_LABLE_SIZE;

	// 底层群组的最原始数据
	private SimpleContactMan mGroup;
	// 底层本地联系人电话簿的最原始数据
	private SimpleContactMan mCellPhoneContacts;
	// 阿信的model
	private PublicAccountContactMan mPublicAccountContactMan;
	// 工作好友的LabelContactMan标签的model
	private LabelContactMan mMyFriendLabelData;

	/**
	 * Used only while building the public account entry, to read the XMPP service name.
	 */
	private ICoreService mCoreService;

	// 底层多单位的共享数据
	private List<TenementContactMan> mTenementContactData;
	// 底层标签工作好友的最原始数据
	private List<FriendContactMan> mFriendContactData;

	private Context mContext;

	public MultipleContactDataSource(Context context, ICoreService coreService) {
		mContext = context;
		mCoreService = coreService;
		setupGroupAndCellPhoneContacts();
		setupPublicAccountCM();
		// The label gets row id -1, like the other fixed entries built here; it is shown only when
		// friends are present.
		mMyFriendLabelData = LabelContactMan.create(-1, context.getResources().getString(R.string.business_friend));
	}

	/**
	 * Create the group and cell phone contacts.
	 */
	private void setupGroupAndCellPhoneContacts() {
		Context context = mContext;
		// One circle-crop transformation, built from Glide's bitmap pool, is shared by both
		// default avatars below.
		CropCircleTransformation tf = new CropCircleTransformation(com.bumptech.glide.Glide.get(context).getBitmapPool());
		
		String name = context.getResources().getString(R.string.top_contact_chatroom);
		Bitmap tmp = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultRoomBmp(context);
		tmp = GlideImageLoader.doGlideBitmapTransformation(context, tmp, tf);
		Drawable defAvaterDrawable = new BitmapDrawable(context.getResources(), tmp);
		mGroup = SimpleContactMan.create(-1, name, null, defAvaterDrawable);
		
		name = context.getResources().getString(R.string.local_contacts);
		tmp = DefaultResourceFactorys.DefaultBitmapFactory.getDefaultPersonal(context);
		tmp = GlideImageLoader.doGlideBitmapTransformation(context, tmp, tf);
		Drawable defAvaterDrawable1 = new BitmapDrawable(context.getResources(), tmp);
		mCellPhoneContacts = SimpleContactMan.create(-1, name, null, defAvaterDrawable1);
	}

	private void setupPublicAccountCM() {
		String serviceAxinJid = null;
		try {
			// The jid joins a fixed local part and domain prefix to the XMPP connection's service
			// name.
			serviceAxinJid = "customerservice@jepublic." + mCoreService.getXmppConnection().getServiceName();
		} catch (RemoteException e) {
			// On RemoteException the jid stays null, and that null is passed to the name, avatar
			// and default-drawable lookups below.
			e.printStackTrace();
		}
		String name = PublicAccountHelper.getHelperInstance(mContext).getPublicNameByJid(serviceAxinJid);
		String avatarUrl = PublicAccountHelper.getHelperInstance(mContext).getAvatarUrlByJid(serviceAxinJid);
		Drawable defAvaterDrawable = DefaultResourceFactorys.getDefaultAvaterDrawable(mContext, serviceAxinJid, "");
		mPublicAccountContactMan = PublicAccountContactMan.create(-1, name, avatarUrl, defAvaterDrawable,
				serviceAxinJid);
	}

	@Override
	public int getSize() {
		int tmp = getTenementDataSize();

		if (hasGroup()) {
			tmp++;
		}
		if (hasCellPhoneContacts()) {
			tmp++;
		}
		if (hasPublicAccountContactMan()) {
			tmp++;
		}

		if (hasMyFriendLabelData()) {
			tmp++;
		}

		if (hasFriends()) {
			tmp += getFriendDataSize();
		}

		return tmp;
	}

	@Override
	public BaseContactMan getItem(int position) {
		BaseContactMan resultItem = null;
		if (isTenementRange(position)) {
			resultItem = mTenementContactData.get(mapTenementPos(position));
		} else if (isGroupRange(position)) {
			resultItem = mGroup;
		} else if (isCellPhoneContactsRange(position)) {
			resultItem = mCellPhoneContacts;
		}

		else if (isPublicAccountRange(position)) {
			resultItem = mPublicAccountContactMan;
		}

		else if (isMyFriendLabelRange(position)) {
			resultItem = mMyFriendLabelData;
		} else if (isFriendRange(position)) {
			resultItem = mFriendContactData.get(mapFriendPos(position));
		}
		return resultItem;
	}

	@Override
	public int getItemType(int position) {
		// Positions outside every range report type 0.
		int resultType = 0;
		if (isTenementRange(position)) {
			resultType = mTenementContactData.get(mapTenementPos(position)).getType();
		} else if (isGroupRange(position)) {
			resultType = mGroup.getType();
		} else if (isCellPhoneContactsRange(position)) {
			resultType = mCellPhoneContacts.getType();
		}

		else if (isPublicAccountRange(position)) {
			resultType = mPublicAccountContactMan.getType();
		}

		else if (isMyFriendLabelRange(position)) {
			resultType = mMyFriendLabelData.getType();
		} else if (isFriendRange(position)) {
			resultType = mFriendContactData.get(mapFriendPos(position)).getType();
		}
		return resultType;

	}

	@Override
	public long getItemId(int position) {
		// Positions outside every range report id 0. The fixed entries created in this class
		// report row id -1.
		long resultId = 0;
		if (isTenementRange(position)) {
			resultId = mTenementContactData.get(mapTenementPos(position)).getRowId();
		} else if (isGroupRange(position)) {
			resultId = mGroup.getRowId();
		} else if (isCellPhoneContactsRange(position)) {
			resultId = mCellPhoneContacts.getRowId();
		}

		else if (isPublicAccountRange(position)) {
			resultId = mPublicAccountContactMan.getRowId();
		}

		else if (isMyFriendLabelRange(position)) {
			resultId = mMyFriendLabelData.getRowId();
		} else if (isFriendRange(position)) {
			resultId = mFriendContactData.get(mapFriendPos(position)).getRowId();
		}
		return resultId;
	}

	/**
	 * 中间位置的固定元素位置，放在多单位数据之后。 这里采用时序是 群组+本地联系人+阿信入口+工作好友标签
	 */
	public boolean hasGroup() {
		// 默认显示群组
		return true;
	}

	public boolean hasCellPhoneContacts() {
		// 默认显示本地联系人
		return true;
	}

	public boolean hasPublicAccountContactMan() {
		// The string comparison compares a literal with itself and is always true, so the result
		// depends only on whether the entry is non-null. setPublicAccountContactData(null) removes
		// this slot and shifts the label and friends back by one.
		return mPublicAccountContactMan != null
				&& "gzb".equalsIgnoreCase("gzb");
	}

	public boolean hasMyFriendLabelData() {
		// The label appears only above a non-empty friend list.
		return hasFriends() && getFriendDataSize() > 0;
	}

	public boolean hasFriends() {
		// 默认显示工作好友
		return true;
	}

	private int mapTenementPos(int position) {
		// Tenements take positions 0 up to their count minus one, so the position is already the
		// list index.
		return position;
	}

	/**
	 * Subtracts every entry placed before the friends. With 2 tenements and both the public
	 * account and the label present, position 6 maps to 6 - 2 - 1 - 1 - 1 - 1 = 0.
	 */
	private int mapFriendPos(int position) {
		int tmp = position;
		tmp -= getTenementDataSize();
		if (hasGroup()) {
			tmp--;
		}
		if (hasCellPhoneContacts()) {
			tmp--;
		}

		if (hasPublicAccountContactMan()) {
			tmp--;
		}

		if (hasMyFriendLabelData()) {
			tmp--;
		}
		return tmp;
	}

	public final boolean isTenementRange(int position) {
		int mapTenementPos = mapTenementPos(position);
		// The lower bound keeps negative positions out. The count is 0 while the list is null.
		return mapTenementPos >= 0 && mapTenementPos < getTenementDataSize();
	}

	public boolean isGroupRange(int position) {
		boolean result = false;
		if (hasGroup()) {
			// Subtracting one and then adding one leaves the tenement count, which is the first
			// slot after the tenements.
			int tmp = getTenementDataSize() - 1;
			tmp += 1;
			if (position == tmp) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	public boolean isCellPhoneContactsRange(int position) {
		boolean result = false;
		if (hasCellPhoneContacts()) {
			// Starts from the tenement count and moves past the group slot when it is present.
			int tmp = getTenementDataSize() - 1;

			tmp += 1;
			if (hasGroup()) {
				tmp += 1;
			}

			if (position == tmp) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;

	}

	public boolean isPublicAccountRange(int position) {
		boolean result = false;
		if (hasPublicAccountContactMan()) {
			// The slot is the tenement count plus the group and phone-contact slots before it; for
			// example, 2 tenements put it at 4.
			int tmp = getTenementDataSize() - 1;

			tmp += 1;
			if (hasGroup()) {
				tmp += 1;
			}

			if (hasCellPhoneContacts()) {
				tmp += 1;
			}

			if (position == tmp) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	public boolean isMyFriendLabelRange(int position) {
		boolean result = false;
		if (hasMyFriendLabelData()) {
			// This slot moves past the public account only when that entry exists: 2 tenements
			// give 5 with it and 4 without it.
			int tmp = getTenementDataSize() - 1;

			tmp += 1;
			if (hasGroup()) {
				tmp += 1;
			}

			if (hasCellPhoneContacts()) {
				tmp += 1;
			}

			if (hasPublicAccountContactMan()) {
				tmp += 1;
			}

			if (position == tmp) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;

	}

	public final boolean isFriendRange(int position) {
		boolean result = false;
		if (hasFriends()) {
			int indexOfFriendData = mapFriendPos(position);
			// Positions before the friends map to negative indices and positions after them map
			// past the size, so both fail this test.
			result = (indexOfFriendData >= 0 && indexOfFriendData < getFriendDataSize());
		}
		return result;
	}

	public int getTenementDataSize() {
		// A null list counts as empty, which is the state until setTenementContactData is called.
		return mTenementContactData != null ? mTenementContactData.size() : 0;
	}

	public int getFriendDataSize() {
		return mFriendContactData != null ? mFriendContactData.size() : 0;
	}

	public List<TenementContactMan> getTenementContactData() {
		return mTenementContactData;
	}

	public void setTenementContactData(List<TenementContactMan> tenementContactData) {
		// Stores the given list itself, so later changes to it change sizes and positions with no
		// notification from this class.
		this.mTenementContactData = tenementContactData;
	}

	public List<FriendContactMan> getFriendContactData() {
		return mFriendContactData;
	}

	public void setFriendContactData(List<FriendContactMan> friendContactData) {
		// Same for the friends list; an empty or null list also hides the label entry.
		this.mFriendContactData = friendContactData;
	}

	public void setPublicAccountContactData(PublicAccountContactMan cm) {
		mPublicAccountContactMan = cm;
	}

}
