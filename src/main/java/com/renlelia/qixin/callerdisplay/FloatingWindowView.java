/*
 * Adds the view as an overlay in init and moves it by rewriting the layout params' x and y as the
 * user drags, passing every position through getAdjustedViewPosition. Each finger lift and
 * removeView write the position to preferences, and the next init reads it back. Before init,
 * updateViewPosition and dragging do nothing, because the window manager and params are still
 * null.
 */
package com.renlelia.qixin.callerdisplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Holds a view shown over other apps (the caller card during an incoming GSM call). The user can
 * drag it; the last position is kept in the shared preferences named by the owner, and every
 * position is clamped so the card stays on screen.
 */
public class FloatingWindowView implements View.OnTouchListener {

	private static final String KEY_X = "floating_x";
	private static final String KEY_Y = "floating_y";

	private final View mView;
	private final String mPrefName;
	/**
	 * The screen size is fixed at construction, so clamping keeps using these values after a
	 * rotation.
	 */
	private final int mScreenWidth;
	private final int mScreenHeight;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	private View.OnTouchListener mOnTouchListener;
	/**
	 * The finger and window positions at ACTION_DOWN; each move is measured from them, not from
	 * the previous move.
	 */
	private float mDownRawX, mDownRawY;
	private int mDownX, mDownY;

	public FloatingWindowView(View view, String prefName, int screenWidth, int screenHeight) {
		mView = view;
		mPrefName = prefName;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
	}

	/** The listener sees each touch first; when it returns false the view is dragged. */
	public void setOnTouchListener(View.OnTouchListener listener) {
		mOnTouchListener = listener;
	}

	@SuppressWarnings("deprecation")
	public void init(WindowManager windowManager) {
		mWindowManager = windowManager;
		mParams = new WindowManager.LayoutParams();
		// Overlay windows need TYPE_APPLICATION_OVERLAY from API 26 on; older releases use
		// TYPE_PHONE.
		mParams.type = Build.VERSION.SDK_INT >= 26
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		mParams.format = PixelFormat.RGBA_8888;
		// The window is not focusable, so key input still goes to the app below.
		mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mParams.gravity = Gravity.LEFT | Gravity.TOP;
		mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Before the view is laid out its size can be 0, so this first clamp only keeps the
		// top-left corner on screen.
		Point p = getAdjustedViewPosition(loadPosition());
		mParams.x = p.x;
		mParams.y = p.y;
		mView.setOnTouchListener(this);
		mWindowManager.addView(mView, mParams);
	}

	/** Moves the window to its saved position, clamped to the screen. */
	public void updateViewPosition() {
		if (mWindowManager == null || mParams == null) {
			return;
		}
		Point p = getAdjustedViewPosition(new Point(mParams.x, mParams.y));
		mParams.x = p.x;
		mParams.y = p.y;
		mWindowManager.updateViewLayout(mView, mParams);
	}

	public Point getAdjustedViewPosition(Point p) {
		int w = mView.getWidth() > 0 ? mView.getWidth() : mView.getMeasuredWidth();
		int h = mView.getHeight() > 0 ? mView.getHeight() : mView.getMeasuredHeight();
		// With a 1080 px screen and a 300 px view, x 900 becomes 780 and x -20 becomes 0; a view
		// wider than the screen is pinned at 0.
		int x = Math.max(0, Math.min(p.x, mScreenWidth - w));
		int y = Math.max(0, Math.min(p.y, mScreenHeight - h));
		return new Point(x, y);
	}

	public void removeView() {
		if (mWindowManager != null && mView.getParent() != null) {
			savePosition();
			mWindowManager.removeView(mView);
		}
		mWindowManager = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mOnTouchListener != null && mOnTouchListener.onTouch(v, event)) {
			return true;
		}
		if (mParams == null || mWindowManager == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownRawX = event.getRawX();
			mDownRawY = event.getRawY();
			mDownX = mParams.x;
			mDownY = mParams.y;
			// Consuming ACTION_DOWN is what makes the move and up events of the same gesture
			// arrive here.
			return true;
		case MotionEvent.ACTION_MOVE:
			// Raw coordinates are screen-based, so the offset stays correct even though the view
			// moves under the finger.
			mParams.x = mDownX + (int) (event.getRawX() - mDownRawX);
			mParams.y = mDownY + (int) (event.getRawY() - mDownRawY);
			updateViewPosition();
			return true;
		case MotionEvent.ACTION_UP:
			savePosition();
			return true;
		default:
			return false;
		}
	}

	private SharedPreferences getPrefs() {
		return mView.getContext().getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
	}

	private Point loadPosition() {
		SharedPreferences sp = getPrefs();
		return new Point(sp.getInt(KEY_X, mScreenWidth / 2), sp.getInt(KEY_Y, mScreenWidth / 2));
	}

	private void savePosition() {
		if (mParams != null) {
			getPrefs().edit().putInt(KEY_X, mParams.x).putInt(KEY_Y, mParams.y).apply();
		}
	}
}
