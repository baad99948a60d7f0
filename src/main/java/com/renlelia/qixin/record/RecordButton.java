/*
 * A press-and-hold button that records voice through an AudioRecorder, shows a dialog with a
 * volume icon and a countdown hint, and hands a finished file to a RecordListener. A touch down
 * starts the recorder, a 60-second CountDownTimer and a background thread that samples amplitude
 * every 100 ms and posts to a Handler, which maps the value to one of seven icons. Sliding up
 * marks the recording as canceled, and sliding back restores it. Release and the timer's finish
 * both end in stopRecord, which deletes canceled or too-short files and otherwise reports the path
 * and length. Without setAudioRecord, a press shows the dialog but starts no recording.
 */
package com.renlelia.qixin.record;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlelia.qixin.R;
import com.renlelia.qixin.utils.AudioRecorder;

public class RecordButton extends Button {

	private static final int RECORD_OFF = 0; // 不在录音

	private static final int RECORD_ON = 1; // 正在录音

	/**
	 * The sampling loop reads this and exits once it sees RECORD_OFF, so it must be set ON before
	 * that thread starts.
	 */
	private int recordState = RECORD_OFF; // 录音的状态

	/**
	 * Whole seconds left, written by onTick; reset to 0 at each start so a fresh press shows the
	 * move-up hint instead of a stale count.
	 */
	private long mLeftTime; // 录音剩余时间

	private RecordCount mRecordCount; // 显示用户还剩下多少录音时间的计时器

	private AudioRecorder mAudioRecorder; // 录音工具类

	/**
	 * Written by the sampling thread and read by recordHandler, which always shows the latest
	 * sample.
	 */
	private double voiceValue = 0.0; // 用于记录录音时，音量的大小

	private float downY; // 判断手指是否滑动距离的依据

	/**
	 * Set by sliding up; stopRecord then deletes the file instead of reporting it.
	 */
	private boolean isCanceled = false; // 用于判断录音是否要被取消

	/**
	 * Set when the timer finishes; it blocks new presses and slide handling until ACTION_UP clears
	 * it.
	 */
	private boolean isTimeout = false; // 用于判断是否超时（60秒）

	private Dialog mRecordDialog; // 录音时显示Dialog

	private Thread mRecordThread; // 录音的线程

	private ImageView mVolume; // 显示音量大小图标

	private RecordListener listener;

	private Context mContext;

	private RelativeLayout mRecordLayout;

	private LinearLayout mCancelRecordLayout;

	private TextView mMoveToCancel;

	private Vibrator mVibrator;

	/**
	 * One-shot flag so each recording vibrates once; stopRecord re-arms it.
	 */
	private boolean isVibrator = true;

	/**
	 * Repeat index -1 makes the vibration pattern play once.
	 */
	private int NOT_REPEAT_VIBRATOR = -1;

	/**
	 * With START_VIBRATOR_TIME this forms the pattern {50, 100}: wait 50 ms, then vibrate 100 ms.
	 */
	private int STOP_VIBRATOR_TIME = 50;

	private int START_VIBRATOR_TIME = 100;

	public RecordButton(Context context) {
		super(context);
		init(context);
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		mContext = context;
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		this.setText(R.string.press_to_speak);
	}

	public void setAudioRecord(AudioRecorder record) {
		mAudioRecorder = record;
	}

	public void setRecordListener(RecordListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds the dialog lazily on the first call and caches its views. Flag 1 shows the cancel
	 * layout; any other flag shows the recording layout with either the countdown or the move-up
	 * hint.
	 */
	private void showVoiceDialog(int flag) {
		if (mRecordDialog == null) {
			mRecordDialog = new Dialog(mContext,R.style.RecordDialogstyle);
			mRecordDialog.setContentView(R.layout.record_window);
			mVolume = (ImageView) mRecordDialog.findViewById(R.id.volume);
			mRecordLayout = (RelativeLayout) mRecordDialog.findViewById(R.id.recording_view);
			mCancelRecordLayout = (LinearLayout) mRecordDialog.findViewById(R.id.cancel_recording);
			mMoveToCancel = (TextView) mRecordDialog.findViewById(R.id.move_up_cancel);
		}
		switch (flag){
		case 1:
			mRecordLayout.setVisibility(View.GONE);
			mCancelRecordLayout.setVisibility(View.VISIBLE);
			this.setBackgroundResource(R.drawable.button_blue);
			this.setText(R.string.release_to_cancel);
			break;
		default:
			mRecordLayout.setVisibility(View.VISIBLE);
			mCancelRecordLayout.setVisibility(View.GONE);
			// Only 1 to 9 seconds shows the countdown, e.g. mLeftTime 7 is formatted into
			// record_left_time; 0 is also the value right after each start.
			if(mLeftTime > 0 && mLeftTime < 10){
				String formatString = mContext.getResources().getString(R.string.record_left_time);
				String mLeftTimeString = String.format(formatString, mLeftTime);
				mMoveToCancel.setText(mLeftTimeString);
			}else{
				mMoveToCancel.setText(R.string.move_up_cancel);
			}
			this.setBackgroundResource(R.drawable.button_blue);
			this.setText(R.string.release_to_compeleted);
			break;
		}
		mRecordDialog.show();
	}

	private void showWarnToast() {
		Toast toast = new Toast(mContext);
		View warnView = LayoutInflater.from(mContext).inflate(R.layout.record_toast_warn, null);
		toast.setView(warnView);
		// 此处相当于布局文件中的Gravity属性
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Each recording gets a new thread; stopRecord interrupts the previous one.
	 */
	private void callRecordTimeThread() {
		mRecordThread = new Thread(recordThread);
		mRecordThread.start();
	}

	private Runnable recordThread = new Runnable() {

		@Override
		public void run() {
			// An interrupt only wakes the sleep; the loop then re-checks recordState, which
			// stopRecord has already set to RECORD_OFF.
			while (recordState == RECORD_ON) {
				try {
					Thread.sleep(100);
					// While canceled no samples are taken, so the icon stays frozen.
					if (!isCanceled) {
						voiceValue = mAudioRecorder.getAmplitude();
						// The message carries no data; the handler reads voiceValue itself.
						recordHandler.sendEmptyMessage(1);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * A Handler built with no Looper binds to the thread that builds the button, so updateDisplay
	 * runs there and not on the sampling thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler recordHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			updateDisplay(voiceValue);
		}
	};

	/**
	 * Created once with 60 s in 1 s steps and restarted on each press.
	 */
	private class RecordCount extends CountDownTimer {

		public RecordCount(long milliisinFuture, long countDownIntercal) {
			super(milliisinFuture, countDownIntercal);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 8500 ms gives 8.
			mLeftTime = millisUntilFinished / 1000;
			if(mLeftTime < 10){
				String formatString = mContext.getResources().getString(R.string.record_left_time);
				String mLeftTimeString = String.format(formatString, mLeftTime);
				mMoveToCancel.setText(mLeftTimeString);
			}
		}

		@Override
		public void onFinish() {
			// isTimeout is set before stopRecord so slides and new presses are ignored until the
			// finger lifts.
			isTimeout = true;
			stopRecord();
		}

	}

	/**
	 * Truncates the value to an int and buckets it in pairs: 0–1 amp1, 2–3 amp2 up to 10–11 amp6.
	 * Anything else, 12 and above or below zero after truncation, gets amp7; e.g. 5.8 becomes 5,
	 * which is amp3.
	 */
	private void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
		case 0:
		case 1:
			mVolume.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			mVolume.setImageResource(R.drawable.amp2);
			break;
		case 4:
		case 5:
			mVolume.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			mVolume.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			mVolume.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			mVolume.setImageResource(R.drawable.amp6);
			break;
		default:
			mVolume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	/**
	 * Always returns true, so the button keeps receiving the whole gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// 用户按下，则开始录音
		case MotionEvent.ACTION_DOWN:
			// Ignored during a timeout and while already recording.
			if (!isTimeout && recordState != RECORD_ON) {
				try {
					if(isVibrator){
						long[] pattern = {STOP_VIBRATOR_TIME,START_VIBRATOR_TIME}; 
						mVibrator.vibrate(pattern,NOT_REPEAT_VIBRATOR);
						isVibrator = false;
					}
					showVoiceDialog(0);
					// Baseline for measuring how far the finger slides.
					downY = event.getY();
					if (mAudioRecorder != null) {
						// The state is set ON before the sampling thread starts; otherwise its
						// loop would see RECORD_OFF and end at once.
						mAudioRecorder.ready();
						recordState = RECORD_ON;
						mAudioRecorder.start();
						callRecordTimeThread();
						if (mRecordCount == null) {
							mRecordCount = new RecordCount(1000 * 60, 1000);
						}
						mLeftTime = 0;
						mRecordCount.start();
					}
				} catch (Exception e) {
					recordState = RECORD_OFF;
					Toast.makeText(mContext,R.string.check_the_record_permission, Toast.LENGTH_SHORT).show();
					mRecordDialog.dismiss();
					e.printStackTrace();
				}
			}
			break;
		// 用户松开则停止录音
		case MotionEvent.ACTION_UP:
			// Clears the timeout so the next press works; stopRecord does nothing if the timer
			// already stopped the recording.
			isTimeout = false;
			stopRecord();
			break;
		// 用户的手指在控件上滑动的处理
		case MotionEvent.ACTION_MOVE:
			if (isTimeout) {
				break;
			}
			float moveY = event.getY();
			// Slides are measured upward from downY, for example with downY 300. moveY 240 gives
			// 60, which cancels; moveY 270 gives 30, which changes nothing; moveY 285 gives 15,
			// which resumes. Sliding downward gives a negative value and also resumes.
			if (downY - moveY > 50) {
				isCanceled = true;
				showVoiceDialog(1);
			}
			// 如果用户手指重新滑回到按下时的y坐标附近20以内，默认为没有取消
			if (downY - moveY < 20) {
				isCanceled = false;
				showVoiceDialog(0);
			}
			break;
		// Stops the recorder and the sampling thread directly rather than through stopRecord, so
		// neither the file handling nor the listener callback runs.
		case MotionEvent.ACTION_CANCEL:
			recordState = RECORD_OFF;
			isTimeout = false;

			if (mRecordDialog.isShowing()) {
				mRecordDialog.dismiss();
			}
			mAudioRecorder.stop();
			mRecordThread.interrupt();
			voiceValue = 0.0;
			isCanceled = false;
			this.setText(R.string.press_to_speak);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 停止录音
	 */
	public void stopRecord() {
		// Runs only while recording, so a second call, such as the timer's finish followed by a
		// release, does nothing.
		if (recordState == RECORD_ON) {
			recordState = RECORD_OFF;
			isVibrator = true;
			mRecordCount.cancel(); // 停止计时器
			if (mRecordDialog.isShowing()) {
				mRecordDialog.dismiss();
			}
			// The recorder is stopped before its file is judged or reported.
			mAudioRecorder.stop();
			mRecordThread.interrupt();
			voiceValue = 0.0;
			// A canceled recording is deleted. A too-short one gets a warning toast and is
			// deleted. Otherwise the listener receives the path and mVoiceLength.
			if (isCanceled) {
				mAudioRecorder.deleteOldFile();
			} else {
				if (mAudioRecorder.isShortTime()) {
					showWarnToast();
					mAudioRecorder.deleteOldFile();
				} else if (listener != null) {
					listener.recordEnd(mAudioRecorder.getFilePath(),mAudioRecorder.mVoiceLength);
				}
			}
			// Resets the cancel flag and the look of the button for the next press.
			isCanceled = false;
			this.setBackgroundResource(R.drawable.button_green);
			this.setText(R.string.press_to_speak);
		}
	}

	/**
	 * Called only from stopRecord, for a recording that was kept.
	 */
	public interface RecordListener {
		public void recordEnd(String recordFilePath,long recodeTime);
	}
}
