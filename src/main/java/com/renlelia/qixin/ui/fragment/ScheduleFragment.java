/*
 * Shows a month calendar above a list of the schedules for one selected day, and lets the user
 * delete a schedule through a remote schedule manager. onCreateView builds the calendar grid
 * inside a ViewFlipper and wires the previous, next and today buttons. onActivityCreated, which
 * the Fragment lifecycle runs after onCreateView, registers a remote listener and starts a
 * CursorLoader filtered by selectionArgs. Tapping a day replaces selectionArgs and restarts that
 * loader. Scrolling the list slides the calendar away, and a transparent overlay brings it back;
 * remote changes are posted to the main thread and reload only when they touch a month on screen.
 */
package com.renlelia.qixin.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.ScheduleHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.schedule.ui.CalendarAdapter;
import com.renlelia.qixin.schedule.ui.ScheduleAdapter;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Schedule;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IScheduleListener;
import com.renlelia.qixin.service.aidl.IScheduleManager;
import com.renlelia.qixin.ui.MainActivity;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.QuickAction;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日程管理Fragment
 * The <code>ScheduleFragment</code> is responsible for schedule management.
 */
public class ScheduleFragment extends Fragment {

	private static final String TAG = "ScheduleFragment";
	private ViewGroup calendarLayout = null;
	private ViewFlipper calendarFlipper = null;
	private CalendarAdapter calAdapter = null;
	private GridView gridView = null;
	private ArrayList<Schedule> schedulesByDate;
	private ArrayList<String> selectDate;
	private ScheduleHelper scheduleHelper = null;
	/**
	 * currentMonth is 1-based (1..12) and, with currentYear, tracks the month the calendar shows;
	 * currentDay is set only at creation and by the today button.
	 */
	private int currentYear, currentMonth, currentDay;
	private View transparentTapView;
	private ListView scheduleListView;
	/**
	 * One loader id is shared by initLoader, restartLoader, getLoader and destroyLoader, so all of
	 * them refer to the same day query.
	 */
	private final int SCHEDULE_LOADER_ID = 0xd1b0;
	// 查询的列。
	private final String[] PROJECTION = { "_id",
			"schedule_id", "schedule_content",
			"schedule_operator", "schedule_receivers", "schedule_time",
			"alarm_yes", "alarm_ring", "alarm_vibrate",
			"alarm_time" };

	/**
	 * The three placeholders bind, in order, to selectionArgs[0..2]: year, month and day as
	 * decimal strings.
	 */
	String selection = "schedule_year" + "=?" + " and "
			+ "schedule_month" + "=?" + " and " + "schedule_day" + "=?";

	/**
	 * Stays null until onActivityCreated; it is then replaced on each day tap and read both by
	 * onCreateLoader and by ScheduleListener's month comparison.
	 */
	String[] selectionArgs = null;
	/**
	 * Newest schedule_time first.
	 */
	String order = "schedule_time" + " DESC";

	private ScheduleAdapter mScheduleAdapter;
	private ICoreService mCoreService;
	private IScheduleManager mScheduleManager;
	private IScheduleListener mScheduleListener;
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must be a MainActivity, or this cast throws ClassCastException.
		mCoreService = ((MainActivity) getActivity()).getCoreService();
		// If a remote call fails the exception is only printed, and the adapter below still
		// receives whatever mScheduleManager holds at that point.
		try {
			mScheduleManager = mCoreService.getScheduleManager();
			mScheduleListener = new ScheduleListener();
			mScheduleManager.addScheduleListener(mScheduleListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// currentYear, currentMonth and currentDay were filled in onCreateView, so the first load
		// lists today's schedules.
		String year = String.valueOf(currentYear);
		String month = String.valueOf(currentMonth);
		String day = String.valueOf(currentDay);
		selectionArgs = new String[] { year, month, day };
		mScheduleAdapter = new ScheduleAdapter(getActivity(), mScheduleManager);
		scheduleListView.setAdapter(mScheduleAdapter);

		// Both cursor callbacks check the adapter for null because onDestroyView clears it while
		// the loader can still deliver results.
		mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				if (mScheduleAdapter != null) {
					mScheduleAdapter.changeCursor(null);
				}
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				if (mScheduleAdapter != null) {
					mScheduleAdapter.changeCursor(data);
				}
			}

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				CursorLoader cursorLoader = new CursorLoader(getActivity(),
						UserDataMeta.ScheduleTable.CONTENT_URI, PROJECTION, selection,
						selectionArgs, order);
				return cursorLoader;
			}
		};
		// initLoader reuses a live loader with this id if one exists, so a recreated view gets the
		// previous result instead of a fresh query.
		getLoaderManager().initLoader(SCHEDULE_LOADER_ID, null, mLoaderCallback);

		// get delete item resource
		deleteItem = new ActionItem(ID_DEL, getResources().getString(
				R.string.delete_call_log), getResources().getDrawable(
				R.drawable.list_not_select));
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		scheduleHelper = new ScheduleHelper(getActivity());
		View v = inflater.inflate(R.layout.fragment_schedule, null);
		// 顶部日历的父布局层；
		calendarLayout = (ViewGroup) v.findViewById(R.id.calender_layout);
		// 透明view;
		transparentTapView = v.findViewById(R.id.transparent_tap_view);
		// 下面包含本月所有日期的导航栏
		calendarFlipper = (ViewFlipper) v.findViewById(R.id.calendar_flipper);
		// 当前年份
		currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// 当前月份
		currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		// 当前天
		currentDay = Calendar.getInstance().get(Calendar.DATE);
		// 一个月的适配器
		calAdapter = new CalendarAdapter(getActivity(), currentYear,
				currentMonth);

		// gridView的设定
		gridView = buildGridView();
		gridView.setAdapter(calAdapter);

		// 放在viewFlipper中显示
		calendarFlipper.addView(gridView);

		Button month_next = (Button) v.findViewById(R.id.month_next);
		month_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Rolls over the year: December is 12, becomes 13, and is reset to 1 with
				// currentYear increased by one.
				currentMonth++;
				// 跳到下一年1月份
				if (currentMonth >= 13) {
					currentMonth = 1;
					currentYear++;
				}
				calAdapter = new CalendarAdapter(getActivity(), currentYear,
						currentMonth);
				gridView = buildGridView();
				gridView.setAdapter(calAdapter);
				setTopTextView();
				// The new grid becomes the flipper's second child; showNext animates to it and
				// removeViewAt(0) drops the old grid, leaving one child again.
				calendarFlipper.addView(gridView);
				calendarFlipper.setInAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.push_left_in));
				calendarFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.push_left_out));

				calendarFlipper.showNext();
				calendarFlipper.removeViewAt(0);
			}
		});
		/* 取得back月按钮门对象 */
		Button month_prev = (Button) v.findViewById(R.id.month_prev);
		month_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// January is 1, becomes 0, and is reset to 12 with currentYear decreased by one.
				currentMonth--;
				// 跳到上一年的12月份
				if (currentMonth <= 0) {
					currentMonth = 12;
					currentYear--;
				}
				calAdapter = new CalendarAdapter(getActivity(), currentYear,
						currentMonth);
				gridView = buildGridView();
				gridView.setAdapter(calAdapter);
				setTopTextView();
				calendarFlipper.addView(gridView);
				calendarFlipper.setInAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.push_right_in));
				calendarFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.push_right_out));
				// With two children at index 0, showPrevious wraps to the last index, 1, which is
				// the new grid, before the old one is removed.
				calendarFlipper.showPrevious();
				calendarFlipper.removeViewAt(0);
			}
		});

		Button btnToday = (Button) v.findViewById(R.id.btn_today);
		btnToday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Resets the shown month and currentDay but not selectionArgs, so the list keeps
				// showing the last tapped day.
				currentYear = Calendar.getInstance().get(Calendar.YEAR);
				currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
				currentDay = Calendar.getInstance().get(Calendar.DATE);
				calAdapter = new CalendarAdapter(getActivity(), currentYear,
						currentMonth);
				gridView = buildGridView();
				gridView.setAdapter(calAdapter);
				setTopTextView();
				calendarFlipper.addView(gridView);
				calendarFlipper.setInAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.push_left_in));
				calendarFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.push_left_out));

				calendarFlipper.showNext();
				calendarFlipper.removeViewAt(0);
			}
		});
		// 日历月份
		topTextView = (TextView) v.findViewById(R.id.toptext);

		// topTextView has to be looked up first, because setTopTextView writes into it.
		setTopTextView();
		// 日程列表界面
		scheduleListView = (ListView) v.findViewById(R.id.schedule_list);
		// A touch-driven scroll hides the calendar to give the list room.
		scheduleListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// A GONE overlay means the calendar is currently shown; this check keeps an
					// already hidden calendar from being animated again.
					if (transparentTapView.getVisibility() == View.GONE) {
						setCalendarShow(false);
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// The overlay only becomes visible once the calendar is hidden, so tapping it always
		// brings the calendar back.
		transparentTapView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCalendarShow(true);
			}
		});

		// get delete item resource
		deleteItem = new ActionItem(ID_DEL, getResources().getString(
				R.string.delete_call_log), getResources().getDrawable(
				R.drawable.list_not_select));
		scheduleListView.setOnItemLongClickListener(mItemLongClickListener);
		return v;
	}

	/**
	 * 设置日历的月份
	 */
	public void setTopTextView() {
		// Produces the shown year, the character 年, the shown month, the character 月, and a tab,
		// taken from the current calAdapter.
		StringBuffer stringBuilder = new StringBuffer();
		stringBuilder.append(calAdapter.getShowYear()).append("年")
				.append(calAdapter.getShowMonth()).append("月").append("\t");
		topTextView.setText(stringBuilder);
		topTextView.setTextColor(Color.BLACK);
		topTextView.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * 创建本月的日历
	 */
	@SuppressLint("ResourceAsColor")
	private GridView buildGridView() {
		// 填充gridView;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Raw display pixels: the column width is 46 except on a display of exactly 480 by 800,
		// where it is 69.
		int Width = display.getWidth();
		int Height = display.getHeight();
		GridView gridView = new GridView(getActivity());
		gridView.setNumColumns(7);
		gridView.setColumnWidth(46);
		if (Width == 480 && Height == 800) {
			gridView.setColumnWidth(69);
		}
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去除gridView默认选中效果
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setBackgroundResource(R.drawable.gridview_bk);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only cells from the adapter's start to end position belong to the shown month;
				// taps on padding cells outside that range are ignored.
				int startPosition = calAdapter.getStartPositon();
				int endPosition = calAdapter.getEndPosition();
				if (startPosition <= position && position <= endPosition) {
					// The clicked item's text is split at the first dot, and the part before it is
					// taken as the day number.
					String scheduleDay = calAdapter.getDateByClickItem(
							position).split("\\.")[0]; // 这一天的阳历
					String scheduleYear = calAdapter.getShowYear();
					String scheduleMonth = calAdapter.getShowMonth();
					// Column 0 is treated as Sunday: position 10 gives 10 % 7 = 3, so Wednesday.
					int weekday = position % 7;
					String week = "";
					schedulesByDate = scheduleHelper.getSchedulesByDate(
							Integer.parseInt(scheduleYear),
							Integer.parseInt(scheduleMonth),
							Integer.parseInt(scheduleDay));
					Log.i("schedulesByDate size: ", "" + schedulesByDate.size());

					switch (weekday) {
					case 0:
						week = getResources().getString(R.string.str_sunday);
						break;
					case 1:
						week = getResources().getString(R.string.str_monday);
						break;
					case 2:
						week = getResources().getString(R.string.str_tuesday);
						break;
					case 3:
						week = getResources().getString(R.string.str_wednesthday);
						break;
					case 4:
						week = getResources().getString(R.string.str_thursday);
						break;
					case 5:
						week = getResources().getString(R.string.str_friday);
						break;
					case 6:
						week = getResources().getString(R.string.str_saturday);
						break;
					}
					// Holds year, month, day and weekday name, in that order.
					selectDate = new ArrayList<String>();
					selectDate.add(scheduleYear);
					selectDate.add(scheduleMonth);
					selectDate.add(scheduleDay);
					selectDate.add(week);
					// Replaced before restartLoader so that the new onCreateLoader binds the
					// tapped date.
					selectionArgs = new String[] { scheduleYear, scheduleMonth,
							scheduleDay };
					mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

						@Override
						public void onLoaderReset(Loader<Cursor> loader) {
							if (mScheduleAdapter != null) {
								mScheduleAdapter.changeCursor(null);
							}
						}

						@Override
						public void onLoadFinished(Loader<Cursor> loader,
								Cursor data) {
							if (mScheduleAdapter != null) {
								mScheduleAdapter.changeCursor(data);
							}
						}

						@Override
						public Loader<Cursor> onCreateLoader(int id, Bundle args) {
							CursorLoader cursorLoader = new CursorLoader(
									getActivity(), UserDataMeta.ScheduleTable.CONTENT_URI,
									PROJECTION, selection, selectionArgs,
									order);
							return cursorLoader;
						}
					};
					// restartLoader drops the old loader and calls onCreateLoader again, so the
					// list reloads for the new selectionArgs.
					getLoaderManager().restartLoader(SCHEDULE_LOADER_ID, null,
							mLoaderCallback);
					Log.d(TAG, "SCHEDULE_LOADER_ID restart");
				}
			}
		});

		gridView.setLayoutParams(params);
		return gridView;
	}

	// 设置日历显示和隐藏的动画
	private void setCalendarShow(final boolean isShow) {

		// Hiding slides the calendar layout down by the flipper's height, and showing slides it
		// from there back to 0; setFillAfter keeps the end position after the 200 ms run.
		int offY = calendarFlipper.getHeight();
		TranslateAnimation translate = null;
		if (!isShow) {
			translate = new TranslateAnimation(0.0f, 0.0f, 0.0f, offY);
		} else {
			translate = new TranslateAnimation(0.0f, 0.0f, offY, 0.0f);
		}
		Log.d(TAG, "offY 1, 2: " + offY + "," + calendarLayout.getHeight());
		translate.setDuration(200);
		translate.setFillAfter(true);
		calendarLayout.startAnimation(translate);

		translate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// When showing, the flipper turns visible at the start so it can be seen sliding
				// in.
				if (isShow) {
					calendarFlipper.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After hiding, the flipper goes invisible and the overlay visible to catch a tap;
				// after showing, the overlay goes GONE, which re-enables hiding on scroll.
				if (!isShow) {
					calendarFlipper.setVisibility(View.INVISIBLE);
					transparentTapView.setVisibility(View.VISIBLE);
				} else {
					transparentTapView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters the remote listener; the adapter is then nulled so later loader callbacks
		// skip it.
		if (mScheduleManager != null) {
			try {
				mScheduleManager.removeListener(mScheduleListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mScheduleAdapter = null;
	}

	/**
	 * A Binder stub whose callbacks arrive off the main thread, which is why each one posts its UI
	 * work to the main looper.
	 */
	public class ScheduleListener extends IScheduleListener.Stub {

		@Override
		public void onScheduleChanged(String schedule_id, int actionType)
				throws RemoteException {
			// A null id reloads both the calendar and the list with no date check.
			if (schedule_id == null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						// Checked on the main thread just before use, because the view may be gone
						// when the post runs.
						if (calAdapter != null) {
							calAdapter.notifyDataSetChanged();
							getLoaderManager().getLoader(SCHEDULE_LOADER_ID)
									.forceLoad();
						}
					}
				});
			} else {
				// Converts the schedule's millisecond time to yyyy-MM-dd and parses its fields; a
				// month of "03" gives 3, which compares with the 1-based currentMonth.
				Schedule sch = scheduleHelper.getScheduleById(schedule_id);
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd",
						Locale.ENGLISH);
				String tmpString = df.format(new Date(sch.getTime()));
				final int year = Integer.valueOf(tmpString.split("-")[0]);
				final int month = Integer.valueOf(tmpString.split("-")[1]);
				Integer.valueOf(tmpString.split("-")[2]).intValue();
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						// currentYear and currentMonth track the month shown in the calendar, and
						// selectionArgs holds the date shown in the list, so changes in other
						// months cause no reload.
						if ((year == currentYear && month == currentMonth)
								|| (year == Integer.parseInt(selectionArgs[0])
								&& month == Integer.parseInt(selectionArgs[1]))) {
							if (calAdapter != null) {
								calAdapter.notifyDataSetChanged();
								getLoaderManager().getLoader(SCHEDULE_LOADER_ID)
										.forceLoad();
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ScheduleFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ScheduleFragment");
	}

	private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view,
				int position, long id) {
			Log.d(TAG, "schedulelist onItemLongClick");
			boolean result = true;
			Activity activity = getActivity();
			if (activity == null) {
				JeLog.w(TAG, "Activity is null...");
				result = false;
			} else {
				// ScheduleAdapter is cursor-backed (changeCursor), so the item is the loader's
				// Cursor moved to the pressed row.
				final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				if (cursor != null && !cursor.isClosed()) {
					// The id is read now, while the cursor is on this row, because the cursor can
					// move or be swapped before the user picks an action.
					final String scheduleId = cursor.getString(cursor
							.getColumnIndex("schedule_id"));

					QuickAction contactQuickAction = new QuickAction(
							getActivity(), 1);

					contactQuickAction.addActionItem(deleteItem);

					// setup the action item click listener
					contactQuickAction
							.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
								@Override
								public void onItemClick(QuickAction source,
										int pos, int actionId) {
									try {
										// Only the delete action is handled, and only while a
										// schedule manager is present.
										if (actionId == ID_DEL
												&& mScheduleManager != null) {
											mScheduleManager
													.delSchedule(scheduleId);
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							});

					contactQuickAction
							.setOnDismissListener(new PopupWindow.OnDismissListener() {
								@Override
								public void onDismiss() {
									view.setBackgroundResource(R.drawable.listview_whitetransparent_selector);
								}
							});

					contactQuickAction.show(view);
					// Highlights the row while the popup is open; the dismiss listener restores
					// the normal selector.
					view.setBackgroundResource(R.drawable.listview_selected_bg);
				}
			}
			// Returning true consumes the long press so no normal item click follows; false is
			// returned only when there is no activity.
			return result;
		}
	};

	/**
	 * Reports every key as not handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		return false;
	}

	TextView topTextView;
	ActionItem deleteItem;
	/**
	 * The same id is given to deleteItem and checked in the action click handler.
	 */
	private final static int ID_DEL = 1;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroys the day loader when the fragment itself is destroyed; onDestroyView only clears
		// the adapter.
		getLoaderManager().destroyLoader(SCHEDULE_LOADER_ID);
	}
}
