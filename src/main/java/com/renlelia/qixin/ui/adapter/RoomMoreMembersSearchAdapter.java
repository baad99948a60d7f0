/*
 * Shows a room's member Vcards and loads avatars through the shared ImageLoader. Each display name
 * comes from the contact store, then the friend store, then the jid's local part. Tapping a row
 * either returns to chat with a remind flag or opens a name card, depending on the mode set by
 * setManageMode. Deleting a member goes through a confirmation dialog and then
 * GroupManageAsyncTask. That task shows a progress dialog that swallows the back key, calls the
 * core service off the main thread, and on success removes the member from the host's search view
 * and from this list. The adapter also acts as a scroll listener that pauses image loading during
 * flings.
 */
package com.renlelia.qixin.ui.adapter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.Contact;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.Vcard;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.ChatRoomCheckAllActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.widget.ReusedBitmap;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DialogUtils;
import com.renlelia.qixin.utils.Utils;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 *查看群成员列表
 */
public class RoomMoreMembersSearchAdapter extends BaseAdapter implements AbsListView.OnScrollListener{
	private static final String TAG = RoomMoreMembersAdapter.class.getSimpleName();
	
	private List<Vcard> mMembersList;
	private Context mContext;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private VcardHelper mVcardHelper;
	private String mAdminJid;
	private String mRoomJid;
	private ICoreService mCoreService;
	/**
	 * Compared with Constant.REMIND_MODE on each row click; setManageMode changes it and redraws
	 * the list.
	 */
	private int mMode;
	/**
	 * Shared with GroupManageAsyncTask: set in onPreExecute and dismissed in onPostExecute.
	 */
	private Dialog mProgressDialog;
	private final AbsListView.OnScrollListener externalListener;
	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;

	/**
	 * 显示群状态下的成员
	 * @param context
	 * @param list
	 */
	public RoomMoreMembersSearchAdapter(Context context, List<Vcard> list, 
			String roomJid, String adminJid, ICoreService coreService) {

		// With these values there is no outer listener to forward to, touch scrolling keeps
		// loading images, and only a fling pauses them.
		externalListener = null;
		pauseOnScroll = false;
		pauseOnFling = true;
		this.mRoomJid = roomJid;
		this.mAdminJid = adminJid;
		// The list is stored as given, so removals in onPostExecute change the caller's list.
		this.mMembersList = list;
		this.mContext = context;
		this.mCoreService = coreService;
	}

	@Override
	public int getCount() {
		return mMembersList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mMembersList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * 设置管理模式并刷新列表
	 * 
	 * @param mode
	 */
	public void setManageMode(int mode){
		mMode = mode;
		notifyDataSetChanged();
	}
	
	public int getManageMode(){
		return mMode;
	}
	
	/**
	 * 删除成员
	 */
	public void doDelMemberAsyncTask(String jid, int postion) {
		// The position is kept for onPostExecute, which removes that index from mMembersList. The
		// list must therefore keep its order between showing the dialog and the task finishing.
		GroupManageAsyncTask task = new GroupManageAsyncTask(
				mContext.getResources().getString(R.string.delete_member), jid, postion);
		// The command string picks the branch taken in doInBackground.
		task.execute(new String[]{"delete_member"});
	}
	
	/**
	 * 转让群管理员权限
	 */
	public void doModifyRightAsyncTask(String jid) {
		GroupManageAsyncTask task = new GroupManageAsyncTask(
				mContext.getResources().getString(R.string.modifying_right), jid, 0);
		task.execute(new String[]{"modify_right"});
	}
	
	@Override
	public View getView(final int postion, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		View view = convertView;
		
		mVcardHelper = new VcardHelper(mContext);
		final Vcard searchContact = mMembersList.get(postion);
		final String jid = searchContact.getJid();
		
		// Views are inflated and cached only for a new row; a recycled row gets its holder back
		// from the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.room_more_members_item_layout, null);
			holder.mAvater = (ImageView) view
					.findViewById(R.id.room_more_members_item_head_image);
			holder.mName = (TextView) view
					.findViewById(R.id.room_more_members_item_name_text_view);
			holder.mDeleteBtn = (Button) view.findViewById(R.id.room_more_members_item_del_btn);
			holder.mAdmin = (TextView) view.findViewById(R.id.room_more_members_item_admin_text);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Looks in the contact store first, then the friend store; with neither, the name falls
		// back to the jid's local part as parsed by Smack's StringUtils.parseName.
		Contact contact = ContactHelper.getHelperInstance(mContext).getContact(jid);
		if (contact == null) {
			contact = FriendHelper.getHelperInstance(mContext).getFriend(jid);
		}
		String sName = null;
		if (contact != null) {
			sName = contact.getName();
		} else {
			sName = StringUtils.parseName(jid);
		}
		holder.mName.setText(sName);
		// The default avatar goes in before the asynchronous load, so a recycled row does not show
		// the previous member's picture meanwhile.
		holder.mAvater.setImageBitmap(ReusedBitmap.mDefaultBmp);
		mImageLoader.loadAndDisplayImage(mContext, holder.mAvater, new AvatarBitmap(jid),mCoreService);
		
		// Hidden for every row and reset on each call, since a recycled row may carry earlier
		// visibility.
		holder.mAdmin.setVisibility(View.GONE);
		holder.mDeleteBtn.setVisibility(View.GONE);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In remind mode the tap opens ChatActivity with the member's name and a remind
				// flag, then finishes the host. The host must be a ChatRoomCheckAllActivity for
				// the casts to hold.
				if (mMode == Constant.REMIND_MODE) {
					Intent tolessonIntent = new Intent(mContext, ChatActivity.class);
					tolessonIntent.putExtra("name",
							Utils.getUserName(mContext, jid));
					tolessonIntent.putExtra("remind", true);
					mContext.startActivity(tolessonIntent);
					((ChatRoomCheckAllActivity)mContext).finish();
					((ChatRoomCheckAllActivity)mContext).overridePendingTransition(0, R.anim.zoom_exit);
				} else {
					Intent intent = null;
					try {
						// Compares bare addresses, so differing resources still match the
						// logged-in user; that user's own card opens MyNameCardActivity and any
						// other member opens OfficeVcardActivity.
						if(StringUtils.parseBareAddress(jid).equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))){
							intent = new Intent(mContext, MyNameCardActivity.class);
						}else{
							intent = new Intent(mContext, OfficeVcardActivity.class);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// The bare jid and the from_room_more_member flag are passed as extras to the
					// opened card.
					intent.putExtra("jid", StringUtils.parseBareAddress(jid));
					intent.putExtra("from_room_more_member", true);
					mContext.startActivity(intent);
				}
			}
		});
		return view;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Loading resumes once the list stops; with the constructor's flags only a fling pauses
		// it.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			ImageLoader.getInstance().resume();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			if (pauseOnScroll) {
				ImageLoader.getInstance().pause();
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			if (pauseOnFling) {
				ImageLoader.getInstance().pause();
			}
			break;
		}
		// Forwarded after local handling, so an outer listener would see every state change as
		// well.
		if (externalListener != null) {
			externalListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (externalListener != null) {
			externalListener.onScroll(view, firstVisibleItem, 
					visibleItemCount, totalItemCount);
		}
	}

	public class ViewHolder {
		public ImageView mAvater;
		public TextView mName;
		public Button mDeleteBtn;
		public TextView mAdmin;
	}
	
	/**
	 * The yes button dismisses the dialog and starts the delete task for jid at pos; the no button
	 * only dismisses.
	 */
	public void showDeleteMemberDialog(Context context, final String jid, final int pos){
		final Dialog dissolveDialog = new Dialog(context, R.style.commonDialog);
		dissolveDialog.setContentView(R.layout.dialog_msg_confirm);
		
		TextView title = (TextView) dissolveDialog.findViewById(R.id.dialog_title);
		title.setText(context.getResources().getString(R.string.tip));
		
		TextView content = (TextView) dissolveDialog.findViewById(R.id.dialog_content);
		String msg = context.getResources().getString(R.string.dialog_delete_member);
		content.setText(msg);
		
		Button btn_no = (Button) dissolveDialog.findViewById(R.id.btn_no);
		btn_no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dissolveDialog.dismiss();
			}
		});
		
		Button btn_yes = (Button) dissolveDialog.findViewById(R.id.btn_yes);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dissolveDialog.dismiss();
				doDelMemberAsyncTask(jid, pos);
			}
		});
		dissolveDialog.show();
	}
	
	public void showModifyAdminRightDialog(Context context, final String jid){
		final Dialog dissolveDialog = new Dialog(context, R.style.commonDialog);
		dissolveDialog.setContentView(R.layout.dialog_msg_confirm);
		
		String msg = context.getResources().getString(R.string.dialog_modify_right);
		Contact contact = ContactHelper.getHelperInstance(mContext).getContact(jid);
		if (contact == null) {
			contact = FriendHelper.getHelperInstance(mContext).getFriend(jid);
		}
		String sName = null;
		if (contact != null) {
			sName = contact.getName();
		} else {
			sName = StringUtils.parseName(jid);
		}
		// The resolved name is quoted before formatting, e.g. a member named Ann fills the format
		// with "Ann" in quotes.
		msg = String.format(msg, "\"" + sName + "\"");
		
		TextView title = (TextView) dissolveDialog.findViewById(R.id.dialog_title);
		title.setText(context.getResources().getString(R.string.tip));
		
		TextView content = (TextView) dissolveDialog.findViewById(R.id.dialog_content);
		content.setText(msg);
		
		Button btn_no = (Button) dissolveDialog.findViewById(R.id.btn_no);
		btn_no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dissolveDialog.dismiss();
			}
		});
		
		Button btn_yes = (Button) dissolveDialog.findViewById(R.id.btn_yes);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dissolveDialog.dismiss();
				doModifyRightAsyncTask(jid);
			}
		});
		dissolveDialog.show();
	}
	
	/**
	 * Stores the new admin jid and redraws the rows.
	 */
	public void refreshAdminJid(String jid){
		mAdminJid = jid;
		notifyDataSetChanged();
	}
	
	/**
	 * An AsyncTask instance can execute only once, so each action builds a new task.
	 */
	class GroupManageAsyncTask extends AsyncTask<String, Integer, Boolean> {
		String dialogType = "";
		String mJid = "";
		String mCmdType = "";
		int mPosition;
		
		/**
		 * The type is the progress message text, not the command; the command arrives as the
		 * execute argument.
		 */
		public GroupManageAsyncTask(String type, String jid, int position){
			this.dialogType = type;
			this.mJid = jid;
			this.mPosition = position;
		}
		
		@Override
		protected void onPreExecute() {
			
			// The progress dialog is stored in the adapter field so onPostExecute can dismiss it.
			mProgressDialog = DialogUtils.showDoingDialog(mContext,mContext.getResources().getString(R.string.tip), dialogType);
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					// swallow the back key while the task is running
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Stored so onPostExecute can branch on the same command.
			mCmdType = params[0];
			boolean result = false;
			// The delete_member command calls the service's deleteMember for this room and jid; a
			// RemoteException is printed and leaves the result false.
			try{
				if(mCmdType.equals("delete_member")){
					result = mCoreService.getChatRoomManager().deleteMember(mRoomJid, mJid);
				}
			}catch(RemoteException ex){
				ex.printStackTrace();
			}
			return result;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Checks for a missing context before touching any dialog or view.
			if (mContext == null) {
				JeLog.d(TAG, "getActivity called, but is null ");
			} else { 
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// On success the host's search view drops the member first, then the stored
				// position is removed from this list and the rows are redrawn.
				if (result) {
					((ChatRoomCheckAllActivity)mContext).deleteMemberFromSearchView(mJid);
					mMembersList.remove(mPosition);
					notifyDataSetChanged();
					
					if (mCmdType.equals("delete_member") || mCmdType.equals("add_member")) {
						mMembersList.remove(mJid);
						notifyDataSetChanged();
					}
					
				} else {
					 // A false result, including a failed remote call, shows the failure toast.
					 Toast.makeText(mContext, R.string.do_fail, Toast.LENGTH_SHORT).show();
				}
				// Cleared so the task holds no command once it has finished.
				mCmdType = "";
			}
		}
	}
}
