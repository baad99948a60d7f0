/*
 * Shows the schedules stored for one chosen day and lets the user open, add or delete them.
 * onCreate reads the day from the launching intent and binds to the core service. Only when that
 * connection arrives does onServiceConnected fetch the remote managers and call initView. initView
 * wires the list and starts a CursorLoader filtered to that day. Item clicks open a detail screen,
 * and a long press offers a delete action routed through the core service's schedule manager.
 */
package com.renlelia.qixin.schedule.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.ScheduleManager;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IScheduleManager;
import com.renlelia.qixin.service.aidl.IXmppConnection;
import com.renlelia.qixin.ui.widget.ActionItem;
import com.renlelia.qixin.ui.widget.QuickAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScheduleListActivity extends FragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ListView scheduleListView;

	private ScheduleAdapter mScheduleAdapter;

	private Button add, quit;
	private TextView today;
	/**
	 * Key of the schedule loader; the same number is passed to initLoader in initView and to
	 * destroyLoader in onDestroy.
	 */
	private final static int SCHEDULE_LOADER_ID = 53680;
	/**
	 * Columns the loader requests; the click handlers look up schedule_id by column name, so it
	 * must stay in this list.
	 */
	private final String[] PROJECTION = { "_id",
			"schedule_id", "schedule_content",
			"schedule_operator", "schedule_receivers",
			"schedule_time", "alarm_yes",
			"alarm_ring",
			"alarm_vibrate",
			"alarm_time" };

	private IXmppConnection mXmppConnection;
	private ICoreService mCoreService;
	/**
	 * Explicit component, so the bind names the core service class directly instead of resolving
	 * through intent filters.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();
	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}
	/**
	 * Matches rows whose schedule_year, schedule_month and schedule_day equal the three
	 * selectionArgs in that order; onCreate fills the arguments before the loader can be created.
	 */
	String selection = "schedule_year=?" + " and " + "schedule_month"
			+ "=?" + " and " + "schedule_day" + "=?";
	String[] selectionArgs = null;

	private IScheduleManager mScheduleManager;

	/**
	 * Date strings received from the caller, forwarded unchanged to the add screen.
	 */
	private ArrayList<String> selectDate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.schedule_list);
		Intent intent = getIntent();
		// The extra must hold at least four strings in the order year, month, day, week; a missing
		// extra or a shorter list throws here, before the bind.
		selectDate = intent.getStringArrayListExtra("selectDate");
		
		String year = selectDate.get(0); 
		
		String month = selectDate.get(1);
		String index_date = selectDate.get(2);
		String week = selectDate.get(3);
		selectionArgs = new String[] { year, month, index_date };
		// Without BIND_AUTO_CREATE the connection only arrives if the core service is already
		// running; until then initView has not run and the screen shows just the inflated layout.
		mBinded = bindService(CORE_SERVICE_INTENT, mServiceConnection,
				Context.BIND_ADJUST_WITH_ACTIVITY);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only if bindService reported success, because unbinding a connection that was
		// never bound throws IllegalArgumentException.
		if (mBinded) {
			unbindService(mServiceConnection);
			mBinded = false;
		}
		getLoaderManager().destroyLoader(SCHEDULE_LOADER_ID);
		mScheduleAdapter = null;
	}

	/**
	 * Runs from onServiceConnected, so mScheduleManager is already set when the adapter is built
	 * and the loader starts only once the service is reachable.
	 */
	private void initView() {
		add = (Button) findViewById(R.id.btn_add);
		quit = (Button) findViewById(R.id.btn_back);
		today = (TextView) findViewById(R.id.todayDate);
		scheduleListView = (ListView) findViewById(R.id.schedulelist);

		// Shows currentDate, which is the device date when the activity object was built, not the
		// selected day.
		today.setText(currentDate);

		quit.setOnClickListener(this);
		add.setOnClickListener(this);
		mScheduleAdapter = new ScheduleAdapter(this, mScheduleManager);
		scheduleListView.setAdapter(mScheduleAdapter);
		scheduleListView.setOnItemClickListener(this);
		scheduleListView.setOnItemLongClickListener(this);
		
		getSupportLoaderManager().initLoader(SCHEDULE_LOADER_ID, null,
				mLoaderCallback);
		// Built once here and shared by every QuickAction created on long press.
		deleteItem = new ActionItem(ID_DEL,
				getResources().getString(R.string.delete_schedule), 
				getResources().getDrawable(R.drawable.list_not_select));
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add:
			Intent intent_add = new Intent(this, ScheduleAddActivity.class);
			intent_add.putStringArrayListExtra("selectDate", selectDate);
			startActivity(intent_add);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row item is read as a Cursor; its schedule_id is passed to the detail screen under
		// the extra key scheduleId.
		final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		if (cursor != null && !cursor.isClosed()) {
			String schedule_id = cursor.getString(cursor
					.getColumnIndex("schedule_id"));
			Intent intent = new Intent();
			intent.putExtra("scheduleId", schedule_id);
			intent.setClass(this, ScheduleInfoActivity.class);
			startActivity(intent);
		}
	}
	
	ActionItem deleteItem;
	
	private static final int ID_DEL = 1;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view,
			int position, long id) {

		final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		if (cursor != null && !cursor.isClosed()) {
			if (cursor != null && !cursor.isClosed()) {
				final String schedule_id = cursor.getString(cursor.getColumnIndex("schedule_id"));
				// A new popup is built for each long press, holding only the shared delete item.
				final QuickAction deleteAction = new QuickAction(this, 1);
				deleteAction.addActionItem(deleteItem);

				deleteAction
						.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

							@Override
							public void onItemClick(QuickAction source, int pos,
									int actionId) {
								if (actionId == ID_DEL) {
									try {
										// Fetches the manager from the core service at click time
										// instead of reusing the field set on connect; a null
										// manager skips the delete.
										ScheduleManager mScheduleManager = (ScheduleManager) mCoreService.getScheduleManager();
										if(mScheduleManager != null){
											mScheduleManager.delSchedule(schedule_id);
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
						});
				deleteAction.show(view);
				// Marks the pressed row with the selected background while the popup is shown.
				view.setBackgroundResource(R.drawable.listview_selected_bg);
			}

		}
		// Returns true, so the long press is reported as consumed.
		return true;
	}

	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's cursor when the loader's data becomes invalid.
			mScheduleAdapter.changeCursor(null);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Every finished load, including reloads, replaces the adapter's cursor.
			mScheduleAdapter.changeCursor(data);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Queries with the day filter built in onCreate and no sort order, so rows come in
			// whatever order the provider returns.
			return new CursorLoader(ScheduleListActivity.this,
					UserDataMeta.ScheduleTable.CONTENT_URI, PROJECTION, selection,
					selectionArgs, null);
		}
	};

	private final ServiceConnection mServiceConnection = new MyServiceConnection();
	private boolean mBinded = false;

	private final class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			 // Both remote managers are fetched before initView, because the adapter is built with
			 // the schedule manager.
			 mCoreService = ICoreService.Stub
					.asInterface(service);
			try {

				mXmppConnection = mCoreService.getXmppConnection();

				mScheduleManager = mCoreService.getScheduleManager();

				initView();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Nothing is cleared on disconnect, so mCoreService and the managers keep their old
		 * references.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	/**
	 * Formatted once when the activity object is built. The pattern gives a four-digit year, then
	 * a two-digit month and day, each followed by its Chinese date character.
	 */
	Date date = new Date();
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
	String currentDate = sdf.format(date);

}
