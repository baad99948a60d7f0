/*
 * Holds one process-wide DisplayMetrics, empty until some caller fills it. getDisplayMetrics
 * always returns that same object, so every reader sees what was written into it.
 */
package com.renlelia.qixin.photo.widget;

import android.util.DisplayMetrics;

/**
 * Holds the display metrics the photo screens fill in once and their grids size themselves by.
 */
public class MyApplication {

	private static final DisplayMetrics sDisplayMetrics = new DisplayMetrics();

	private MyApplication() {
	}

	public static DisplayMetrics getDisplayMetrics() {
		return sDisplayMetrics;
	}
}
