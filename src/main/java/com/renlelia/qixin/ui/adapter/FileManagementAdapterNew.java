/*
 * Shows a conversation's file transfers in an expandable list, with one group per day and one
 * child row per file. Group rows come from the cursor given to the constructor. Each group's
 * children load asynchronously through the activity's loader manager, keyed by the day's digits,
 * and each key's group position is kept in a map the activity can read. Every child row is rebuilt
 * from its cursor row into an OfflineFile, and its button, progress bar and check box are set by
 * the file's isLocal flag and status. Taps either open the file, call the remote transfer object
 * directly, or show a confirm dialog whose answer MessageConfirm carries out.
 */
package com.renlelia.qixin.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.ui.FileManagementActivity;
import com.renlelia.qixin.ui.dialog.MessageConfirmDialog;
import com.renlelia.qixin.ui.widget.NumberProgressBar;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DateUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds state shared by all rows. Selection mode and the default tick apply to every row bound
 * after they change. The ticked files and the newest bound timestamp build up across binds for the
 * life of the adapter.
 */
@SuppressLint("ResourceAsColor")
public class FileManagementAdapterNew extends CursorTreeAdapter {

	private static final String TAG = FileManagementAdapterNew.class
			.getSimpleName();
	/**
	 * Scratch holders reassigned by each new and bind call, so they only point at the row most
	 * recently created or bound.
	 */
	private ChildViewHolder childHolder;
	private GroupViewHolder groupHolder;
	/**
	 * Serves as the inflation context and the loader callback host, and receives the calls that
	 * enable forwarding controls and refuse files.
	 */
	private FileManagementActivity mContext;

	/**
	 * Peer whose transfer object is fetched in the constructor; it is also checked for a
	 * jeconference marker before a send is resumed.
	 */
	private String mParticipant;
	/**
	 * Remote transfer object for the participant; it is left unassigned when fetching it throws a
	 * RemoteException in the constructor.
	 */
	private IOfflineTransfer mOfflineTransfer;
	private ICoreService mCoreService;
	/**
	 * Maps each child loader ID, which is the group's day with its slashes removed, to that
	 * group's position in the group cursor.
	 */
	private SparseArray<Integer> mGroupMap;

	/**
	 * Parses stored timestamps that carry milliseconds, and formats the newest bound timestamp in
	 * getLastTimeStamp.
	 */
	private DateFormat mMilliSecondFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);

	/**
	 * Parses stored timestamps that DateUtils.isSecondTime accepts as second precision.
	 */
	private DateFormat mSecondFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
	private DateFormat mMonthFormat = new SimpleDateFormat("yyyy/MM/dd",
			Locale.ENGLISH);
	private ExpandableListView mFileListView;
	/**
	 * Loader IDs in request order; a group whose children are requested again appends its ID
	 * again.
	 */
	private List<Integer> mChildLoaderIdList = new ArrayList<Integer>();

	/**
	 * Files ticked in selection mode. Each tick adds the row's file and each untick removes it
	 * with List.remove.
	 */
	private ArrayList<OfflineFile> mForwardFiles; // 转发的文件列表

	/**
	 * When true, rows show the check box in place of the operation button, and the progress bar is
	 * hidden for the statuses that would otherwise show it.
	 */
	private boolean isCheckVisiable = false; // 显示复选框
	/**
	 * Tick state applied to every row at its next bind.
	 */
	private boolean isChecked = false;// 复选框是否打钩

	/**
	 * File with the latest timestamp seen by bindView; null until the first child row is bound.
	 */
	private OfflineFile mLastOfflineFile = null;
	/**
	 * Reads the stored file state, so dialog actions act on the status at tap time rather than the
	 * bound snapshot.
	 */
	private OfflineFileHelper mOfflineFileHelper;

	/**
	 * Returns the field itself, so callers see entries added later by getChildrenCursor.
	 */
	public SparseArray<Integer> getGroupMap() {
		return mGroupMap;
	}

	/**
	 * Fetches the per-participant transfer object at once, so coreService must already be usable
	 * here; a RemoteException is only printed.
	 */
	public FileManagementAdapterNew(FileManagementActivity context,
			Cursor cursor, String participant, ICoreService coreService) {

		super(cursor, context);

		mContext = context;
		mParticipant = participant;
		mCoreService = coreService;
		try {
			mOfflineTransfer = mCoreService.getOfflineTransferManager()
					.getTransfer(mParticipant);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mGroupMap = new SparseArray<Integer>();
		mForwardFiles = new ArrayList<OfflineFile>();
		mOfflineFileHelper = new OfflineFileHelper(mContext);
	}

	/**
	 * Takes effect on rows bound afterwards; rows already on screen keep their old state until the
	 * list rebinds them.
	 */
	public void setCheckBoxVisiable(boolean visiable) {
		this.isCheckVisiable = visiable;
	}

	/**
	 * Because each bind detaches the check box listener before calling setChecked, changing this
	 * value does not by itself add anything to, or remove anything from, the forward list.
	 */
	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public ArrayList<OfflineFile> getOfflineFiles() {
		return mForwardFiles;
	}

	public List<Integer> getChildLoaderIdList() {
		return mChildLoaderIdList;
	}

	/**
	 * Reads the holder that newChildView stored as the tag and fills it from the current child
	 * cursor row.
	 */
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {

		Log.i(TAG, "------bindChildView");
		childHolder = (ChildViewHolder) view.getTag();
		bindView(childHolder, cursor);

	}

	/**
	 * Builds the label by swapping each slash in the d column for the localized month string and
	 * appending the day string, so a value A/B becomes A, month, B, day.
	 */
	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {

		Log.i(TAG, "------bindGroupView");
		groupHolder = (GroupViewHolder) view.getTag();
		String date = cursor.getString(cursor.getColumnIndex("d"));
		groupHolder.chat_msg_date.setText(date.replace("/", context
				.getResources().getString(R.string.month))
				+ context.getResources().getString(R.string.day));

	}

	/**
	 * Starts or restarts this group's loader and returns null, which tells CursorTreeAdapter that
	 * the children arrive later. The loaded cursor then has to be handed to setChildrenCursor with
	 * the group position, which is why the position is stored in mGroupMap under the loader ID.
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		Log.i(TAG, "------getChildrenCursor");
		String date = groupCursor.getString(groupCursor.getColumnIndex("d"));
		// Stripping the slashes should leave only digits. Any other non-digit character, or a
		// number beyond int range, makes Integer.parseInt throw NumberFormatException.
		date = date.replace("/", "");
		int newLoalID = Integer.parseInt(date);
		int groupPos = groupCursor.getPosition();
		mChildLoaderIdList.add(newLoalID);
		mGroupMap.put(newLoalID, groupPos);
		Loader<Cursor> loader = mContext.getSupportLoaderManager().getLoader(
				newLoalID);
		// An existing loader that is not reset is restarted so its query runs again; a missing or
		// reset one is created with the activity as its callbacks.
		if (loader != null && !loader.isReset()) {
			mContext.getSupportLoaderManager().restartLoader(newLoalID, null,
					mContext);
		} else {
			mContext.getSupportLoaderManager().initLoader(newLoalID, null,
					mContext);
		}

		return null;
	}

	/**
	 * Inflates the row without a parent and caches every view lookup in a holder stored as the
	 * tag, so later binds skip findViewById.
	 */
	@Override
	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {

		Log.i(TAG, "------newChildView");
		childHolder = new ChildViewHolder();
		View childView = LayoutInflater.from(mContext).inflate(
				R.layout.file_management_child_item, null);
		childHolder.custom_progress = (NumberProgressBar) childView
				.findViewById(R.id.custom_progress);
		childHolder.file_name = (TextView) childView
				.findViewById(R.id.file_name);
		childHolder.file_icon = (ImageView) childView
				.findViewById(R.id.file_icon);
		childHolder.transfer_size = (TextView) childView
				.findViewById(R.id.transfer_size);
		childHolder.transfer_name = (TextView) childView
				.findViewById(R.id.transfer_name);
		childHolder.transfer_date = (TextView) childView
				.findViewById(R.id.transfer_date);

		// 操作按钮和复选框设置
		childHolder.fileCheckBox = (CheckBox) childView
				.findViewById(R.id.file_checkBox);
		childHolder.fileOperationBtn = (Button) childView
				.findViewById(R.id.file_operation_button);
		childHolder.balloon = (RelativeLayout) childView
				.findViewById(R.id.balloon);
		childView.setTag(childHolder);
		return childView;
	}

	/**
	 * Same holder pattern as newChildView, applied to the day header row.
	 */
	@Override
	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {

		Log.i(TAG, "------newGroupView");
		groupHolder = new GroupViewHolder();
		View groupView = LayoutInflater.from(mContext).inflate(
				R.layout.file_management_group_item, null);
		groupHolder.fileTimeStampLayout = (LinearLayout) groupView
				.findViewById(R.id.file_timestamp_layout);
		groupHolder.chat_msg_date = (TextView) groupView
				.findViewById(R.id.chat_msg_date);

		groupView.setTag(groupHolder);
		return groupView;
	}

	/**
	 * Builds the file from the cursor and passes it to both builders. Each builder does nothing
	 * unless the isLocal flag matches its side, so exactly one of them fills the row. The file
	 * with the largest timestamp in milliseconds is then kept as mLastOfflineFile.
	 */
	public void bindView(ChildViewHolder childHolder, Cursor cursor) {

		OfflineFile file = newOfflineFile(cursor);
		buildRecvFiles(childHolder, file);
		buildSendFiles(childHolder, file);
		if (mLastOfflineFile == null) {
			mLastOfflineFile = file;
		} else if (mLastOfflineFile.getTimeStamp().getTime() < file
				.getTimeStamp().getTime()) {
			mLastOfflineFile = file;
		}
	}

	/**
	 * Fills a row for a file whose isLocal is false: shared fields first, then check box wiring,
	 * then the progress bar and button for its status. For statuses not listed, the button keeps
	 * the text and click listener the recycled view already had.
	 */
	private void buildRecvFiles(final ChildViewHolder childHolder,
			final OfflineFile fileRecv) {

		if (!fileRecv.isLocal()) {
			childHolder.file_name.setText(fileRecv.getFilename());
			childHolder.file_icon.setImageResource(FileManageUtil
					.matchFileIconID(mContext, fileRecv.getFilename()));

			// Progress is stored as a fraction; 0.456 becomes 45 because the cast truncates.
			int progress = (int) (fileRecv.getProgress() * 100);
			final long size1 = fileRecv.getFilesize();
			// Bytes done so far; for example, 0.5 of 2048 gives 1024.
			long size2 = (long) (fileRecv.getProgress() * size1);
			String s = FileManageUtil.convertSize(size2) + "/"
					+ FileManageUtil.convertSize(size1);

			childHolder.transfer_size.setText(FileManageUtil
					.convertSize(size1));
			childHolder.transfer_name.setText(TextUtils.isEmpty(fileRecv
					.getSenderName()) ? "" : fileRecv.getSenderName());
			childHolder.transfer_date.setText(DateUtils
					.getFriendlyTimeStampByDate(mContext,
							fileRecv.getTimeStamp()));
			childHolder.custom_progress
					.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
			childHolder.custom_progress.setProgress(progress);
			childHolder.file_icon.setVisibility(View.VISIBLE);
			// The file is stored as the tag so that click handlers can read it back from the
			// clicked view.
			childHolder.fileOperationBtn.setTag(fileRecv);
			childHolder.fileCheckBox.setTag(fileRecv);

			if (isCheckVisiable) {
				childHolder.fileCheckBox.setVisibility(View.VISIBLE);
				childHolder.fileOperationBtn.setVisibility(View.GONE);
			} else {
				childHolder.fileCheckBox.setVisibility(View.GONE);
				childHolder.fileOperationBtn.setVisibility(View.VISIBLE);
			}

			// Detaching first matters: otherwise setChecked on a recycled row would fire the
			// previous row's listener and add or remove the wrong file.
			childHolder.fileCheckBox.setOnCheckedChangeListener(null);
			childHolder.fileCheckBox.setChecked(isChecked);
			childHolder.fileCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// Enables the activity's file operations while at least one file is
							// ticked, and disables them once the list is empty.
							if (isChecked) {
								mForwardFiles.add(fileRecv);
							} else {
								mForwardFiles.remove(fileRecv);
							}
							if (mForwardFiles.size() == 0) {
								mContext.setFileOperatorEnable(false);
							} else {
								mContext.setFileOperatorEnable(true);
							}
						}
					});

			// Re-enabled on every bind because statuses 5 and 7 disable it, and that state would
			// otherwise carry over to a recycled view.
			childHolder.fileOperationBtn.setEnabled(true);
			switch (fileRecv.getStatus()) {
			// Status 1 hides the progress bar; the button opens a confirm dialog about receiving
			// the file.
			case 1:
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.fileOperationBtn.setText(R.string.file_down);
				childHolder.fileOperationBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

								OfflineFile fileRecv = (OfflineFile) arg0
										.getTag();
								MessageConfirmDialog dialog = new MessageConfirmDialog(
										mContext, fileRecv);
								String title = mContext.getResources()
										.getString(R.string.tip);
								String msg = mContext.getResources().getString(
										R.string.choose_handle_file);

								dialog.setTitle(title);
								dialog.setTip(msg);
								// Peers containing @jeconference get no accept or refuse labels
								// and the handle_shared type, which MessageConfirm ignores on
								// cancel.
								if (!fileRecv.getPeer()
										.contains("@jeconference")) {
									dialog.setButtonYes(mContext
											.getResources().getString(
													R.string.accept));
									dialog.setButtonNo(mContext.getResources()
											.getString(R.string.refuse));
								}
								dialog.setType(fileRecv.getPeer().contains(
										"@jeconference") ? "handle_shared"
										: "handle_offline");
								dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
								dialog.show();

							}
						});
				break;
			// Status 3 shows progress outside selection mode; the button pauses the transfer by
			// its bid.
			case 3:
				childHolder.custom_progress
						.setVisibility(isCheckVisiable ? View.GONE
								: View.VISIBLE);
				childHolder.transfer_size.setText(FileManageUtil
						.convertSize(size1));
				childHolder.fileOperationBtn.setText(R.string.pause);
				childHolder.fileOperationBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

								OfflineFile fileRecv = (OfflineFile) arg0
										.getTag();
								// The pause call runs only while the button still shows the pause
								// text.
								if (childHolder.fileOperationBtn.getText()
										.equals(
												arg0.getContext()
														.getResources()
														.getString(R.string.pause))) {
									try {
										mOfflineTransfer.pause(fileRecv
												.getBid());
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
						});
				break;
			// Status 4 makes the button open the file, after checking that the tagged file's
			// status is still 4 and that its path exists.
			case 4:

				childHolder.file_icon.setVisibility(View.VISIBLE);
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.fileOperationBtn.setText(R.string.file_check);
				childHolder.fileOperationBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								OfflineFile fileRecv = (OfflineFile) v.getTag();
								File file = new File(fileRecv.getFilepath());
								if (fileRecv.getStatus() != 4) {
									Toast.makeText(
											mContext,
											mContext.getResources()
													.getString(
															R.string.not_transport_compeleted),
											Toast.LENGTH_SHORT).show();
								} else if (!file.exists()) {
									Toast.makeText(
											mContext,
											mContext.getResources()
													.getString(
															R.string.file_not_exists_or_open),
											Toast.LENGTH_SHORT).show();
								} else {
									FileManageUtil.openFileByType(mContext,
											file);
								}
							}
						});
				break;
			// Statuses 5 and 7 show a disabled button with the canceled text and leave its
			// listener unchanged.
			case 5:
			case 7:
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.file_icon.setVisibility(View.VISIBLE);
				childHolder.fileOperationBtn.setText(R.string.canceled);
				childHolder.fileOperationBtn.setEnabled(false);
				break;
			// Statuses 6 and 9 make the button ask for confirmation; on accept, MessageConfirm
			// calls resumeRecvFile.
			case 6:
			case 9:
				childHolder.custom_progress
						.setVisibility(isCheckVisiable ? View.GONE
								: View.VISIBLE);
				childHolder.fileOperationBtn.setText(R.string.go_on);
				childHolder.fileOperationBtn
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {

								OfflineFile fileRecv = (OfflineFile) arg0
										.getTag();
								MessageConfirmDialog dialog = new MessageConfirmDialog(
										mContext, fileRecv);
								String title = mContext.getResources()
										.getString(R.string.tip);
								String msg = mContext.getResources().getString(
										R.string.resume_file_recv);

								dialog.setTitle(title);
								dialog.setTip(msg);
								dialog.setButtonYes(mContext.getResources()
										.getString(R.string.accept));
								dialog.setButtonNo(mContext.getResources()
										.getString(R.string.cancel));
								dialog.setType("resume_recv_file");
								dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
								dialog.show();
							}
						});
				break;
			// Status 10 resumes the paused receive directly, with no dialog.
			case 10:
				childHolder.custom_progress
						.setVisibility(isCheckVisiable ? View.GONE
								: View.VISIBLE);
				childHolder.transfer_size.setText(FileManageUtil
						.convertSize(size1));
				childHolder.fileOperationBtn.setText(R.string.go_on);
				childHolder.fileOperationBtn
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {

								OfflineFile fileRecv = (OfflineFile) arg0
										.getTag();
								// The text switches to pause before the remote call. Because this
								// listener only acts while the text reads go on, further taps do
								// nothing until the row is rebound.
								if (childHolder.fileOperationBtn.getText()
										.equals(
												arg0.getContext()
														.getResources()
														.getString(R.string.go_on))) {
									childHolder.fileOperationBtn
											.setText(R.string.pause);
									childHolder.transfer_size
											.setText(FileManageUtil
													.convertSize(size1));
									try {
										mOfflineTransfer
												.resumeRecvPauseFile(fileRecv
														.getBid());
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
						});
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Counterpart of buildRecvFiles for files whose isLocal is true, with its own set of statuses.
	 * Here statuses 5, 6 and 9 hide the button and show bytes done over the total size.
	 */
	private void buildSendFiles(ChildViewHolder childHolder,
			final OfflineFile fileSend) {

		if (fileSend.isLocal()) {
			childHolder.file_name.setText(fileSend.getFilename());
			childHolder.file_icon.setImageResource(FileManageUtil
					.matchFileIconID(mContext, fileSend.getFilename()));
			final int progress = (int) (fileSend.getProgress() * 100);
			childHolder.custom_progress.setProgress(progress);
			childHolder.custom_progress
					.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
			long size1 = fileSend.getFilesize();
			long size2 = (long) (fileSend.getProgress() * size1);
			// For example, progress 0.25 of 4096 bytes yields the converted forms of 1024 and 4096
			// joined by a slash; this text is shown only for statuses 5, 6 and 9.
			final String transfer_size1 = FileManageUtil.convertSize(size2)
					+ "/" + FileManageUtil.convertSize(size1);
			childHolder.transfer_size.setText(FileManageUtil
					.convertSize(size1));
			childHolder.transfer_name.setText(TextUtils.isEmpty(fileSend
					.getSenderName()) ? "" : fileSend.getSenderName());
			childHolder.transfer_date.setText(DateUtils
					.getFriendlyTimeStampByDate(mContext,
							fileSend.getTimeStamp()));
			// Only the button receives the file as its tag here; the check box listener captures
			// fileSend directly.
			childHolder.fileOperationBtn.setTag(fileSend);

			if (isCheckVisiable) {
				childHolder.fileCheckBox.setVisibility(View.VISIBLE);
				childHolder.fileOperationBtn.setVisibility(View.GONE);
			} else {
				childHolder.fileCheckBox.setVisibility(View.GONE);
				childHolder.fileOperationBtn.setVisibility(View.VISIBLE);
			}

			childHolder.fileCheckBox.setOnCheckedChangeListener(null);
			childHolder.fileCheckBox.setChecked(isChecked);
			childHolder.fileCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								mForwardFiles.add(fileSend);
							} else {
								mForwardFiles.remove(fileSend);
							}
							if (mForwardFiles.size() == 0) {
								mContext.setFileOperatorEnable(false);
							} else {
								mContext.setFileOperatorEnable(true);
							}
						}
					});

			try {
				mCoreService.getXmppConnection().getXmppUser();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

			childHolder.fileOperationBtn.setEnabled(true);
			switch (fileSend.getStatus()) {
			// Status 1 makes the button open the local file, or show a toast when the path is
			// missing.
			case 1:
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.transfer_size.setText(FileManageUtil
						.convertSize(size1));
				childHolder.fileOperationBtn.setText(R.string.file_check);
				childHolder.fileOperationBtn
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								OfflineFile fileSend = (OfflineFile) v.getTag();
								File file = new File(fileSend.getFilepath());

								if (!file.exists()) {
									Toast.makeText(
											mContext,
											mContext.getResources()
													.getString(
															R.string.file_not_exists_or_open),
											Toast.LENGTH_SHORT).show();
								} else {
									FileManageUtil.openFileByType(mContext,
											file);
								}
							}
						});
				break;

			// Status 3 makes the button ask whether to cancel; the answer is handled as
			// cancel_transfer in MessageConfirm.
			case 3:
				childHolder.custom_progress
						.setVisibility(isCheckVisiable ? View.GONE
								: View.VISIBLE);
				childHolder.transfer_size.setText(FileManageUtil
						.convertSize(size1));
				childHolder.fileOperationBtn.setText(R.string.cancel);
				childHolder.fileOperationBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								OfflineFile offFileSend = (OfflineFile) view
										.getTag();
								MessageConfirmDialog dialog = new MessageConfirmDialog(
										mContext, offFileSend);
								String title = mContext.getResources()
										.getString(R.string.tip);
								String msg = mContext.getResources().getString(
										R.string.cancelTransfer);
								dialog.setTitle(title);
								dialog.setTip(msg);
								dialog.setType("cancel_transfer");
								dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
								dialog.show();
							}
						});
				break;

			// Status 4 opens the file. When the file is missing, a toast appears only if the
			// direction is neither SYN_MESSAGE nor RECV_MESSAGE; otherwise the tap does nothing.
			case 4:
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.file_icon.setVisibility(View.VISIBLE);
				childHolder.transfer_size.setText(FileManageUtil
						.convertSize(size1));
				childHolder.fileOperationBtn.setText(R.string.file_check);
				childHolder.fileOperationBtn
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								OfflineFile fileSend = (OfflineFile) v.getTag();
								File file = new File(fileSend.getFilepath());
								if (!file.exists()) {
									if (fileSend.getDirection() == Constant.SYN_MESSAGE
											|| fileSend.getDirection() == Constant.RECV_MESSAGE) {
									} else {
										Toast.makeText(
												mContext,
												mContext.getResources()
														.getString(
																R.string.offline_file_not_find),
												Toast.LENGTH_SHORT).show();
									}
								} else {
									FileManageUtil.openFileByType(mContext,
											file);
								}
							}
						});
				break;
			// The button is hidden only until the next bind, because the selection-mode check
			// above sets its visibility again on every bind.
			case 5:
				childHolder.fileOperationBtn.setVisibility(View.GONE);
				childHolder.file_icon.setVisibility(View.VISIBLE);
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.transfer_size.setText(transfer_size1);
				break;
			case 6:
			case 9:
				childHolder.transfer_size.setText(transfer_size1);
				childHolder.fileOperationBtn.setVisibility(View.GONE);
				childHolder.custom_progress.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps one child cursor row to an OfflineFile by column name. The islocal and iserror flags
	 * are true only when the stored value is exactly 1, and filesize and transfer_size are read
	 * with getInt and widened to long.
	 */
	private OfflineFile newOfflineFile(Cursor cursor) {

		String id = cursor.getString(cursor.getColumnIndex("oid"));
		String fileid = cursor.getString(cursor.getColumnIndex("fileid"));
		String filename = cursor.getString(cursor.getColumnIndex("filename"));
		String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
		String fileaddr = cursor.getString(cursor.getColumnIndex("fileaddr"));

		long filesize = cursor.getInt(cursor.getColumnIndex("filesize"));
		double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
		String tmp = cursor.getString(cursor.getColumnIndex("timestamp"));
		int status = cursor.getInt(cursor.getColumnIndex("status"));

		boolean isLocal = cursor.getInt(cursor.getColumnIndex("islocal")) == 1 ? true
				: false;
		boolean isError = cursor.getInt(cursor.getColumnIndex("iserror")) == 1 ? true
				: false;

		long transfersize = cursor
				.getInt(cursor.getColumnIndex("transfer_size"));

		String downloadUrl = cursor.getString(cursor
				.getColumnIndex("download_url"));

		String senderId = cursor
				.getString(cursor.getColumnIndex("senderId"));
		String senderName = cursor.getString(cursor
				.getColumnIndex("senderName"));
		String peer = cursor.getString(cursor.getColumnIndex("peer"));
		int direction = cursor.getInt(cursor.getColumnIndex("direction"));
		OfflineFile file = new OfflineFile(id);
		file.setPeer(peer);
		file.setFileId(fileid);
		file.setFilename(filename);
		file.setFilepath(filepath);
		file.setFileaddr(fileaddr);
		file.setFilesize(filesize);
		file.setProgress(progress);
		file.setTransfersize(transfersize);
		file.setDownLoadUrl(downloadUrl);

		file.setSenderId(senderId);
		file.setSenderName(senderName);

		// Text that DateUtils.isSecondTime accepts is parsed without milliseconds; anything else,
		// null included, goes to the millisecond parser. On a ParseException the timestamp setter
		// is skipped and only the stack trace is printed.
		try {
			if (tmp != null && DateUtils.isSecondTime(tmp)) {
				file.setTimeStamp(mSecondFormat.parse(tmp));
			} else {
				file.setTimeStamp(mMilliSecondFormat.parse(tmp));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		file.setStatus(status);
		file.setLocal(isLocal);
		file.setError(isError);
		file.setDirection(direction);
		file.setTransfersize(transfersize);
		return file;
	}

	/**
	 * Returns an empty string until a child has been bound; otherwise it returns the newest bound
	 * timestamp in the millisecond pattern.
	 */
	public String getLastTimeStamp() {
		return mLastOfflineFile == null ? "" : mMilliSecondFormat
				.format(mLastOfflineFile.getTimeStamp());
	}

	/**
	 * Cached views of a day header row, stored as the row's tag.
	 */
	public class GroupViewHolder {

		public LinearLayout fileTimeStampLayout;
		public TextView chat_msg_date;
	}

	/**
	 * Carries out the choice made in a MessageConfirmDialog, switching on the type string the
	 * dialog was given. Its status checks re-read the file from OfflineFileHelper by file id.
	 */
	public class MessageConfirm implements
			MessageConfirmDialog.MessageConfirmDialogClickListener {
		@Override
		public void onConfirm(String type, BaseMessage msg) {
			// A resend first deletes the old message for this participant, then sends the same
			// path again with 1 as the second argument for resend_offline or 2 for resend_shared.
			if (type.equals("resend_offline")
					|| type.equals("resend_shared")) {
				try {
					mOfflineTransfer.delMessageById(msg.getBid(),
							mParticipant);
					if (type.equals("resend_offline")) {
						mOfflineTransfer.sendFile(
								((OfflineFile) msg).getFilepath(), 1);
					} else if (type.equals("resend_shared")) {
						mOfflineTransfer
								.sendFile(((OfflineFile) msg).getFilepath(), 2);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (type.equals("cancel_transfer")) {
				// Cancelling is refused with a toast when the stored status is 6 or 4; any other
				// status cancels by bid and shows a confirming toast.
				int status = mOfflineFileHelper
						.getOfflineFileByFileId(
								((OfflineFile) msg).getFileId()).getStatus();
				if (status == 6) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.stoped_transfer_fail_for_error),
							Toast.LENGTH_SHORT).show();
				} else if (status == 4) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.stoped_transfer_fail_for_completed),
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						mOfflineTransfer.cancel(msg.getBid());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.stoped_transfer),
							Toast.LENGTH_SHORT).show();
				}
			} else if (type.equals("handle_offline")
					|| type.equals("handle_shared")) {
				int status = mOfflineFileHelper
						.getOfflineFileByFileId(
								((OfflineFile) msg).getFileId()).getStatus();
				// Receiving starts only when the stored status is 1 or 4; updateOfflineFile is
				// then called with the bid and 2.
				if (status == 1 || status == 4) {
					try {
						mOfflineTransfer.recvFile(msg.getBid());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					mOfflineFileHelper.updateOfflineFile(
							((OfflineFile) msg).getBid(), 2);
				}
			} else if (type.equals("resume_send_file")
					|| type.equals("resume_send_shared")) {
				try {
					// Resuming a send is skipped entirely when the participant contains
					// jeconference.
					if (!mParticipant.contains("jeconference")) {
						if (type.equals("resume_send_file")) {
							mOfflineTransfer.resumeSendFile(msg.getBid(), 1);
						} else if (type.equals("resume_send_shared")) {
							mOfflineTransfer.resumeSendFile(msg.getBid(), 2);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (type.equals("resume_recv_file")) {
				try {
					mOfflineTransfer.resumeRecvFile(msg.getBid());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onCancel(String type, BaseMessage msg) {
			// Only handle_offline is acted on. An empty file id shows a failure toast, status 6 or
			// 4 each show their own failure toast, and any other status passes the file to the
			// activity's refuseofflineFile.
			if (type.equals("handle_offline")) {
				int status = mOfflineFileHelper
						.getOfflineFileByFileId(
								((OfflineFile) msg).getFileId()).getStatus();
				if (TextUtils.isEmpty(((OfflineFile) msg).getFileId())) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.refuse_offline_file_fail),
							Toast.LENGTH_SHORT).show();
				} else {
					if (status == 6) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.refuse_fail_for_error),
								Toast.LENGTH_SHORT).show();
					} else if (status == 4) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.refuse_fail_for_completed),
								Toast.LENGTH_SHORT).show();
					} else {
						mContext.refuseofflineFile((OfflineFile) msg);
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.refuse_offline_file),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Cached views of one file row, filled in newChildView and stored as the row's tag.
	 */
	public class ChildViewHolder {

		public ImageView file_icon;
		public NumberProgressBar custom_progress;
		public TextView transfer_name;
		public TextView file_name;
		public TextView transfer_size;
		public TextView transfer_date;
		public Button fileOperationBtn;
		public CheckBox fileCheckBox;
		public RelativeLayout balloon;
	}

}
