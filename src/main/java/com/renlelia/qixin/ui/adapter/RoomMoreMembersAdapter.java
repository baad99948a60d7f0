/*
 * Binds group-chat member rows from a Cursor with member_jid, nickname, avatarid, role and orgunit
 * columns, and routes taps according to a mode set through setManageMode. newView inflates a row
 * and stores a ViewHolder in its tag, and bindView fills it. For a missing name, bindView requests
 * a temporary vcard from the core service. It marks admins, shows delete buttons in delete mode,
 * and attaches click handlers that open a dialog on the host activity, return to a chat or open a
 * profile. As a scroll listener, the adapter pauses avatar loading during flings and resumes it
 * when the list is idle.
 */
package com.renlelia.qixin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.TextView;

import com.renlelia.qixin.R;
import com.renlelia.qixin.enhancedimageloader.ImageLoader;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.chat.ChatActivity;
import com.renlelia.qixin.ui.chat.ChatRoomCheckAllActivity;
import com.renlelia.qixin.ui.MyNameCardActivity;
import com.renlelia.qixin.ui.OfficeVcardActivity;
import com.renlelia.qixin.ui.widget.AvatarView;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.ui.widget.Toast;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.Utils;

import org.jivesoftware.smack.util.StringUtils;

public class RoomMoreMembersAdapter extends CursorAdapter  implements AbsListView.OnScrollListener{

	private static final String TAG = RoomMoreMembersAdapter.class.getSimpleName();
	private ICoreService mCoreService;
	/**
	 * Compared against Constant.TRANSFER_MODE, DELETE_MODE and REMIND_MODE. It stays 0 until
	 * setManageMode is called, and a value matching none of them falls through to opening the
	 * member's profile.
	 */
	private int mMode;
	protected ImageLoader mImageLoader =ImageLoader.getInstance();
	
	/**
	 * The only constructor sets this to null, so the forwarding guarded by the null checks below
	 * never runs.
	 */
	private final AbsListView.OnScrollListener externalListener;
    private final boolean pauseOnFling;
    private final boolean pauseOnScroll;

	public RoomMoreMembersAdapter(Context context, String chatId, ICoreService coreService) {
		// No cursor is passed yet, so the list shows nothing until a cursor is supplied to the
		// adapter later.
		super(context, null, 0);
		
		mContext = context;
		mCoreService = coreService;
        this.externalListener = null;
        pauseOnScroll = false;
        pauseOnFling = true;
	}
	
	@Override
	public int getCount() {
		return super.getCount();
};
	
	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.room_more_members_item_layout, null);
		ViewHolder holder = new ViewHolder();
		holder.mAvater = (CircleImageView)view.findViewById(R.id.room_more_members_item_head_image);
		holder.mName = (TextView)view.findViewById(R.id.room_more_members_item_name_text_view);
        holder.mDeleteBtn = (Button)view.findViewById(R.id.room_more_members_item_del_btn);
        holder.mAdmin = (TextView)view.findViewById(R.id.room_more_members_item_admin_text);
        holder.mOrgUnit = (TextView)view.findViewById(R.id.room_more_members_org_unit);
        view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();
        // Columns are looked up by name, so a cursor lacking any of these five columns fails here.
        final String memberJid = cursor.getString(cursor.getColumnIndex("member_jid"));
        String nickName = cursor.getString(cursor.getColumnIndex("nickname"));
        String avatarId = cursor.getString(cursor.getColumnIndex("avatarid"));
        int role = cursor.getInt(cursor.getColumnIndex("role"));
        String orgUnit = cursor.getString(cursor.getColumnIndex("orgunit"));
        holder.mName.setText(TextUtils.isEmpty(nickName) ? mContext.getResources().getString(R.string.unknown_name) : nickName);
        holder.mOrgUnit.setText(orgUnit);
        
        // The check compares the displayed text, so it fires both for an empty nickname and for a
        // nickname equal to the unknown-name string. A RemoteException from the vcard request only
        // prints its trace.
        if (holder.mName.getText().equals(mContext.getResources().getString(R.string.unknown_name))){
			try {
				JeLog.d(TAG, "bindView getTempVcard " + memberJid);
				mCoreService.getVcardManager().getTempVcard(new JeMap(memberJid), false, "jid");
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
        
        // The name-letter circle is set up first as the fallback; then the loader is asked for the
        // picture using the jid and the cursor's avatar id.
        holder.mAvater.setBackgroundColor(memberJid);
        holder.mAvater.setCharacterview(true);
        holder.mAvater.setTitleText(holder.mName.getText().toString());
        mImageLoader.loadAndDisplayImageWithAvatarId(mContext, holder.mAvater,new AvatarBitmap(memberJid, avatarId), AvatarView.NEED_STATUS, mCoreService);
        
        //<T> show admin text in group member list
        if (role == 1) {
        	holder.mAdmin.setVisibility(View.VISIBLE);
			holder.mAdmin.setText(mContext.getResources().getString(R.string.room_admin));
		} else {
			holder.mAdmin.setVisibility(View.GONE);
		}
        // Role 1 gets the admin label and role 0 may get a delete button; any other role gets
        // neither. Hiding the button first keeps a recycled row from showing a button left over
        // from an earlier bind.
        holder.mDeleteBtn.setVisibility(View.GONE);
        // in delete mode, show delete button for members who are not admin
        if (mMode == Constant.DELETE_MODE && role == 0) {
        	// Only non-admin members in delete mode get the button. The listener is attached only
        	// here, so in other modes the hidden button keeps whatever listener it had before.
        	holder.mDeleteBtn.setVisibility(View.VISIBLE);
        	holder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// When offline, a toast is shown and the dialog is skipped. If the
						// connection query itself throws, the trace is printed and the dialog
						// still opens.
						if (!mCoreService.getXmppConnection().isConnected()) {
							Toast.makeText(v.getContext(), R.string.network_wrong, Toast.LENGTH_SHORT)
							.show();
							return;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					((ChatRoomCheckAllActivity)mContext).showDialog(mContext, "delete_member", memberJid);
				}
			});
        } else {
        	holder.mDeleteBtn.setVisibility(View.GONE);
        }
        
        // Set on every bind because a recycled row may now show a different member or mode. The
        // casts require the host context to be a ChatRoomCheckAllActivity. In delete mode, a row
        // tap opens the delete dialog for any role, unlike the button, which appears only for role
        // 0.
        view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mMode == Constant.TRANSFER_MODE) {
					((ChatRoomCheckAllActivity)mContext).showDialog(mContext, "transfer_admin", memberJid);
				} else if ( mMode == Constant.DELETE_MODE) {
					((ChatRoomCheckAllActivity)mContext).showDialog(mContext, "delete_member", memberJid);
				} else if (mMode == Constant.REMIND_MODE) {
                    // Remind mode opens ChatActivity with the member's user name and a remind
                    // flag, then finishes the host activity with the zoom_exit animation.
                    Intent startIntent = new Intent(mContext, ChatActivity.class);
                    startIntent.putExtra("name", Utils.getUserName(mContext, memberJid));
                    startIntent.putExtra("remind", true);
                    mContext.startActivity(startIntent);
                    ((ChatRoomCheckAllActivity)mContext).finish();
                    ((ChatRoomCheckAllActivity)mContext).overridePendingTransition(0, R.anim.zoom_exit);
				} else {
					Intent intent = null;
					// if the member is the current user, enter name card activity
					// otherwise enter office vcard activity
					try {
						// Both sides are reduced to bare addresses, so "user@host/phone" matches
						// "user@host". A match opens the user's own name card; anything else opens
						// the office vcard.
						if (StringUtils.parseBareAddress(memberJid).equals(StringUtils.parseBareAddress(mCoreService.getXmppConnection().getXmppUser()))) {
							intent = new Intent(mContext, MyNameCardActivity.class);
						}else {
							intent = new Intent(mContext, OfficeVcardActivity.class);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// send jid of the member
					intent.putExtra("jid", StringUtils.parseBareAddress(memberJid));
					// send a flag from_room_more_member
					intent.putExtra("from_room_more_member", true);
					// The chosen profile screen receives the member's bare jid and the
					// from_room_more_member flag.
					mContext.startActivity(intent);
				}
			}
		});
	}

	public void onDestroy() {		
	}
	
	public  class  ViewHolder{
    	public CircleImageView mAvater;
    	public TextView mName;
    	public Button mDeleteBtn;
    	public TextView mAdmin;
    	public TextView mOrgUnit;
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle resumes loading and a fling pauses it, while touch scrolling leaves loading running
        // because pauseOnScroll is false. The external listener is consulted afterwards.
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            ImageLoader.getInstance().resume();
            break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            if (pauseOnScroll) {
                ImageLoader.getInstance().pause();
            }
            break;
        case OnScrollListener.SCROLL_STATE_FLING:
            if (pauseOnFling) {
                ImageLoader.getInstance().pause();
            }
            break;
	    }
	    if (externalListener != null) {
	        externalListener.onScrollStateChanged(view, scrollState);
	    }
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    if (externalListener != null) {
	        externalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	    }
	}

	/**
	 * notifyDataSetChanged rebinds the visible rows, so delete buttons and tap routing reflect the
	 * new mode at once.
	 */
	public void setManageMode(int mode) {
		this.mMode = mode;
		notifyDataSetChanged();
	}

	public int getManageMode() {
		return this.mMode;
	}
}
