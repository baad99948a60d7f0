/*
 * Extends Vcard with data used for local display: typed phone lists (work cell, voice, fax, pager;
 * home cell, voice), email lists, an address, an avatar id and a modification date. Each typed
 * phone list has a getter that returns the live list, an add method, and a NumList method that
 * copies out only the non-null, non-empty numbers. Only the address and avatar id are appended to
 * the parent's Parcel data. The lists and the modification date are not parceled, so an instance
 * from CREATOR has empty lists.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 员工VCard扩展，用于本地显示
 */
public class LocalVcard extends Vcard {
	/**
	 * The lists are initialized at declaration, which runs after super(...) returns, so they are
	 * never null in either constructor.
	 */
	private ArrayList<String> mEmailList = new ArrayList<String>();
	private String mAddress;
	private ArrayList<PhoneNum> mWorkCellList = new ArrayList<PhoneNum>();
	private ArrayList<PhoneNum> mWorkVoiceList = new ArrayList<PhoneNum>();
	private ArrayList<PhoneNum> mWorkFaxList = new ArrayList<PhoneNum>();
	private ArrayList<PhoneNum> mWorkPagerList = new ArrayList<PhoneNum>();
	private ArrayList<PhoneNum> mHomeCellList = new ArrayList<PhoneNum>();
	private ArrayList<PhoneNum> mHomeVoiceList = new ArrayList<PhoneNum>();
	private ArrayList<String> mCompanyEmailList = new ArrayList<String>();
	private ArrayList<String> mHomeEmailList = new ArrayList<String>();
	// 头像标记
	private String mAvatarId;
	private String mModificationDate;

	public LocalVcard(Parcel in) {
		// The parent's fields must be read first because writeToParcel writes them first; the
		// address and avatar id follow in that order.
		super(in);
		mAddress = in.readString();
		mAvatarId = in.readString();
	}
	
	/**
	 * {@link Parcelable#writeToParcel(Parcel, int)}
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Calling super first keeps this layout in step with the Parcel constructor, which reads
		// the parent's data before the two local strings.
		super.writeToParcel(dest, flags);
		dest.writeString(mAddress);
		dest.writeString(mAvatarId);
	}
	
	/**
	 * {@link Parcelable#describeContents()}
	 */
	public int describeContents() {
		return 0;
	}

	public LocalVcard(String jid) {
		super(jid);
		// These inherited single-value fields start as "" here; the company and home email lists
		// below are separate and start empty.
		mCompanyEmail = "";
		mHomeEmail = "";
	}

	public String getModificationDate() {
		return mModificationDate;
	}

	public void setModificationDate(String mModificationDate) {
		this.mModificationDate = mModificationDate;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public String getAvatarId() {
		return mAvatarId;
	}

	public void setAvatarId(String avaterId) {
		this.mAvatarId = avaterId;
	}

	public ArrayList<String> getEmailList() {
		// Returns the list itself, so additions made by the caller change this card.
		return mEmailList;
	}

	public void addEmailList(String email) {
		mEmailList.add(email);
	}

	/**
	 * Synchronized on this card, but it returns the inherited list itself, so iteration done
	 * outside the call is not covered by the lock.
	 */
	public synchronized List<PhoneNum> getPhoneList() {
		return mPhoneList;
	}

	public synchronized ArrayList<String> getPhoneNumList() {
		ArrayList<String> numList = new ArrayList<String>();
		// Copies only usable numbers: entries "123", "" and null yield ["123"].
		for (PhoneNum p : mPhoneList) {
			if (p.getPhoneNum() != null && !p.getPhoneNum().equals(""))
				numList.add(p.getPhoneNum());
		}
		return numList;
	}

	public ArrayList<PhoneNum> getWorkCellList() {
		return mWorkCellList;
	}

	public ArrayList<String> getWorkCellNumList() {
		ArrayList<String> workCellNumList = new ArrayList<String>();
		// Same filter as getPhoneNumList but unsynchronized; the other NumList methods below
		// follow this pattern for their own lists.
		for (PhoneNum p : mWorkCellList) {
			if (p.getPhoneNum() != null && !p.getPhoneNum().equals(""))
				workCellNumList.add(p.getPhoneNum());
		}
		return workCellNumList;
	}

	public void addWorkCell(PhoneNum workCell) {
		mWorkCellList.add(workCell);
	}

	public ArrayList<PhoneNum> getWorkVoiceList() {
		return mWorkVoiceList;
	}

	public ArrayList<String> getWorkVoiceNumList() {
		ArrayList<String> workVoiceNumList = new ArrayList<String>();
		for (PhoneNum p : mWorkVoiceList) {
			if (p.getPhoneNum() != null && !p.getPhoneNum().equals(""))
				workVoiceNumList.add(p.getPhoneNum());
		}
		return workVoiceNumList;
	}

	public void addWorkVoice(PhoneNum workVoice) {
		mWorkVoiceList.add(workVoice);
	}

	public ArrayList<PhoneNum> getWorkFaxList() {
		return mWorkFaxList;
	}

	public ArrayList<String> getWorkFaxNumList() {
		ArrayList<String> workFaxNumList = new ArrayList<String>();
		for (PhoneNum p : mWorkFaxList) {
			if (p.getPhoneNum() != null && !p.getPhoneNum().equals(""))
				workFaxNumList.add(p.getPhoneNum());
		}
		return workFaxNumList;
	}

	public void addWorkFax(PhoneNum workFax) {
		mWorkFaxList.add(workFax);
	}

	public ArrayList<PhoneNum> getWorkPagerList() {
		return mWorkPagerList;
	}

	public ArrayList<String> getWorkPagerNumList() {
		ArrayList<String> workPagerNumList = new ArrayList<String>();
		for (PhoneNum p : mWorkPagerList) {
			if (p.getPhoneNum() != null && !p.getPhoneNum().equals(""))
				workPagerNumList.add(p.getPhoneNum());
		}
		return workPagerNumList;
	}

	public void addWorkPager(PhoneNum workPager) {
		mWorkPagerList.add(workPager);
	}

	public ArrayList<PhoneNum> getHomeCellList() {
		return mHomeCellList;
	}

	public ArrayList<String> getHomeCellNumList() {
		ArrayList<String> homeCellNumList = new ArrayList<String>();
		for (PhoneNum p : mHomeCellList) {
			if (p.getPhoneNum() != null && !p.getPhoneNum().equals(""))
				homeCellNumList.add(p.getPhoneNum());
		}
		return homeCellNumList;
	}

	public void addHomeCell(PhoneNum homeCell) {
		mHomeCellList.add(homeCell);
	}

	public ArrayList<PhoneNum> getHomeVoiceList() {
		return mHomeVoiceList;
	}

	public ArrayList<String> getHomeVoiceNumList() {
		ArrayList<String> homeVoiceNumList = new ArrayList<String>();
		for (PhoneNum p : mHomeVoiceList) {
			if (p.getPhoneNum() != null && !p.getPhoneNum().equals(""))
				homeVoiceNumList.add(p.getPhoneNum());
		}
		return homeVoiceNumList;
	}

	public void addHomeVoice(PhoneNum homeVoice) {
		mHomeVoiceList.add(homeVoice);
	}

	public ArrayList<String> getCompanyEmailList() {
		return mCompanyEmailList;
	}

	public void addCompanyEmail(String companyEmail) {
		mCompanyEmailList.add(companyEmail);
	}

	public ArrayList<String> getHomeEmailList() {
		return mHomeEmailList;
	}

	public void addHomeEmail(String homeEmail) {
		mHomeEmailList.add(homeEmail);
	}

	public static final Parcelable.Creator<LocalVcard> CREATOR = new Parcelable.Creator<LocalVcard>() {
		// Goes through the Parcel constructor, so the phone and email lists and the modification
		// date come back empty.
		public LocalVcard createFromParcel(Parcel source) {
			return new LocalVcard(source);
		}
		public LocalVcard[] newArray(int size) {
			return new LocalVcard[size];
		}
	};

}
