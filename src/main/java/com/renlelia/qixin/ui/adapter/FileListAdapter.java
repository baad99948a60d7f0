/*
 * Shows the file transfers of one chat session as list rows, one cursor row per file, with a send
 * layout for local rows and a receive layout for the rest. getView turns each row into an
 * OfflineFile, fills a cached ViewHolder and updates the newest-bound timestamp that
 * getLastTimeStamp reports. Click handlers on each row open the file or show a
 * MessageConfirmDialog, and MessageConfirm then acts on the user's choice through the remote
 * offline-transfer service and the local offline-file table. The service handles are looked up
 * once, in the constructor, and used by every later click.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.filemanage.FileManageUtil;
import com.renlelia.qixin.providers.OfflineFileHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.service.aidl.IOfflineTransfer;
import com.renlelia.qixin.ui.EditMyProfileActivity;
import com.renlelia.qixin.ui.FileExchangeActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.dialog.MessageConfirmDialog;
import com.renlelia.qixin.ui.widget.AvatarView;
import com.renlelia.qixin.ui.widget.ReceiveLineProgressBar;
import com.renlelia.qixin.ui.widget.ReusedBitmap;
import com.renlelia.qixin.ui.widget.RoundProgressBar;
import com.renlelia.qixin.ui.widget.SendLineProgressBar;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.jivesoftware.smack.util.StringUtils;

public class FileListAdapter extends SimpleCursorAdapter {

	private static final String TAG = FileListAdapter.class.getSimpleName();
	/**
	 * Each stored timestamp is parsed with one of these two formats, chosen per row in
	 * newOfflineFile; the millisecond format also produces getLastTimeStamp's text.
	 */
	DateFormat mMilliSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);;
	DateFormat mSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
	Context mContext;

	//所要查看的session对方或多方的id号,群组的话是群组id号;
	private String mParticipant;
	/**
	 * Remote core service, used for the current account's address, avatar loading and the transfer
	 * manager lookup.
	 */
	private ICoreService mCoreService;
	/**
	 * Transfer handle for mParticipant, fetched once in the constructor; if that remote call fails
	 * it stays null.
	 */
	private IOfflineTransfer mOfflineTransfer;
    /**
     * Local table access, used by MessageConfirm to re-read a file's current status before acting
     * on it.
     */
    private OfflineFileHelper mOfflineFileHelper;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	@SuppressWarnings("deprecation")
	public FileListAdapter(Context context, Cursor c, String[] from, String participant, ICoreService coreService) {
		super(context, 0, c, from, null);
		mContext = context;
		mParticipant = participant;
		mCoreService = coreService;
		try {
			// Looked up once for this participant, so every dialog action from this list goes to
			// the same transfer handle.
			mOfflineTransfer = mCoreService.getOfflineTransferManager().getTransfer(mParticipant);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
        mOfflineFileHelper = new OfflineFileHelper(mContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		ViewHolder holder = null;
		int isLocal = cursor.getInt(cursor.getColumnIndex("islocal"));
		// the ViewHolder is kept under a separate tag key for send and receive layouts
		if(convertView == null || null == convertView.getTag(2130837977 + isLocal)) {
			holder = new ViewHolder();
			if (isLocal == 1) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_send_file_item, null);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
				holder.file_progress = (RoundProgressBar) convertView.findViewById(R.id.file_progress);
				holder.avatar_img = (ImageView) convertView.findViewById(R.id.avatar_view);
				holder.file_name = (TextView) convertView.findViewById(R.id.file_name);
				holder.file_icon = (ImageView) convertView.findViewById(R.id.send_file_icon);
				holder.transfer_size = (TextView) convertView.findViewById(R.id.transfer_size);
				holder.balloon = (LinearLayout) convertView.findViewById(R.id.balloon);
				holder.send_fail = (ImageView)convertView.findViewById(R.id.send_fail);
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_recv_file_item, null);
				holder.chat_msg_date = (TextView) convertView.findViewById(R.id.chat_msg_date);
				holder.file_progress = (RoundProgressBar) convertView.findViewById(R.id.file_progress);
				holder.avatar_img = (ImageView) convertView.findViewById(R.id.avatar_view);
				holder.file_name = (TextView) convertView.findViewById(R.id.file_name);
				holder.file_icon = (ImageView) convertView.findViewById(R.id.receive_file_icon);
				holder.transfer_size = (TextView) convertView.findViewById(R.id.transfer_size);
				holder.balloon = (LinearLayout) convertView.findViewById(R.id.balloon);
				holder.participant_name = (TextView)convertView.findViewById(R.id.participant_name);
			}
			convertView.setTag(2130837977 + isLocal, holder);
			// The key used is also stored in the view, under R.string.app_name.
			convertView.setTag(R.string.app_name, 2130837977 + isLocal);
		} else {
			holder = (ViewHolder) convertView.getTag(2130837977 + isLocal);
		}
		bindView(holder, cursor);
		return convertView;
	}
	
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
		boolean islocal = cursor.getInt(cursor.getColumnIndex("islocal")) == 1 ? true : false;
		ViewHolder holder = new ViewHolder();
		View view;
		if (islocal) {
			view = LayoutInflater.from(context).inflate(R.layout.chat_send_file_item, null);
			holder.chat_msg_date = (TextView) view.findViewById(R.id.chat_msg_date);
			holder.file_progress = (RoundProgressBar) view.findViewById(R.id.file_progress);
			holder.avatar_img = (ImageView) view.findViewById(R.id.avatar_view);
			holder.file_name = (TextView) view.findViewById(R.id.file_name);
			holder.file_icon = (ImageView) view.findViewById(R.id.send_file_icon);
			holder.transfer_size = (TextView) view.findViewById(R.id.transfer_size);
			holder.balloon = (LinearLayout) view.findViewById(R.id.balloon);
			holder.send_fail = (ImageView)view.findViewById(R.id.send_fail);
		} else {
			view = LayoutInflater.from(context).inflate(R.layout.chat_recv_file_item, null);
			holder.chat_msg_date = (TextView) view.findViewById(R.id.chat_msg_date);
			holder.file_progress = (RoundProgressBar) view.findViewById(R.id.file_progress);
			holder.avatar_img = (ImageView) view.findViewById(R.id.avatar_view);
			holder.file_name = (TextView) view.findViewById(R.id.file_name);
			holder.file_icon = (ImageView) view.findViewById(R.id.receive_file_icon);
			holder.transfer_size = (TextView) view.findViewById(R.id.transfer_size);
			holder.balloon = (LinearLayout) view.findViewById(R.id.balloon);
			holder.participant_name = (TextView)view.findViewById(R.id.participant_name);
		}
		view.setTag(holder);
		return view;
	}
	
	/**
	 * Only one of the two build calls fills the holder, because buildRecvFiles returns at once for
	 * local rows and buildSendFiles for remote ones. mLastOfflineFile tracks the newest timestamp
	 * among rows bound so far, so it covers only rows that have been shown, not the whole cursor.
	 */
	public void bindView(ViewHolder holder, Cursor cursor) {
		final OfflineFile offlineFile = newOfflineFile(cursor);
		buildRecvFiles(holder, offlineFile);
		buildSendFiles(holder,offlineFile);
        
        /**
         * 保持最新消息
         */
        if (mLastOfflineFile == null) {
        	mLastOfflineFile = offlineFile;
        } else if (mLastOfflineFile.getTimeStamp().getTime() < offlineFile.getTimeStamp().getTime()) {
        	mLastOfflineFile = offlineFile;
        }
        
	}
	
	/**
	 * if the type of offline file is " receive message "
	 * @param holder
	 * @param fileRecv
	 */
	private void buildRecvFiles(final ViewHolder holder, final OfflineFile fileRecv){
		// The text set next comes from this row's OfflineFile; the balloon and progress ring also
		// get that object as their tag, so click handlers read the row currently bound to a
		// recycled view rather than a captured one.
		if (!fileRecv.isLocal()) {
			holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, fileRecv.getTimeStamp()));
			holder.file_name.setText(fileRecv.getFilename());
			holder.file_icon.setBackgroundResource(FileManageUtil.matchFileIconID(mContext, fileRecv.getFilename()));
			holder.participant_name.setVisibility(!TextUtils.isEmpty(fileRecv.getSenderName()) ? View.VISIBLE : View.GONE);
			holder.participant_name.setText(!TextUtils.isEmpty(fileRecv.getSenderName()) ? fileRecv.getSenderName() : "");
			
			holder.avatar_img.setTag(fileRecv.getSenderId());
			// When the participant address contains "@jeconference." the avatar comes from the
			// row's sender id; otherwise it comes from the participant's bare address, e.g.
			// "a@host/res" becomes "a@host". The default bitmap is set first so a recycled view
			// does not show the previous row's avatar while loading.
			if(mParticipant.contains("@jeconference.")){
				holder.avatar_img.setImageBitmap(ReusedBitmap.mDefaultMaleBmp);
				imageLoader.loadAndDisplayImage(mContext, holder.avatar_img, new AvatarBitmap(fileRecv.getSenderId()), mCoreService);
			}else{
				holder.avatar_img.setImageBitmap(ReusedBitmap.mDefaultMaleBmp);
				imageLoader.loadAndDisplayImage(mContext, holder.avatar_img, new AvatarBitmap(StringUtils.parseBareAddress(mParticipant)), mCoreService);
			}
			holder.avatar_img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(v.getContext(), "avatar_view");
					// The profile jid is picked in order: sender id, then a nickname lookup in
					// VcardHelper, then the session participant. If its bare address equals the
					// logged-in user's, the own profile editor opens; otherwise the contact vcard
					// opens.
					String jid = "";
					if(!TextUtils.isEmpty(fileRecv.getSenderId())){
						jid = fileRecv.getSenderId();
					}else if(!TextUtils.isEmpty(fileRecv.getSenderName())) {
						VcardHelper ctrl = new VcardHelper(mContext);
						jid = ctrl.getJidByNickName(fileRecv.getSenderName());
					}else{
						jid = mParticipant;
					}
					try {
						if(StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))){
							Utils.startVcard(mContext, EditMyProfileActivity.class, jid);
						}else{
							Utils.startVcard(mContext, OfficeVcardActivity.class, jid);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
			// transfersize stays 0 unless the status is 4, so the size label reads the size of 0
			// bytes over the total for every receive status except 4.
			long transfersize = 0;
			// Stored progress is a fraction; for example 0.375 becomes (int) 37.5 = 37 percent.
			int progress = (int) (fileRecv.getProgress() * 100.0);
    		holder.file_progress.setProgress(progress);
        	holder.file_progress.setTag(fileRecv);
    		holder.file_progress.setProgressMode(2); // 设置为接收模式;
    		holder.file_progress.execute(); // 执行进度刷新逻辑
    		holder.file_progress.setTransferNormal(2);
			holder.file_progress.setVisibility(View.VISIBLE);
    		holder.file_icon.setVisibility(View.GONE);
			// Each status branch sets or clears click listeners. Statuses 1, 3, 6 and 9 install a
			// dialog, 4, 5 and 7 remove the ring's listener, and any other value leaves the ring
			// as set up above.
			switch (fileRecv.getStatus()) {
			case 1:
				transfersize = 0;
        		holder.balloon.setOnLongClickListener(null);
        		holder.file_progress.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View arg0) {
        				MobclickAgent.onEvent(arg0.getContext(), "file_progress");
        				OfflineFile fileRecv = (OfflineFile) arg0.getTag();
        				MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileRecv);
        				String title = mContext.getResources().getString(R.string.tip);
        				String msg = mContext.getResources().getString(R.string.choose_handle_file);
        				dialog.setTitle(title);
        				dialog.setTip(msg);
                        // Accept and refuse button labels are set only when the peer does not
                        // contain "@jeconference"; the dialog type chosen below decides which
                        // MessageConfirm branch runs.
                        if (!fileRecv.getPeer().contains("@jeconference")) {
                            dialog.setButtonYes(mContext.getResources().getString(R.string.accept));
                            dialog.setButtonNo(mContext.getResources().getString(R.string.refuse));
                        }
        				dialog.setType(fileRecv.getPeer().contains("@jeconference") ? "handle_shared" : "handle_offline");
        				dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
        				dialog.show();
        			}
        		});
        		break;
            case 3:
            	holder.balloon.setOnLongClickListener(null);
        		holder.file_progress.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View arg0) {
        				MobclickAgent.onEvent(arg0.getContext(), "file_progress");
        				OfflineFile fileRecv = (OfflineFile) arg0.getTag();
        				MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileRecv);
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
            case 4:
            	holder.file_progress.setOnClickListener(null);
				holder.file_progress.setVisibility(View.GONE);
				holder.file_icon.setVisibility(View.VISIBLE);
				// Only for status 4 is the whole file size shown as transferred, with the ring
				// hidden and the type icon shown.
				transfersize = fileRecv.getFilesize();
            	break;
            case 5:
            case 7:
            	holder.file_progress.setOnClickListener(null);
				holder.file_progress.setVisibility(View.GONE);
            	holder.file_icon.setVisibility(View.VISIBLE);
            	// The cancel drawable replaces the type icon that was set from the file name at
            	// the start of this method.
            	holder.file_icon.setBackgroundResource(R.drawable.transfer_cancel);
				break;
            case 6:
            case 9:
            	// Error display on the ring; clicking it offers to resume through the
            	// "resume_recv_file" path.
            	holder.file_progress.setTransferError(1);
            	holder.file_progress.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View arg0) {
        				MobclickAgent.onEvent(arg0.getContext(), "file_progress");
        				OfflineFile fileRecv = (OfflineFile) arg0.getTag();
        				MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, fileRecv);
        				String title = mContext.getResources().getString(R.string.tip);
        				String msg = mContext.getResources().getString(R.string.resume_file_send);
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
            default:
            	break;
			}
			String finished_size = (new StringBuilder()).append(FileManageUtil.convertSize(transfersize))
					.append("/").append(FileManageUtil.convertSize(fileRecv.getFilesize())).toString();
			holder.transfer_size.setText(finished_size);
			
			holder.balloon.setTag(fileRecv);
			// A received file opens only when its status is exactly 4 and the file exists at the
			// stored path; any other status shows a not-finished toast before the existence check
			// is made.
			holder.balloon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OfflineFile fileRecv = (OfflineFile) v.getTag();
					File f = new File(fileRecv.getFilepath());
					Log.d(TAG, fileRecv.getFilepath() + " , status: " + fileRecv.getStatus());
					if (fileRecv.getStatus() != 4) { // 必须是传送完成状态,且文件存在 才能打开文件;
						Toast.makeText(mContext,mContext.getResources().getString(R.string.not_transport_compeleted), Toast.LENGTH_SHORT).show();
					}
					else if(!f.exists())
					{
						Toast.makeText(mContext, mContext.getResources().getString(R.string.file_not_exists_or_open), Toast.LENGTH_SHORT).show();
					}
					else 
					{
						FileManageUtil.openFileByType(mContext, f);  //如果存在则尝试打开
					}
					
				}
			});
    	}
	}
	
	/**
	 * if the type of offline file is "send message"
	 * @param holder
	 * @param fileSend
	 */
	private void buildSendFiles(final ViewHolder holder, final OfflineFile fileSend) {
		// Unlike the receive side, the transferred amount comes from the row's transfer_size
		// column, so a partly sent file shows its real progress in bytes.
		if (fileSend.isLocal()) {
			holder.chat_msg_date.setText(DateUtils.getFriendlyTimeStampByDate(mContext, fileSend.getTimeStamp()));
			holder.file_name.setText(fileSend.getFilename());
			holder.file_icon.setBackgroundResource(FileManageUtil.matchFileIconID(mContext, fileSend.getFilename()));
			holder.file_progress.setProgressMode(3);//3是发送状态;
			holder.file_progress.setTag(fileSend);
			holder.send_fail.setTag(fileSend);
			
			String finished_size = (new StringBuilder()).append(FileManageUtil.convertSize(fileSend.getTransfersize()))
					.append("/").append(FileManageUtil.convertSize(fileSend.getFilesize())).toString();
			holder.transfer_size.setText(finished_size);
			
			// If the remote call fails, myAcc stays "" and that empty address is passed to the
			// avatar loader.
			String myAcc = "";
			try {
				myAcc = mCoreService.getXmppConnection().getXmppUser();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			holder.avatar_img.setImageBitmap(ReusedBitmap.mDefaultMaleBmp);
			imageLoader.loadAndDisplayImage(mContext, holder.avatar_img, new AvatarBitmap(StringUtils.parseBareAddress(myAcc)), -1, mCoreService);
			holder.avatar_img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						Utils.startVcard(mContext, EditMyProfileActivity.class, mCoreService.getXmppConnection().getXmppUser());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			});
			
			holder.file_progress.setVisibility(View.VISIBLE);
			holder.file_icon.setVisibility(View.GONE);
			holder.send_fail.setVisibility(View.GONE);
			// The ring, type icon and failure marker are reset to ring shown, others hidden before
			// the switch, so each status branch only changes what differs from that base.
			switch (fileSend.getStatus()) {
			case 1:
        		holder.balloon.setOnLongClickListener(null);
        		holder.file_progress.setOnClickListener(null);
        		// Status 1 shows the ring with no click action.
        		holder.file_progress.setTransferNormal(3);
        		break;
            case 3:
            	holder.balloon.setOnLongClickListener(null);
            	holder.file_progress.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View arg0) {
        				OfflineFile offFileSend = (OfflineFile) arg0.getTag();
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
            case 4:
            	holder.file_progress.setOnClickListener(null);
				holder.file_progress.setVisibility(View.GONE);
				holder.file_icon.setVisibility(View.VISIBLE);
				holder.send_fail.setVisibility(View.GONE);
                break;
            case 5:
            	// For status 5 the failure marker becomes the clickable element, offering a resend
            	// through MessageConfirm.
            	holder.file_icon.setVisibility(View.VISIBLE);
            	holder.file_icon.setBackgroundResource(R.drawable.transfer_cancel);	
            	holder.file_progress.setOnClickListener(null);
				holder.file_progress.setVisibility(View.GONE);
				holder.send_fail.setVisibility(View.VISIBLE);
				holder.send_fail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						OfflineFile offLiseFileSend = (OfflineFile) arg0.getTag();
						MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offLiseFileSend); //点击重发
						// Only local rows reach this method, so the resend title and text are the
						// ones chosen here.
						String title = mContext.getResources().getText(offLiseFileSend.isLocal() ? R.string.resend_message :R.string.rerev_message).toString();
						String msg = mContext.getResources().getText(offLiseFileSend.isLocal() ?R.string.resend_message_content:R.string.rerev_message_content).toString();
						dialog.setTitle(title);
						dialog.setTip(msg);
						dialog.setType(offLiseFileSend.getPeer().contains("@jeconference") ? "resend_shared" : "resend_offline");
						dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
						dialog.show();
					}
				});
                break;
            case 6:
            case 9:
            	// Error display on the ring; the dialog type depends on whether the peer contains
            	// "@jeconference", and MessageConfirm maps the two types to resume modes 2 and 1.
            	holder.file_progress.setTransferError(4);
            	holder.file_progress.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View arg0) {
        				OfflineFile offLiseFileSend = (OfflineFile) arg0.getTag();
        				MessageConfirmDialog dialog = new MessageConfirmDialog(mContext, offLiseFileSend);
        				String title = mContext.getResources().getString(R.string.tip);
        				String msg = mContext.getResources().getString(R.string.resume_file_send);
        				dialog.setTitle(title);
        				dialog.setTip(msg);
        				dialog.setType(offLiseFileSend.getPeer().contains("@jeconference") ? "resume_send_shared" : "resume_send_file");
        				dialog.setOnMessageConfirmDialogClickListener(new MessageConfirm());
        				dialog.show();
        			}
        		});
            	break;
            default:
            	break;
			}
			
            holder.balloon.setTag(fileSend);
            // A sent file opens whenever it exists at its path, regardless of status, unlike a
            // received one.
            holder.balloon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OfflineFile fileSend = (OfflineFile) v.getTag();
					File f = new File(fileSend.getFilepath());
					if(!f.exists())
					{
						Toast.makeText(mContext, mContext.getResources().getString(R.string.file_not_exists_or_open), Toast.LENGTH_SHORT).show();
					}
					else 
					{
						FileManageUtil.openFileByType(mContext, f); 
					}
					
				}
			});
    	}
	}
	
	/**
	 * build a new OfflineFile from the current cursor row
	 * @param cursor
	 * @return
	 */
	private OfflineFile newOfflineFile(Cursor cursor) {
		// Every column is read by name, so the cursor must include all of these columns.
		String id = cursor.getString(cursor.getColumnIndex("oid"));
		String fileid = cursor.getString(cursor.getColumnIndex("fileid"));
		String filename = cursor.getString(cursor.getColumnIndex("filename"));
		String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
		String fileaddr = cursor.getString(cursor.getColumnIndex("fileaddr"));
		// filesize and transfer_size are read as int and widened to long.
		long filesize = (long) cursor.getInt(cursor.getColumnIndex("filesize"));
		double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
		String tmp = cursor.getString(cursor.getColumnIndex("timestamp"));
		int status = cursor.getInt(cursor.getColumnIndex("status"));
		boolean isLocal = cursor.getInt(cursor.getColumnIndex("islocal")) == 1;
		boolean isError = cursor.getInt(cursor.getColumnIndex("iserror")) == 1;
        long transfersize = cursor.getInt(cursor.getColumnIndex("transfer_size"));
        String downloadUrl =cursor.getString(cursor.getColumnIndex("download_url"));
        String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
        String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
        String peer = cursor.getString(cursor.getColumnIndex("peer"));
        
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
        /**
    	 * 兼容数据库中存的不同格式的时间
    	 */
    	try { 
            // A timestamp that DateUtils.isSecondTime accepts is parsed as "yyyy/MM/dd HH:mm:ss";
            // anything else, null included, goes to the ":SSS" millisecond format. On a
            // ParseException the trace is printed and the file keeps no timestamp set here.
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
		return file;
	}
	
	/**
	 * Newest row bound so far, by timestamp; it is replaced only by a strictly later one, so of
	 * two rows with equal times the first bound is kept.
	 */
	private OfflineFile mLastOfflineFile = null;
	/**
	 * Returns "" before any row has been bound; otherwise it returns the newest bound timestamp in
	 * the "yyyy/MM/dd HH:mm:ss:SSS" pattern.
	 */
	public String getLastTimeStamp() {
		return (mLastOfflineFile == null) ? "" 
					: mMilliSecondFormat.format(mLastOfflineFile.getTimeStamp());
	}
	
	/**
	 * This adapter fills only the date, progress ring, avatar, name, type icon, size, balloon,
	 * send_fail (send rows) and participant_name (receive rows) fields; the rest stay null here.
	 */
	public class ViewHolder {
		public ImageView 
		avatar_view,
		chat_msg_image,
		chat_msg_voice,
		send_fail,
		recv_fail;
		
		public ImageView avatar_img;
		public TextView
		chat_msg_text,
		chat_msg_date,
		chat_voice_length;
		public SendLineProgressBar send_image_progress;
		public ReceiveLineProgressBar receive_image_progress;
		public ProgressBar sending;
		public int status;
		public TextView chat_system_message;
		public RoundProgressBar file_progress;
		
		public TextView file_name;
		public ImageView file_icon;
		public TextView transfer_size;
		public LinearLayout balloon;
		public TextView participant_name;
		/**
		 * 对方jid;
		 */
		public String jid;
	}
	
	/**
	 * Runs the action for the dialog type set when the dialog was created; the message passed back
	 * is the OfflineFile the dialog was built with. Every remote call failure is only printed.
	 */
	public class MessageConfirm implements  MessageConfirmDialog.MessageConfirmDialogClickListener
	{
		@Override
		public void onConfirm(String type, BaseMessage msg) 
		{
			
			if(type.equals("resend_offline")||type.equals("resend_shared"))
			{
				try {
					// The old entry is deleted by its bid before the file at the same path is sent
					// again, with mode 1 for "resend_offline" and 2 for "resend_shared".
					mOfflineTransfer.delMessageById(msg.getBid(), mParticipant);
					if (type.equals("resend_offline")) {
						mOfflineTransfer.sendFile(((OfflineFile) msg).getFilepath(), 1);
					} else if (type.equals("resend_shared")) {
						mOfflineTransfer.sendFile(((OfflineFile) msg).getFilepath(), 2);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			else if (type.equals("cancel_transfer")) 
			{	
				// The status is re-read from the table by file id, because the row shown when the
				// dialog opened may have changed since. Status 6 or 4 only shows a toast; any
				// other status cancels by bid.
				OfflineFile cancelOfflineFile = mOfflineFileHelper.getOfflineFileByFileId(((OfflineFile) msg).getFileId());
                int status = cancelOfflineFile.getStatus();
                if(status==6)
                {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.stoped_transfer_fail_for_error), Toast.LENGTH_SHORT).show();
                }
                else if(status==4)
                {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.stoped_transfer_fail_for_completed), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    try {
                        mOfflineTransfer.cancel(msg.getBid());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.stoped_transfer), Toast.LENGTH_SHORT).show();
                }
			}
            else if(type.equals("handle_offline")||type.equals("handle_shared"))
            {
                // Receiving starts only if the re-read status is still 1, and the table row is
                // then updated to status 2.
                OfflineFile offlineFile = mOfflineFileHelper.getOfflineFileByFileId(((OfflineFile) msg).getFileId());
                int status = offlineFile.getStatus();
                if(status==1)
                {
                    try {
                        mOfflineTransfer.recvFile(msg.getBid());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mOfflineFileHelper.updateOfflineFile(((OfflineFile) msg).getBid(), 2);
                }				
			}
            else if(type.equals("resume_send_file")||type.equals("resume_send_shared"))
            {
            	try{
            		// A resume is requested only when the participant does not contain
            		// "jeconference"; otherwise this branch does nothing.
            		if(!mParticipant.contains("jeconference")){
	            		if (type.equals("resume_send_file"))
	                    {
	                        mOfflineTransfer.resumeSendFile(msg.getBid(), 1);
	                    }
	                    else if(type.equals("resume_send_shared"))
	                    {
	                        mOfflineTransfer.resumeSendFile(msg.getBid(), 2);
	                    }
            		}
                }catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            else if(type.equals("resume_recv_file"))
            {
                try {
                    mOfflineTransfer.resumeRecvFile(msg.getBid());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
		}
		
		@Override
		public void onCancel(String type, BaseMessage msg) 
		{
			//拒绝文件
			if(type.equals("handle_offline"))
			{	
				// Refusal is handled only for "handle_offline"; other types do nothing on cancel.
				// An empty file id is reported before status 6 or 4 is checked.
				OfflineFile offlineFile = mOfflineFileHelper.getOfflineFileByFileId(((OfflineFile) msg).getFileId());
                int status = offlineFile.getStatus();
                if(TextUtils.isEmpty(((OfflineFile) msg).getFileId()))
                {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.refuse_offline_file_fail), Toast.LENGTH_SHORT).show();
                }
                else if(status==6)
                {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.refuse_fail_for_error), Toast.LENGTH_SHORT).show();
                }
                else if(status==4)
                {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.refuse_fail_for_completed), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    ((FileExchangeActivity)mContext).refuseofflineFile((OfflineFile)msg);
    				// The context given to the adapter must be a FileExchangeActivity for this
    				// call, or the cast throws a ClassCastException.
    				Toast.makeText(mContext, mContext.getResources().getString(R.string.refuse_offline_file), Toast.LENGTH_SHORT).show();
                }
			}
		}
	}
}
