/*
 * A ViewPager whose swiping is off by default. While it is disabled, intercept and touch handling
 * both return false, so the pager never takes a gesture and touches reach its child views.
 */
package com.renlelia.qixin.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoSildingViewPager extends ViewPager {

	private boolean mSildeEnable = false;

	public NoSildingViewPager(Context context) {
		super(context);
	}

	public NoSildingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * 设置滑动打开，关闭
	 */
	public void setSildeEnable(boolean enable) {
		mSildeEnable = enable;
	}

    public boolean isSildeEnable(){
        return mSildeEnable;
    }

	/**
	 * Returning false without calling super means the pager never claims a drag while sliding is
	 * disabled.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// 覆盖原判断
		return mSildeEnable ? super.onInterceptTouchEvent(event) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mSildeEnable ? super.onTouchEvent(event) : false;
	}

}
