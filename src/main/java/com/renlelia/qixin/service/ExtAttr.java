/*
 * Holds one extended attribute of an employee (id, name, value, display mode and category) and
 * carries it across process boundaries as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the five strings in the same order: id, dn, value, show mode, category. CREATOR
 * rebuilds instances through that constructor. Except for getId, the getters replace a null field
 * with a default, while toString prints the raw fields, nulls included.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 员工扩展属性结构体
 */
public class ExtAttr implements Parcelable{
	private String mId;
	private String mDn;//扩展属性名称
	private String mValue;//扩展属性值
	/**
	 * The "show" default applies only to the no-argument constructor; the Parcel and five-argument
	 * constructors overwrite it, possibly with null, which getShowMode reports as "show" again.
	 */
	private String mShowMode = "show";//展示模式
	private String mCategory;//扩展属性所属分类

	public ExtAttr() {
	}

	/**
	 * {@link Parcelable#writeToParcel(Parcel, int)}
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mDn);
		dest.writeString(mValue);
		dest.writeString(mShowMode);
		dest.writeString(mCategory);
	}

	/**
	 * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
	 * field on the receiving end.
	 */
	public ExtAttr(Parcel in) {
		mId = in.readString();
		mDn = in.readString();
		mValue = in.readString();
		mShowMode = in.readString();
		mCategory = in.readString();
	}

	public ExtAttr(String eid,String dn, String value, String mShowMode, String category) {
		this.mId = eid;
		this.mDn = dn;
		this.mValue = value;
		this.mShowMode = mShowMode;
		this.mCategory = category;
	}

	/**
	 * {@link Parcelable#describeContents()}
	 */
	public int describeContents() {
		return 0;
	}

	// ---------- 成员set get方法区 ----------//
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getDn() {
		return (mDn == null ? "" : mDn);
	}

	public void setDn(String dn) {
		this.mDn = dn;
	}

	public String getCategory() {
		// A null category is reported as "normal", so callers never see null here.
		return (mCategory == null ? "normal" : mCategory);
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public String getValue() {
		return (mValue == null ? "" : mValue);
	}

	public void setValue(String value) {
		this.mValue = value;
	}

	public String getShowMode() {
		return (mShowMode == null ? "show" : mShowMode);
	}

	public void setShowMode(String showMode) {
		this.mShowMode = showMode;
	}

	public static final Parcelable.Creator<ExtAttr> CREATOR = new Parcelable.Creator<ExtAttr>() {
		public ExtAttr createFromParcel(Parcel source) {
			return new ExtAttr(source);
		}

		public ExtAttr[] newArray(int size) {
			return new ExtAttr[size];
		}
	};

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		return "{id: " + mId + ", dn: " + mDn + ", mCategory: " + mCategory + ", value: "
				+ mValue + ", showMode: " + mShowMode + "}";
	}

}
