/*
 * LinearLayout that scrolls its content horizontally in small steps, giving a smooth scroll. An
 * AsyncTask splits the distance on a background thread, sleeping between steps, and applies each
 * step with scrollBy on the UI thread.
 */
package com.renlelia.qixin.ui.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrollXLinearLayout extends LinearLayout {

	public ScrollXLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 平滑滑动
	 * 
	 * @param distance
	 */
	public void smoothScrollXBy(int distance) {
		// Each call starts an independent task, so overlapping calls add their steps together.
		new SmoothMove().execute(distance);
	}

	private class SmoothMove extends AsyncTask<Integer, Integer, Void> {
		private static final int MOVE_SPEED = 20; // 滑动速度
		private static final long SLEEP_TIME = 5L; // 两次移动的间隔时间

		@Override
		protected Void doInBackground(Integer... params) {
			int distance = params[0];

			// 分段移动
			int times = Math.abs(distance) / MOVE_SPEED;
			// Keeps at least one step so the division below never divides by zero, e.g. distance
			// 10 gives 10/20 = 0, raised to 1.
			times = Math.max(1, times);
			// Integer division can leave a remainder, e.g. distance -45 gives two steps of -22,
			// the last corrected below to -23.
			int dis = distance / times;
			int totalDis = 0;
			for (int i = 0; i < times - 1; i++) {
				publishProgress(dis);
				totalDis += dis;
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
				}
			}

			// 补充剩余部分的位移
			dis = distance - totalDis;
			publishProgress(dis);

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			scrollBy(values[0], 0);
		}
	}
}
