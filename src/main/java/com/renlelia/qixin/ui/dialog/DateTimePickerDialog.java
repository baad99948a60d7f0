/*
 * Lets the user pick a date, a time or both with NumberPickers, and returns the choice as a string
 * in a pattern taken from the caller's format. The typed constructor parses an optional starting
 * value into a static Calendar and picks the formatter. onCreate seeds the pickers from that
 * Calendar, and the picker listeners copy each change into static fields. The static getters write
 * those fields back into the Calendar and format it. Because all this state is static, it is
 * shared by every instance and reflects the most recently constructed and shown typed dialog. The
 * getters need the four-argument constructor to have run first, since mDate and mDateFormater
 * start out null.
 */
package com.renlelia.qixin.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.renlelia.qixin.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTimePickerDialog extends Dialog {
	/**
	 * The constructor and getPickDate treat any type other than TIME or DATE like DATE_TIME, while
	 * onCreate shows only the date row for any type other than TIME or DATE_TIME.
	 */
	public static final int TYPE_TIME = 1;
	public static final int TYPE_DATE = 2;
	public static final int TYPE_DATE_TIME = 4;
	/**
	 * Static, so the last typed constructor decides what getPickDate returns for every instance.
	 */
	private static int mType;
	/**
	 * Placeholders that onCreate overwrites from mDate; the month here is 1-based, unlike
	 * Calendar.MONTH.
	 */
	private static int mYearStr = 1999;
	private static int mMonthStr = 1;
	private static int mDayStr = 1;
	private static int mHourStr = 1;
	private static int mMinuteStr = 1;
	private NumberPicker mYearPicker;
	private NumberPicker mMonthPicker;
	private NumberPicker mDayPicker;
	private NumberPicker mHourPicker;
	private NumberPicker mMinutePicker;
	private LinearLayout mDateLayout;
	private LinearLayout mTimeLayout;

	private Context mContext;
	/**
	 * Pattern chosen by type in the constructor, and used both to parse the starting value and to
	 * format results.
	 */
	private static SimpleDateFormat mDateFormater;
	private static Calendar mDate;
	private OnClickListener backButtonClickListener;
	private OnClickListener confirmButtonClickListener;
	private String backButtonText;
	private String confirmButtonText;
	
	private int style;

	/**
	 * Leaves all static state untouched. It is the instance handed to the button listeners, and
	 * onCreate on such an instance would rely on mDate from an earlier typed construction.
	 */
	public DateTimePickerDialog(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * 日期时间选择框
	 * 
	 * @param context
	 * @param cycleType
	 *            时间选择框的类型
	 * @param format
	 *            时间格式，根据cycleType对一些字段进行解析
	 * @param cycleBegin
	 *            时间选择框的默认日期，格式如format。可为空，为空时为当前时间
	 */
	public DateTimePickerDialog(Context context, int cycleType, String format, String cycleBegin) {
		super(context);
		mContext = context;
		mType = cycleType;
		mDate = Calendar.getInstance();

		if (mType == TYPE_TIME) {
			// For format "yyyy-MM-dd HH:mm", TYPE_TIME uses "HH:mm", TYPE_DATE uses "yyyy-MM-dd"
			// and other types use the whole string. With no space, TYPE_TIME falls back to "HH:mm"
			// and TYPE_DATE uses the whole format.
			if (format.split(" ").length > 1) {
				mDateFormater = new SimpleDateFormat(format.split(" ")[1], Locale.ENGLISH);
			} else {
				mDateFormater = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			}
		} else if (mType == TYPE_DATE) {
			mDateFormater = new SimpleDateFormat(format.split(" ")[0], Locale.ENGLISH);
		} else {
			mDateFormater = new SimpleDateFormat(format, Locale.ENGLISH);
		}
		// A null or empty start keeps the current time, and a parse failure only prints the trace.
		// A time-only parse such as "08:30" sets the Calendar to 08:30 on 1 January 1970, which a
		// time pattern never shows.
		if (!TextUtils.isEmpty(cycleBegin)) {
			try {
				mDate.setTime(mDateFormater.parse(cycleBegin));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_data_picker);
		mDateLayout = (LinearLayout) findViewById(R.id.pick_date_layout);
		mTimeLayout = (LinearLayout) findViewById(R.id.pick_time_layout);

		mYearStr = mDate.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so March (2) becomes 3 here and is undone by the "- 1" in the
		// getters.
		mMonthStr = mDate.get(Calendar.MONTH) + 1;
		mDayStr = mDate.get(Calendar.DAY_OF_MONTH);
		mHourStr = mDate.get(Calendar.HOUR_OF_DAY);
		mMinuteStr = mDate.get(Calendar.MINUTE);
		// TYPE_TIME shows only the time row, DATE_TIME shows both, and every other type shows only
		// the date row.
		if (mType == TYPE_TIME) {
			mDateLayout.setVisibility(View.GONE);
			mTimeLayout.setVisibility(View.VISIBLE);
		} else if (mType == TYPE_DATE_TIME) {
			mDateLayout.setVisibility(View.VISIBLE);
			mTimeLayout.setVisibility(View.VISIBLE);
		} else {
			mDateLayout.setVisibility(View.VISIBLE);
			mTimeLayout.setVisibility(View.GONE);
		}

		mYearPicker = (NumberPicker) findViewById(R.id.year_picker);
		mMonthPicker = (NumberPicker) findViewById(R.id.month_picker);
		mDayPicker = (NumberPicker) findViewById(R.id.day_picker);
		mHourPicker = (NumberPicker) findViewById(R.id.hour_picker);
		mMinutePicker = (NumberPicker) findViewById(R.id.minute_picker);

		// 年setting
		mYearPicker.setMaxValue(2999);
		// The year range is 1970 to 2999.
		mYearPicker.setMinValue(1970);
		mYearPicker.setValue(mYearStr);
		mYearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mYearStr = mYearPicker.getValue();
				// Gregorian leap rule: 2024 and 2000 are leap years, 1900 is not. Only February's
				// length depends on the year; the other months get the same bounds in both
				// branches.
				if ((mYearStr % 4 == 0 && mYearStr % 100 != 0) || mYearStr % 400 == 0) {
					if (mMonthStr == 1 || mMonthStr == 3 || mMonthStr == 5 || mMonthStr == 7 || mMonthStr == 8 || mMonthStr == 10 || mMonthStr == 12) {
						mDayPicker.setMaxValue(31);
						mDayPicker.setMinValue(1);
					} else if (mMonthStr == 4 || mMonthStr == 6 || mMonthStr == 9 || mMonthStr == 11) {
						mDayPicker.setMaxValue(30);
						mDayPicker.setMinValue(1);
					} else {
						mDayPicker.setMaxValue(29);
						mDayPicker.setMinValue(1);
					}
				} else {
					if (mMonthStr == 1 || mMonthStr == 3 || mMonthStr == 5 || mMonthStr == 7 || mMonthStr == 8 || mMonthStr == 10 || mMonthStr == 12) {
						mDayPicker.setMaxValue(31);
						mDayPicker.setMinValue(1);
					} else if (mMonthStr == 4 || mMonthStr == 6 || mMonthStr == 9 || mMonthStr == 11) {
						mDayPicker.setMaxValue(30);
						mDayPicker.setMinValue(1);
					} else {
						mDayPicker.setMaxValue(28);
						mDayPicker.setMinValue(1);
					}
				}
				// A shorter February clamps the day picker without calling its listener.
				mDayStr = mDayPicker.getValue();
			}
		});

		// 月setting
		mMonthPicker.setMaxValue(12);
		// The months run from 1 to 12, matching the 1-based mMonthStr.
		mMonthPicker.setMinValue(1);
		mMonthPicker.setValue(mMonthStr);
		mMonthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mMonthStr = mMonthPicker.getValue();
				// Changing the month resets the day range. For example, moving from 31 January to
				// April sets the maximum to 30, and rereading the picker at the end picks up the
				// clamped day.
				if (mMonthStr == 1 || mMonthStr == 3 || mMonthStr == 5 || mMonthStr == 7 || mMonthStr == 8 || mMonthStr == 10 || mMonthStr == 12) {
					mDayPicker.setMaxValue(31);
					mDayPicker.setMinValue(1);
				} else if (mMonthStr == 4 || mMonthStr == 6 || mMonthStr == 9 || mMonthStr == 11) {
					mDayPicker.setMaxValue(30);
					mDayPicker.setMinValue(1);
				} else {
					// February uses the year last stored by the year listener or by onCreate.
					if ((mYearStr % 4 == 0 && mYearStr % 100 != 0) || mYearStr % 400 == 0) {
						mDayPicker.setMaxValue(29);
						mDayPicker.setMinValue(1);
					} else {
						mDayPicker.setMaxValue(28);
						mDayPicker.setMinValue(1);
					}
				}
				mDayStr = mDayPicker.getValue();
			}
		});

		// 日setting
		mDayPicker.setMaxValue(mDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		// The first day range comes from the starting Calendar's own month, so a start in February
		// 2023 allows days 1 to 28.
		mDayPicker.setMinValue(1);
		mDayPicker.setValue(mDayStr);
		mDayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mDayStr = mDayPicker.getValue();
			}
		});

		// 时setting
		mHourPicker.setMaxValue(23);
		mHourPicker.setMinValue(0);
		mHourPicker.setValue(mHourStr);
		// The shared formatter shows hours and minutes as two digits.
		mHourPicker.setFormatter(mFormatter);
		mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mHourStr = mHourPicker.getValue();
			}
		});

		// 分setting
		mMinutePicker.setMaxValue(59);
		mMinutePicker.setMinValue(0);
		mMinutePicker.setValue(mMinuteStr);
		mMinutePicker.setFormatter(mFormatter);
		mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mMinuteStr = mMinutePicker.getValue();
			}
		});
		// Each button appears only if its text was set before onCreate, which runs on the first
		// show. Text without a listener shows the button with no click handler attached here.
		if (backButtonText != null) {
			Button bckButton = (Button) findViewById(R.id.dialog_cancel);
			bckButton.setText(backButtonText);
			if (backButtonClickListener != null) {
				bckButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener receives a new, empty DateTimePickerDialog rather than this
						// one, with -2, the value of DialogInterface.BUTTON_NEGATIVE. The picked
						// value is read through the static getPickDate instead.
						backButtonClickListener.onClick(new DateTimePickerDialog(getContext()), -2);
						dismiss();
					}
				});
			}
		} else {
			findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
		}

		if (confirmButtonText != null) {
			Button cfmButton = (Button) findViewById(R.id.dialog_confirm);
			cfmButton.setText(confirmButtonText);
			if (confirmButtonClickListener != null) {
				cfmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This passes the same -2 as the back button, so the two are told apart
						// only by which listener runs.
						confirmButtonClickListener.onClick(new DateTimePickerDialog(getContext()), -2);
						dismiss();
					}
				});
			}
		} else {
			findViewById(R.id.dialog_confirm).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Pads single digits with a leading zero: 7 becomes "07" and 12 stays "12".
	 */
	private NumberPicker.Formatter mFormatter = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			String Str = String.valueOf(value);
			if (value < 10) {
				Str = "0" + Str;
			}
			return Str;
		}
	};

	/**
	 * Must be called before the dialog is first shown, because onCreate reads the text and
	 * listener only once.
	 */
	public void setBackButton(String text, OnClickListener listener) {
		backButtonText = text;
		backButtonClickListener = listener;
	}

	public void setConfirmButton(String text, OnClickListener listener) {
		confirmButtonText = text;
		confirmButtonClickListener = listener;
	}

	/**
	 * Chooses the getter by the static type, so the set of fields it writes matches what the
	 * formatter prints.
	 */
	public static String getPickDate() {
		if (mType == TYPE_TIME) {
			return getTime();
		} else if (mType == TYPE_DATE) {
			return getDate();
		} else {
			return getDateTime();
		}
	}

	public static String getTime() {
		// Only the hour and minute are written; the date and seconds stay as parsed or as the
		// current time, which an "HH:mm" pattern does not show.
		mDate.set(Calendar.HOUR_OF_DAY, mHourStr);
		mDate.set(Calendar.MINUTE, mMinuteStr);
		return mDateFormater.format(mDate.getTimeInMillis());
	}

	public static String getDate() {
		mDate.set(Calendar.YEAR, mYearStr);
		// Converts back to 0-based, so a picked month of 3 is stored as Calendar month 2.
		mDate.set(Calendar.MONTH, mMonthStr - 1);
		mDate.set(Calendar.DAY_OF_MONTH, mDayStr);

		return mDateFormater.format(mDate.getTimeInMillis());
	}
	
	public static String getDateTime() {
		// Writes every picked field, so the full pattern reflects all five pickers.
		mDate.set(Calendar.YEAR, mYearStr);
		mDate.set(Calendar.MONTH, mMonthStr - 1);
		mDate.set(Calendar.DAY_OF_MONTH, mDayStr);
		mDate.set(Calendar.HOUR_OF_DAY, mHourStr);
		mDate.set(Calendar.MINUTE, mMinuteStr);
		return mDateFormater.format(mDate.getTimeInMillis());
	}

	@Override
	public void show() {
		super.show();
	}

}
