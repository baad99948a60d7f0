/*
 * Single-method callback interface; implementers receive the Version object describing the update.
 */
package com.renlelia.qixin.ui;

import com.renlelia.qixin.service.Version;

public interface IOnHasNewAppVersionListener {
	/**
	 * 有新应用版本事件监听
	 */
	void onHasNewAppVersion(Version version);
}
