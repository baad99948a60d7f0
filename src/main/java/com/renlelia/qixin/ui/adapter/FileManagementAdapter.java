/*
 * Shows a cursor of offline-file records as list rows, each with a name, icon, size, sender, time,
 * progress bar, a selection checkbox and one action button. getView inflates or reuses a row, and
 * bindView turns the current cursor row into an OfflineFile. That file goes to buildRecvFiles or
 * buildSendFiles, and the islocal flag decides which one fills the row. Checked rows add their bid
 * to mFileOids, which the hosting activity reads through getFileOids to enable its operator and
 * delete buttons. Action buttons either call the remote IOfflineTransfer directly or open a
 * MessageConfirmDialog whose type string MessageConfirm dispatches on. bindView also keeps the
 * newest bound file so getLastTimeStamp can report its time.
 */
package com.renlelia.qixin.ui.adapter;

import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.providers.BaseMessageHelper;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.VcardHelper;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * A SimpleCursorAdapter whose getView does its own inflation and binding, so the base class's
 * cursor-to-view mapping does not drive the rows.
 */
public class FileManagementAdapter extends SimpleCursorAdapter {
	
	private static final String TAG = FileManagementAdapter.class.getSimpleName();
	private FileManagementActivity mContext;
	/**
	 * Both patterns use a fixed English locale so parsing and formatting do not depend on the
	 * device locale. The millisecond form is also the one getLastTimeStamp writes back out.
	 */
	DateFormat mMilliSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);
	DateFormat mSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
	
	private String mParticipant;
	/**
	 * Bids of the rows whose checkbox is checked. Being a set, checking the same row twice keeps
	 * one entry, and the activity gets this same instance from getFileOids.
	 */
	private HashSet<String> mFileOids;
	/**
	 * When true, rows show the checkbox instead of the action button, and in-progress rows hide
	 * their progress bar.
	 */
	private boolean isCheckVisiable = false;
	private ICoreService mCoreService;
	private IOfflineTransfer mOfflineTransfer;
	/**
	 * Newest file seen by bindView so far; it is compared by timestamp and is null until the first
	 * row is bound.
	 */
	private OfflineFile mLastOfflineFile = null;

	/**
	 * Looks up the per-participant transfer object once, over the remote service. If that call
	 * throws RemoteException, the trace is printed and mOfflineTransfer stays null.
	 */
	public FileManagementAdapter(FileManagementActivity context, Cursor data, String[] from, String participant, ICoreService coreService) {
		// Layout id 0 and a null target-id array are passed because this class's getView inflates
		// and binds the rows itself.
		super(context, 0, data, from, null);
		this.mContext = context;
		this.mParticipant = participant;
		this.mCoreService = coreService;
		try {
			mOfflineTransfer = mCoreService.getOfflineTransferManager().getTransfer(mParticipant);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mFileOids = new HashSet<String>();
	}

	/**
	 * Only stores the flag; rows already on screen change only when they are next bound.
	 */
	public void setCheckBoxVisiable(boolean visiable) {
		this.isCheckVisiable = visiable;
	}

	/**
	 * Returns the live set rather than a copy, so the caller sees later checkbox changes.
	 */
	public HashSet<String> getFileOids() {
		return mFileOids;
	}

	/**
	 * Empties the selection without rebinding rows or telling the activity; checkboxes on screen
	 * keep their state until their rows are bound again.
	 */
	public void clearOfflineFileOids() {
		mFileOids.clear();
	}

	/**
	 * Moves the adapter's cursor to the requested row before binding, because bindView and
	 * newOfflineFile read the cursor's current position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		
		ViewHolder holder = null;
        // A recycled row already carries its ViewHolder as tag, so the findViewById lookups run
        // only when a row is first inflated.
        if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.file_management_child_item, null);
			
			holder.custom_progress = (NumberProgressBar)convertView.findViewById(R.id.custom_progress);
			holder.file_name = (TextView)convertView.findViewById(R.id.file_name);
			holder.file_icon = (ImageView)convertView.findViewById(R.id.file_icon);
			holder.transfer_size = (TextView)convertView.findViewById(R.id.transfer_size);
			holder.transfer_name = (TextView)convertView.findViewById(R.id.transfer_name);
			holder.transfer_date = (TextView)convertView.findViewById(R.id.transfer_date);
			holder.fileCheckBox = (CheckBox)convertView.findViewById(R.id.file_checkBox);
			holder.fileOperationBtn = (Button)convertView.findViewById(R.id.file_operation_button);
			holder.balloon = (RelativeLayout)convertView.findViewById(R.id.balloon);
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
        // Binding runs for both new and recycled rows, so every field and listener set during
        // binding overwrites whatever the previous row left.
        bindView(holder, cursor);
        
		return convertView;
	}
	
	/**
	 * Builds one OfflineFile from the cursor and hands it to both builders, then updates the
	 * newest-file tracker and the activity's operator button.
	 */
	public void bindView(ViewHolder holder, Cursor cursor) {
		final OfflineFile messageFile = newOfflineFile(cursor);
		
		// Each builder returns at once when the islocal flag does not match its side, so exactly
		// one of these two calls fills the row.
		buildRecvFiles(holder, messageFile);
		
		buildSendFiles(holder, messageFile);
		
		// Remember the newest file for getLastTimeStamp()
		if (mLastOfflineFile == null) {
			mLastOfflineFile = messageFile;
		} else {
			// Keeps the later of the two timestamps. If rows at 10:00:00 and 10:05:00 are bound in
			// either order, the 10:05:00 row is kept. Only rows that actually get bound take part.
			if (mLastOfflineFile.getTimeStamp().getTime() < messageFile.getTimeStamp().getTime()) {
				mLastOfflineFile = messageFile;
			}
		}
		
		// Re-enables or disables the activity's operator button on every bind, according to
		// whether any bid is selected.
		mContext.setFileOperatorEnable(mFileOids.size() == 0 ? false : true);
	}
	
	/**
	 * Sets the checkbox from membership of the bid in mFileOids by scanning the set. A match
	 * checks the box; otherwise it is unchecked.
	 */
	public void isCheck(CheckBox mCheckBox, String targetFileOid) {
		for (String fileOid : mFileOids) {
			if (fileOid.equals(targetFileOid)) {
				mCheckBox.setChecked(true);
				return;
			}
		}

		mCheckBox.setChecked(false);
	}
	
	/**
	 * Fills a row for a file from the other side (islocal false). The switch on status picks the
	 * button label, progress visibility and click action.
	 */
	private void buildRecvFiles(final ViewHolder childHolder, final OfflineFile fileRecv) {	
		if (fileRecv.isLocal()) {
			return;
		}
			childHolder.file_name.setText(fileRecv.getFilename());
	        childHolder.file_icon.setImageResource(FileManageUtil.matchFileIconID(mContext, fileRecv.getFilename()));
	        // The stored progress is a fraction that is scaled to percent and truncated. For
	        // example, 0.457 becomes 45.
	        int progress = (int)(fileRecv.getProgress() * 100D);
	        final long size = fileRecv.getFilesize();
	        childHolder.transfer_size.setText(FileManageUtil.convertSize(size));
	        String senderName = fileRecv.getSenderName();
	        // Falls back to the nickname looked up from the peer jid when the record carries no
	        // sender name, whether null or empty.
	        String from = TextUtils.isEmpty(senderName) ? VcardHelper.getHelperInstance(mContext).getNickNameByJid(fileRecv.getPeer()) : senderName;
	        childHolder.transfer_name.setText(from);
	        childHolder.transfer_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, fileRecv.getTimeStamp()));
	        childHolder.custom_progress.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
	        childHolder.custom_progress.setProgress(progress);
	        childHolder.file_icon.setVisibility(View.VISIBLE);
	        // The file is stored on the button as its tag, so click handlers read the file of the
	        // row the button currently belongs to, even after the view is recycled.
	        childHolder.fileOperationBtn.setTag(fileRecv);
	        childHolder.fileCheckBox.setTag(fileRecv);
	        
	        // In selection mode the checkbox replaces the action button; the two are never both
	        // visible after this step.
	        if (isCheckVisiable) {
	        	childHolder.fileCheckBox.setVisibility(View.VISIBLE);
	        	childHolder.fileOperationBtn.setVisibility(View.GONE);
	        } else {
	        	childHolder.fileCheckBox.setVisibility(View.GONE);
	        	childHolder.fileOperationBtn.setVisibility(View.VISIBLE);
	        }
	        
	        // The listener is replaced before isCheck runs. The setChecked call there then fires
	        // this row's own listener, which only re-adds or re-removes this row's bid, instead of
	        // a stale listener from the recycled view's previous file.
	        childHolder.fileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mFileOids.add(fileRecv.getBid());
					} else {
						mFileOids.remove(fileRecv.getBid());
					}

					mContext.setFileOperatorEnable(mFileOids.size() == 0?false:true);
					mContext.setDeleteBtnEnable(mFileOids.size() == 0?false:true);
					
					List<Integer> status=new ArrayList<Integer>();
					for (String fileid : mFileOids) {
						status.add(OfflineFileHelper.getHelperInstance(mContext).getStatusByFileid(fileid));
						mContext.setDeleteBtnEnable(true);
					}
				}
			});
	        // Restores the checkbox state for this bid. Through the listener just set, this also
	        // refreshes the activity's operator and delete buttons.
	        isCheck(childHolder.fileCheckBox, fileRecv.getBid());
			
			// Status values that match none of these cases leave the button label, listener and
			// progress visibility as the recycled view last had them.
			switch (fileRecv.getStatus()) {
			// Offers a download. The click first rereads the record from the database by fileId,
			// so it acts on the stored status rather than the row snapshot.
			case 1:
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.fileOperationBtn.setText(R.string.file_down);
				childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final OfflineFile fileRecv = (OfflineFile) v.getTag();
						childHolder.fileOperationBtn.setVisibility(View.GONE);
						childHolder.fileOperationBtn.setText(R.string.pause);
						childHolder.custom_progress.setVisibility(View.VISIBLE);

						final OfflineFile offlineFile = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileByFileId(fileRecv.getFileId());
						int fileStatus = offlineFile.getStatus();
						// The receive request goes out only for status 1 or 4 in the database.
						// After it, the record is written with status 2, and that write runs even
						// if the remote call threw.
						if (fileStatus == 1 || fileStatus == 4) {
							try {
								mOfflineTransfer.recvFile(fileRecv.getBid());
							}catch (RemoteException e) {
								e.printStackTrace();
							}
							OfflineFileHelper.getHelperInstance(mContext).updateOfflineFile(fileRecv.getBid(), 2);
						}
					}
				});
				break;
			// While a transfer is running, the button sends a pause request, but only if its label
			// still reads the pause string.
			case 3:
				childHolder.custom_progress.setVisibility(isCheckVisiable ? View.GONE : View.VISIBLE);
				childHolder.transfer_size.setText(FileManageUtil.convertSize(size));
				childHolder.fileOperationBtn.setText(R.string.pause);
				childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final OfflineFile fileRecv = (OfflineFile) v.getTag();
						if (childHolder.fileOperationBtn.getText().equals(v.getContext().getResources().getString(R.string.pause))) {
							try {
								mOfflineTransfer.pause(fileRecv.getBid());
							}catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				});
				break;
			// Offers opening the file. The tagged file's status and the file's existence on disk
			// are checked first, and a toast is shown instead when either check fails.
			case 4:
				childHolder.file_icon.setVisibility(View.VISIBLE);
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.fileOperationBtn.setText(R.string.file_check);
				childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final OfflineFile fileRecv = (OfflineFile) v.getTag();
						File file = new File(fileRecv.getFilepath());
						if (fileRecv.getStatus() != 4) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.not_transport_compeleted), Toast.LENGTH_SHORT).show();
						} else {
							if (!file.exists()) {
								Toast.makeText(mContext, mContext.getResources().getString(R.string.file_not_exists_or_open), Toast.LENGTH_SHORT).show();
							} else {
								FileManageUtil.openFileByType(mContext, file);
							}
						}

					}
				});
				break;
			// Labels the button with the canceled text. Clicking asks for confirmation with type
			// resume_recv_file, which MessageConfirm.onConfirm turns into resumeRecvFile for this
			// bid.
			case 5:
			case 7:
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.file_icon.setVisibility(View.VISIBLE);
				childHolder.fileOperationBtn.setText(R.string.canceled);

				childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final OfflineFile offFileRecv = (OfflineFile) v.getTag();

						MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offFileRecv);
						String title = mContext.getResources().getString(R.string.tip);
						String msg = mContext.getResources().getString(R.string.resume_file_recv);
						dialog.setTitle(title);
						dialog.setTip(msg);
						dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
						dialog.setButtonNo(mContext.getResources().getString(R.string.cancel));
						dialog.setType("resume_recv_file");
						dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
						dialog.show();

					}
				});
				break;
			// Same resume-receive confirmation as above, but labelled go_on and with the progress
			// bar kept visible outside selection mode.
			case 6:
			case 9:
				childHolder.custom_progress.setVisibility(isCheckVisiable ? View.GONE : View.VISIBLE);
				childHolder.fileOperationBtn.setText(R.string.go_on);
				childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final OfflineFile fileRecv = (OfflineFile) v.getTag();

						MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileRecv);
						String title = mContext.getResources().getString(R.string.tip);
						String msg = mContext.getResources().getString(R.string.resume_file_recv);
						dialog.setTitle(title);
						dialog.setTip(msg);
						dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
						dialog.setButtonNo(mContext.getResources().getString(R.string.cancel));
						dialog.setType("resume_recv_file");
						dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
						dialog.show();

					}
				});
				break;
			// Resumes a paused receive directly, without a dialog. The label check lets only the
			// first click through, because that click switches the label to pause, so later clicks
			// do nothing until the row is rebound.
			case 10:
				childHolder.custom_progress.setVisibility(isCheckVisiable ? View.GONE : View.VISIBLE);
				childHolder.transfer_size.setText(FileManageUtil.convertSize(size));
				childHolder.fileOperationBtn.setText(R.string.go_on);
				childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final OfflineFile fileRecv = (OfflineFile) v.getTag();
						if (childHolder.fileOperationBtn.getText().equals(v.getContext().getResources().getString(R.string.go_on))) {
							childHolder.fileOperationBtn.setText(R.string.pause);
							childHolder.transfer_size.setText(FileManageUtil.convertSize(size));
							try {
								mOfflineTransfer.resumeRecvPauseFile(fileRecv.getBid());
							}catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				});
				break;
			}
	}
	
	/**
	 * Fills a row whose islocal flag is set. Here the status switch also looks at the direction
	 * field, so records with direction SYN_MESSAGE or RECV_MESSAGE get receive-style actions.
	 */
	private void buildSendFiles(final ViewHolder childHolder, final OfflineFile fileSend) {
		if (!fileSend.isLocal()) {
			return;
		}
			childHolder.file_name.setText(fileSend.getFilename());
		    childHolder.file_icon.setImageResource(FileManageUtil.matchFileIconID(mContext, fileSend.getFilename()));
		    int progress = (int)(fileSend.getProgress() * 100D);
		    childHolder.custom_progress.setProgress(progress);
		    childHolder.custom_progress.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
		    // The size column is shown as is. For example, a filesize of 2048 is passed to
		    // convertSize whatever the progress is.
		    long progressSize = fileSend.getFilesize();
		    final long size = (long)(fileSend.getProgress() * (double)progressSize);
		    childHolder.transfer_size.setText(FileManageUtil.convertSize(progressSize));
		    final String senderName = fileSend.getSenderName();
		    String from = TextUtils.isEmpty(senderName) ? VcardHelper.getHelperInstance(mContext).getNickNameByJid(fileSend.getPeer()) : senderName;
		    childHolder.transfer_name.setText(from);
		    childHolder.transfer_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, fileSend.getTimeStamp()));
		    childHolder.fileOperationBtn.setTag(fileSend);
		    if (isCheckVisiable) {
		    	childHolder.fileCheckBox.setVisibility(View.VISIBLE);
		        childHolder.fileOperationBtn.setVisibility(View.GONE);
		    } else {
		        childHolder.fileCheckBox.setVisibility(View.GONE);
		        childHolder.fileOperationBtn.setVisibility(View.VISIBLE);
			}
		    // Same selection listener as in buildRecvFiles. It is installed before isCheck for the
		    // same reason: the resulting setChecked call must touch only this row's bid.
		    childHolder.fileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mFileOids.add(fileSend.getBid());
					} else {
						mFileOids.remove(fileSend.getBid());
					}

					mContext.setFileOperatorEnable(mFileOids.size() == 0?false:true);
					mContext.setDeleteBtnEnable(mFileOids.size() == 0?false:true);
					
					List<Integer> status=new ArrayList<Integer>();
					for (String fileid : mFileOids) {
						status.add(OfflineFileHelper.getHelperInstance(mContext).getStatusByFileid(fileid));
						mContext.setDeleteBtnEnable(true);
					}
				}
			});
		    isCheck(childHolder.fileCheckBox, fileSend.getBid());
			
			switch (fileSend.getStatus()) {
			// Splits on direction. A SYN_MESSAGE record gets the same download flow as the receive
			// side; any other direction gets an open-file button.
			case 1:
				if (fileSend.getDirection() == Constant.SYN_MESSAGE) {
					childHolder.custom_progress.setVisibility(View.GONE);
					childHolder.fileOperationBtn.setText(R.string.file_down);
					childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							childHolder.fileOperationBtn.setVisibility(View.GONE);
							childHolder.fileOperationBtn.setText(R.string.pause);
							childHolder.custom_progress.setVisibility(View.VISIBLE);

							final OfflineFile offlineFileSend = (OfflineFile) v.getTag();
							final OfflineFile offlineFile = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileByFileId(offlineFileSend.getFileId());
							int fileStatus = offlineFile.getStatus();
							if (fileStatus == 1 || fileStatus == 4) {
								try {
									mOfflineTransfer.recvFile(offlineFileSend.getBid());
								}catch (RemoteException e) {
									e.printStackTrace();
								}
								OfflineFileHelper.getHelperInstance(mContext).updateOfflineFile(offlineFileSend.getBid(), 2);
							}
						}
					});
				} else {
					// Opening a missing file shows the file_not_exists_or_open toast; an existing
					// file is opened by type.
					childHolder.custom_progress.setVisibility(View.GONE);
					childHolder.transfer_size.setText(FileManageUtil.convertSize(progressSize));
					childHolder.fileOperationBtn.setText(R.string.file_check);
					childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final OfflineFile offlineFileSend = (OfflineFile) v.getTag();
							File file = new File(offlineFileSend.getFilepath());
							if (!file.exists()) {
								Toast.makeText(mContext, mContext.getResources().getString(R.string.file_not_exists_or_open), Toast.LENGTH_SHORT).show();
							} else {
								FileManageUtil.openFileByType(mContext, file);
							}
						}
					});
				}

				break;
			// While running, the button asks to cancel through a cancel_transfer dialog.
			// MessageConfirm rereads the stored status before calling cancel.
			case 3:
				childHolder.custom_progress.setVisibility(isCheckVisiable ? View.GONE : View.VISIBLE);
				childHolder.transfer_size.setText(FileManageUtil.convertSize(progressSize));
				childHolder.fileOperationBtn.setText(R.string.cancel);
				childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final OfflineFile offFileSend = (OfflineFile) v.getTag();
						MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offFileSend);
						String title = mContext.getResources().getString(R.string.tip);
						String msg = mContext.getResources().getString(R.string.cancelTransfer);
						dialog.setTitle(title);
						dialog.setTip(msg);
						dialog.setType("cancel_transfer");
						dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
						dialog.show();
					}
				});
				break;
			// Opens the file when it exists. A missing file triggers the offline_file_not_find
			// toast only for directions other than SYN_MESSAGE and RECV_MESSAGE; for those two,
			// nothing is shown.
			case 4:
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.file_icon.setVisibility(View.VISIBLE);
				childHolder.transfer_size.setText(FileManageUtil.convertSize(progressSize));
				childHolder.fileOperationBtn.setText(R.string.file_check);
				childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final OfflineFile offFileSend = (OfflineFile) v.getTag();
						File file = new File(offFileSend.getFilepath());
						if (!file.exists()) {
							if (offFileSend.getDirection() != Constant.SYN_MESSAGE
									&& offFileSend.getDirection() != Constant.RECV_MESSAGE) {
								String strId = mContext.getResources().getString(R.string.offline_file_not_find);
								Toast.makeText(mContext, strId, Toast.LENGTH_SHORT).show();
							}
						} else {
							FileManageUtil.openFileByType(mContext, file);
						}
					}
				});
				break;
			// The direction decides both the label and the click. SYN_MESSAGE and RECV_MESSAGE
			// records offer resume-receive; any other direction offers a resend.
			case 5:
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.file_icon.setVisibility(View.VISIBLE);
				childHolder.transfer_size.setText(FileManageUtil.convertSize(progressSize));
				if (fileSend.getDirection() == Constant.SYN_MESSAGE
						|| fileSend.getDirection() == Constant.RECV_MESSAGE) {
					childHolder.fileOperationBtn.setText(R.string.file_down);
				} else {
					childHolder.fileOperationBtn.setText(R.string.canceled);
				}

				childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final OfflineFile offLiseFileSend = (OfflineFile) v.getTag();
						// Direction is read from the file captured at bind time, while the dialog
						// gets the file taken from the button tag; both are the same object unless
						// the row has been rebound.
						if (fileSend.getDirection() == Constant.SYN_MESSAGE
								|| fileSend.getDirection() == Constant.RECV_MESSAGE) {
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offLiseFileSend);
							String title = mContext.getResources().getString(R.string.tip);
							String msg = mContext.getResources().getString(R.string.resume_file_recv);
							dialog.setTitle(title);
							dialog.setTip(msg);
							dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
							dialog.setButtonNo(mContext.getResources().getString(R.string.cancel));
							dialog.setType("resume_recv_file");
							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						} else {
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offLiseFileSend);
							// This builder only handles files with isLocal true, so the resend
							// title and content strings are the ones chosen here.
							String title = mContext.getResources().getText(offLiseFileSend.isLocal() ? R.string.resend_message : R.string.rerev_message).toString();
							String msg = mContext.getResources().getText(offLiseFileSend.isLocal() ? R.string.resend_message_content : R.string.rerev_message_content).toString();
							dialog.setTitle(title);
							dialog.setTip(msg);

							String senderJid = offLiseFileSend.getPeer();
							// A peer containing "@jeconference" selects resend_shared, which
							// MessageConfirm maps to send mode 2; every other peer selects
							// resend_offline, mode 1.
							if (senderJid.contains("@jeconference")) {
								dialog.setType("resend_shared");
							} else {
								dialog.setType("resend_offline");
							}
							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						}
					}
				});
				break;
			// Offers retry. It resumes a receive for SYN_MESSAGE or RECV_MESSAGE directions, and
			// otherwise resumes the send, with the peer substring choosing the shared or plain
			// send type.
			case 6:
			case 9:
				childHolder.transfer_size.setText(FileManageUtil.convertSize(progressSize));
				childHolder.custom_progress.setVisibility(View.GONE);
				childHolder.fileOperationBtn.setText(R.string.retry);
				childHolder.fileOperationBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This listener uses the file captured at bind time instead of reading the
						// button tag.
						if (fileSend.getDirection()==Constant.SYN_MESSAGE || fileSend.getDirection()==Constant.RECV_MESSAGE) {
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileSend);
							String title = mContext.getResources().getString(R.string.tip);
							String msg = mContext.getResources().getString(R.string.resume_file_recv);
							dialog.setTitle(title);
							dialog.setTip(msg);
							dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
							dialog.setButtonNo(mContext.getResources().getString(R.string.cancel));
							dialog.setType("resume_recv_file");
							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						} else {
							MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileSend);
							String title = mContext.getResources().getString(R.string.tip);
							String msg = mContext.getResources().getString(R.string.resume_file_send);
							dialog.setTitle(title);
							dialog.setTip(msg);
							String senderJid = fileSend.getPeer();
							if (senderJid.contains("@jeconference")) {
								dialog.setType("resume_send_shared");
							} else {
								dialog.setType("resume_send_file");
							}
							dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
							dialog.show();
						}
					}
				});
				break;
			}
	}
	
	/**
	 * Copies one cursor row into an OfflineFile by column name. It reads the cursor's current
	 * position, so getView must have moved the cursor first.
	 */
	private OfflineFile newOfflineFile(Cursor cursor) {
		String id = cursor.getString(cursor.getColumnIndex("oid"));
		String fileid = cursor.getString(cursor.getColumnIndex("fileid"));
		String filename = cursor.getString(cursor.getColumnIndex("filename"));
		String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
		String fileaddr = cursor.getString(cursor.getColumnIndex("fileaddr"));
		long filesize = cursor.getInt(cursor.getColumnIndex("filesize"));
		double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
		long transersize = cursor.getInt(cursor.getColumnIndex("transfer_size"));

		String tmp = cursor.getString(cursor.getColumnIndex("timestamp"));
		int status = cursor.getInt(cursor.getColumnIndex("status"));
		// Only the value 1 counts as true for the islocal and iserror flags; 0 or any other number
		// gives false.
		boolean isLocal = cursor.getInt(cursor.getColumnIndex("islocal")) == 1 ? true : false;
		boolean isError = cursor.getInt(cursor.getColumnIndex("iserror")) == 1 ? true : false;
		
		String downloadUrl = cursor.getString(cursor.getColumnIndex("download_url"));
		String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
		String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
		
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
		file.setTransfersize(transersize);
		file.setDownLoadUrl(downloadUrl);
		file.setSenderId(senderId);
		file.setSenderName(senderName);

		// DateUtils.isSecondTime picks between the two patterns. A null value skips that test and
		// goes to the millisecond pattern. A ParseException leaves the timestamp unset and is only
		// printed.
		try {
			if (tmp!=null && DateUtils.isSecondTime(tmp)) {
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
		file.setTransfersize(transersize);

		return file;
	}
	
	/**
	 * Returns an empty string until a row has been bound; otherwise it formats the newest bound
	 * file's time with the millisecond pattern.
	 */
	public String getLastTimeStamp() {
		return mLastOfflineFile==null?"":mMilliSecondFormat.format(mLastOfflineFile.getTimeStamp());
	}

	/**
	 * Caches the findViewById results of one row. getView stores it as the row view's tag so
	 * recycled rows skip the lookups.
	 */
	public class ViewHolder {
		public NumberProgressBar custom_progress;
		public TextView file_name;
		public ImageView file_icon;
		public TextView transfer_size;
		public TextView transfer_date;
		public TextView transfer_name;
		public Button fileOperationBtn;

		public RelativeLayout balloon;
		
		public CheckBox fileCheckBox;
	}
	
	/**
	 * Receives the dialogs' button presses and dispatches on the type string each dialog was
	 * given. Unknown types fall through every branch and do nothing.
	 */
	public class MessageConfirm implements MessageConfirmDialog.MessageConfirmDialogClickListener {
		
		@Override
		public void onConfirm(String type, BaseMessage msg) {
			// A resend first deletes the offline-file record and the message rows for this bid and
			// participant, then sends the stored file path again. The mode passed is 1 for
			// resend_offline and 2 for resend_shared.
			if (type.equals("resend_offline")
					|| type.equals("resend_shared")) {
				try {
					OfflineFileHelper.getHelperInstance(mContext).delMessageById(msg.getBid());
					BaseMessageHelper.getHelperInstance(mContext).delMessagesByMessageId(msg.getBid(), mParticipant);
					if (type.equals("resend_offline")) {
						mOfflineTransfer.sendFile(((OfflineFile) msg).getFilepath(), 1);
					}else if (type .equals("resend_shared")) {
						mOfflineTransfer.sendFile(((OfflineFile) msg).getFilepath(), 2);
					}
				}catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (type.equals("cancel_transfer") ) {
				// Rereads the stored status before cancelling. Status 6 and 4 each show their own
				// stoped_transfer_fail toast, and any other status sends cancel and shows the
				// stoped_transfer toast.
				final OfflineFile offlineFile = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileByFileId(((OfflineFile) msg).getFileId());
				int status = offlineFile.getStatus();
				if (status == 6) {
					String failed = mContext.getResources().getString(R.string.stoped_transfer_fail_for_error);
					Toast.makeText(mContext, failed, Toast.LENGTH_SHORT).show();
				} else if(status == 4) {
					String failed = mContext.getResources().getString(R.string.stoped_transfer_fail_for_completed);
					Toast.makeText(mContext, failed, Toast.LENGTH_SHORT).show();
				} else {
					try {
						mOfflineTransfer.cancel(msg.getBid());
					}catch (RemoteException e) {
						e.printStackTrace();
					}
					String oftrans = mContext.getResources().getString(R.string.stoped_transfer);
					Toast.makeText(mContext, oftrans, Toast.LENGTH_SHORT).show();
				}
			} else if (type.equals("handle_offline") 
					|| type .equals("handle_shared")) {
				// Accepts an incoming file only when the stored status is 1 or 4, then records
				// status 2. The status write runs even if recvFile threw.
				final OfflineFile offlineFile = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileByFileId(((OfflineFile) msg).getFileId());
				int status = offlineFile.getStatus();
				if (status == 1 || status == 4) {
					try {
						mOfflineTransfer.recvFile(msg.getBid());
					}catch (RemoteException e) {
						e.printStackTrace();
					}
					OfflineFileHelper.getHelperInstance(mContext).updateOfflineFile(((OfflineFile) msg).getBid(), 2);
				}
			} else if (type.equals("resume_send_file")
					|| type .equals("resume_send_shared")) {
				try {
					// Resume-send requests are skipped whenever the participant contains
					// "jeconference"; otherwise mode 1 or 2 follows the type.
					if (!mParticipant.contains("jeconference")){
						if (type.equals("resume_send_file")) {
							mOfflineTransfer.resumeSendFile(msg.getBid(), 1);
						} else if (type.equals("resume_send_shared")) {
							mOfflineTransfer.resumeSendFile(msg.getBid(), 2);
						}
					}
				}catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (type.equals("resume_recv_file") ) {
				try {
					// Resumes the receive for the message's bid; a RemoteException is printed and
					// otherwise ignored.
					mOfflineTransfer.resumeRecvFile(msg.getBid());
				}catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onCancel(String type, BaseMessage msg) {
			// Declining acts only for handle_offline. Every other type does nothing on cancel.
			if (type.equals("handle_offline") ) {
				final OfflineFile offlineFile = OfflineFileHelper.getHelperInstance(mContext).getOfflineFileByFileId(((OfflineFile) msg).getFileId());
				int status = offlineFile.getStatus();
				// The checks run in this order: an empty fileId, then status 6, then status 4.
				// Only when none of them applies does the activity refuse the file and show the
				// refuse_offline_file toast.
				if (TextUtils.isEmpty(((OfflineFile) msg).getFileId())) {
					String errorMsg = mContext.getResources().getString(R.string.refuse_offline_file_fail);
					Toast.makeText(mContext,errorMsg, Toast.LENGTH_SHORT).show();
				} else if (status == 6) {
					String refFaild = mContext.getResources().getString(R.string.refuse_fail_for_error);
					Toast.makeText(mContext,refFaild, Toast.LENGTH_SHORT).show();
				} else if (status == 4) {
					String refFaild = mContext.getResources().getString(R.string.refuse_fail_for_completed);
					Toast.makeText(mContext,refFaild, Toast.LENGTH_SHORT).show();
				} else {
					mContext.refuseofflineFile((OfflineFile) msg);
					String refuse = mContext.getResources().getString(R.string.refuse_offline_file);
					Toast.makeText(mContext, refuse, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
