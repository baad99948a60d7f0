/*
 * Plain holder for one navigation entry: string, icon and background resource ids, a class to open
 * and an optional Bundle of arguments. The shorter constructors leave unset ids at 0 and the
 * arguments null; setters can change any value later.
 */
package com.renlelia.qixin.ui.res;

import android.os.Bundle;

public class NavigatorInfo {
	
	private int mNameId;
	private int mIconId;
	private int mBgId;
	private Class<?> mClazz;
	/**
	 * Null unless passed to the five-argument constructor or to setArgs.
	 */
	private Bundle mArgs = null;
	
	
	
	public NavigatorInfo(int mNameId, int mIconId, int mBgId, Class<?> mClazz) {
		this.mNameId = mNameId;
		this.mIconId = mIconId;
		this.mBgId = mBgId;
		this.mClazz = mClazz;
	}

	public NavigatorInfo(int mNameId, int mIconId, int mBgId, Class<?> mClazz,
			Bundle args) {
		this.mNameId = mNameId;
		this.mIconId = mIconId;
		this.mBgId = mBgId;
		this.mClazz = mClazz;
		this.mArgs = args;
	}

	public NavigatorInfo(int mNameId, int mIconId, Class<?> mClazz) {
		this.mNameId = mNameId;
		this.mIconId = mIconId;
		this.mClazz = mClazz;
	}
	
	/**
	 * Only the icon and class are set; the name and background ids stay 0.
	 */
	public NavigatorInfo(int mIconId, Class<?> mClazz) {
		this.mIconId = mIconId;
		this.mClazz = mClazz;
	}
	
	public Bundle getArgs() {
		return mArgs;
	}

	public void setArgs(Bundle args) {
		this.mArgs = args;
	}

	public int getIconId() {
		return mIconId;
	}
	public void setIconId(int mIconId) {
		this.mIconId = mIconId;
	}
	public int getBgId() {
		return mBgId;
	}
	public void setBgId(int mBgId) {
		this.mBgId = mBgId;
	}
	public int getNameId() {
		return mNameId;
	}
	public void setNameId(int mNameId) {
		this.mNameId = mNameId;
	}
	public Class<?> getClazz() {
		return mClazz;
	}
	public void setClazz(Class<?> mClazz) {
		this.mClazz = mClazz;
	}

	
	
	
}
