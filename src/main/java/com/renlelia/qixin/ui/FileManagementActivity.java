/*
 * Shows the offline file-transfer records kept for one chat peer and lets the user pick some to
 * forward or delete. onCreate binds to the core service, and the view setup and data loading wait
 * until the service connects. On connection, initOnService reads the peer id, asks the service to
 * fetch files on a background task and starts a CursorLoader. After that the action bar, views and
 * listeners are built. Each load result decides whether the list or the empty-state tips are
 * shown. The edit button toggles a selection mode and restarts the loader with a narrower filter.
 */
package com.renlelia.qixin.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.JeActivity;
import com.renlelia.qixin.R;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.UserDataMeta;
import com.renlelia.qixin.service.ArchiveMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.service.aidl.IOfflineTransferManager;
import com.renlelia.qixin.ui.adapter.FileManagementAdapter;
import com.renlelia.qixin.utils.AndroidVersion;
import com.renlelia.qixin.utils.PrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint's NewApi check is suppressed for the class; onResume guards its callOnClick call with a
 * version check.
 */
@SuppressLint("NewApi")
public class FileManagementActivity extends JeActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private final static String TAG = FileManagementActivity.class
			.getSimpleName();
	/**
	 * The same id is used by initLoader, restartLoader and destroyLoader, so they all act on one
	 * loader.
	 */
	private final static int FILE_EXCHANGE_LOADER_ID = 0x3131;

	/**
	 * The same column array goes to both the CursorLoader and the adapter, so the adapter's column
	 * list matches the cursor it gets.
	 */
	private static final String[] PROJECTION = { "_id",
			"oid", "fileid",
			"filename", "filepath",
			"fileaddr", "filesize",
			"progress", "timestamp",
			"status", "islocal",
			"iserror", "transfer_size",
			"download_url", "peer",
			"senderId", "senderName",
			"direction" };

	/**
	 * This is an explicit component intent, so it binds only to CoreService in the com.renlelia.qixin
	 * package.
	 */
	private static final Intent CORE_SERVICE_INTENT = new Intent();

	static {
		CORE_SERVICE_INTENT.setComponent(new ComponentName("com.renlelia.qixin",
				"com.renlelia.qixin.CoreService"));
	}

	private TextView mChineseName;

	private TextView mEngName;

	private TextView mTitleText;

	private TextView mSubject;

	private TextView mFileEdit;

	private ListView mFileListView;

	private FileManagementAdapter mFileListAdapter;

	private LinearLayout mFileForward, mFileDelete;

	private ImageView mFileForwardIcon, mFileDeleteIcon;

	private ImageView mFileNullTips;

	private TextView mFileNullText;

	private RelativeLayout mFileOperatorLayout;

	private ICoreService mCoreService;

	private IOfflineTransfer mOfflineTransfer;

	private IOfflineTransferManager mOfflineTransferManager;

	/**
	 * Toggled by the edit button; it picks the loader's selection and stops the empty-state layout
	 * from showing while editing.
	 */
	private boolean isInEdit = false;
	/**
	 * Read from the launching intent and replaced by "" when missing, so it is never null once the
	 * loader queries with it.
	 */
	private String mParticipant;

	private Cursor mCursor;
	private View headView;
	/**
	 * Set by forwardMessage and read once in onResume to turn edit mode off after the user comes
	 * back from forwarding.
	 */
	private boolean isBackToFile = false;
	private final ServiceConnection mServConn = new MyServiceConnection();
	/**
	 * Holds the result of bindService, so onDestroy unbinds only after a successful bind.
	 */
	private boolean mBinded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout is set here; views are looked up later in onServiceConnected, once the
		// service is bound.
		setContentView(R.layout.activity_file_management);
		// The bind flags are passed as a raw int rather than a named constant.
		mBinded = bindService(CORE_SERVICE_INTENT, mServConn,
				128);
	}

	@Override
	protected void initActionBar() {
		View headView = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout7, null);
		mChineseName = (TextView) headView.findViewById(R.id.ch_name);
		mEngName = (TextView) headView.findViewById(R.id.eng_name);
		mTitleText = (TextView) headView.findViewById(R.id.participant_status);
		mSubject = (TextView) headView.findViewById(R.id.group_name);
		mFileEdit = (TextView) headView.findViewById(R.id.file_edit);

		mChineseName.setText(R.string.title_files_exchange);

		mEngName.setVisibility(View.GONE);
		mTitleText.setVisibility(View.GONE);

		headView.findViewById(R.id.tab_back).setOnClickListener(this);
		mFileEdit.setVisibility(View.VISIBLE);

		mFileEdit.setOnClickListener(this);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(headView);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		enforceCustomViewMatchActionbar(headView);

	}

	@Override
	protected void initViews() {
		mFileListView = (ListView) getViewById(R.id.file_exchange_list);
		mFileOperatorLayout = (RelativeLayout) getViewById(R.id.file_operator_layout);
		mFileForward = (LinearLayout) getViewById(R.id.file_forward);
		mFileDelete = (LinearLayout) getViewById(R.id.file_delete);
		mFileForwardIcon = (ImageView) getViewById(R.id.file_forward_icon);
		mFileDeleteIcon = (ImageView) getViewById(R.id.file_delete_icon);
		mFileNullTips = (ImageView) getViewById(R.id.file_null_tips);
		mFileNullText = (TextView) getViewById(R.id.file_null_text);
		mFileForward.setEnabled(false);
		mFileDelete.setEnabled(false);
	}

	@Override
	protected void setListeners() {
		mFileForward.setOnClickListener(this);
		mFileDelete.setOnClickListener(this);
	}

	public void setFileOperatorEnable(boolean isenable) {
		mFileForward.setEnabled(isenable);
		mFileForwardIcon
				.setImageResource(isenable ? R.drawable.btn_resend_n
						: R.drawable.btn_resend_d);
	}

	public void setDeleteBtnEnable(boolean isenable) {
		mFileDelete.setEnabled(isenable);
		mFileDeleteIcon.setImageResource(isenable ? R.drawable.btn_del_n
				: R.drawable.btn_del_d);
	}

	@Override
	protected void initOnService() {
		// Needs mCoreService to be set, so it is called only from onServiceConnected.
		mParticipant = getIntent().getStringExtra("participant");

		if (TextUtils.isEmpty(mParticipant)) {
			mParticipant = "";
		}

		// If the binder call fails, both transfer fields stay null and the fetch and loader still
		// start.
		try {
			mOfflineTransferManager = mCoreService.getOfflineTransferManager();
			mOfflineTransfer = mOfflineTransferManager
					.getTransfer(mParticipant);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// The last offline-receive stamp saved in preferences tells the background fetch where to
		// start.
		String lastRecvMsgTime = PrefUtils
				.getLastRevOfflineStampFromPreferece(this);

		new GetOfflineFilesTask(lastRecvMsgTime).execute();

		getSupportLoaderManager().initLoader(FILE_EXCHANGE_LOADER_ID, null,
				this);

	}

	/**
	 * Fetches the transfer for mParticipant again through the manager instead of using the cached
	 * mOfflineTransfer.
	 */
	public void refuseofflineFile(OfflineFile offlineFile) {
		try {
			mCoreService.getOfflineTransferManager()
					.getTransfer(mParticipant).refuseOffineFile(offlineFile);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isBackToFile) {
			isBackToFile = false;
			// callOnClick is used from API 15 onward; older versions fall back to performClick,
			// which also plays the click sound.
			if (AndroidVersion.isIceCreamSandwichMr1OrHigher()) {
				mFileEdit.callOnClick();
			} else {
				mFileEdit.performClick();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding is tied to mBinded so a failed bind is never unbound.
		if (mBinded) {
			unbindService(mServConn);
			mBinded = false;
		}
		getSupportLoaderManager().destroyLoader(FILE_EXCHANGE_LOADER_ID);

	}

	/**
	 * Runs the server fetch off the main thread because it makes several binder calls; it returns
	 * null and onPostExecute does nothing, so no result comes back to the UI from here.
	 */
	private class GetOfflineFilesTask extends AsyncTask<Void, Void, Integer> {

		private String lastTimeStamp;

		public GetOfflineFilesTask(String lastTimeStamp) {
			this.lastTimeStamp = lastTimeStamp;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			try {
				// Nothing is fetched while the connection is down.
				if (mCoreService.getXmppConnection().isConnected()) {
					// Ids containing "jeconference" use getSharedOwnFiles, with the timestamp
					// before the peer. Others use getOfflineFiles, with the peer before the
					// timestamp, so the argument order differs between the two calls.
					if (mParticipant.contains("jeconference")) {
						mCoreService.getOfflineTransferManager()
								.getSharedOwnFiles(
										mCoreService.getSessionManager(),
										this.lastTimeStamp, mParticipant, 2);
					} else {
						// The returned flag is not used.
						PrefUtils
								.getFirstFetchMsgFlag(FileManagementActivity.this);
						mCoreService.getOfflineTransferManager()
								.getOfflineFiles(
										mCoreService.getSessionManager(),
										mParticipant, this.lastTimeStamp, 2);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

		}
	}

	private final class MyServiceConnection implements ServiceConnection {

		public MyServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mCoreService = ICoreService.Stub.asInterface(service);

			try {
				// If the service has not started, the user goes to WelcomeActivity and this
				// activity finishes before any init runs. A RemoteException here is logged and
				// init goes ahead.
				if (!mCoreService.isStarted()) {
					startActivity(new Intent(FileManagementActivity.this,
							WelcomeActivity.class));
					finish();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			// initOnService runs first and starts the loader. The views the loader callback
			// touches are looked up right after, in the same main-thread callback.
			initOnService();
			initActionBar();
			initViews();
			setListeners();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_back:
			MobclickAgent.onEvent(FileManagementActivity.this,
					"tab_back_FileExchange");
			finish();
			break;
		case R.id.file_edit:

			// The mode comes from the button's current text: "edit" means entering edit mode, any
			// other text means leaving it.
			if (mFileEdit.getText().equals(
					getResources().getString(R.string.edit))) {
				mFileOperatorLayout.setVisibility(View.VISIBLE);
				mFileEdit.setText(getResources().getString(R.string.cancel));
				mFileListAdapter.setCheckBoxVisiable(true);
				isInEdit = true;
			} else {
				mFileOperatorLayout.setVisibility(View.GONE);
				mFileEdit.setText(getResources().getString(R.string.edit));
				mFileListAdapter.setCheckBoxVisiable(false);
				isInEdit = false;
			}
			// Restarting the loader with the flag makes onCreateLoader switch between the full and
			// the filtered selection.
			Bundle bundle = new Bundle();
			bundle.putBoolean("isInEdit", isInEdit);
			getSupportLoaderManager().restartLoader(FILE_EXCHANGE_LOADER_ID,
					bundle, this);
			// Any selection is dropped on every toggle, so selections never carry over from one
			// mode to the other.
			mFileListAdapter.clearOfflineFileOids();
			mFileListAdapter.notifyDataSetChanged();
			break;

		case R.id.file_forward:
			ArrayList<OfflineFile> fileForwardList = new ArrayList<OfflineFile>();
			// Each selected oid is resolved to its OfflineFile row through the helper before the
			// list is handed on.
			for (String offlineFileOid : mFileListAdapter.getFileOids()) {
				fileForwardList.add(OfflineFileHelper.getHelperInstance(this)
						.getOfflineFileById(offlineFileOid));
			}
			forwardMessage(fileForwardList, 8);
			mFileListAdapter.clearOfflineFileOids();
			mFileListAdapter.notifyDataSetChanged();
			setFileOperatorEnable(false);
			setDeleteBtnEnable(false);
			break;
		case R.id.file_delete:
			// Local rows are deleted for each selection inside the loop. The archive deletions are
			// sent to the service in a single batch after it.
			List<ArchiveMessage> archiveMessageList = new ArrayList<ArchiveMessage>();
			for (String offlineFileOid : mFileListAdapter.getFileOids()) {
				ArchiveMessage archiveMessage = new ArchiveMessage();
				// Only the message records are removed; the downloaded file on disk is kept.
				archiveMessage.setDelLocalFile(false);
				archiveMessage.setWith(mParticipant);
				// Both branches set the id the same way and differ only in the archive type. Note
				// this check uses "@jeconference", while the fetch task checks "jeconference".
				if (mParticipant.contains("@jeconference")) {
					archiveMessage.setId(OfflineFileHelper.getHelperInstance(
							this).getFileidById(offlineFileOid));
					archiveMessage
							.setType("chatRoomSharedFile");
				} else {
					archiveMessage.setId(OfflineFileHelper.getHelperInstance(
							this).getFileidById(offlineFileOid));
					archiveMessage.setType("offlineFile");
				}
				OfflineFileHelper.getHelperInstance(this).delMessageById(
						offlineFileOid);

				BaseMessageHelper.getHelperInstance(this).delMessagesByMessageId(
						offlineFileOid, mParticipant);
				archiveMessageList.add(archiveMessage);
			}

			mFileListAdapter.clearOfflineFileOids();
			mFileListAdapter.notifyDataSetChanged();
			setFileOperatorEnable(false);
			setDeleteBtnEnable(false);

			// This runs after the local deletes, so if the remote call fails the local rows stay
			// deleted.
			try {
				mCoreService.getRichMessageManager().delSingleArchiveMessageList(archiveMessageList);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			break;
		default:
			break;
		}
	}

	public void forwardMessage(ArrayList<OfflineFile> selectOfflineFiles,
			int forwardType) {

		// A type of -1 returns without opening the forward screen; this screen passes 8.
		if (forwardType == -1) {
			return;
		}

		Intent intent = new Intent(this, ForwardMemberActivity.class);
		intent.putExtra("ignore_jid", mParticipant);
		intent.putExtra("forward_type", forwardType);
		intent.putParcelableArrayListExtra("forward_offlines",
				selectOfflineFiles);
		startActivity(intent);
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		// The flag is set only after the forward screen has been started, so onResume acts on it
		// when the user returns.
		isBackToFile = true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Outside edit mode every row for the peer is listed, newest timestamp first.
		String selection = "peer=?";
		if (args != null && args.getBoolean("isInEdit")) {
			// In edit mode, rows with the listed status codes are left out, so they cannot be
			// selected.
			selection = "peer=? and status != 3 and status !=5 and status != 6 and status != 7 and status != 9 and status != 10";
		}
		String[] selectionArgs = { mParticipant };
		String sortOrder = "timestamp DESC";

		CursorLoader curLoader = new CursorLoader(this,
				UserDataMeta.OfflineFilesTable.CONTENT_URI, PROJECTION, selection,
				selectionArgs, sortOrder);

		return curLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		mCursor = cursor;

		// The empty state is shown only outside edit mode. An empty filtered list in edit mode
		// keeps the edit button visible so the user can cancel.
		if (mCursor.getCount() <= 0 && !isInEdit) {
			mFileEdit.setVisibility(View.GONE);
			mFileListView.setVisibility(View.GONE);
			mFileOperatorLayout.setVisibility(View.GONE);
			mFileNullTips.setVisibility(View.VISIBLE);
			mFileNullText.setVisibility(View.VISIBLE);
		} else {
			mFileEdit.setVisibility(View.VISIBLE);
			mFileListView.setVisibility(View.VISIBLE);
			mFileNullTips.setVisibility(View.GONE);
			mFileNullText.setVisibility(View.GONE);
		}

		// The adapter is made once, on the first load; later loads only swap in the new cursor.
		if (mFileListAdapter == null) {
			mFileListAdapter = new FileManagementAdapter(this, mCursor,
					PROJECTION, mParticipant, mCoreService);
			mFileListView.setAdapter(mFileListAdapter);
			mFileListView.setSelection(0);
		}
		mFileListAdapter.swapCursor(mCursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter is still null if the loader resets before any load has finished.
		if (mFileListAdapter != null) {
			mFileListAdapter.swapCursor(null);
		}
	}
}
